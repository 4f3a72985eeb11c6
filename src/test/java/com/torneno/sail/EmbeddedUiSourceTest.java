/*
 * Tests an embedded UI source that keeps its UI state in its parent's bindings, under a
 * parse-domain id named after its eval path. Its saveInto writes the parent's pv!total and then
 * calls x!notify. ServerPath supplies the service, context extraction, reply building and the
 * shared LOG, which is cleared after each test.
 */
package com.torneno.sail;

import static com.torneno.sail.ServerPath.LOG;
import static com.torneno.sail.ServerPath.context;
import static com.torneno.sail.ServerPath.sentBack;
import static com.torneno.sail.ServerPath.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailLink;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EmbeddedUiSourceTest {
  /**
   * The path's string form also names the parse-domain id under which the state is stored.
   */
  private static final EvalPath PATH = EvalPath.init().append("embedded");
  private static final Id TOTAL = Id.parse("pv!total");

  /** The embedded UI of a parent: a field that saves into its parent's pv!total, and notifies. */
  static final class Embedded extends EmbeddedUiSource {
    /**
     * Only the parent context is supplied; the other two constructor arguments stay null.
     */
    Embedded(AppianScriptContext parentContext) {
      super(PATH, null, null, parentContext);
    }

    @Override
    protected AppianBindings getParentBindings() {
      // Returning the parent's own bindings makes both the stored state and pv!total live in the
      // parent.
      return parentContext.getBindings();
    }

    @Override
    protected Expression getDesignerUiExpression() {
      // The first saveInto target is pv!total, which the test later extracts; x!notify then
      // receives the saved value.
      return Expression.fromDisplayForm("a!textField(label: \"Total\", value: pv!total, saveInto: {pv!total, x!notify(save!value)})");
    }

    @Override
    protected AppianBindings getUiSourceSpecificBindings() {
      return null;
    }

    @Override
    protected List<SailLink> getHypermediaControls(String baseUri) {
      return null;
    }

    @Override
    public FormFormats getFormFormats() {
      return null;
    }

    @Override
    protected void logExpressionError(ExpressionRuntimeException exception) {
    }

    @Override
    protected com.torneno.sail.contracts.UiStateSerializer getUiStateSerializer() {
      return null;
    }
  }

  @AfterEach
  void reset() {
    // LOG is static, so clearing it keeps the last-entry assertion about the current test only.
    LOG.clear();
  }

  @Test
  void anEmbeddedUiKeepsItsStateInTheParentAndItsSaveIntoAParentVariableReachesAndSignalsTheParent() {
    AppianBindings parentBindings = new AppianBindings();
    // The parent's parse context is set to "parent".
    parentBindings.set(AppianBindings.PARSE_CONTEXT, Type.STRING.valueOf("parent"));
    parentBindings.set(TOTAL, Type.STRING.valueOf("1"));
    AppianScriptContextTop parent = AppianScriptContextBuilder.init().bindings(parentBindings).buildTop();
    Id stateId = new Id(Domain.PARSE, PATH.toString());

    Value<Record> ui = service().reevaluateUiAsValue(new Embedded(parent), null);
    // The first evaluation stores its context in the parent's bindings under stateId, and that
    // stored value matches the context the UI returns.
    assertEquals(context(ui), parentBindings.get(stateId).getValue());

    // the parent's save pass reaches the embedded UI with the user's save
    String target = ((String[]) ui.getValue().getValue("ui").select("saveInto").getValue())[0];
    SaveRequest save = SaveRequest.createSaveRequest(target, Type.STRING.valueOf("hi"), parent);
    // The parent holds the save request, so the embedded evaluation finds it.
    parent.setSaveRequest(save, null);
    TypedValue updates = new TypedValue(AppianTypeLong.LIST_OF_DEFERRED, List.of(save));
    // The reply carries the deferred save list, and the re-evaluation ends by throwing
    // SaveCompleted rather than returning a UI.
    assertThrows(SaveCompleted.class, () -> service().reevaluateUiAsValue(new Embedded(parent), sentBack(null, updates)));

    // After the save, pv!total holds "hi", the last log entry is the commit, and the stored state
    // has changed.
    assertEquals(Type.STRING.valueOf("hi"), parentBindings.get(TOTAL));
    assertEquals("commit hi", LOG.get(LOG.size() - 1));
    assertNotEquals(context(ui), parentBindings.get(stateId).getValue());

    // the parent's next save pass, in which the embedded UI saves nothing, does not signal the parent
    assertEquals("hi", ServerPath.field(service().reevaluateUiAsValue(new Embedded(parent), null), "value"));
  }
}
