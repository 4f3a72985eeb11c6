/*
 * Reads the saveReference of each spy config bound in a UiConfig's context. A test UI source is
 * created with empty bindings and an empty expression, and is wrapped in a stateful or stateless
 * serializer chosen from the client state. That serializer then restores the bindings saved in the
 * config's context. The spy configs stored under TestUiSource.TEST_SPY_CONFIGS are mapped to their
 * saveReference text. A typed null is returned when the input, its context or the restored
 * bindings are null.
 */
package com.torneno.sail.testing.functions;

import com.torneno.common.clientstate.ClientState;
import com.torneno.common.clientstate.ClientStateFactory;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.test.EvalWithUpdatesAppianInternal;
import com.torneno.expr.server.fn.test.uisource.TestUiSource;
import com.torneno.sail.ContextContainer;
import com.torneno.sail.StatefulUiState;
import com.torneno.sail.StatelessUiState;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.UiStateSerializer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.UiConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Returns the saveReference property of the spyConfigs property of a UiConfig
 *
 */
public class GetSpyConfigReferenceTargetsFunction extends PublicFunction {
  public static final String FN_NAME = "getSpyConfigReferenceTargets";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private final transient ExtendedDataTypeProvider typeProvider;
  private final transient SailEnvironment sailEnvironment;

  public GetSpyConfigReferenceTargetsFunction(ExtendedDataTypeProvider typeProvider, SailEnvironment sailEnvironment) {
    this.typeProvider = typeProvider;
    this.sailEnvironment = sailEnvironment;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Only the first argument is read.
    TypedValue uiConfigTv = value[0].toTypedValue();

    // A null typed value, or one with no payload, yields a typed null rather than an error.
    if (uiConfigTv == null || uiConfigTv.getValue() == null) {
      return Type.NULL.nullValue();
    }

    UiConfig uiConfig = new UiConfig(uiConfigTv, typeProvider);

    // The source starts with no bindings of its own; the bindings come from the UiConfig context
    // instead.
    Map<Domain, Map<String, Value>> initialBindings = new HashMap<>();

    ServiceContext testServiceContext = context.getServiceContext();
    // The client state decides below whether the stateful or stateless serializer is used.
    ClientState clientState = ClientStateFactory.getClientState(testServiceContext, context);

    TestUiSource uiSource = EvalWithUpdatesAppianInternal.createTestUiSource(context, false, initialBindings, Expression.EMPTY, clientState, evalPath, sailEnvironment);
    UiStateSerializer uiState = clientState.isUsingStatefulSail() ? new StatefulUiState(uiSource) : new StatelessUiState(uiSource, null);

    if (uiConfig.getContext() != null) {
      // Wrapping the context in a ContextContainer lets the serializer decode the bindings saved
      // in it.
      AppianBindings uiConfigBindings = uiState.retrieveBindings(ContextContainer.of(uiConfig.getContext()));
      if (uiConfigBindings != null) {
        // The spy-configs binding is read as an array of Variants whose runtime values are
        // Records, and each record's "saveReference" field is turned into text. The output keeps
        // the array's order.
        String[] saveReferences = Arrays.stream((Variant[]) uiConfigBindings.get(TestUiSource.TEST_SPY_CONFIGS).getValue())
                .map(spyConfig -> spyConfig.getRuntimeValue().getValue())
                .map(Record.class::cast)
                .map(spyConfigRecord -> spyConfigRecord.get("saveReference").toString())
                .toArray(String[]::new);

        return Type.LIST_OF_STRING.valueOf(saveReferences);
      }
    }

    // This is reached when the config has no context or no bindings could be restored.
    return Type.NULL.nullValue();
  }
}
