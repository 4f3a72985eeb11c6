package com.torneno.sail;

import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Records {@link ExternalSideEffect}s as they execute along with how long they take
 */
public class ExternalSideEffectRecorder implements ExternalSideEffectListener {
  
  /**
   * The list of side effect metrics for this request.
   */
  private final List<ExternalSideEffect> externalSideEffectList = Lists.newArrayList();
  
  /**
   * Timer used for tracking side effect timings.
   */
  Stopwatch timer = Stopwatch.createUnstarted();

  /* (non-Javadoc)
   * @see ExternalSideEffectListener#onExternalSideEffectSuccess
   */
  public void onExternalSideEffectSuccess(ExternalSideEffect externalSideEffect) {
    // The timing is the time elapsed since the matching start. The reset zeroes and stops the
    // timer so the next start begins from zero.
    externalSideEffect.setTiming(timer.elapsed(TimeUnit.MILLISECONDS));
    timer.reset();
    externalSideEffectList.add(externalSideEffect);
  }
  
  /**
   * @return externalSideEffectList a list of all side effects
   * that have been executed in this request.
   */
  public List<ExternalSideEffect> getExternalSideEffectList() {
    // This returns the live list, not a copy.
    return externalSideEffectList;
  }
  
  /* (non-Javadoc)
   * @see ExternalSideEffectListener#onExternalSideEffectFailure
   */
  public void onExternalSideEffectFailure(ExternalSideEffect ese) {
    // Failures are timed and recorded the same way as successes.
    ese.setTiming(timer.elapsed(TimeUnit.MILLISECONDS));
    timer.reset();
    externalSideEffectList.add(ese);
  }

  /* (non-Javadoc)
   * @see ExternalSideEffectListener#onExternalSideEffectStart
   */
  public void onExternalSideEffectStart() {
    // Starting a running Guava Stopwatch throws IllegalStateException, so each start needs a
    // success or failure call before the next one.
    timer.start();    
  }
}
