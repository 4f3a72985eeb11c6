/*
 * Drives SailExample through a form with a text field saving into ac!name, a rich text showing
 * flow!dirty, and a Submit button. The tests cover the first evaluation, an update that is saved
 * into the field's target and sets the dirty flag, a saveInto list that writes three variables,
 * and a button press that dismisses the form by throwing DismissalEvent. Each test builds a fresh
 * SailExample and calls start before update.
 */
package com.torneno.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.Record;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.DismissalEvent;
import com.torneno.sail.UiSource;

import org.junit.jupiter.api.Test;

class SailExampleTest {
  private static final String FORM = "{a!textField(label: \"Name\", value: ac!name, saveInto: ac!name),"
      + " a!richText(label: \"Dirty\", value: flow!dirty),"
      + " a!buttonWidget(label: \"Submit\", action: \"SUBMIT\")}";

  /**
   * ac!name starts as "Bob", which the first evaluation shows in the Name field.
   */
  private static SailExample form() {
    AppianBindings initialValues = new AppianBindings();
    initialValues.set(Id.parse("ac!name"), Type.STRING.valueOf("Bob"));
    return new SailExample(FORM, initialValues);
  }

  /**
   * Finds the component with the given label inside the UI's "ui" value and returns one of its
   * fields.
   */
  private static Object field(Value<Record> ui, String label, String field) {
    return SailExample.find(ui.getValue().getValue("ui"), label).select(field).getValue();
  }

  @Test
  void firstEvaluationGivesTheUiWithItsContextUuidI18nInfoAndFormFactors() {
    Value<Record> ui = form().start();

    assertEquals("Bob", field(ui, "Name", "value"));
    assertFalse(((String) ui.getValue().get("context")).isEmpty());
    assertNotNull(ui.getValue().get("uuid"));
    assertEquals("en-US", ((Record) ui.getValue().get("i18nInfo")).get("locale"));
    // The first evaluation reports exactly one form factor.
    assertEquals(1, ((String[]) ui.getValue().get("formFactors")).length);
  }

  @Test
  void anUpdateIsSavedIntoTheFieldsTargetAndMakesTheFormDirty() {
    SailExample form = form();
    Value<Record> first = form.start();
    // flow!dirty is false until the first update.
    assertEquals(Value.FALSE.getValue(), field(first, "Dirty", "value"));

    Value<Record> second = form.update("Name", Type.STRING.valueOf("Ann"));

    assertEquals("Ann", field(second, "Name", "value"));
    // The uuid stays the same across evaluations of one form.
    assertEquals(first.getValue().get("uuid"), second.getValue().get("uuid"));
    assertEquals(Value.TRUE.getValue(), field(second, "Dirty", "value"));
  }

  @Test
  void aSaveIntoOfTwoVariablesAndASaveSavesAllThree() {
    AppianBindings initialValues = new AppianBindings();
    for (String name : new String[] {"ac!a", "ac!b", "ac!c"}) {
      initialValues.set(Id.parse(name), Type.STRING.valueOf(""));
    }
    // saveInto mixes two bare variables with an a!save of save!value, and all three end up holding
    // "Ann".
    SailExample form = new SailExample("a!textField(label: \"Name\", value: {ac!a, ac!b, ac!c},"
        + " saveInto: {ac!a, ac!b, a!save(ac!c, save!value)})", initialValues);
    form.start();

    Value<Record> ui = form.update("Name", Type.STRING.valueOf("Ann"));

    assertArrayEquals(new String[] {"Ann", "Ann", "Ann"}, (String[]) field(ui, "Name", "value"));
  }

  @Test
  void pressingTheSubmitButtonDismissesTheForm() {
    SailExample form = form();
    form.start();

    // Giving the button the value true presses it; its SUBMIT action dismisses the form, so update
    // throws instead of returning a UI.
    DismissalEvent dismissal = assertThrows(DismissalEvent.class, () -> form.update("Submit", Value.TRUE));

    assertEquals(UiSource.SUBMIT, dismissal.getAction());
  }
}
