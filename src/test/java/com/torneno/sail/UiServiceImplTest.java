/*
 * Exercises UiServiceImpl through the services and forms that ServerPath builds. It covers
 * rendering as a record value or as a typed value, and state carried in the encrypted "context"
 * field. It also covers updates in two formats, stateful and compressed serialization, legacy
 * forms, and action buttons with their dismissal. Most tests render with a null configuration,
 * read the component's saveInto target, and send it back with sentBack or ServerPath.update. Each
 * later call therefore depends on the earlier UI's context and uuid. The stateful switch and the
 * compressed-serialization property are static and are reset after each test.
 */
package com.torneno.sail;

import static com.torneno.sail.ServerPath.field;
import static com.torneno.sail.ServerPath.sentBack;
import static com.torneno.sail.ServerPath.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.cache.sail.SailConfiguration;
import com.torneno.common.io.Compression;
import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.runtime.forms.CanonicalForm;
import com.torneno.sail.contracts.SailLink;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.uidesigner.StartFormUiSource;
import com.torneno.uidesigner.UiConfigHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UiServiceImplTest {
  /**
   * ServerPath.Form seeds ac!name with "Bob", so a first render shows "Bob" in this text field.
   */
  private static final String FORM = "a!textField(label: \"Name\", value: ac!name, saveInto: ac!name)";
  private static final Id NAME = Id.parse("ac!name");

  /** The server path's form, with the salt and the format a test gives it. */
  private static UiSource form(String expression, String salt, FormFormats format) {
    // The salt set here is the key the context is encrypted under. A source with another salt
    // cannot read the context, as the test at 678 shows.
    return new ServerPath.Form(expression) {
      @Override
      public String getEncryptionSalt() {
        return salt;
      }

      @Override
      public FormFormats getFormFormats() {
        return format;
      }
    };
  }

  /** The caller's legacy start form, which the legacy form service builds. */
  static class LegacySource extends StartFormUiSource {
    LegacySource() {
      super(null, null, null, null, null, null);
    }

    @Override
    protected Expression getDesignerUiExpression() {
      return null;
    }

    @Override
    protected AppianBindings getUiSourceSpecificBindings() {
      return new AppianBindings();
    }

    @Override
    public String getEncryptionSalt() {
      return "legacy";
    }

    @Override
    public FormFormats getFormFormats() {
      return null;
    }

    @Override
    protected List<SailLink> getHypermediaControls(String baseUri) {
      return null;
    }

    @Override
    protected void logExpressionError(ExpressionRuntimeException exception) {
    }

    @Override
    protected com.torneno.sail.contracts.UiStateSerializer getUiStateSerializer() {
      return null;
    }
  }

  /**
   * Reads the first save target of the root component, which updates name to reach ac!name.
   */
  private static String saveInto(Value<Record> ui) {
    return ((String[]) ui.getValue().getValue("ui").select("saveInto").getValue())[0];
  }

  /** The updates as a list of NamedTypedValue, each named by its save target. */
  private static TypedValue named(String saveInto, String value) {
    // Wraps one update as a NamedTypedValue named by its target; the second argument is passed as
    // null.
    return UiConfigHelper.convertListOfNtvToTv(
        List.of(new NamedTypedValue(new TypedValue(AppianTypeLong.STRING, value), saveInto)), null);
  }

  /** The updates as a list of SaveRequest records. */
  private static TypedValue saveRequests(String saveInto, String value) {
    // Builds the SaveRequest format, as ServerPath.update does, but takes the target directly
    // instead of reading it from a UI.
    Type<Record> type = Type.getType(com.torneno.type.cdt.SaveRequest.QNAME);
    Map<String, Value<?>> fields = new LinkedHashMap<>();
    fields.put("saveInto", Type.LIST_OF_STRING.valueOf(new String[] {saveInto}));
    fields.put("value", Type.VARIANT.valueOf(new Variant(Type.STRING.valueOf(value))));
    return API.valueToTypedValue(type.<Record[]>listOf().valueOf(new Record[] {new Record(type, fields)}));
  }

  private static Object name(Value<Record> ui) {
    return field(ui, "value");
  }

  @AfterEach
  void reset() {
    // Resets both switches so a stateful or compressed test cannot change the format of later
    // contexts.
    UiStateSerializerFactoryImpl.setStateful(false);
    System.clearProperty(SailConfiguration.COMPRESSED_SERIALIZATION);
  }

  @Test
  void valueFormGivesTheUiWithAnEncryptedContextThatUpdatesComeBackWith() {
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);

    // A first render gives a context encrypted with the salt "form", and a uuid.
    Value<Record> first = service.reevaluateUiAsValue(source, null);
    String context = (String) first.getValue().get("context");
    assertEquals("Bob", name(first));
    assertEquals(Type.STRING.valueOf("Bob"), AbstractUiState.toDecryptedBindings("form", context).get(NAME));
    assertNotNull(first.getValue().get("uuid"));

    // The update in the named format is applied, and the uuid stays the same across the round
    // trip.
    Value<Record> second = service.reevaluateUiAsValue(source, sentBack(first, named(saveInto(first), "Ann")));
    assertEquals("Ann", name(second));
    assertEquals(first.getValue().get("uuid"), second.getValue().get("uuid"));

    // Sends back the second UI's context with the SaveRequest format, so both update formats are
    // accepted in turn.
    Value<Record> third = service.reevaluateUiAsValue(source, sentBack(second, saveRequests(saveInto(second), "Cid")));
    assertEquals("Cid", name(third));
  }

  @Test
  void aPlainSourceRecalculatingMetricsWithTheProfilerOnGivesTheProfile() {
    UiSource source = new ServerPath.Form(FORM) {
      @Override
      protected AppianBindings getUiSourceSpecificBindings() {
        AppianBindings bindings = super.getUiSourceSpecificBindings();
        // When both flags are TRUE, the plain source returns the profile in place of its UI. Its
        // "#t" is profiler_main and its metrics tag is REEVALUATION.
        bindings.set(UiSource.FLOW_RECALCULATE_METRICS, Value.TRUE);
        bindings.set(UiSource.PROFILE.getId(), Value.TRUE);
        return bindings;
      }
    };

    Value<?> profiled = service().reevaluateUiAsValue(source, null).getValue().getValue("ui");

    assertEquals("profiler_main", profiled.select("#t").getValue());
    assertEquals("REEVALUATION", profiled.select("metrics").select("t").getValue());
  }

  @Test
  void typedValueFormCollapsesTheColumnsTheSourcesFormatAsksFor() {
    String columns = "a!columnsLayout(columns: {a!columnLayout(contents: a!textField(label: \"A\")),"
        + " a!columnLayout(contents: {a!textField(label: \"B\"), a!textField(label: \"C\")})})";

    // The cast picks the UiConfigLike overload of reevaluateUi, which returns a typed value.
    TypedValue plain = service().reevaluateUi(new ServerPath.Form(FORM), (UiConfigLike) null);
    // With the SMALL format, the two columns collapse into one column that keeps A, B and C in
    // order.
    TypedValue small = service().reevaluateUi(form(columns, "form", FormFormats.SMALL), (UiConfigLike) null);

    assertEquals("Bob", ((Record) API.typedValueToValue(plain).getValue()).getValue("ui").select("value").getValue());
    Value<?> layout = ((Record) API.typedValueToValue(small).getValue()).getValue("ui");
    Variant[] kept = (Variant[]) layout.select("columns").getValue();
    assertEquals(1, kept.length);
    Variant[] contents = (Variant[]) kept[0].getRuntimeValue().select("contents").getValue();
    assertEquals(List.of("A", "B", "C"), List.of(contents).stream()
        .map(c -> ((ImmutableDictionary) c.getRuntimeValue().getValue()).get("label").getValue()).toList());
  }

  @Test
  void aLegacyFormIsBuiltByTheLegacyServiceAndRefusedByTheValueForm() {
    CanonicalForm form = new CanonicalForm();
    // This legacy service returns the same canonical form for every source and configuration.
    UiServiceImpl service = service((source, config) -> form);

    TypedValue legacy = service.reevaluateUi(new LegacySource(), (UiConfigLike) null);

    // The typed-value call hands back that exact object, typed as DEFERRED.
    assertEquals(AppianTypeLong.DEFERRED, legacy.getInstanceType());
    assertSame(form, legacy.getValue());
    // The value form is refused both for a legacy source and for an ordinary source whose format
    // is NORMAL.
    assertThrows(UnsupportedOperationException.class, () -> service.reevaluateUiAsValue(new LegacySource(), null));
    assertThrows(UnsupportedOperationException.class,
        () -> service.reevaluateUiAsValue(form(FORM, "form", FormFormats.NORMAL), null));
  }

  @Test
  void aContextMadeForAnotherSourceOrAlteredIsRefused() {
    UiServiceImpl service = service();
    Value<Record> ui = service.reevaluateUiAsValue(new ServerPath.Form(FORM), null);
    String context = ServerPath.context(ui);
    // Swaps the first character so the context always differs: "abc" becomes "xbc", and "xbc"
    // becomes "ybc".
    Value<Record> alteredUi = new Value<>(ui.getType(),
        ui.getValue().with("context", Type.STRING.valueOf((context.charAt(0) == 'x' ? "y" : "x") + context.substring(1))));

    AppianRuntimeException otherSalt = assertThrows(AppianRuntimeException.class,
        () -> service.reevaluateUiAsValue(form(FORM, "other", null), sentBack(ui, null)));
    AppianRuntimeException altered = assertThrows(AppianRuntimeException.class,
        () -> service.reevaluateUiAsValue(new ServerPath.Form(FORM), sentBack(alteredUi, null)));

    assertEquals("UI_SERVICE_CANNOT_INTERPRET_CONTEXT: Invalid Context", otherSalt.getMessage());
    assertEquals("UI_SERVICE_CANNOT_INTERPRET_CONTEXT: Decryption", altered.getMessage());
  }

  @Test
  void aContextOfDeferredBindingsIsTheStateItCarries() {
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);
    Value<Record> first = service.reevaluateUiAsValue(source, null);
    // The decrypted bindings are edited and sent back as a DEFERRED value instead of a string. The
    // service uses them as they are, so the form shows "Ann".
    AppianBindings state = AbstractUiState.toDecryptedBindings("form", ServerPath.context(first));
    state.set(NAME, Type.STRING.valueOf("Ann"));
    Value<Record> deferred = new Value<>(first.getType(), first.getValue().with("context", Type.DEFERRED.valueOf(state)));

    assertEquals("Ann", name(service.reevaluateUiAsValue(source, sentBack(deferred, null))));
  }

  @Test
  void withCompressedSerializationTheContextRoundTripsCompressed() throws Exception {
    // With compression on, decrypting the context gives compressed serialized bindings.
    // Decompressing and deserializing them gives "Bob" again.
    System.setProperty(SailConfiguration.COMPRESSED_SERIALIZATION, "true");
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);

    Value<Record> first = service.reevaluateUiAsValue(source, null);
    String compressed = AbstractUiState.decryptString("form", (String) first.getValue().get("context"));
    Value<Record> second = service.reevaluateUiAsValue(source, sentBack(first, named(saveInto(first), "Ann")));

    assertEquals(Type.STRING.valueOf("Bob"), AppianBindings.deserialize(Compression.decompress(compressed)).get(NAME));
    assertEquals("Ann", name(second));
  }

  @Test
  void statefulContextIsATokenForBindingsKeptInTheCacheUntilCleared() {
    // In stateful mode the context decrypts to a token beginning "STATEFUL:". The update leaves
    // the token unchanged, so the bindings live in the cache.
    UiStateSerializerFactoryImpl.setStateful(true);
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);

    Value<Record> first = service.reevaluateUiAsValue(source, null);
    String context = (String) first.getValue().get("context");
    Value<Record> second = service.reevaluateUiAsValue(source, sentBack(first, named(saveInto(first), "Ann")));
    // Sending back the second context with no updates shows "Ann", read from the cached bindings.
    Value<Record> again = service.reevaluateUiAsValue(source, sentBack(second, null));

    String token = AbstractUiState.decryptString("form", context);
    assertTrue(token.startsWith("STATEFUL:"));
    assertEquals(token, AbstractUiState.decryptString("form", (String) second.getValue().get("context")));
    assertEquals("Ann", name(again));

    // Once the state is cleared, the same token renders the initial bindings, so the form shows
    // "Bob".
    StatefulUiStateWithStatelessFailover.getInstance().clearState(source, context);
    assertEquals("Bob", name(service.reevaluateUiAsValue(source, sentBack(again, null))));
  }

  @Test
  void whenTheStatefulStoreFailsTheStateTravelsStateless() {
    UiStateSerializerFactoryImpl.setStateful(true);
    UiServiceImpl service = service();
    // When the source declines the stateful request, the context carries the bindings themselves.
    // Decrypting it gives "Ann" directly.
    UiSource source = new ServerPath.Form(FORM) {
      @Override
      protected boolean isHonorStatefulRequest() {
        return false;
      }
    };

    Value<Record> first = service.reevaluateUiAsValue(source, null);
    Value<Record> second = service.reevaluateUiAsValue(source, sentBack(first, named(saveInto(first), "Ann")));

    assertEquals(Type.STRING.valueOf("Ann"),
        AbstractUiState.toDecryptedBindings("form", (String) second.getValue().get("context")).get(NAME));
  }

  @Test
  void updatesWithoutAContextApplyToTheInitialBindings() {
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);
    String target = saveInto(service.reevaluateUiAsValue(source, null));

    // With no UI, sentBack sends no context or uuid, and the update applies to the source's
    // initial bindings.
    assertEquals("Ann", name(service.reevaluateUiAsValue(source, sentBack(null, named(target, "Ann")))));
  }

  @Test
  void updatesOfAnotherTypeAreRefused() {
    UiServiceImpl service = service();
    UiSource source = new ServerPath.Form(FORM);
    Value<Record> ui = service.reevaluateUiAsValue(source, null);

    // A plain list of strings matches neither update format. The RuntimeException thrown has an
    // UnsupportedOperationException as its cause.
    RuntimeException refused = assertThrows(RuntimeException.class,
        () -> service.reevaluateUiAsValue(source, sentBack(ui, new TypedValue(AppianTypeLong.LIST_OF_STRING, new String[] {"x"}))));

    assertInstanceOf(UnsupportedOperationException.class, refused.getCause());
  }

  @Test
  void aSubmitDismissesTheUiAndDropsItsStatefulState() {
    UiStateSerializerFactoryImpl.setStateful(true);
    UiServiceImpl service = service();
    // The root is a list of two components: the text field, and a Submit button that saves into
    // flow!submit.
    UiSource source = form(
        "{" + FORM + ", a!buttonWidget(label: \"Submit\", saveInto: flow!submit)}", "form", null);
    Value<Record> first = service.reevaluateUiAsValue(source, null);
    Variant[] components = (Variant[]) first.getValue().getValue("ui").getValue();
    // Takes the target from the second component, the button.
    String submit = ((String[]) components[1].getRuntimeValue().select("saveInto").getValue())[0];

    // Saving into that target throws DismissalEvent with the SUBMIT action instead of returning a
    // UI.
    DismissalEvent dismissal = assertThrows(DismissalEvent.class,
        () -> service.reevaluateUiAsValue(source, sentBack(first, named(submit, "true"))));

    assertEquals(UiSource.SUBMIT, dismissal.getAction());
    // A later request with the first context and no updates still renders, with the text field at
    // "Bob".
    assertEquals("Bob", firstComponentName(service.reevaluateUiAsValue(source, sentBack(first, null))));
  }

  @Test
  void eachActionButtonsSaveEndsAsItsActionSays() {
    List<String> told = new ArrayList<>();
    /** A form of one button, which tells each action with the validation groups then active, and the dismissal. */
    class Button extends ServerPath.Form {
      Button(String action) {
        super("a!buttonWidget(label: \"B\", " + action + ")");
      }

      @Override
      protected void onAction0(SaveRequestEvent.Action action, SaveRequestEvent event) {
        // The active groups are sorted through a TreeSet so the recorded text does not depend on
        // array order.
        told.add(action + " " + new TreeSet<>(List.of((String[]) bindings(event).get(UiSource.FLOW_ACTIVE_REQUIREDNESS).getValue())));
      }

      @Override
      protected void onDismissalEvent(DismissalEvent dismissal, AppianScriptContext context) {
        told.add("dismissed " + dismissal.getAction());
      }

      Value<Record> press() {
        return service().reevaluateUiAsValue(this, ServerPath.update(service().reevaluateUiAsValue(this, null), "true"));
      }
    }

    // After a PROFILE press, the profile flag in the returned context's bindings is TRUE.
    Value<Record> profiled = new Button("action: \"PROFILE\"").press();
    new Button("action: \"VALIDATE\", validationGroups: {\"g\"}").press();
    // A disabled SUBMIT press returns without a dismissal.
    new Button("action: \"SUBMIT\", disabled: true").press();
    DismissalEvent dismissal = assertThrows(DismissalEvent.class, () -> new Button("action: \"SUBMIT\"").press());

    assertTrue(AbstractUiState.toDecryptedBindings("form", ServerPath.context(profiled)).get(UiSource.PROFILE.getId()).booleanValue());
    assertEquals(UiSource.SUBMIT, dismissal.getAction());
    // Four presses give six entries, and only the enabled submit adds "dismissed SUBMIT". Every
    // VALIDATE or SUBMIT entry includes the group __default__.
    assertEquals(List.of("PROFILE []", "VALIDATE [__default__, g]", "VALIDATE [__default__, g]", "SUBMIT [__default__]",
        "SUBMIT [__default__]", "dismissed SUBMIT"), told);
  }

  private static AppianBindings bindings(SaveRequestEvent event) {
    return event.getGlobalContext().getBindings();
  }

  /**
   * Reads the value of the first component of a UI whose root is a list of components.
   */
  private static Object firstComponentName(Value<Record> ui) {
    Variant[] components = (Variant[]) ui.getValue().getValue("ui").getValue();
    return components[0].getRuntimeValue().select("value").getValue();
  }
}
