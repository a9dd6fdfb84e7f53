/*
 * Decodes an item's Weapon object with a codec that reads no keys, so any Weapon object, even an
 * empty one, yields an instance.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The weapon part of an item; its presence makes the item a weapon, which core abilities need held.
 */
public class ItemWeapon {
   public static final BuilderCodec<ItemWeapon> CODEC = BuilderCodec.builder(ItemWeapon.class, ItemWeapon::new).build();
}
