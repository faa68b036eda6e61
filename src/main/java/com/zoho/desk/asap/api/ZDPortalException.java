package com.zoho.desk.asap.api;

/**
 * An error of a portal call: a code (101 no network, 103 parse, 105 no file, 403 unauthenticated,
 * else the HTTP status) and a message.
 */
public class ZDPortalException extends Exception {
    private int errorCode;
    private String errorMsg;

    public ZDPortalException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Leaves errorCode at 0, which is none of the listed codes.
     */
    public ZDPortalException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
