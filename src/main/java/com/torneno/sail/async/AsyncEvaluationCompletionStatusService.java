package com.torneno.sail.async;

public interface AsyncEvaluationCompletionStatusService {
    /**
     * For the list of async completion tokens, checks if any of them have been completed.
     * 
     * @param asyncCompletionTokens - Array of async completion tokens.
     * @return true if any async task has finished
     */
    public boolean anyAsyncTaskFinished(String[] asyncCompletionTokens);
}
