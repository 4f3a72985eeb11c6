/*
 * Turns one offline configuration dictionary, given as JSON text or already parsed, into typed
 * settings: save actions, dirty-check domains, calendar id, document opaque ids, feature toggles,
 * localization values, translation strings and a designer UI expression. The constructor reads all
 * of these at once. Each helper skips entries that are missing, null or of the wrong type, so a
 * missing section gives an empty collection or a default instead of an error. Separately,
 * initializeUiDependencies copies the "dependencies" section into repositories the caller passes
 * in: datatypes first, then record types, then designer rules. The raw dictionary is kept so that
 * those calls and offlineDataUriTemplates can read it again later.
 */
package com.torneno.environments.client.sail;

import static com.torneno.core.expr.portable.Value.isNull;
import static com.torneno.core.expr.portable.string.Strings.isNullOrEmpty;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.portable.CdtSerializer;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.type.PortableDatatype;
import com.torneno.environments.client.ClientRule;
import com.torneno.environments.client.expr.OfflineTranslationStringData;
import com.torneno.environments.client.record.OfflineRecordDataRepository;
import com.torneno.environments.core.ThunkTypeProvider;
import com.torneno.sail.UiSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

public class OfflineConfigurationLoader {

    /**
     * Public key names. SERVER_FEATURES_KEY and the one after it are also passed to
     * getFeatureTogglesMap, which uses them to pick the toggle section to read.
     */
    public static final String OFFLINE_BUNDLE_VERSION_KEY = "offlineBundleVersion";
    public static final String OFFLINE_DATA_KEY = "offlineData";
    public static final String OFFLINE_CALENDAR_KEY = "offlineCalendarData";
    public static final String SERVER_FEATURES_KEY = "serverFeatures";
    public static final String LAUNCH_DARKLY_SERVER_FEATURES_KEY = "launchDarklyServerFeatures";
    /**
     * The private keys below sit at different nesting levels: the top of the offline data, inside
     * the dependencies map, inside a rule or rule input dictionary, inside the localization map,
     * or inside a translation string entry.
     */
    private static final String OFFLINE_DATA_DEPENDENCIES_KEY = "dependencies";
    private static final String OFFLINE_DATA_SUPPORTED_ACTIONS_KEY = "supportedActions";
    private static final String OFFLINE_DATA_ACTIONS_DIRTY_FLAG_KEY = "actionsClearingDirtyFlag";
    private static final String OFFLINE_DATA_DIRTY_CHECK_DOMAINS_KEY = "domainsForDirtyCheck";
    private static final String OFFLINE_DATA_DOCUMENTS_KEY = "documents";
    private static final String DEPENDENCIES_DESIGNER_RULES_KEY = "designerRules";
    private static final String DEPENDENCIES_DESIGNER_TYPES_KEY = "designerTypes";
    private static final String DEPENDENCIES_RECORD_TYPES_KEY = "recordTypes";
    private static final String DESIGNER_UI_EXPRESSION = "designerUiExpression";
    private static final String URI_TEMPLATES = "uriTemplates";
    private static final String RULE_UUID_KEY = "ruleUuid";
    private static final String RULE_NAME_KEY = "ruleName";
    private static final String RULE_TYPE_KEY = "ruleType";
    private static final String RULE_VALUE_KEY = "ruleValue";
    private static final String RULE_EXPRESSION_KEY = "ruleExpression";
    private static final String RULE_RULE_INPUTS_KEY = "ruleInputs";
    private static final String RULE_INPUT_NAME_KEY = "ruleInputName";
    private static final String RULE_INPUT_TYPE_ID_KEY = "ruleInputTypeId";
    /**
     * Returned by getCalendarIdFromMap when the top-level "calendarId" entry is absent, null or
     * not a String.
     */
    private static final String DEFAULT_CALENDAR_ID = "gregorian";
    private static final String LOCALIZATION_KEY = "localization";
    private static final String BOOTSTRAP_LOCALE_COUNTRY_KEY = "localeCountry";
    private static final String BOOTSTRAP_LOCALE_LANGUAGE_KEY = "localeLanguage";
    private static final String BOOTSTRAP_PRIMARY_TIMEZONE_ID_KEY = "timezoneId";
    private static final String TRANSLATION_STRINGS_KEY = "translationStrings";
    private static final String TRANSLATION_STRING_VARIABLES_KEY = "translationStringVariables";
    private static final String SET_AND_TEXT_INFO_KEY = "setAndTextInfo";
    private static final String DEFAULT_LOCALE_KEY = "defaultLocale";
    private static final String TRANSLATION_SET_NAME_KEY = "translationSetName";
    private static final String TRANSLATION_SET_UUID_KEY = "translationSetUuid";

