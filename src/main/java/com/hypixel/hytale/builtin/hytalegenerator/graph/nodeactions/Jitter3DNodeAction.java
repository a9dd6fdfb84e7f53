/*
 * Moves each node at most once per pass to a random point up to magnitude away from its old
 * position, seeding the random generator from that position through the field. The new point is
 * only scheduled on the graph space, not applied.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph.nodeactions;

import com.hypixel.hytale.builtin.hytalegenerator.VectorUtil;
import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;
import com.hypixel.hytale.builtin.hytalegenerator.rng.RngField;
import com.hypixel.hytale.math.util.FastRandom;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Jitter3DNodeAction extends NodeAction {
   private final double magnitude;
   @Nonnull
   private final RngField rngField;
   @Nonnull
   private final FastRandom random;
   /**
    * Scratch vector reused across calls; run copies it before scheduling because the next call
    * overwrites it.
    */
   @Nonnull
   private final Vector3d rNewPosition;

   public Jitter3DNodeAction(double magnitude, int seed) {
      assert magnitude >= 0.0;

      this.magnitude = magnitude;
      this.rngField = new RngField(seed);
      this.random = new FastRandom();
      this.rNewPosition = new Vector3d();
   }

   @Override
   public void run(@Nonnull GraphSpace g, @Nonnull GraphSpace.Node n, int passIndex) {
      if (n.getActionStamp() == passIndex) {
         return;
      }

      n.setActionStamp(passIndex);
      Vector3dc oldPosition = n.position();
      this.random.setSeed(this.rngField.get(oldPosition));
      // Taking the cube root pushes radii outward: a draw of 0.125 yields half the magnitude.
      double radius = this.magnitude * Math.cbrt(this.random.nextDouble());
      VectorUtil.randomize(this.random, this.rNewPosition);
      this.rNewPosition.normalize(radius);
      this.rNewPosition.add(oldPosition);
      g.scheduleMoveNode(n, new Vector3d(this.rNewPosition));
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
      // A node can end up at most magnitude away, so causal reach grows by that much.
      return this.magnitude;
   }

   @Override
   public void viewAllPossibleContent(@Nonnull Consumer<GraphSpace.Content> collector) {
   }
}
