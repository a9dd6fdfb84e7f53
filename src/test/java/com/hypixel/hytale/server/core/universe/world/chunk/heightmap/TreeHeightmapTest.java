/*
 * Drives a TreeHeightmap with single-block sections and reads tops through a HeightmapColumn and
 * the tree's own queries. A top's height is section index times 32 plus the block's local y. The
 * second test drains the tree's dirty nodes into maps and round-trips the tree through its CODEC.
 * It then checks that the decoded copy, which has no skeleton loaded, resolves the same tops by
 * fetching nodes from those maps. Resolving follows a fixed order: tryBeginResolve,
 * drainPendingResolves, resolveColumn for each column, then endResolveIfDrained.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/**
 * The tree heightmap follows block changes, and a copy that knows only its stored nodes finds the same tops.
 */
class TreeHeightmapTest {
   /** Air (0) is empty, every other id collides and is opaque. */
   private static final IntUnaryOperator SOLID = id -> id == 0 ? 0 : HeightmapColumn.CLASS_COLLIDES | HeightmapColumn.CLASS_OPAQUE;

   /**
    * Blocks are indexed y << 10 | z << 5 | x, so (4, 3, 7) sits at 3 * 1024 + 7 * 32 + 4 = 3300.
    * Every other entry stays air.
    */
   private static BlockSection sectionWith(int x, int y, int z) {
      int[] blocks = new int[BlockSection.VOLUME];
      blocks[y << 10 | z << 5 | x] = 1;
      return new BlockSection(blocks, null, null);
   }

   @Test
   void topFollowsBlockChanges() {
      TreeHeightmap tree = new TreeHeightmap();
      HeightmapColumn column = new HeightmapColumn(tree);
      // A block at local y 3 in section 1 gives the top 1 * 32 + 3 = 35 for column (4, 7); column
      // (5, 7) has no block and no height.
      tree.onSectionGenerated(1, sectionWith(4, 3, 7), SOLID);
      assertEquals(35, column.getHeight(4, 7));
      assertEquals(HeightmapColumn.NO_HEIGHT, column.getHeight(5, 7));
      // Changed columns are a bitset indexed z * 32 + x, here 228, and reading it clears it for
      // the next check.
      assertTrue(column.getAndClearChangedColumns().get(7 * 32 + 4));

      WorldChunk chunk = new WorldChunk();
      // The returned long packs the old and new top of the column. A block at y 70 raises 35 to
      // 70, and the chunk is marked for saving.
      long tops = tree.onBlockChanged(2, 4, 70, 7, true, true, chunk);
      assertEquals(35, HeightmapColumn.oldTop(tops));
      assertEquals(70, HeightmapColumn.newTop(tops));
      assertEquals(70, column.getHeight(4, 7));
      assertEquals(70, tree.getCollisionHeight(4, 7));
      assertTrue(chunk.needsSaving());

      // Clearing y 70 brings the top back to 35. The floor searched from 69 finds it, and nothing
      // lies above 35 within 100 blocks.
      tree.onBlockChanged(2, 4, 70, 7, false, false, chunk);
      assertEquals(35, column.getHeight(4, 7));
      assertEquals(35, tree.getFloor(4, 69, 7, 100));
      assertEquals(HeightmapColumn.NO_HEIGHT, tree.getCeiling(4, 35, 7, 100));
      assertTrue(column.getAndClearChangedColumns().get(7 * 32 + 4));
   }

   @Test
   void storedNodesResolveTheSameTops() {
      TreeHeightmap tree = new TreeHeightmap();
      tree.onSectionGenerated(-2, sectionWith(1, 30, 2), SOLID);
      tree.onSectionGenerated(3, sectionWith(1, 5, 2), SOLID);
      tree.onSectionGenerated(3, sectionWith(9, 9, 9), SOLID);
      // Section 3 local y 9 gives 3 * 32 + 9 = 105.
      assertEquals(3 * 32 + 9, tree.getHeight(9, 9));
      // Section 3 was regenerated without the block of (1, 2), so that column falls back to section -2.
      assertEquals(-2 * 32 + 30, tree.getHeight(1, 2));
      // drainDirty hands out the changed nodes and clears them, so a second call returns an empty
      // list.
      List<TreeHeightmap.DrainedNode> drained = tree.drainDirty();
      assertFalse(drained.isEmpty());
      assertTrue(tree.drainDirty().isEmpty());
      Map<Integer, long[]> leaves = new HashMap<>();
      Map<Long, TreeHeightmap.InternalData> nodes = new HashMap<>();
      for (TreeHeightmap.DrainedNode node : drained) {
         if (node.leaf) {
            leaves.put(node.slabY, node.packed);
         } else {
            assertTrue(TreeHeightmap.isValidInternalKey(node.depth, node.prefix, true));
            // Keys put depth in the high 32 bits and the prefix, masked as unsigned, in the low
            // bits. Without the mask a negative prefix would sign-extend over the depth.
            nodes.put((long)node.depth << 32 | node.prefix & 0xFFFFFFFFL, new TreeHeightmap.InternalData(node.depth, node.prefix, node.childMask, node.sectionMask));
         }
      }

      // Answers node fetches from the drained maps, with the same key layout, and null for any
      // node that was never drained.
      TreeHeightmap.NodeLoader loader = new TreeHeightmap.NodeLoader() {
         @Override
         public TreeHeightmap.InternalData fetchInternal(int depth, int prefix) {
            return nodes.get((long)depth << 32 | prefix & 0xFFFFFFFFL);
         }

         @Override
         public long[] fetchLeaf(int slabY) {
            return leaves.get(slabY);
         }
      };
      BsonDocument stored = TreeHeightmap.CODEC.encode(tree, new ExtraInfo());
      TreeHeightmap loaded = TreeHeightmap.CODEC.decode(stored, new ExtraInfo());
      // The decoded tree holds no node skeleton yet, so tops must come through the loader.
      assertFalse(loaded.isSkeletonLoaded());
      // Loading a lower section alone cannot tell the top: the column waits for a resolve.
      loaded.onSectionLoaded(-2, sectionWith(1, 30, 2), SOLID);
      // A resolve must be begun before pending columns are drained and resolved, and it ends only
      // once none are left.
      assertTrue(loaded.tryBeginResolve());
      int[] pending = loaded.drainPendingResolves();
      assertTrue(pending.length > 0);
      assertEquals(3 * 32 + 9, loaded.resolveColumn(9, 9, loader));
      assertEquals(-2 * 32 + 30, loaded.resolveColumn(1, 2, loader));
      assertTrue(loaded.endResolveIfDrained());
   }
}
