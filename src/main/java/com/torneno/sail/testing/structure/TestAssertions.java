/*
 * Non-instantiable holder for the three assertion shapes used in test XML. All three implement
 * BaseAssertion, so callers can read value, ref, scope, scopeId and id the same way for each.
 * Assertion and AssertionUsingTypeAndLabel take their value from the element's text.
 * AssertionWithVars reads it from a child value element next to a nested testVariables element.
 * AssertionUsingTypeAndLabel adds type and label attributes.
 */
package com.torneno.sail.testing.structure;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

public final class TestAssertions {
  public static final String RESULT = "result";

  /**
   * The private constructor makes the class only a namespace for its nested types.
   */
  private TestAssertions() {
  }

  /**
   * The shared read-only view of an assertion. No setters are required, so implementations decide
   * how the value is populated.
   */
  public interface BaseAssertion extends Identifiable {

    String getValue();

    String getRef();

    String getScopeId();

    String getScope();

  }

  /**
   * value is a child element here, not text content. This lets the element also hold a nested
   * testVariables element.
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

    @Override
    public String toString() {
      // Omits value and testVariables and prints only the scope and identity attributes.
      return MoreObjects.toStringHelper(this)
          .add("scope", scope)
          .add("scopeId", scopeId)
          .add("id", id)
          .add("ref", ref)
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
   * The simplest shape: the value is the element's text, and scope, scopeId, id and ref are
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
      return MoreObjects.toStringHelper(this)
          .add("scope", scope)
          .add("scopeId", scopeId)
          .add("id", id)
          .add("ref", ref)
          .toString();
    }

    @Override
    public String getId() {
      return id;
    }

    /**
     * XmlValue on the getter, paired with setValue, binds the element text. A JAXB type with an
     * XmlValue property may carry only attributes besides it, which is why the variant with
     * variables uses child elements instead.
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

  /**
   * Same text-value shape as Assertion, plus type and label attributes.
   */
  @XmlType
  public static class AssertionUsingTypeAndLabel implements BaseAssertion {
    private String value;

    @XmlAttribute
    private String scope;

    @XmlAttribute
    private String scopeId;

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String ref;

    /**
     * type and label are optional attributes and stay null when omitted.
     */
    @XmlAttribute
    private String type;

    @XmlAttribute
    private String label;

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).add("scope", scope).add("scopeId", scopeId).add("id", id).add("ref", ref).add("type", type)
          .add("label", label).toString();
    }

    @Override
    public String getId() {
      return id;
    }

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

    public String getType() {
      return type;
    }

    public String getLabel() {
      return label;
    }
  }
  
}
