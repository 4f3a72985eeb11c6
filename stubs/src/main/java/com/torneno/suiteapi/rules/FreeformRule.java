// Stand-in for the platform's class: a rule defined inline by its expression.
package com.torneno.suiteapi.rules;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by JAXB as an element with no mapped content; NONE keeps members added later out of the
 * binding.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class FreeformRule {
}
