/*
 * Supplies a UI source that evaluates one given designer expression with a chosen binding set and
 * state serializer. The constructors chain to the five-argument form. That form passes fixed
 * action and domain arrays to UiSource and stores the rest. The overrides then return those stored
 * objects or fixed values. The offline support methods report no actions, no domains and no data
 * generator, and both hypermedia links and form formats are null.
 */
package com.torneno.environments.client.sail;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.DynamicOfflineDataGenerator;
import com.torneno.sail.DynamicOfflineSupport;
import com.torneno.sail.FormFormats;
import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailLink;
import com.torneno.sail.contracts.UiStateSerializer;
import com.torneno.sail.portable.PortableUiStateSerializer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicUiSource extends UiSource implements DynamicOfflineSupport {
  private static final Logger LOG = LoggerFactory.getLogger(BasicUiSource.class);
  private static final String ENCRYPTION_SALT = "BAE";

  private final Expression designerUiExpression;
  private final UiStateSerializer stateSerializer;
  private final AppianBindings uiSourceSpecificBindings;

  public BasicUiSource(Expression uiExpression, SailClientState clientState, SailEnvironment sailEnvironment) {
    // When neither bindings nor a serializer is given, it starts from a new AppianBindings and a
    // PortableUiStateSerializer.
    this(uiExpression, clientState, sailEnvironment, new AppianBindings(), new PortableUiStateSerializer());
  }

  public BasicUiSource(Expression uiExpression, SailClientState clientState, SailEnvironment sailEnvironment, UiStateSerializer uiStateSerializer) {
    // Only the bindings are defaulted here; the caller's serializer is kept.
    this(uiExpression, clientState, sailEnvironment, new AppianBindings(), uiStateSerializer);
  }

  public BasicUiSource(Expression uiExpression, SailClientState clientState, SailEnvironment sailEnvironment, AppianBindings initialBindings,
      UiStateSerializer uiStateSerializer) {
    // SUBMIT and SAVE go in as the first action list and the fourth list holds SAVE alone, with
    // domains AC and PV. What each list governs is decided inside UiSource.
    super(
        new SaveRequestEvent.Action[] { SUBMIT, SAVE },
        null,
        new Domain[] { Domain.AC, Domain.PV, },
        new SaveRequestEvent.Action[] { SAVE },
        clientState,
        sailEnvironment);
    designerUiExpression = uiExpression;
    // The bindings are stored by reference, so later changes the caller makes to that object are
    // seen by this source.
    uiSourceSpecificBindings = initialBindings;
    stateSerializer = uiStateSerializer;
  }

  @Override
  protected Expression getDesignerUiExpression() {
    return designerUiExpression;
  }

  @Override
  protected AppianBindings getUiSourceSpecificBindings() {
    return uiSourceSpecificBindings;
  }

  @Override
  protected UiStateSerializer getUiStateSerializer() {
    return stateSerializer;
  }

  @Override
  public String getEncryptionSalt() {
    return ENCRYPTION_SALT;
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
  protected void logExpressionError(ExpressionRuntimeException e) {
    LOG.error("Error processing expression.", e);
  }

  @Override
  public SaveRequestEvent.Action[] getOfflineSupportedActions() {
    // This and the next two offline methods return empty arrays rather than null, so callers can
    // iterate over the result without a null check.
    return new SaveRequestEvent.Action[]{};
  }

  @Override
  public Domain[] getOfflineDomainsForDirtyCheck() {
    return new Domain[]{};
  }

  @Override
  public SaveRequestEvent.Action[] getOfflineActionsClearingDirtyFlag() {
    return new SaveRequestEvent.Action[]{};
  }

  @Override
  public DynamicOfflineDataGenerator getDynamicOfflineDataGenerator() {
    return null;
  }
}
