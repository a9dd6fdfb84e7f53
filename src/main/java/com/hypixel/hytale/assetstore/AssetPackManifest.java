/*
 * Describes a pack's manifest.json through CODEC. The codec builds an instance with the
 * no-argument constructor, then reads the Name key into the name field and writes it back from
 * that field.
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * The {@code manifest.json} of an asset pack: the name shown for the pack.
 */
public class AssetPackManifest {
   public static final BuilderCodec<AssetPackManifest> CODEC = BuilderCodec.builder(AssetPackManifest.class, AssetPackManifest::new)
      .append(new KeyedCodec<>("Name", Codec.STRING, true), (manifest, name) -> manifest.name = name, manifest -> manifest.name)
      .documentation("The name shown for the pack.")
      .add()
      .build();
   private String name;

   @Nonnull
   public String getName() {
      return this.name;
   }
}
