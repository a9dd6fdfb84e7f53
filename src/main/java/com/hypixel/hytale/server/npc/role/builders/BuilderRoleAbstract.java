/*
 * A BuilderRole subclass whose isSpawnable always returns false, whatever else it inherits.
 */
package com.hypixel.hytale.server.npc.role.builders;

public class BuilderRoleAbstract extends BuilderRole {
   @Override
   public boolean isSpawnable() {
      return false;
   }
}
