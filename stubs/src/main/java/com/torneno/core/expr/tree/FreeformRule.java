// Stand-in for the platform's class: a call of a designer's rule, rule!name(...).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.util.List;

public class FreeformRule extends Call {
  public FreeformRule(Id rule, String[] keywords, List<Tree> args) {
    super(rule, keywords, args);
  }

  /** The rule this call names, from the rule repository. */
  public Rule getRule(EvalPath evalPath, AppianScriptContext context) {
    return RuleRepository.getRuleByName(getFunction().getName());
  }
}
