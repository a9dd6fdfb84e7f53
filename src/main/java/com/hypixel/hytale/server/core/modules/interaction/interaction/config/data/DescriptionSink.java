/*
 * Collects description values by name. prefixed nests the names of a part's values, and
 * placeholderName gives the name that an attribute's placeholder uses.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import com.hypixel.hytale.protocol.AbilityDescriptionScaling;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives the named values an ability's description shows, each with the attribute that scales it
 * (if any) and how.
 */
@FunctionalInterface
public interface DescriptionSink {
   void value(@Nonnull String name, float value, @Nullable String attribute, @Nonnull AbilityDescriptionScaling scaling);

   /**
    * A sink that hands values on to this one under "prefix.name".
    */
   @Nonnull
   default DescriptionSink prefixed(@Nonnull String prefix) {
      // Wrappers nest. sink.prefixed("a").prefixed("b") turns "damage" into "a.b.damage": the
      // outer wrapper adds "b." first, then the inner one puts "a." in front.
      return (name, value, attribute, scaling) -> this.value(prefix + "." + name, value, attribute, scaling);
   }

   /**
    * The name a description placeholder uses for an attribute: the attribute with its first letter
    * in lower case, so Cooldown is {cooldown}.
    */
   @Nonnull
   static String placeholderName(@Nonnull String attribute) {
      // An empty attribute is returned unchanged, since charAt(0) would throw on it. "AttackSpeed"
      // gives "attackSpeed".
      return attribute.isEmpty() ? attribute : Character.toLowerCase(attribute.charAt(0)) + attribute.substring(1);
   }
}
