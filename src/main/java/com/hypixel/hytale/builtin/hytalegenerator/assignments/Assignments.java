/*
 * Defines how a prop is picked at a world position: evaluate returns one prop for a position,
 * worker id and distance from the biome edge, and getAllPossibleProps lists every prop an
 * implementation can return. noPropDistribution supplies the case that places nothing.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assignments;

import com.hypixel.hytale.builtin.hytalegenerator.props.EmptyProp;
import com.hypixel.hytale.builtin.hytalegenerator.props.Prop;
import com.hypixel.hytale.builtin.hytalegenerator.workerindexer.WorkerIndexer;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public abstract class Assignments {
   public abstract Prop evaluate(@Nonnull Vector3d position, @Nonnull WorkerIndexer.Id id, double distanceFromBiomeEdge);

   public abstract List<Prop> getAllPossibleProps();

   @Nonnull
   public static Assignments noPropDistribution() {
      return new Assignments() {
         @Nonnull
         @Override
         public Prop evaluate(@Nonnull Vector3d position, @Nonnull WorkerIndexer.Id seed, double distanceFromBiomeEdge) {
            return EmptyProp.INSTANCE;
         }

         @Nonnull
         @Override
         public List<Prop> getAllPossibleProps() {
            // Listing only EmptyProp matches evaluate above, which returns nothing else.
            return Collections.singletonList(EmptyProp.INSTANCE);
         }
      };
   }
}
