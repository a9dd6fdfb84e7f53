/*
 * No-op edge action: run leaves graph and edge untouched, every range is zero and no content is
 * reported.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph.edgeactions;

import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class EmptyEdgeAction extends EdgeAction {
   /**
    * One shared instance suffices since the class holds no state.
    */
   @Nonnull
   public static final EdgeAction INSTANCE = new EmptyEdgeAction();

   /**
    * The pass stamp is not checked, since nothing happens on a repeat.
    */
   @Override
   public void run(@Nonnull GraphSpace g, @Nonnull GraphSpace.Edge e, int passIndex) {
   }

   @Override
   public double getInteractionRange(double longestConnection) {
      return 0.0;
   }

   @Override
   public double getLongestCreatedEdgeLength() {
      return 0.0;
   }

   @Override
   public double getCausalRangeIncrement() {
      return 0.0;
   }

   @Override
   public void viewAllPossibleContent(@Nonnull Consumer<GraphSpace.Content> collector) {
   }
}
