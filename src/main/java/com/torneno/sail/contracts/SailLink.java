/*
 * Exposes a link's target, relation, title and extra attributes keyed by qualified XML name.
 */
package com.torneno.sail.contracts;

import java.util.Map;

import javax.xml.namespace.QName;

public interface SailLink {
  String getHref();

  String getRel();

  String getTitle();

  Map<QName, String> getForeignAttributes();
}
