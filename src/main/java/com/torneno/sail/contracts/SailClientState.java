package com.torneno.sail.contracts;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.FormFormats;
import com.torneno.sail.PageFormFactor;
import com.torneno.suite.cfg.Features;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface SailClientState {
  Value<String> getClientModeBinding();
  Value<Dictionary> getStateFieldsValue();
  Locale getLocale();
  Value<String> getUserAgentBinding();
  Value<String> getUserAgentClientBinding();
  Features getFeatures();
  List<String> getUriPathSegments();
  boolean supportsSailNavigation();
  Map<String, List<String>> getUriQueryParameters();
  FormFormats getFormFormat();
  PageFormFactor getInitialFormFactor();
  boolean isUsingStatefulSail();
  boolean isDesignerEnvironment();
  boolean isInterfaceDesignerEnvironment();
  boolean supportsUndoRedo();
  boolean forceSerialSaveProcessingForDynamicOffline();
  /**
   * Specifies whether the request is for SAIL that is displayed in a popup dialog by Record Action framework
   * @return true if the request is for a record action dialog
   */
  boolean isRecordActionDialog();
}
