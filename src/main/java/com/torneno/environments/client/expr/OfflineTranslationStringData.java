/*
 * Read-only holder for one translation string: its uuid, the uuid and name of its set, the default
 * locale, the text per locale and a map from variable uuid to variable name.
 */
package com.torneno.environments.client.expr;

import java.util.Locale;
import java.util.Map;

public class OfflineTranslationStringData {
  private String stringUuid;
  private String setUuid;
  private String setName;
  private Locale defaultLocale;
  private Map<Locale, String> localeTranslatedTextMap;
  private Map<String,String> variableUuidNameMap;

  /**
   * The two maps are stored as given, not copied, and the getters return the same references, so
   * later changes made by the caller show through.
   */
  public OfflineTranslationStringData(String stringUuid, String setUuid, String setName,
                                      Locale defaultLocale, Map<Locale, String> localeTranslatedTextMap,
                                      Map<String,String> variableUuidNameMap) {
    this.stringUuid = stringUuid;
    this.setName = setName;
    this.setUuid = setUuid;
    this.defaultLocale = defaultLocale;
    this.localeTranslatedTextMap = localeTranslatedTextMap;
    this.variableUuidNameMap = variableUuidNameMap;
  }

  public String getTranslationStringUuid() {
    return stringUuid;
  }

  public String getTranslationSetUuid() {
    return setUuid;
  }

  public String getTranslationSetName() {
    return setName;
  }

  public Locale getDefaultLocale() {
    return defaultLocale;
  }

  public Map<Locale, String> getLocaleTranslatedTextMap() {
    return localeTranslatedTextMap;
  }

  public Map<String,String> getVariableUuidNameMap() {
    return variableUuidNameMap;
  }
}
