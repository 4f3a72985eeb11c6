// Stand-in for the platform's class: a read-only run of an expression's tokens.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenText;

import java.util.ArrayList;
import java.util.List;

public class ParseModelTokenCollection {
  private final List<TokenText> tokens;

  public ParseModelTokenCollection(List<TokenText> tokens) {
    this.tokens = new ArrayList<>(tokens);
  }

  public int size() {
    return tokens.size();
  }

  public Object get(int index) {
    return tokens.get(index);
  }

  /** The index of the first token of the type, or -1. */
  public int getIndexOfByType(TokenText.TokenTextType type) {
    for (int i = 0; i < tokens.size(); i++) {
      if (tokens.get(i).getType() == type) {
        return i;
      }
    }
    return -1;
  }

  /** A collection of these tokens without the last {@code count}. */
  public ParseModelTokenCollection removeLast(int count) {
    return new ParseModelTokenCollection(tokens.subList(0, tokens.size() - count));
  }
}
