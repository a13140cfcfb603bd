/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

import java.util.EnumMap;
import java.util.Map;

public class CurrentImpressionCollection {
  private final Map<Feature, Integer> impressions = new EnumMap<Feature, Integer>(Feature.class);

  public void setCurrentImpression(Feature feature, int impression) {
    impressions.put(feature, impression);
  }

  /** Null for a feature that was never set. */
  public Integer getCurrentImpression(Feature feature) {
    return impressions.get(feature);
  }
}
