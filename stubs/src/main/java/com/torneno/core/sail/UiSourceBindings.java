// Stand-in for the platform's class: the ids of the bindings a UI source keeps.
package com.torneno.core.sail;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public final class UiSourceBindings {
  private static final Domain ENV = Domain.getDomain("env");

  public static final Id ENV_CAPTURE_SUBMISSION_LOCATION = new Id(ENV, "captureSubmissionLocation");
  public static final Id ENV_CLIENT = new Id(ENV, "client");
  public static final Id ENV_CLIENT_FEATURES = new Id(ENV, "clientFeatures");
  public static final Id ENV_CLIENT_FORMFORMAT = new Id(ENV, "clientFormformat");
  public static final Id ENV_CLIENT_FORM_FACTOR = new Id(ENV, "clientFormFactor");
  public static final Id ENV_CLIENT_LOCALE = new Id(ENV, "clientLocale");
  public static final Id ENV_CLIENT_MODE = new Id(ENV, "clientMode");
  public static final Id ENV_CLIENT_STATEFUL = new Id(ENV, "clientStateful");
  public static final Id ENV_CLIENT_STATE_METADATA = new Id(ENV, "clientStateMetadata");
  public static final Id ENV_CLIENT_USERAGENT = new Id(ENV, "clientUseragent");
  public static final Id ENV_CONTEXT_CACHE_KEY = new Id(ENV, "contextCacheKey");
  public static final Id ENV_IN_RECORD_ACTION_DIALOG = new Id(ENV, "inRecordActionDialog");
  public static final Id ENV_SUBMISSION_LOCATION = new Id(ENV, "submissionLocation");
  public static final Id ENV_UI_OFFLINE_ENABLED = new Id(ENV, "uiOfflineEnabled");
  public static final Id ENV_URI_INFO = new Id(ENV, "uriInfo");
  public static final Id EVAL_START_TIME = new Id(Domain.FLOW, "evalStartTime");
  public static final Id FLOW_ACTIVE_REQUIREDNESS = new Id(Domain.FLOW, "activeRequiredness");
  public static final Id FLOW_ASYNC_EVENT_STREAMS = new Id(Domain.FLOW, "asyncEventStreams");
  public static final Id FLOW_BANNER_TEXT = new Id(Domain.FLOW, "bannerText");
  public static final Id FLOW_COMPONENT_PATH_TO_EXPAND = new Id(Domain.FLOW, "componentPathToExpand");
  public static final Id FLOW_DIALOGS = new Id(Domain.FLOW, "dialogs");
  public static final Id FLOW_DIALOG_CLOSED_IDS = new Id(Domain.FLOW, "dialogClosedIds");
  public static final Id FLOW_DIALOG_DUMMY_STATE = new Id(Domain.FLOW, "dialogDummyState");
  public static final Id FLOW_DIALOG_IDS = new Id(Domain.FLOW, "dialogIds");
  public static final Id FLOW_DIALOG_SAVE_REQUESTS = new Id(Domain.FLOW, "dialogSaveRequests");
  public static final Id FLOW_DIRTY_FLAG = new Id(Domain.FLOW, "dirty");
  public static final Id FLOW_DISABLE_VALIDATION = new Id(Domain.FLOW, "disableValidation");
  public static final Id FLOW_DYNAMIC_PARALLEL_FAST = new Id(Domain.FLOW, "dynamicParallelFast");
  public static final Id FLOW_DYNAMIC_PARALLEL_SLOW = new Id(Domain.FLOW, "dynamicParallelSlow");
  public static final Id FLOW_ES_ID = new Id(Domain.FLOW, "esId");
  public static final Id FLOW_EVALUATION_EPOCH = new Id(Domain.FLOW, "evaluationEpoch");
  public static final Id FLOW_EVAL_PATH_SEGMENT_CODES = new Id(Domain.FLOW, "evalPathSegmentCodes");
  public static final Id FLOW_FORM_FACTORS = new Id(Domain.FLOW, "formFactors");
  public static final Id FLOW_FORM_FACTOR_REFRESH_COUNT = new Id(Domain.FLOW, "formFactorRefreshCount");
  public static final Id FLOW_IS_EVAL = new Id(Domain.FLOW, "isEval");
  public static final Id FLOW_IS_FIRST_EVAL = new Id(Domain.FLOW, "isFirstEval");
  public static final Id FLOW_LV_TIMER_ACTIVATED = new Id(Domain.FLOW, "lvTimerActivated");
  public static final Id FLOW_LV_TIMER_REQUESTED = new Id(Domain.FLOW, "lvTimerRequested");
  public static final Id FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT = new Id(Domain.FLOW, "previousAsyncEvalsInFlight");
  public static final Id FLOW_RECORDED_USER_UPDATES = new Id(Domain.FLOW, "recordedUserUpdates");
  public static final Id FLOW_REFRESH = new Id(Domain.FLOW, "refresh");
  public static final Id FLOW_REFRESH_AFTER_EXTERNAL_REACTION = new Id(Domain.FLOW, "refreshAfterExternalReaction");
  public static final Id FLOW_REFRESH_AFTER_RECORD_ACTION = new Id(Domain.FLOW, "refreshAfterRecordAction");
  public static final Id FLOW_REFRESH_AFTER_RECORD_SMART_SERVICE = new Id(Domain.FLOW, "refreshAfterRecordSmartService");
  public static final Id FLOW_SHOULD_RECORD_UPDATES = new Id(Domain.FLOW, "shouldRecordUpdates");
  public static final Id FLOW_TEST_COUNT = new Id(Domain.FLOW, "testCount");
  public static final Id FLOW_TIMERS = new Id(Domain.FLOW, "timers");
  public static final Id FLOW_UI_TRIGGERS = new Id(Domain.FLOW, "uiTriggers");
  public static final Id FLOW_UPLOADS = new Id(Domain.FLOW, "uploads");
  public static final Id FLOW_USER_FILTER_SET_DATA = new Id(Domain.FLOW, "userFilterSetData");
  public static final Id FLOW_VALIDATION_LIFE_CYCLE_ID = new Id(Domain.FLOW, "validationLifeCycleId");
  public static final Id SAVE_ERRORS = new Id(Domain.FLOW, "saveErrors");

  private UiSourceBindings() {
  }
}
