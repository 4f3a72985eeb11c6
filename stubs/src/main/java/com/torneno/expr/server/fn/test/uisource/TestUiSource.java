// Stand-in for the platform's class: the UI source that expression tests evaluate a UI through.
package com.torneno.expr.server.fn.test.uisource;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.FormFormats;
import com.torneno.sail.StatefulUiState;
import com.torneno.sail.StatelessUiState;
import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailLink;
import com.torneno.sail.contracts.UiStateSerializer;

import java.util.Collections;
import java.util.List;

/**
 * Evaluates a test's UI expression with the test's bindings. Every test UI source has the same
 * encryption salt, so the context of a UI one of them made can be read by another.
 */
public class TestUiSource extends UiSource {
  /**
   * The binding holding the spy configurations of a test.
   */
  public static final Id TEST_SPY_CONFIGS = new Id(Domain.TEST, "spyConfigs");
  private static final String ENCRYPTION_SALT = "SAIL_TEST";

  private final Expression expression;
  private final AppianBindings bindings;
  private final boolean isStateful;

  public TestUiSource(Expression expression, AppianBindings bindings, boolean isStateful, SailClientState sailClientState,
      SailEnvironment sailEnvironment) {
    super(new SaveRequestEvent.Action[] {SUBMIT, SAVE}, null, new Domain[] {Domain.AC, Domain.PV},
        new SaveRequestEvent.Action[] {SAVE}, sailClientState, sailEnvironment);
    this.expression = expression;
    this.bindings = bindings;
    this.isStateful = isStateful;
  }

  @Override
  protected Expression getDesignerUiExpression() {
    return expression;
  }

  @Override
  protected AppianBindings getUiSourceSpecificBindings() {
    return bindings;
  }

  @Override
  public String getEncryptionSalt() {
    return ENCRYPTION_SALT;
  }

  @Override
  protected List<SailLink> getHypermediaControls(String baseUri) {
    return Collections.emptyList();
  }

  @Override
  public FormFormats getFormFormats() {
    return null;
  }

  /** A test reports the error itself. */
  @Override
  protected void logExpressionError(ExpressionRuntimeException exception) {
  }

  @Override
  protected UiStateSerializer getUiStateSerializer() {
    return isStateful ? new StatefulUiState(this) : new StatelessUiState(this, null);
  }
}
