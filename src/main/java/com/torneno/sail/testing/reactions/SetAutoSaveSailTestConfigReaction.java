/*
 * Implements a reaction that takes four positional arguments: a config value, a test class
 * dictionary, a save-file dictionary and a flag. It records them on the shared
 * SailTestConfigAutoSaver. The flag decides whether the config counts as written to XML or only
 * autosaved. When it is written, the autosave slot is nulled in the same call. The class and save
 * file are stored in both branches. ClearAutoSavedSailTestConfigReaction resets the same four
 * slots.
 */
package com.torneno.sail.testing.reactions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.sail.testing.functions.SailTestConfigAutoSaver;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.SailTestConfig;
import com.google.common.base.Preconditions;

public class SetAutoSaveSailTestConfigReaction implements ReactionFunction {
  private static final String SET_AUTOSAVE_SAILTESTCONFIG_REACTION_KEY = "set_autosave_sailtestconfig";
  /**
   * Positions of the four expected arguments, so callers must pass config, class, save file and
   * flag in this order.
   */
  private static final int SAIL_TEST_CONFIG_INDEX = 0;
  private static final int SAIL_TEST_CLASS_INDEX = 1;
  private static final int SAIL_TEST_SAVE_FILE_INDEX = 2;
  private static final int WAS_WRITTEN_TO_XML_FLAG_INDEX = 3;
  
  private final transient ExtendedDataTypeProvider typeProvider;
  private SailTestConfigAutoSaver sailTestConfigAutoSaver;
  
  public SetAutoSaveSailTestConfigReaction(ExtendedDataTypeProvider typeProvider, SailTestConfigAutoSaver sailTestConfigAutoSaver) {
    this.typeProvider = typeProvider;
    this.sailTestConfigAutoSaver = sailTestConfigAutoSaver;
  }
  
  @Override
  public String getKey() {
    return SET_AUTOSAVE_SAILTESTCONFIG_REACTION_KEY;
  }

  @Override
  public Value activate(Value[] args) {
    // Any count other than four throws IllegalArgumentException before any conversion or state
    // change.
    Preconditions.checkArgument(args.length == 4);
    // Converts the first argument to a typed value and wraps it in a SailTestConfig, using the
    // injected type provider.
    SailTestConfig updatedSailTestConfig = new SailTestConfig(args[SAIL_TEST_CONFIG_INDEX].toTypedValue(), typeProvider);
    Dictionary sailTestClass = (Dictionary)Type.DICTIONARY.castStorage(args[SAIL_TEST_CLASS_INDEX], null);
    Dictionary sailTestSaveFile = (Dictionary)Type.DICTIONARY.castStorage(args[SAIL_TEST_SAVE_FILE_INDEX], null);
    // Example: true stores the config as written and clears the autosave. False stores it as
    // autosaved and leaves the previously written config untouched.
    boolean shouldUpdateWrittenSailTestConfig = args[WAS_WRITTEN_TO_XML_FLAG_INDEX].booleanValue();
    
    if(shouldUpdateWrittenSailTestConfig) {
      sailTestConfigAutoSaver.setWrittenSailTestConfig(updatedSailTestConfig);
      // Clear out the autosave when written to xml
      sailTestConfigAutoSaver.setAutoSavedSailTestConfig(null);
    } else {
      // The written slot is not changed here, so the saver can hold an older written config next
      // to a newer autosaved one.
      sailTestConfigAutoSaver.setAutoSavedSailTestConfig(updatedSailTestConfig);
    }
    
    // Class and save file are replaced on every activation, whichever branch ran.
    sailTestConfigAutoSaver.setSailTestClass(sailTestClass);
    sailTestConfigAutoSaver.setSailTestSaveFile(sailTestSaveFile);
    // The result is boolean false in both branches.
    return Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
  }

}
