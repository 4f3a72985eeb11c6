/*
 * Tests ValueUiService and IsolatedUiUiService on a single text-field expression, evaluated
 * through BasicUiSource subclasses that override one hook each. One test checks that sources with
 * form formats or a legacy form, or without a client state, are refused with
 * UnsupportedOperationException. The other runs an offline-enabled first evaluation with a fake
 * offline-data generator. The returned record must hold the evaluated field, a wrapper
 * uiExpression, and the generator's output under the record's attributes.
 */
package com.torneno.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.environments.client.SimpleClientState;
import com.torneno.environments.client.sail.BasicUiSource;
import com.torneno.environments.client.sail.DefaultSailEnvironment;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.portable.PortableUiStateSerializer;
import com.torneno.suite.cfg.Features;
import com.torneno.tracing.SafeTracer;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ValueUiServiceTest {
  /**
   * The field both reads and saves ac!name, so its evaluated value shows whatever the bindings
   * hold for that name.
   */
  private static final String FIELD = "a!textField(label: \"Name\", value: ac!name, saveInto: ac!name)";

  private static SailEnvironment environment() {
    // Configuration is global to the engine; the check skips it when an earlier test has already
    // configured it.
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    return new DefaultSailEnvironment(Locale.US);
  }

  /** The caller's source over the field, for a client of these features, with these initial bindings. */
  private static class Source extends BasicUiSource {
    Source(AppianBindings bindings, Features.Feature... features) {
      // Every Source gets a fresh environment and a client state built from the given features
      // with the US locale.
      super(Expression.fromDisplayForm(FIELD), new SimpleClientState(new Features(features), Locale.US, "test", false),
          environment(), bindings, new PortableUiStateSerializer());
    }
  }

  @Test
  void sourcesThePortablePathDoesNotTakeAreRefused() {
    SailEnvironment environment = environment();
    // Only the form-format hook differs, returning SMALL, which the isolated service refuses.
    UiSource formatted = new Source(new AppianBindings()) {
      @Override
      public FormFormats getFormFormats() {
        return FormFormats.SMALL;
      }
    };
    // Returning true from the legacy-form hook makes both services refuse the source.
    UiSource legacy = new Source(new AppianBindings()) {
      @Override
      protected boolean isTempoOrLegacyForm() {
        return true;
      }
    };
    // The isolated service is checked against both kinds of refused source; ValueUiService only
    // against the legacy one, before and after its client state is cleared.
    IsolatedUiUiService isolated = new IsolatedUiUiService(environment, new SafeTracer());

    assertThrows(UnsupportedOperationException.class, () -> isolated.reevaluateUi(formatted, SailPreviousUiConfig.empty()));
    assertThrows(UnsupportedOperationException.class, () -> isolated.reevaluateUi(legacy, SailPreviousUiConfig.empty()));
    assertThrows(UnsupportedOperationException.class,
        () -> new ValueUiService(environment, new SafeTracer()).reevaluateUi(legacy, SailPreviousUiConfig.empty()));
    // a source without a client state is refused the same way
    legacy.setSailClientState(null);
    assertThrows(UnsupportedOperationException.class,
        () -> new ValueUiService(environment, new SafeTracer()).reevaluateUi(legacy, SailPreviousUiConfig.empty()));
  }

  @Test
  void aDynamicOfflineFirstEvaluationCarriesTheWrapperExpressionAndTheGeneratorsOfflineData() {
    // The bindings give ac!name the value Bob and switch the offline flag on; the source also gets
    // the OFFLINE feature.
    AppianBindings bindings = new AppianBindings();
    bindings.set(Id.parse("ac!name"), Type.STRING.valueOf("Bob"));
    bindings.set(UiSourceBindings.ENV_UI_OFFLINE_ENABLED, Value.TRUE);
    // Both generator methods are faked, so the final assertion can see exactly which expression
    // and discovery result the service passed in.
    DynamicOfflineDataGenerator generator = new DynamicOfflineDataGenerator() {
      @Override
      public String getOfflineDataJson(SaveRequestEvent.Action[] supportedActions, Domain[] domainsForDirtyCheck,
          SaveRequestEvent.Action[] actionsClearingDirtyFlag, AppianScriptContextTop context,
          TopLevelDiscoveryBindings discoveryBindings, String designerUiExpression) {
        // For the field this yields FIELD + " calls [a!textField]", the designer's own expression
        // followed by the names that discovery found.
        return designerUiExpression + " calls " + discoveryBindings.getEvaluable().keySet();
      }

      @Override
      public TopLevelDiscoveryBindings getDiscoveryBindings(Parse parse) {
        TopLevelDiscoveryBindings discovered = new TopLevelDiscoveryBindings();
        // discover throws the checked ScriptException, which this method cannot declare, so it is
        // rethrown unchecked.
        try {
          parse.discover(discovered);
        } catch (ScriptException e) {
          throw new IllegalStateException(e);
        }
        return discovered;
      }
    };
    UiSource source = new Source(bindings, Features.Feature.OFFLINE) {
      @Override
      public DynamicOfflineDataGenerator getDynamicOfflineDataGenerator() {
        return generator;
      }
    };

    // An empty previous configuration makes this a first evaluation rather than a reevaluation.
    Value<Record> ui = new ValueUiService(environment(), new SafeTracer()).reevaluateUi(source, SailPreviousUiConfig.empty());

    // The ui entry is the evaluated field, whose value comes from the ac!name binding.
    assertEquals("Bob", ui.getValue().getValue("ui").select("value").getValue());
    // uiExpression is the wrapper call, not FIELD itself, while the generator received FIELD.
    assertTrue(((String) ui.getValue().get("uiExpression")).startsWith("a!util_uiSource("));
    // The offline data sits under the record's @attributes, in @anyAttribute.
    assertEquals(FIELD + " calls [a!textField]", ui.select("@attributes").select("@anyAttribute").select("offlineData").getValue());
  }
}
