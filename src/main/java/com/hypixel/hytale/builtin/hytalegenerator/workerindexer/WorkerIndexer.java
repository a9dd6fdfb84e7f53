/*
 * Holds no state. The private constructor prevents instances, and Id wraps a worker's index as a
 * value.
 */
package com.hypixel.hytale.builtin.hytalegenerator.workerindexer;

/**
 * Numbers the generator's worker threads, so per-worker state can be kept in arrays.
 */
public final class WorkerIndexer {
   private WorkerIndexer() {
   }

   /**
    * The index of one worker.
    */
   public record Id(int index) {
   }
}
