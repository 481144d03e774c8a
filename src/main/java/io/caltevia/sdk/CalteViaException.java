package io.caltevia.sdk;

import java.io.Serializable;

/**
 * Exception class for the SDK
 */
public class CalteViaException extends Exception implements Serializable {

    private Integer errorCode;
    private String errorMessage;

    /**
     * Constructor for CalteVia Exception
     * @param errorMessage Exception Message
     * @param errorCode Exception Code
     */
    public CalteViaException(String errorMessage, Integer errorCode){
        // The message also goes to Exception, so getMessage returns the same text.
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Gets Exception Code.
     *
     * @return CalteVia Exception code
     */
    public int getErrorCode() {
        // The stored code is unboxed here, so it must not be null.
        return errorCode;
    }

    /**
     * Sets Exception Code.
     *
     * @param errorCode New CalteVia Exception Code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
