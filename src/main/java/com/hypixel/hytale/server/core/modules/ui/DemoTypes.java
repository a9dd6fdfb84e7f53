/*
 * Holds the string names of the demo UI data types, the property and command keys of each type,
 * and the fixed value sets of its enum-like types, with one nested holder class per type. The
 * outer class and every holder have private constructors and only static members, so they act as
 * namespaces for package-private constants read within the ui package. Each TYPE string begins
 * with the same dotted prefix as NS. Keys are plain strings, so a misspelled key is not caught by
 * the compiler, and code should refer to these constants instead of repeating the literals.
 */
package com.hypixel.hytale.server.core.modules.ui;

import java.util.Arrays;
import java.util.List;

final class DemoTypes {
   /**
    * The shared dotted prefix; each TYPE below spells it out in full rather than building on this
    * field.
    */
   private static final String NS = "Server.Hytale.Demo";

   private DemoTypes() {
   }

   /**
    * Enum-like holders such as this one pair a TYPE name with VALUES, the allowed strings in a
    * fixed order.
    */
   static final class BenchType {
      static final String TYPE = "Server.Hytale.Demo.BenchType";
      /**
       * List.of yields an unmodifiable list, so callers cannot add or reorder bench types at
       * runtime.
       */
      static final List<String> VALUES = List.of("Crafting", "Processing", "DiagramCrafting", "StructuralCrafting");

      private BenchType() {
      }
   }

   static final class Direction {
      static final String TYPE = "Server.Hytale.Demo.Direction";
      /**
       * Eight entries: the four compass points, then Up and Down, then Left and Right, in that
       * order.
       */
      static final List<String> VALUES = List.of("North", "East", "South", "West", "Up", "Down", "Left", "Right");

      private Direction() {
      }
   }

   /**
    * Its TYPE string ends in Recipe, and its BENCH_TYPE constant maps to the key Type, so lookups
    * must go through the constant and not the field name.
    */
   static final class FormContact {
      static final String TYPE = "Server.Hytale.Demo.Recipe";
      static final String ID = "Id";
      static final String TIME_SECONDS = "TimeSeconds";
      static final String BENCH_TYPE = "Type";

      private FormContact() {
      }
   }

   /**
    * Its TYPE string ends in MaterialQuantity; ITEM_ID and RESOURCE_TYPE_ID are two separate keys
    * on the same entry.
    */
   static final class FormEntry {
      static final String TYPE = "Server.Hytale.Demo.MaterialQuantity";
      static final String ID = "Id";
      static final String ITEM_ID = "ItemId";
      static final String QUANTITY = "Quantity";
      static final String RESOURCE_TYPE_ID = "ResourceTypeId";

      private FormEntry() {
      }
   }

   /**
    * FEEDBACK and FORM are data keys, while the three names ending in Command identify actions on
    * the form.
    */
   static final class FormState {
      static final String TYPE = "Server.Hytale.Demo.FormState";
      static final String FEEDBACK = "Feedback";
      static final String FORM = "Form";
      static final String SUBMIT_COMMAND = "SubmitCommand";
      static final String ADD_ENTRY_COMMAND = "AddEntryCommand";
      static final String REMOVE_ENTRY_COMMAND = "RemoveEntryCommand";

      private FormState() {
      }
   }

   /**
    * Its TYPE string ends in Item; RECIPE and INPUT are keys on that type, distinct from the
    * FormContact and FormEntry types.
    */
   static final class FormValues {
      static final String TYPE = "Server.Hytale.Demo.Item";
      static final String ID = "Id";
      static final String DESCRIPTION = "Description";
      static final String DROP_ON_DEATH = "DropOnDeath";
      static final String MAX_STACK = "MaxStack";
      static final String SCALE = "Scale";
      static final String FUEL_QUALITY = "FuelQuality";
      static final String DURABILITY_LOSS_ON_HIT = "DurabilityLossOnHit";
      static final String QUALITY = "Quality";
      static final String COLOR = "Color";
      static final String RECIPE = "Recipe";
      static final String INPUT = "Input";

      private FormValues() {
      }
   }

   static final class GameMode {
      static final String TYPE = "Server.Hytale.Demo.GameMode";
      /**
       * Built once at class initialization from the protocol enum's constant names in declaration
       * order, so adding or renaming a constant there changes this list without any edit here;
       * Stream.toList returns an unmodifiable list.
       */
      static final List<String> VALUES = Arrays.stream(com.hypixel.hytale.protocol.GameMode.values())
         .map(Enum::name)
         .toList();

      private GameMode() {
      }
   }

   static final class GameplayConfigOption {
      static final String TYPE = "Server.Hytale.Demo.GameplayConfigOption";
      static final String ID = "Id";

      private GameplayConfigOption() {
      }
   }

   /**
    * The first ten keys name data properties and the seven ending in Command name actions; both
    * kinds share one key space, so a new key must not reuse any of these strings.
    */
   static final class GameState {
      static final String TYPE = "Server.Hytale.Demo.GameState";
      static final String SCORE = "Score";
      static final String NAME = "Name";
      static final String IS_ACTIVE = "IsActive";
      static final String COLOR = "Color";
      static final String ENUM = "Enum";
      static final String NESTED = "Nested";
      static final String LIST = "List";
      static final String TYPED_LIST = "TypedList";
      static final String TEST_INT = "TestInt";
      static final String INCREMENT_SCORE_COMMAND = "IncrementScoreCommand";
      static final String MODIFY_PROPERTY_COMMAND = "ModifyPropertyCommand";
      static final String TEST_COMMAND = "TestCommand";
      static final String ADD_LIST_ITEM_COMMAND = "AddListItemCommand";
      static final String REMOVE_LIST_ITEM_COMMAND = "RemoveListItemCommand";
      static final String CHANGE_NESTED_NAME_COMMAND = "ChangeNestedNameCommand";
      static final String CHANGE_RANDOM_LIST_ITEM_COMMAND = "ChangeRandomListItemCommand";

