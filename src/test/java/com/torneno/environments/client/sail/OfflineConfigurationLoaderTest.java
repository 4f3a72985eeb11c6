/*
 * Tests a loader that reads an offline bundle given as a JSON string. One test reads its settings:
 * calendar, actions, dirty-check domains, locale, time zone, designer expression, feature toggles,
 * document ids and translation strings. Another feeds it missing or wrongly typed entries and
 * expects defaults. A third fills a type provider, a record repository and rule repositories from
 * the bundle's dependencies. The last evaluates the bundle's UI end to end with its own rules and
 * i18n settings. RULES is spliced into the dependencies object with formatted.
 */
package com.torneno.environments.client.sail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.environments.client.SimpleClientState;
import com.torneno.environments.client.expr.OfflineTranslationStringData;
import com.torneno.environments.client.record.OfflineRecordDataRepository;
import com.torneno.environments.core.ThunkTypeProvider;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.sail.UiSource;
import com.torneno.sail.ValueUiService;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.suite.cfg.Features;
import com.torneno.tracing.SafeTracer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class OfflineConfigurationLoaderTest {
  /**
   * Three rules: an expression rule with one input, a constant with ruleType 2, and a rule with
   * ruleType 9 that the loader skips (asserted null later). The doubled backslash leaves \" in the
   * JSON, so the rule expression reads {"Hello", ri!who}.
   */
  private static final String RULES = """
      "designerRules": [
        {"ruleUuid": "r-greet", "ruleName": "greet", "ruleExpression": "{\\"Hello\\", ri!who}",
         "ruleInputs": [{"ruleInputName": "who", "ruleInputTypeId": 3}]},
        {"ruleUuid": "c-title", "ruleName": "TITLE", "ruleType": 2, "ruleValue": "Orders"},
        {"ruleUuid": "q-other", "ruleName": "other", "ruleType": 9}]""";

  @Test
  void readsTheBundlesSettings() {
    OfflineConfigurationLoader loader = new OfflineConfigurationLoader("""
        {"calendarId": "hijri", "supportedActions": ["SUBMIT", "ACCEPT", "NONE"],
         "actionsClearingDirtyFlag": ["SAVE"], "domainsForDirtyCheck": ["ac", "flow"],
         "localization": {"localeLanguage": "fr", "localeCountry": "CA", "timezoneId": "America/Toronto"},
         "designerUiExpression": "a!textField()", "uriTemplates": "{}",
         "serverFeatures": {"on": true, "text": "true"}, "launchDarklyServerFeatures": {"ld": false},
         "documents": {"d1": {"-1": "current", "2": "second", "3": 3}, "d2": "no map"},
         "translationStrings": {
           "s1": {"setAndTextInfo": {"translationSetUuid": "set", "translationSetName": "Set",
                  "defaultLocale": "en", "fr": "Bonjour"}, "translationStringVariables": {"v1": "name"}},
           "s2": {"setAndTextInfo": {"translationSetName": "no uuid"}}}}""");

    assertEquals("hijri", loader.getCalendarId());
    SaveRequestEvent.Action[] supported = loader.getOfflineSupportedActions();
    // Three action names go in but only two come out; NONE is dropped.
    assertEquals(2, supported.length);
    // SUBMIT comes back as the same constant, while the second action is checked through its id.
    assertSame(UiSource.SUBMIT, supported[0]);
    assertEquals(UiSource.ACCEPT, supported[1].getId());
    assertArrayEquals(new SaveRequestEvent.Action[] {UiSource.SAVE}, loader.getActionsClearingDirtyFlag());
    // Of "ac" and "flow", only Domain.AC results.
    assertArrayEquals(new Domain[] {Domain.AC}, loader.getDomainsForDirtyCheck());
    // Language fr with country CA gives Locale.CANADA_FRENCH.
    assertEquals(Locale.CANADA_FRENCH, loader.getBootstrapLocale());
    assertEquals("America/Toronto", loader.getPrimaryTimeZone().getID());
    assertEquals(Expression.fromStoredForm("a!textField()"), loader.getDesignerUiExpression());
    assertEquals("{}", loader.offlineDataUriTemplates());
    // Only Boolean values are kept: "text" holds the string "true" and is dropped.
    assertEquals(Map.of("on", true), loader.getFeatureToggles());
    assertEquals(Map.of("ld", false), loader.getLaunchDarklyFeatureToggles());
    // With a null version the "-1" entry is read; "3" maps to a number rather than a string, and
    // d2 is not a map, so both give null.
    assertEquals("current", loader.getOpaqueId("d1", null));
    assertEquals("second", loader.getOpaqueId("d1", "2"));
    assertNull(loader.getOpaqueId("d1", "3"));
    assertNull(loader.getOpaqueId("d2", "2"));
    OfflineTranslationStringData s1 = loader.getTranslationStringUuidDataMap().get("s1");
    // Only the locale entry fr becomes a translation; the set uuid, set name and defaultLocale
    // keys do not.
    assertEquals(Map.of(new Locale("fr"), "Bonjour"), s1.getLocaleTranslatedTextMap());
    // s2 has no translationSetUuid and is left out, which leaves one entry.
    assertEquals(1, loader.getTranslationStringUuidDataMap().size());
    // The variable map is inverted: variable uuid v1 points to its translation string uuid s1, and
    // the value "name" is not kept.
    assertEquals(Map.of("v1", "s1"), loader.getTranslationVariableUuidStringUuidMap());
  }

  @Test
  void missingOrWronglyTypedEntriesGiveTheDefaults() {
    // Every entry has the wrong JSON type, so each getter must fall back.
    OfflineConfigurationLoader loader = new OfflineConfigurationLoader("""
        {"calendarId": 5, "supportedActions": "SUBMIT", "localization": ["fr"], "designerUiExpression": 1,
         "serverFeatures": null, "documents": [], "translationStrings": "none", "dependencies": "none"}""");

    // The calendar defaults to gregorian. Locale and time zone fall back to the JVM defaults, and
    // the designer expression falls back to the Expression.EMPTY instance itself.
    assertEquals("gregorian", loader.getCalendarId());
    assertEquals(0, loader.getOfflineSupportedActions().length);
    assertEquals(Locale.getDefault(), loader.getBootstrapLocale());
    assertEquals(TimeZone.getDefault(), loader.getPrimaryTimeZone());
    assertSame(Expression.EMPTY, loader.getDesignerUiExpression());
    assertTrue(loader.getFeatureToggles().isEmpty());
    assertNull(loader.getOpaqueId("d1", null));
    assertTrue(loader.getTranslationStringUuidDataMap().isEmpty());
    // With "dependencies" given as a string, this call must simply not throw.
    loader.initializeUiRuleDependencies(new RuleRepository());
  }

  @Test
  void loadsTheBundlesTypesRecordTypesAndRules() throws Exception {
    OfflineConfigurationLoader loader = new OfflineConfigurationLoader("""
        {"dependencies": {
          "designerTypes": [{"id": 60001, "name": "{urn:offline}Person", "fields": ["first", "last"]}],
          "recordTypes": [{"recordTypeUuid": "rt-order", "recordTypeName": "Order", "recordTypeId": 11}],
          %s}}""".formatted(RULES));
    ThunkTypeProvider types = new ThunkTypeProvider();
    OfflineRecordDataRepository records = new OfflineRecordDataRepository();
    // rt-old is loaded beforehand so the test can show that initializing replaces what the
    // repository held.
    records.addRecordType(
        ImmutableDictionary.of("recordTypeUuid", "rt-old", "recordTypeName", "Old", "recordTypeId", 1));
    RuleRepository rules = new RuleRepository();

    loader.initializeUiDependencies(rules, types, records);

    // The loaded types become visible through Type only after this provider is installed, since
    // Type looks them up globally.
    Type.setTypeProvider(types);
    assertEquals(Arrays.asList("first", "last"), Type.getType(60001L).keys());
    // Looking up by id and by qualified name yields the same Type instance.
    assertSame(Type.getType(60001L), Type.getType(Type.getQualifiedName("{urn:offline}Person")));
    assertEquals("Order", records.getRecordType("rt-order").getName());
    // rt-old is gone after loading, so the bundle's record types replace the earlier ones.
    assertThrows(ObjectNotFoundException.class, () -> records.getRecordType("rt-old"));
    assertEquals("rule", rules.getRuleByUuid("r-greet").getDomain());
    assertArrayEquals(new String[] {"who"}, rules.getRuleByUuid("r-greet").getParameterNames());
    // The input's type id 3 comes out as Type.STRING.
    assertArrayEquals(new Type[] {Type.STRING}, rules.getRuleByUuid("r-greet").getParameterTypes());
    // The constant was defined as TITLE but is found under "title".
    assertEquals(Type.STRING.valueOf("Orders"), rules.findRuleByName("title").getValue());
    assertNull(rules.getRuleByUuid("q-other"));

    // Loading only the rules into a fresh repository gives the constant the domain "cons".
    RuleRepository rulesAlone = new RuleRepository();
    loader.initializeUiRuleDependencies(rulesAlone);
    assertEquals("cons", rulesAlone.getRuleByUuid("c-title").getDomain());
  }

  @Test
  void evaluatesTheBundlesUiWithItsRulesInItsEnvironment() {
    // The UI reads the constant through cons!TITLE and calls the expression rule through
    // rule!greet.
    OfflineConfigurationLoader loader = new OfflineConfigurationLoader("""
        {"calendarId": "hijri", "dependencies": {%s},
         "localization": {"localeLanguage": "fr", "localeCountry": "CA", "timezoneId": "America/Toronto"},
         "designerUiExpression": "a!textField(label: cons!TITLE, value: rule!greet(who: \\"Ann\\"))"}"""
        .formatted(RULES));
    // The engine is configured once per JVM; DefaultSailEnvironment throws
    // IllegalArgumentException if it has not been.
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    // The rules go into the global repository so that the evaluation can resolve cons! and rule!
    // references.
    loader.initializeUiRuleDependencies(EvaluationEnvironment.getRuleRepository());
    DefaultSailEnvironment environment = new DefaultSailEnvironment(loader.getBootstrapLocale(), loader.getCalendarId(),
        loader.getPrimaryTimeZone());
    BasicUiSource source = new BasicUiSource(loader.getDesignerUiExpression(),
        new SimpleClientState(new Features(), loader.getBootstrapLocale(), "offline", false), environment);

    // An empty previous config makes this a first evaluation.
    Record ui = new ValueUiService(environment, new SafeTracer())
        .reevaluateUi(source, SailPreviousUiConfig.empty()).getValue();

    Value<?> field = ui.getValue("ui");
    assertEquals("Orders", field.select("label").getValue());
    // greet returns the list {"Hello", who}, so the field's value is a String array.
    assertArrayEquals(new String[] {"Hello", "Ann"}, (String[]) field.select("value").getValue());
    Record i18nInfo = (Record) ui.get("i18nInfo");
    // The i18n info reflects the bundle's locale fr-CA, its time zone and the hijri calendar.
    assertEquals("fr-CA", i18nInfo.get("locale"));
    assertEquals("America/Toronto", i18nInfo.get("timezoneId"));
    assertEquals("hijri", i18nInfo.get("calendarId"));
  }
}
