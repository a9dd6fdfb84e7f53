/*
 * Turns three coordinate arguments into a world-section position, taking the base for relative
 * axes from the command sender when any axis is relative. The context-based overload asks
 * SenderPosition for a base point and hands it to the Vector3d overload. That overload rejects
 * height-style coordinates before resolving each axis. Absolute axes are used as section numbers
 * directly, while relative axes are resolved against the base in blocks.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.exceptions.GeneralCommandException;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class RelativeSectionPosition {
   @Nonnull
   private static final Message MESSAGE_COMMANDS_ERRORS_SECTION_POSITION_HEIGHT = Message.translation("server.commands.errors.sectionPositionHeight");
   @Nonnull
   private final IntCoord x;
   @Nonnull
   private final IntCoord y;
   @Nonnull
   private final IntCoord z;

   public RelativeSectionPosition(@Nonnull IntCoord x, @Nonnull IntCoord y, @Nonnull IntCoord z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   @Nonnull
   public Vector3i getSectionPosition(@Nonnull CommandContext context, @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
      // The sender lookup gets the relative flag, so a non-player sender fails only when some axis
      // actually needs a base.
      return this.getSectionPosition(SenderPosition.resolve(context, componentAccessor, this.isRelative()));
   }

   @Nonnull
   public Vector3i getSectionPosition(@Nonnull Vector3d base) {
      // All three axes are checked before any is resolved, so one height coordinate fails the
      // whole position with the translated section-height error.
      if (!this.x.isHeight() && !this.y.isHeight() && !this.z.isHeight()) {
         return new Vector3i(resolve(this.x, base.x), resolve(this.y, base.y), resolve(this.z, base.z));
      } else {
         throw new GeneralCommandException(MESSAGE_COMMANDS_ERRORS_SECTION_POSITION_HEIGHT);
      }
   }

   public boolean isRelative() {
      // True as soon as any single axis is relative, because one relative axis is enough to need
      // the sender's position.
      return this.x.isRelative() || this.y.isRelative() || this.z.isRelative();
   }

   // Relative coordinates are resolved in block space and then shifted down to section space (32 blocks per section).
   private static int resolve(@Nonnull IntCoord coord, double base) {
      // An absolute value is already a section number and skips the shift; for a relative one, a
      // base x of 70.9 floors to 70, and if that resolves to 70 the section is 70 >> 5 = 2, while
      // -1 >> 5 gives -1, not the 0 that division by 32 would give.
      return coord.isNotBase() ? coord.getValue() : coord.resolveXZ(MathUtil.floor(base)) >> 5;
   }
}
