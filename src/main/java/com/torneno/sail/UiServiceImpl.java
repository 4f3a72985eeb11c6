/*
 * Re-evaluates a UiConfigLike as a post-processed TypedValue or as a raw Value record. Both paths
 * wrap the work in reevaluation metrics keyed by the source's encryption salt and in the source's
 * onInit/onEnd calls. Each path builds a fresh evaluator per attempt. On FallbackToFullEvaluation,
 * the source is switched to full evaluation and the work is retried once. Legacy forms go to the
 * legacy form service on the TypedValue path and are refused on the Value path, which also refuses
 * sources that need column formatting.
 */
package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.forms.LegacyFormService;
import com.torneno.process.runtime.forms.CanonicalForm;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.uidesigner.StartFormUiSource;
import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;

public class UiServiceImpl implements UiService<TypedValue> {

  private static final Logger LOG = Logger.getLogger(UiServiceImpl.class);
  private final ServiceContextProvider serviceContextProvider;
  private final TypeService ts;
  private final LegacyFormService legacyFormService;
  private final UiStateSerializerFactory uiStateFactory;
  private final TransactionalEvaluator transactionalEvaluator;

  public UiServiceImpl(ServiceContextProvider serviceContextProvider, TypeService ts, LegacyFormService legacyFormService,
      UiStateSerializerFactory uiStateFactory, TransactionalEvaluator transactionalEvaluator) {
    this.serviceContextProvider = serviceContextProvider;
    this.ts = ts;
    this.legacyFormService = legacyFormService;
    this.uiStateFactory = uiStateFactory;
    this.transactionalEvaluator = transactionalEvaluator;
  }

  @Override
  public TypedValue reevaluateUi(UiSource uiSource, UiConfigLike uiConfig) {
    // A null source fails here, before metrics start, so the finally block never runs for it.
    Preconditions.checkNotNull(uiSource);

    // The salt is captured once and reused in finally, so the start and end metrics use the same
    // key.
    String encryptionSalt = uiSource.getEncryptionSalt();
    ReevaluationMetrics.onReevaluationStart(encryptionSalt);
    try {
      // onInit is inside the try, so onEnd and the end metric still run if it throws.
      uiSource.onInit();

      // Handle legacy forms separately
      if (uiSource.isTempoOrLegacyForm()) {
        return evaluateLegacyForm(uiSource, uiConfig);
      }

      // Only one retry is made: a second FallbackToFullEvaluation from the retry reaches the
      // caller, with the finally block still running.
      try {
        return reevaluateUi0(uiSource, uiConfig);
      } catch (FallbackToFullEvaluation e) {
        uiSource.fallbackToFullEvaluation();
        return reevaluateUi0(uiSource, uiConfig);
      }
    } finally {
      uiSource.onEnd();
      ReevaluationMetrics.onReevaluationEnd(encryptionSalt);
    }
  }

  private TypedValue reevaluateUi0(UiSource uiSource, UiConfigLike uiConfig) {
    // A new evaluator per attempt means the retry after fallbackToFullEvaluation does not reuse
    // the first attempt's evaluator.
    ValueUiEvaluator delegate =
        UiEvaluator.createUiEvaluator(uiSource, transactionalEvaluator, uiStateFactory, serviceContextProvider, ts);
    // Wrapping adds the TypedValue conversion and the ui and column-collapsing post-processing.
    TvUiEvaluator uiEvaluator = new TvUiEvaluator(delegate);
    return uiEvaluator.eval(uiConfig);
  }

  @Override
  public Value<Record> reevaluateUiAsValue(UiSource uiSource, UiConfigLike uiConfig) throws DismissalEvent {
    Preconditions.checkNotNull(uiSource);

    String encryptionSalt = uiSource.getEncryptionSalt();
    ReevaluationMetrics.onReevaluationStart(encryptionSalt);
    try {
      uiSource.onInit();

      if (uiSource.isTempoOrLegacyForm()) {
        throw new UnsupportedOperationException("Form Designer's forms or other legacy forms are not supported");
      }

      FormFormats formFormat = uiSource.getFormFormats();
      // Rejected up front because this path has no formatting step. Formats whose
      // requiresFormatting is false are accepted.
      if (formFormat != null && formFormat.requiresFormatting()) {
        throw new UnsupportedOperationException("Column-collapsing is not supported for Value-based evaluation");
      }

      try {
        return reevaluateUiAsValue0(uiSource, uiConfig);
      } catch (FallbackToFullEvaluation e) {
        uiSource.fallbackToFullEvaluation();
        return reevaluateUiAsValue0(uiSource, uiConfig);
      }
    } finally {
      uiSource.onEnd();
      ReevaluationMetrics.onReevaluationEnd(encryptionSalt);
    }
  }

  private Value<Record> reevaluateUiAsValue0(UiSource uiSource, UiConfigLike uiConfig) {
    ValueUiEvaluator uiEvaluator =
        UiEvaluator.createUiEvaluator(uiSource, transactionalEvaluator, uiStateFactory, serviceContextProvider, ts);
    return uiEvaluator.eval(uiConfig);
  }

  private TypedValue evaluateLegacyForm(UiSource uiSource, UiConfigLike uiConfig) {
    try {
      // Legacy sources must be StartFormUiSource instances; any other type fails this cast.
      CanonicalForm form = legacyFormService.getLegacyStartForm((StartFormUiSource) uiSource, uiConfig);
      return new TypedValue(AppianTypeLong.DEFERRED, form);
    } catch (AppianException e) {
      LOG.error("Could not generate legacy form", e);
      throw new AppianRuntimeException(e);
    }
  }
}
