// Stand-in for the platform's class: the data of a record type, made by its builder.
package com.torneno.core.data;

public class RecordTypeData {
  private final String name;
  private final Long id;

  private RecordTypeData(String name, Long id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public static final class Builder {
    private String name;
    private Long id;

    public static Builder init() {
      return new Builder();
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder id(Long id) {
      this.id = id;
      return this;
    }

    public RecordTypeData build() {
      return new RecordTypeData(name, id);
    }
  }
}
