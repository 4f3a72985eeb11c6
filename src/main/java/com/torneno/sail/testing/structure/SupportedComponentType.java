/*
 * Lists component kinds, each bound to one string. That string is used in XML through XmlEnumValue
 * and again as typeName. fromValue looks up a constant by that string and falls back to TEXT
 * instead of failing.
 */
package com.torneno.sail.testing.structure;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SupportedComponentType {
  /**
   * Each constructor argument equals its XmlEnumValue. Keep the two identical when adding
   * constants, because fromValue matches on typeName.
   */
  @XmlEnumValue("Text") TEXT("Text"), 
  @XmlEnumValue("EncryptedText") ENCRYPTED_TEXT("EncryptedText"), 
  @XmlEnumValue("Button") BUTTON("Button"), 
  @XmlEnumValue("FileUpload") FILE_UPLOAD("FileUpload"), 
  @XmlEnumValue("Dropdown") DROPDOWN("Dropdown"), 
  @XmlEnumValue("DropdownByLabel") DROPDOWN_BY_LABEL("DropdownByLabel"), 
  @XmlEnumValue("Checkbox") CHECKBOX("Checkbox"),
  @XmlEnumValue("RadioButton") RADIO_BUTTON("RadioButton"),
  @XmlEnumValue("ToggleWidget") TOGGLE_WIDGET("ToggleWidget"),
  @XmlEnumValue("DynamicLink") DYNAMIC_LINK("DynamicLink"),
  @XmlEnumValue("DesignViewNavLink") DESIGN_VIEW_NAV_LINK("DesignViewNavLink"),
  @XmlEnumValue("Expression") EXPRESSION("Expression"),
  @XmlEnumValue("ExpressionEditor") EXPRESSION_EDITOR("ExpressionEditor");
  
  private String typeName;

  SupportedComponentType(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }

  /**
   * A linear, case-sensitive scan over all constants. Example: "Checkbox" gives CHECKBOX, while
   * "checkbox", an unknown name or null all give TEXT.
   */
  public static SupportedComponentType fromValue(String typeName) {
    for (SupportedComponentType type : SupportedComponentType.values()) {
      if(type.typeName != null && type.typeName.equals(typeName)) {
        return type;
      }
    }
    return TEXT;
  }
}
