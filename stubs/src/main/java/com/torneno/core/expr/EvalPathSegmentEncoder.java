// Stand-in for the platform's class: codes the segments of eval paths.
package com.torneno.core.expr;

public interface EvalPathSegmentEncoder {
  /** The code of a segment, or null when the segment has none. */
  String encodeEvalPathSegment(String segment);
}
