/*
 * Holds the decoded settings for one unique prefab placement and turns them into a runtime
 * UniquePrefabConfiguration. CODEC fills the mutable fields from asset data. Optional keys that
 * are absent stay null, and numeric or boolean keys keep their field initializers. build then
 * converts each field into a condition or value, using an always-true condition or a fixed default
 * for most absent fields. buildRotations and buildBiomeMask are private helpers called only from
 * build, which needs the seed and BuildContext to resolve masks, biome rules and noise.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.HeightThresholdValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.prefab.unique.UniquePrefabConfiguration;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.HashSetIntCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.condition.ConstantBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ConstantIntCondition;
import com.hypixel.hytale.procedurallib.condition.HeightCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class UniquePrefabConfigurationValue {
   /**
    * One string-array codec is shared by the Rotations and BiomeMask keys. Each keeps the entries
    * in their decoded order.
    */
   private static final Codec<String[]> STRING_ARRAY_CODEC = new ArrayCodec<>(Codec.STRING, String[]::new);
   /**
    * Anchor is the only key given true as KeyedCodec's third argument. The documented defaults
    * repeat the field initializers below, because the codec leaves a field untouched when its key
    * is absent.
    */
   public static final BuilderCodec<UniquePrefabConfigurationValue> CODEC = BuilderCodec.builder(UniquePrefabConfigurationValue.class, UniquePrefabConfigurationValue::new)
