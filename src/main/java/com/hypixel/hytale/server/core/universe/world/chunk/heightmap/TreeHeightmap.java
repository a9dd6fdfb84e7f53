/*
 * Keeps the column tops of a cubic chunk column in three layers: the tops array that getHeight and
 * serialization read, the packed leaves per slab, and tree nodes keyed by depth and prefix.
 * Section installs and block changes write leaves. setLeaf pushes every column's bit up the tree
 * through propagate, and computeTop walks down from the root to refill tops. Columns whose walk
 * needs absent data wait in pendingResolves until a resolve walks them again through a NodeLoader.
 * Saving drains dirty leaves and nodes, keeps drained leaves in flight, and then restores them on
 * failure or completes them on success.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Heightmap of a column of cubic sections. Each section height ("slab") has a leaf: the opacity top of each of its
 * 1024 columns, 6 bits each (0 none, else local y + 1), packed into 96 longs. Above the leaves sits a 16-ary tree over
 * the slab index: the node at depth d (0 to 7) covers the slabs sharing {@link #prefix}, and keeps a child mask (which
 * children exist) and, per column, a mask of the children holding an opaque block in that column. A column's top is
 * found by walking down through the highest marked children, so slabs that are not loaded can be read from storage
 * node by node ({@link #resolveColumn}). Changed leaves and nodes are dirty until a save drains them.
 * <p>
 * Collision heights, ceilings, floors and gaps come from the resident sections only. Every method is synchronized.
 */
public final class TreeHeightmap implements IHeightmap {
   /**
    * 32 by 32 columns; a column's index is z * 32 + x.
    */
   public static final int COLUMNS = 1024;
   /**
    * 1024 columns at 6 bits each is 6144 bits, exactly 96 longs.
    */
   public static final int LEAF_WORDS = 96;
   /**
    * Eight levels of 4 bits each cover all 32 bits of a slab index.
    */
   private static final int DEPTHS = 8;
   private static final int NO_HEIGHT = HeightmapColumn.NO_HEIGHT;
   /** Result of a walk that needs a leaf or node not in memory. */
   private static final int UNKNOWN = Integer.MAX_VALUE;
   @Nonnull
   public static final BuilderCodec<TreeHeightmap> CODEC = BuilderCodec.builder(TreeHeightmap.class, TreeHeightmap::new)
      .append(new KeyedCodec<>("Tops", Codec.INT_ARRAY), (o, v) -> {
         // An array of any other length is ignored, and the tops keep the NO_HEIGHT the
         // constructor set.
         if (v != null && v.length == COLUMNS) {
            System.arraycopy(v, 0, o.tops, 0, COLUMNS);
            // A decoded tree knows only its tops; its skeleton is read from storage afterwards.
            o.skeletonLoaded = false;
         }
      }, o -> o.tops.clone())
      .add()
      .build();
   private final int[] tops = new int[COLUMNS];
   /**
    * Predicted tops by column, or null. computeTop uses a prediction only while the slab it falls
    * in has no known leaf.
    */
   @Nullable
   private int[] predictions;
   /** Leaves known in memory: resident, fetched, or written since. */
   private final Int2ObjectOpenHashMap<long[]> leaves = new Int2ObjectOpenHashMap<>();
   /** Collision and opacity masks (one bit per local y) of the resident sections. */
   private final Int2ObjectOpenHashMap<int[]> collision = new Int2ObjectOpenHashMap<>();
   private final Int2ObjectOpenHashMap<int[]> opacity = new Int2ObjectOpenHashMap<>();
   /**
    * Keyed by key(depth, prefix).
    */
   private final Long2ObjectOpenHashMap<TreeHeightmap.Node> nodes = new Long2ObjectOpenHashMap<>();
   /**
    * While true, a node missing from memory means there is no data, not unknown data.
    */
   private boolean skeletonLoaded = true;
   /**
    * Slabs and node keys changed since the last drain; the next drainDirty takes them.
    */
   private final IntOpenHashSet dirtyLeaves = new IntOpenHashSet();
   private final LongOpenHashSet dirtyNodes = new LongOpenHashSet();
   /**
    * Leaves handed to a save that has not yet called completeDrain or restoreDirty; pruneSkeleton
    * keeps them.
    */
   private final IntOpenHashSet inFlightLeaves = new IntOpenHashSet();
   /**
    * Columns whose top could not be computed from memory alone.
    */
   private final IntOpenHashSet pendingResolves = new IntOpenHashSet();
   /**
    * Set by tryBeginResolve and cleared only by endResolveIfDrained or abortResolve, so at most
    * one resolve runs at a time.
    */
   private boolean resolving;
   /**
    * Two sets swapped by getAndClearChangedColumns, so the set handed out stays untouched until
    * the next call.
    */
   private BitSet changedColumns = new BitSet(COLUMNS);
   private BitSet changedColumnsSwap = new BitSet(COLUMNS);
   /**
    * Lowest and highest section index touched by top moves from installs; MAX_VALUE and MIN_VALUE
    * mean none yet.
    */
   private int moveFrom = Integer.MAX_VALUE;
   private int moveTo = Integer.MIN_VALUE;
   private boolean moveToOrFromEmpty;

