/*
 * File upload handler that reports no pending uploads and ignores any document ids passed for
 * upload.
 */
package com.torneno.environments.client;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.sail.contracts.SailFileUploadHandler;

import java.util.List;

public class NoOpSailFileUploadHandler implements SailFileUploadHandler {
  @Override
  public boolean hasSailFileUploads(AppianScriptContextTop appianScriptContextTop) {
    // Returns false whatever the context holds, so no uploads are ever reported.
    return false;
  }

  @Override
  public void handleSailFileUploads(AppianScriptContext appianScriptContext, List<Integer> docIdsToUpload) {
  }
}