.append(
   new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC),
   (o, threshold) -> o.heightThreshold = threshold,
   o -> o.heightThreshold
)
.documentation("The optional world-height condition for candidate locations.")
.add()
.append(
   new KeyedCodec<>("Mask", BlockMask.CHILD_ASSET_CODEC),
   (o, maskKey) -> o.mask = maskKey,
   o -> o.mask
)
.documentation("The optional Replacement block mask key or inline asset used for placement.")
.add()
.append(
   new KeyedCodec<>("MaskCacheKey", Codec.STRING),
   (o, key) -> o.maskCacheKey = key,
   o -> o.maskCacheKey
)
.documentation("The optional cache key shared by equivalent block masks.")
.add()
.append(
   new KeyedCodec<>("Rotations", STRING_ARRAY_CODEC),
   (o, rotations) -> o.rotations = rotations,
   o -> o.rotations
)
.documentation("The allowed prefab rotations. If absent, all rotations are allowed.")
.add()
.append(
   new KeyedCodec<>("BiomeMask", STRING_ARRAY_CODEC),
   (o, maskKey) -> o.biomeMask = maskKey,
   o -> o.biomeMask
)
.documentation("The optional biome rules allowed for placement.")
.add()
.append(
   new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC),
   (o, mask) -> o.noiseMask = mask,
   o -> o.noiseMask
)
.documentation("The optional noise condition for placement.")
.add()
.append(
   new KeyedCodec<>("ParentBlocks", BlockMask.CHILD_ASSET_CODEC),
   (o, p) -> o.parent = p,
   o -> o.parent
)
.documentation("The optional Blocks mask key or inline asset that selects blocks and fluids below the prefab anchor.")
.add()
.append(
   new KeyedCodec<>("Anchor", ZoneAsset.Vector2Value.CODEC, true),
   (o, v) -> o.anchor = v,
   o -> o.anchor
)
.documentation("The prefab anchor offset in horizontal X and Z block coordinates.")
.add()
.append(
   new KeyedCodec<>("SpawnOffset", ZoneAsset.Vector3Value.CODEC),
   (o, offset) -> o.spawnOffset = offset,
   o -> o.spawnOffset
)
.documentation("The X, Y, and Z block offset applied to the spawn point. The default is (0, -5000, 0).")
.add()
.append(
   new KeyedCodec<>("MaxDistance", Codec.DOUBLE),
   (o, d) -> o.maxDistance = d,
   o -> o.maxDistance
)
.documentation("The maximum placement distance from the anchor, in blocks. The default is 100.")
.add()
.append(
   new KeyedCodec<>("FitHeightmap", Codec.BOOLEAN),
   (o, b) -> o.fitHeightmap = b,
   o -> o.fitHeightmap
)
.documentation("Whether placement follows the terrain heightmap. The default is false.")
.add()
.append(
   new KeyedCodec<>("Submerge", Codec.BOOLEAN),
   (o, b) -> o.submerge = b,
   o -> o.submerge
)
.documentation("Whether placement can extend below its surface anchor. The default is false.")
.add()
.append(
   new KeyedCodec<>("OnWater", Codec.BOOLEAN),
   (o, b) -> o.onWater = b,
   o -> o.onWater
)
.documentation("Whether placement anchors to water surfaces. The default is false.")
.add()
.append(
   new KeyedCodec<>("Environment", Codec.STRING),
   (o, envKey) -> o.environment = envKey,
   o -> o.environment
)
.documentation("The optional environment key assigned around the placed prefab.")
.add()
.append(
   new KeyedCodec<>("MaxAttempts", ZoneValueCodecs.TRUNCATING_INTEGER),
   (o, i) -> o.maxAttempts = i,
   o -> o.maxAttempts
)
.documentation("The maximum candidate placements tested. The default is 5000.")
.add()
.append(
   new KeyedCodec<>("ExclusionRadius", Codec.DOUBLE),
   (o, d) -> o.exclusionRadius = d,
   o -> o.exclusionRadius
)
.documentation("The minimum distance from other unique prefabs, in blocks. The default is 50.")
.add()
.append(
   new KeyedCodec<>("IsSpawn", Codec.BOOLEAN),
   (o, b) -> o.isSpawn = b,
   o -> o.isSpawn
)
.documentation("Whether this prefab defines the world spawn. The default is false.")
.add()
.append(
   new KeyedCodec<>("BorderExclusion", Codec.DOUBLE),
   (o, d) -> o.borderExclusion = d,
   o -> o.borderExclusion
)
.documentation("The minimum distance from a zone border, in blocks. The default is 25.")
.add()
.append(
   new KeyedCodec<>("ShowOnMap", Codec.BOOLEAN),
   (o, b) -> o.showOnMap = b,
   o -> o.showOnMap
)
.documentation("Whether the placed prefab appears on the map. The default is false.")
.add()
.build();
   /**
    * When null, build passes a null height condition instead of an always-true one, unlike the
    * other optional conditions.
    */
   @Nullable
   private HeightThresholdValue heightThreshold;
   @Nullable
   private String mask;
   /**
    * This key is read only when mask is set, to form the mask context passed to
    * BlockMaskResolver.replacement.
    */
   @Nullable
   private String maskCacheKey;
   @Nullable
   private String[] rotations;
   @Nullable
   private String[] biomeMask;
   @Nullable
   private NoiseConditionValue noiseMask;
   @Nullable
   private String parent;
   /**
    * A null anchor still decodes into this field, but build sends it through ZoneAsset.required
    * before calling its build method.
    */
   @Nullable
   private ZoneAsset.Vector2Value anchor;
   @Nullable
   private ZoneAsset.Vector3Value spawnOffset;
   /**
    * These initializers are the effective defaults: 100 for maxDistance, 5000 for maxAttempts, 50
    * for exclusionRadius and 25 for borderExclusion.
    */
   private double maxDistance = 100.0;
   private boolean fitHeightmap;
   private boolean submerge;
   private boolean onWater;
   @Nullable
   private String environment;
   private int maxAttempts = 5000;
   private double exclusionRadius = 50.0;
   private boolean isSpawn;
   private double borderExclusion = 25.0;
   private boolean showOnMap;

   /**
    * Resolves each field in turn and passes the results to the UniquePrefabConfiguration
    * constructor in its positional order. Swapping two arguments of the same type, such as the
    * double or boolean ones, would compile but change behaviour. A failure in any helper, such as
    * an unmatched biome rule, ends the build without producing a configuration.
    */
   @Nonnull
   UniquePrefabConfiguration build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull ZoneAsset.BuildContext context) throws WorldGenCompositionException {
      ICoordinateRndCondition height = this.heightThreshold == null
         ? null
         : new HeightCondition(this.heightThreshold.build(seed, context));
      // An absent mask becomes BlockMaskCondition.DEFAULT_TRUE, so every block passes the
      // replacement check.
      BlockMaskCondition blockMask = this.mask == null
         ? BlockMaskCondition.DEFAULT_TRUE
         : BlockMaskResolver.replacement(this.mask, seed, ZoneAsset.maskContext(context, this.maskCacheKey));
      PrefabRotation[] rotation = this.buildRotations();
      IIntCondition biomeIdMask = this.buildBiomeMask(seed, context);
      // Even without a NoiseMask, a seeded default noise condition is built from the same seed.
      ICoordinateCondition noise = this.noiseMask == null
         ? NoiseConditionValue.buildDefault(seed)
         : this.noiseMask.build(seed, context);
      IBlockFluidCondition parentBlocks = ConstantBlockFluidCondition.DEFAULT_TRUE;
      if (this.parent != null) {
         // ParentBlocks resolves through the context's block-mask lookup, whereas Mask goes
         // through the seeded replacement resolver.
         parentBlocks = BlockMaskResolver.blocks(this.parent, context::resolveBlockMask);
      }

      return new UniquePrefabConfiguration(
         height,
         blockMask,
         rotation,
         biomeIdMask,
         noise,
         parentBlocks,
         ZoneAsset.required(this.anchor, "Unique prefab Anchor").build(),
         this.spawnOffset == null ? new Vector3d(0.0, -5000.0, 0.0) : this.spawnOffset.build(),
         this.maxDistance,
         this.fitHeightmap,
         this.submerge,
         this.onWater,
         ZoneAsset.resolveEnvironment(this.environment),
         this.maxAttempts,
         this.exclusionRadius,
         this.isSpawn,
         this.borderExclusion,
         this.showOnMap
      );
   }

   /**
    * Returns null when Rotations is absent, which the key's documentation treats as allowing every
    * rotation. Otherwise each string becomes a PrefabRotation through enumValue, with "Rotations"
    * as the field named in diagnostics. The output has the same length and order, and duplicates
    * are kept. An empty array yields an empty array, not null.
    */
   @Nullable
   private PrefabRotation[] buildRotations() {
      if (this.rotations == null) {
         return null;
      } else {
         PrefabRotation[] allowed = new PrefabRotation[this.rotations.length];

         for (int i = 0; i < allowed.length; i++) {
            allowed[i] = WorldGenAssetDiagnostics.enumValue(PrefabRotation.class, this.rotations[i], "Rotations");
         }

         return allowed;
      }
   }

   /**
    * Merges the biome ids matched by every rule into one set for the current zone. For example,
    * rules resolving to [3, -1] and [3, 7] give the set {3, 7}. An absent or empty BiomeMask, or
    * one whose ids are all negative, returns DEFAULT_TRUE, so every biome is allowed.
    */
   @Nonnull
   private IIntCondition buildBiomeMask(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull ZoneAsset.BuildContext context) {
      if (this.biomeMask == null) {
         return ConstantIntCondition.DEFAULT_TRUE;
      } else {
         IntOpenHashSet biomeIds = new IntOpenHashSet();

         for (String rule : this.biomeMask) {
            // Each rule is resolved against this context's own zone key, so the same rule text can
            // match different ids in different zones.
            int[] resolvedIds = context.resolveBiomeRule(context.zoneKey(), rule);
            // A rule that resolves to no ids is an error, not a rule that is skipped.
            if (resolvedIds.length == 0) {
               throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule does not match any biome: " + rule);
            }

            for (int id : resolvedIds) {
               // Negative ids are dropped. A rule matching only negative ids passes the check
               // above but adds nothing.
               if (id >= 0) {
                  biomeIds.add(id);
               }
            }
         }

         return biomeIds.isEmpty() ? ConstantIntCondition.DEFAULT_TRUE : new HashSetIntCondition(biomeIds);
      }
   }
}
