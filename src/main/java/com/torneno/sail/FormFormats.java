package com.torneno.sail;

import java.util.Map;

/**
 * Form formats that can impact form rendering.
 * <ul>
 *   <li>
 *     {@link #UNFORMATTED}: No automatic column-collapsing (and no other formatting) will be applied.
 *   </li>
 *   <li>
 *     {@link #SMALL}: Forces 1-column rendering.
 *   </li>
 *   <li>
 *     {@link #NORMAL}: Forces 2-column rendering.
 *   </li>
 * </ul>
 */
public enum FormFormats {

  /**
   * -1 is only this constant's column count. A parsed "-1" does not map here; from() returns the
   * fallback for it.
   */
  UNFORMATTED(-1),
  SMALL(1),
  /**
   * Has the same two columns as NORMAL but does not count as mobile-enabled. from() never returns
   * it.
   */
  NORMAL_NON_MOBILE_ENABLED(2),
  NORMAL(2);

  private final int numColumns;

  private FormFormats(int numColumns) {
    this.numColumns = numColumns;
  }

  public int getNumColumns(){
    return this.numColumns;
  }

  /**
   * Parses the passed in flag parameters (formatted as mimeType -> parameter name -> parameter value) to determine
   * the {@link FormFormats} intended by the parameters.  If the parameters don't request one or two columns,
   * the provided fallback value will be returned.
   */
  public static FormFormats from(Map<String, Map<String, String>> params, FormFormats fallback) {
    // Only the "c" parameter under the TV UI MIME type is read. For example, "c"="1" gives SMALL
    // and "c"="2" gives NORMAL.
    int numColumns = parseInt(UiMediaType.TV_UI_CONTENT_TYPE, params);
    switch (numColumns) {
      case 1:
        return SMALL;
      case 2:
        return NORMAL;
      // A missing or non-numeric value parses to 0. That, and any other number such as 3, returns
      // the caller's fallback unchanged.
      default:
        return fallback;
    }
  }

  // Helper method for from().  Takes in parameters, then returns a number for the number of columns, 0 if not given.
  private static int parseInt(String mimeType, Map<String, Map<String, String>> params) {
    // If no parameters exist, then no formatting should be applied
    if (params == null) {
      return 0;
    }

    // If parameters exist but nothing is defined for this MIME type, no format should be applied
    Map<String, String> paramsForMimeType = params.get(mimeType);
    if (paramsForMimeType == null) {
      return 0;
    }

    // If parameters exist but the wanted flag doesn't exist for this MIME type, no format should be applied
    String columnParam = paramsForMimeType.get(UiMediaType.MIME_PARAM_COLUMNS);
    if (columnParam == null) {
      return 0;
    }

    // If the parameter value isn't a number, the flag can't be used to apply formatting.
    try {
      return Integer.parseInt(columnParam);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  // Some callers need to know if requested formatting should/shouldn't be applied.  This is to facilitate that.
  public boolean requiresFormatting() {
    return this != UNFORMATTED;
  }

  /**
   * UNFORMATTED and NORMAL_NON_MOBILE_ENABLED both report false here.
   */
  public boolean isMobileEnabled() {
    return this == SMALL || this == NORMAL;
  }

  public boolean isTwoColumns() {
    return this == NORMAL || this == NORMAL_NON_MOBILE_ENABLED;
  }
}
