// Stand-in for the platform's class: a list {a, b} in an expression.
package com.torneno.core.expr.tree;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.stream.Collectors;

public class ListTree extends Tree {
  private final List<Tree> items;

  public ListTree(List<Tree> items) {
    this.items = items;
  }

  @Override
  public List<Tree> children() {
    return items;
  }

  /** A list of texts or of integers keeps that type; any other list is a list of variants. */
  @Override
  public Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Value<?>[] values = new Value<?>[items.size()];
    boolean allText = true;
    boolean allIntegers = true;
    for (int i = 0; i < values.length; i++) {
      values[i] = items.get(i).eval(evalPath.append(String.valueOf(i + 1)), context);
      allText &= values[i].getType() == Type.STRING;
      allIntegers &= values[i].getType() == Type.INTEGER;
    }
    if (allText && values.length > 0) {
      String[] texts = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        texts[i] = (String) values[i].getValue();
      }
      return Type.LIST_OF_STRING.valueOf(texts);
    }
    if (allIntegers && values.length > 0) {
      Integer[] numbers = new Integer[values.length];
      for (int i = 0; i < values.length; i++) {
        numbers[i] = (Integer) values[i].getValue();
      }
      return Type.LIST_OF_INTEGER.valueOf(numbers);
    }
    Variant[] variants = new Variant[values.length];
    for (int i = 0; i < values.length; i++) {
      variants[i] = new Variant(values[i]);
    }
    return Type.LIST_OF_VARIANT.valueOf(variants);
  }

  @Override
  public String toString() {
    return items.stream().map(Object::toString).collect(Collectors.joining(", ", "{", "}"));
  }
}
