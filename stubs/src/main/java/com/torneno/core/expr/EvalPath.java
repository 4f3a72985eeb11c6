// Stand-in for the platform's class: where an evaluation is, and what it carries along (the save request, listeners).
package com.torneno.core.expr;

import com.torneno.core.expr.reaction.BeforeExternalSideEffectActivationListener;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class EvalPath {
  private final String path;
  private final boolean insideSystemRule;
  private final boolean dialogUiEval;
  private final boolean captureSaveMetrics;
  private final List<SaveRequest> currentSaveRequestBatch;
  private final SaveRequest saveRequest;
  private final LocalSideEffectListener localSideEffectListener;
  private final BeforeExternalSideEffectActivationListener beforeExternalSideEffectActivationListener;

  private EvalPath(String path, boolean insideSystemRule, boolean dialogUiEval, boolean captureSaveMetrics,
      List<SaveRequest> currentSaveRequestBatch, SaveRequest saveRequest, LocalSideEffectListener localSideEffectListener,
      BeforeExternalSideEffectActivationListener beforeExternalSideEffectActivationListener) {
    this.path = path;
    this.insideSystemRule = insideSystemRule;
    this.dialogUiEval = dialogUiEval;
    this.captureSaveMetrics = captureSaveMetrics;
    this.currentSaveRequestBatch = currentSaveRequestBatch;
    this.saveRequest = saveRequest;
    this.localSideEffectListener = localSideEffectListener;
    this.beforeExternalSideEffectActivationListener = beforeExternalSideEffectActivationListener;
  }

  public static EvalPath init() {
    return new EvalPath("", false, false, false, Collections.emptyList(), null, null, null);
  }

  /** Decodes a coded eval path; the stand-in's paths are not coded. */
  public static String fromCodedString(AppianScriptContext context, Object coded) {
    return String.valueOf(coded);
  }

  /** The part of a coded path up to and including the last occurrence of the segment. */
  public static Optional<String> trimToLast(String codedEvalPath, String segment) {
    int at = codedEvalPath.lastIndexOf(segment);
    return at < 0 ? Optional.empty() : Optional.of(codedEvalPath.substring(0, at + segment.length()));
  }

  private EvalPath with(String p, boolean system, boolean dialog, boolean metrics, List<SaveRequest> batch,
      SaveRequest save, LocalSideEffectListener listener, BeforeExternalSideEffectActivationListener before) {
    return new EvalPath(p, system, dialog, metrics, batch, save, listener, before);
  }

  /** The path one segment further down. */
  public EvalPath append(String segment) {
    return with(path + "/" + segment, insideSystemRule, dialogUiEval, captureSaveMetrics, currentSaveRequestBatch,
        saveRequest, localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath insideSystemRule(boolean system) {
    return with(path, system, dialogUiEval, captureSaveMetrics, currentSaveRequestBatch, saveRequest,
        localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public boolean isInsideSystemRule() {
    return insideSystemRule;
  }

  public EvalPath setDialogUiEval(boolean dialog) {
    return with(path, insideSystemRule, dialog, captureSaveMetrics, currentSaveRequestBatch, saveRequest,
        localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath captureSaveMetrics() {
    return with(path, insideSystemRule, dialogUiEval, true, currentSaveRequestBatch, saveRequest,
        localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath appendPerformanceLogContext(String context) {
    return this;
  }

  public EvalPath initializeUserInterfaceGenerator(AppianScriptContext context) {
    return this;
  }

  public EvalPath currentSaveRequestBatch(List<SaveRequest> batch) {
    return with(path, insideSystemRule, dialogUiEval, captureSaveMetrics, batch, saveRequest,
        localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath saveRequest(SaveRequest save) {
    return with(path, insideSystemRule, dialogUiEval, captureSaveMetrics, currentSaveRequestBatch, save,
        localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath localSideEffectListener(LocalSideEffectListener listener) {
    return with(path, insideSystemRule, dialogUiEval, captureSaveMetrics, currentSaveRequestBatch, saveRequest,
        listener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath beforeExternalSideEffectActivationListener(BeforeExternalSideEffectActivationListener before) {
    return with(path, insideSystemRule, dialogUiEval, captureSaveMetrics, currentSaveRequestBatch, saveRequest,
        localSideEffectListener, before);
  }

  public BeforeExternalSideEffectActivationListener getBeforeExternalSideEffectActivationListener() {
    return beforeExternalSideEffectActivationListener;
  }

  public SaveRequest getSaveRequest() {
    return saveRequest;
  }

  public boolean getCurrentSaveRequestNotNull() {
    return saveRequest != null;
  }

  public LocalSideEffectListener getLocalSideEffectListener() {
    return localSideEffectListener;
  }

  @Override
  public String toString() {
    return path;
  }
}
