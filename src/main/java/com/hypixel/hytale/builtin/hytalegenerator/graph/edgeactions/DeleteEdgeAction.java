/*
 * Schedules the visited edge for deletion in its graph space once per pass; deleting reaches no
 * other content and creates no edges, so all three ranges are zero.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph.edgeactions;

import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class DeleteEdgeAction extends EdgeAction {
   @Override
   public void run(@Nonnull GraphSpace g, @Nonnull GraphSpace.Edge e, int passIndex) {
      // A stamp equal to this pass means the edge was already scheduled.
      if (e.getActionStamp() == passIndex) {
         return;
      }

      e.setActionStamp(passIndex);
      g.scheduleEdgeDeletion(e);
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
