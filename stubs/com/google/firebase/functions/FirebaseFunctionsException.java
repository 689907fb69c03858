// Stand-in for a Cloud Functions error (see FirebaseFunctions).
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    /**
     * Only NOT_FOUND exists here, while Firebase's Code enum lists every status, such as INTERNAL.
     */
    public enum Code { NOT_FOUND }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