    /**
     * Compares the key with getDomainName() of AC and then PV. Any other key, null included, gives
     * null, and the constructor's filter then drops it.
     */
    private static final Function<String, Domain> VALID_DOMAIN_FROM_KEY = key -> {
        if (Domain.AC.getDomainName().equals(key)) {
            return Domain.AC;
        }
        if (Domain.PV.getDomainName().equals(key)) {
            return Domain.PV;
        }
        return null;
    };

    /**
     * Kept after construction because initializeUiDependencies, initializeUiRuleDependencies and
     * offlineDataUriTemplates read it again on each call.
     */
    private final ImmutableDictionary offlineDataMap;

    private final Domain[] domainsForDirtyCheck;
    private final SaveRequestEvent.Action[] offlineSupportedActions;
    private final SaveRequestEvent.Action[] actionsClearingDirtyFlag;
    private final String calendarId;
    /**
     * Maps a document id to a map from version string to opaque id. Built by getDocumentMap and
     * read by getOpaqueId and getOpaqueIdEntries.
     */
    private final Map<String, Map<String, String>> contentIdsToVersionData;
    /**
     * Holds only the string-valued entries of the localization section. Read by getBootstrapLocale
     * and getPrimaryTimeZone.
     */
    private final Map<String, String> localization;
    private final Map<String, Boolean> featureToggles;
    private final Map<String, Boolean> launchDarklyFeatureToggles;
    private final Expression designerUiExpression;
    /**
     * Keyed by translation string uuid. Holds only entries that passed every required-field check
     * in getTranslationStringMap.
     */
    private final Map<String, OfflineTranslationStringData> translationStringDataMap;

    /**
     * The cast assumes the JSON's top level is an object that Type.MAP parses into an
     * ImmutableDictionary.
     */
    public OfflineConfigurationLoader(String offlineDataJson) {
        this((ImmutableDictionary) Type.MAP.fromJson(offlineDataJson));
    }

    /**
     * Every field is computed here, in one pass. Names in the action lists that validActionFromKey
     * does not know become null and are filtered out. For example, an array holding one known
     * action name and one unknown name gives a one-element action array.
     */
    public OfflineConfigurationLoader(ImmutableDictionary offlineDataMap) {
        // Must be assigned first, because getDocumentMap, getFeatureTogglesMap, getLocalizationMap
        // and getTranslationStringMap read this field, not the parameter.
        this.offlineDataMap = offlineDataMap;
        offlineSupportedActions = Arrays
                .stream(getStringArrayFromMap(offlineDataMap, OFFLINE_DATA_SUPPORTED_ACTIONS_KEY))
                .map(this::validActionFromKey)
                .filter(Objects::nonNull)
                .toArray(SaveRequestEvent.Action[]::new);
        actionsClearingDirtyFlag = Arrays
                .stream(getStringArrayFromMap(offlineDataMap, OFFLINE_DATA_ACTIONS_DIRTY_FLAG_KEY))
                .map(this::validActionFromKey)
                .filter(Objects::nonNull)
                .toArray(SaveRequestEvent.Action[]::new);
        domainsForDirtyCheck = Arrays
                .stream(getStringArrayFromMap(offlineDataMap, OFFLINE_DATA_DIRTY_CHECK_DOMAINS_KEY))
                .map(VALID_DOMAIN_FROM_KEY)
                .filter(Objects::nonNull)
                .toArray(Domain[]::new);
        calendarId = getCalendarIdFromMap(offlineDataMap);
        contentIdsToVersionData = getDocumentMap();
        featureToggles = getFeatureTogglesMap(SERVER_FEATURES_KEY);
        launchDarklyFeatureToggles = getFeatureTogglesMap(LAUNCH_DARKLY_SERVER_FEATURES_KEY);
        localization = getLocalizationMap();
        translationStringDataMap = getTranslationStringMap();
        // If the entry is absent or not a string, the expression becomes Expression.EMPTY and
        // nothing is parsed.
        String designerUiExpressionString = getStringFromMap(offlineDataMap, DESIGNER_UI_EXPRESSION);
        designerUiExpression = designerUiExpressionString == null ? Expression.EMPTY
                : Expression.fromStoredForm(designerUiExpressionString);
    }

