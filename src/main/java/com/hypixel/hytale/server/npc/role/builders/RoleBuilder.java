/*
 * Declares one contract: create a Role and attach it to the entity held in an EntityStore holder.
 */
package com.hypixel.hytale.server.npc.role.builders;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

public interface RoleBuilder {
   /**
    * Implementations must never return null, and callers must pass a non-null holder and builder
    * support.
    */
   @Nonnull
   Role createAndAttach(@Nonnull Holder<EntityStore> holder, @Nonnull BuilderSupport builderSupport);
}
