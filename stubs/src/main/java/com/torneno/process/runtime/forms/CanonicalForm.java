// Stand-in for the platform's class: a legacy form in the platform's own form model.
package com.torneno.process.runtime.forms;

public class CanonicalForm {
}
