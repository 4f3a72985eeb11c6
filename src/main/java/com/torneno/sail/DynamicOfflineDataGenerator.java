/*
 * Defines what a generator of offline data must supply for the first evaluation of a dynamic
 * offline form. getOfflineDataJson turns the form's offline settings, its evaluation context, its
 * discovery bindings and the designer expression into one JSON string. getDiscoveryBindings
 * derives the bindings from a parse. The constants only name keys, grouped by prefix into rule,
 * dependency, localization and record-type entries.
 */
package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;

public interface DynamicOfflineDataGenerator {

  /**
   * Keys for the rule being rendered: its name, UUID and expression.
   */
  public static final String RULE_NAME_KEY = "ruleName";
  public static final String RULE_UUID_KEY = "ruleUuid";
  public static final String RULE_EXPRESSION_KEY = "ruleExpression";
  /**
   * These three keys share their meaning with the first three parameters of getOfflineDataJson.
   */
  public static final String SUPPORTED_ACTIONS_KEY = "supportedActions";
  public static final String DOMAINS_FOR_DIRTY_CHECK_KEY = "domainsForDirtyCheck";
  public static final String ACTIONS_CLEARING_DIRTY_FLAG_KEY = "actionsClearingDirtyFlag";
  /**
   * Calendar and server-feature keys; no shown code writes them.
   */
  public static final String CALENDAR_ID_KEY = "calendarId";
  public static final String SERVER_FEATURES_KEY = "serverFeatures";
  public static final String LAUNCH_DARKLY_SERVER_FEATURES_KEY = "launchDarklyServerFeatures";

  /**
   * Carries the same content as the designerUiExpression parameter of getOfflineDataJson.
   */
  public static final String DESIGNER_UI_EXPRESSION = "designerUiExpression";

  /**
   * Dependency keys: designer rules with their id, inputs, metadata expression, system flag, value
   * and type, then the name and type id of each input.
   */
  public static final String DEPENDENCIES_KEY = "dependencies";
  public static final String DEPENDENCIES_DESIGNER_RULES_KEY = "designerRules";
  public static final String DEPENDENCIES_RULE_ID_KEY = "ruleId";
  public static final String DEPENDENCIES_RULE_INPUTS_KEY = "ruleInputs";
  public static final String DEPENDENCIES_RULE_METADATA_EXPR_KEY = "ruleMetaDataExpr";
  public static final String DEPENDENCIES_RULE_IS_SYSTEM_KEY = "ruleIsSystem";
  public static final String DEPENDENCIES_RULE_VALUE_KEY = "ruleValue";
  public static final String DEPENDENCIES_RULE_TYPE_KEY = "ruleType";
  public static final String DEPENDENCIES_RULE_INPUT_NAME_KEY = "ruleInputName";
  public static final String DEPENDENCIES_RULE_INPUT_TYPE_ID_KEY = "ruleInputTypeId";
  /**
   * Designer types and record types are also listed under the dependency prefix.
   */
  public static final String DEPENDENCIES_DESIGNER_TYPES_KEY = "designerTypes";
  public static final String DEPENDENCIES_RECORD_TYPES_KEY = "recordTypes";
  /**
   * Document and localization keys: bootstrap locale, timezone, URI templates and translation sets
   * with their strings and variables.
   */
  public static final String DOCUMENTS_KEY = "documents";
  public static final String LOCALIZATION_KEY = "localization";
  public static final String BOOTSTRAP_LOCALE_COUNTRY_KEY = "localeCountry";
  public static final String BOOTSTRAP_LOCALE_LANGUAGE_KEY = "localeLanguage";
  public static final String BOOTSTRAP_PRIMARY_TIMEZONE_ID_KEY = "timezoneId";
  public static final String URI_TEMPLATES_KEY = "uriTemplates";
  public static final String TRANSLATION_STRINGS_KEY = "translationStrings";
  public static final String DEFAULT_LOCALE_KEY = "defaultLocale";
  public static final String TRANSLATION_SET_NAME_KEY = "translationSetName";
  public static final String TRANSLATION_SET_UUID_KEY = "translationSetUuid";
  public static final String TRANSLATION_VARIABLES_KEY = "translationStringVariables";
  public static final String SET_AND_TEXT_INFO_KEY = "setAndTextInfo";
  /**
   * Record type keys, then per-field keys, per-relationship keys including the to-many flag, and
   * per-field metadata entries.
   */
  public static final String RECORD_TYPE_UUID_KEY = "recordTypeUuid";
  public static final String RECORD_TYPE_NAME_KEY = "recordTypeName";
  public static final String RECORD_TYPE_ID_KEY = "recordTypeId";
  public static final String RECORD_TYPE_FIELDS_KEY = "recordTypeFields";
  public static final String RECORD_TYPE_RELATIONSHIPS_KEY = "recordTypeRelationships";
  public static final String RECORD_FIELD_UUID_KEY = "recordFieldUuid";
  public static final String RECORD_FIELD_NAME_KEY = "recordFieldName";
  public static final String RECORD_FIELD_TYPE_KEY = "recordFieldType";
  public static final String RECORD_RELATIONSHIP_UUID_KEY = "recordRelationshipUuid";
  public static final String RECORD_RELATIONSHIP_NAME_KEY = "recordRelationshipName";
  public static final String RECORD_RELATIONSHIP_TARGET_RECORD_UUID_KEY = "recordRelationshipTargetRecordUuid";
  public static final String RECORD_RELATIONSHIP_IS_N_TO_MANY_KEY = "recordRelationshipIsNToMany";
  public static final String RECORD_FIELD_DISPLAY_NAME_KEY = "recordFieldDisplayName";
  public static final String RECORD_FIELD_DESCRIPTION_NAME_KEY = "recordFieldDescription";
  public static final String RECORD_FIELD_METADATA_LIST_KEY = "recordFieldMetadataList";
  public static final String RECORD_FIELD_METADATA_ID_KEY = "recordFieldMetadataId";
  public static final String RECORD_FIELD_METADATA_UUID_KEY = "recordFieldMetadataUuid";
  public static final String RECORD_FIELD_METADATA_TYPE_KEY = "recordFieldMetadataType";
  public static final String RECORD_FIELD_METADATA_TYPE_NAME_KEY = "recordFieldMetadataTypeName";
  public static final String RECORD_FIELD_METADATA_EXPRESSION_KEY = "recordFieldMetadataExpression";
  public static final String RECORD_FIELD_METADATA_OBJECT_UUID_KEY = "recordFieldMetadataObjectUuid";

  String getOfflineDataJson(SaveRequestEvent.Action[] supportedActions, Domain[] domainsForDirtyCheck, SaveRequestEvent.Action[] actionsClearingDirtyFlag, AppianScriptContextTop context, TopLevelDiscoveryBindings discoveryBindings, String designerUiExpression);

  /**
   * Returns bindings of the kind that getOfflineDataJson and setPreEvaluationOfflineBindings
   * consume.
   */
  TopLevelDiscoveryBindings getDiscoveryBindings(Parse parse);
}