    /**
     * Read from the raw dictionary on each call. Gives null when the entry is missing, null or not
     * a string.
     */
    public String offlineDataUriTemplates() {
        return getStringFromMap(offlineDataMap, URI_TEMPLATES);
    }

    /**
     * Five names resolve to the matching shared UiSource constant. The two *_ACTION names instead
     * build a new Action that keeps the action's name, pairs it with the related non-action
     * UiSource, and sets the flags to true and false. Unknown names give null, so the constructor
     * drops them.
     */
    private SaveRequestEvent.Action validActionFromKey(String key) {
        if (UiSource.SUBMIT.getName().equals(key)) {
            return UiSource.SUBMIT;
        }
        if (UiSource.SAVE.getName().equals(key)) {
            return UiSource.SAVE;
        }
        if (UiSource.REJECT_TASK.getName().equals(key)) {
            return UiSource.REJECT_TASK;
        }
        if (UiSource.UNACCEPT.getName().equals(key)) {
            return UiSource.UNACCEPT;
        }
        if (UiSource.GO_BACK.getName().equals(key)) {
            return UiSource.GO_BACK;
        }
        if (UiSource.SHOW_REASSIGN_MODAL_ACTION.getName().equals(key)) {
            return new SaveRequestEvent.Action(UiSource.SHOW_REASSIGN_MODAL_ACTION.getName(), UiSource.SHOW_REASSIGN_MODAL,
                    true, false);
        }
        if (UiSource.ACCEPT_ACTION.getName().equals(key)) {
            return new SaveRequestEvent.Action(UiSource.ACCEPT_ACTION.getName(), UiSource.ACCEPT,
                    true, false);
        }
        return null;
    }

    /**
     * The parameter shadows the field. The default is used when the key is missing, the Value is
     * null, or its content is anything other than a String.
     */
    private String getCalendarIdFromMap(ImmutableDictionary offlineDataMap) {
        Value<?> calendarId = offlineDataMap.get("calendarId");
        if (!Objects.isNull(calendarId) && !calendarId.isNull()) {
            Object value = calendarId.getValue();
            if (value instanceof String) {
                return (String) value;
            }
        }
        return DEFAULT_CALENDAR_ID;
    }

    /**
     * Gives an empty array rather than null, so the constructor's streams work when a key is
     * absent. A value stored as anything other than String[] counts as absent too.
     */
    private String[] getStringArrayFromMap(ImmutableDictionary map, String key) {
        Value<?> stringList = map.get(key);

        if (stringList != null && !stringList.isNull() && stringList.getValue() instanceof String[]) {
            return (String[]) stringList.getValue();
        }
        return new String[0];
    }

    /**
     * Gives null for a missing, null or non-string value. Callers test for null before using the
     * result.
     */
    private String getStringFromMap(ImmutableDictionary map, String key) {
        Value<?> string = map.get(key);
        if (string != null && !string.isNull() && string.getValue() instanceof String) {
            return (String) string.getValue();
        }
        return null;
    }

    public String getCalendarId() {
        return calendarId;
    }

