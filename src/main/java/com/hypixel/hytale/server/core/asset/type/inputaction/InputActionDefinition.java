/*
 * Defines one input action asset: translation keys for its Controls-settings name and description,
 * a default keyboard key (by scancode or by keycode) with Ctrl/Alt/Shift modifiers, a default
 * gamepad button, and a root interaction id for each trigger. CODEC decodes and validates these
 * fields, and after decoding it reports a failure when both key fields are set. Static accessors
 * fetch the registered asset store once and expose its indexed map. toPacket turns a definition
 * into the client config, folding the three modifier flags into one byte and swapping interaction
 * ids for indexes in the RootInteraction asset map. getUnknownFor builds a placeholder that
 * carries only an id.
 */
package com.hypixel.hytale.server.core.asset.type.inputaction;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.InputActionTrigger;
import com.hypixel.hytale.protocol.InputGamepadButton;
import com.hypixel.hytale.protocol.InputKey;
import com.hypixel.hytale.protocol.InputKeyModifiers;
import com.hypixel.hytale.server.core.io.NetworkSerializable;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InputActionDefinition implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, InputActionDefinition>>, NetworkSerializable<InputActionConfig> {
   /**
    * The id and the extra-info data go through the builder's own getter and setter pairs; the
    * other fields are keyed entries. Name has both a non-null and a non-empty check, so it is
    * required. Description has only the non-empty check. Each value in the Interactions map is
    * checked by the RootInteraction validator cache.
    */
   public static final AssetBuilderCodec<String, InputActionDefinition> CODEC = AssetBuilderCodec.builder(
         InputActionDefinition.class,
         InputActionDefinition::new,
         Codec.STRING,
         (definition, s) -> definition.id = s,
         definition -> definition.id,
         (definition, data) -> definition.data = data,
         definition -> definition.data
      )
      .append(
         new KeyedCodec<>("Name", Codec.STRING),
         (definition, s) -> definition.name = s,
         definition -> definition.name
      )
      .addValidator(Validators.nonNull())
      .addValidator(Validators.nonEmptyString())
      .documentation(
         "Translation key of the name shown in the Controls settings, for example \"server.myPack.throwGrenade.name\". "
            + "Ship the text in your pack's Server/Languages/<lang>/*.lang files."
      )
      .add()
      .append(
         new KeyedCodec<>("Description", Codec.STRING),
         (definition, s) -> definition.description = s,
         definition -> definition.description
      )
      .addValidator(Validators.nonEmptyString())
      .documentation("Translation key of the description shown under the name in the Controls settings. Optional.")
      .add()
      .append(
         new KeyedCodec<>("Scancode", new EnumCodec<>(InputKey.class)),
         (definition, k) -> definition.scancode = k,
         definition -> definition.scancode
      )
      .documentation(
         "The default key as a physical location on the keyboard. For example, if you set `Q`, it will match the `A` key "
            + "for an AZERTY layout. Set Scancode or Keycode, not both. Omit both to leave the keyboard slot unbound."
      )
      .add()
      .append(
         new KeyedCodec<>("Keycode", new EnumCodec<>(InputKey.class)),
         (definition, k) -> definition.keycode = k,
         definition -> definition.keycode
      )
      .documentation(
         "The default key as a value for the keyboard layout. For example, if you set `Q`, it will always require the player "
            + "to press the `Q` key, no matter their keyboard layout. Set Scancode or Keycode, not both."
      )
      .add()
      .append(new KeyedCodec<>("Ctrl", Codec.BOOLEAN), (definition, b) -> definition.ctrl = b, definition -> definition.ctrl)
      .documentation("If true, the default keyboard binding requires Ctrl.")
      .add()
      .append(new KeyedCodec<>("Alt", Codec.BOOLEAN), (definition, b) -> definition.alt = b, definition -> definition.alt)
      .documentation("If true, the default keyboard binding requires Alt.")
      .add()
      .append(new KeyedCodec<>("Shift", Codec.BOOLEAN), (definition, b) -> definition.shift = b, definition -> definition.shift)
      .documentation("If true, the default keyboard binding requires Shift.")
      .add()
      .append(
         new KeyedCodec<>("GamepadButton", new EnumCodec<>(InputGamepadButton.class)),
         (definition, b) -> definition.gamepadButton = b,
         definition -> definition.gamepadButton
      )
      .documentation(
         "The default gamepad button, named by position: South is A on an Xbox controller and Cross on a PlayStation "
            + "controller. Omit to leave the controller slot unbound."
      )
      .add()
      .append(
         new KeyedCodec<>("Interactions", new EnumMapCodec<>(InputActionTrigger.class, RootInteraction.CHILD_ASSET_CODEC)),
         (definition, v) -> definition.interactions = v,
         definition -> definition.interactions
      )
      .addValidator(RootInteraction.VALIDATOR_CACHE.getMapValueValidator())
      .documentation(
         "Root interaction the client starts for a trigger (Started, Completed or Canceled). The server validates "
            + "the chain like any client-started interaction."
      )
      .add()
      .afterDecode((definition, extraInfo) -> {
         // The conflict check runs only after every key has been decoded, so key order in the JSON
         // does not matter; when no ValidationResults object is present, a definition with both
         // keys set passes without a report.
         ValidationResults results = extraInfo.getValidationResults();
         if (results != null && definition.scancode != null && definition.keycode != null) {
            results.fail("Set Scancode or Keycode, not both");
         }
      })
      .build();
   /**
    * Filled lazily by getAssetStore and then reused for the life of the class.
    */
   private static AssetStore<String, InputActionDefinition, IndexedLookupTableAssetMap<String, InputActionDefinition>> ASSET_STORE;
   protected AssetExtraInfo.Data data;
   protected String id;
   protected String name;
   protected String description;
   protected InputKey scancode;
   protected InputKey keycode;
   protected boolean ctrl;
   protected boolean alt;
   protected boolean shift;
   protected InputGamepadButton gamepadButton;
   protected Map<InputActionTrigger, String> interactions;
   /**
    * Set to true only by getUnknownFor; decoded definitions keep the default false.
    */
   protected boolean unknown;

   @Nonnull
   public static AssetStore<String, InputActionDefinition, IndexedLookupTableAssetMap<String, InputActionDefinition>> getAssetStore() {
      // The registry lookup happens only on the first call that finds the field null.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(InputActionDefinition.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, InputActionDefinition> getAssetMap() {
      // The cast holds because the store's declared map type is IndexedLookupTableAssetMap.
      return (IndexedLookupTableAssetMap<String, InputActionDefinition>)getAssetStore().getAssetMap();
   }

   @Nonnull
   public static InputActionDefinition getUnknownFor(String id) {
      // Only id and unknown are set; the name, keys, gamepad button and interactions stay null and
      // the modifier flags stay false.
      InputActionDefinition definition = new InputActionDefinition();
      definition.id = id;
      definition.unknown = true;
      return definition;
   }

   /**
    * Instances come only from CODEC, through the constructor reference, or from getUnknownFor.
    */
   protected InputActionDefinition() {
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Nullable
   public String getName() {
      return this.name;
   }

   @Nullable
   public String getDescription() {
      return this.description;
   }

   @Nullable
   public InputKey getScancode() {
      return this.scancode;
   }

   @Nullable
   public InputKey getKeycode() {
      return this.keycode;
   }

   public boolean isCtrl() {
      return this.ctrl;
   }

   public boolean isAlt() {
      return this.alt;
   }

   public boolean isShift() {
      return this.shift;
   }

   @Nullable
   public InputGamepadButton getGamepadButton() {
      return this.gamepadButton;
   }

   public boolean isUnknown() {
      return this.unknown;
   }

   @Nullable
   public String getInteraction(@Nonnull InputActionTrigger trigger) {
      // Returns null both when no Interactions map was decoded and when the map has no entry for
      // this trigger.
      return this.interactions != null ? this.interactions.get(trigger) : null;
   }

   @Override
   @Nonnull
   public InputActionConfig toPacket() {
      InputActionConfig packet = new InputActionConfig();
      packet.id = this.id;
      packet.settingNameLocKey = this.name;
      packet.settingDescriptionLocKey = this.description;
      packet.scancode = this.scancode;
      packet.keycode = this.keycode;
      packet.gamepadButton = this.gamepadButton;
      // Each set flag is passed to InputKeyModifiers.with with its own bit, Ctrl 1, Alt 2 and
      // Shift 4. With Ctrl and Shift set, with is applied first with 1 and then with 4.
      byte modifiers = InputKeyModifiers.none();
      if (this.ctrl) {
         modifiers = InputKeyModifiers.with(modifiers, (byte)1);
      }

      if (this.alt) {
         modifiers = InputKeyModifiers.with(modifiers, (byte)2);
      }

      if (this.shift) {
         modifiers = InputKeyModifiers.with(modifiers, (byte)4);
      }

      packet.modifiers = modifiers;
      // When interactions is null or empty, packet.interactions is never assigned and keeps
      // whatever the new packet holds.
      if (this.interactions != null && !this.interactions.isEmpty()) {
         EnumMap<InputActionTrigger, Integer> rootIndexes = new EnumMap<>(InputActionTrigger.class);

         for (Map.Entry<InputActionTrigger, String> entry : this.interactions.entrySet()) {
            int index = RootInteraction.getAssetMap().getIndex(entry.getValue());
            // A trigger whose id gets Integer.MIN_VALUE from the RootInteraction map is left out
            // of the packet. The client then gets no interaction for that trigger.
            if (index != Integer.MIN_VALUE) {
               rootIndexes.put(entry.getKey(), index);
            }
         }

         packet.interactions = rootIndexes;
      }

      return packet;
   }

   @Nonnull
   @Override
   public String toString() {
      // The text leaves out the extra-info data and the unknown flag.
      return "InputActionDefinition{id='"
         + this.id
         + "', name='"
         + this.name
         + "', description='"
         + this.description
         + "', scancode="
         + this.scancode
         + ", keycode="
         + this.keycode
         + ", ctrl="
         + this.ctrl
         + ", alt="
         + this.alt
         + ", shift="
         + this.shift
         + ", gamepadButton="
         + this.gamepadButton
         + ", interactions="
         + this.interactions
         + "}";
   }
}
