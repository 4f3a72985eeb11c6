/*
 * Tests how a save that activates a reaction runs inside a JTA transaction. The ServerPath Notify
 * reaction writes to LOG when it activates, when its transaction completes, and when its own
 * commit or rollback hook runs. Each test therefore checks the order of entries in LOG. send
 * renders a form, then posts values into the button's saveInto through new services over the
 * shared transaction manager. NOTIFY's flags and LOG are static, so they are reset after each
 * test.
 */
package com.torneno.sail;

import static com.torneno.sail.ServerPath.LOG;
import static com.torneno.sail.ServerPath.NOTIFY;
import static com.torneno.sail.ServerPath.TM;
import static com.torneno.sail.ServerPath.service;
import static com.torneno.sail.ServerPath.update;
import static javax.transaction.Status.STATUS_ACTIVE;
import static javax.transaction.Status.STATUS_COMMITTED;
import static javax.transaction.Status.STATUS_ROLLEDBACK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransactionalEvaluatorImplTest {
  /**
   * The saved value becomes Notify's first argument, so LOG entries show which save they belong
   * to.
   */
  private static final String BUTTON = "a!buttonWidget(label: \"Send\", saveInto: x!notify(save!value))";

  @AfterEach
  void reset() {
    LOG.clear();
    NOTIFY.single = false;
    NOTIFY.rollbackOnly = false;
  }

  /**
   * The first call, with a null configuration, renders. The second sends the values back along
   * with the first UI's context.
   */
  private static void send(UiSource source, String... values) {
    Value<Record> ui = service().reevaluateUiAsValue(source, null);
    service().reevaluateUiAsValue(source, update(ui, values));
  }

  @Test
  void aSaveActivatingAReactionCommitsTheTransactionThenTheReaction() {
    send(new ServerPath.Form(BUTTON), "hi");

    // The reaction activates inside an active transaction. The transaction commits first, and only
    // then does the reaction's commit hook run.
    assertEquals(List.of("activate hi in status " + STATUS_ACTIVE, "transaction ends in status " + STATUS_COMMITTED,
        "commit hi"), LOG);
  }

  @Test
  void aSecondSingleActivationReactionInOneSaveIsRefusedAndTheFirstRolledBack() {
    // With single activation on, the second x!notify in the same save is refused.
    NOTIFY.single = true;

    ServerPath.Form twice = new ServerPath.Form("a!buttonWidget(label: \"Send\", saveInto: a!save(ac!name, {x!notify(\"a\"), x!notify(\"b\")}))");

    AppianScriptException e = assertThrows(AppianScriptException.class, () -> send(twice, "x"));

    // Only "a" activates. Its transaction rolls back, then its rollback hook runs, and "b" never
    // appears.
    assertTrue(e.getMessage().contains("only one smart service"));
    assertEquals(List.of("activate a in status " + STATUS_ACTIVE, "transaction ends in status " + STATUS_ROLLEDBACK,
        "rollback a"), LOG);
  }

  @Test
  void aSourceThatAlwaysRollsBackNeverCommits() {
    // Overriding this makes the save roll back even though nothing failed. The reaction's rollback
    // hook runs in place of commit.
    send(new ServerPath.Form(BUTTON) {
      @Override
      public boolean shouldAlwaysRollbackReaction() {
        return true;
      }
    }, "hi");

    assertEquals(List.of("activate hi in status " + STATUS_ACTIVE, "transaction ends in status " + STATUS_ROLLEDBACK,
        "rollback hi"), LOG);
  }

  @Test
  void aTransactionMarkedForRollbackIsRolledBackAndTheNextSaveBeginsItsOwn() {
    // Notify marks the first transaction rollback-only. The flag is cleared before the second
    // send, which must activate in an ACTIVE transaction of its own.
    NOTIFY.rollbackOnly = true;
    send(new ServerPath.Form(BUTTON), "hi");
    NOTIFY.rollbackOnly = false;
    send(new ServerPath.Form(BUTTON), "again");

    assertTrue(LOG.contains("transaction ends in status " + STATUS_ROLLEDBACK));
    assertTrue(LOG.contains("activate again in status " + STATUS_ACTIVE));
  }

  @Test
  void aTransactionThatCannotBeginLeavesTheNextSaveToBeginItsOwn() {
    // A proxy passes every call to TM except begin, which throws SystemException.
    TransactionManager down = (TransactionManager) Proxy.newProxyInstance(TransactionManager.class.getClassLoader(),
        new Class<?>[] {TransactionManager.class}, (proxy, method, args) -> {
          if (method.getName().equals("begin")) {
            throw new SystemException("down");
          }
          return method.invoke(TM, args);
        });
    UiSource source = new ServerPath.Form(BUTTON);
    // Renders with the regular service, so only the update goes through the failing manager.
    Value<Record> ui = service().reevaluateUiAsValue(source, null);

    // The begin failure reaches the caller as an AppianRuntimeException.
    assertThrows(AppianRuntimeException.class, () -> service(null, down).reevaluateUiAsValue(source, update(ui, "hi")));
    send(new ServerPath.Form(BUTTON), "again");

    // The failed save activated nothing, so the first LOG entry belongs to the next save, which
    // ran in a new active transaction.
    assertEquals("activate again in status " + STATUS_ACTIVE, LOG.get(0));
  }
}
