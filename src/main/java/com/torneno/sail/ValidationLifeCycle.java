package com.torneno.sail;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;
import com.torneno.services.Session;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Tracks, per save-into evaluation path, its action, validation groups and inactive state.
 * onBeforeEval loads the previous evaluation's data from the UI state, onSaveCreation records the
 * next one, and onAfterEval writes it back.
 */
public final class ValidationLifeCycle {

    private static final Logger LOG = Logger.getLogger(ValidationLifeCycle.class);

    private static final ObjectMapper OM = new ObjectMapper();

    @SuppressWarnings("unchecked")
    private static final Value<String>[] SAVE_INTO = new Value[] {
            Type.STRING.valueOf("saveInto")
    };

    private static final String DEFAULT_VALIDATION_GROUP = "__default__";

    private static final Value NULL = Type.NULL.valueOf(null);
    private static final Id CT_ACTIONS = new Id(Domain.CT, "actions");
    private static final Id CT_VALIDATION_GROUPS = new Id(Domain.CT, "validationGroups");
    private static final Id CT_INACTIVE_BUTTONS = new Id(Domain.CT, "inactiveButtons");
    /**
     * These bindings hold JSON strings, or NULL when there is nothing to store.
     */
    private static final List<Id> VALIDATION_BINDING_IDS = ImmutableList.of(CT_ACTIONS, CT_VALIDATION_GROUPS, CT_INACTIVE_BUTTONS);

    public static List<Id> getValidationBindingIds() {
        return VALIDATION_BINDING_IDS;
    }

    /* These are the set of active save intos (encrypted on server), includes buttons */
    private final Map<String, String> activeActions = new HashMap<>();
    /**
     * Keys are decrypted save-into evaluation paths. These maps are loaded from the incoming state
     * and are read by the getters below.
     */
    private final Map<String, Set<String>> activeValidationGroups = new HashMap<>();
    private final Set<String> inactiveButtons = new HashSet<>();

    /* These are the new save intos (encrypted on server), includes buttons */
    private final Map<String, String> nextReevaluationActiveActions = new LinkedHashMap<>();
    private final Map<String, Set<String>> nextReevaluationActiveValidationGroups = new LinkedHashMap<>();
    private final Set<String> nextReevaluationInactiveButtons = new HashSet<>();

    private final UiSource uiSource;
    private final Map<String, SaveRequestEvent.Action> nameToAction;

    ValidationLifeCycle(UiSource uiSource, Map<String, SaveRequestEvent.Action> nameToAction) {
        this.uiSource = uiSource;
        this.nameToAction = nameToAction;
    }

