/*
 * isSpawnable is not final, so a subclass may override the constant true.
 */
package com.hypixel.hytale.server.npc.role.builders;

/**
 * The builder of a role asset. Roles are spawnable unless a subclass says otherwise.
 */
public class BuilderRole {
   public BuilderRole() {
   }

   public boolean isSpawnable() {
      return true;
   }
}
