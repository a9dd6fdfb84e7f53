/*
 * Selects which yaw Knockback.getRotationAngle prefers; the other yaw is its fallback.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

/**
 * Which of the knockback source's yaws a knockback direction is turned by: its body rotation or
 * its head rotation.
 */
public enum AngleReference {
   Rotation,
   HeadRotation;
}
