/*
 * Immutable outcome of one task run. The factories set status to "SUCCESS" or "FAILED", the exact
 * strings TaskAsyncService compares to decide on failure handling and retries.
 */
package com.solrerio.task.runner;

public record TaskRunResult(String status, String summary, String detail) {

    public static TaskRunResult success(String summary, String detail) {
        return new TaskRunResult("SUCCESS", summary, detail);
    }

    public static TaskRunResult failed(String summary, String detail) {
        return new TaskRunResult("FAILED", summary, detail);
    }
}
