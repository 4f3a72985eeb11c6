// Stand-in for the platform's class: collects the ids a tree reads.
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.Variable;

import java.util.HashSet;
import java.util.Set;

public class ProcessDataDependencyVisitor {
  public ProcessDataDependencyVisitor(RuleRepository ruleRepository) {
  }

  public Set<Id> visit(Tree tree) {
    Set<Id> ids = new HashSet<>();
    if (tree instanceof Variable) {
      ids.add(((Variable) tree).getId());
    }
    for (Tree child : tree.children()) {
      ids.addAll(visit(child));
    }
    return ids;
  }
}
