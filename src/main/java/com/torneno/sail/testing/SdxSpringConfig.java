/*
 * Wires the SAIL test tooling into Spring. It publishes one FunctionSupplier that carries the
 * test-related functions, plus the converter that the XML functions use, one auto-saver and two
 * reactions that work on that auto-saver. The imported type and server-environment configurations
 * are loaded alongside it, so beans they define can be injected into these methods.
 */
package com.torneno.sail.testing;

import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.sail.SailServerEnvironmentSpringConfig;
import com.torneno.sail.WaitForAllAsyncVariables;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.testing.conversion.SailTestConverter;
import com.torneno.sail.testing.functions.ExtractTestVariableNamesFunction;
import com.torneno.sail.testing.functions.GenerateUpdateFromComponentFunction;
import com.torneno.sail.testing.functions.GetAutoSavedSailTestConfigFunction;
import com.torneno.sail.testing.functions.GetSpyConfigReferenceTargetsFunction;
import com.torneno.sail.testing.functions.SailTestConfigAutoSaver;
import com.torneno.sail.testing.functions.SailTestConfigToXmlFunction;
import com.torneno.sail.testing.functions.XmlToSailTestConfigFunction;
import com.torneno.sail.testing.reactions.ClearAutoSavedSailTestConfigReaction;
import com.torneno.sail.testing.reactions.SetAutoSaveSailTestConfigReaction;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TypeSpringConfig.class, SailServerEnvironmentSpringConfig.class})
public class SdxSpringConfig {

  // Spring injects each parameter by type. The converter and auto-saver come from the bean methods
  // below, so these functions share those instances with the reactions.
  @Bean
  FunctionSupplier sdxFunctions(
      ExtendedDataTypeProvider typeProvider,
      SailEnvironment sailEnvironment,
      SailTestConverter sailTestConverter,
      SailTestConfigAutoSaver sailTestConfigAutoSaver,
      AsyncVariableResultsCacheService asyncVariableResultsCacheService) {
    // Keys are each function's FN_ID. Guava's ImmutableMap builder rejects duplicate keys at
    // build(), so two functions with the same id make this bean, and context startup, fail.
    return new FunctionSupplier(ImmutableMap.builder()
        .put(ExtractTestVariableNamesFunction.FN_ID, new ExtractTestVariableNamesFunction())
        .put(SailTestConfigToXmlFunction.FN_ID, new SailTestConfigToXmlFunction(sailTestConverter))
        .put(XmlToSailTestConfigFunction.FN_ID, new XmlToSailTestConfigFunction(sailTestConverter))
        .put(
            GetAutoSavedSailTestConfigFunction.FN_ID,
            new GetAutoSavedSailTestConfigFunction(typeProvider, sailTestConfigAutoSaver))
        .put(
            GenerateUpdateFromComponentFunction.FN_ID,
            new GenerateUpdateFromComponentFunction(typeProvider))
        .put(
            GetSpyConfigReferenceTargetsFunction.FN_ID,
            new GetSpyConfigReferenceTargetsFunction(typeProvider, sailEnvironment))
        .put(
            WaitForAllAsyncVariables.FN_ID,
            new WaitForAllAsyncVariables(asyncVariableResultsCacheService))
        .build());
  }

  @Bean
  SailTestConverter sailTestConverter(ExtendedDataTypeProvider typeProvider) {
    // This is the same transformer the one-argument SailTestConverter constructor would choose,
    // passed in explicitly here.
    ExpressionTransformer expressionTransformer =
        EvaluationEnvironment.getSafeExpressionTransformer();
    return new SailTestConverter(typeProvider, expressionTransformer);
  }

  // With Spring's default singleton scope, the auto-save function and both reactions receive this
  // one instance, so they act on the same object. The bean name follows the method name exactly as
  // written.
  @Bean
  SailTestConfigAutoSaver SailTestConfigAutoSaver() {
    return new SailTestConfigAutoSaver();
  }

  @Bean
  public SetAutoSaveSailTestConfigReaction setAutoSaveSailTestConfigReaction(
      ExtendedDataTypeProvider typeProvider, SailTestConfigAutoSaver sailTestConfigAutoSaver) {
    return new SetAutoSaveSailTestConfigReaction(typeProvider, sailTestConfigAutoSaver);
  }

  @Bean
  public ClearAutoSavedSailTestConfigReaction clearAutoSavedSailTestConfigReaction(
      SailTestConfigAutoSaver sailTestConfigAutoSaver) {
    return new ClearAutoSavedSailTestConfigReaction(sailTestConfigAutoSaver);
  }
}
