/*
 * Receives the department list, fills the activity's department list and picker, and wires the
 * picker so that choosing another department clears the form and loads that department's data.
 * Loading ends and the menu refreshes before any check, so both happen on success and failure
 * alike.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;

/**
 * Departments observer: shows the department picker; choosing a department loads its form (the
 * first is chosen when the list shows).
 */
final class DepartmentsObserver implements Observer {
    final AddEditTicketActivity activity;

    DepartmentsObserver(AddEditTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        AddEditTicketActivity.finishFormLoading(activity);
        activity.supportInvalidateOptionsMenu();
        if (wrapper.getException() != null) {
            activity.handleError(wrapper.getException(), false);
            // On failure the department list and picker stay as they were and the form is not
            // shown.
            return;
        }
        // Cleared and refilled in place, so the listener below, which reads activity.departments,
        // sees the new list.
        activity.departments.clear();
        activity.departments.addAll((ArrayList<Department>) wrapper.getData());
        ArrayList<String> names = new ArrayList<>();
        // Names are added in list order, so a picker position indexes the same department.
        for (Department department : activity.departments) {
            names.add(department.getNameInCustomerPortal());
        }
        activity.departmentSpinner.setTag(R.id.ticket_field_name, "departmentId");
        activity.departmentSpinner.setItemsArray(names, false);
        activity.departmentSpinner.setOnItemChosenListener(new DeskLabelTextSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                String departmentId = activity.departments.get(position).getId();
                // Choosing the department already loaded does nothing.
                if (departmentId.equals(activity.departmentId)) return;
                // another department's form replaces the one shown (the picker comes back as its field)
                activity.valuesLayout.removeAllViews();
                activity.isInitialized = false;
                // departmentId is set before loading, so choosing it again is ignored.
                activity.departmentId = departmentId;
                activity.loadDepartmentData(departmentId);
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });
        activity.scrollView.setVisibility(View.VISIBLE);
    }
}
