package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A hitbox turns about the block's centre with the rotation the block is placed with.
 */
class BlockBoundingBoxesTest {
   @Test
   void aQuarterTurnOfYawSwapsTheFootprint() {
      BlockBoundingBoxes bed = new BlockBoundingBoxes("Bed", new Box(0.0, 0.0, 0.0, 1.0, 0.5, 2.0));
      Box turned = bed.get(new RotationTuple(Rotation.Ninety, Rotation.None, Rotation.None).index()).getBoundingBox();
      assertEquals(List.of(0.0, 0.0, 0.0, 2.0, 0.5, 1.0), List.of(turned.min.x, turned.min.y, turned.min.z, turned.max.x, turned.max.y, turned.max.z));
      Box upsideDown = bed.get(new RotationTuple(Rotation.None, Rotation.OneEighty, Rotation.None).index()).getBoundingBox();
      assertEquals(List.of(0.5, 1.0), List.of(upsideDown.min.y, upsideDown.max.y));
   }
}
