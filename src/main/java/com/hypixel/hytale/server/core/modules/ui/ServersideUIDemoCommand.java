/*
 * Registers a /uidemo command collection whose seven player subcommands each open a serverside
 * page or show or hide a set of HUD widgets for the calling player. Each subcommand fetches the
 * Player component from the entity store and hands a newly constructed page or widget to that
 * player's PageManager or HudManager. Each page or widget builds a typed object in
 * createDataContext, and keeps counters, list lengths and entry ids in its own instance fields, so
 * every run of a subcommand starts from the initial values. Commands registered on a page change
 * that state and call setProperty, insertItem or removeItem with property paths and indexes. Two
 * pages handle client-side edits in onPropertyChanged: one echoes each change into a Feedback
 * property, and the other writes it into the live world's config.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.ColorAlpha;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.interface_.HudWidgetSlot;
import com.hypixel.hytale.protocol.packets.interface_.ServersidePageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.UIBoolDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIByteDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDoubleDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIEnumDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIFloatDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIListDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UILongDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIObjectDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UISByteDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIShortDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIStringDataValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Demo of the serverside UI: pages, HUD widgets, forms and static XAML resources.
 *
 * <pre>{@code
 * /uidemo page
 * /uidemo bindings
 * /uidemo form
 * /uidemo worldsettings
 * /uidemo static-resource
 * /uidemo unmatched
 * /uidemo hud
 * /uidemo hud --close
 * }</pre>
 */
public class ServersideUIDemoCommand extends AbstractCommandCollection {
    /**
     * Widget ids shared by both branches of HudCommand: the default branch registers one widget
     * under each id, and --close unregisters by the same strings, so adding a widget means adding
     * its id to both branches.
     */
    private static final String WIDGET_TEST = "Hytale.TestHudWidget";
    private static final String WIDGET_QUEST = "Hytale.demo.topleft.quest";
    private static final String WIDGET_ZONE = "Hytale.demo.topleft.zone";
    private static final String WIDGET_SERVER = "Hytale.demo.topright.server";
    private static final String WIDGET_COOLDOWN = "Hytale.demo.bottomleft.cooldown";
    private static final String WIDGET_STATUS = "Hytale.demo.bottomleft.status";
    private static final String WIDGET_SCORE = "Hytale.demo.bottomright.score";
    private static final String WIDGET_BANNER = "Hytale.demo.center.banner";
    private static final String WIDGET_TINT = "Hytale.demo.underlay.tint";
    private static final String WIDGET_WATERMARK = "Hytale.demo.overlay.watermark";

    /**
     * Registers seven subcommands, matching the seven words listed in the class javadoc; each
     * child parses and executes the word after /uidemo on its own.
     */
    public ServersideUIDemoCommand() {
        super("uidemo", "server_no_translation.commands.uidemo.desc");
        this.addSubCommand(new PageCommand());
        this.addSubCommand(new BindingsCommand());
        this.addSubCommand(new FormCommand());
        this.addSubCommand(new WorldSettingsPageCommand());
        this.addSubCommand(new HudCommand());
        this.addSubCommand(new StaticResourceCommand());
        this.addSubCommand(new UnmatchedCommand());
    }

    /**
     * Opens a new TestPage on every run, so its count, score, list length and rename counters
     * restart from their field initializers each time.
     */
    private static final class PageCommand extends AbstractPlayerCommand {
        PageCommand() {
            super("page", "server_no_translation.commands.uidemo.page.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The assert only runs when assertions are enabled; without them, a missing Player
            // component would make getPageManager throw a NullPointerException. Every execute in
            // this file follows the same pattern.
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new TestPage());
        }
    }

    /**
     * Showcases commands that mutate the rendered page.
     */
    private static final class TestPage extends UIPage {
        /**
         * Pre-incremented by TestCommand, so with a start of 1 the first press sends 2 and the
         * next sends 3.
         */
        private int count = 1;
        /**
         * Mirrors the number of rows in the List property; it starts at 3 to match the three
         * entries createDataContext sends, and the add, remove and random-rename commands all
         * compute indexes from it.
         */
        private int listItemCount = 3;
        /**
         * IncrementScoreCommand pre-increments this value, so the first press sends 44.0.
         */
        private float score = 43.0F;
        /**
         * Both counters only grow and number the labels they produce, so each update sends
         * different text: "Updated Name #1", then "#2", and "Renamed #1" for the first random
         * rename.
         */
        private int nestedNameCount = 0;
        private int renameCount = 0;
        /**
         * Each handle comes from registerCommand in the constructor and goes into the data context
         * under the same name it was registered with.
         */
        private final CommandDefinition testCommand;
        private final CommandDefinition modifyPropertyCommand;
        private final CommandDefinition incrementScoreCommand;
        private final CommandDefinition addListItemCommand;
        private final CommandDefinition removeListItemCommand;
        private final CommandDefinition changeNestedNameCommand;
        private final CommandDefinition changeRandomListItemCommand;
        /**
         * Used only to pick which List row ChangeRandomListItemCommand renames.
         */
        private final Random random = new Random();

