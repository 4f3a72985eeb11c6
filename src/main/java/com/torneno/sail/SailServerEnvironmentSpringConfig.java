package com.torneno.sail;

import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.environments.client.sail.DefaultSailEnvironment;
import com.torneno.sail.async.DefaultAsyncEvaluationCompletionStatusService;
import com.torneno.sail.contracts.SailEnvironment;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The environment SAIL runs in on the server, and the cache of the async evaluation results that
 * tells it which async evaluations have finished.
 */
@Configuration
public class SailServerEnvironmentSpringConfig {

  @Bean
  public AsyncVariableResultsCacheService asyncVariableResultsCacheService() {
    return new AsyncVariableResultsCacheService();
  }

  @Bean
  public SailEnvironment sailEnvironment(AsyncVariableResultsCacheService asyncVariableResultsCacheService) {
    return new DefaultSailEnvironment(Locale.getDefault(),
        new DefaultAsyncEvaluationCompletionStatusService(asyncVariableResultsCacheService));
  }
}
