/*
 * Starts the SdxSpringConfig Spring context once for the class and exercises the expression
 * functions it supplies by evaluating expressions through the engine. Inputs are bound as test!
 * variables, and each evaluation runs as user "tester". The tests cover converting test
 * configurations to and from XML, auto-saving an unwritten configuration, generating updates from
 * a component, reading spy-config targets from a stored UI state, and waiting on async
 * evaluations. The async test shares a cache bean with the functions it checks.
 */
package com.torneno.sail.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.UiConfigConstants;
import com.torneno.expr.server.fn.test.EvalWithUpdatesAppianInternal;
import com.torneno.expr.server.fn.test.uisource.TestUiSource;
import com.torneno.sail.ContextContainer;
import com.torneno.sail.ContextType;
import com.torneno.sail.StatelessUiState;
import com.torneno.sail.WaitForAllAsyncVariables;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.testing.functions.ExtractTestVariableNamesFunction;
import com.torneno.sail.testing.functions.GenerateUpdateFromComponentFunction;
import com.torneno.sail.testing.functions.GetAutoSavedSailTestConfigFunction;
import com.torneno.sail.testing.functions.GetSpyConfigReferenceTargetsFunction;
import com.torneno.sail.testing.functions.SailTestConfigToXmlFunction;
import com.torneno.sail.testing.functions.XmlToSailTestConfigFunction;
import com.torneno.services.ServiceContextFactory;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.SailTestConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SdxSpringConfigTest {
  /**
   * Shared by every test: created in start and closed in stop, so state held by its beans carries
   * over from one test to the next.
   */
  private static AnnotationConfigApplicationContext spring;

  @BeforeAll
  static void start() {
    spring = new AnnotationConfigApplicationContext(SdxSpringConfig.class);
  }

  @AfterAll
  static void stop() {
    spring.close();
  }

  /** Evaluates the expression through the engine, with each name bound to the value after it. */
  private static Value<?> eval(String expression, Object... namesAndValues) throws ScriptException {
    AppianBindings bindings = new AppianBindings();
    // Arguments alternate name then value; an odd count fails on the missing value, and a wrong
    // type fails the cast.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      bindings.set(Id.parse((String) namesAndValues[i]), (Value<?>) namesAndValues[i + 1]);
    }
    // The expression is parsed anew each call and evaluated with only the given bindings and the
    // tester's service context.
    return ParseFactory.create(expression).eval(AppianScriptContextBuilder.init().bindings(bindings)
        .serviceContext(ServiceContextFactory.getServiceContext("tester")).build());
  }

  private static Value<?> config(String initialExpression) {
    // The configuration takes the context's data type provider, which it needs to build its typed
    // value.
    SailTestConfig config = new SailTestConfig(spring.getBean(ExtendedDataTypeProvider.class));
    config.setInitialExpression(initialExpression);
    // Each configuration carries one initial assertion, "true", besides the given initial
    // expression.
    config.setInitialAssertions(List.of("true"));
    // The typed value is turned into an engine Value so it can be bound to a test! name.
    return API.typedValueToValue(config.toTypedValue());
  }

  @Test
  void startSuppliesTheSevenFunctions() {
    // The supplier gives exactly these seven function ids, no more and no fewer.
    Map<Id, ?> functions = spring.getBean(FunctionSupplier.class).getFunctions();
    assertEquals(Set.of(ExtractTestVariableNamesFunction.FN_ID, SailTestConfigToXmlFunction.FN_ID,
        XmlToSailTestConfigFunction.FN_ID, GetAutoSavedSailTestConfigFunction.FN_ID,
        GenerateUpdateFromComponentFunction.FN_ID, GetSpyConfigReferenceTargetsFunction.FN_ID,
        WaitForAllAsyncVariables.FN_ID), functions.keySet());
  }

  @Test
  void extractTestVariableNamesGivesTheDistinctNames() throws Exception {
    // The input names a twice and b once.
    String[] names = (String[]) eval("extractTestVariableNames_appian_internal(\"test!a & test!b & test!a\")").getValue();

    // Sorting makes the check independent of the order the function returns; "a" appearing once
    // shows duplicates are dropped.
    assertEquals(List.of("a", "b"), Arrays.stream(names).sorted().toList());
  }

  @Test
  void aConfigurationGoesToXml() throws Exception {
    // The bound configuration's initial expression must appear verbatim in an expression element
    // of the XML.
    Value<?> xml = eval("sailTestConfigToXML_appian_internal(test!config)", "test!config", config("a!textField(label: \"Name\")"));

    assertTrue(((String) xml.getValue()).contains("<expression>a!textField(label: \"Name\")</expression>"));
  }

  @Test
  void malformedXmlFailsWithTheParseError() {
    // The XML stops inside an unclosed expression element, and the ScriptException carries the
    // parser's XMLStreamException as its cause.
    ScriptException e = assertThrows(ScriptException.class,
        () -> eval("xmlToSailTestConfig_appian_internal(\"<testData><expression>\")"));

    assertInstanceOf(javax.xml.stream.XMLStreamException.class, e.getCause());
  }

  @Test
  void autoSaveKeepsTheUnwrittenConfigurationUntilItIsWrittenOrCleared() throws Exception {
    // The same save file is used throughout; only the configuration and the written flag change
    // between calls.
    Value<?> written = config("a!textField()");
    Value<?> edited = config("a!checkboxField()");
    Value<?> saveFile = Type.DICTIONARY.valueOf(new Dictionary(Map.of("path", "NameTest.xml")));
    // the class as the engine builds it from an expression
    String set = "set_autosave_sailtestconfig(test!config, a!testClass(name: \"NameTest\"), test!file, test!written)";
    String get = "sys!getAutoSavedSailTestConfig()";

    // A configuration marked as written leaves nothing auto-saved.
    eval(set, "test!config", written, "test!file", saveFile, "test!written", Value.TRUE);
    assertTrue(eval(get).isNull());
    // An unwritten edit is kept, and the getter returns it with the test class's name and the save
    // file.
    eval(set, "test!config", edited, "test!file", saveFile, "test!written", Value.FALSE);
    Value<?> autoSaved = eval(get);
    assertEquals(List.of(edited, Type.STRING.valueOf("NameTest"), saveFile), List.of(autoSaved.select("sailTestConfig"),
        autoSaved.select("sailTestClass").select("name"), autoSaved.select("sailTestSaveFile")));

    // Writing the edited configuration discards the auto-saved one.
    eval(set, "test!config", edited, "test!file", saveFile, "test!written", Value.TRUE);
    assertTrue(eval(get).isNull());

    // An unwritten configuration is also discarded by the clear function.
    eval(set, "test!config", written, "test!file", saveFile, "test!written", Value.FALSE);
    eval("clear_autosave_sailtestconfig()");
    assertTrue(eval(get).isNull());
  }

  @Test
  void generateUpdateFromComponentGivesOneUpdatePerSaveIntoOfAComponentThatProducesAValue() throws Exception {
    // A text field with two saveInto targets, ac!name and ac!copy.
    Value<?> field = eval("a!textField(label: \"Name\", saveInto: {ac!name, ac!copy})");

    // The function gives back one update record per saveInto target of the field.
    Record[] updates = (Record[]) eval("generateUpdateFromComponent_appian_internal(test!field, \"Ann\")",
        "test!field", field).getValue();

    // The names in the updates' @attributes follow the field's saveInto list in order.
    assertEquals(List.of((String[]) field.select("saveInto").getValue()), Arrays.stream(updates)
        .map(update -> ((Record) update.get("@attributes")).get("name")).toList());
    // The given value Ann is carried as each update's value; the first is checked.
    assertEquals(Type.STRING.valueOf("Ann"), updates[0].getValue("value").getRuntimeValue());
    // Rich text produces no value, so the function fails with this message.
    ScriptException refused = assertThrows(ScriptException.class,
        () -> eval("generateUpdateFromComponent_appian_internal(a!richText(value: \"Hi\"), \"Ann\")"));
    assertTrue(refused.getMessage().startsWith("Component does not implement ProducesValue"));
  }

  @Test
  void getSpyConfigReferenceTargetsReadsTheSpyConfigsOfTheUiConfigurationsContext() throws Exception {
    // A record type with a saveReference field, from which the two spy configs are built.
    Type<Record> spyConfig = Type.registerRecordType(new QName("urn:test", "SpyConfig"), "saveReference");
    AppianBindings state = new AppianBindings();
    // The spy configs, saving into ac!a and ac!b, are stored in the state under the name
    // TestUiSource reads them from.
    state.set(TestUiSource.TEST_SPY_CONFIGS, Type.LIST_OF_VARIANT.valueOf(new Variant[] {
        new Variant(spyConfig.valueOf(new Record(spyConfig, Map.of("saveReference", Type.STRING.valueOf("ac!a"))))),
        new Variant(spyConfig.valueOf(new Record(spyConfig, Map.of("saveReference", Type.STRING.valueOf("ac!b")))))}));
    // A test UI source over the empty expression, with the other arguments null, false or empty.
    TestUiSource uiSource = EvalWithUpdatesAppianInternal.createTestUiSource(null, false, Map.of(), Expression.EMPTY,
        null, null, null);
    // Storing the state returns a context string that a UI configuration can refer to.
    String context = StatelessUiState.getInstance().setState(uiSource, null, state);
    Type<Record> uiConfigType = Type.getType(UiConfigConstants.QNAME);
    // The UI configuration's context is a stateless container holding that string.
    Value<?> uiConfig = uiConfigType.valueOf(new Record(uiConfigType,
        Map.of("context", ContextContainer.of(ContextType.STATELESS, context).toValue())));

    // The targets come back in the order the spy configs were stored.
    Value<?> targets = eval("getSpyConfigReferenceTargets(test!ui)", "test!ui", uiConfig);

    assertEquals(List.of("ac!a", "ac!b"), List.of((String[]) targets.getValue()));
    // A UI configuration with no context gives null instead of failing.
    assertTrue(eval("getSpyConfigReferenceTargets(test!ui)", "test!ui",
        uiConfigType.valueOf(new Record(uiConfigType, Map.of()))).isNull());
  }

  @Test
  void waitForAllAsyncVariablesReturnsOnceTheEvaluationsInFlightHaveFinished() throws Exception {
    // This bean is the cache that both the UI environment's completion check and the wait function
    // read.
    AsyncVariableResultsCacheService cache = spring.getBean(AsyncVariableResultsCacheService.class);
    // "first" is already finished before the wait starts.
    cache.putResult("first", Value.TRUE);
    // The UI's own check of its async evaluations reads the same cache.
    assertTrue(spring.getBean(SailEnvironment.class).asyncEvaluationCompletionStatusService()
        .anyAsyncTaskFinished(new String[] {"first"}));
    // "second" is finished only after 300 ms, on another thread.
    CompletableFuture.runAsync(() -> cache.putResult("second", Value.TRUE),
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));

    // The ids to wait for come from the in-flight list bound to flow!previousAsyncEvalsInFlight.
    eval("waitForAllAsyncVariables()", "flow!previousAsyncEvalsInFlight",
        Type.LIST_OF_STRING.valueOf(new String[] {"first", "second"}));

    // "second" is finished once the call returns, so the call waited for the delayed result.
    assertTrue(cache.anyEvaluationsFinished(new String[] {"second"}));
  }
}
