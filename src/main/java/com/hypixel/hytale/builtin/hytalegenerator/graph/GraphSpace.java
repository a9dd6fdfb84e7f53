/*
 * Holds the graph. connect adds an edge to both end nodes' lists at once, while edge deletions and
 * node moves are queued and applied together by applyScheduledChanges. A pass runs its actions,
 * which schedule changes, then applies the queue once, which leaves the queue empty for the next
 * pass. Nodes and edges each carry an action stamp, starting at -1, that a pass can read and set.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Nodes at positions joined by undirected edges. Actions run during a pass only schedule their
 * changes, so every action of the pass sees the same graph; applyScheduledChanges applies them.
 */
public class GraphSpace {
   @Nonnull
   private final List<Edge> scheduledEdgeDeletions = new ArrayList<>();
   @Nonnull
   private final Map<Node, Vector3d> scheduledMoves = new LinkedHashMap<>();

   @Nonnull
   public Edge connect(@Nonnull Node a, @Nonnull Node b) {
      // Unlike deletions and moves, this takes effect at once, so an action later in the same pass
      // can see an edge made earlier in it.
      Edge edge = new Edge(a, b);
      a.edges.add(edge);
      b.edges.add(edge);
      return edge;
   }

   public void scheduleEdgeDeletion(@Nonnull Edge edge) {
      // Scheduling the same edge twice does no harm, because the second removal finds nothing to
      // remove.
      this.scheduledEdgeDeletions.add(edge);
   }

   /**
    * A later move of the same node in the same pass replaces the earlier one.
    */
   public void scheduleMoveNode(@Nonnull Node node, @Nonnull Vector3d newPosition) {
      // Node does not override equals, so the map keys on node identity, and the LinkedHashMap
      // applies moves in first-scheduled order. newPosition is kept by reference until it is
      // applied, so a caller that changes that vector before then changes the move.
      this.scheduledMoves.put(node, newPosition);
   }

   public void applyScheduledChanges() {
      for (Edge edge : this.scheduledEdgeDeletions) {
         // Removes the edge from both ends, since connect added it to both.
         edge.a.edges.remove(edge);
         edge.b.edges.remove(edge);
      }

      for (Map.Entry<Node, Vector3d> move : this.scheduledMoves.entrySet()) {
         // Copies into the node's own vector, so Vector3dc views handed out earlier show the new
         // position.
         move.getKey().position.set(move.getValue());
      }

      // Cleared after applying, so the next pass starts with an empty queue.
      this.scheduledEdgeDeletions.clear();
      this.scheduledMoves.clear();
   }

   /**
    * Something an action may attach to the graph.
    */
   public interface Content {
   }

   public static class Node {
      @Nonnull
      private final Vector3d position;
      @Nonnull
      private final List<Edge> edges = new ArrayList<>();
      // No pass has index -1, so a new node is handled by the first pass.
      private int actionStamp = -1;

      public Node(@Nonnull Vector3dc position) {
         // Copied, so later changes to the caller's vector do not move the node.
         this.position = new Vector3d(position);
      }

      @Nonnull
      public Vector3dc position() {
         // A read-only view of the live vector, so it shows moves applied later.
         return this.position;
      }

      @Nonnull
      public List<Edge> edges() {
         // Returns the live list itself, which connect and applyScheduledChanges change.
         return this.edges;
      }

      public int getActionStamp() {
         return this.actionStamp;
      }

      public void setActionStamp(int actionStamp) {
         this.actionStamp = actionStamp;
      }
   }

   public static class Edge {
      @Nonnull
      private final Node a;
      @Nonnull
      private final Node b;
      /**
       * Starts at -1, the same as a node's stamp.
       */
      private int actionStamp = -1;

      /**
       * Private, so edges come only from connect, which registers each one on both nodes.
       */
      private Edge(@Nonnull Node a, @Nonnull Node b) {
         this.a = a;
         this.b = b;
      }

      @Nonnull
      public Node otherNode(@Nonnull Node node) {
         // Compares by identity. Any node other than a returns a, so callers pass one of the two
         // ends.
         return node == this.a ? this.b : this.a;
      }

      public int getActionStamp() {
         return this.actionStamp;
      }

      public void setActionStamp(int actionStamp) {
         this.actionStamp = actionStamp;
      }
   }
}
