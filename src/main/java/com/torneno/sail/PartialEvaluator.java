package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.SaveRequestActivator;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalMemoryUsageListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.cdt.UiConfigLike;

/**
 * Handles partial/delta evaluation of a <strong>lifted</strong> UI expression.
 *
 * It works as follow:
 * 1- After the first evaluation the context is snapshotted and the dependency graph (the Signal)
 * is stored by the ui state serializer
 * 2- This dependency graph is passed to the re-evaluation process for a
 * change propagation run
 */
final class PartialEvaluator extends ValueUiEvaluator {
  /**
   * Set only when memory tracking is enabled and stays null otherwise; each re-evaluation
   * overwrites it.
   */
  private SignalMemoryUsageListener memoryUsageListener;

  public PartialEvaluator(
      UiSource uiSource,
      TransactionalEvaluator transactionalEvaluator,
      UiStateSerializerFactory uiStateFactory,
      ServiceContextProvider serviceContextProvider,
      TypeService typeService
  ) {
    super(uiSource, transactionalEvaluator, uiStateFactory, serviceContextProvider, typeService);
  }

  /**
   * If memory usage tracking is enabled then this method will turn on memory tracking for the signal
   * registry associated with the context.
   */
  private AppianScriptContext initMemoryUsageListener(AppianScriptContext context) {
    if (SignalMemoryUsageListener.isMemoryUsageTrackingEnabled()) {
      context.addSignalListener((memoryUsageListener = new SignalMemoryUsageListener()));
    }
    return context;
  }

  private void deactivateMemoryUsageListener(AppianScriptContext context) {
    context.removeSignalListener(memoryUsageListener);
  }

  /**
   * The context is lifted so that evaluation builds a signal dependency graph instead of plain
   * values.
   */
  @Override
  protected AppianScriptContextTop buildContextForFirstEvaluation(AppianBindings effectiveBindings) {
    // we create the context, lift it and build the Top of it
    return getRootContextBuilder(effectiveBindings).lift().buildTop();
  }

  /**
   * Reuses the context of the stored dependency graph, unless the bindings request a full evaluation.
   */
  @Override
  protected AppianScriptContextTop buildContextForReEvaluation(
      AppianBindings effectiveBindings,
      String encryptedContext
  ) {
    // The full-evaluation binding is only consulted when fallback is enabled; otherwise delta
    // evaluation always proceeds.
    if (isFallbackEnabled() && effectiveBindings.get(UiSource.FLOW_FULL_EVALUATION).booleanValue()) {
      throw new FallbackToFullEvaluation();
    }

    // The context comes from the stored graph, so re-evaluation continues from the snapshot state,
    // not from the new bindings alone.
    Signal dependencyGraph = uiStateSerializer.getDependencyGraph(uiSource, encryptedContext);
    return (AppianScriptContextTop) initMemoryUsageListener(dependencyGraph.context());
  }

  @Override
  protected Value doFirstEvaluation(
      Parse parsedUiExpression,
      Parse designerUiExpression,
      AppianScriptContextTop context
  ) throws ScriptException {
    // This throws before beginMethod, so no matching endMethod is needed.
    if (uiSource.shouldFallbackToFullEvaluation()) {
      throw new FallbackToFullEvaluation();
    }

    FeatureContext.beginMethod(PartialEvaluator.class, "doFirstEvaluation");
    try {
      LiftedUserInterfaceGenerator uiGenerator = new LiftedUserInterfaceGenerator(null, null, parsedUiExpression,
          designerUiExpression, context);
      return uiGenerator.generateUserInterface();
    } catch (Exception e) {
      // Any failure becomes a full-evaluation fallback when allowed; otherwise the original
      // exception propagates unchanged.
      if (isFallbackEnabled()) {
        throw new FallbackToFullEvaluation(e);
      }
      throw e;
    } finally {
      FeatureContext.endMethod();
    }
  }

  @Override
  protected Value doReEvaluation(
      UiConfigLike uiConfig,
      String encryptedContext,
      Parse parsedUiExpression,
      Parse designerUiExpression,
      AppianScriptContextTop context
  ) throws ScriptException {
    if (uiSource.shouldFallbackToFullEvaluation()) {
      throw new FallbackToFullEvaluation();
    }

    FeatureContext.beginMethod(PartialEvaluator.class, "doReEvaluation");
    try {
      Signal dependencyGraph = uiStateSerializer.getDependencyGraph(uiSource, encryptedContext);
      LiftedUserInterfaceGenerator uiGenerator = new LiftedUserInterfaceGenerator(uiConfig, dependencyGraph,
          parsedUiExpression, designerUiExpression, context);
      Value<Signal> signalValue = uiGenerator.generateUserInterface();
      Signal signal = signalValue.getValue();
      if (memoryUsageListener != null) {
        memoryUsageListener.logStatistics(signal);
      }

      // The updated graph is stored under the same encryptedContext it was read from, before the
      // result is snapshotted.
      uiStateSerializer.setDependencyGraph(uiSource, encryptedContext, signal);

      signalValue.snapshot(EvalPath.init(), context);

      return signalValue;
    } catch (Exception e) {
      if (isFallbackEnabled()) {
        throw new FallbackToFullEvaluation(e);
      }
      throw e;
    } finally {
      // This runs in finally because the context belongs to the stored graph; a listener left
      // attached would keep tracking later evaluations.
      deactivateMemoryUsageListener(context);
      FeatureContext.endMethod();
    }
  }

