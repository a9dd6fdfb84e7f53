/*
 * Round-trips protocol value types through RoundTrip.check and probes the decoders' rejection
 * paths. The types covered are entity stat updates dispatched on a leading type id, input action
 * configs with optional strings and an enum-keyed map, small structures with nullable fields and
 * arrays, item abilities with many nullable arrays and maps, and recursive formatted messages.
 * Each test then damages an encoding, through an unknown type id, a shifted variable-field slot or
 * an out-of-range enum ordinal, and expects a ProtocolException. Clone checks confirm that copies
 * are equal but do not share nested objects.
 */
package com.hypixel.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ProtocolStructuresTest {
   @Test
   void entityStatUpdatesRoundTripThroughTheirTypeId() {
      // The two modifiers differ in target and calculation type, and one carries a negative
      // multiplicative amount.
      Map<String, Modifier> modifiers = Map.of(
         "armor", new Modifier(ModifierTarget.Max, CalculationType.Additive, 5.5F),
         "curse", new Modifier(ModifierTarget.Min, CalculationType.Multiplicative, -0.25F)
      );
      // The list holds one instance of every EntityStatUpdate subtype, with the leading boolean
      // alternating. It includes an empty modifier map and a non-ASCII key, "héalth".
      List<EntityStatUpdate> updates = List.of(
         new EntityStatInitUpdate(true, 42.0F, modifiers),
         new EntityStatInitUpdate(false, 0.0F, Map.of()),
         new EntityStatPutModifierUpdate(false, "héalth", new Modifier(ModifierTarget.Max, CalculationType.Multiplicative, 2.0F)),
         new EntityStatRemoveModifierUpdate(true, "armor"),
         new EntityStatAddUpdate(true, -3.0F),
         new EntityStatSetUpdate(false, 100.0F),
         new EntityStatMinimizeUpdate(true),
         new EntityStatMaximizeUpdate(false),
         new EntityStatResetUpdate(true),
         new EntityStatMinUpdate(false, 1.0F),
         new EntityStatMaxUpdate(true, 250.0F)
      );

      for (EntityStatUpdate update : updates) {
         // The WithTypeId entry points are used, so EntityStatUpdate.toObject must choose the
         // subtype from the id it reads first.
         RoundTrip.check(update, EntityStatUpdate::computeSizeWithTypeId, EntityStatUpdate::serializeWithTypeId, EntityStatUpdate::toObject);
      }

      // The 8-byte buffer holds only the VarInt 42 at offset 0, and 42 is expected to match no
      // update subtype.
      MemorySegment mem = Arena.ofAuto().allocate(8);
      VarInt.set(mem, 0, 42);
      assertThrows(ProtocolException.class, () -> EntityStatUpdate.toObject(mem), "unknown type id");
      // The NaN value is expected to be refused when serialize writes it, before any decode takes
      // place.
      assertThrows(ProtocolException.class, () -> new EntityStatSetUpdate(false, Float.NaN).serialize(mem, 0));
      // The map is copied into a HashMap, so the clone works from a mutable map. assertNotSame
      // shows that clone copies the Modifier objects themselves, not only the map that holds them.
      EntityStatInitUpdate init = new EntityStatInitUpdate(true, 1.0F, new java.util.HashMap<>(modifiers));
      EntityStatInitUpdate copy = init.clone();
      assertEquals(init, copy);
      assertNotSame(init.modifiers.get("armor"), copy.modifiers.get("armor"));
   }

   @Test
   void inputActionConfigsRoundTripAndRejectNonCanonicalSlots() {
      // The EnumMap holds two triggers, one of them mapped to -1, so a negative value inside a map
      // is round-tripped too.
      Map<InputActionTrigger, Integer> interactions = new EnumMap<>(InputActionTrigger.class);
      interactions.put(InputActionTrigger.Started, 7);
      interactions.put(InputActionTrigger.Canceled, -1);
      // Every optional field is set here. The modifiers value comes from InputKeyModifiers.with
      // applied to none() and 4.
      InputActionConfig full = new InputActionConfig(
         "Jump", "controls.jump", "controls.jump.desc", "Base", InputKey.Space, null,
         InputKeyModifiers.with(InputKeyModifiers.none(), (byte)4), InputGamepadButton.South, interactions
      );
      // Only the sixth argument, InputKey.Q, is set, with modifiers 0; every string, the other
      // key, the button and the map are null.
      InputActionConfig keyOnly = new InputActionConfig(null, null, null, null, null, InputKey.Q, (byte)0, null, null);
      // The three configs are fully populated, partly populated, and default-constructed.
      for (InputActionConfig config : List.of(full, keyOnly, new InputActionConfig())) {
         RoundTrip.check(config, InputActionConfig::computeSize, InputActionConfig::serialize, InputActionConfig::toObject);
      }

      // check returns the encoding starting at 0, so byte 11 below is counted from the start of
      // the value.
      MemorySegment mem = RoundTrip.check(full, InputActionConfig::computeSize, InputActionConfig::serialize, InputActionConfig::toObject);
      // The second string's slot no longer follows the first: the strict decode refuses it.
      mem.set(PacketIO.PROTO_INT, 11, mem.get(PacketIO.PROTO_INT, 11) + 1);
      assertThrows(ProtocolException.class, () -> InputActionConfig.toObject(mem));
      MemorySegment badKey = RoundTrip.check(keyOnly, InputActionConfig::computeSize, InputActionConfig::serialize, InputActionConfig::toObject);
      // The short at byte 3 becomes InputKey.VALUES.length, which is one past the highest valid
      // ordinal and the smallest value no key can have.
      badKey.set(PacketIO.PROTO_SHORT, 3, (short)InputKey.VALUES.length);
      assertThrows(ProtocolException.class, () -> InputActionConfig.toObject(badKey), "unknown enum value");
      // Combining 1 and then 4 gives 5, so successive with calls accumulate their bits instead of
      // replacing them.
      assertEquals(5, InputKeyModifiers.with(InputKeyModifiers.with(InputKeyModifiers.none(), (byte)1), (byte)4));
   }

   @Test
   void smallStructuresRoundTrip() {
      // The first field is nullable, and both scaling values are covered.
      for (AbilityDescriptionValue value : List.of(
         new AbilityDescriptionValue("damage", 12.5F, AbilityDescriptionScaling.Multiply),
         new AbilityDescriptionValue(null, -1.0F, AbilityDescriptionScaling.Replace)
      )) {
         RoundTrip.check(value, AbilityDescriptionValue::computeSize, AbilityDescriptionValue::serialize, AbilityDescriptionValue::toObject);
      }

      // Each rule leaves a different pair of optional fields null and uses a different trailing
      // int, 0 or 17.
      for (BlockCollisionEffectRule rule : List.of(
         new BlockCollisionEffectRule(BlockCollisionContact.Fluid, BlockParticleEvent.Walk, null, BlockSoundEvent.Land, 0),
         new BlockCollisionEffectRule(BlockCollisionContact.Block, null, "Splash_Particles", null, 17)
      )) {
         RoundTrip.check(rule, BlockCollisionEffectRule::computeSize, BlockCollisionEffectRule::serialize, BlockCollisionEffectRule::toObject);
      }

      BlockCollisionEffectRule splash = new BlockCollisionEffectRule(BlockCollisionContact.Fluid, null, "Splash", BlockSoundEvent.MoveIn, 3);
      // The effects cover an array holding a populated rule next to a default one, as well as a
      // null vector with an empty rule array.
      for (BlockCollisionEffect effect : List.of(
         new BlockCollisionEffect("Hips", 0.5F, new Vector3f(0.0F, -0.25F, 0.1F), new BlockCollisionEffectRule[]{splash, new BlockCollisionEffectRule()}),
         new BlockCollisionEffect("Root", 1.0F, null, new BlockCollisionEffectRule[0])
      )) {
         RoundTrip.check(effect, BlockCollisionEffect::computeSize, BlockCollisionEffect::serialize, BlockCollisionEffect::toObject);
      }

      // DonutSelector is encoded and decoded through Selector's typed entry points, so the
      // selector type id is round-tripped too.
      RoundTrip.check(new DonutSelector(1.0F, 4.0F, 0.1F, 2.0F, 3.14F, new Vector3f(0.0F, 1.0F, 0.0F), -0.5F), Selector::computeSizeWithTypeId, Selector::serializeWithTypeId, Selector::toObject);
      RoundTrip.check(new EmoteItemAttachment("Torch", null), EmoteItemAttachment::computeSize, EmoteItemAttachment::serialize, EmoteItemAttachment::toObject);
      // The radii span zero, a fraction and 1.0E9, so large doubles must survive the encoding
      // unchanged.
      for (double radius : new double[]{0.0, 0.75, 1.0E9}) {
         RoundTrip.check(new HitSphere(radius), HitSphere::computeSize, HitSphere::serialize, HitSphere::toObject);
      }

      BlockCollisionEffectRule blank = new BlockCollisionEffectRule();
      // The default rule is encoded at offset 0. Byte 1 is then overwritten with 9, which the test
      // expects to match no enum value.
      MemorySegment rule = Arena.ofAuto().allocate(blank.computeSize());
      blank.serialize(rule, 0);
      rule.set(PacketIO.PROTO_BYTE, 1, (byte)9);
      assertThrows(ProtocolException.class, () -> BlockCollisionEffectRule.toObject(rule), "unknown enum value");
      assertThrows(ProtocolException.class, () -> AbilityDescriptionScaling.fromValue(-1));
   }

   @Test
   void itemAbilitiesRoundTripWithTheirModifierArrays() {
      Map<String, AbilityDescriptionValue> descriptions = Map.of("damage", new AbilityDescriptionValue("Damage", 10.0F, AbilityDescriptionScaling.Replace));
      // The Core ability sets the string and int arrays and the two maps, and leaves four array
      // fields and the modifier map null.
      ItemAbility core = new ItemAbility(
         AbilitySlot.Core, 8.0F, 25.0F, AbilityCostType.Mana, new String[]{"Sword"}, new int[]{4}, new int[]{1, 2}, null, null, null, null,
         Map.of("Power", 1.5F), descriptions, null, 12
      );
      // One map value is a two-element Modifier array and the other an empty array, so both
      // lengths must round-trip.
      Map<String, Modifier[]> modifiers = Map.of(
         "Health", new Modifier[]{new Modifier(ModifierTarget.Max, CalculationType.Additive, 20.0F), new Modifier(ModifierTarget.Max, CalculationType.Multiplicative, 1.1F)},
         "Mana", new Modifier[0]
      );
      // The Support ability reverses the pattern: the fields that Core leaves null are set here,
      // and Core's arrays are null.
      ItemAbility support = new ItemAbility(
         AbilitySlot.Support, 0.0F, 0.0F, AbilityCostType.None, null, null, null, new int[]{1}, new int[0], new int[]{3}, new String[]{"Burn"},
         null, null, modifiers, 0
      );
      for (ItemAbility ability : List.of(core, support, new ItemAbility())) {
         RoundTrip.check(ability, ItemAbility::computeSize, ItemAbility::serialize, ItemAbility::toObject);
      }

      ItemAbility copy = support.clone();
      assertEquals(support, copy);
      // The clone copies each Modifier inside the arrays, not only the map and the arrays that
      // hold them.
      assertNotSame(support.attributeModifiers.get("Health")[0], copy.attributeModifiers.get("Health")[0]);
   }

   @Test
   void formattedMessagesRoundTripInsideTooltips() {
      // FormattedMessage is built by assigning fields; a default instance has every field unset.
      FormattedMessage plain = new FormattedMessage();
      plain.rawText = "Hello";
      FormattedMessage translated = new FormattedMessage();
      translated.messageId = "server.tooltip.burn";
      // Each parameter map is a LinkedHashMap with one entry, one per value kind, including a
      // nested message.
      translated.stringParams = new LinkedHashMap<>(Map.of("element", "fire"));
      translated.longParams = new LinkedHashMap<>(Map.of("seconds", 4L));
      translated.doubleParams = new LinkedHashMap<>(Map.of("value", 2.5));
      translated.boolParams = new LinkedHashMap<>(Map.of("stacking", true));
      translated.messageParams = new LinkedHashMap<>(Map.of("target", plain));
      // The children include a default, empty message, so an all-unset child must round-trip
      // inside a populated parent.
      translated.children = new FormattedMessage[]{plain, new FormattedMessage()};
      // The bytes 255 and 128 are stored in Java as -1 and -128, so the colour channels exercise
      // negative byte values.
      translated.color = new Color((byte)255, (byte)128, (byte)0);
      translated.bold = true;
      translated.underlined = true;

      for (FormattedMessage message : List.of(new FormattedMessage(), plain, translated)) {
         RoundTrip.check(message, FormattedMessage::computeSize, FormattedMessage::serialize, FormattedMessage::toObject);
      }

      for (ItemEffectsTooltip tooltip : List.of(
         new ItemEffectsTooltip(new FormattedMessage[0], 0.0F),
         new ItemEffectsTooltip(new FormattedMessage[]{translated, plain}, 1.5F)
      )) {
         RoundTrip.check(tooltip, ItemEffectsTooltip::computeSize, ItemEffectsTooltip::serialize, ItemEffectsTooltip::toObject);
      }

      FormattedMessage copy = translated.clone();
      assertEquals(translated, copy);
      // The clone copies child messages rather than sharing them.
      assertNotSame(translated.children[0], copy.children[0]);

      // A message nested in itself beyond the cursor's depth limit is refused rather than recursed.
      FormattedMessage deep = plain;
      // Each of the 100 iterations wraps the previous message, giving 101 levels with plain at the
      // bottom.
      for (int i = 0; i < 100; i++) {
         FormattedMessage parent = new FormattedMessage();
         parent.children = new FormattedMessage[]{deep};
         deep = parent;
      }

      FormattedMessage tooDeep = deep;
      // computeSize and serialize are expected to finish on this depth; only the decode below is
      // expected to refuse it.
      MemorySegment mem = Arena.ofAuto().allocate(tooDeep.computeSize());
      tooDeep.serialize(mem, 0);
      assertThrows(ProtocolException.class, () -> FormattedMessage.toObject(mem));
   }
}
