/*
 * Holds the in-memory auto-save state for test configs: the latest auto-saved config, the last
 * written one, and the test class and save file dictionaries. An auto-save counts as existing only
 * while it differs from the written baseline. The first auto-save also becomes that baseline.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.type.cdt.SailTestConfig;

public class SailTestConfigAutoSaver {

    private SailTestConfig autoSavedSailTestConfig = null;
    /**
     * This is the baseline that the auto-saved config is compared against.
     */
    private SailTestConfig writtenSailTestConfig = null;

    private Dictionary sailTestClass = null;

    private Dictionary sailTestSaveFile = null;


    public boolean doesAutoSavedSailTestConfigExist() {
        if (autoSavedSailTestConfig == null) {
            return false;
        }

        // If the written config is null while an auto-save is set, equals is false, so this
        // returns true.
        return !autoSavedSailTestConfig.equals(writtenSailTestConfig);
    }

    public Dictionary getSailTestClass() {
        return sailTestClass;
    }

    public void setSailTestClass(Dictionary updatedSailTestClass) {
        sailTestClass = updatedSailTestClass;
    }

    public Dictionary getSailTestSaveFile() {
        return sailTestSaveFile;
    }

    public void setSailTestSaveFile(Dictionary updatedSailTestSaveFile) {
        sailTestSaveFile = updatedSailTestSaveFile;
    }

    public SailTestConfig getAutoSavedSailTestConfig() {
        return autoSavedSailTestConfig;
    }

    public void setAutoSavedSailTestConfig(SailTestConfig updatedAutoSaveSailTestConfig) {
        // Setting A first makes A the baseline, so the method reports nothing. Setting B
        // afterwards reports true unless B equals A.
        if (writtenSailTestConfig == null) {
            writtenSailTestConfig = updatedAutoSaveSailTestConfig;
        }

        autoSavedSailTestConfig = updatedAutoSaveSailTestConfig;
    }

    public void setWrittenSailTestConfig(SailTestConfig updatedWrittenSailTestConfig) {
        // Writing a config equal to the latest auto-save makes doesAutoSavedSailTestConfigExist
        // return false.
        writtenSailTestConfig = updatedWrittenSailTestConfig;
    }
}
