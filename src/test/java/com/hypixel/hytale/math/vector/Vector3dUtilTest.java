package com.hypixel.hytale.math.vector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class Vector3dUtilTest {
   @Test
   void lookDirectionAgreesWithForwardTurnedByJoml() {
      float yaw = 0.7F;
      float pitch = 0.3F;
      Vector3d expected = new Vector3d(Vector3dUtil.FORWARD).rotateX(pitch).rotateY(yaw);
      Vector3d direction = new Transform(new Vector3d(), new Rotation3f(pitch, yaw, 0.0F)).getDirection();
      assertEquals(0.0, expected.distance(direction), 1e-6);
      assertEquals(0.0, Vector3dUtil.setYawPitch(0.0, Math.PI / 2, new Vector3d()).distance(Vector3dUtil.UP), 1e-9);
   }
}
