/*
 * Fixed set of error categories, from bad request through internal error.
 */
package com.solrerio.common.error;

public enum ErrorCode {
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    INTERNAL_ERROR
}
