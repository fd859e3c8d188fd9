package com.solrerio.common.error;

/**
 * A failure the caller should see: its code picks the HTTP status, its message is shown as is.
 */
public class BizException extends RuntimeException {

    private final ErrorCode code;

    public BizException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
