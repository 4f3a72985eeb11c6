// Stand-in for the platform's class: the process-wide evaluation setup.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.rule.RuleRepository;

/**
 * Starts with an empty rule repository and a safe expression transformer over it.
 */
public class EvaluationEnvironment {
  private static RuleRepository ruleRepository = new RuleRepository();
  private static ExpressionTransformer safeExpressionTransformer = new ExpressionTransformer(ruleRepository);

  public static RuleRepository getRuleRepository() {
    return ruleRepository;
  }

  public static void setRuleRepository(RuleRepository ruleRepository) {
    EvaluationEnvironment.ruleRepository = ruleRepository;
  }

  public static ExpressionTransformer getSafeExpressionTransformer() {
    return safeExpressionTransformer;
  }

  public static void setSafeExpressionTransformer(ExpressionTransformer safeExpressionTransformer) {
    EvaluationEnvironment.safeExpressionTransformer = safeExpressionTransformer;
  }
}