    /**
     * This getter and the two below return copies made with Arrays.copyOf, so writing into a
     * returned array does not change the stored one.
     */
    public SaveRequestEvent.Action[] getOfflineSupportedActions() {
        return Arrays.copyOf(offlineSupportedActions, offlineSupportedActions.length);
    }

    public SaveRequestEvent.Action[] getActionsClearingDirtyFlag() {
        return Arrays.copyOf(actionsClearingDirtyFlag, actionsClearingDirtyFlag.length);
    }

    public Domain[] getDomainsForDirtyCheck() {
        return Arrays.copyOf(domainsForDirtyCheck, domainsForDirtyCheck.length);
    }

    /**
     * The JVM default is used only when both locale keys are absent; a missing one of the two is
     * left empty in the locale.
     */
    public Locale getBootstrapLocale() {
        String country = localization.get(BOOTSTRAP_LOCALE_COUNTRY_KEY);
        String language = localization.get(BOOTSTRAP_LOCALE_LANGUAGE_KEY);

        if (country == null && language == null) {
            return Locale.getDefault();
        }
        // For example, language "fr" with no country gives new Locale("fr", ""). Country "CA"
        // alone gives a locale with an empty language and country CA.
        return new Locale(Objects.toString(language, ""), Objects.toString(country, ""));
    }

    public TimeZone getPrimaryTimeZone() {
        String timezoneID = localization.get(BOOTSTRAP_PRIMARY_TIMEZONE_ID_KEY);

        // Only a missing entry falls back to the JVM default. TimeZone.getTimeZone gives GMT, not
        // null, for an id it cannot parse.
        if (timezoneID == null) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(timezoneID);
    }

    public Expression getDesignerUiExpression() {
        return designerUiExpression;
    }

    /**
     * Gives null for a null document id or an unknown document. A null version looks up the key
     * Constants.VERSION_CURRENT.toString(); any other version string is used as the key unchanged.
     */
    public String getOpaqueId(String documentId, String version) {
        if (documentId == null)
            return null;
        Map<String, String> documentVersionsToOpaqueIds = contentIdsToVersionData.get(documentId);
        if (documentVersionsToOpaqueIds == null)
            return null;
        if (version == null)
            return documentVersionsToOpaqueIds.get(Constants.VERSION_CURRENT.toString());
        return documentVersionsToOpaqueIds.get(version);
    }

    public Set<Map.Entry<String, Map<String, String>>> getOpaqueIdEntries() {
        return contentIdsToVersionData.entrySet();
    }

    /**
     * Wraps the stored map in Collections.unmodifiableMap, so callers can read it but not change
     * it through this view. The next getter does the same for the second toggle section.
     */
    public Map<String, Boolean> getFeatureToggles() {
        return Collections.unmodifiableMap(featureToggles);
    }

    public Map<String, Boolean> getLaunchDarklyFeatureToggles() {
        return Collections.unmodifiableMap(launchDarklyFeatureToggles);
    }

    /**
     * Returns without touching any repository when "dependencies" is missing or not a MAP.
     * Otherwise it registers types, then record types, then rules, all from the same dependencies
     * dictionary.
     */
    public void initializeUiDependencies(RuleRepository ruleRepository, ThunkTypeProvider thunkTypeProvider,
                                         OfflineRecordDataRepository offlineRecordDataRepository) {
        Value<?> dependencies = offlineDataMap.get(OFFLINE_DATA_DEPENDENCIES_KEY);
        if (dependencies == null || dependencies.getType() != Type.MAP) {
            return;
        }

        ImmutableDictionary map = (ImmutableDictionary) dependencies.getValue();

        initializeUiTypeDependencies(map, thunkTypeProvider);
        initializeUiRecordDependencies(map, offlineRecordDataRepository);
        initializeUiRuleDependencies(map, ruleRepository);
    }