        TestPage() {
            super("Hytale.TestPage", ServersidePageLifetime.CanDismiss);

            // The pre-increment both updates the field and supplies the value sent, so the field
            // and the client's TestInt stay equal.
            this.testCommand = this.registerCommand("TestCommand", (player, store, value) -> this.setProperty("TestInt", ++this.count));

            this.incrementScoreCommand = this.registerCommand("IncrementScoreCommand", (player, store, value) -> this.setProperty("Score", ++this.score));

            // Any payload that is not a String is shown as "???". Both writes target the element
            // #HelloWorldText directly rather than a data-context property.
            this.modifyPropertyCommand = this.registerCommand("ModifyPropertyCommand", (player, store, commandValue) -> {
                String text = commandValue instanceof String ? (String) commandValue : "???";
                this.setElementProperty("#HelloWorldText", "Text", text);
                this.setElementProperty("#HelloWorldText", "Background", Ui.brush((byte) -117, (byte) 0, (byte) 0));
            });

            // Nested.Name is a dotted path into the Nested object, replacing its "Nested Property"
            // initial name.
            this.changeNestedNameCommand = this.registerCommand("ChangeNestedNameCommand", (player, store, value) -> this.setProperty("Nested.Name", "Updated Name #" + ++this.nestedNameCount));

            this.changeRandomListItemCommand = this.registerCommand("ChangeRandomListItemCommand", (player, store, value) -> {
                // Random.nextInt throws IllegalArgumentException for a bound of 0, so an empty
                // list returns before picking an index.
                if (this.listItemCount <= 0) {
                    return;
                }

                // With 3 rows the index is 0, 1 or 2, giving a path such as "List[2].Name".
                int index = this.random.nextInt(this.listItemCount);
                this.setProperty("List[" + index + "].Name", "Renamed #" + ++this.renameCount);
            });

            this.addListItemCommand = this.registerCommand("AddListItemCommand", (player, store, value) -> {
                // The count is incremented before the item is built, so the name and the index
                // agree: from 3 rows the count becomes 4, and "Entry 4" is inserted at index 3,
                // the end of the list.
                ++this.listItemCount;
                UIObjectDataValue newItem = Ui.obj("Server.Hytale.Demo.NestedType").put("Name", "Entry " + this.listItemCount).build();
                this.insertItem("List", this.listItemCount - 1, newItem);
            });

            this.removeListItemCommand = this.registerCommand("RemoveListItemCommand", (player, store, value) -> {
                // Keeps listItemCount from going below zero when the list is already empty.
                if (this.listItemCount <= 0) {
                    return;
                }

                --this.listItemCount;
                // Always removes the first row; after removing from 3 rows the count is 2, so
                // later random renames pick from indexes 0 and 1.
                this.removeItem("List", 0);
            });
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Score and TestInt are read from the fields, so a rebuilt context carries their
            // current values. Name falls back to an empty string when playerRef is null. Each
            // command handle is exposed under the same key as its registered name, and both lists
            // declare an item type name before their elements.
            return Ui.obj("Server.Hytale.Demo.GameState").put("Score", this.score).put("Name", this.playerRef != null ? this.playerRef.getUsername() : "").put("IsActive", true)
                    .put("Enum", Ui.enumVal(2L))
                    .put("Color", Ui.brush(new Color((byte) 3, (byte) -54, (byte) -4))).put("TestInt", this.count)
                    .put("Nested", Ui.obj("Server.Hytale.Demo.NestedType").put("Name", "Nested Property").build()).put("IncrementScoreCommand", this.incrementScoreCommand)
                    .put("ModifyPropertyCommand", this.modifyPropertyCommand).put("TestCommand", this.testCommand).put("AddListItemCommand", this.addListItemCommand)
                    .put("RemoveListItemCommand", this.removeListItemCommand).put("ChangeNestedNameCommand", this.changeNestedNameCommand)
                    .put("ChangeRandomListItemCommand", this.changeRandomListItemCommand)
                    .put("TypedList", Ui.list("Server.Hytale.Demo.ListItem", Ui.obj("Server.Hytale.Demo.TextItem").put("Name", "Readme").put("Description", "A text document").build(), Ui.obj("Server.Hytale.Demo.ScoreItem").put("Name", "Player Stats").put("Score", 98.5F).build(), Ui.obj("Server.Hytale.Demo.TextItem").put("Name", "Notes").put("Description", "Some extra notes").build(), Ui.obj("Server.Hytale.Demo.ScoreItem").put("Name", "High Score").put("Score", 1337.0F).build())) // Object list with multiple concrete runtime types
                    .put("List", Ui.list("Server.Hytale.Demo.NestedType", Ui.obj("Server.Hytale.Demo.NestedType").put("Name", "Entry 1").build(), Ui.obj("Server.Hytale.Demo.NestedType").put("Name", "Entry 2").build(), Ui.obj("Server.Hytale.Demo.NestedType").put("Name", "Entry 3").build())).build();
        }

        @Override
        public void onShow(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Both writes replace values from the initial context: Nested.Name becomes "Shown via
            // onShow", and the #HelloWorldText element gets new text.
            this.setProperty("Nested.Name", "Shown via onShow");
            this.setElementProperty("#HelloWorldText", "Text", "Opened via onShow");
        }

        /**
         * Nothing is reverted on hide; the counters stay in their fields.
         */
        @Override
        public void onHide(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        }
    }

    /**
     * Without --close, registers and shows ten widgets; with --close, unregisters the same ten
     * ids. The two branches do not depend on each other, so --close on a player with no widgets
     * just issues ten unregister calls.
     */
    private static final class HudCommand extends AbstractPlayerCommand {
        /**
         * Declared as a field so the flag is added when the command is constructed;
         * provided(context) reports whether --close was typed.
         */
        @Nonnull
        private final FlagArg closeFlag = this.withFlagArg("close", "server_no_translation.commands.uidemo.hud.close.desc");

