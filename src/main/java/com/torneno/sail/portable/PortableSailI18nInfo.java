/*
 * Implements the i18n contract over a Record of the I18NInfo type. Each getter reads one named
 * field and casts it, and toValue wraps the same record as a typed Value. The nested Builder fills
 * a FluentRecord of that type one field at a time, and build() turns it into a new instance. The
 * public constructor accepts any record, so the caller must supply one whose fields use these
 * names and types.
 */
package com.torneno.sail.portable;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.I18NInfoConstants;
import com.torneno.core.util.FluentRecord;
import com.torneno.sail.contracts.SailI18NInfo;

public class PortableSailI18nInfo implements SailI18NInfo {
  private final Record record;

  public PortableSailI18nInfo(Record record) {
    this.record = record;
  }

  @Override
  public String getLocale() {
    // Field names read here must match the names written by the Builder setters; a field holding a
    // non-string causes a ClassCastException at the cast.
    return (String) record.get("locale");
  }

  @Override
  public String getTimezoneId() {
    return (String) record.get("timezoneId");
  }

  @Override
  public String getCalendarId() {
    return (String) record.get("calendarId");
  }

  @Override
  public String getDecimalSeparator() {
    return (String) record.get("decimalSeparator");
  }

  @Override
  public String getGroupingSeparator() {
    return (String) record.get("groupingSeparator");
  }

  @Override
  public Boolean isRtl() {
    // Compares the field with the boxed value behind Value.TRUE instead of casting it, so any
    // stored value other than that one gives false.
    return record.get("isRtl").equals(Value.TRUE.getValue());
  }
  
  @Override
  public Value toValue() {
    // Looks up the I18NInfo type by its qualified name and wraps the stored record in a value of
    // that type.
    return Type.getType(I18NInfoConstants.QNAME).valueOf(record);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    
    /**
     * Each builder owns one record of the I18NInfo type; the setters write into it and return the
     * builder for chaining.
     */
    private final FluentRecord fluentRecord = FluentRecord.create(Type.getType(I18NInfoConstants.QNAME));

    private Builder() {}

    public Builder setLocale(String localeTag) {
      fluentRecord.put("locale", localeTag);
      return this;
    }

    public Builder setTimezoneId(String timezoneId) {
      fluentRecord.put("timezoneId", timezoneId);
      return this;
    }

    public Builder setCalendarId(String calendarId) {
      fluentRecord.put("calendarId", calendarId);
      return this;
    }

    public Builder setDecimalSeparator(String decimalSeparator) {
      fluentRecord.put("decimalSeparator", decimalSeparator);
      return this;
    }

    public Builder setGroupingSeparator(String groupingSeparator) {
      fluentRecord.put("groupingSeparator", groupingSeparator);
      return this;
    }

    public Builder setIsRtl(Boolean isRtl) {
      // Writes both isRtl and its negation isLtr so the two direction flags stay consistent. The
      // argument must not be null, because it is negated.
      fluentRecord.put("isRtl", isRtl);
      fluentRecord.put("isLtr", !isRtl);
      return this;
    }

    /**
     * Fields whose setter was never called are not written by this builder.
     */
    public SailI18NInfo build() {
      return new PortableSailI18nInfo(fluentRecord.toRecord());
    }
  }
}
