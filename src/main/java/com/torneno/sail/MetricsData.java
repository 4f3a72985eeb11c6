package com.torneno.sail;

import clojure.lang.IPersistentList;
import clojure.lang.PersistentList;

import com.google.common.annotations.VisibleForTesting;

/**
 * Stores the evaluation 'stack' so we know if we're in a nested call path (e.g. if we have #"SYSTEM.xyz()" from
 * within a saved rule). Instances are immutable; every modification returns a new instance.
 */
public final class MetricsData {

  /**
   * Stack of metrics, newest first; getCurrentMetric reads the head, and pushMetric and popMetric
   * are its only writers.
   */
  @VisibleForTesting
  final IPersistentList metrics;
  /**
   * One entry per push() frame, with the current frame at the head; push() and pop() keep it the
   * same length as the other two frame lists.
   */
  private final IPersistentList isMetricsEnabled;
  private final IPersistentList isInsideApplyComponents;

  private final IPersistentList systemOrQueryRuleDepthTracker;


  final boolean captureSystemRulesMetrics;

  final int insideUiSource;

  /**
   * Starts with no frames, so isMetricsEnabled, isInsideApplyComponents and
   * getSystemOrQueryRuleDepth need a push() first: peek on these empty lists yields null, and
   * unboxing it throws.
   */
  MetricsData() {
    this(
        PersistentList.EMPTY,
        0,
        false,
        PersistentList.EMPTY,
        PersistentList.EMPTY,
        PersistentList.EMPTY
    );
  }

  ReevaluationMetrics.Metric getCurrentMetric() {
    return (ReevaluationMetrics.Metric) metrics.peek();
  }

  boolean isInsideApplyComponents() {
    return (Boolean) isInsideApplyComponents.peek();
  }

  boolean isMetricsEnabled() {
    return (Boolean) isMetricsEnabled.peek();
  }

  /**
   * Fetches the system rule or query block depth we're currently on. The current depth is the number of system rules
   * or query blocks we're currently inside. If we're 0 system rules or query blocks deep, then this means the
   * current code being executed is not a system rule or query block. If > 0, then this means the current code
   * being executed is part of a system rule or query block (or one of its callees).
   */
  int getSystemOrQueryRuleDepth() {
    return ((Number) systemOrQueryRuleDepthTracker.peek()).intValue();
  }

  private MetricsData(
      IPersistentList metrics,
      int insideUiSource,
      boolean captureSystemRulesMetrics,
      IPersistentList isMetricsEnabled,
      IPersistentList isInsideApplyComponents,
      IPersistentList systemOrQueryRuleDepthTracker
  ) {
    this.metrics = metrics;
    this.insideUiSource = insideUiSource;
    this.captureSystemRulesMetrics = captureSystemRulesMetrics;
    this.isMetricsEnabled = isMetricsEnabled;
    this.isInsideApplyComponents = isInsideApplyComponents;
    this.systemOrQueryRuleDepthTracker = systemOrQueryRuleDepthTracker;
  }

  /**
   * Opens a frame: each frame list grows by one and insideUiSource rises by one. The new frame
   * starts outside applyComponents at depth 0, and the metric stack is left alone.
   */
  MetricsData push(boolean isMetricsEnabled) {
    return new MetricsData(
        metrics,
        insideUiSource + 1,
        captureSystemRulesMetrics,
        (IPersistentList) this.isMetricsEnabled.cons(isMetricsEnabled),
        (IPersistentList) isInsideApplyComponents.cons(false),
        (IPersistentList) systemOrQueryRuleDepthTracker.cons(0));
  }

  /**
   * Pushes a new metric onto the stack, noting we might also be in an applyComponents call.
   * We assume that 'inside apply components' is inherited from the parent metric.
   */
  MetricsData pushMetric(ReevaluationMetrics.Metric metric) {
    // Adds a metric without touching the frame lists, so the frame keeps its applyComponents flag
    // and depth.
    return new MetricsData(
        (IPersistentList) this.metrics.cons(metric),
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        isInsideApplyComponents,
        systemOrQueryRuleDepthTracker);
  }