    private <T> T fromJson(String json, Class<T> target) {
        try {
            return OM.readValue(json, target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String toJson(Object o) {
        try {
            return OM.writeValueAsString(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If there are any validation groups or actions in the current state (part of original request from client)
     * then bring that information out into initial collection data structures.
     * If there is an inactive button, then put it into the initial collection.
     */
    @SuppressWarnings("unchecked")
    final void onBeforeEval(AppianBindings state) {
        activeActions.clear();
        nextReevaluationActiveActions.clear();

        activeValidationGroups.clear();
        nextReevaluationActiveValidationGroups.clear();

        inactiveButtons.clear();
        nextReevaluationInactiveButtons.clear();

        Value<String> actionsAsJson = (Value<String>) state.get(CT_ACTIONS);
        if (!Value.isNull(actionsAsJson)) {
            // The JSON keys are evaluation paths and the values are action names, as onAfterEval
            // writes them.
            Map<String, String> evalPathToActionName = fromJson(actionsAsJson.getValue(), HashMap.class);
            activeActions.putAll(evalPathToActionName);
        }

        Value<String> validationGroupsAsJson = (Value<String>) state.get(CT_VALIDATION_GROUPS);
        if (!Value.isNull(validationGroupsAsJson)) {
            // Jackson reads JSON arrays as lists, so they are copied into sets.
            Map<String, List<String>> validationGroups = fromJson(validationGroupsAsJson.getValue(), HashMap.class);
            for (Map.Entry<String, List<String>> entry : validationGroups.entrySet()) {
                Set<String> groups = new HashSet<>(entry.getValue());
                activeValidationGroups.put(entry.getKey(), groups);
            }
        }

        Value<String> inactiveButtonsAsJson = (Value<String>) state.get(CT_INACTIVE_BUTTONS);
        if (!Value.isNull(inactiveButtonsAsJson)) {
            Set<String> inactiveButtonPaths = fromJson(inactiveButtonsAsJson.getValue(), HashSet.class);
            inactiveButtons.addAll(inactiveButtonPaths);
        }
    }

    /**
     * Registers the action, validation groups and active state of a component's (encrypted)
     * <code>saveInto</code>, adding a synthetic <code>saveInto</code> for the action when the component has none.
     *
     * @param uiComponent
     *            a SAIL expr component instance
     * @param isUiComponentSaveInactive
     *            true if this component's <code>saveInto</code> is currently not active
     * @param session
     *            used for variant cast
     * @return the <code>uiComponent</code> or a copy, updated with a new <code>saveInto</code>
     */
    @SuppressWarnings("unchecked")
    public final Value<?> onSaveCreation(Value<?> uiComponent, boolean isUiComponentSaveInactive, Session session) {
        Dictionary anyAttributes = Select.selectAnyAttributeDictionary(uiComponent);

        // Without an action there is nothing to register, so the component is returned unchanged.
        Value actionValue = (Value) anyAttributes.get("action");
        if (Value.isNull(actionValue)) {
            /* Cannot utilize validation mechanism or inactive Save Into rules, can just render <code>uiComponent</code> */
            return uiComponent;
        }

        String actionName = (String) Type.STRING.castStorage(actionValue, session);
        SaveRequestEvent.Action attachedAction = nameToAction.get(actionName);
        // An unknown action name is logged and the component is left unregistered.
        if (attachedAction == null) {
            LOG.warn("Unknown action \"" + actionName + "\" found in component: " + uiComponent);
            return uiComponent;
        }

        String saveIntoEvalPath = getSaveInto(uiComponent);
        // With no saveInto, a synthetic one is created that targets the action's global binding.
        // Its evaluation path is the id's string form, and that form is the key it is registered
        // under.
        if (Strings.isNullOrEmpty(saveIntoEvalPath)) {
            Id globalBinding = attachedAction.getId();
            saveIntoEvalPath = globalBinding.toString();
            String syntheticSave = SaveEncryption.prepareSaveForClient(globalBinding, uiSource.getEncryptionSalt());
            Value<String[]> syntheticSaveValue = Type.LIST_OF_STRING.valueOf(new String[] { syntheticSave });
            uiComponent = uiComponent.update(session, syntheticSaveValue, SAVE_INTO);
        }

        // A save counts as inactive only when its action triggers a flow change. Otherwise it is
        // recorded as active.
        if (isUiComponentSaveInactive && attachedAction.triggerFlowChange()) {
            // trigger flow change must be active, for action to be inactive
            onInactiveSaveInto(saveIntoEvalPath);
        } else {
            onActiveSaveInto(saveIntoEvalPath);
        }

        onNewActionToSaveIntoMapping(actionName, saveIntoEvalPath);
        onNewSaveIntoToValidationGroupsMapping(saveIntoEvalPath, anyAttributes);

        return uiComponent;
    }

    /**
     * UiComponent may still not have a save into at all, in which case this method returns null. Otherwise
     * this method will return a cast of the (encrypted) saveInto to <code>String</code>.
     *
     * @param uiComponent
     *            a SAIL expr component instance
     * @return the (encrypted) <code>saveInto</code> evaluation path as a <code>String</code>
     */
    private String getSaveInto(Value<?> uiComponent) {
        Value saveIntoFieldValue = ((Record) uiComponent.getValue()).getValue("saveInto");

        String saveInto;
        if (saveIntoFieldValue.getType().isListType()) {
            String[] saveIntos = (String[]) saveIntoFieldValue.getValue();
            if (saveIntos == null) {
                return null;
            }

            // An empty array also fails this check. Only a null array is treated as having no
            // saveInto.
            if (saveIntos.length != 1) {
                throw new IllegalStateException("Found more than one (encrypted) saveInto in " + uiComponent);
            }
            saveInto = saveIntos[0];
        } else {
            saveInto = (String) saveIntoFieldValue.getValue();
        }

        if (Strings.isNullOrEmpty(saveInto)) {
            return null;
        }

        // this should return a path only
        return SaveEncryption.prepareSaveForServer(saveInto, uiSource.getEncryptionSalt());
    }

    private void onInactiveSaveInto(String saveIntoEvalPath) {
        nextReevaluationInactiveButtons.add(saveIntoEvalPath);
    }

    private void onActiveSaveInto(String saveIntoEvalPath) {
        // If the same path is registered again as active, this removes any earlier inactive mark
        // for it.
        nextReevaluationInactiveButtons.remove(saveIntoEvalPath);
    }

    private final void onNewSaveIntoToValidationGroupsMapping(String saveIntoEvalPath, Dictionary anyAttributes) {
        Set<String> values = getValidationGroups(anyAttributes);

        // A later registration for the same path replaces its groups.
        nextReevaluationActiveValidationGroups.put(saveIntoEvalPath, values);
    }

    /**
     * The default group is always included. For example, ["a", "", null-free "b"] gives {a, b,
     * __default__}, and a missing, null or empty list gives only {__default__}.
     */
    private Set<String> getValidationGroups(Dictionary anyAttributes) {
        Value validationGroupsVariant = (Value) anyAttributes.get("validationGroups");
        if (validationGroupsVariant == null) {
            return Collections.singleton(DEFAULT_VALIDATION_GROUP);
        }

        // This cast uses the default session, not the caller's session.
        Value<String[]> validationGroups = Type.LIST_OF_STRING.cast(validationGroupsVariant, DefaultSession.getDefaultSession());
        if (validationGroups.isNull() || validationGroups.getValue().length <= 0) {
            return Collections.singleton(DEFAULT_VALIDATION_GROUP);
        }

        // otherwise create set and add default and all values from saved validation groups
        Set<String> groups = Arrays.stream(validationGroups.getValue())
                .filter(x -> !Strings.isNullOrEmpty(x))
                .collect(Collectors.toSet());
        groups.add(DEFAULT_VALIDATION_GROUP);
        return groups;
    }

    private final void onNewActionToSaveIntoMapping(String actionName, String saveIntoEvalPath) {
        // The map is keyed by path, so each path keeps only the last action registered for it.
        nextReevaluationActiveActions.put(saveIntoEvalPath, actionName);
    }

    /**
     * Write out any actions, validation groups or inactive buttons as JSON strings to the UI State.
     *
     * @param state
     *            current UI State that will be persisted to client
     */
    final void onAfterEval(AppianBindings state) {
        // NULL is written when empty so that the previous evaluation's value does not stay in the
        // state.
        if (nextReevaluationActiveActions.isEmpty()) {
            state.put(CT_ACTIONS, NULL);
        } else {
            String asJson = toJson(nextReevaluationActiveActions);
            state.put(CT_ACTIONS, Type.STRING.valueOf(asJson));

            Set<String> actions = new HashSet<>(nextReevaluationActiveActions.values());
            for (String action : actions) {
                SaveRequestEvent.Action knownAction = nameToAction.get(action);
                if (knownAction == null) {
                    continue;
                }

                // This makes sure every registered action's global binding exists in the state,
                // null if it was absent. An existing value is not overwritten.
                if (!state.containsKey(knownAction.getId())) {
                    state.put(knownAction.getId(), Type.NULL.valueOf(null));
                }
            }

            // Cleared after writing so that the next evaluation starts empty.
            nextReevaluationActiveActions.clear();
        }

        if (nextReevaluationActiveValidationGroups.isEmpty()) {
            state.put(CT_VALIDATION_GROUPS, NULL);
        } else {
            String asJson = toJson(nextReevaluationActiveValidationGroups);
            state.put(CT_VALIDATION_GROUPS, Type.STRING.valueOf(asJson));

            nextReevaluationActiveValidationGroups.clear();
        }

        if (nextReevaluationInactiveButtons.isEmpty()) {
            state.put(CT_INACTIVE_BUTTONS, NULL);
        } else {
            String asJson = toJson(nextReevaluationInactiveButtons);
            state.put(CT_INACTIVE_BUTTONS, Type.STRING.valueOf(asJson));

            nextReevaluationInactiveButtons.clear();
        }
    }

    /**
     * A path missing from the previous state gets only the default group.
     */
    final Set<String> getActiveValidationGroups(String saveIntoEvalPath) {
        Set<String> validationGroups = activeValidationGroups.get(saveIntoEvalPath);
        if (validationGroups == null) {
            return Collections.singleton(DEFAULT_VALIDATION_GROUP);
        }
        return validationGroups;
    }

    /**
     * Uses the action recorded in the previous state, not the actions registered during the
     * current evaluation.
     */
    final SaveRequestEvent.Action getActiveAction(String saveIntoEvalPath) {
        String allowedAction = activeActions.get(saveIntoEvalPath);
        return nameToAction.get(allowedAction);
    }

    final boolean isInactiveButton(String saveIntoEvalPath) {
        return inactiveButtons.contains(saveIntoEvalPath);
    }

    /**
     * Reads the save-into evaluation path to action name mapping stored in the UI State.
     *
     * @param state
     *            current UI State
     * @return the mapping, empty if the state holds no actions
     */
    @SuppressWarnings("unchecked")
    final Map<String, String> getEvalPathToActiveActionName(AppianBindings state) {
        // Parses the state directly and leaves this instance's fields untouched.
        Map<String, String> actions = new HashMap<>();

        Value<String> actionsAsJson = (Value<String>) state.get(CT_ACTIONS);
        if (!Value.isNull(actionsAsJson)) {
            Map<String, String> evalPathToActionName = fromJson(actionsAsJson.getValue(), HashMap.class);
            actions.putAll(evalPathToActionName);
        }

        return actions;
    }

}
