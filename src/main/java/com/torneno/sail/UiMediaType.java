package com.torneno.sail;

import com.google.common.annotations.GwtCompatible;

/**
 * MIME types and MIME type parameters used for UI requests.
 */
@GwtCompatible
public class UiMediaType {
  /**
   * @deprecated Use query parameters instead
   */
  @Deprecated
  public static final String MOBILE_ENABLED_SMALL_CONTENT_TYPE = "application/json+appian-mobile-small";
  /**
   * @deprecated Use query parameters instead
   */
  @Deprecated
  public static final String MOBILE_ENABLED_NORMAL_CONTENT_TYPE = "application/json+appian-mobile-normal";
  /**
   * @deprecated Use query parameters instead
   */
  @Deprecated
  public static final String TV_UI_CONTENT_TYPE = "application/vnd.appian.tv.ui+json";
  /**
   * @deprecated Use query parameters instead
   */
  @Deprecated
  public static final String TV_CONTENT_TYPE = "application/vnd.appian.tv+json";
  /**
   * Content-type parameter specifying the number of columns a form should be rendered with.
   */
  public static final String MIME_PARAM_COLUMNS = "c";
  /**
   * Content-type parameter specifying a type.
   */
  public static final String MIME_PARAM_TYPE = "t";

  /**
   * @deprecated Use {@link #MOBILE_ENABLED_SMALL_CONTENT_TYPE}
   */
  @Deprecated
  public static final String MOBILE_ENABLED_CONTENT_TYPE = "application/json+appian-mobile";
  /**
   * @deprecated Use {@link #JSON_ATOM_VALUE}
   */
  @Deprecated
  public static final String APPLICATION_ATOM_XML_TYPE = "application/atom+xml";
  /**
   * Atom feed in JSON format.
   */
  public static final String JSON_ATOM_VALUE = "application/atom+json";

  /**
   * Several constants take their value from the deprecated fields above, so those fields cannot be
   * removed while the constants remain.
   */
  public static enum ContentType {
    XML_ATOM(APPLICATION_ATOM_XML_TYPE),

    JSON_ATOM(JSON_ATOM_VALUE),

    /**
     * PLAIN_JSON and PLAIN_ZIP use literals with no named constant in this class.
     */
    PLAIN_JSON("application/json"),
    /**
     * JSON_MOBILE's value has no size suffix, so it is distinct from JSON_MOBILE_SMALL and
     * JSON_MOBILE_NORMAL.
     */
    JSON_MOBILE(MOBILE_ENABLED_CONTENT_TYPE),

    /**
     * Mobile-enabled content type for small form factor
     */
    JSON_MOBILE_SMALL(MOBILE_ENABLED_SMALL_CONTENT_TYPE),

    /**
     * Mobile-enabled content type for normal form factor
     */
    JSON_MOBILE_NORMAL(MOBILE_ENABLED_NORMAL_CONTENT_TYPE),

    JSON_TV(TV_CONTENT_TYPE),

    /**
     * This is the MIME type under which FormFormats.from reads the "c" column parameter.
     */
    JSON_TV_UI(TV_UI_CONTENT_TYPE),

    PLAIN_ZIP("application/zip");

    private final String value;

    ContentType(final String value) {
      this.value = value;
    }

    /**
     * Returns the bare MIME string, without the "c" or "t" parameters.
     */
    public String getValue() {
      return value;
    }
  }
}
