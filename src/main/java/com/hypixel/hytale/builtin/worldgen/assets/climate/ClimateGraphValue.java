/*
 * Holds the decoded settings for a climate graph and turns them into a runtime ClimateGraph. The
 * codec fills four fields, and any key left out keeps its default: fade mode CHILDREN, fade radius
 * 50, fade distance 100, and no root climates. build() converts each root entry and resolves the
 * fade-mode text to the enum before creating the graph.
 */
package com.hypixel.hytale.builtin.worldgen.assets.climate;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateGraph;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateType;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

public final class ClimateGraphValue {
   /**
    * One shared instance of the depth-limited array codec, so the root list is decoded through the
    * same nesting guard.
    */
   private static final Codec<ClimateMaskAsset.ClimateTypeValue[]> CLIMATE_TYPE_ARRAY_CODEC = new ClimateTypeArrayCodec();
   public static final BuilderCodec<ClimateGraphValue> CODEC = BuilderCodec.builder(ClimateGraphValue.class, ClimateGraphValue::new)
      .append(
         new KeyedCodec<>("FadeMode", Codec.STRING),
         (graph, value) -> graph.fadeMode = value,
         graph -> graph.fadeMode
      )
      .documentation("The climate graph nodes included in fades. The default is CHILDREN.")
      .add()
      .append(
         new KeyedCodec<>("FadeRadius", Codec.DOUBLE),
         (graph, value) -> graph.fadeRadius = value,
         graph -> graph.fadeRadius
      )
      .documentation("The climate-space radius blended around graph points. The default is 50.")
      .add()
      .append(
         new KeyedCodec<>("FadeDistance", Codec.DOUBLE),
         (graph, value) -> graph.fadeDistance = value,
         graph -> graph.fadeDistance
      )
      .documentation("The climate-space distance used for graph transitions. The default is 100.")
      .add()
      .append(
         new KeyedCodec<>("Climates", CLIMATE_TYPE_ARRAY_CODEC),
         (graph, value) -> graph.climates = value,
         graph -> graph.climates
      )
      .documentation("The ordered root nodes of the climate graph. The default is an empty array.")
      .add()
      .build();
   /**
    * Kept as text and turned into the enum only in build(), so a bad name in the asset is reported
    * when the graph is built, not when it is decoded.
    */
   private String fadeMode = ClimateGraph.FadeMode.CHILDREN.name();
   private double fadeRadius = 50.0;
   private double fadeDistance = 100.0;
   private ClimateMaskAsset.ClimateTypeValue[] climates = new ClimateMaskAsset.ClimateTypeValue[0];

   @Nonnull
   ClimateGraph build() {
      // The output array matches the root list in length and order, so an empty Climates list
      // gives a graph with no roots.
      ClimateType[] builtClimates = new ClimateType[this.climates.length];

      for (int i = 0; i < builtClimates.length; i++) {
         // Each root is built with a null argument.
         builtClimates[i] = this.climates[i].build(null);
      }

      // The fixed 512 and both fade distances pass through unchanged, and enumValue resolves the
      // stored mode name against ClimateGraph.FadeMode.
      return new ClimateGraph(
         512,
         builtClimates,
         WorldGenAssetDiagnostics.enumValue(ClimateGraph.FadeMode.class, this.fadeMode, "FadeMode"),
         this.fadeRadius,
         this.fadeDistance
      );
   }
}
