/*
 * Converts three kinds of controller exception into ApiResponse failure bodies. A BizException
 * gets the status its ErrorCode maps to. Bind and method-parameter validation errors become 400
 * with code BAD_REQUEST and the first violation's message. Exceptions of other types are not
 * handled here.
 */
package com.solrerio.common.error;

import com.solrerio.common.api.ApiResponse;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BizException.class)
    public ResponseEntity<ApiResponse<Void>> handleBiz(BizException e) {
        // A BizException built with a null code is answered as INTERNAL_ERROR, which also keeps
        // statusOf from switching on null.
        ErrorCode code = e.getCode() == null ? ErrorCode.INTERNAL_ERROR : e.getCode();
        return ResponseEntity.status(statusOf(code)).body(ApiResponse.fail(code.name(), e.getMessage()));
    }

    /**
     * Covers MethodArgumentNotValidException (a @Valid body), which extends BindException.
     */
    @ExceptionHandler(BindException.class)
    public ResponseEntity<ApiResponse<Void>> handleBind(BindException e) {
        // Only the first field error is shown. An error on the whole object has no FieldError, so
        // the fixed fallback message is used.
        FieldError fe = e.getBindingResult().getFieldError();
        String message = fe != null ? fe.getDefaultMessage() : "请求参数不合法";
        return ResponseEntity.badRequest().body(ApiResponse.fail(ErrorCode.BAD_REQUEST.name(), message));
    }

    /**
     * A constraint on a @RequestParam or @PathVariable, such as @NotBlank on the screen token.
     */
    @ExceptionHandler(HandlerMethodValidationException.class)
    public ResponseEntity<ApiResponse<Void>> handleMethodValidation(HandlerMethodValidationException e) {
        // Takes the first error in the order the exception lists them, with the same fallback
        // message as handleBind when there is none.
        String message = e.getAllErrors().stream()
                .findFirst().map(MessageSourceResolvable::getDefaultMessage).orElse("请求参数不合法");
        return ResponseEntity.badRequest().body(ApiResponse.fail(ErrorCode.BAD_REQUEST.name(), message));
    }

    private static HttpStatus statusOf(ErrorCode code) {
        // A switch expression over the enum with no default: adding an ErrorCode constant stops
        // this compiling until the new constant gets a status.
        return switch (code) {
            case BAD_REQUEST -> HttpStatus.BAD_REQUEST;
            case UNAUTHORIZED -> HttpStatus.UNAUTHORIZED;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
    }
}
