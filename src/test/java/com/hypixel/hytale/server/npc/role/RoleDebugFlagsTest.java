/*
 * Tests how RoleDebugFlags turns names into an EnumSet. Each name may be a single flag or a
 * preset, names are matched ignoring case, and all of them are merged into one set. Presets are
 * handed out as fresh copies, and lists are written in the enum's declaration order.
 */
package com.hypixel.hytale.server.npc.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class RoleDebugFlagsTest {
   @Test
   void flagsAndPresetsAreMergedCaseInsensitively() {
      // "move" is a preset that already holds Collisions (see presetsAreHandedOutAsCopies). The
      // separate "collisions" simply merges into the same set.
      assertEquals(
         EnumSet.of(RoleDebugFlags.MotionControllerMove, RoleDebugFlags.Collisions, RoleDebugFlags.VisPath),
         RoleDebugFlags.getFlags(new String[]{"MOVE", "vispath", "collisions"})
      );
      // The Default preset is every flag except ValidatePositions.
      assertEquals(EnumSet.complementOf(EnumSet.of(RoleDebugFlags.ValidatePositions)), RoleDebugFlags.getFlags(new String[]{"Default"}));
      assertTrue(RoleDebugFlags.getFlags(new String[]{"none"}).isEmpty());
      // "none" gives an empty set, but an empty array is rejected.
      assertThrows(IllegalArgumentException.class, () -> RoleDebugFlags.getFlags(new String[0]));
      // An unknown name fails the whole call, even after a valid one. The message quotes the bad
      // name and lists the valid flag and preset names.
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RoleDebugFlags.getFlags(new String[]{"move", "bogus"}));
      assertTrue(e.getMessage().contains("'bogus'") && e.getMessage().contains("visSensorInfo") && e.getMessage().contains("BeaconMessages"));
   }

   @Test
   void presetsAreHandedOutAsCopies() {
      // Clearing a returned preset, or adding to a returned set, must not change later lookups.
      RoleDebugFlags.getPreset("move").clear();
      RoleDebugFlags.getFlags(new String[]{"visMove"}).add(RoleDebugFlags.Flock);
      assertEquals(EnumSet.of(RoleDebugFlags.MotionControllerMove, RoleDebugFlags.Collisions), RoleDebugFlags.getPreset("MoVe"));
      assertEquals(EnumSet.of(RoleDebugFlags.VisSteeringPost, RoleDebugFlags.VisTranslation), RoleDebugFlags.getPreset("visMove"));
      // A flag name is not a preset, so getPreset throws.
      assertThrows(IllegalArgumentException.class, () -> RoleDebugFlags.getPreset("Flock"));
      assertTrue(RoleDebugFlags.havePreset("DISPLAY"));
      // havePreset accepts null and answers false.
      assertFalse(RoleDebugFlags.havePreset(null));
   }

   @Test
   void listsFollowDeclarationOrder() {
      EnumSet<RoleDebugFlags> flags = EnumSet.of(RoleDebugFlags.VisPath, RoleDebugFlags.TraceFail);
      // TraceFail comes out before VisPath, following the enum's order rather than the order given
      // to EnumSet.of.
      assertEquals("x: TraceFail, VisPath", RoleDebugFlags.getListOfFlags(flags, new StringBuilder("x: ")).toString());
      // An empty set appends nothing, not even a separator.
      assertEquals("", RoleDebugFlags.getListOfFlags(EnumSet.noneOf(RoleDebugFlags.class), new StringBuilder()).toString());
      assertTrue(RoleDebugFlags.getListOfAllPresets(new StringBuilder()).toString().startsWith("none, all, move, steer"));
   }
}