   public TreeHeightmap() {
      Arrays.fill(this.tops, NO_HEIGHT);
   }

   // ---- layout ----

   /**
    * Depth 0 is the single root (prefix 0); depth d covers the slabs whose top 4 * d bits match.
    */
   static int prefix(int slabY, int depth) {
      // Example: slabY 0x12345678 gives prefix 0x12 at depth 2 and 0x1234567 at depth 7. The
      // arithmetic shift keeps the prefixes of negative slabs negative.
      return depth == 0 ? 0 : slabY >> 4 * (DEPTHS - depth);
   }

   static int childIndex(int slabY, int depth) {
      // Example: slabY 3 is child 0 of the root and child 3 of its depth-7 node.
      return slabY >> 4 * (DEPTHS - 1 - depth) & 15;
   }

   private static long key(int depth, int prefix) {
      // Masking the prefix stops a negative prefix from sign-extending over the depth bits.
      return (long)depth << 32 | prefix & 0xFFFFFFFFL;
   }

   /**
    * Every stored node carries a section mask, and its prefix must fit its depth.
    */
   public static boolean isValidInternalKey(int depth, int prefix, boolean hasSectionMask) {
      if (!hasSectionMask || depth < 0 || depth >= DEPTHS) {
         return false;
      } else if (depth == 0) {
         return prefix == 0;
      } else {
         // A prefix at depth d is a slab index shifted right by 4 * (8 - d), so it must lie in the
         // range such a shift can produce. At depth 1 that range is -8 to 7.
         int shift = 4 * (DEPTHS - depth);
         return prefix >= Integer.MIN_VALUE >> shift && prefix <= Integer.MAX_VALUE >> shift;
      }
   }

   /**
    * Packs per-column opacity masks (bit y set when local y is opaque) into a leaf.
    */
   @Nonnull
   public static long[] packOpacityTops(@Nonnull int[] opacity) {
      long[] packed = new long[LEAF_WORDS];
      for (int column = 0; column < COLUMNS; column++) {
         int mask = opacity[column];
         // 32 - numberOfLeadingZeros is the highest set bit plus one. Mask 0b1001 stores 4,
         // meaning local y 3; 0 means the column has no opaque block.
         setLeafValue(packed, column, mask == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(mask));
      }

      return packed;
   }

   static int leafValue(@Nonnull long[] leaf, int column) {
      // Each column's value starts at bit column * 6. Example: column 10 starts at bit 60 of word
      // 0.
      int bit = column * 6;
      long v = leaf[bit >>> 6] >>> (bit & 63);
      // An offset above 58 means the 6 bits cross into the next word. For column 10, bits 60 to 63
      // come from word 0 and bits 0 and 1 from word 1, shifted up by 4.
      if ((bit & 63) > 58) {
         v |= leaf[(bit >>> 6) + 1] << 64 - (bit & 63);
      }

      return (int)(v & 63L);
   }

   private static void setLeafValue(@Nonnull long[] leaf, int column, int value) {
      int bit = column * 6;
      int word = bit >>> 6;
      int offset = bit & 63;
      // Clears the old field before writing; value must fit in 6 bits, and here it is at most 32.
      leaf[word] = leaf[word] & ~(63L << offset) | (long)value << offset;
      if (offset > 58) {
         // high bits of the value went into this word; the other 6 - high bits go into the low end
         // of the next word.
         int high = 64 - offset;
         leaf[word + 1] = leaf[word + 1] & ~(63L >>> high) | (long)value >>> high;
      }
   }

   // ---- IHeightmap ----

   /** The top of the column; x and z may be world coordinates, only their position in the column counts. */
   @Override
   public synchronized int getHeight(int x, int z) {
      return this.tops[(z & 31) << 5 | x & 31];
   }

   /**
    * Takes the tops of another heightmap; they stand in (as predictions) until sections tell otherwise.
    */
   @Override
   public synchronized void importFrom(@Nonnull IHeightmap other) {
      for (int z = 0; z < 32; z++) {
         for (int x = 0; x < 32; x++) {
            // Reads the other heightmap by local coordinates and overwrites every top, whether or
            // not the tree knows better.
            this.tops[z << 5 | x] = other.getHeight(x, z);
         }
      }

      // Keeping the imported tops as predictions lets computeTop keep them until the slabs they
      // point at get leaves.
      this.predictions = this.tops.clone();
      this.changedColumns.set(0, COLUMNS);
   }

