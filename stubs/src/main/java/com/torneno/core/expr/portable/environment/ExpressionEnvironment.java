// Stand-in for the platform's class: the services an evaluation reaches.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.monitoring.DiscoveryHistogramMetric;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.tracing.SafeTracer;

public interface ExpressionEnvironment {
  FunctionRepository getFunctionRepository();

  RuleRepository getRuleRepository();

  ReevaluationMetrics getReevaluationMetrics();

  SafeTracer getTracer();

  UserUuidProvider getUserUuidProvider();

  EvaluationStatusService getEvaluationStatusService();

  FeatureTogglesProvider getEvaluatorFeatureTogglesProvider();

  ExpressionsMonitor getExpressionsMonitor();

  /** The evaluator's feature toggles. */
  interface FeatureTogglesProvider {
    FeatureToggles getFeatureToggles();
  }

  /** The evaluator's feature toggles: all off in the stand-in. */
  interface FeatureToggles {
    default boolean isFastLazyBindingsDiscoveryEnabled() {
      return false;
    }
  }

  /** Observes the evaluator's work: inert in the stand-in. */
  interface ExpressionsMonitor {
    default DiscoveryMetricsObserver getDiscoveryMetricsObserver() {
      return (method, millis) -> { };
    }
  }

  /** Observes how long data-dependency discovery took. */
  interface DiscoveryMetricsObserver {
    void observeDiscoverDataDependencies(DiscoveryHistogramMetric.Method method, long millis);
  }
}
