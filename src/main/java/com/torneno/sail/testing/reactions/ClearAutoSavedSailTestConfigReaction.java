/*
 * Implements a reaction under a fixed key that takes no arguments and sets all four slots of the
 * shared SailTestConfigAutoSaver to null: written config, autosaved config, test class and save
 * file. It undoes what the set_autosave_sailtestconfig reaction stores, and it returns a boolean
 * false value.
 */
package com.torneno.sail.testing.reactions;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.sail.testing.functions.SailTestConfigAutoSaver;
import com.google.common.base.Preconditions;

public class ClearAutoSavedSailTestConfigReaction implements ReactionFunction {
  private static final String CLEAR_AUTOSAVE_SAILTESTCONFIG_REACTION_KEY = "clear_autosave_sailtestconfig";
  
  private SailTestConfigAutoSaver sailTestConfigAutoSaver;
  
  public ClearAutoSavedSailTestConfigReaction(SailTestConfigAutoSaver sailTestConfigAutoSaver) {
    this.sailTestConfigAutoSaver = sailTestConfigAutoSaver;
  }
  
  @Override
  public String getKey() {
    return CLEAR_AUTOSAVE_SAILTESTCONFIG_REACTION_KEY;
  }

  @Override
  public Value activate(Value[] args) {
    // If any argument is passed, Guava throws IllegalArgumentException before the saver is
    // touched.
    Preconditions.checkArgument(args.length == 0);
    // All four slots are cleared together, so no test class or save file is left paired with a
    // config that is gone.
    sailTestConfigAutoSaver.setWrittenSailTestConfig(null);
    sailTestConfigAutoSaver.setAutoSavedSailTestConfig(null);
    sailTestConfigAutoSaver.setSailTestClass(null);
    sailTestConfigAutoSaver.setSailTestSaveFile(null);
    return Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
  }

}
