// Stand-in for the platform's class: the files uploaded within a form, kept until it is submitted.
package com.torneno.process.runtime.forms.components;

import com.torneno.core.expr.AppianScriptContext;

/**
 * Uploads reach the platform through its servlet container, which does not run around the
 * stand-ins, so no evaluation has uploads to keep.
 */
public final class InlineFileUpload {
  private InlineFileUpload() {
  }

  public static boolean hasSailFileUploads(AppianScriptContext context) {
    return false;
  }

  public static void handleSailFileUploads(AppianScriptContext context) {
  }
}