   @Override
   public synchronized int[] serializeToInts() {
      return this.tops.clone();
   }

   @Override
   public synchronized BitSet getAndClearChangedColumns() {
      // Clears the set returned by the previous call, which then becomes the live set.
      this.changedColumnsSwap.clear();
      BitSet filled = this.changedColumns;
      this.changedColumns = this.changedColumnsSwap;
      this.changedColumnsSwap = filled;
      return filled;
   }

   // ---- sections ----

   /**
    * A section generated just now: its leaf is new data to save.
    */
   public synchronized void onSectionGenerated(int sy, @Nonnull BlockSection section, @Nonnull IntUnaryOperator blockClass) {
      this.installSection(sy, section, blockClass, true);
   }

   /**
    * A section read from storage: its leaf is stored already (it is saved again only if it differs).
    */
   public synchronized void onSectionLoaded(int sy, @Nonnull BlockSection section, @Nonnull IntUnaryOperator blockClass) {
      this.installSection(sy, section, blockClass, false);
   }

   private void installSection(int sy, @Nonnull BlockSection section, @Nonnull IntUnaryOperator blockClass, boolean generated) {
      int[] collides = new int[COLUMNS];
      int[] opaque = new int[COLUMNS];
      // The section fills both arrays through blockClass, one bit per local y per column, and they
      // become this slab's resident masks.
      section.columnOccupancy(blockClass, collides, opaque);
      this.collision.put(sy, collides);
      this.opacity.put(sy, opaque);
      long[] packed = packOpacityTops(opaque);
      long[] old = this.leaves.get(sy);
      // A loaded section that matches its known leaf changes nothing in the tree. One with no
      // known leaf is installed clean, since storage already holds it. One that differs from a
      // known leaf is dirty, and a generated one is always dirty.
      if (generated || old == null || !Arrays.equals(old, packed)) {
         this.setLeaf(sy, packed, generated || old != null);
      }

      // Every column is recomputed because the new leaf may raise or lower any top; install true
      // records the moves for drainInstallTopMoves.
      this.recomputeAll(true);
   }

   /**
    * The section left memory: its collision data goes, its leaf stays known.
    */
   public synchronized void unloadSection(int sy) {
      // The leaf stays in leaves, so tops still count this slab; pruneSkeleton may drop it once it
      // is neither dirty nor in flight.
      this.collision.remove(sy);
      this.opacity.remove(sy);
   }

   /**
    * One block changed in resident section {@code sy}. Returns {@link HeightmapColumn#packTops} of the column's
    * opacity top before and after.
    */
   public synchronized long onBlockChanged(int sy, int x, int y, int z, boolean collides, boolean opaque, @Nullable WorldChunk column) {
      // Only the position within the column counts. y & 31 is the local height inside section sy.
      int col = (z & 31) << 5 | x & 31;
      int bit = 1 << (y & 31);
      // computeIfAbsent lets an edit land in a section that was never installed or has been
      // unloaded.
      int[] collisionMasks = this.collision.computeIfAbsent(sy, k -> new int[COLUMNS]);
      collisionMasks[col] = collides ? collisionMasks[col] | bit : collisionMasks[col] & ~bit;
      int[] opacityMasks = this.opacity.computeIfAbsent(sy, k -> new int[COLUMNS]);
      opacityMasks[col] = opaque ? opacityMasks[col] | bit : opacityMasks[col] & ~bit;
      long[] leaf = this.leaves.get(sy);
      int newValue = opacityMasks[col] == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(opacityMasks[col]);
      // The leaf is replaced only when this column's packed value changes. The replacement is a
      // fresh or cloned array, and setLeaf marks it dirty and updates the nodes.
      if (leaf == null || leafValue(leaf, col) != newValue) {
         long[] updated = leaf == null ? new long[LEAF_WORDS] : leaf.clone();
         setLeafValue(updated, col, newValue);
         this.setLeaf(sy, updated, true);
      }

      int oldTop = this.tops[col];
      int newTop = this.computeTop(col);
      // When the walk needs data that is absent, the old top is kept and reported as the new one,
      // and the column waits for a resolve.
      if (newTop == UNKNOWN) {
         this.pendingResolves.add(col);
         newTop = oldTop;
      } else {
         // install false keeps block edits out of the span that drainInstallTopMoves reports.
         this.setTop(col, newTop, false);
      }

      // Any dirty leaf or node, whether from this edit or an earlier one, marks the column for
      // saving.
      if (column != null && (!this.dirtyLeaves.isEmpty() || !this.dirtyNodes.isEmpty())) {
         column.markNeedsSaving();
      }

      return HeightmapColumn.packTops(oldTop, newTop);
   }