        HudCommand() {
            super("hud", "server_no_translation.commands.uidemo.hud.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            HudManager hudManager = playerComponent.getHudManager();
            if (this.closeFlag.provided(context)) {
                hudManager.dev_unregisterWidget(playerRef, WIDGET_TEST);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_QUEST);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_ZONE);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_SERVER);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_COOLDOWN);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_STATUS);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_SCORE);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_BANNER);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_TINT);
                hudManager.dev_unregisterWidget(playerRef, WIDGET_WATERMARK);
            } else {
                // All corners
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_QUEST, HudWidgetSlot.TopLeft, 0, Message.translation("server_no_translation.hud.uiDemo.quest.title"), Message.translation("server_no_translation.hud.uiDemo.quest.subtitle").param("count", 3), new Color((byte) 40, (byte) 80, (byte) -116)));
                // Message parameters can themselves be translations, as with zone and level here,
                // which are nested inside the outer title and subtitle.
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_ZONE, HudWidgetSlot.TopLeft, 10, Message.translation("server_no_translation.hud.uiDemo.zone.title").param("zone", Message.translation("server_no_translation.hud.uiDemo.zone.emeraldGrove")), Message.translation("server_no_translation.hud.uiDemo.zone.subtitle").param("level", Message.translation("server_no_translation.hud.uiDemo.zone.threat.low")), new Color((byte) 30, (byte) 100, (byte) 50)));
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_SERVER, HudWidgetSlot.TopRight, 0, Message.translation("server_no_translation.hud.uiDemo.server.title"), Message.translation("server_no_translation.hud.uiDemo.server.subtitle").param("online", 12).param("max", 40), new Color((byte) 80, (byte) 60, (byte) 120)));
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_COOLDOWN, HudWidgetSlot.BottomLeft, 0, Message.translation("server_no_translation.hud.uiDemo.cooldown.title"), Message.translation("server_no_translation.hud.uiDemo.cooldown.subtitle"), new Color((byte) -116, (byte) 60, (byte) 20)));
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_STATUS, HudWidgetSlot.BottomLeft, 10, Message.translation("server_no_translation.hud.uiDemo.status.title").param("status", Message.translation("server_no_translation.hud.uiDemo.status.burning")), Message.translation("server_no_translation.hud.uiDemo.status.subtitle").param("seconds", 4), new Color((byte) -96, (byte) 40, (byte) 40)));
                registerAndShow(hudManager, playerRef, new HudLabelWidget(WIDGET_SCORE, HudWidgetSlot.BottomRight, 10, Message.translation("server_no_translation.hud.uiDemo.score.title").param("score", 1250), Message.translation("server_no_translation.hud.uiDemo.score.subtitle").param("round", 3).param("total", 5), new Color((byte) 90, (byte) 20, (byte) 120)));

                // Programmatic widget with a counter command.
                registerAndShow(hudManager, playerRef, new TestHudWidget());

                // Center banner plus full-screen underlay and overlay layers.
                registerAndShow(hudManager, playerRef, new HudBannerWidget(WIDGET_BANNER, HudWidgetSlot.MiddleCenter, 0, Message.translation("server_no_translation.hud.uiDemo.banner.title"), Message.translation("server_no_translation.hud.uiDemo.banner.subtitle").param("count", 1000)));
                // The underlay tint passes Message.empty() as its text, so only its four byte
                // arguments set its look. The watermark below passes a translated text and
                // different bytes.
                registerAndShow(hudManager, playerRef, new HudOverlayWidget(WIDGET_TINT, HudWidgetSlot.Underlay, 0, Message.empty(), (byte) 10, (byte) 0, (byte) 30, (byte) 40));
                registerAndShow(hudManager, playerRef, new HudOverlayWidget(WIDGET_WATERMARK, HudWidgetSlot.Overlay, 0, Message.translation("server_no_translation.hud.uiDemo.watermark"), (byte) -1, (byte) -1, (byte) -1, (byte) 15));
            }
        }

        /**
         * Pairs the two HudManager calls so each widget in execute is registered and then made
         * visible, always in that order.
         */
        private static void registerAndShow(@Nonnull HudManager hudManager, @Nonnull PlayerRef playerRef, @Nonnull UIHudWidget widget) {
            hudManager.dev_registerWidget(playerRef, widget);
            hudManager.dev_setWidgetVisible(playerRef, widget, true);
        }
    }

    /**
     * Opens a new StaticResourcePage for the player.
     */
    private static final class StaticResourceCommand extends AbstractPlayerCommand {
        StaticResourceCommand() {
            super("static-resource", "server_no_translation.commands.uidemo.static-resource.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new StaticResourcePage());
        }
    }

    /**
     * A page whose XAML is the static resource {@code UI/Noesis/Demo/StaticResourcePage.xaml}.
     */
    private static final class StaticResourcePage extends UIPage {
        /**
         * Uses the constructor form that also takes a resource path, unlike the other pages, which
         * pass only an id and a lifetime.
         */
        StaticResourcePage() {
            super("Hytale.StaticResourcePage", "UI/Noesis/Demo/StaticResourcePage.xaml", ServersidePageLifetime.CanDismiss);
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // The data context carries only a type name and no properties.
            return Ui.obj("Server.Hytale.Demo.StaticResourcePage").build();
        }
    }

    /**
     * Opens a new UnmatchedPage for the player.
     */
    private static final class UnmatchedCommand extends AbstractPlayerCommand {
        UnmatchedCommand() {
            super("unmatched", "server_no_translation.commands.uidemo.unmatched.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new UnmatchedPage());
        }
    }

    /**
     * Page whose data context type is {@code Server.Hytale.Demo.UnmatchedPage}, used to test package validation.
     */
    private static final class UnmatchedPage extends UIPage {
        UnmatchedPage() {
            super("Hytale.UnmatchedPage", ServersidePageLifetime.CanDismiss);
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Like StaticResourcePage, this returns a bare type name with no properties; only the
            // type name differs.
            return Ui.obj("Server.Hytale.Demo.UnmatchedPage").build();
        }
    }

    /**
     * The counter starts at 0 and is pre-incremented, so the first IncrementCommand sends 1. The
     * field initializer that registers the command runs after the super call, once the widget is
     * constructed.
     */
    private static final class TestHudWidget extends UIHudWidget {
        private int counter;
        private final CommandDefinition incrementCommand = this.registerCommand("IncrementCommand", (player, store, value) -> this.setProperty("Counter", ++this.counter));

        TestHudWidget() {
            // Placed in BottomRight with order 0 under WIDGET_TEST, the id that --close
            // unregisters.
            super(WIDGET_TEST, HudWidgetSlot.BottomRight, 0);
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Counter is read from the field, so a rebuilt context keeps the current count instead
            // of resetting to 0.
            return Ui.obj("Server.Hytale.Demo.HudWidgetState").put("Counter", this.counter).put("Label", Message.translation("server_no_translation.hud.uiDemo.testWidget.label"))
                    .put("IncrementCommand", this.incrementCommand).build();
        }
    }

    /**
     * Stores a fixed title, subtitle and color; only the Subtitle property changes, when the
     * widget is shown or hidden.
     */
    private static final class HudLabelWidget extends UIHudWidget {
        private final Message title;
        private final Message subtitle;
        private final Color color;

        HudLabelWidget(String id, HudWidgetSlot slot, int order, Message title, Message subtitle, Color color) {
            super(id, slot, order);
            this.title = title;
            this.subtitle = subtitle;
            this.color = color;
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Background is built from the stored color plus a fixed byte argument; Title and
            // Subtitle pass the Message objects as they are.
            return Ui.obj("Server.Hytale.Demo.HudLabelState").put("Title", this.title).put("Subtitle", this.subtitle).put("Background", Ui.brush(this.color, (byte) -56)).build();
        }

        @Override
        public void onShow(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Wraps the original subtitle in the subtitleShown message. Because the stored field
            // is used rather than the current property value, repeated show and hide cycles never
            // nest the wrapping.
            this.setProperty("Subtitle", Message.translation("server_no_translation.hud.uiDemo.subtitleShown").param("subtitle", this.subtitle));
        }

        @Override
        public void onHide(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Restores the unwrapped subtitle that createDataContext sent.
            this.setProperty("Subtitle", this.subtitle);
        }
    }

    /**
     * Keeps the text and the four byte arguments unchanged and sends them back each time the data
     * context is built.
     */
    private static final class HudOverlayWidget extends UIHudWidget {
        private final Message text;
        private final byte r;
        private final byte g;
        private final byte b;
        private final byte a;

        HudOverlayWidget(String id, HudWidgetSlot slot, int order, Message text, byte r, byte g, byte b, byte a) {
            super(id, slot, order);
            this.text = text;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            return Ui.obj("Server.Hytale.Demo.HudOverlayState").put("Text", this.text).put("Background", Ui.brush(this.r, this.g, this.b, this.a)).build();
        }
    }

    /**
     * Title and subtitle are fixed at construction; this widget registers no commands and
     * overrides no show or hide hooks.
     */
    private static final class HudBannerWidget extends UIHudWidget {
        private final Message title;
        private final Message subtitle;

        HudBannerWidget(String id, HudWidgetSlot slot, int order, Message title, Message subtitle) {
            super(id, slot, order);
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            return Ui.obj("Server.Hytale.Demo.HudBannerState").put("Title", this.title).put("Subtitle", this.subtitle).build();
        }
    }

    /**
     * Opens a new TwoWayPage for the player.
     */
    private static final class BindingsCommand extends AbstractPlayerCommand {
        BindingsCommand() {
            super("bindings", "server_no_translation.commands.uidemo.bindings.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new TwoWayPage());
        }
    }

    /**
     * Test for two-way bindings covering every scalar type. Each inbound property change is echoed back into the
     * {@code Feedback} property rendered on the page.
     */
    private static final class TwoWayPage extends UIPage {
        // Context under which this page's property changes are reported.
        private static final String NOTIFICATION_CONTEXT = "bindings";

        TwoWayPage() {
            super("Hytale.TwoWayPage", ServersidePageLifetime.CanDismiss);
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Feedback starts as an empty message. Each other property holds one scalar kind that
            // describe has a case for, and the same NOTIFICATION_CONTEXT string is what
            // onPropertyChanged later echoes as the context.
            return Ui.obj("Server.Hytale.Demo.TwoWayState")
                    .notifyPropertyChanged(NOTIFICATION_CONTEXT).put("Feedback", Message.empty()).put("Text", "hello").put("Flag", true).put("Int8", (byte) -8)
                    .put("UInt8", Ui.ubyteVal((byte) -56)).put("Int16", (short) -1600).put("Int32", -32000).put("Int64", (long) 1099511627776L).put("Float", 1.5F)
                    .put("Double", 1.25).put("Direction", Ui.enumVal(2L)).build();
        }

        /**
         * Any change other than Feedback rewrites Feedback with three parameters: the property
         * name, the value from describe, and the context, with a null context sent as an empty
         * string.
         */
        @Override
        public void onPropertyChanged(String propertyName, UIDataValue newValue, String context) {
            // Feedback is written by this page itself; don't echo it back
            if ("Feedback".equals(propertyName)) {
                return;
            }
            this.setProperty("Feedback", Message.translation("server_no_translation.pages.uiDemo.bindings.feedback").param("property", propertyName).param("value", describe(newValue))
                            .param("context", context == null ? "" : context));
        }

        /**
         * A pattern switch on a null selector would throw NullPointerException without the
         * explicit case null, so a null value is rendered as the text "null" instead.
         */
        private static String describe(UIDataValue newValue) {
            return switch (newValue) {
                case null -> "null";
                case UIStringDataValue s -> s.value;
                case UIBoolDataValue b -> Boolean.toString(b.value);
                case UISByteDataValue sb -> Byte.toString(sb.value);
                // Unsigned bytes are widened before printing, so a byte of -56 is shown as 200
                // rather than -56.
                case UIByteDataValue ub -> Integer.toString(Byte.toUnsignedInt(ub.value));
                case UIShortDataValue sh -> Short.toString(sh.value);
                case UIIntDataValue i -> Integer.toString(i.value);
                case UILongDataValue l -> Long.toString(l.value);
                case UIFloatDataValue f -> Float.toString(f.value);
                case UIDoubleDataValue d -> Double.toString(d.value);
                // Enum values arrive as a long ordinal and are named through the Direction list.
                case UIEnumDataValue e -> directionName(e.value);
                // Values without a scalar case, such as objects or lists, are shown only by their
                // class's simple name.
                default -> newValue.getClass().getSimpleName();
            };
        }

        /**
         * An in-range ordinal gives the name plus the number, for example ordinal 2 gives
         * VALUES.get(2) followed by " (2)". Any other value is printed unsigned, so -1 becomes
         * 18446744073709551615.
         */
        private static String directionName(long ordinal) {
            List<String> values = DemoTypes.Direction.VALUES;
            return ordinal >= 0L && ordinal < values.size() ? values.get((int) ordinal) + " (" + ordinal + ")" : Long.toUnsignedString(ordinal);
        }
    }

    /**
     * Opens a new FormPage for the player, so entry ids restart from 1 on every run.
     */
    private static final class FormCommand extends AbstractPlayerCommand {

        FormCommand() {
            super("form", "server_no_translation.commands.uidemo.form.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new FormPage());
        }
    }

    /**
     * A form page editing an item. {@code AddEntryCommand} appends an entry to the {@code Form.Input} list,
     * {@code RemoveEntryCommand} removes the entry with the given {@code Id}, and {@code SubmitCommand} writes a dump of the
     * submitted value into the {@code Feedback} property.
     */
    private static final class FormPage extends UIPage {
        /**
         * Path of the material list inside Form; insertItem and removeItem both use it, with
         * indexes taken from entryIds.
         */
        private static final String INPUT_PATH = "Form.Input";
        private final CommandDefinition submitCommand;
        private final CommandDefinition addEntryCommand;
        private final CommandDefinition removeEntryCommand;
        /**
         * Holds the Id of each Input row in row order, so a position in this list is the row's
         * index on the client.
         */
        private final List<Integer> entryIds = new ArrayList<>();
        /**
         * Post-incremented in entry(), so ids run 1, 2, 3 and so on and are never reused after a
         * removal.
         */
        private int nextEntryId = 1;

        FormPage() {
            super("Hytale.FormPage", ServersidePageLifetime.CanDismiss);
            // Passes the raw submitted value to feedback, which handles null, objects, lists and
            // scalars.
            this.submitCommand = this.registerCommand("SubmitCommand", (player, store, value) -> this.setProperty("Feedback", feedback(value)));
            this.addEntryCommand = this.registerCommand("AddEntryCommand", (player, store, value) -> {
                // The size is read before entry() appends the new id, so the new row lands at the
                // end. With one row present, index is 1 and the row gets ItemId "Item_2" and
                // Quantity 2.
                int index = this.entryIds.size();
                this.insertItem(INPUT_PATH, index, entry("Item_" + (index + 1), index + 1, ""));
            });
            this.removeEntryCommand = this.registerCommand("RemoveEntryCommand", (player, store, value) -> {
                // Payloads that are not numbers are ignored; other numbers are truncated by
                // intValue, so 2.0 looks up id 2.
                if (!(value instanceof Number n)) {
                    return;
                }
                // indexOf boxes the int and compares by equals, returning -1 for an unknown id or
                // one already removed.
                int index = this.entryIds.indexOf(n.intValue());
                if (index < 0) {
                    return;
                }
                // remove(int) removes by position, and the same index is used for the client list,
                // keeping both aligned. With ids [1, 2, 3], removing id 2 uses index 1 and leaves
                // [1, 3].
                this.entryIds.remove(index);
                this.removeItem(INPUT_PATH, index);
            });
        }

        /**
         * The initial Ore_Copper row is created through entry(), so on the first build it takes id
         * 1 and becomes the first element of entryIds. The Quality and Recipe Type enums are sent
         * as ordinals, which feedback decodes again by property name.
         */
        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // An item whose Quality is an enum, with a nested Recipe and a typed list of input materials.
            return Ui.obj("Server.Hytale.Demo.FormState").put("Feedback", Message.translation("server_no_translation.pages.uiDemo.form.waiting")).put("SubmitCommand", this.submitCommand)
                    .put("AddEntryCommand", this.addEntryCommand).put("RemoveEntryCommand", this.removeEntryCommand).put("Form", Ui.obj("Server.Hytale.Demo.Item").put(
                            "Id", "Ingredient_Bar_Copper").put("Description",
                            "A common metal smelted from ore found throughout all regions of Orbis.").put("DropOnDeath", true).put("MaxStack", 100).put("Scale", 1.0F).put("FuelQuality", 1.0)
                            .put("DurabilityLossOnHit", 0.0).put("Quality", Ui.enumVal(1L)).put("Color", new Color((byte) -72, (byte) 115, (byte) 51)).put("Recipe",
                                    Ui.obj("Server.Hytale.Demo.Recipe").put("Id", "Furnace").put("TimeSeconds", 10).put("Type", Ui.enumVal(1L)).build())
                            .put("Input", Ui.list("Server.Hytale.Demo.MaterialQuantity", this.entry("Ore_Copper", 1, ""))).build()).build();
        }

        /**
         * Each call takes the next id and appends it to entryIds, so callers must insert the
         * returned object at the end of Input to keep the two in step.
         */
        @Nonnull
        private UIObjectDataValue entry(@Nonnull String itemId, int quantity, @Nonnull String resourceTypeId) {
            int id = this.nextEntryId++;
            this.entryIds.add(id);
            return Ui.obj("Server.Hytale.Demo.MaterialQuantity").put("Id", id).put("ItemId", itemId).put("Quantity", quantity).put("ResourceTypeId", resourceTypeId).build();
        }

        /**
         * Builds the feedback message for a submitted command parameter: its runtime type and a readable dump of its
         * contents.
         */
        @Nonnull
        private static Message feedback(@Nullable Object param) {
            // A null parameter leaves the body empty and reports its kind as "null". Objects and
            // lists are dumped recursively from depth 0, and anything else becomes a single
            // describeScalar line.
            StringBuilder body = new StringBuilder();
            switch (param) {
                case null -> {
                }
                case UIDataValues.ObjectValue form -> appendObject(body, form, 0);
                case UIDataValues.ListValue list -> appendList(body, list, 0);
                default -> body.append(describeScalar(param));
            }
            return Message.translation("server_no_translation.pages.uiDemo.form.feedback").param("kind", param == null ? "null" : param.getClass().getSimpleName()).param("body",
                    body.toString());
        }

        /**
         * Writes the type name at the current depth, then one line per property at depth + 1. For
         * a String property Id with value X at depth 0 the output is the type name, then a new
         * line holding "  Id: X [String]".
         */
        private static void appendObject(@Nonnull StringBuilder builder, @Nonnull UIDataValues.ObjectValue object, int depth) {
            indent(builder, depth).append(object.typeName());
            for (Map.Entry<String, Object> entry : object.properties().entrySet()) {
                builder.append('\n');
                indent(builder, depth + 1).append(entry.getKey()).append(':');
                appendValue(builder, entry.getKey(), entry.getValue(), depth + 1);
            }
        }

        /**
         * Writes a header of the form "type (count)", then one "[i]" line per item. Items are
         * passed with an empty key, so numbers inside lists are never decoded as enums.
         */
        private static void appendList(@Nonnull StringBuilder builder, @Nonnull UIDataValues.ListValue list, int depth) {
            indent(builder, depth).append(list.itemTypeName()).append(" (").append(list.items().size()).append(')');
            for (int i = 0; i < list.items().size(); i++) {
                builder.append('\n');
                indent(builder, depth + 1).append('[').append(i).append(']');
                appendValue(builder, "", list.items().get(i), depth + 1);
            }
        }

        /**
         * The enum check is by key name alone and runs before the type switch, so a Number under
         * Quality or Type is shown as an enum member at any depth.
         */
        private static void appendValue(@Nonnull StringBuilder builder, @Nonnull String key, @Nullable Object value, int depth) {
            List<String> enumValues = enumValues(key);
            if (enumValues != null && value instanceof Number) {
                builder.append(' ').append(enumValue(enumValues, value));
            } else {
                // A null property prints " null" after the colon.
                switch (value) {
                    case null -> builder.append(" null");
                    // A nested object starts on a new line two levels deeper than its parent: "
                    // Recipe:" at depth 1, then the Recipe type name indented four spaces, then
                    // its properties indented six spaces.
                    case UIDataValues.ObjectValue nested -> {
                        builder.append('\n');
                        appendObject(builder, nested, depth + 1);
                    }
                    // A list inside a property prints its header on the same line as the key,
                    // unlike appendList, which indents the header on its own line.
                    case UIDataValues.ListValue list -> {
                        builder.append(' ').append(list.itemTypeName()).append(" (").append(list.items().size()).append(')');
                        for (int i = 0; i < list.items().size(); i++) {
                            builder.append('\n');
                            indent(builder, depth + 1).append('[').append(i).append(']');
                            appendValue(builder, "", list.items().get(i), depth + 1);
                        }
                    }
                    // Anything else is written after a space through describeScalar.
                    default -> builder.append(' ').append(describeScalar(value));
                }
            }
        }

        /**
         * Appends two spaces per level, nothing for depth 0, and returns the builder so callers
         * can chain appends.
         */
        @Nonnull
        private static StringBuilder indent(@Nonnull StringBuilder builder, int depth) {
            for (int i = 0; i < depth; i++) {
                builder.append("  ");
            }
            return builder;
        }

        /**
         * Returns the member names for an enum-typed property name, or {@code null} for non-enum properties.
         */
        @Nullable
        private static List<String> enumValues(@Nonnull String key) {
            // Matching is by key only, so the Item's Quality and the Recipe's Type are decoded
            // with their own member lists, and any other key returns null.
            if ("Quality".equals(key)) {
                return DemoTypes.Quality.VALUES;
            }
            if ("Type".equals(key)) {
                return DemoTypes.BenchType.VALUES;
            }
            return null;
        }

        /**
         * Describes a number as an enum member: name, ordinal and the runtime type of the value.
         */
        @Nonnull
        private static String enumValue(@Nonnull List<String> values, @Nonnull Object value) {
            // An ordinal that is negative or at or past VALUES.size() is named "unknown"; for
            // example an Integer -1 gives "unknown (-1) [Integer]".
            if (value instanceof Number number) {
                long ordinal = number.longValue();
                String name = ordinal >= 0L && ordinal < values.size() ? values.get((int) ordinal) : "unknown";
                return name + " (" + ordinal + ") [" + value.getClass().getSimpleName() + "]";
            }
            return describeScalar(value);
        }

        /**
         * Renders a scalar value as {@code value [type]}, with colors as hex strings.
         */
        @Nonnull
        private static String describeScalar(@Nonnull Object value) {
            // Colors are rendered as hex strings through ColorParseUtil; all other values use
            // toString, so an Integer 100 gives "100 [Integer]".
            if (value instanceof ColorAlpha color) {
                return ColorParseUtil.colorToHexAlphaString(color) + " [" + color.getClass().getSimpleName() + "]";
            }
            return value + " [" + value.getClass().getSimpleName() + "]";
        }
    }

    /**
     * Passes the world the command ran in to the page, so the page reads and edits that world for
     * as long as it stays open.
     */
    private static final class WorldSettingsPageCommand extends AbstractPlayerCommand {

        WorldSettingsPageCommand() {
            super("worldsettings", "server_no_translation.commands.uidemo.worldsettings.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player playerComponent = store.getComponent(ref, Player.getComponentType());

            assert playerComponent != null;

            PageManager pageManager = playerComponent.getPageManager();
            pageManager.dev_setPage(ref, store, new WorldSettingsPage(world));
        }
    }

    /**
     * A page for the settings of a world: game mode, gameplay config and a set of boolean flags. Every control is two-way
     * bound; inbound changes are applied to the live {@link World} and mark its {@link WorldConfig} as changed.
     */
    private static final class WorldSettingsPage extends UIPage {
        // Context under which this page's property changes are reported.
        private static final String NOTIFICATION_CONTEXT = "worldsettings";

        /**
         * Cached once. GameMode travels as an ordinal both ways: createDataContext sends
         * ordinal(), and applyGameMode indexes this array.
         */
        private static final GameMode[] GAME_MODES = GameMode.values();

        /**
         * Eleven settings whose property strings are the data-context keys; ten read and write
         * through WorldConfig, while CompassUpdating goes straight to World.
         */
        private static final List<BoolSetting> BOOL_SETTINGS = List.of(
                BoolSetting.config("Ticking", WorldConfig::isTicking, WorldConfig::setTicking), BoolSetting.config("BlockTicking", WorldConfig::isBlockTicking, WorldConfig::setBlockTicking),
                BoolSetting.config("Pvp", WorldConfig::isPvpEnabled, WorldConfig::setPvpEnabled),
                BoolSetting.config("TimePaused", WorldConfig::isGameTimePaused, WorldConfig::setGameTimePaused), BoolSetting.config("SpawningNpc", WorldConfig::isSpawningNPC, WorldConfig::setSpawningNPC),
                BoolSetting.config("SpawnMarkers", WorldConfig::isSpawnMarkersEnabled, WorldConfig::setIsSpawnMarkersEnabled),
                BoolSetting.config("FreezeAllNpcs", WorldConfig::isAllNPCFrozen, WorldConfig::setIsAllNPCFrozen),
                new BoolSetting("CompassUpdating", World::isCompassUpdating, World::setCompassUpdating),
                BoolSetting.config("PlayerSaving", WorldConfig::isSavingPlayers, WorldConfig::setSavingPlayers), BoolSetting.config("ChunkSaving", WorldConfig::canSaveChunks, WorldConfig::setCanSaveChunks),
                BoolSetting.config("ChunkUnloading", WorldConfig::canUnloadChunks, WorldConfig::setCanUnloadChunks));
        /**
         * The world whose settings this page shows and edits; onPropertyChanged applies changes
         * only while it is alive and only on its thread.
         */
        @Nonnull
        private final World world;

        WorldSettingsPage(@Nonnull World world) {
            super("Hytale.WorldSettingsPage", ServersidePageLifetime.CanDismiss);
            this.world = world;
        }

        @Override
        public UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Each build reads the current config, so reopening the page shows values as they are
            // now.
            WorldConfig worldConfig = this.world.getWorldConfig();
            // Falls back to "Default" when the world has no gameplay config set
            String gameplayConfigId = Objects.requireNonNullElse(worldConfig.getGameplayConfig(), "Default");
            Ui.ObjBuilder builder = Ui.obj("Server.Hytale.Demo.WorldSettingsState").notifyPropertyChanged(NOTIFICATION_CONTEXT).put("WorldName", this.world.getName())
                    .put("GameMode", Ui.enumVal(worldConfig.getGameMode().ordinal()))
                    .put("GameplayConfig", gameplayConfigId)
                    .put("GameplayConfigs", gameplayConfigOptions(gameplayConfigId));
            // Each flag is read through its getter at build time and stored under its property
            // name.
            for (BoolSetting setting : BOOL_SETTINGS) {
                builder.put(setting.property(), setting.getter().test(this.world));
            }
            return builder.build();
        }

        /**
         * The gameplay-config options for the combo box: every config in the asset map, sorted by id, always including the
         * current id.
         */
        @Nonnull
        private static UIListDataValue gameplayConfigOptions(@Nonnull String currentId) {
            // The TreeSet sorts the ids and drops duplicates. Adding currentId makes sure a
            // fallback "Default", or an id not in the asset map, still appears: with assets A and
            // B and current Default, the options are A, B, Default.
            TreeSet<String> ids = new TreeSet<>(GameplayConfig.getAssetMap().getAssetMap().keySet());
            ids.add(currentId);
            // Each option object carries only its Id.
            UIDataValue[] items = ids.stream().map(id -> Ui.obj("Server.Hytale.Demo.GameplayConfigOption").put("Id", id).build()).toArray(UIDataValue[]::new);
            return Ui.list("Server.Hytale.Demo.GameplayConfigOption", items);
        }

        @Override
        public void onPropertyChanged(String propertyName, UIDataValue newValue, String context) {
            // Ignores reports whose context is not this page's own string.
            if (!NOTIFICATION_CONTEXT.equals(context)) {
                return;
            }
            if (!this.world.isAlive() || !this.world.isInThread()) {
                // Changes are only applied on the world's own thread while the world is alive
                return;
            }
            // GameMode is applied only from an enum value, and GameplayConfig only from a string,
            // so a string sent for GameMode falls through and is ignored. Any boolean reaches
            // applyBool, which ignores names that are not in BOOL_SETTINGS.
            switch (newValue) {
                case UIEnumDataValue v when "GameMode".equals(propertyName) -> applyGameMode(v.value);
                case UIStringDataValue v when "GameplayConfig".equals(propertyName) -> applyGameplayConfig(v.value);
                case UIBoolDataValue v -> applyBool(propertyName, v.value);
                // Anything else is ignored
                case null, default -> {
                }
            }
        }

        /**
         * Linear search over the eleven settings; the first match is written and the config is
         * marked changed, including for CompassUpdating, which is set on World.
         */
        private void applyBool(@Nonnull String propertyName, boolean newValue) {
            for (BoolSetting setting : BOOL_SETTINGS) {
                if (setting.property().equals(propertyName)) {
                    setting.setter().accept(this.world, newValue);
                    this.world.getWorldConfig().markChanged();
                    return;
                }
            }
        }

        /**
         * A valid ordinal indexes GAME_MODES directly. An out-of-range one such as -1, or
         * GAME_MODES.length, sends the current mode back to the control instead.
         */
        private void applyGameMode(long ordinal) {
            WorldConfig worldConfig = this.world.getWorldConfig();
            if (ordinal < 0L || ordinal >= GAME_MODES.length) {
                // Out-of-range ordinal: revert the control to the current game mode
                this.setProperty("GameMode", Ui.enumVal(worldConfig.getGameMode().ordinal()));
                return;
            }
            worldConfig.setGameMode(GAME_MODES[(int) ordinal]);
            worldConfig.markChanged();
        }

        /**
         * The id must name a loaded GameplayConfig asset. On a miss the control is reset with the
         * same "Default" fallback used in createDataContext.
         */
        private void applyGameplayConfig(@Nonnull String id) {
            WorldConfig worldConfig = this.world.getWorldConfig();
            if (GameplayConfig.getAssetMap().getAsset(id) == null) {
                // Unknown gameplay config id: revert the control instead of applying it
                this.setProperty("GameplayConfig", Objects.requireNonNullElse(worldConfig.getGameplayConfig(), "Default"));
                return;
            }
            worldConfig.setGameplayConfig(id);
            worldConfig.markChanged();
        }

        /**
         * One boolean setting: the bound property name plus how to read and write it on the {@link World}.
         */
        private record BoolSetting(@Nonnull String property, @Nonnull Predicate<World> getter, @Nonnull BiConsumer<World, Boolean> setter) {

            /**
             * A {@link WorldConfig} flag, read and written through the world's config.
             */
            @Nonnull
            static BoolSetting config(@Nonnull String property, @Nonnull Predicate<WorldConfig> getter, @Nonnull BiConsumer<WorldConfig, Boolean> setter) {
                // Adapts WorldConfig accessors to World by calling getWorldConfig() on every read
                // and write, so each access uses the config the world returns at that moment.
                return new BoolSetting(property, world -> getter.test(world.getWorldConfig()), (world, value) -> setter.accept(world.getWorldConfig(), value));
            }
        }
    }
}