    /**
     * Wraps the raw dictionary array back into a list-of-map Value, because
     * deserializeDatatypesFromValue takes a Value. Nothing is added when "designerTypes" is
     * absent.
     */
    private void initializeUiTypeDependencies(ImmutableDictionary map, ThunkTypeProvider thunkTypeProvider) {
        ImmutableDictionary[] designerTypesMapList = getFromMap(map, DEPENDENCIES_DESIGNER_TYPES_KEY);
        if (designerTypesMapList != null) {
            Value<ImmutableDictionary[]> converted = Type.LIST_OF_MAP.valueOf(designerTypesMapList);
            List<PortableDatatype> designerTypes = CdtSerializer.deserializeDatatypesFromValue(converted)
                    .collect(Collectors.toList());
            thunkTypeProvider.addDatatypes(designerTypes);
        }
    }

    /**
     * Public entry point that registers only designer rules. It skips datatypes and record types
     * but applies the same guard on the dependencies entry as initializeUiDependencies.
     */
    public void initializeUiRuleDependencies(RuleRepository ruleRepository) {
        Value<?> dependencies = offlineDataMap.get(OFFLINE_DATA_DEPENDENCIES_KEY);
        if (dependencies == null || dependencies.getType() != Type.MAP) {
            return;
        }

        ImmutableDictionary map = (ImmutableDictionary) dependencies.getValue();

        initializeUiRuleDependencies(map, ruleRepository);
    }

    /**
     * Registers each rule dictionary in array order. Does nothing when "designerRules" is absent.
     */
    private void initializeUiRuleDependencies(ImmutableDictionary map, RuleRepository ruleRepository) {
        ImmutableDictionary[] designerRules = getFromMap(map, DEPENDENCIES_DESIGNER_RULES_KEY);
        if (designerRules != null) {
            for (ImmutableDictionary designerRule : designerRules) {
                registerDependency(ruleRepository, designerRule);
            }
        }
    }

    /**
     * Calls clear on the repository before reading record types, so clear runs even when
     * "recordTypes" is absent.
     */
    private void initializeUiRecordDependencies(ImmutableDictionary map, OfflineRecordDataRepository offlineRecordDataRepository) {
        offlineRecordDataRepository.clear();
        ImmutableDictionary[] recordTypes = getFromMap(map, DEPENDENCIES_RECORD_TYPES_KEY);
        if (recordTypes != null) {
            for (ImmutableDictionary recordType : recordTypes) {
                registerDependency(recordType, offlineRecordDataRepository);
            }
        }
    }

    /**
     * This overload takes the dictionary first and the repository second. The rule overload
     * reverses that argument order.
     */
    private void registerDependency(ImmutableDictionary recordType, OfflineRecordDataRepository offlineRecordDataRepository) {
        offlineRecordDataRepository.addRecordType(recordType);
    }

    /**
     * Builds a non-system ClientRule with name, uuid and type. Freeform types also get the parsed
     * expression and the parameter names and types. CONSTANT gets only the value. Any other type
     * gets no body.
     */
    private Rule newDesignerUiRule(String ruleExpression, String ruleName, String ruleUuid, RuleType type, String[]
            inputNames, Type[] inputTypes, Value constantValue) {
        Rule.RuleBuilder builder = new ClientRule.ClientRuleBuilder()
                .setSystem(false)
                .setType(type)
                .setName(ruleName)
                .setUuid(ruleUuid);

        if (type.isFreeform()) {
            builder.setRuleExpression(Expression.fromStoredForm(ruleExpression))
                    .setParameterNames(inputNames)
                    .setParameterTypes(inputTypes);
        } else if (type == RuleType.CONSTANT) {
            builder.setValue(constantValue);
        }

        return builder.build();
    }

