/*
 * Event saying a save request was dismissed rather than saved. It pairs the dismissal action with
 * its save request, and both are required to be non-null. The global context is read through the
 * save request, and markHandled fires the signal inherited from SaveCompleted.
 */
package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequestEvent;
import com.google.common.base.Preconditions;

/**
 * Event Object saying that the SAIL field for a particular request was not saved.
 */
public final class DismissalEvent extends SaveCompleted {

  private final SaveRequestEvent.Action action;
  private final SaveRequestEvent saveRequestEvent;

  /**
   * 
   * @param action Dismissal {@link SaveRequestEvent.Action}
   * @param saveRequestEvent associated {@link SaveRequestEvent}
   */
  public DismissalEvent(SaveRequestEvent.Action action, SaveRequestEvent saveRequestEvent) {
    // A null argument fails here with a NullPointerException that names the parameter.
    this.action = Preconditions.checkNotNull(action, "action");
    this.saveRequestEvent = Preconditions.checkNotNull(saveRequestEvent, "saveRequestEvent");
  }

  public SaveRequestEvent getSaveRequestEvent() {
    return saveRequestEvent;
  }

  public SaveRequestEvent.Action getAction() {
    return action;
  }

  public AppianScriptContext getGlobalContext() {
    return getSaveRequestEvent().getGlobalContext();
  }

  public void markHandled() {
    signal();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[action:" + action + ",\n" + "saveRequestEvent:" + saveRequestEvent + "\n" + "]";
  }

}
