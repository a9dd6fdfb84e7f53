/*
 * Decodes optional point-grid settings and builds a candidate-point generator from them. build
 * first makes a cell distance function from CellType and a point evaluator from the density,
 * distance range, distance mode, skip and jitter settings. It then wraps the base generator in
 * layers in a fixed order: scale, noise displacement, offset, rotation. Each layer is added only
 * when its setting is present, and unset per-axis offsets and jitters fall back to the common
 * Offset and Jitter values.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.procedurallib.condition.DoubleThresholdCondition;
import com.hypixel.hytale.procedurallib.condition.IDoubleCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedResourcePointGenerator;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.cell.CellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.CellType;
import com.hypixel.hytale.procedurallib.logic.cell.DistanceCalculationMode;
import com.hypixel.hytale.procedurallib.logic.cell.GridCellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.HexCellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.PointDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.SkipCellPointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.jitter.CellJitter;
import com.hypixel.hytale.procedurallib.logic.point.DistortedPointGenerator;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.procedurallib.logic.point.OffsetPointGenerator;
import com.hypixel.hytale.procedurallib.logic.point.PointGenerator;
import com.hypixel.hytale.procedurallib.logic.point.ScaledPointGenerator;
import com.hypixel.hytale.procedurallib.random.CoordinateRotator;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PointGeneratorValue {
   public static final BuilderCodec<PointGeneratorValue> CODEC = BuilderCodec.builder(
         PointGeneratorValue.class, PointGeneratorValue::new
      )
      .append(new KeyedCodec<>("Seed", Codec.STRING), (value, seed) -> value.seed = seed, value -> value.seed)
      .documentation("The seed label for candidate-point generation. If absent, the parent seed is used.")
      .add()
      .append(new KeyedCodec<>("Scale", Codec.DOUBLE), (value, scale) -> value.scale = scale, value -> value.scale)
      .documentation("The coordinate scale of the point grid. If absent, the grid is not scaled.")
      .add()
      .append(
         new KeyedCodec<>("Randomizer", CoordinateRandomizerValue.CODEC),
         (value, randomizer) -> value.randomizer = randomizer,
         value -> value.randomizer
      )
      .documentation("The optional noise-based displacement of candidate points.")
      .add()
      .append(new KeyedCodec<>("Offset", Codec.DOUBLE), (value, offset) -> value.offset = offset, value -> value.offset)
      .documentation("The common coordinate offset for all axes. The default is zero.")
      .add()
      .append(new KeyedCodec<>("OffsetX", Codec.DOUBLE), (value, offset) -> value.offsetX = offset, value -> value.offsetX)
      .documentation("The X-coordinate offset, overriding Offset for the X axis.")
      .add()
      .append(new KeyedCodec<>("OffsetY", Codec.DOUBLE), (value, offset) -> value.offsetY = offset, value -> value.offsetY)
      .documentation("The Y-coordinate offset, overriding Offset for the Y axis.")
      .add()
      .append(new KeyedCodec<>("OffsetZ", Codec.DOUBLE), (value, offset) -> value.offsetZ = offset, value -> value.offsetZ)
      .documentation("The Z-coordinate offset, overriding Offset for the Z axis.")
      .add()
      .append(new KeyedCodec<>("Rotate", CoordinateRotatorValue.CODEC), (value, rotate) -> value.rotate = rotate, value -> value.rotate)
      .documentation("The optional coordinate rotation applied to the point grid.")
      .add()
      .append(new KeyedCodec<>("CellType", Codec.STRING), (value, type) -> value.cellType = type, value -> value.cellType)
      .documentation("The point-grid cell geometry. The default is SQUARE.")
      .add()
      .append(new KeyedCodec<>("DistanceMode", Codec.STRING), (value, mode) -> value.distanceMode = mode, value -> value.distanceMode)
      .documentation("The point-distance formula. The default is EUCLIDEAN.")
      .add()
      .append(new KeyedCodec<>("Density", PrefabPatternValueCodecs.THRESHOLD), (value, density) -> value.density = density, value -> value.density)
      .documentation("The optional condition controlling which candidate points remain active.")
      .add()
      .append(
         new KeyedCodec<>("DistanceRange", PrefabPatternValueCodecs.RANGE),
         (value, range) -> value.distanceRange = range,
         value -> value.distanceRange
      )
      .documentation("The optional random modifier added to candidate-point distances.")
      .add()
      .append(new KeyedCodec<>("Skip", PrefabPatternValueCodecs.TRUNCATING_INTEGER), (value, skip) -> value.skip = skip, value -> value.skip)
      .documentation("The number of nearer candidate points skipped. The default is zero.")
      .add()
      .append(new KeyedCodec<>("SkipMode", Codec.STRING), (value, mode) -> value.skipMode = mode, value -> value.skipMode)
      .documentation("The strategy used to skip candidate points. The default is CHECKERBOARD.")
      .add()
      .append(new KeyedCodec<>("Jitter", Codec.DOUBLE), (value, jitter) -> value.jitter = jitter, value -> value.jitter)
      .documentation("The common candidate-point jitter for all axes. The default is 1.")
      .add()
      .append(new KeyedCodec<>("JitterX", Codec.DOUBLE), (value, jitter) -> value.jitterX = jitter, value -> value.jitterX)
      .documentation("The X-axis point jitter, overriding Jitter.")
      .add()
      .append(new KeyedCodec<>("JitterY", Codec.DOUBLE), (value, jitter) -> value.jitterY = jitter, value -> value.jitterY)
      .documentation("The Y-axis point jitter, overriding Jitter.")
      .add()
      .append(new KeyedCodec<>("JitterZ", Codec.DOUBLE), (value, jitter) -> value.jitterZ = jitter, value -> value.jitterZ)
      .documentation("The Z-axis point jitter, overriding Jitter.")
      .add()
      .build();
   /**
    * Every field stays null until its key is decoded, and build treats null as "use the default"
    * or "skip this layer".
    */
   @Nullable
   private String seed;
   @Nullable
   private Double scale;
   @Nullable
   private CoordinateRandomizerValue randomizer;
   @Nullable
   private Double offset;
   @Nullable
   private Double offsetX;
   @Nullable
   private Double offsetY;
   @Nullable
   private Double offsetZ;
   @Nullable
   private CoordinateRotatorValue rotate;
   @Nullable
   private String cellType;
   @Nullable
   private String distanceMode;
   @Nullable
   private PrefabPatternAsset.ThresholdValue density;
   @Nullable
   private PrefabPatternAsset.RangeValue distanceRange;
   @Nullable
   private Integer skip;
   @Nullable
   private String skipMode;
   @Nullable
   private Double jitter;
   @Nullable
   private Double jitterX;
   @Nullable
   private Double jitterY;
   @Nullable
   private Double jitterZ;

   @Nonnull
   public IPointGenerator build(@Nonnull SeedString<? extends SeedResource> buildSeed, @Nonnull PrefabPatternAsset.BuildContext context) throws WorldGenCompositionException {
      CellDistanceFunction distance = this.buildDistanceFunction();
      // The evaluator gets its own ".PointEvaluator" seed.
      PointEvaluator evaluator = this.buildPointEvaluator(buildSeed.append(".PointEvaluator"));
      // materializeHash receives this.seed, which is null when Seed is absent; the codec
      // documentation says the parent seed is then used. buildSeed.get() is passed to the
      // generator as well.
      PointGenerator pointGenerator = new SeedResourcePointGenerator(buildSeed.materializeHash(this.seed), distance, evaluator, buildSeed.get());
      IPointGenerator result = pointGenerator;
      // Each later layer wraps the result so far, so scaling is innermost and rotation outermost.
      // Reordering these blocks changes how the transforms compose.
      if (this.scale != null) {
         result = new ScaledPointGenerator(pointGenerator, this.scale);
      }

      if (this.randomizer != null) {
         // The randomizer is built with the same buildSeed as the base generator, not a suffixed
         // copy.
         result = new DistortedPointGenerator(result, this.randomizer.build(buildSeed, context));
      }

      // Any one of the four offset keys enables this layer. For example, OffsetY = 5 alone gives
      // (0, 5, 0), while Offset = 2 with OffsetX = 7 gives (7, 2, 2).
      if (this.hasOffset()) {
         double common = this.offset == null ? 0.0 : this.offset;
         result = new OffsetPointGenerator(
            result, this.offsetX == null ? common : this.offsetX, this.offsetY == null ? common : this.offsetY, this.offsetZ == null ? common : this.offsetZ
         );
      }

      if (this.rotate != null) {
         CoordinateRotator rotation = this.rotate.build();
         // A rotator equal to CoordinateRotator.NONE adds no layer, so an identity rotation does
         // not wrap the generator.
         if (rotation != CoordinateRotator.NONE) {
            result = new DistortedPointGenerator(result, rotation);
         }
      }

      return result;
   }

   @Nonnull
   private CellDistanceFunction buildDistanceFunction() {
      // An absent CellType means SQUARE, and enumValue reports an unrecognised name under the
      // label "CellType". The switch has no default, so it must name every CellType constant;
      // adding one requires a new case here.
      return switch (WorldGenAssetDiagnostics.enumValue(CellType.class, this.cellType == null ? "SQUARE" : this.cellType, "CellType")) {
         case SQUARE -> GridCellDistanceFunction.DISTANCE_FUNCTION;
         case HEX -> HexCellDistanceFunction.DISTANCE_FUNCTION;
      };
   }

   @Nonnull
   private PointEvaluator buildPointEvaluator(@Nonnull SeedString<? extends SeedResource> evaluatorSeed) {
      // Density and distance modifier stay null when their keys are absent, and are passed to
      // PointEvaluator.of as null.
      IDoubleCondition densityCondition = null;
      if (this.density != null) {
         densityCondition = new DoubleThresholdCondition(this.density.build());
      }

      IDoubleRange distanceModifier = null;
      if (this.distanceRange != null) {
         distanceModifier = this.distanceRange.build();
      }

      // An absent DistanceMode means EUCLIDEAN, and the chosen DistanceCalculationMode supplies
      // the point distance function.
      PointDistanceFunction distanceFunction = WorldGenAssetDiagnostics.enumValue(
            DistanceCalculationMode.class, this.distanceMode == null ? "EUCLIDEAN" : this.distanceMode, "DistanceMode"
         )
         .getFunction();
      // Skip defaults to 0. The codec truncates it to an integer.
      int skipCount = this.skip == null ? 0 : this.skip;
      // The default mode is the name of SkipCellPointEvaluator.DEFAULT_MODE, so it follows that
      // constant rather than a literal here.
      SkipCellPointEvaluator.Mode mode = WorldGenAssetDiagnostics.enumValue(
         SkipCellPointEvaluator.Mode.class,
         this.skipMode == null ? SkipCellPointEvaluator.DEFAULT_MODE.name() : this.skipMode,
         "SkipMode"
      );
      // Jitter defaults to 1.0 on each axis. For example, Jitter = 0.5 with JitterZ = 0 gives
      // (0.5, 0.5, 0), and no jitter keys at all give (1, 1, 1).
      double common = this.jitter == null ? 1.0 : this.jitter;
      CellJitter cellJitter = CellJitter.of(
         this.jitterX == null ? common : this.jitterX, this.jitterY == null ? common : this.jitterY, this.jitterZ == null ? common : this.jitterZ
      );
      return PointEvaluator.of(distanceFunction, densityCondition, distanceModifier, skipCount, mode, cellJitter);
   }

   /**
    * True when any offset key was decoded, even with value 0, so an explicit zero still adds an
    * OffsetPointGenerator.
    */
   private boolean hasOffset() {
      return this.offset != null || this.offsetX != null || this.offsetY != null || this.offsetZ != null;
   }
}