   /**
    * Recomputes every column top from the tree; columns needing data not in memory wait for a resolve.
    */
   public synchronized void recomputeTops() {
      this.recomputeAll(true);
   }

   /**
    * Surface tops a generator predicts, z-major; they stand in for sections not generated yet.
    */
   public synchronized void seedPredictions(@Nonnull int[] surfaceTops) {
      this.predictions = surfaceTops.clone();
      this.recomputeAll(true);
   }

   private void recomputeAll(boolean install) {
      for (int col = 0; col < COLUMNS; col++) {
         int top = this.computeTop(col);
         if (top == UNKNOWN) {
            this.pendingResolves.add(col);
         } else {
            this.setTop(col, top, install);
         }
      }
   }

   private void setTop(int col, int top, boolean install) {
      int old = this.tops[col];
      if (old != top) {
         this.tops[col] = top;
         this.changedColumns.set(col);
         if (install) {
            // A column gaining or losing its top altogether cannot be shown by a section range
            // alone, so it gets its own flag.
            if (old == NO_HEIGHT || top == NO_HEIGHT) {
               this.moveToOrFromEmpty = true;
            }

            // old >> 5 is the section holding a top, and the span widens to cover both the old and
            // the new top. Example: a top moving from 40 to 100 widens the span to sections 1 to
            // 3.
            if (old != NO_HEIGHT) {
               this.moveFrom = Math.min(this.moveFrom, old >> 5);
               this.moveTo = Math.max(this.moveTo, old >> 5);
            }

            if (top != NO_HEIGHT) {
               this.moveFrom = Math.min(this.moveFrom, top >> 5);
               this.moveTo = Math.max(this.moveTo, top >> 5);
            }
         }
      }
   }

   /**
    * The section range whose sky light moved with tops changed by installed sections, or null; it is reset.
    */
   @Nullable
   public synchronized TreeHeightmap.SectionSpan drainInstallTopMoves() {
      // No top has moved since the last drain.
      if (this.moveFrom > this.moveTo && !this.moveToOrFromEmpty) {
         return null;
      } else {
         TreeHeightmap.SectionSpan span = new TreeHeightmap.SectionSpan(
            this.moveFrom == Integer.MAX_VALUE ? 0 : this.moveFrom, this.moveTo == Integer.MIN_VALUE ? 0 : this.moveTo, this.moveToOrFromEmpty
         );
         this.moveFrom = Integer.MAX_VALUE;
         this.moveTo = Integer.MIN_VALUE;
         this.moveToOrFromEmpty = false;
         return span;
      }
   }

   // ---- the tree ----

   private void setLeaf(int slabY, @Nonnull long[] packed, boolean dirty) {
      // Stored without copying; every caller passes a fresh or cloned array.
      this.leaves.put(slabY, packed);
      if (dirty) {
         this.dirtyLeaves.add(slabY);
      }

      // All 1024 columns are propagated, because any column's value in this slab may have changed.
      for (int col = 0; col < COLUMNS; col++) {
         this.propagate(slabY, col);
      }
   }

   /**
    * Brings the node bits on the path of {@code slabY} up to date for one column. A node whose stored version is not
    * in memory (partial) only gains bits, since it cannot know its other children.
    */
   private void propagate(int slabY, int col) {
      long[] leaf = this.leaves.get(slabY);
      // has means this column is opaque somewhere in the slab; exists means the slab has a leaf.
      // Going upward, both come to mean "some child has it".
      boolean has = leaf != null && leafValue(leaf, col) != 0;
      boolean exists = leaf != null;

      for (int depth = DEPTHS - 1; depth >= 0; depth--) {
         long key = key(depth, prefix(slabY, depth));
         TreeHeightmap.Node node = this.nodes.get(key);
         if (node == null) {
            // With no node and nothing to record, the climb stops without creating empty nodes,
            // and the ancestors stay as they are.
            if (!has && !exists) {
               return;
            }

            // A new node is complete only while the whole skeleton is known; otherwise a stored
            // version may hold bits this node lacks.
            node = new TreeHeightmap.Node(this.skeletonLoaded);
            this.nodes.put(key, node);
         }

         int child = childIndex(slabY, depth);
         short bit = (short)(1 << child);
         short oldMask = node.sectionMask[col];
         short oldChildren = node.childMask;
         if (has) {
            node.sectionMask[col] = (short)(oldMask | bit);
         } else if (node.complete) {
            // Bits are cleared only in complete nodes, since a partial node cannot tell whether
            // another stored child still sets the bit.
            node.sectionMask[col] = (short)(oldMask & ~bit);
         }

         if (exists) {
            // childMask bits are only ever added, both here and in mergeStored.
            node.childMask = (short)(node.childMask | bit);
         }

         if (node.sectionMask[col] != oldMask || node.childMask != oldChildren) {
            this.dirtyNodes.add(key);
         }

         // Example: slab 3 gains an opaque block in a column. The depth-7 node with prefix 0 sets
         // bit 3, and every node above it sets bit 0 for the child on that path.
         has = node.sectionMask[col] != 0;
         exists = node.childMask != 0;
      }
   }

