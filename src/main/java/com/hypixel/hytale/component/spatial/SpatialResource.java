/*
 * Holds one spatial structure and the data it is rebuilt from, both made once for each resource.
 * The supplier is kept only so that clone can make a fresh structure of the same kind.
 */
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.Resource;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A store's spatial index: the points gathered this tick and the structure built from them.
 */
public class SpatialResource<T, ECS_TYPE> implements Resource<ECS_TYPE> {
   @Nonnull
   private final Supplier<SpatialStructure<T>> structureSupplier;
   @Nonnull
   private final SpatialStructure<T> spatialStructure;
   @Nonnull
   private final SpatialData<T> spatialData = new SpatialData<>();

   public SpatialResource(@Nonnull Supplier<SpatialStructure<T>> structureSupplier) {
      this.structureSupplier = structureSupplier;
      // The structure is made once here and reused every tick, so each rebuild has to replace the
      // previous points rather than add to them.
      this.spatialStructure = structureSupplier.get();
   }

   @Nonnull
   public SpatialStructure<T> getSpatialStructure() {
      return this.spatialStructure;
   }

   @Nonnull
   public SpatialData<T> getSpatialData() {
      return this.spatialData;
   }

   /**
    * An empty index of the same kind; it is rebuilt from the entities every tick.
    */
   @Nonnull
   @Override
   public Resource<ECS_TYPE> clone() {
      return new SpatialResource<>(this.structureSupplier);
   }
}
