package com.zoho.desk.asap.common.utils;

import com.zoho.desk.asap.api.ZDPortalException;

/**
 * One answer of a portal call as the screens observe it: the data, or the exception.
 */
public class DeskModelWrapper<T> {
    /**
     * Both fields start null. A reader checks each, because either one may be left unset.
     */
    private T data;
    private ZDPortalException exception;

    public DeskModelWrapper() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ZDPortalException getException() {
        return exception;
    }

    public void setException(ZDPortalException exception) {
        this.exception = exception;
    }
}
