/*
 * Checks the text of a membership parent reference and marks it in the schema as a reference to
 * the asset type given to the record.
 */
package com.hypixel.hytale.builtin.worldgen.assets.membership;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.codec.validation.Validators;

import javax.annotation.Nonnull;

public record MembershipReferenceValidator(String assetType) implements Validator<String> {
   @Override
   public void accept(@Nonnull String id, @Nonnull ValidationResults results) {
      // A blank id, including one made only of whitespace, adds a warning and does not stop
      // validation.
      if (id.isBlank()) {
         results.warn("Membership parent must not be empty.");
      }
   }

   @Override
   public void updateSchema(SchemaContext context, @Nonnull Schema target) {
      // The schema gets a non-empty string rule and is tagged with assetType, so editors can treat
      // the value as that asset's id.
      Validators.nonEmptyString().updateSchema(context, target);
      target.setHytaleAssetRef(this.assetType);
   }
}
