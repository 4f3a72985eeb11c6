package com.torneno.sail.contracts;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;

import java.util.List;

public interface SailFileUploadHandler {

  /** Returns true if prefixVariables include SAIL file uploads */
  boolean hasSailFileUploads(AppianScriptContextTop prefixVariables);
  /**
   * Handles the SAIL file uploads of a request.
   *
   * @param asc
   *          ASC that is used while handling the uploads.
   * @param fileUploadValues
   *          The file upload values to handle.
   */
  void handleSailFileUploads(final AppianScriptContext asc, List<Integer> fileUploadValues);

  /**
   * If the environment supports it, validates the signature of an uploaded file.
   *
   * @param fileMetadataRecord to evaluate signature on.
   */
  default void validateSignatureIfFileUpload(final Record fileMetadataRecord) {
    return;
  }
}
