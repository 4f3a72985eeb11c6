// Stand-in for the platform's class: the ids of the system types, as Longs.
package com.torneno.type;

public final class AppianTypeLong {
  public static final Long NULL = 0L;
  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long BOOLEAN = 4L;
  public static final Long TIMESTAMP = 5L;
  public static final Long VARIANT = 6L;
  public static final Long DICTIONARY = 7L;
  public static final Long MAP = 8L;
  public static final Long DEFERRED = 9L;
  public static final Long SAVE = 10L;
  public static final Long PARSE_TREE = 11L;
  public static final Long SIGNAL = 12L;
  public static final Long LIST_OF_INTEGER = 101L;
  public static final Long LIST_OF_STRING = 103L;
  public static final Long LIST_OF_BOOLEAN = 104L;
  public static final Long LIST_OF_VARIANT = 106L;
  public static final Long LIST_OF_DICTIONARY = 107L;
  public static final Long LIST_OF_MAP = 108L;
  public static final Long LIST_OF_DEFERRED = 109L;
  public static final Long LIST_OF_SAVE = 110L;

  private AppianTypeLong() {
  }
}
