package com.torneno.sail;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Functions related to Page reporting/formatting page form factor.
 */
public enum PageFormFactor {

  /**
   * Ranks run 1 to 6 from narrowest to widest and must stay unique, because fromRank and
   * getMinimumFormFactor look constants up by rank.
   */
  PHONE(1),
  TABLET_PORTRAIT(2),
  TABLET_LANDSCAPE(3),
  DESKTOP_NARROW(4),
  DESKTOP(5),
  DESKTOP_WIDE(6);

  private final int rank;

  private PageFormFactor(int rank) {
    this.rank = rank;
  }

  public int getRank() {
    return this.rank;
  }

  public static PageFormFactor fromRank(int rank) {
    for (PageFormFactor value : PageFormFactor.values()) {
      if (value.getRank() == rank) {
        return value;
      }
    }
    // Any rank outside the defined ones, such as 0 or 7, throws.
    throw new IllegalArgumentException("not a valid page form factor rank: " + rank);
  }

  /**
   * Looks up a form factor by name, ignoring case.  Unrecognized form factors will be turned to the "fallback".
   */
  public static PageFormFactor fromName(String name, PageFormFactor fallback) {
    for (PageFormFactor value : PageFormFactor.values()) {
      // Matching ignores case, so "tablet_portrait" gives TABLET_PORTRAIT. A null name matches
      // nothing and yields the fallback.
      if (value.name().equalsIgnoreCase(name)) {
        return value;
      }
    }
    return fallback;
  }

  public static PageFormFactor getMinimumFormFactor(PageFormFactor formFactor1, PageFormFactor formFactor2) {
    // For example, TABLET_LANDSCAPE (3) and DESKTOP (5) give TABLET_LANDSCAPE.
    int actualFormFactorRank = Math.min(formFactor1.getRank(), formFactor2.getRank());
    return fromRank(actualFormFactorRank);
  }

  /**
   * This method calculates the form factor that should be applied for rules which depend on client form factor, but
   * who aren't able to receive a form factor from the client for whatever reason.  It will note the user agent and
   * form format flag (if available) and use the most precise estimate they can provide.
   *
   * If isMobile is false it will assume normal desktop.
   *
   * @param isMobile
   *          If either the client screen size or the user's choice to explicitly use the mobile
   *          app indicate mobile, isMobile=true here. Otherwise false.
   * @param userAgentString
   *          If included, will be used to determine if AppianPhone is used
   * @param formFormat
   *          If included, will be used to determine if the form was flagged as requiring 1-column appearance
   */
  public static PageFormFactor getFallback(boolean isMobile, String userAgentString, FormFormats formFormat) {
    if (isMobile) {
      // Either signal alone gives PHONE. The user-agent check is case-sensitive. When isMobile is
      // false, both arguments are ignored.
      if ((userAgentString != null && userAgentString.contains("AppianPhone")) || (formFormat != null && formFormat.equals(FormFormats.SMALL))) {
        return PageFormFactor.PHONE;
      } else {
        return PageFormFactor.TABLET_PORTRAIT;
      }
    } else {
      return PageFormFactor.DESKTOP;
    }
  }

  /**
   * Convenience method to allow quick access to the value form of this enum instance.
   */
  public Value asValue() {
    // The string is the upper-case constant name, for example "PHONE".
    return Type.STRING.valueOf(this.name());
  }

  /**
   *
   * @return Set of all the Form Factor names as strings
   */
  public static Set<String> getFormFactorNames() {
    // The returned set has no defined iteration order.
    return Stream.of(PageFormFactor.values()).map(Enum::name).collect(Collectors.toSet());
  }
}
