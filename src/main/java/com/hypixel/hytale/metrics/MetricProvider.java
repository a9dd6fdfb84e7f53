/*
 * Single-method interface; MetricsRegistry nests a provider's result as a sub-document.
 */
package com.hypixel.hytale.metrics;

import javax.annotation.Nonnull;

/**
 * Something that reports its current metrics.
 */
public interface MetricProvider {
   @Nonnull
   MetricResults toMetricResults();
}
