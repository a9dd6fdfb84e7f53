/*
 * Filters the positions produced by another configured event location so that only positions whose
 * world-gen biome matches the configured zone and biome rules remain. find gets the world's
 * generator; when it is a ChunkGenerator, the set of permitted biome ids is rebuilt from the rules
 * whenever that generator instance changes. The wrapped location is then queried, and its
 * candidates are checked on a worker by a FilterTask submitted to the world-gen work scope. The
 * task regenerates the zone and biome at each candidate's x and z with the world seed and drops
 * positions that don't match.
 */
package com.hypixel.hytale.builtin.worldgen.integrations;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.NoLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.builtin.worldgen.WorldGenPlugin;
import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternGenerator;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.set.SetCodec;
import com.hypixel.hytale.codec.record.RecordCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.common.util.StringUtil;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.function.IntObjectFunction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.work.WorkBand;
import com.hypixel.hytale.server.core.work.WorkItem;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public class BiomeLocationV1 implements EventLocation {
   public static final String ID = "BiomeLocationV1";
   @Nonnull
   protected final BiomeLocationV1.Config config;
   @Nonnull
   protected final EventLocation delegate;
   /**
    * Biome ids allowed by the rules for the generator held in generatorRef, empty until the first
    * find call.
    */
   @Nonnull
   protected IntSet biomeIds = IntSets.emptySet();
   /**
    * A weak reference lets the generator be collected; a different instance, or a collected one
    * that reads as null, makes find recompute biomeIds.
    */
   @Nonnull
   protected WeakReference<ChunkGenerator> generatorRef = new WeakReference<>(null);

   public BiomeLocationV1(@Nonnull BiomeLocationV1.Config config) {
      this.config = config;
      this.delegate = config.location.create();
   }

   @Nonnull
   @Override
   public CompletableFuture<Vector3iList> find(@Nonnull Store<EntityStore> store) {
      World world = store.getExternalData().getWorld();
      IWorldGen worldGen = world.getChunkStore().getGenerator();
      // Worlds whose generator is not a ChunkGenerator get an empty list without the wrapped
      // location being queried.
      if (!(worldGen instanceof ChunkGenerator generator)) {
         return CompletableFuture.completedFuture(new Vector3iList());
      } else {
         if (generator != this.generatorRef.get()) {
            this.generatorRef = new WeakReference<>(generator);
            this.biomeIds = this.collectBiomeIds(generator);
         }

         // Omitting Rules means no filtering, but an empty Rules array leaves biomeIds empty with
         // rules non-null, so find returns an empty list.
         boolean allBiomes = this.config.rules == null;
         if (!this.biomeIds.isEmpty() || allBiomes) {
            // The world seed is truncated to int here and passed to the zone and biome generators
            // inside the task.
            int seed = (int)world.getWorldConfig().getSeed();
            return this.delegate.find(store).thenCompose(candidates -> {
               // Empty candidate lists and unfiltered configs are returned as they are, with no
               // worker submission.
               if (candidates.empty() || allBiomes) {
                  return CompletableFuture.completedFuture(candidates);
               } else {
                  // The task copies the candidate positions into its own list and keeps the
                  // biomeIds set current at this moment, so a later reassignment of the field does
                  // not touch this run.
                  BiomeLocationV1.FilterTask task = new BiomeLocationV1.FilterTask(this.biomeIds, (Vector3iList)candidates);
                  WorkItem<Vector3iList> item = new WorkItem<Vector3iList>() {
                     protected Vector3iList run() {
                        return generator.callBound(() -> task.apply(seed, generator));
                     }
                  };
                  // The item is submitted at the NORMAL band with priority value 0, and the
                  // scope's future becomes the result of find.
                  item.setPriority(WorkBand.NORMAL, 0.0F);
                  return WorldGenPlugin.get().getWorkScope().submit(item);
               }
            });
         } else {
            return CompletableFuture.completedFuture(new Vector3iList());
         }
      }
   }

   protected IntSet collectBiomeIds(@Nonnull ChunkGenerator generator) {
      // Both null and empty rules give an empty set; find tells the two apart by checking rules
      // for null.
      if (this.config.rules != null && this.config.rules.length != 0) {
         IntOpenHashSet biomeIds = new IntOpenHashSet();

         // Every zone is tested against every rule, so a zone matched by several rules contributes
         // the union of their biome lists.
         for (Zone zone : generator.getZonePatternProvider().getZones()) {
            for (BiomeLocationV1.Rule rule : this.config.rules) {
               // Rule.zone is a glob pattern, so one rule with a wildcard can match several zone
               // names.
               if (StringUtil.isGlobMatching(rule.zone, zone.name())) {
                  for (Biome biome : zone.biomePatternGenerator().getBiomes()) {
                     // A rule without Biomes admits every biome of a matched zone; otherwise a
                     // biome name must be contained in the rule's set.
                     if (rule.biomes == null || rule.biomes.contains(biome.getName())) {
                        biomeIds.add(biome.getId());
                     }
                  }
               }
            }
         }

         // The set is wrapped as unmodifiable because FilterTask instances share it with this
         // object.
         return IntSets.unmodifiable(biomeIds);
      } else {
         return IntSets.emptySet();
      }
   }

   /**
    * Worker-side filter that prunes its own copy of the candidates in place, keeping only
    * positions whose generated biome id is allowed.
    */
   private static class FilterTask implements IntObjectFunction<ChunkGenerator, Vector3iList> {
      @Nonnull
      private final IntSet biomeIds;
      @Nonnull
      private final Vector3iList candidates = new Vector3iList();

      private FilterTask(@Nonnull IntSet biomeIds, @Nonnull Vector3iList candidates) {
         this.biomeIds = biomeIds;
         this.candidates.copy(candidates);
      }

      public Vector3iList apply(int seed, ChunkGenerator generator) {
         Vector3i position = new Vector3i();
         ZonePatternGenerator pattern = generator.getZonePatternGenerator(seed);
         // i advances only when a position is kept, so after a removal the same index is read
         // again for the next element.
         int i = 0;

         while (i < this.candidates.size()) {
            // One Vector3i is passed in and reused for every read instead of allocating a new one
            // per candidate.
            Vector3i pos = this.candidates.get(i, position);
            // Only x and z decide the zone and biome; the candidate's y plays no part.
            ZoneGeneratorResult zoneResult = pattern.generate(seed, pos.x, pos.z);
            Zone zone = zoneResult.getZone();
            Biome biome = zone.biomePatternGenerator().generateBiomeAt(zoneResult, seed, pos.x, pos.z);
            if (this.biomeIds.contains(biome.getId())) {
               i++;
            } else {
               this.candidates.remove(i);
            }
         }

         return this.candidates;
      }
   }

   /**
    * Decoded settings: the optional rules and the wrapped location config whose output is
    * filtered.
    */
   public static class Config implements EventLocation.Config {
      public static final BuilderCodec<BiomeLocationV1.Config> CODEC = BuilderCodec.builder(BiomeLocationV1.Config.class, BiomeLocationV1.Config::new)
         .documentation("An EventLocation that filters the output of another EventLocation, restricting locations to specific world-gen-v1 Biomes.")
         .append(
            new KeyedCodec<>("Rules", BiomeLocationV1.Rule.ARRAY_CODEC),
            (self, value) -> self.rules = value,
            self -> self.rules
         )
         .documentation("A list of biome rules that candidate locations must match. May be omitted to match all biomes.")
         .add()
         .append(
            new KeyedCodec<>("Location", EventLocation.Config.TYPE_CODEC),
            (self, value) -> self.location = value,
            self -> self.location
         )
         .documentation("The EventLocation configuration to filter the output of.")
         .addValidator(Validators.nonNull())
         .add()
         .build();
      @Nullable
      protected BiomeLocationV1.Rule[] rules = null;
      @Nonnull
      protected EventLocation.Config location = NoLocation.Config.INSTANCE;

      @Nonnull
      @Override
      public EventLocation create() {
         return new BiomeLocationV1(this);
      }
   }

   /**
    * One zone glob plus an optional set of biome names; a null set matches every biome in a
    * matched zone.
    */
   public record Rule(@Nonnull String zone, @Nullable Set<String> biomes) {
      /**
       * Decodes the Biomes list into an ObjectOpenHashSet of names.
       */
      private static final SetCodec<String, ObjectOpenHashSet<String>> BIOMES_CODEC = new SetCodec<>(Codec.STRING, ObjectOpenHashSet::new, false);
      public static final RecordCodec<BiomeLocationV1.Rule> CODEC = RecordCodec.builder(BiomeLocationV1.Rule.class)
         .documentation("")
         .append(
            new KeyedCodec<>("Zone", Codec.STRING),
            BiomeLocationV1.Rule::zone,
            opts -> opts.documentation("The zone that the location should match. Supports glob wildcard matching.").addValidator(Validators.nonNull())
         )
         .append(
            new KeyedCodec<>("Biomes", BIOMES_CODEC),
            BiomeLocationV1.Rule::biomes,
            opts -> opts.documentation("The biomes that the location should match. May be omitted to match all biomes within a zone.")
         )
         .build(BiomeLocationV1.Rule::new);
      public static final ArrayCodec<BiomeLocationV1.Rule> ARRAY_CODEC = new ArrayCodec<>(BiomeLocationV1.Rule.CODEC, BiomeLocationV1.Rule[]::new);
      public static final BiomeLocationV1.Rule[] EMPTY_ARRAY = new BiomeLocationV1.Rule[0];
   }
}
