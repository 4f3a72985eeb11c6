package com.torneno.sail;

import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class ReevaluationMetrics {

	private static final Logger LOG = Logger.getLogger(ReevaluationMetrics.class);

	/**
	 * Each thread gets its own Metrics, so Metrics needs no locking; the value outlives a request
	 * on a pooled thread and is only cleared by startReevaluation.
	 */
	@VisibleForTesting
	static final ThreadLocal<Metrics> METRICS = new ThreadLocal<Metrics>() {
		@Override
		protected Metrics initialValue() {
			return new Metrics();
		}
	};

	public static Metrics metrics() {
		return METRICS.get();
	}

	/**
	 * The code of each kind is used as the type value in the Dictionary built from a Metric.
	 */
	public static enum Kind {
		REEVALUATION("REEVALUATION"),
		UI("UI"),
		SAVE("SAVE"),
		ACTION("ACTION"),
		FUNCTION("F"),
		RULE("R"),
		LAMBDA("LAMDA"),
		SYSTEM_RULE("S"),
		QUERY_RULE("Q"),
		TYPE_CONSTRUCTOR("T"),
		BODY("B"),
		PARAM("P"),
		WITH("W"),
		LOAD("L");

		private final String code;
		private final String defaultKey;

		private Kind(String code) {
			this.code = code;
			this.defaultKey = code.toLowerCase();
		}

		public String getDefaultKey() {
			return defaultKey;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * Contains a set of Metric's for the current reevaluation. Not threadsafe.
	 */
	public static final class Metrics {

		@VisibleForTesting
		MetricsData data = new MetricsData();
		public MetricsData getData() {
			return data;
		}
		public void setData(MetricsData data) {
			this.data = data;
		}

		void startReevaluation(boolean isEnabled, boolean recordTopLevelMetric) {
			// Reset only when no reevaluation is open on this thread; a nested one keeps the outer
			// stack so its metrics still reach the outer result.
			if (data.insideUiSource <= 0) {
				reset();
			} //else we are re-entrant

			data = data.push(isEnabled);

			if (recordTopLevelMetric) {
				pushAndStartMetric(new Metric(Kind.REEVALUATION));
			}
		}

		@VisibleForTesting
		Metrics reset() {
			data = data.reset();
			return this;
		}

		void pushAndStartMetric(Metric m) {
			// The push flag for "applycomponents" has a matching special pop in popAndStopMetric;
			// both must use the same test or push and pop stop pairing up.
			if (m.type == Kind.SYSTEM_RULE && "applycomponents".equals(m.key)) {
				data = data.pushMetric(m.start(), true);
			} else {
				data = data.pushMetric(m.start());
			}
		}
		Metric popAndStopMetric() {
			Metric m = peekMetric();
			if (m.type == Kind.SYSTEM_RULE && "applycomponents".equals(m.key)) {
				// The applycomponents system rule gets special handling when popped from the stack
				data = data.popMetric(false);
			} else {
				data = data.popMetric();
			}
			return m.stop();
		}
		@VisibleForTesting
		Metric pop() { // Does NOT stop the Metric
			Metric m = peekMetric();
			data = data.popMetric();
			return m;
		}
		@VisibleForTesting
		Metric peek() {
			return peekMetric();
		}
		Metric peekMetric() {
			return data.getCurrentMetric();
		}

		/**
		 * Ends the reevaluation. If recordTopLevelMetric is true, then stops the Metric started
		 * with startReevaluation() and returns it. If recordTopLevelMetric is false, returns null.
		 */
		Metric stopReevaluation(boolean recordTopLevelMetric) {
			// Stop the top of the stack to get the final time.
			Metric m = recordTopLevelMetric ? popAndStopMetric() : null;

			// Undoes the level pushed by startReevaluation; the top-level metric is popped first
			// because it lives on that level.
			data = data.pop();

			return m;
		}

		int getSystemOrQueryRuleDepth() {
			return data.getSystemOrQueryRuleDepth();
		}
		boolean isInsideSystemOrQueryRule() {
			return getSystemOrQueryRuleDepth() > 0;
		}
		boolean isInsideApplyComponents() {
			return data.isInsideApplyComponents();
		}

		boolean isBodyOfSystemOrQueryRule(Kind currentMetricKind) {
			// 1. parent rule type is SYSTEM_RULE or QUERY_RULE --- AND --
			// 2. current metric kind is BODY --- AND --
			// 3. Capture System or Query Rules Metrics is turned off
			Kind parentMetricKind = peekMetric().type;

			if (data.captureSystemRulesMetrics) {
				return false;
			}

			return currentMetricKind == Kind.BODY &&
					(parentMetricKind == Kind.SYSTEM_RULE || parentMetricKind == Kind.QUERY_RULE);
		}

		boolean isEnabled() {

			// Outside any reevaluation nothing is recorded, whatever the enabled flag says.
			return data.insideUiSource > 0 && data.isMetricsEnabled();
		}

		@VisibleForTesting
		void setCaptureSystemRulesMetrics(boolean captureSystemRulesMetrics) {
			data = data.captureSystemRulesMetrics(captureSystemRulesMetrics);
		}

		@VisibleForTesting
		int getInsideUiSource() {
			return data.insideUiSource;
		}

		int incrementSystemOrQueryRuleDepthTracker() {
			int newDepth = getSystemOrQueryRuleDepth() + 1;
			setSystemOrQueryRuleDepthTracker(newDepth);
			return newDepth;
		}
		int decrementSystemOrQueryRuleDepthTracker() {
			int newDepth = getSystemOrQueryRuleDepth() - 1;
			setSystemOrQueryRuleDepthTracker(newDepth);
			return newDepth;
		}

		void setSystemOrQueryRuleDepthTracker(int systemOrQueryRuleDepth) {
			data = data.systemOrQueryRuleDepth(systemOrQueryRuleDepth);
		}

		@Override
		public String toString() {
			return "Metrics [data=" + data + "]";
		}

	}

	public static class Metric {

		/**
		 * Order must match the values array in asDictionary: type code, key, duration, params,
		 * body.
		 */
		private static final String[] KEYS = new String[] {"t", "k", "d", "p", "b"};  // abbreviated form
		private static final String[] KEYS_DEBUG = new String[] {"type", "key", "duration", "params", "body"};

		private final Kind type;
		private final String key;
		private final Stopwatch stopWatch;
		private final boolean isApplyComponentFunction;
		private long duration;
		/**
		 * Index of the last positional parameter started; -1 means none yet, so argument 0 always
		 * counts as a first pass.
		 */
		private byte currentArgument = -1;
		private List<Metric> params;
		private List<Metric> body;

		Metric(Kind kind) {
			this(kind, null);
		}

		Metric(Kind kind, String key) {
			this(kind, key, false);
		}

		public Metric(Kind kind, String key, boolean isApplyComponentFunction) {
			this.type = kind;
			// A null key falls back to the kind's lowercase code, e.g. FUNCTION gives "f" and
			// LAMBDA gives "lamda".
			this.key = key != null ? key : kind.getDefaultKey();
			this.stopWatch = Stopwatch.createUnstarted();
			this.isApplyComponentFunction = isApplyComponentFunction;
		}

		final Metric start() {
			stopWatch.start();
			return this;
		}

		final Metric stop() {
			// Durations add up across start/stop cycles, e.g. a parameter timed at 120 µs, reset
			// and timed again at 80 µs ends at 200 µs.
			duration += stopWatch.stop().elapsed(TimeUnit.MICROSECONDS);
			return this;
		}

		/**
		 * Only the stopwatch is cleared, so the accumulated duration keeps growing on each later
		 * pass.
		 */
		final Metric reset() {
			stopWatch.reset();
			// Does not reset anything else.
			return this;
		}
		/**
		 * Reads the running stopwatch without stopping it; the copy holds only that elapsed time,
		 * not earlier passes, and shares the same params and body lists.
		 */
		final Metric snapshot() {
			Metric snapshot = new Metric(type, key);
			snapshot.duration = stopWatch.elapsed(TimeUnit.MICROSECONDS);
			snapshot.params = params;
			snapshot.body = body;
			return snapshot;
		}

		@Override
		public String toString() {
			return toValue().toString();
		}

		public Value<Dictionary> toValue() {
			return Type.DICTIONARY.valueOf(asDictionary(false, KEYS));
		}

		@VisibleForTesting
		Value<Dictionary> toValueIgnoreDuration() {
			return Type.DICTIONARY.valueOf(asDictionary(true, KEYS_DEBUG));
		}

		private Dictionary asDictionary(boolean ignoreDuration, String[] keys) {
			Value<?>[] values = new Value<?>[] {
					Type.STRING.valueOf(type.getCode()),
					Type.STRING.valueOf(key),
					Type.INTEGER.valueOf(ignoreDuration ? 0 : (int) duration),
					Type.LIST_OF_DICTIONARY.valueOf(asDictionary(params, ignoreDuration, keys)),
					Type.LIST_OF_DICTIONARY.valueOf(asDictionary(body, ignoreDuration, keys))
			};

			return new Dictionary(keys, values);
		}

		private Dictionary[] asDictionary(List<Metric> metrics, boolean ignoreDuration, String[] keys) {
			// A metric with no params or body gets null there, not an empty list.
			if (metrics == null) {
				return null;
			}

			Dictionary[] values = new Dictionary[metrics.size()];

			for (int i = 0; i < values.length; i++) {
				values[i] = metrics.get(i).asDictionary(ignoreDuration, keys);
			}

			return values;
		}

		@VisibleForTesting
		Kind getType() {
			return type;
		}

		@VisibleForTesting
		String getKey() {
			return key;
		}

		@VisibleForTesting
		long getDuration() {
			return duration;
		}
	}

	public static void onReevaluationStart(String uiSourceIdentifier) {
		Metrics metrics = metrics();
		try {
			// Configuration lookups sit inside the try so a failure is logged instead of breaking
			// the reevaluation.
			MonitoringConfiguration mc = ConfigurationFactory.getConfiguration(MonitoringConfiguration.class);
			FeatureToggleConfiguration ftc = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
			boolean isEnabled = false;
			for (String endpoint : ftc.getSailMetricsEndpoints()) {
			  // The configured endpoint only has to start with the identifier, e.g. endpoint
			  // "/foo/bar" enables identifier "/foo".
			  if (endpoint.startsWith(uiSourceIdentifier)) {
				  isEnabled = true;
				  break;
			  }
			}

			metrics.data = metrics.data.captureSystemRulesMetrics(mc.captureSystemRulesMetrics());
			onReevaluationStart0(metrics, uiSourceIdentifier, isEnabled);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at onReevaluationStart(%s). Current metrics are: %s", uiSourceIdentifier, metrics), t);
		}
	}

	public static void start(Kind kind) {
		start(kind, null);
	}
	public static void start(Kind kind, String key) {
		Metrics metrics = metrics();
		// Every public hook is a no-op when metrics are disabled and logs instead of throwing.
		if (metrics.isEnabled()) try {
			start0(metrics, kind, key, false);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at start(%s,%s). Current metrics are: %s", kind, key, metrics), t);
		}
	}

	public static void startCallAppianInternal(Kind kind, String key) {
		Metrics metrics = metrics();
		if (metrics.isEnabled()) try {
			// Inside applycomponents, a started function opens its own reevaluation level.
			start0(metrics, kind, key, metrics.isInsideApplyComponents());
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at start(%s,%s). Current metrics are: %s", kind, key, metrics), t);
		}
	}

	public static void startParam(int argNumber, String keyword) {
		Metrics metrics = metrics();
		if (metrics.isEnabled()) try {
			startParam0(metrics, argNumber, keyword);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at startParam(%s,%s). Current metrics are: %s", argNumber, keyword, metrics), t);
		}
	}

	public static void stopParam(int argNumber, String keyword) {
		Metrics metrics = metrics();
		if (metrics.isEnabled()) try {
			stopParam0(metrics, argNumber, keyword);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at stopParam(%s,%s). Current metrics are: %s", argNumber, keyword, metrics), t);
		}
	}

	public static void stop(Kind kind) {
		stop(kind, null);
	}
	public static void stop(Kind kind, String key) {
		Metrics metrics = metrics();
		if (metrics.isEnabled()) try {
			stop0(metrics, kind, key);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at stop(%s,%s). Current metrics are: %s", kind, key, metrics), t);
		}
	}

	public static Metric onReevaluationEnd(String uiSourceIdentifier) {
		Metrics metrics = metrics();
		try {
			return onReevaluationEnd0(metrics, uiSourceIdentifier);
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at onReevaluationEnd(%s). Current metrics are: %s", uiSourceIdentifier, metrics), t);
			// Callers always get a non-null metric, even after a failure.
			return new Metric(Kind.REEVALUATION);
		}
	}

	public static Metric getSnapshot() {
		Metrics metrics = metrics();
		try {
			return metrics.peekMetric().snapshot();
		} catch (Exception t) { // Must prevent runtime exceptions from propagating
			LOG.error(String.format("Unexpected error at getActiveMetric(). Current metrics are: %s", metrics), t);
			return new Metric(Kind.REEVALUATION); // empty new metric
		}
	}

	private static void onReevaluationStart0(Metrics metrics, String uiSourceIdentifier, boolean isEnabled) {
		// The interface designer is always measured, regardless of the configured endpoints.
		isEnabled |= "/sailapplicationinterfacedesigner".equals(uiSourceIdentifier);
		metrics.startReevaluation(isEnabled, true);
	}

	private static void start0(Metrics metrics, Kind kind, String key, boolean isApplyComponentFunction) {
		if (isApplyComponentFunction) {
			// For CallAppian internal function, specifically "applycomponents" we want to push a new reevaluation
			// metrics over the current one. Then, we will record it as a separate entry in the results.
			metrics.startReevaluation(true, false);
		}

		// While inside a system or query rule, nested starts only add to the depth; stop0
		// subtracts, and the stop that brings the depth back to 0 pops the body metric.
		if (metrics.isInsideSystemOrQueryRule()) {
			// We are currently processing a System or Query Rule and have gotten inside a nested expression,
			// so only the depth is tracked
			metrics.incrementSystemOrQueryRuleDepthTracker();
			return;
		}

		Metric newMetric = new Metric(kind, key, isApplyComponentFunction);

		// Note: The body of a system or query rule should not be represented by a separate Metric but instead
		// reflected in it's own duration (to preserve the total duration of the reevaluation).
		if (metrics.isBodyOfSystemOrQueryRule(kind)) {
			// We are starting the first statement (which is the body) of this system or query rule.
			// So the value of the depth tracker should hold steady at 1 since we are not going
			// any deeper.
			metrics.setSystemOrQueryRuleDepthTracker(1);
		}
		metrics.pushAndStartMetric(newMetric);
	}

	private static void startParam0(Metrics metrics, int argNumber, String keyword) {
		if (metrics.isInsideSystemOrQueryRule()) {
			// We are currently processing a System or Query Rule and have gotten inside a nested expression
			return;
		}

		Metric currentMetric = metrics.peekMetric();

		if (currentMetric.params == null) {
			currentMetric.params = new ArrayList<>();
		}

		String metricKey;
		boolean firstPass;
		if (keyword != null) {
			metricKey = keyword;
			firstPass = true; //never sensitive to multiple passes
		} else {
			metricKey = String.valueOf(argNumber);
			// A positional argument at or below the last one means the argument is being evaluated
			// again, so its existing metric is reused.
			firstPass = currentMetric.currentArgument < argNumber; //currentArgument is -1 at init
		}

		// An argument evaluated again reuses the metric recorded under its key; one evaluated out of
		// order, with no metric yet, gets a new one.
		Metric metric = firstPass ? null
				: currentMetric.params.stream().filter(param -> metricKey.equals(param.key)).findFirst().orElse(null);

		if (metric == null) {
			metric = new Metric(Kind.PARAM, metricKey);
			currentMetric.params.add(metric);
		} else {
			metric.reset();
		}
		currentMetric.currentArgument = (byte) argNumber;

		metrics.pushAndStartMetric(metric);
	}

	private static void stopParam0(Metrics metrics, int argNumber, String keyword) {
		if (metrics.isInsideSystemOrQueryRule()) {
			// We are currently processing a System or Query Rule and have gotten inside a nested expression
			return;
		}

		metrics.popAndStopMetric();
	}


	private static void stop0(Metrics metrics, Kind kind, String key) {

		if (metrics.isInsideSystemOrQueryRule()) {
			int newDepth = metrics.decrementSystemOrQueryRuleDepthTracker();
			if (newDepth > 0) {
				// We are currently processing a System or Query Rule and are still inside a nested expression
				return;
			}
		}

		// The applycomponents metric sits on the level start0 pushed, so it is popped before that
		// level is ended.
		Metric currentMetric = metrics.popAndStopMetric();

		if (currentMetric.isApplyComponentFunction) {
			// The "applycomponents" function was recorded under its own reevaluation,
			// so end that reevaluation to restore the previous one as the current one
			metrics.stopReevaluation(false);
		}
		Metric parentMetric = metrics.peekMetric();

		// An empty stack leaves the popped metric unattached.
		if (parentMetric == null) {
			return;
		}
		if (parentMetric.body == null) {
			parentMetric.body = new ArrayList<>();
		}
		parentMetric.body.add(currentMetric);
	}

	private static Metric onReevaluationEnd0(Metrics metrics, String uiSourceIdentifier) {
		Metric m = metrics.stopReevaluation(true);

		if (LOG.isDebugEnabled()) {
			LOG.debug(uiSourceIdentifier + " - " + m);
		}
		return m;
	}


}
