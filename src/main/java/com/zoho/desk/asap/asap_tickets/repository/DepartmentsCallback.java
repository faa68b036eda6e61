/*
 * Delivers a departments download to the repository. On success the list, on failure the
 * exception, is set on the wrapper given at construction and posted to departmentsLiveData, so
 * observers read the outcome from one DeskModelWrapper.
 */
package com.zoho.desk.asap.asap_tickets.repository;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;

/**
 * Departments callback: hands the list or the error to the repository's departmentsLiveData.
 */
public final class DepartmentsCallback implements ZDPortalCallback.DepartmensCallback {
    final TicketRepository repository;
    final DeskModelWrapper wrapper;

    public DepartmentsCallback(TicketRepository repository, DeskModelWrapper wrapper) {
        this.repository = repository;
        this.wrapper = wrapper;
    }

    @Override
    public void onDepartmentsDownloaded(ArrayList<Department> departments) {
        // postValue may be called from any thread and delivers the wrapper to observers on the
        // main thread.
        wrapper.setData(departments);
        repository.departmentsLiveData.postValue(wrapper);
    }

    @Override
    public void onException(ZDPortalException exception) {
        wrapper.setException(exception);
        repository.departmentsLiveData.postValue(wrapper);
    }
}
