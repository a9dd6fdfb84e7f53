/*
 * Adds to Codec what an asset store needs: the key codec, access to an asset's load data, and
 * decoding with inheritance from a parent asset.
 */
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * The codec of an asset type. Decoded with an {@link AssetExtraInfo}, it gives the asset its key and
 * {@link AssetExtraInfo.Data}; with a parent, the keys missing from the document take the parent's values.
 */
public interface AssetCodec<K, T extends JsonAsset<K>> extends Codec<T> {
   /**
    * Reads keys, for example from file names or from references to assets of this type.
    */
   @Nonnull
   Codec<K> getKeyCodec();

   /**
    * Null when the asset never received data, for instance because it was decoded outside an asset
    * load.
    */
   @Nullable
   AssetExtraInfo.Data getData(@Nonnull T asset);

   /**
    * A null parent means nothing is inherited; the call then behaves like a plain decode of the
    * document.
    */
   @Nonnull
   T decodeAndInherit(@Nonnull BsonDocument document, @Nullable T parent, @Nonnull ExtraInfo extraInfo);
}
