/*
 * Holds a block family's map from state name to block key, decoded from States, and answers
 * lookups both ways: name to key by a map lookup, and key to name by scanning the entries.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The states of a block family: each state name with the key of the block type that is the block in that state.
 */
public class StateData {
   /**
    * LinkedHashMap keeps the JSON order, so getStateNames iterates in that order, and a key listed
    * under two states resolves to the first of them.
    */
   @Nonnull
   public static final BuilderCodec<StateData> CODEC = BuilderCodec.builder(StateData.class, StateData::new)
      .append(new KeyedCodec<>("States", new MapCodec<>(Codec.STRING, LinkedHashMap::new)), (o, v) -> o.blockKeys = v, o -> o.blockKeys)
      .add()
      .build();
   /**
    * Map.of() is an empty immutable map, so a StateData without States has no state names and
    * answers null to every lookup.
    */
   @Nonnull
   private Map<String, String> blockKeys = Map.of();

   @Nonnull
   public Set<String> getStateNames() {
      return this.blockKeys.keySet();
   }

   @Nullable
   public String getBlockKey(@Nonnull String stateName) {
      return this.blockKeys.get(stateName);
   }

   /** The state whose block type has this key, or null when the key is not one of the family's states. */
   @Nullable
   public String getStateForBlock(@Nonnull String blockKey) {
      // This is a linear scan over every state, so its cost grows with the size of the family.
      for (Map.Entry<String, String> entry : this.blockKeys.entrySet()) {
         if (blockKey.equals(entry.getValue())) {
            return entry.getKey();
         }
      }

      return null;
   }
}