    /**
     * A missing ruleType is treated as freeform. For example, a dictionary with ruleName and
     * ruleExpression but no ruleType builds a freeform rule. A type that is neither freeform nor
     * CONSTANT builds no rule, and the repository is left unchanged.
     */
    private void registerDependency(RuleRepository ruleRepository, ImmutableDictionary ruleAsDictionaryValue) {
        String ruleUuid = getFromMap(ruleAsDictionaryValue, RULE_UUID_KEY);
        String ruleName = getFromMap(ruleAsDictionaryValue, RULE_NAME_KEY);
        Integer type = getFromMap(ruleAsDictionaryValue, RULE_TYPE_KEY);
        RuleType ruleType = type != null ? RuleType.getRuleType(type) : RuleType.FREEFORM;
        Rule newRule = null;
        if (type == null || ruleType.isFreeform()) {
            String ruleExpression = getFromMap(ruleAsDictionaryValue, RULE_EXPRESSION_KEY);
            ImmutableDictionary[] ruleInputs = getFromMap(ruleAsDictionaryValue, RULE_RULE_INPUTS_KEY);
            List<String> inputNames = new ArrayList<>();
            List<Type<?>> inputTypes = new ArrayList<>();
            // Each input adds its name and Type.getType(typeId) at the same index, so parameter
            // names stay matched to their types.
            for (ImmutableDictionary input : ruleInputs) {
                String inputName = getFromMap(input, RULE_INPUT_NAME_KEY);
                Integer typeId = getFromMap(input, RULE_INPUT_TYPE_ID_KEY);
                inputNames.add(inputName);
                inputTypes.add(Type.getType(typeId));
            }
            newRule = newDesignerUiRule(ruleExpression, ruleName, ruleUuid, ruleType,
                    inputNames.toArray(new String[0]), inputTypes.toArray(new Type[0]), null);
        } else if (ruleType == RuleType.CONSTANT) {
            // The raw Value stored under "ruleValue" is passed as is, without being unwrapped.
            Value<?> constantValue = ruleAsDictionaryValue.get(RULE_VALUE_KEY);
            newRule = newDesignerUiRule(null, ruleName, ruleUuid, ruleType,
                    null, null, constantValue);
        }

        // Reached with null only when the rule type matched neither branch above.
        if (newRule != null) {
            ruleRepository.setRule(newRule);
        }
    }

    /**
     * For each document id, keeps only versions whose value is a non-null STRING. A document whose
     * value is not a MAP is dropped entirely, while a MAP with no valid versions still gets an
     * empty inner map. For example, d1 mapped to {"1": a string, "2": a number} keeps only version
     * "1" for d1.
     */
    private Map<String, Map<String, String>> getDocumentMap() {
        Map<String, Map<String, String>> returnMap = new HashMap<>();
        Value<?> map = offlineDataMap.get(OFFLINE_DATA_DOCUMENTS_KEY);

        if (map == null || map.getType() != Type.MAP) {
            return returnMap;
        }

        ImmutableDictionary documentMap = (ImmutableDictionary) map.getValue();
        for (String documentId : documentMap.getKeys()) {
            Value<?> value = documentMap.get(documentId);
            if (value.isNull() || value.getType() != Type.MAP) {
                continue;
            }

            Map<String, String> returnVersionsMap = new HashMap<>();
            ImmutableDictionary documentVersions = (ImmutableDictionary) value.getValue();
            for (Map.Entry<String, Value> documentVersion : documentVersions.entrySet()) {
                if (documentVersion == null || documentVersion.getKey() == null || documentVersion.getValue() == null) {
                    continue;
                }
                if(documentVersion.getValue().isNull() || documentVersion.getValue().getType() != Type.STRING) {
                    continue;
                }

                returnVersionsMap.put(documentVersion.getKey(), documentVersion.getValue().toString());
            }
            returnMap.put(documentId, returnVersionsMap);
        }
        return returnMap;
    }

    /**
     * The cast is unchecked, so the caller's target type decides T. A value of another type fails
     * at the caller's assignment, not here. Gives null when the key is absent or the stored Value
     * holds null.
     */
    private static <T> T getFromMap(ImmutableDictionary map, String key) {
        Value<?> v = map.get(key);
        return v != null ? (T) v.getValue() : null;
    }

    /**
     * Skips any value that is null or not a STRING. A missing or non-MAP localization section
     * gives an empty map.
     */
    private Map<String, String> getLocalizationMap() {
        Map<String, String> returnMap = new HashMap<>();
        Value<?> map = offlineDataMap.get(LOCALIZATION_KEY);

        if (map == null || map.getType() != Type.MAP) {
            return returnMap;
        }

        ImmutableDictionary localizationMap = (ImmutableDictionary) map.getValue();
        for (String key : localizationMap.getKeys()) {
            Value<?> value = localizationMap.get(key);
            if (value.isNull() || value.getType() != Type.STRING) {
                continue;
            }

            returnMap.put(key, value.toString());
        }
        return returnMap;
    }

