/*
 * Checks that edge and node actions only schedule changes on the GraphSpace and that
 * applyScheduledChanges carries them out.
 */
package com.hypixel.hytale.builtin.hytalegenerator.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.hytalegenerator.graph.edgeactions.DeleteEdgeAction;
import com.hypixel.hytale.builtin.hytalegenerator.graph.nodeactions.Jitter3DNodeAction;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class GraphActionsTest {
   @Test
   void actionsOnlyScheduleAndEachRunsOncePerPass() {
      GraphSpace graph = new GraphSpace();
      GraphSpace.Node a = new GraphSpace.Node(new Vector3d(0, 0, 0));
      GraphSpace.Node b = new GraphSpace.Node(new Vector3d(10, 0, 0));
      GraphSpace.Edge edge = graph.connect(a, b);
      new DeleteEdgeAction().run(graph, edge, 0);
      Jitter3DNodeAction jitter = new Jitter3DNodeAction(2.0, 7);
      jitter.run(graph, a, 0);
      // The jitter is scheduled twice for the same node within one pass.
      jitter.run(graph, a, 0);
      // Nothing changes until the scheduled changes are applied.
      assertEquals(1, a.edges().size());
      assertEquals(new Vector3d(), a.position());
      graph.applyScheduledChanges();
      assertTrue(a.edges().isEmpty() && b.edges().isEmpty());
      Vector3d moved = new Vector3d(a.position());
      assertNotEquals(new Vector3d(), moved);
      // Node a started at the origin, so its length equals the offset, which the jitter's 2.0
      // bounds.
      assertTrue(moved.length() <= 2.0);
      // The offset depends only on the seed and the old position.
      GraphSpace.Node c = new GraphSpace.Node(new Vector3d(0, 0, 0));
      new Jitter3DNodeAction(2.0, 7).run(graph, c, 0);
      graph.applyScheduledChanges();
      // Node c gets one jitter from the same seed and start, so this equality shows that a was
      // moved only once despite two runs.
      assertEquals(moved, c.position());
   }
}