  /**
   * Errors during delta evaluation fall back to full evaluation unless fallback is
   * disabled, e.g. for testing.
   */
  private boolean isFallbackEnabled() {
    // Both conditions must hold, so tests can force errors to surface instead of falling back.
    return uiSource.isFallbackEnabled() && !uiSource.isFallbackDisabledForTesting();
  }

  @Override
  protected Value getSnapshot(Value signalValue, String newEncryptedContext, AppianScriptContext context) {
    FeatureContext featureContext = FeatureContext.beginMethod(PartialEvaluator.class, "getSnapshot");
    try {
      Signal signal = (Signal)signalValue.getValue();

      if (FeatureContext.isLogEnabled()) {
        featureContext.logMessage("Dependency graph obtained: " + signal.id());
      }

      // This is just for debug logging and tests
      if (SignalMemoryUsageListener.isMemoryUsageTrackingEnabled()) {
        SignalMemoryUsageListener.logRegistryStatistics(context.getSignalRegistry());
      }

      // Unlike doReEvaluation, this stores the graph under the new encrypted context key.
      uiStateSerializer.setDependencyGraph(uiSource, newEncryptedContext, signal);

      return signal.memoValue(EvalPath.init(), context);
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * Evaluates the lifted expression on first evaluation, or runs change propagation
   * on the given dependency graph on re-evaluation.
   */
  final class LiftedUserInterfaceGenerator extends UiEvaluator<Value<Record>>.UserInterfaceGenerator {

    private final Signal dependencyGraph;

    /**
     * Creates a new UI Generator
     *
     * @param uiConfig Instance of the UiConfig that will be used to evaluate.
     * @param dependencyGraph The Dependency graph to inject
     * @param parsedUiExpression Parsed form of the UI Expression that will generate the displayValue.
     * @param originalUiExpression Raw form of the UI Expression that will generate the displayHints.
     * @param context The context where the evaluation will take place.
     */
    public LiftedUserInterfaceGenerator(
        UiConfigLike uiConfig,
        Signal dependencyGraph,
        Parse parsedUiExpression,
        Parse originalUiExpression,
        AppianScriptContext context
    ) {
      // The expression is lifted before the superclass stores it, so both first evaluation and
      // re-evaluation work on the lifted form.
      super(uiConfig, parsedUiExpression.lift(), originalUiExpression, context);
      this.dependencyGraph = dependencyGraph;
    }

    @Override
    protected void doSaveEvaluation(Parse uiExpression, AppianScriptContext context) throws ScriptException {
      FeatureContext.beginMethod(LiftedUserInterfaceGenerator.class, "doSaveEvaluation");
      try {
        SaveRequestActivator.ACTIVATOR.activate(context, context.getSaveRequest());
      } finally {
        FeatureContext.endMethod();
      } 
    }

    @Override
    protected Value doEvaluation(Parse uiExpression, AppianScriptContext context) throws ScriptException {
      FeatureContext.beginMethod(LiftedUserInterfaceGenerator.class, "doEvaluation");
      try {
        // A null graph marks first evaluation; doFirstEvaluation always passes null here.
        if (dependencyGraph == null) {
          Value signalValue = super.doEvaluation(uiExpression, context);
          /*
           * Link all the dependencies between inputs, intermediate and final outputs.
           */
          context.runStaticAnalysis();

          signalValue.snapshot(EvalPath.init(), context);

          // This must follow static analysis and the snapshot, so the registry only treats the
          // graph as complete once dependencies are linked.
          context.getSignalRegistry().onInitialEvaluationEnd();

          return signalValue;
        }
        
        // This is where we start propagating changes
        SignalRegistry registry = context.getSignalRegistry();
        
        // Re-evaluation never evaluates uiExpression again; it only propagates changes through the
        // registry of the context restored from the graph.
        registry.runChangePropagation();

        // The injected graph is returned as the result, now updated in place by propagation.
        return Type.SIGNAL.valueOf(dependencyGraph);
      } finally {
        FeatureContext.endMethod();
      }
    }
  }
}
