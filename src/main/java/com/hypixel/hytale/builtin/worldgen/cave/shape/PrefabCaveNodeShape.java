/*
 * Holds a prefab-shaped node's settings as a record tagged PREFAB: a plain list of prefab
 * suppliers, not a weighted map as elsewhere in caves, plus the block mask.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A cave node carved by one of the prefabs, within the block mask.
 */
public final class PrefabCaveNodeShape {
   private PrefabCaveNodeShape() {
   }

   public record PrefabCaveNodeShapeGenerator(@Nonnull List<WorldGenPrefabSupplier> prefabs, @Nonnull BlockMaskCondition blockMask)
      implements CaveNodeShapeEnum.CaveNodeShapeGenerator {
      @Override
      public CaveNodeShapeEnum getShapeType() {
         return CaveNodeShapeEnum.PREFAB;
      }
   }
}
