/*
 * Decodes each knockback kind through Knockback.CODEC by its Type field and checks calculateVector
 * against hand-worked vectors. The arguments are source, target, body yaw and head yaw; the fourth
 * is the head yaw, since a NaN there falls back to the third. assertVector compares each component
 * to within 1e-6, and the modules are shut down in finally.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.nio.file.Path;
import java.util.List;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnockbackTest {
   private static final double HALF_PI = Math.PI / 2.0;
   @TempDir
   Path dir;

   @Test
   void knockbackKindsDecodedByTypeComputeTheirVectors() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, InteractionModule.class));
      try {
         Vector3d origin = new Vector3d();
         // Radial: unit direction source to target, scaled by force, Y replaced by VelocityY.
         Knockback radial = decode("{\"Type\": \"Radial\", \"Force\": 2, \"VelocityY\": 1}");
         // Direction (3, 0, 4) has length 5, giving (0.6, 0, 0.8); times force 2 this is (1.2, 0,
         // 1.6), and Y is then set to 1.
         assertVector(1.2, 1.0, 1.6, radial.calculateVector(origin, new Vector3d(3.0, 0.0, 4.0), 0.0F, 0.0F));
         // Angle 90 turns it to the source's left.
         Knockback radialLeft = decode("{\"Type\": \"Radial\", \"Force\": 2, \"Angle\": 90}");
         // Turning (1.2, 1.6) in x and z by 90 degrees gives (1.6, -1.2), which is the source's
         // left in this convention.
         assertVector(1.6, 0.0, -1.2, radialLeft.calculateVector(origin, new Vector3d(3.0, 0.0, 4.0), 0.0F, 0.0F));
         // Coincident positions fall back to forward turned by the yaw; a missing head yaw falls back to the body yaw.
         assertVector(-2.0, 1.0, 0.0, radial.calculateVector(origin, origin, (float)HALF_PI, Float.NaN));
         Knockback angled = decode("{\"Type\": \"Angled\", \"Force\": 3, \"AngleReference\": \"Rotation\", \"Angle\": 180, \"VelocityY\": 0.5}");
         // The target at (9, 9, 9) plays no part: the result comes only from the head yaw of pi/2
         // plus the 180 degree Angle, scaled by 3, with Y set to 0.5.
         assertVector(0.0, 0.5, 3.0, angled.calculateVector(origin, new Vector3d(9.0, 9.0, 9.0), 0.0F, (float)HALF_PI));
         // Force: the direction is normalized and turned by the head yaw only.
         Knockback force = decode("{\"Type\": \"Force\", \"Force\": 2, \"Direction\": {\"X\": 3, \"Y\": 0, \"Z\": 0}}");
         // (3, 0, 0) normalises to (1, 0, 0); times 2 and turned by the head yaw of pi/2 this
         // gives (0, 0, -2), while the body yaw of 0 is ignored.
         assertVector(0.0, 0.0, -2.0, force.calculateVector(origin, origin, 0.0F, (float)HALF_PI));
         // With no Direction the vector is straight up at the force's length, and yaws of 1 radian
         // do not turn it.
         assertVector(0.0, 2.0, 0.0, decode("{\"Type\": \"Force\", \"Force\": 2}").calculateVector(origin, origin, 1.0F, 1.0F));
      } finally {
         plugins.shutdown();
      }
   }

   private static Knockback decode(String json) {
      return Knockback.CODEC.decode(BsonDocument.parse(json), new ExtraInfo());
   }

   /**
    * The vector is included in each failure message so that a wrong component shows the whole
    * result.
    */
   private static void assertVector(double x, double y, double z, Vector3dc actual) {
      assertEquals(x, actual.x(), 1.0E-6, "x of " + actual);
      assertEquals(y, actual.y(), 1.0E-6, "y of " + actual);
      assertEquals(z, actual.z(), 1.0E-6, "z of " + actual);
   }
}