   /**
    * The top from memory, or {@link #UNKNOWN} when the walk needs data that is not loaded.
    */
   private int computeTop(int col) {
      // With no loader, the walk uses memory only.
      int top = this.walk(0, 0, col, null);
      if (this.predictions != null && top != UNKNOWN) {
         int predicted = this.predictions[col];
         // A prediction wins only when it lies above the tree's top and its slab has no leaf.
         // Example: tree top 40, prediction 100, no leaf for slab 3 (100 >> 5), so the result is
         // 100. Once slab 3's leaf arrives, the tree decides.
         if (predicted != NO_HEIGHT && (top == NO_HEIGHT || predicted > top) && !this.leaves.containsKey(predicted >> 5)) {
            return predicted;
         }
      }

      return top;
   }

   /**
    * Walks the subtree (depth, prefix) for the highest opaque block of the column. With a loader, missing nodes and
    * leaves are fetched (and kept); without one they make the result {@link #UNKNOWN}.
    */
   private int walk(int depth, int prefix, int col, @Nullable TreeHeightmap.NodeLoader loader) {
      long key = key(depth, prefix);
      TreeHeightmap.Node node = this.nodes.get(key);
      // A partial node that has not been merged with its stored row cannot be trusted for any
      // column.
      if (node == null || !node.complete && !node.fetched) {
         if (loader == null) {
            // Without the stored node nothing is certain, unless the whole skeleton is known.
            return node == null && this.skeletonLoaded ? NO_HEIGHT : UNKNOWN;
         }

         // The fetched row is merged and kept, so later walks do not fetch it again.
         node = this.mergeStored(key, node, loader.fetchInternal(depth, prefix));
         if (node == null) {
            // With no node in memory and no stored row, the subtree holds nothing.
            return NO_HEIGHT;
         }
      }

      // Children are tried from the highest down. Higher slabs hold higher blocks, so the first
      // answer that is not NO_HEIGHT is the top.
      int mask = node.sectionMask[col] & 0xFFFF;

      for (int i = 15; i >= 0; i--) {
         // The root's children are the signed top nibble: 7 is highest, 8 (negative slabs) lowest.
         int child = depth == 0 ? i + 8 & 15 : i;
         if ((mask & 1 << child) != 0) {
            // At the root, the nibble turns back into a signed prefix: child 15 becomes -1 and
            // child 8 becomes -8. Below the root, the nibble is appended to the prefix.
            int childPrefix = depth == 0 ? (child ^ 8) - 8 : prefix << 4 | child;
            int top = depth == DEPTHS - 1 ? this.leafTop(childPrefix, col, loader) : this.walk(depth + 1, childPrefix, col, loader);
            // A marked child can still answer NO_HEIGHT, for example when its leaf is missing from
            // storage, so the next lower child is tried.
            if (top != NO_HEIGHT) {
               return top;
            }
         }
      }

      return NO_HEIGHT;
   }

   private int leafTop(int slabY, int col, @Nullable TreeHeightmap.NodeLoader loader) {
      long[] leaf = this.leaves.get(slabY);
      if (leaf == null) {
         if (loader == null) {
            return UNKNOWN;
         }

         leaf = loader.fetchLeaf(slabY);
         if (leaf == null) {
            return NO_HEIGHT;
         }

         // A fetched leaf is kept but not marked dirty, since it came from storage.
         this.leaves.put(slabY, leaf);
      }

      int value = leafValue(leaf, col);
      // Leaf values are local y + 1. Example: value 5 in slab 3 gives 96 + 4 = 100.
      return value == 0 ? NO_HEIGHT : (slabY << 5) + value - 1;
   }

   @Nullable
   private TreeHeightmap.Node mergeStored(long key, @Nullable TreeHeightmap.Node node, @Nullable TreeHeightmap.InternalData stored) {
      if (stored == null) {
         if (node != null) {
            // No stored row exists, so this node is all there is. Marking it fetched stops later
            // walks from fetching again.
            node.fetched = true;
         }

         return node;
      } else {
         if (node == null) {
            node = new TreeHeightmap.Node(true);
            this.nodes.put(key, node);
         }

         // Stored bits are ORed with the bits in memory, so edits made before the fetch survive
         // the merge.
         node.childMask = (short)(node.childMask | stored.childMask());
         short[] mask = stored.sectionMask();
         if (mask != null) {
            for (int i = 0; i < COLUMNS; i++) {
               node.sectionMask[i] = (short)(node.sectionMask[i] | mask[i]);
            }
         }

         node.fetched = true;
         return node;
      }
   }

