package com.torneno.sail;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Load;
import com.torneno.core.expr.tree.Select;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A {@link UiSource} for embedded UI mode.
 */
public abstract class EmbeddedUiSource extends UiSource {
  /**
   * Set to false on every new set of initial bindings and to true after a save or a dismissal. It
   * is read after serialization to decide whether to signal the parent.
   */
  static final Id EMBEDDED_UPDATE = new Id(Domain.CT, "embeddedUpdate");

  private final static Logger LOG = Logger.getLogger(EmbeddedUiSource.class.getName());

  private final static Value<String> CONTEXT_SYNTHETIC_LOAD_BINDING = Type.STRING.valueOf("isolatedContext");
  private final static Value<Integer> TRUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);

  protected final AppianScriptContext parentContext;

  private final Value<String> loadStorageKey;

  //nullable, null for universal embedded UIs
  private final ContextReference loadStorage;

  private final EvalPath parentEvalPath;

  private AppianBindings embeddedBindings;

  private AppianBindings parentBindings;

  /**
   * Constructor to be called by subclasses
   * @param evalPath Eval path (also the load key)
   * @param supportedActions {@link SaveRequestEvent.Action}s supported by this server.
   */
  protected EmbeddedUiSource(EvalPath evalPath, SaveRequestEvent.Action[] supportedActions, Domain defaultDomain, AppianScriptContext parentContext) {
    super(supportedActions, defaultDomain, null, null);
    this.loadStorageKey = Type.STRING.valueOf(evalPath.toString());
    this.parentContext = parentContext;
    // This is captured once at construction and used for writes in updateEmbeddedContext. Null
    // means a universal embedded UI.
    this.loadStorage = parentContext.peekLoadStorage();
    this.parentEvalPath = evalPath;
  }

  @Override
  protected final void onInit() {
    // This is read again here for the looping check and for reading the existing context.
    ContextReference loadStorage = parentContext.peekLoadStorage();
    if (parentContext.insideLoopingFunction() && loadStorage == null) {
      // load storage is always expected to be present when we're inside looping function
      // so we will throw an exception to protect the user from silently continuing executing in a dangerous way
      throw new IllegalStateException(String.format("Embedded UIs inside looping functions MUST be executed inside a %s call",
        "syncstate_appian_internal"));
    }

    // Load storage must be initialised for this eval path before the stored context is read from
    // it.
    Load.initLoadStorage(parentEvalPath, loadStorageKey, parentContext);

    Value existingContext;
    if (loadStorage == null) {
      //universal embedded UI, get context from the top-level bindings
      existingContext = parentContext.getAppianTopParent().getBindings().get(new Id(Domain.PARSE, loadStorageKey.getValue()));
    } else {
      //non-synchronized embedded UI mode, grab the encrypted bindings from the wrapper cons
      Referable base = loadStorage.getReferable();
      // The path is [eval path, "isolatedContext"] inside the wrapper storage; writes at
      // updateEmbeddedContext use the same path.
      Referable indexed = Select.SelectReferable.composeReferable(base, new Value[] { loadStorageKey, CONTEXT_SYNTHETIC_LOAD_BINDING });
      existingContext = indexed.getValue().dereference();
    }

    // being better safe than sorry, adding null checks here. If we got no load storage for whatever reason, given we're
    // halfway through the transaction, rather making our way forward to let the user get as much useful information as we can
    if (existingContext == null || existingContext.isNull()) {
      //probably the first render of the interface, provide an empty set
      embeddedBindings = new AppianBindings();
    } else {
      // Decryption uses the parent parse context as salt, so a context produced under another
      // parse context is rejected.
      String encryptedContext = (String) Type.STRING.castStorage(existingContext, parentContext);
      embeddedBindings = AbstractUiState.toDecryptedBindings(this, encryptedContext);
    }
  }

  /**
   * Returns the map of currently defined bindings inside the parent context.
   */
  protected abstract AppianBindings getParentBindings();

  final AppianScriptContext getParentContext() {
    return parentContext;
  }

  @Override
  protected final AppianBindings getInitialBindings0() {
    // Kept so that onSave0 and includeInSerializedContext can see the parent-owned ids; both
    // depend on this having run first.
    parentBindings = getParentBindings();

    //copy parent bindings such that we can modify them without modifying the parents
    AppianBindings offlineBindings = new AppianBindings(parentBindings.getDefaultDomain(), new NamedTypedValue[0]);
    //copy all the embedded context into this environment
    offlineBindings.putAll(embeddedBindings);
    //then otherwise put the original parent bindings over the embedded values
    for (Map.Entry<Id, Value> entry : parentBindings.entrySet()) {
      Id key = entry.getKey();
      Value value = entry.getValue();

      // A null parent value is logged but still copied as null.
      if (value == null) {
        LOG.error("Null parent binding found. Key: " + key);
      } else if (value.getValue() instanceof ContextReference) {
        // References are dereferenced so the copy holds values rather than links into parent
        // storage.
        value = ((ContextReference) value.getValue()).dereference();
      }

      offlineBindings.put(key, value);
    }
    // Reset on each evaluation, here and in the embedded bindings that onAfterContextSerialization
    // reads, so a flag stored by an earlier save does not signal; it becomes true only through a
    // save or a dismissal.
    offlineBindings.put(EMBEDDED_UPDATE, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE));
    embeddedBindings.put(EMBEDDED_UPDATE, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE));

    return offlineBindings;
  }

  @Override
  protected final void onSave0(LocalSideEffect localSideEffect) {
    Id targetId = localSideEffect.getTopLevelBindingId();

    //id is null or if the parent bindings do not contain the key, do nothing
    if (targetId == null || parentBindings.get(targetId) == null) {
      return;
    }

    AppianScriptContext localContext = localSideEffect.getLocalContext();
    Value<?> newValue = localContext.getAttribute(targetId).dereferenceNoNullCast();
    Value oldValue = parentBindings.get(targetId);
    // When the parent holds a reference, the write goes through it so the parent's storage sees
    // the new value.
    if (oldValue != null && oldValue.getValue() instanceof ContextReference) {
      ((ContextReference) oldValue.getValue()).setValue(newValue);
    } else {
      parentBindings.put(targetId, newValue);
    }
  }

  @Override
  public final String getEncryptionSalt() {
    return parentContext.getParseContext();
  }

  @Override
  protected final boolean includeInSerializedContext(Id id) {
    // Parent-owned ids are left out of the serialized context. Until initial bindings are built,
    // nothing is included.
    return parentBindings != null && !parentBindings.containsKey(id);
  }

  @Override
  protected final EvalPath getInitialEvalPath() {
    return parentEvalPath;
  }

  @Override
  protected final void onSaveCompleted(SaveCompleted saveCompleted, AppianScriptContext context) {
    context.getBindings().put(EMBEDDED_UPDATE, TRUE);
    embeddedBindings.put(EMBEDDED_UPDATE, TRUE);
  }

  @Override
  protected void onDismissalEvent(DismissalEvent dismissalEvent, AppianScriptContext context) {
    context.getBindings().put(EMBEDDED_UPDATE, TRUE);
    embeddedBindings.put(EMBEDDED_UPDATE, TRUE);
  }

  @Override
  protected void onAfterContextSerialization(Value<String> encryptedContext) {
    // The new context is stored before signalling, so a re-evaluating parent reads the updated
    // value.
    updateEmbeddedContext(encryptedContext);
    //force the signal so that any parent sail contexts re-evaluate and get a hold of the new updated embedded contexts
    Value embeddedUpdate = embeddedBindings.get(EMBEDDED_UPDATE);
    // The signal is sent only in save mode, and only when this evaluation saved or was dismissed.
    if (parentContext.isSaveMode() && embeddedUpdate != null && embeddedUpdate.booleanValue()) {
      SaveCompleted.signal();
    }
  }

  protected final void updateEmbeddedContext(Value<String> context) {
    if (loadStorage == null) {
      //universal embedded UI, send back the context to the top-level bindings
      parentContext.getAppianTopParent().getBindings().put(new Id(Domain.PARSE, loadStorageKey.getValue()), context);
    } else {
      //non-synchronized embedded UI mode, update the storage for the encrypted bindings from the wrapper cons
      Referable base = loadStorage.getReferable();
      Referable indexed = Select.SelectReferable.composeReferable(base, new Value[] { loadStorageKey, CONTEXT_SYNTHETIC_LOAD_BINDING });
      indexed.setValue(context);
    }
  }

  @Override
  protected String getPerformanceLogName() {
    return "EmbeddedUiSource";
  }
}
