/*
 * Answers whether any async evaluation has finished by passing the completion tokens straight to
 * the injected results cache service, which does all of the checking.
 */
package com.torneno.sail.async;

import com.torneno.core.expr.async.AsyncVariableResultsCacheService;

public class DefaultAsyncEvaluationCompletionStatusService implements AsyncEvaluationCompletionStatusService{

    private AsyncVariableResultsCacheService cacheService;

    public DefaultAsyncEvaluationCompletionStatusService(AsyncVariableResultsCacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public boolean anyAsyncTaskFinished(String[] asyncCompletionTokens) {
        return cacheService.anyEvaluationsFinished(asyncCompletionTokens);
    }
}
