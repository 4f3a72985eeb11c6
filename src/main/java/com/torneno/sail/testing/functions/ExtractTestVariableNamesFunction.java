/*
 * Finds every test-domain reference in one expression string and returns the distinct variable
 * names that follow the prefix, as a list of strings. Because the names are collected in a
 * HashSet, the list order is not the order in which they appear in the text.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ResourceBound(ResourceBoundCategory.NON_IO_BOUND)
public final class ExtractTestVariableNamesFunction extends PublicFunction {
  public static final String FN_NAME = "extractTestVariableNames_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final String TEST_DOMAIN = "test!";
  /**
   * The "!" in the prefix is a literal in the regex, and \w+ greedily takes letters, digits and
   * underscores, so "test!a_b1.c" yields "a_b1".
   */
  private static final Pattern PATTERN = Pattern.compile(TEST_DOMAIN + "\\w+");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is required.
    check(value, 1, 1);

    String expression = (String) value[0].getValue();
    // The set drops repeats, so "test!x + test!x" returns the single name "x".
    Set<String> testVariableNames = new HashSet<>();

    Matcher matcher = PATTERN.matcher(expression);

    while (matcher.find()) {
      // Example expression input: "test!someNewValue"
      // Start at index 5 to skip the matching "test!" domain term
      String varName = matcher.group().substring(TEST_DOMAIN.length());
      testVariableNames.add(varName);
    }

    // An expression with no matches returns an empty list.
    return Type.LIST_OF_STRING.valueOf(testVariableNames.toArray(new String[0]));
  }

}
