package com.mibetro.common.ui.core;

/**
 * Carries either the result or the exception of a background job to the UI thread.
 */
public class AsyncTaskResult<Result> {
    private final Result _result;
    private final Exception _exception;

    public AsyncTaskResult(Result result) {
        _result = result;
        _exception = null;
    }

    public AsyncTaskResult(Exception exception) {
        _result = null;
        _exception = exception;
    }

    /**
     * @return the exception the job threw, or null if it finished normally.
     */
    public Exception getException() {
        return _exception;
    }

    public Result getResult() {
        return _result;
    }
}
