/*
 * Contract for behaviour run on graph nodes. run receives the graph, one node and the pass index.
 * The other methods report how far the action can reach, and hand every Content it might attach to
 * the collector.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph.nodeactions;

import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Behaviour applied to one node per pass; the range getters describe how far its effects can
 * reach.
 */
public abstract class NodeAction {
   public abstract void run(@Nonnull GraphSpace graphSpace, @Nonnull GraphSpace.Node node, int passIndex);

   /**
    * Takes the longest current connection, so the reported reach can depend on edge length.
    */
   public abstract double getInteractionRange(double longestConnection);

   public abstract double getLongestCreatedEdgeLength();

   public abstract double getCausalRangeIncrement();

   public abstract void viewAllPossibleContent(@Nonnull Consumer<GraphSpace.Content> collector);
}
