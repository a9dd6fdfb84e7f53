/*
 * Represents one conditional attachment entry: conditions that must all hold in a World, and a
 * named pool of weighted attachments from which one is drawn. processConfig, run after decoding or
 * by the public constructor, builds the weighted map that pickAttachmentId samples, while isActive
 * evaluates the conditions separately. ENTRIES_VALIDATOR checks a keyed map of entries and lets
 * Disabled entries skip the non-empty requirements. A caller can pick an id once and later resolve
 * it with getAttachment each time isActive returns true.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.common.util.ArrayUtil;
import com.hypixel.hytale.server.core.asset.type.model.config.condition.ModelAttachmentCondition;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConditionalModelAttachments {
   /**
    * Non-empty checks are not attached here, because an empty entry is legal when Disabled is
    * true. ENTRIES_VALIDATOR applies those checks to the whole map.
    */
   @Nonnull
   public static final BuilderCodec<ConditionalModelAttachments> CODEC = BuilderCodec.builder(
         ConditionalModelAttachments.class, ConditionalModelAttachments::new
      )
      .append(
         new KeyedCodec<>("Conditions", new ArrayCodec<>(ModelAttachmentCondition.CODEC, size -> new ModelAttachmentCondition[size])),
         (modelAttachmentsConditional, conditions) -> modelAttachmentsConditional.conditions = conditions,
         modelAttachmentsConditional -> modelAttachmentsConditional.conditions
      )
      .documentation(
         "The conditions that must all be met to add the attachment. The server checks them when it builds the model of an entity, for example when the entity spawns or loads."
      )
      .add()
      .append(
         new KeyedCodec<>("Attachments", new MapCodec<>(ModelAttachment.CODEC, HashMap::new)),
         (entry, attachments) -> entry.attachments = attachments,
         entry -> entry.attachments
      )
      .documentation(
         "The attachments to choose from, keyed by name. Each entity gets one of them, chosen at random by Weight when the entity spawns. The entity keeps the same attachment each time the conditions are met."
      )
      .add()
      .append(
         new KeyedCodec<>("Disabled", Codec.BOOLEAN), (entry, b) -> entry.disabled = b, modelAttachmentsConditional -> modelAttachmentsConditional.disabled
      )
      .documentation("If true, this entry never adds an attachment. Use it in a child asset to turn off an entry with the same key in the parent.")
      .add()
      .afterDecode(ConditionalModelAttachments::processConfig)
      .build();
   /**
    * A null map passes. For example, an entry with Disabled false, no Conditions and no
    * Attachments records two failures, while the same entry with Disabled true records none.
    */
   @Nonnull
   public static final Validator<Map<String, ConditionalModelAttachments>> ENTRIES_VALIDATOR = new Validator<Map<String, ConditionalModelAttachments>>() {
      @Override
      public void accept(@Nullable Map<String, ConditionalModelAttachments> entries, @Nonnull ValidationResults results) {
         if (entries == null) {
            return;
         }

         for (Map.Entry<String, ConditionalModelAttachments> entry : entries.entrySet()) {
            ConditionalModelAttachments value = entry.getValue();
            if (value == null) {
               results.fail("Entry '" + entry.getKey() + "' can't be null");
            } else if (!value.disabled) {
               if (value.conditions == null || value.conditions.length == 0) {
                  results.fail("Entry '" + entry.getKey() + "' must have at least one condition in Conditions, unless Disabled is true");
               }

               if (value.attachments == null || value.attachments.isEmpty()) {
                  results.fail("Entry '" + entry.getKey() + "' must have at least one attachment in Attachments, unless Disabled is true");
               }
            }
         }
      }

      @Override
      public void updateSchema(SchemaContext context, Schema target) {
      }
   };
   @Nullable
   protected ModelAttachmentCondition[] conditions;
   @Nullable
   protected Map<String, ModelAttachment> attachments;
   protected boolean disabled;
   /**
    * Rebuilt by processConfig from attachments and null when there are none. Picking depends on
    * it, not on attachments directly.
    */
   @Nullable
   protected transient IWeightedMap<String> weightedAttachments;

   /**
    * Instances built by code skip the codec's afterDecode, so processConfig is called here to
    * build the weighted map.
    */
   public ConditionalModelAttachments(
      @Nonnull ModelAttachmentCondition[] conditions, @Nonnull Map<String, ModelAttachment> attachments, boolean disabled
   ) {
      this.conditions = conditions;
      this.attachments = attachments;
      this.disabled = disabled;
      this.processConfig();
   }

   protected ConditionalModelAttachments() {
   }

   @Nullable
   public ModelAttachmentCondition[] getConditions() {
      return this.conditions;
   }

   @Nullable
   public Map<String, ModelAttachment> getAttachments() {
      return this.attachments;
   }

   /**
    * Returns null for a null id, a missing map or an unknown key.
    */
   @Nullable
   public ModelAttachment getAttachment(@Nullable String attachmentId) {
      return attachmentId != null && this.attachments != null ? this.attachments.get(attachmentId) : null;
   }

   public boolean isDisabled() {
      return this.disabled;
   }

   /**
    * Returns false for a disabled entry or for one with no conditions or attachments, before any
    * condition is checked. Otherwise every condition must be met in the given world.
    */
   public boolean isActive(@Nullable World world) {
      if (this.disabled || this.conditions == null || this.conditions.length == 0 || this.attachments == null || this.attachments.isEmpty()) {
         return false;
      } else {
         for (ModelAttachmentCondition condition : this.conditions) {
            // A null array element counts as an unmet condition, so the entry stays inactive.
            if (condition == null || !condition.isMet(world)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Does not evaluate the conditions: an entry can report true here while isActive is false.
    */
   public boolean canPickAttachment() {
      return !this.disabled && this.weightedAttachments != null;
   }

   /**
    * Returns null, not an exception, when the entry is disabled or has no weighted map.
    */
   @Nullable
   public String pickAttachmentId(@Nonnull Random random) {
      return !this.disabled && this.weightedAttachments != null ? this.weightedAttachments.get(random) : null;
   }

   /**
    * Attachments with null values are skipped, so they can never be picked. The map is built only
    * from the current attachments, so replacing attachments later requires calling this again.
    */
   protected void processConfig() {
      if (this.attachments != null && !this.attachments.isEmpty()) {
         WeightedMap.Builder<String> builder = WeightedMap.builder(ArrayUtil.EMPTY_STRING_ARRAY);

         for (Map.Entry<String, ModelAttachment> entry : this.attachments.entrySet()) {
            if (entry.getValue() != null) {
               builder.put(entry.getKey(), entry.getValue().getWeight());
            }
         }

         this.weightedAttachments = builder.build();
      } else {
         this.weightedAttachments = null;
      }
   }

   @Nonnull
   @Override
   public String toString() {
      return "ConditionalModelAttachments{conditions="
         + Arrays.toString((Object[])this.conditions)
         + ", attachments="
         + this.attachments
         + ", disabled="
         + this.disabled
         + "}";
   }
}