  /**
   * Pushes a new metric onto the stack, noting we might also be in an applyComponents call.
   * We use the passed {@code insideApplyComponents} rather than the parent metric just in case the parent
   * already exited out of the apply components call.
   */
  MetricsData pushMetric(ReevaluationMetrics.Metric metric, boolean insideApplyComponents) {
    // Replaces the current frame's flag instead of adding one, so the frame count still matches
    // the push() count; at least one frame must exist.
    return new MetricsData(
        (IPersistentList) this.metrics.cons(metric),
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        (IPersistentList) isInsideApplyComponents.pop().cons(insideApplyComponents),
        systemOrQueryRuleDepthTracker);
  }

  /**
   * Set whether we will measure metrics for system functions.
   */
  MetricsData captureSystemRulesMetrics(boolean captureSystemRulesMetrics) {
    // Returns the same instance when the flag already matches, which saves an allocation.
    if (this.captureSystemRulesMetrics == captureSystemRulesMetrics) {
      return this;
    }

    return new MetricsData(
        metrics,
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        isInsideApplyComponents,
        systemOrQueryRuleDepthTracker);
  }

  /**
   * Overwrites the current frame's depth instead of stacking it; for example, a system rule called
   * at depth 1 passes 2 here.
   */
  MetricsData systemOrQueryRuleDepth(int systemOrQueryRuleDepth) {
    return new MetricsData(
        metrics,
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        isInsideApplyComponents,
        (IPersistentList) systemOrQueryRuleDepthTracker.pop().cons(systemOrQueryRuleDepth));
  }

  /**
   * Frames and metrics are independent stacks; this pops only the metric.
   */
  MetricsData popMetric() {
    return new MetricsData(
        (IPersistentList) metrics.pop(),
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        isInsideApplyComponents,
        systemOrQueryRuleDepthTracker);
  }

  /**
   * Pops the current metric. We use a passed boolean value for {@code inApplyComponents} because we might have
   * simply hit the end of the applyComponents call and the parent metric we pop back into may not directly recognize
   * that we're no longer in the call.
   */
  MetricsData popMetric(boolean inApplyComponents) {
    // Drops the metric and overwrites the current frame's flag, keeping the frame count unchanged.
    return new MetricsData(
        (IPersistentList) metrics.pop(),
        insideUiSource,
        captureSystemRulesMetrics,
        isMetricsEnabled,
        (IPersistentList) isInsideApplyComponents.pop().cons(inApplyComponents),
        systemOrQueryRuleDepthTracker);
  }

  /**
   * Must pair with push(); for example, after two pushes and one pop, insideUiSource is 1 and one
   * frame remains.
   */
  MetricsData pop() {
    return new MetricsData(
        metrics,
        insideUiSource - 1,
        captureSystemRulesMetrics,
        (IPersistentList) isMetricsEnabled.pop(),
        (IPersistentList) isInsideApplyComponents.pop(),
        (IPersistentList) systemOrQueryRuleDepthTracker.pop());
  }

  /**
   * Clears every stack but keeps captureSystemRulesMetrics, so the setting survives a reset.
   */
  MetricsData reset() {
    return new MetricsData(
        PersistentList.EMPTY,
        0,
        captureSystemRulesMetrics,
        PersistentList.EMPTY,
        PersistentList.EMPTY,
        PersistentList.EMPTY
    );
  }

  @Override
  public String toString() {
    return "MetricsData ["
        + "metrics="
        + metrics + ", "
        + "isMetricsEnabled=" + isMetricsEnabled + ", "
        + "isInsideApplyComponents=" + isInsideApplyComponents + ", "
        + "systemOrQueryRuleDepthTracker=" + systemOrQueryRuleDepthTracker + ", "
        + "captureSystemRulesMetrics=" + captureSystemRulesMetrics + ", "
        + "insideUiSource=" + insideUiSource + "]";
  }

}
