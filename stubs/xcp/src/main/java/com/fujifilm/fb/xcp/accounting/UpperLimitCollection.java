/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

import java.util.EnumMap;
import java.util.Map;

public class UpperLimitCollection {
  private final Map<Feature, Integer> limits = new EnumMap<Feature, Integer>(Feature.class);

  public void setUpperLimit(Feature feature, int limit) {
    limits.put(feature, limit);
  }

  /** Null for a feature that was never set. */
  public Integer getUpperLimit(Feature feature) {
    return limits.get(feature);
  }
}
