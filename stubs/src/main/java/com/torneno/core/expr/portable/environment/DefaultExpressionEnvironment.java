// Stand-in for the platform's class: the expression environment of the process-wide evaluation setup.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.tracing.SafeTracer;

public class DefaultExpressionEnvironment implements ExpressionEnvironment {
  @Override
  public FunctionRepository getFunctionRepository() {
    return EvaluationEnvironment.getFunctionRepository();
  }

  @Override
  public RuleRepository getRuleRepository() {
    return EvaluationEnvironment.getRuleRepository();
  }

  @Override
  public ReevaluationMetrics getReevaluationMetrics() {
    return EvaluationEnvironment.getReevaluationMetrics();
  }

  @Override
  public SafeTracer getTracer() {
    return EvaluationEnvironment.getTracer();
  }

  @Override
  public UserUuidProvider getUserUuidProvider() {
    return EvaluationEnvironment.getUserUuidProvider();
  }

  @Override
  public EvaluationStatusService getEvaluationStatusService() {
    return EvaluationEnvironment.getEvaluationStatusService();
  }

  @Override
  public FeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
    return () -> new FeatureToggles() { };
  }

  @Override
  public ExpressionsMonitor getExpressionsMonitor() {
    return new ExpressionsMonitor() { };
  }
}
