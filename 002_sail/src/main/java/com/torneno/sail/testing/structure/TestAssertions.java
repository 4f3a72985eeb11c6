package com.torneno.sail.testing.structure;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * This only holds the two assertion forms. Both share BaseAssertion, so callers can read value,
 * ref and scope without knowing which form they hold.
 */
public class TestAssertions {
  public interface BaseAssertion extends Identifiable {
    public String getValue();
    public String getRef();
    public String getScopeId();
    public String getScope();
  }
  
  /**
   * The value here is a child element next to testVariables, not element text as in Assertion.
   */
  @XmlType
  public static class AssertionWithVars implements BaseAssertion {
    @XmlElement
    private String value;
    @XmlElement
    private TestVariables testVariables;
    @XmlAttribute
    private String scope;
    @XmlAttribute
    private String scopeId;
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String ref;
    /**
     * The value and variables are left out, so the output stays short.
     */
    @Override
    public String toString() {
      return Objects.toStringHelper(this).add("scope", scope)
          .add("scopeId", scopeId).add("id", id).add("ref", ref)
          .toString();
    }
    @Override
    public String getId() {
      return id;
    }
    @Override
    public String getValue() {
      return value;
    }
    @Override
    public String getRef() {
      return ref;
    }
    @Override
    public String getScopeId() {
      return scopeId;
    }
    @Override
    public String getScope() {
      return scope;
    }
    public TestVariables getTestVariables() {
      return testVariables;
    }
        
  }
  
  /**
   * The value is carried as element text. Apart from the value, this type can only have
   * attributes.
   */
  @XmlType
  public static class Assertion implements BaseAssertion {
    private String value;
    @XmlAttribute
    private String scope;
    @XmlAttribute
    private String scopeId;
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String ref;
    @Override
    public String toString() {
      return Objects.toStringHelper(this).add("scope", scope)
          .add("scopeId", scopeId).add("id", id).add("ref", ref)
          .toString();
    }
    @Override
    public String getId() {
      return id;
    }
    /**
     * With XmlValue here, adding any element-mapped property to this class would break the JAXB
     * mapping.
     */
    @Override
    @XmlValue
    public String getValue() {
      return value;
    }
    public void setValue(String value) {
      this.value = value;
    }
    @Override
    public String getRef() {
      return ref;
    }
    @Override
    public String getScopeId() {
      return scopeId;
    }
    @Override
    public String getScope() {
      return scope;
    }
  }
}
