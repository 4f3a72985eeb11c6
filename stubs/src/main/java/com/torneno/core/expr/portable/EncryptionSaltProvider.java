// Stand-in for the platform's class: gives the salt that a source's state is encrypted with.
package com.torneno.core.expr.portable;

public interface EncryptionSaltProvider {
  String getEncryptionSalt();
}
