/*
 * Base for bufferbank containers: each carries a stage index that starts at -1 and reports its
 * memory use through MemInstrument.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

public abstract class Container implements MemInstrument {
   public final int INITIAL_STAGE_INDEX = -1;
   private int stageIndex = -1;

   public int getStageIndex() {
      return this.stageIndex;
   }

   public void setStageIndex(int stageIndex) {
      this.stageIndex = stageIndex;
   }
}