    /**
     * Used for both toggle sections, keyed by the given top-level key. Only non-null BOOLEAN
     * values are kept.
     */
    private Map<String, Boolean> getFeatureTogglesMap(String offlineDataKey) {
        Map<String, Boolean> returnMap = new HashMap<>();
        Value<?> map = offlineDataMap.get(offlineDataKey);

        if (map == null || map.getType() != Type.MAP) {
            return returnMap;
        }

        ImmutableDictionary toggleMap = (ImmutableDictionary) map.getValue();
        for (String key : toggleMap.getKeys()) {
            Value<?> value = toggleMap.get(key);
            if (value.isNull() || value.getType() != Type.BOOLEAN) {
                continue;
            }

            returnMap.put(key, value.booleanValue());
        }
        return returnMap;
    }

    /**
     * Each top-level entry maps a translation string uuid to a dictionary with "setAndTextInfo"
     * and "translationStringVariables". An entry is kept only when its uuid, set uuid, set name
     * and default locale tag are all non-empty. Otherwise it is skipped silently.
     */
    private Map<String, OfflineTranslationStringData> getTranslationStringMap() {
        Map<String, OfflineTranslationStringData> translationStringUuidInfoMap = new HashMap<>();

        Value<?> translationStrings = offlineDataMap.get(TRANSLATION_STRINGS_KEY);
        if (isNull(translationStrings) || translationStrings.getType() != Type.MAP) {
            return translationStringUuidInfoMap;
        }

        ImmutableDictionary translationStringUuidInfoDictionary = (ImmutableDictionary) translationStrings.getValue();
        for (Entry<String, Value> translationStringUuidInfoEntry : translationStringUuidInfoDictionary.entrySet()) {
            String translationStringUuid = translationStringUuidInfoEntry.getKey();
            Value<?> translationStringInfo = translationStringUuidInfoEntry.getValue();
            if (isNull(translationStringInfo) || translationStringInfo.getType() != Type.MAP) {
                continue;
            }

            // "setAndTextInfo" | "translationStringVariables" map
            ImmutableDictionary setInfoTextAndVariableDictionary = (ImmutableDictionary) translationStringInfo.getValue();

            // "setAndTextInfo" map
            Value<?> translationStringSetAndTextInfo = setInfoTextAndVariableDictionary.get(SET_AND_TEXT_INFO_KEY);
            // Without the set-and-text map there is nothing to translate, so the whole entry is
            // skipped.
            if (isNull(translationStringSetAndTextInfo) || translationStringSetAndTextInfo.getType() != Type.MAP) {
                continue;
            }

            String translationSetUuid = null;
            String translationSetName = null;
            String defaultLocaleLangTag = null;
            Map<Locale, String> translatedTextMap = new HashMap<>();
            ImmutableDictionary translationStringSetAndTextDictionary = (ImmutableDictionary) translationStringSetAndTextInfo.getValue();
            // Three reserved keys fill the set uuid, set name and default locale. Every other
            // non-empty key holding a string is taken as a locale tag mapped to translated text.
            for (Entry<String, Value> setAndTextEntry : translationStringSetAndTextDictionary.entrySet()) {
                String setUuidNameOrLocaleLangTagKey = setAndTextEntry.getKey();
                Value<?> setUuidNameOrTranslatedText = setAndTextEntry.getValue();
                if (isNullOrEmpty(setUuidNameOrLocaleLangTagKey) || isNull(setUuidNameOrTranslatedText)
                        || setUuidNameOrTranslatedText.getType() != Type.STRING) {
                    continue;
                }

                if(setUuidNameOrLocaleLangTagKey.equals(TRANSLATION_SET_UUID_KEY)) {
                    translationSetUuid = setUuidNameOrTranslatedText.toString();
                } else if(setUuidNameOrLocaleLangTagKey.equals(TRANSLATION_SET_NAME_KEY)) {
                    translationSetName = setUuidNameOrTranslatedText.toString();
                } else if(setUuidNameOrLocaleLangTagKey.equals(DEFAULT_LOCALE_KEY)) {
                    defaultLocaleLangTag = setUuidNameOrTranslatedText.toString();
                } else {
                    // The key is passed whole as the language argument of Locale. For example,
                    // "fr" gives a French language locale with no country.
                    translatedTextMap.put(new Locale(setUuidNameOrLocaleLangTagKey), setUuidNameOrTranslatedText.toString());
                }
            }

            // Variable names come from the sibling "translationStringVariables" map of the same
            // entry. They are read before the required-field check below.
            Map<String, String> variableUuidNameMap = getVariableUuidNameMap(setInfoTextAndVariableDictionary);
            if (isNullOrEmpty(translationStringUuid) || isNullOrEmpty(translationSetUuid)
                    || isNullOrEmpty(translationSetName) || isNullOrEmpty(defaultLocaleLangTag)
                        || translatedTextMap == null) {
                continue;
            }

            // The default locale is built the same way as the text locales, with the whole tag
            // used as the language.
            translationStringUuidInfoMap.put(translationStringUuid, new OfflineTranslationStringData(translationStringUuid,
                    translationSetUuid, translationSetName, new Locale(defaultLocaleLangTag), translatedTextMap, variableUuidNameMap));
        }

        return translationStringUuidInfoMap;
    }

