// Stand-in for the platform's class: where an evaluation is, and what it carries along (the save request, listeners).
package com.torneno.core.expr;

import com.torneno.core.expr.reaction.BeforeExternalSideEffectActivationListener;

import java.util.List;
import java.util.Optional;

/** The stand-in keeps only the path and the save's request and listeners; the other marks are inert. */
public final class EvalPath {
  private final String path;
  private final SaveRequest saveRequest;
  private final LocalSideEffectListener localSideEffectListener;
  private final BeforeExternalSideEffectActivationListener beforeExternalSideEffectActivationListener;

  private EvalPath(String path, SaveRequest saveRequest, LocalSideEffectListener localSideEffectListener,
      BeforeExternalSideEffectActivationListener beforeExternalSideEffectActivationListener) {
    this.path = path;
    this.saveRequest = saveRequest;
    this.localSideEffectListener = localSideEffectListener;
    this.beforeExternalSideEffectActivationListener = beforeExternalSideEffectActivationListener;
  }

  public static EvalPath init() {
    return new EvalPath("", null, null, null);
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

  /** The path one segment further down. */
  public EvalPath append(String segment) {
    return new EvalPath(path + "/" + segment, saveRequest, localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath insideSystemRule(boolean system) {
    return this;
  }

  public EvalPath setDialogUiEval(boolean dialog) {
    return this;
  }

  public EvalPath captureSaveMetrics() {
    return this;
  }

  public EvalPath appendPerformanceLogContext(String context) {
    return this;
  }

  public EvalPath initializeUserInterfaceGenerator(AppianScriptContext context) {
    return this;
  }

  public EvalPath currentSaveRequestBatch(List<SaveRequest> batch) {
    return this;
  }

  public EvalPath saveRequest(SaveRequest save) {
    return new EvalPath(path, save, localSideEffectListener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath localSideEffectListener(LocalSideEffectListener listener) {
    return new EvalPath(path, saveRequest, listener, beforeExternalSideEffectActivationListener);
  }

  public EvalPath beforeExternalSideEffectActivationListener(BeforeExternalSideEffectActivationListener before) {
    return new EvalPath(path, saveRequest, localSideEffectListener, before);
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
