/*
 * Estimates the main line direction of the graph edges that meet at the context's node. Unit edge
 * directions are summed as outer products into a symmetric 3x3 scatter matrix. Its dominant
 * eigenvector is found by repeated squaring followed by power iteration, and it is kept only if it
 * accounts for enough of the matrix's trace. The default provider answers when there is no node,
 * no usable edge, or no dominant axis. The sign of the result is fixed so that opposite edges
 * yield the same vector.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import com.hypixel.hytale.builtin.hytalegenerator.VectorUtil;
import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class GraphEdgesTangentVectorProvider extends VectorProvider {
   /**
    * Tuning values: the threshold for a zero-length edge, the number of matrix squarings, the
    * number of power-iteration steps, and the share of the trace the chosen axis must reach.
    */
   private static final double EPSILON_SQUARED = 1.0E-12;
   private static final int SQUARING_COUNT = 3;
   private static final int POWER_ITERATIONS = 16;
   private static final double MIN_DOMINANCE = 0.51;
   @Nonnull
   private final VectorProvider defaultVector;
   @Nonnull
   private final Vector3d rEdgeDirection;
   /**
    * rScatter keeps the summed matrix unchanged for the final Rayleigh quotient, while
    * rScatterPower is the working copy that gets squared.
    */
   @Nonnull
   private final Scatter rScatter;
   @Nonnull
   private final Scatter rScatterPower;

   public GraphEdgesTangentVectorProvider(@Nonnull VectorProvider defaultVector) {
      this.defaultVector = defaultVector;
      this.rEdgeDirection = new Vector3d();
      this.rScatter = new Scatter();
      this.rScatterPower = new Scatter();
   }

   @Override
   public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
      GraphSpace.Node graphNode = context.graphNode;
      if (graphNode == null) {
         this.defaultVector.evaluate(context, dest);
      } else {
         this.rScatter.zero();

         for (GraphSpace.Edge edge : graphNode.edges()) {
            // Each edge gives the direction from this node to its other end. Edges whose ends
            // coincide cannot be normalized and are skipped.
            this.rEdgeDirection.set(edge.otherNode(graphNode).position()).sub(graphNode.position());
            if (!VectorUtil.isNearlyZero(this.rEdgeDirection, 1.0E-12)) {
               this.rEdgeDirection.normalize();
               // Each added direction has unit length and so adds 1 to the trace, which makes the
               // trace equal to the number of usable edges.
               this.rScatter.addOuterProduct(this.rEdgeDirection.x, this.rEdgeDirection.y, this.rEdgeDirection.z);
            }
         }

         double edgeCount = this.rScatter.trace();
         // The trace is zero only when no edge was added.
         if (edgeCount == 0.0) {
            this.defaultVector.evaluate(context, dest);
         } else {
            // Power iteration on the squared scatter matrix to find its dominant eigenvector
            this.rScatterPower.set(this.rScatter);

            // Three squarings raise the matrix to its 8th power and widen the gap between its
            // eigenvalues. Example: eigenvalues 2 and 1 become 256 and 1. Each squaring also
            // rescales the entries so they stay bounded.
            for (int i = 0; i < 3; i++) {
               this.rScatterPower.square();
            }

            // The iteration starts from the largest column of the powered matrix, which already
            // leans toward the dominant axis.
            this.rScatterPower.largestColumn(dest);
            dest.normalize();

            // Sixteen more products with S^8 amount to applying S^128 in total.
            for (int i = 0; i < 16; i++) {
               this.rScatterPower.transform(dest);
               dest.normalize();
            }

            // With a unit vector, the quotient equals the sum of the squared cosines between each
            // edge and dest. Example: edges +x, -x and +y give trace 3 and an x-axis score of 2,
            // which passes the 1.53 threshold. Edges +x and +y score 1 for every axis in their
            // plane, which is below 1.02, so the default provider is used.
            double alignment = this.rScatter.rayleighQuotient(dest);
            if (alignment < edgeCount * 0.51) {
               this.defaultVector.evaluate(context, dest);
            } else {
               convertVectorToLine(dest);
            }
         }
      }
   }

   private static void convertVectorToLine(@Nonnull Vector3d vec) {
      // Negates the vector when its largest-magnitude component is negative. Example: (-0.8, 0.6,
      // 0) becomes (0.8, -0.6, 0).
      if (pointsAlongNegativeLineDirection(vec)) {
         vec.negate();
      }

      vec.normalize();
   }

   private static boolean pointsAlongNegativeLineDirection(@Nonnull Vector3d vec) {
      double absX = Math.abs(vec.x);
      double absY = Math.abs(vec.y);
      double absZ = Math.abs(vec.z);
      // On ties, x wins over y and y wins over z, so the choice is deterministic.
      if (absX >= absY && absX >= absZ) {
         return vec.x < 0.0;
      } else if (absY >= absZ) {
         return vec.y < 0.0;
      } else {
         return vec.z < 0.0;
      }
   }

   /**
    * A symmetric 3x3 matrix stored as the six entries of its upper triangle.
    */
   private static final class Scatter {
      private double xx;
      private double xy;
      private double xz;
      private double yy;
      private double yz;
      private double zz;

      private void zero() {
         this.xx = 0.0;
         this.xy = 0.0;
         this.xz = 0.0;
         this.yy = 0.0;
         this.yz = 0.0;
         this.zz = 0.0;
      }

      private void set(@Nonnull Scatter other) {
         this.xx = other.xx;
         this.xy = other.xy;
         this.xz = other.xz;
         this.yy = other.yy;
         this.yz = other.yz;
         this.zz = other.zz;
      }

      private double trace() {
         return this.xx + this.yy + this.zz;
      }

      private void addOuterProduct(double x, double y, double z) {
         this.xx += x * x;
         this.xy += x * y;
         this.xz += x * z;
         this.yy += y * y;
         this.yz += y * z;
         this.zz += z * z;
      }

      /**
       * Multiplies S by S using symmetry, then divides by the trace of the result. That trace is
       * the sum of the squared eigenvalues, which is positive whenever the matrix is nonzero.
       */
      private void square() {
         double newXx = this.xx * this.xx + this.xy * this.xy + this.xz * this.xz;
         double newXy = this.xx * this.xy + this.xy * this.yy + this.xz * this.yz;
         double newXz = this.xx * this.xz + this.xy * this.yz + this.xz * this.zz;
         double newYy = this.xy * this.xy + this.yy * this.yy + this.yz * this.yz;
         double newYz = this.xy * this.xz + this.yy * this.yz + this.yz * this.zz;
         double newZz = this.xz * this.xz + this.yz * this.yz + this.zz * this.zz;
         double inv = 1.0 / (newXx + newYy + newZz);
         this.xx = newXx * inv;
         this.xy = newXy * inv;
         this.xz = newXz * inv;
         this.yy = newYy * inv;
         this.yz = newYz * inv;
         this.zz = newZz * inv;
      }

      /**
       * All three products are computed before set, so none of the inputs is overwritten partway
       * through.
       */
      private void transform(@Nonnull Vector3d vec) {
         double x = this.xx * vec.x + this.xy * vec.y + this.xz * vec.z;
         double y = this.xy * vec.x + this.yy * vec.y + this.yz * vec.z;
         double z = this.xz * vec.x + this.yz * vec.y + this.zz * vec.z;
         vec.set(x, y, z);
      }

      private double rayleighQuotient(@Nonnull Vector3d vec) {
         // Computes vᵀSv. The off-diagonal terms are doubled because each one appears twice in the
         // full matrix.
         return this.xx * vec.x * vec.x + this.yy * vec.y * vec.y + this.zz * vec.z * vec.z + 2.0 * (this.xy * vec.x * vec.y + this.xz * vec.x * vec.z + this.yz * vec.y * vec.z);
      }

      /**
       * Chooses the column with the largest squared norm. On ties, earlier columns win.
       */
      private void largestColumn(@Nonnull Vector3d dest) {
         double column0 = this.xx * this.xx + this.xy * this.xy + this.xz * this.xz;
         double column1 = this.xy * this.xy + this.yy * this.yy + this.yz * this.yz;
         double column2 = this.xz * this.xz + this.yz * this.yz + this.zz * this.zz;
         if (column0 >= column1 && column0 >= column2) {
            dest.set(this.xx, this.xy, this.xz);
         } else if (column1 >= column2) {
            dest.set(this.xy, this.yy, this.yz);
         } else {
            dest.set(this.xz, this.yz, this.zz);
         }
      }
   }
}
