/*
 * Lets a caller gather the attribute names that a holder's values depend on. The holder passes
 * each name to the consumer and uses collect to skip unbound ones.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Something whose values are scaled by named ability attributes; it names the attributes it reads.
 */
public interface AbilityAttributeBinding {
   /**
    * May call out zero or more times. Nothing here removes repeats, so two values bound to one
    * attribute give its name twice.
    */
   void collectAbilityAttributes(@Nonnull Consumer<String> out);

   /**
    * Hands the attribute on unless it is null (not bound).
    */
   static void collect(@Nonnull Consumer<String> out, @Nullable String attribute) {
      if (attribute != null) {
         out.accept(attribute);
      }
   }
}
