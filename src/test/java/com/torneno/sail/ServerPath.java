package com.torneno.sail;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SaveRequestConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.forms.LegacyFormService;
import com.torneno.sail.contracts.SailLink;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfigLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

/**
 * The caller's part of the server path: the services a server builds, its UI source and reaction,
 * and the configuration a client sends back.
 */
final class ServerPath {
  /** What the {@link Notify} reaction and its transaction went through, in order. */
  static final List<String> LOG = new ArrayList<>();
  static final Notify NOTIFY = new Notify();
  static final TransactionManager TM;

  static {
    // keeps the transaction manager's stores out of the work tree
    for (String store : new String[] {"", ".communicationStore", ".stateStore"}) {
      System.setProperty("ObjectStoreEnvironmentBean" + store + ".objectStoreDir",
          System.getProperty("java.io.tmpdir") + "/narayana");
    }
    TM = com.arjuna.ats.jta.TransactionManager.transactionManager();
  }

  private ServerPath() {
  }

  /** The service, over the engine's reaction provider with {@link #NOTIFY} registered. */
  static UiServiceImpl service() {
    return service(null);
  }

  /** The service, with the server's legacy form service. */
  static UiServiceImpl service(LegacyFormService legacyFormService) {
    return service(legacyFormService, TM);
  }

  /** The service, with the server's legacy form service and transaction manager. */
  static UiServiceImpl service(LegacyFormService legacyFormService, TransactionManager transactionManager) {
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    EvaluationEnvironment.getReactionFunctionProvider().register(NOTIFY);
    return new UiServiceImpl(() -> ServiceContextFactory.getServiceContext("admin"), new TypeService(), legacyFormService,
        new UiStateSerializerFactoryImpl(),
        new TransactionalEvaluatorImpl(transactionManager, EvaluationEnvironment.getReactionFunctionProvider()));
  }

  /** The client's configuration: the previous UI's context, and the values saved into its component. */
  static UiConfigLike update(Value<Record> ui, String... values) {
    Type<Record> type = Type.getType(SaveRequestConstants.QNAME);
    Record[] saves = new Record[values.length];
    for (int i = 0; i < values.length; i++) {
      Map<String, Value<?>> fields = new LinkedHashMap<>();
      fields.put("saveInto", ui.getValue().getValue("ui").select("saveInto"));
      fields.put("value", Type.VARIANT.valueOf(new Variant(Type.STRING.valueOf(values[i]))));
      saves[i] = new Record(type, fields);
    }
    return sentBack(ui, API.valueToTypedValue(type.<Record[]>listOf().valueOf(saves)));
  }

  /** What a client sends back: the previous UI's context and uuid (none without a UI), and its updates. */
  static UiConfigLike sentBack(Value<Record> ui, TypedValue updates) {
    return new UiConfigLike() {
      @Override
      public TypedValue getContext() {
        return ui == null ? null : API.valueToTypedValue(ui.getValue().getValue("context"));
      }

      @Override
      public TypedValue getUpdates() {
        return updates;
      }

      @Override
      public String getUuid() {
        return ui == null ? null : (String) ui.getValue().get("uuid");
      }
    };
  }

  static String context(Value<Record> ui) {
    return (String) ui.getValue().get("context");
  }

  static Object field(Value<Record> ui, String field) {
    return ui.getValue().getValue("ui").select(field).getValue();
  }

  /** A form whose ac!name starts as Bob. */
  static class Form extends UiSource {
    private final String expression;

    Form(String expression) {
      super(new SaveRequestEvent.Action[] {SUBMIT});
      this.expression = expression;
    }

    @Override
    protected Expression getDesignerUiExpression() {
      return Expression.fromDisplayForm(expression);
    }

    @Override
    protected AppianBindings getUiSourceSpecificBindings() {
      AppianBindings bindings = new AppianBindings();
      bindings.set(Id.parse("ac!name"), Type.STRING.valueOf("Bob"));
      return bindings;
    }

    @Override
    public String getEncryptionSalt() {
      return "form";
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

  /** A reaction that logs its activations, its transaction's outcome, commits and rollbacks. */
  static final class Notify implements ReactionFunction {
    boolean single;
    /** Marks its transaction for rollback, as a failing resource does. */
    boolean rollbackOnly;

    @Override
    public String getKey() {
      return "notify";
    }

    @Override
    public boolean requiresSingleActivation() {
      return single;
    }

    @Override
    public Value activate(Value[] args) {
      try {
        LOG.add("activate " + args[0].getValue() + " in status " + TM.getStatus());
        TM.getTransaction().registerSynchronization(new Synchronization() {
          @Override
          public void beforeCompletion() {
          }

          @Override
          public void afterCompletion(int status) {
            LOG.add("transaction ends in status " + status);
          }
        });
        if (rollbackOnly) {
          TM.setRollbackOnly();
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return Value.TRUE;
    }

    @Override
    public void commit(Object[] args, Object result) {
      LOG.add("commit " + ((Value<?>) args[0]).getValue());
    }

    @Override
    public void rollback(Object[] args, Object result) {
      LOG.add("rollback " + ((Value<?>) args[0]).getValue());
    }
  }
}
