/*
 * Describes cave node types as fixed settings plus one changeable link. The constructor fixes the
 * shape, fillings, covers, prefabs, height condition and child-count bounds. setChildren later
 * replaces the children array. Child entries hold weighted maps of further CaveNodeType values, so
 * the types form a graph that may point back to earlier nodes. Build every node type first, then
 * wire the children.
 */
package com.hypixel.hytale.builtin.worldgen.cave;

import com.hypixel.hytale.builtin.worldgen.cave.prefab.CavePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.cave.shape.CaveNodeShapeEnum;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * One node of a cave: its shape, what fills it, its covers and prefabs, and the child nodes
 * attached to it. Children are set after the node is built, so nodes may refer to each other.
 */
public final class CaveNodeType {
   /**
    * Shared zero-length array; being empty it cannot be changed, so one instance serves every
    * caller.
    */
   public static final CaveNodeType[] EMPTY_ARRAY = new CaveNodeType[0];
   @Nonnull
   private final String name;
   @Nullable
   private final CavePrefabContainer prefabs;
   @Nonnull
   private final IWeightedMap<BlockFluidEntry> fillings;
   @Nonnull
   private final CaveNodeShapeEnum.CaveNodeShapeGenerator shape;
   @Nonnull
   private final ICoordinateCondition heightCondition;
   @Nullable
   private final IDoubleRange childCountBounds;
   @Nonnull
   private final CaveNodeCoverEntry[] covers;
   private final int priority;
   private final int environment;
   /**
    * Starts as an empty array rather than null, so a node whose children are never set simply has
    * none; it is the only field that changes after construction.
    */
   @Nonnull
   private CaveNodeChildEntry[] children = new CaveNodeChildEntry[0];

   public CaveNodeType(
      @Nonnull String name,
      @Nullable CavePrefabContainer prefabs,
      @Nonnull IWeightedMap<BlockFluidEntry> fillings,
      @Nonnull CaveNodeShapeEnum.CaveNodeShapeGenerator shape,
      @Nonnull ICoordinateCondition heightCondition,
      @Nullable IDoubleRange childCountBounds,
      @Nonnull CaveNodeCoverEntry[] covers,
      int priority,
      int environment
   ) {
      this.name = name;
      this.prefabs = prefabs;
      this.fillings = fillings;
      this.shape = shape;
      this.heightCondition = heightCondition;
      this.childCountBounds = childCountBounds;
      this.covers = covers;
      this.priority = priority;
      this.environment = environment;
   }

   /**
    * Stores the caller's array itself, not a copy, so later writes to that array show through this
    * node.
    */
   public void setChildren(@Nonnull CaveNodeChildEntry[] children) {
      this.children = children;
   }

   public enum CaveNodeCoverType {
      FLOOR,
      CEILING
   }

   /**
    * Blocks placed on the floor or ceiling of the node where the conditions hold.
    */
   public record CaveNodeCoverEntry(
      @Nonnull IWeightedMap<CaveNodeCoverEntry.Entry> blocks,
      @Nonnull ICoordinateRndCondition heightCondition,
      @Nonnull ICoordinateCondition mapCondition,
      @Nonnull ICoordinateCondition densityCondition,
      @Nonnull IBlockFluidCondition parentCondition,
      @Nonnull CaveNodeCoverType type
   ) {
      public record Entry(@Nonnull BlockFluidEntry block, int offset) {
         public static final Entry[] EMPTY_ARRAY = new Entry[0];
      }
   }

   /**
    * Child nodes attached at the anchor, repeated and limited by the ranges, turned by the
    * orientation modifiers, each with the chance.
    */
   public record CaveNodeChildEntry(
      @Nonnull IWeightedMap<CaveNodeType> nodes,
      @Nonnull Vector3d anchor,
      @Nonnull Vector3d offset,
      @Nonnull PrefabRotation[] rotations,
      @Nullable IDoubleRange childrenLimit,
      @Nonnull IDoubleRange repeat,
      @Nonnull OrientationModifier pitch,
      @Nonnull OrientationModifier yaw,
      double chance,
      @Nonnull CaveYawMode yawMode
   ) {
      /**
       * Turns an incoming angle (radians) into the child's angle.
       */
      @FunctionalInterface
      public interface OrientationModifier {
         /**
          * Gets the Random from the caller, so a modifier that draws from it advances the caller's
          * sequence and shifts every later draw.
          */
         float apply(float value, @Nonnull Random random);
      }
   }
}
