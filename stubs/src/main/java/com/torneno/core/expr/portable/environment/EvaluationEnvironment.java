// Stand-in for the platform's class: the process-wide evaluation setup, made by one call to configure().
package com.torneno.core.expr.portable.environment;

import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.tracing.SafeTracer;

/**
 * Starts with an empty rule repository and a safe expression transformer over it; evaluation
 * services exist once {@link #configure} has run.
 */
public class EvaluationEnvironment {
  private static RuleRepository ruleRepository = new RuleRepository();
  private static ExpressionTransformer safeExpressionTransformer = new ExpressionTransformer(ruleRepository);
  private static volatile boolean configured;
  private static FunctionRepository functionRepository;
  private static ReevaluationMetrics reevaluationMetrics;
  private static SafeTracer tracer;
  private static UserUuidProvider userUuidProvider;
  private static EvaluationStatusService evaluationStatusService;
  private static ReactionFunctionProvider reactionFunctionProvider;

  /** Sets up the evaluation services, with the functions of each supplier in the function repository. */
  public static synchronized void configure(FunctionSupplier... functionSuppliers) {
    functionRepository = new FunctionRepository();
    for (FunctionSupplier supplier : functionSuppliers) {
      functionRepository.registerAll(supplier);
    }
    reevaluationMetrics = new ReevaluationMetrics();
    tracer = new SafeTracer();
    userUuidProvider = new UserUuidProvider();
    evaluationStatusService = new EvaluationStatusService();
    reactionFunctionProvider = new ReactionFunctionProvider();
    configured = true;
  }

  public static boolean isConfigured() {
    return configured;
  }

  public static RuleRepository getRuleRepository() {
    return ruleRepository;
  }

  public static ExpressionTransformer getSafeExpressionTransformer() {
    return safeExpressionTransformer;
  }

  public static FunctionRepository getFunctionRepository() {
    return functionRepository;
  }

  public static ReevaluationMetrics getReevaluationMetrics() {
    return reevaluationMetrics;
  }

  public static SafeTracer getTracer() {
    return tracer;
  }

  public static UserUuidProvider getUserUuidProvider() {
    return userUuidProvider;
  }

  public static EvaluationStatusService getEvaluationStatusService() {
    return evaluationStatusService;
  }

  /** The reactions that calls activate by key. */
  public static ReactionFunctionProvider getReactionFunctionProvider() {
    return reactionFunctionProvider;
  }

  public static DebuggerService getDebuggerService() {
    return () -> { };
  }

  /** The expression debugger: inert in the stand-in. */
  public interface DebuggerService {
    void clearEvaluationCycleDebuggerState();
  }
}