    /**
     * Inverts ownership: each variable uuid maps to the uuid of the translation string that
     * declares it. If two strings declare the same variable uuid, the one iterated last wins, and
     * HashMap iteration order is unspecified.
     */
    public Map<String, String> getTranslationVariableUuidStringUuidMap() {
        Map<String, String> translationVariableUuidStringUuidMap = new HashMap<>();

        for (Map.Entry<String, OfflineTranslationStringData> translationStringDataEntry : translationStringDataMap
                .entrySet()) {
            String translationStringUuid = translationStringDataEntry.getKey();
            OfflineTranslationStringData translationStringData = translationStringDataEntry.getValue();
            Map<String, String> variableUuidNameMap = translationStringData.getVariableUuidNameMap();

            variableUuidNameMap.keySet()
                               .forEach(variableUuid -> {
                                   translationVariableUuidStringUuidMap.put(variableUuid, translationStringUuid);
                               });
        }

        return translationVariableUuidStringUuidMap;
    }

    /**
     * Returns the stored map built by getTranslationStringMap, keyed by translation string uuid.
     */
    public Map<String, OfflineTranslationStringData> getTranslationStringUuidDataMap() {
        return this.translationStringDataMap;
    }

    /**
     * Keeps only entries with a non-empty variable uuid and a non-null STRING name. A missing or
     * non-MAP variables section gives an empty map, never null.
     */
    private Map<String, String> getVariableUuidNameMap(ImmutableDictionary setInfoTextAndVariableDictionary) {
        Map<String, String> variableUuidNameMap = new HashMap<>();
        Value<?> translationStringVariables = setInfoTextAndVariableDictionary.get(TRANSLATION_STRING_VARIABLES_KEY);
        if (isNull(translationStringVariables) || translationStringVariables.getType() != Type.MAP) {
            return variableUuidNameMap;
        }

        ImmutableDictionary translationStringVariablesDictionary = (ImmutableDictionary) translationStringVariables.getValue();
        for (Entry<String, Value> stringVariableEntry : translationStringVariablesDictionary.entrySet()) {
            String variableUuid = stringVariableEntry.getKey();
            Value<?> variableName = stringVariableEntry.getValue();

            if (isNullOrEmpty(variableUuid) || isNull(variableName) || variableName.getType() != Type.STRING) {
                continue;
            }

            variableUuidNameMap.put(variableUuid, variableName.toString());
        }

        return variableUuidNameMap;
    }
}