   // ---- skeleton and resolves ----

   public synchronized boolean isSkeletonLoaded() {
      return this.skeletonLoaded;
   }

   /**
    * Installs the stored internal nodes of this column. {@code dirty} marks them for saving; an incomplete scan
    * leaves the rest to be fetched when a resolve needs them.
    */
   public synchronized void loadSkeleton(@Nonnull List<TreeHeightmap.InternalData> internals, boolean dirty, boolean complete) {
      for (TreeHeightmap.InternalData data : internals) {
         long key = key(data.depth(), data.prefix());
         TreeHeightmap.Node node = this.mergeStored(key, this.nodes.get(key), data);
         if (node != null) {
            // The scan's complete value is applied to each node it merged.
            node.complete = complete;
            if (dirty) {
               this.dirtyNodes.add(key);
            }
         }
      }

      this.skeletonLoaded = complete;
      // An incomplete scan makes every node partial, including nodes created earlier. propagate
      // then only adds bits, and walks fetch before trusting a node.
      if (!complete) {
         for (TreeHeightmap.Node node : this.nodes.values()) {
            node.complete = false;
         }
      }
   }

   /**
    * Starts a resolve when columns wait for one and none runs.
    */
   public synchronized boolean tryBeginResolve() {
      // The resolving flag set here is cleared only by endResolveIfDrained or abortResolve, so a
      // begun resolve must end with one of them before another can begin.
      if (this.resolving || this.pendingResolves.isEmpty()) {
         return false;
      } else {
         this.resolving = true;
         return true;
      }
   }

   /**
    * Ends a resolve without it; the columns keep waiting for the next one.
    */
   public synchronized void abortResolve() {
      this.resolving = false;
   }

   @Nonnull
   public synchronized int[] drainPendingResolves() {
      // The set is emptied here, so columns that become unknown during the resolve are queued
      // again rather than lost.
      int[] columns = this.pendingResolves.toIntArray();
      this.pendingResolves.clear();
      return columns;
   }

   /**
    * Puts back the columns from {@code from} on, which a failed pass did not resolve.
    */
   public synchronized void markPendingResolves(@Nonnull int[] columns, int from) {
      // from is the index of the first column the pass did not finish.
      for (int i = from; i < columns.length; i++) {
         this.pendingResolves.add(columns[i]);
      }
   }

   /**
    * Ends the resolve when no column waits any more.
    */
   public synchronized boolean endResolveIfDrained() {
      if (this.pendingResolves.isEmpty()) {
         this.resolving = false;
         return true;
      } else {
         return false;
      }
   }

   public synchronized int pendingResolveCount() {
      return this.pendingResolves.size();
   }

   /**
    * Finds the top of column (hx, hz) reading missing nodes and leaves through the loader, and returns it.
    */
   public synchronized int resolveColumn(int hx, int hz, @Nonnull TreeHeightmap.NodeLoader loader) {
      // hx and hz must be local 0 to 31, since they are not masked.
      int col = hz << 5 | hx;
      int top = this.walk(0, 0, col, loader);
      if (top == UNKNOWN) {
         top = NO_HEIGHT;
      }

      // install true counts a resolved top in the move span, just like a section install.
      this.setTop(col, top, true);
      return this.tops[col];
   }

   // ---- saving ----

   /**
    * Takes every dirty leaf and node for a save. The save hands them back with {@link #restoreDirty} on failure or
    * {@link #completeDrain} on success.
    */
   @Nonnull
   public synchronized List<TreeHeightmap.DrainedNode> drainDirty() {
      List<TreeHeightmap.DrainedNode> drained = new ArrayList<>(this.dirtyLeaves.size() + this.dirtyNodes.size());
      for (int slabY : this.dirtyLeaves) {
         // The leaf is cloned so edits made after the drain do not change what is written. Marking
         // it in flight keeps pruneSkeleton from dropping it before the write ends.
         drained.add(TreeHeightmap.DrainedNode.leaf(slabY, this.leaves.get(slabY).clone()));
         this.inFlightLeaves.add(slabY);
      }

      for (long key : this.dirtyNodes) {
         TreeHeightmap.Node node = this.nodes.get(key);
         // The key splits back into depth (high half) and prefix (low half). A node that is not
         // complete goes out as partial.
         drained.add(TreeHeightmap.DrainedNode.internal((int)(key >>> 32), (int)key, node.childMask, node.sectionMask.clone(), !node.complete));
      }

      this.dirtyLeaves.clear();
      this.dirtyNodes.clear();
      return drained;
   }

