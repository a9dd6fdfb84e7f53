/*
 * Provides a validator for sound event ids that looks each id up in the SoundEvent asset map and
 * records a failure when the event found has any channel count other than one.
 */
package com.hypixel.hytale.server.core.asset.type.soundevent.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks on sound event ids.
 */
public final class SoundEventValidators {
   /**
    * A sound played at a point in the world must be mono. Unknown ids are left to the key validator.
    */
   public static final Validator<String> MONO = new Validator<String>() {
      @Override
      public void accept(@Nullable String id, @Nonnull ValidationResults results) {
         // A null id and an id with no asset both give a null event, so neither records anything
         // here.
         SoundEvent event = id != null ? SoundEvent.getAssetMap().getAsset(id) : null;
         // For example, a stereo event reports 2 channels and fails with a message naming its id
         // and the count 2.
         if (event != null && event.getChannels() != 1) {
            results.fail("Sound event '" + id + "' must be mono, but has " + event.getChannels() + " channels");
         }
      }

      // Leaves the schema unchanged, so the mono rule is checked only at validation time.
      @Override
      public void updateSchema(SchemaContext context, Schema target) {
      }
   };

   private SoundEventValidators() {
   }
}
