/*
 * Holds static checks for fluid spreading; the private constructor prevents instances.
 */
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;

/**
 * The rules by which fluids spread through blocks.
 */
public final class FluidTicker {
   private FluidTicker() {
   }

   /**
    * A solid block holds no fluid: fluid in its cell is hidden and does not spread from it.
    */
   public static boolean isSolid(@Nonnull BlockType blockType) {
      // Only the Solid material counts. Empty and every other material return false, whatever the
      // block's opacity.
      return blockType.getMaterial() == BlockMaterial.Solid;
   }
}