   /**
    * Takes only the leaf of one slab (a list of it, or empty when it is clean).
    */
   @Nonnull
   public synchronized List<TreeHeightmap.DrainedNode> drainDirtyLeaf(int slabY) {
      // remove both tests whether the leaf is dirty and clears that mark.
      if (!this.dirtyLeaves.remove(slabY)) {
         return List.of();
      } else {
         this.inFlightLeaves.add(slabY);
         return List.of(TreeHeightmap.DrainedNode.leaf(slabY, this.leaves.get(slabY).clone()));
      }
   }

   public synchronized void restoreDirty(@Nonnull List<TreeHeightmap.DrainedNode> drained) {
      for (TreeHeightmap.DrainedNode node : drained) {
         if (node.leaf) {
            // A leaf returns from in flight to dirty, so the next drain writes it again.
            this.inFlightLeaves.remove(node.slabY);
            this.dirtyLeaves.add(node.slabY);
         } else {
            // Nodes carry no in-flight mark; they only become dirty again.
            this.dirtyNodes.add(key(node.depth, node.prefix));
         }
      }
   }

   public synchronized void completeDrain(@Nonnull List<TreeHeightmap.DrainedNode> drained) {
      for (TreeHeightmap.DrainedNode node : drained) {
         if (node.leaf) {
            this.inFlightLeaves.remove(node.slabY);
         }
      }
   }

   /**
    * Forgets leaves that are stored and not resident; they are read again when a resolve needs them.
    */
   public synchronized void pruneSkeleton() {
      // A leaf without collision masks is not resident; one that is also neither dirty nor in
      // flight is safe to forget.
      this.leaves.int2ObjectEntrySet()
         .removeIf(e -> !this.collision.containsKey(e.getIntKey()) && !this.dirtyLeaves.contains(e.getIntKey()) && !this.inFlightLeaves.contains(e.getIntKey()));
   }

   // ---- resident queries ----

   /**
    * Highest colliding block among the resident sections, or {@link HeightmapColumn#NO_HEIGHT}.
    */
   public synchronized int getCollisionHeight(int x, int z) {
      // x and z must be local 0 to 31. Every resident section is scanned, and the highest set bit
      // gives the local y. Example: mask 0b100 in section 2 gives 64 + 2 = 66.
      int col = z << 5 | x;
      int best = NO_HEIGHT;
      for (Int2ObjectMap.Entry<int[]> e : this.collision.int2ObjectEntrySet()) {
         int mask = e.getValue()[col];
         if (mask != 0) {
            best = Math.max(best, (e.getIntKey() << 5) + 31 - Integer.numberOfLeadingZeros(mask));
         }
      }

      return best;
   }

   private boolean collides(int col, int y) {
      int[] masks = this.collision.get(y >> 5);
      // y >> 5 selects the section and y & 31 the bit; a section that is not resident reads as
      // air.
      return masks != null && (masks[col] >>> (y & 31) & 1) != 0;
   }

   /**
    * Nearest colliding block strictly above y, at most maxDistance up; sections not resident count as air.
    */
   public synchronized int getCeiling(int x, int y, int z, int maxDistance) {
      int col = z << 5 | x;
      // Counting in long keeps y + maxDistance from overflowing near Integer.MAX_VALUE.
      for (long yy = y + 1L; yy <= (long)y + maxDistance; yy++) {
         if (this.collides(col, (int)yy)) {
            return (int)yy;
         }
      }

      return NO_HEIGHT;
   }

   /**
    * Nearest colliding block at or below y, at most maxDistance - 1 down.
    */
   public synchronized int getFloor(int x, int y, int z, int maxDistance) {
      int col = z << 5 | x;
      // Counting in long keeps y - maxDistance from overflowing. The bound is exclusive, so
      // maxDistance 1 checks y alone.
      for (long yy = y; yy > (long)y - maxDistance; yy--) {
         if (this.collides(col, (int)yy)) {
            return (int)yy;
         }
      }

      return NO_HEIGHT;
   }

   /**
    * Offers every air run within [min, max] that has a colliding block below it (its floor) to the reservoir.
    */
   public synchronized void sampleGaps(int x, int z, int min, int max, int minSpanHeight, @Nonnull GapReservoir reservoir) {
      reservoir.arm(min, max, minSpanHeight);
      int col = z << 5 | x;
      // Searches down from min - 1 with no distance limit. If nothing collides below min, a run
      // starts only above the first colliding block inside the window.
      int floor = this.getFloor(x, min - 1, z, Integer.MAX_VALUE);
      int runStart = floor == NO_HEIGHT ? NO_HEIGHT : min;

      for (int y = min; y <= max; y++) {
         if (this.collides(col, y)) {
            // A colliding block closes the open run, and a run of zero length is not offered. The
            // run's start is passed as its floor. Example: min 0 with ground below and blocks at 3
            // and 7 offers 0 to 3 and 4 to 7.
            if (runStart != NO_HEIGHT && y > runStart) {
               reservoir.offer(runStart, y, runStart);
            }

            runStart = y + 1;
         }
      }

      // A run still open at max is offered up to max + 1, the exclusive end.
      if (runStart != NO_HEIGHT && runStart <= max) {
         reservoir.offer(runStart, max + 1, runStart);
      }
   }