      private GameState() {
      }
   }

   /**
    * The HUD holders each reuse key names such as Title, Subtitle and Background, which is fine
    * because keys only need to be unique within one TYPE.
    */
   static final class HudBannerState {
      static final String TYPE = "Server.Hytale.Demo.HudBannerState";
      static final String TITLE = "Title";
      static final String SUBTITLE = "Subtitle";

      private HudBannerState() {
      }
   }

   static final class HudLabelState {
      static final String TYPE = "Server.Hytale.Demo.HudLabelState";
      static final String TITLE = "Title";
      static final String SUBTITLE = "Subtitle";
      static final String BACKGROUND = "Background";

      private HudLabelState() {
      }
   }

   static final class HudOverlayState {
      static final String TYPE = "Server.Hytale.Demo.HudOverlayState";
      static final String TEXT = "Text";
      static final String BACKGROUND = "Background";

      private HudOverlayState() {
      }
   }

   /**
    * COUNTER and LABEL are data keys; INCREMENT_COMMAND names the action.
    */
   static final class HudWidgetState {
      static final String TYPE = "Server.Hytale.Demo.HudWidgetState";
      static final String COUNTER = "Counter";
      static final String LABEL = "Label";
      static final String INCREMENT_COMMAND = "IncrementCommand";

      private HudWidgetState() {
      }
   }

   static final class ListItem {
      static final String TYPE = "Server.Hytale.Demo.ListItem";
      static final String NAME = "Name";

      private ListItem() {
      }
   }

   static final class NestedType {
      static final String TYPE = "Server.Hytale.Demo.NestedType";
      static final String NAME = "Name";

      private NestedType() {
      }
   }

   static final class Quality {
      static final String TYPE = "Server.Hytale.Demo.Quality";
      /**
       * Six quality names in a fixed order from Junk to Legendary; List.of also rejects null
       * elements.
       */
      static final List<String> VALUES = List.of("Junk", "Common", "Uncommon", "Rare", "Epic", "Legendary");

      private Quality() {
      }
   }

   static final class ScoreItem {
      static final String TYPE = "Server.Hytale.Demo.ScoreItem";
      static final String SCORE = "Score";

      private ScoreItem() {
      }
   }

   /**
    * Only a TYPE name is defined; no property keys belong to this page.
    */
   static final class StaticResourcePage {
      static final String TYPE = "Server.Hytale.Demo.StaticResourcePage";

      private StaticResourcePage() {
      }
   }

   static final class TextItem {
      static final String TYPE = "Server.Hytale.Demo.TextItem";
      static final String DESCRIPTION = "Description";

      private TextItem() {
      }
   }

   /**
    * One key per numeric width and signedness, plus text, flag, direction and feedback keys; the
    * keys say nothing about how values are encoded.
    */
   static final class TwoWayState {
      static final String TYPE = "Server.Hytale.Demo.TwoWayState";
      static final String FEEDBACK = "Feedback";
      static final String TEXT = "Text";
      static final String FLAG = "Flag";
      static final String INT8 = "Int8";
      static final String UINT8 = "UInt8";
      static final String INT16 = "Int16";
      static final String INT32 = "Int32";
      static final String INT64 = "Int64";
      static final String FLOAT = "Float";
      static final String DOUBLE = "Double";
      static final String DIRECTION = "Direction";

      private TwoWayState() {
      }
   }

   /**
    * Like StaticResourcePage, it carries only its TYPE name.
    */
   static final class UnmatchedPage {
      static final String TYPE = "Server.Hytale.Demo.UnmatchedPage";

      private UnmatchedPage() {
      }
   }

   static final class WorldSettingsState {
      static final String TYPE = "Server.Hytale.Demo.WorldSettingsState";
      static final String WORLD_NAME = "WorldName";
      static final String TICKING = "Ticking";
      static final String BLOCK_TICKING = "BlockTicking";
      static final String PVP = "Pvp";
      static final String TIME_PAUSED = "TimePaused";
      static final String SPAWNING_NPC = "SpawningNpc";
      static final String SPAWN_MARKERS = "SpawnMarkers";
      static final String FREEZE_ALL_NPCS = "FreezeAllNpcs";
      static final String COMPASS_UPDATING = "CompassUpdating";
      static final String PLAYER_SAVING = "PlayerSaving";
      static final String CHUNK_SAVING = "ChunkSaving";
      static final String CHUNK_UNLOADING = "ChunkUnloading";
      static final String GAME_MODE = "GameMode";
      /**
       * GAMEPLAY_CONFIG and GAMEPLAY_CONFIGS differ by one trailing letter and are separate keys,
       * so each must be picked with care.
       */
      static final String GAMEPLAY_CONFIG = "GameplayConfig";
      static final String GAMEPLAY_CONFIGS = "GameplayConfigs";

      private WorldSettingsState() {
      }
   }
}
