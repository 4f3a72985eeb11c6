// Stand-in for the platform's class: a call of a designer's rule, rule!name(...).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.util.Arrays;
import java.util.List;

public class FreeformRule extends Call {
  /** The domain of a rule's inputs, ri!name, for parameter names that give none. */
  public static final Domain RULE_INPUTS = Domain.getDomain("ri");

  public FreeformRule(Id rule, String[] keywords, List<Tree> args) {
    super(rule, keywords, args);
  }

  /** The rule this call names, from the rule repository. */
  public Rule getRule(EvalPath evalPath, AppianScriptContext context) {
    return RuleRepository.getRuleByName(getFunction().getName());
  }

  /**
   * Evaluates the rule's expression in a local scope where each argument, cast to its parameter's
   * type, is bound to its parameter: a positional argument by its place, a keyword argument by name.
   */
  @Override
  public Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Rule rule = getRule(evalPath, context);
    if (rule == null || rule.getRuleExpression() == null) {
      throw new ScriptException("Unknown rule: " + getFunction());
    }
    List<String> names = Arrays.asList(rule.getParameterNames());
    Type[] types = rule.getParameterTypes();
    AppianScriptContext scope = context.createLocalScope();
    for (int i = 0; i < children().size(); i++) {
      String keyword = getKeywords()[i];
      int p = keyword == null ? i : names.indexOf(keyword);
      if (p < 0 || p >= names.size()) {
        throw new ScriptException("Rule " + getFunction() + " has no parameter " + (keyword == null ? i + 1 : keyword));
      }
      Value<?> value = children().get(i).eval(evalPath.append(String.valueOf(i + 1)), context);
      scope.setLocal(new Id(Id.parse(names.get(p)), RULE_INPUTS),
          types[p] == null ? value : types[p].cast(value, null));
    }
    return ParseFactory.create(rule.getRuleExpression(), context.getExpressionEnvironment())
        .getParseTree().eval(evalPath, scope);
  }
}