   @Nonnull
   @Override
   public synchronized TreeHeightmap clone() {
      // The dirty, in-flight and pending sets, the changed columns, the move span and the
      // resolving flag are not copied; the copy starts with all of them empty or reset.
      TreeHeightmap copy = new TreeHeightmap();
      System.arraycopy(this.tops, 0, copy.tops, 0, COLUMNS);
      copy.predictions = this.predictions == null ? null : this.predictions.clone();
      this.leaves.int2ObjectEntrySet().forEach(e -> copy.leaves.put(e.getIntKey(), e.getValue().clone()));
      this.collision.int2ObjectEntrySet().forEach(e -> copy.collision.put(e.getIntKey(), e.getValue().clone()));
      this.opacity.int2ObjectEntrySet().forEach(e -> copy.opacity.put(e.getIntKey(), e.getValue().clone()));
      // Nodes are copied along with their complete and fetched state.
      this.nodes.long2ObjectEntrySet().forEach(e -> copy.nodes.put(e.getLongKey(), e.getValue().copy()));
      copy.skeletonLoaded = this.skeletonLoaded;
      return copy;
   }

   /**
    * One internal node in memory. complete: its stored version is merged in (or none exists).
    */
   private static final class Node {
      /**
       * Bit c is set once child c is known to exist.
       */
      short childMask;
      /**
       * For each column, bit c is set when child c holds an opaque block in that column.
       */
      final short[] sectionMask = new short[COLUMNS];
      boolean complete;
      /**
       * Set once the stored row has been merged or found missing, so walks do not fetch it again.
       */
      boolean fetched;

      Node(boolean complete) {
         this.complete = complete;
      }

      @Nonnull
      TreeHeightmap.Node copy() {
         TreeHeightmap.Node copy = new TreeHeightmap.Node(this.complete);
         copy.childMask = this.childMask;
         System.arraycopy(this.sectionMask, 0, copy.sectionMask, 0, COLUMNS);
         copy.fetched = this.fetched;
         return copy;
      }
   }

   /**
    * A stored internal node; sectionMask is null when the row has none.
    */
   public record InternalData(int depth, int prefix, short childMask, @Nullable short[] sectionMask) {
   }

   /**
    * Reads stored nodes and leaves of this column for a resolve; null when the row is missing.
    */
   public interface NodeLoader {
      @Nullable
      TreeHeightmap.InternalData fetchInternal(int depth, int prefix);

      @Nullable
      long[] fetchLeaf(int slabY);
   }

   /**
    * Sections between which tops moved; toOrFromEmpty when a column gained or lost its top.
    */
   public record SectionSpan(int fromSection, int toSection, boolean toOrFromEmpty) {
   }

   /**
    * A leaf (slabY, packed) or an internal node (depth, prefix, masks) taken for a save. A partial node carries only
    * the bits this tree knows; the save merges it with the stored row.
    */
   public static final class DrainedNode {
      public final boolean leaf;
      public final int slabY;
      @Nullable
      public final long[] packed;
      public final int depth;
      public final int prefix;
      public final short childMask;
      @Nullable
      public final short[] sectionMask;
      /**
       * True for a node that was not complete when it was drained.
       */
      public final boolean partial;

      private DrainedNode(
         boolean leaf, int slabY, @Nullable long[] packed, int depth, int prefix, short childMask, @Nullable short[] sectionMask, boolean partial
      ) {
         this.leaf = leaf;
         this.slabY = slabY;
         this.packed = packed;
         this.depth = depth;
         this.prefix = prefix;
         this.childMask = childMask;
         this.sectionMask = sectionMask;
         this.partial = partial;
      }

      @Nonnull
      static TreeHeightmap.DrainedNode leaf(int slabY, @Nonnull long[] packed) {
         // For a leaf, the internal-node fields are zero and null.
         return new TreeHeightmap.DrainedNode(true, slabY, packed, 0, 0, (short)0, null, false);
      }

      @Nonnull
      static TreeHeightmap.DrainedNode internal(int depth, int prefix, short childMask, @Nonnull short[] sectionMask, boolean partial) {
         return new TreeHeightmap.DrainedNode(false, 0, null, depth, prefix, childMask, sectionMask, partial);
      }
   }
}
