/*
 * Core plugin that stores serverside view-model type definitions and global UI resource file
 * paths, and pushes them to game clients. Each registration goes through the registry facade
 * methods. These store the entry in ViewModelTypeRegistry or GlobalResourceRegistry and broadcast
 * a one-item packet to the players in the universe at that moment. Players who connect later get
 * the full stored set from the PlayerConnectEvent listener. The whole feature is gated by a system
 * property: when it is absent, setup returns at once, so no listener, demo command, demo types or
 * demo resources are registered.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.interface_.InitViewModelTypes;
import com.hypixel.hytale.protocol.packets.interface_.RegisterServersideGlobalResources;
import com.hypixel.hytale.protocol.packets.interface_.UnregisterServersideGlobalResources;
import com.hypixel.hytale.protocol.packets.interface_.ViewModelClassDefinition;
import com.hypixel.hytale.protocol.packets.interface_.ViewModelEnumDefinition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UIModule extends JavaPlugin {
    /**
     * Manifest that declares this class as a core plugin.
     */
    public static final PluginManifest MANIFEST = PluginManifest.corePlugin(UIModule.class).build();

    /**
     * XAML resource path registered as a global resource by setup, only when the preview gate is
     * on.
     */
    private static final String DEMO_GLOBAL_RESOURCES = "UI/Noesis/Demo/Resources.xaml";

    /**
     * Gate for the incomplete serverside Noesis UI system, enabled by the
     * {@code hytale.serverside_ui_preview} system property. While this is {@code false}, the
     * module's setup registers nothing for serverside Noesis features.
     */
    private static final boolean SERVERSIDE_NOESIS_UI_ENABLED =
            System.getProperty("hytale.serverside_ui_preview") != null;

    /**
     * Static handle assigned by the constructor; it stays null until the plugin object is built,
     * and a later construction would replace it.
     */
    private static UIModule instance;

    /**
     * May return null before the module is constructed; require is the variant that throws
     * instead.
     */
    public static UIModule get() {
        return instance;
    }

    /**
     * Guard for serverside Noesis entry points: throws IllegalStateException unless the property
     * was present. The flag is static final and read once at class initialization, so setting the
     * property afterwards changes nothing.
     */
    public static void requireServersideNoesisUi() {
        if (!SERVERSIDE_NOESIS_UI_ENABLED) {
            throw new IllegalStateException("Serverside Noesis UI is disabled. "
                    + "This feature is still in development and not available yet. "
                    + "Use the current custom UI system instead.");
        }
    }

    /**
     * Source for both the per-registration broadcasts and the full snapshot that
     * sendTypeDefinitions sends on connect.
     */
    private final ViewModelTypeRegistry types = new ViewModelTypeRegistry();
    private final GlobalResourceRegistry globalResources = new GlobalResourceRegistry();

    /**
     * Publishing this in the static field lets get, require and the static broadcast helpers'
     * callers reach the loaded module.
     */
    public UIModule(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    @Nonnull
    static UIModule require() {
        // Fails fast with IllegalStateException rather than returning null like get.
        if (instance == null) {
            throw new IllegalStateException("UIModule is not loaded");
        }
        return instance;
    }

    @Override
    protected void setup() {
        // With the gate off, nothing below runs: no connect listener, no demo command, no demo
        // types and no demo resource file.
        if (!SERVERSIDE_NOESIS_UI_ENABLED) {
            return;
        }

        // Players who join after a registration never saw its broadcast; this listener sends them
        // everything stored so far.
        this.getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);

        this.getCommandRegistry().registerCommand(new ServersideUIDemoCommand());

        this.registerDemoTypes();

        // Goes through the plugin's UI global-resource registry with the demo XAML path.
        this.getUIGlobalResourceRegistry().registerGlobalResources(DEMO_GLOBAL_RESOURCES);
    }

    // ── Broadcast (fan out to all current players) ──

    private static void broadcastClassDefinition(@Nonnull ViewModelClassDefinition definition) {
        // Wraps a single class definition with an empty, non-null enum array, so one registration
        // becomes one small packet.
        InitViewModelTypes packet = new InitViewModelTypes();
        packet.typeDefinitions = new ViewModelClassDefinition[] { definition };
        packet.enumDefinitions = new ViewModelEnumDefinition[0];
        broadcast(packet);
    }

    private static void broadcastEnumDefinition(@Nonnull ViewModelEnumDefinition definition) {
        // Mirror of broadcastClassDefinition: one enum definition with an empty class array.
        InitViewModelTypes packet = new InitViewModelTypes();
        packet.typeDefinitions = new ViewModelClassDefinition[0];
        packet.enumDefinitions = new ViewModelEnumDefinition[] { definition };
        broadcast(packet);
    }

    private static void broadcastGlobalResources(@Nonnull String filePath) {
        // Tells current clients about one newly registered resource file; the connect path sends
        // the full list instead.
        RegisterServersideGlobalResources packet = new RegisterServersideGlobalResources();
        packet.filePaths = new String[] { filePath };
        broadcast(packet);
    }

    private static void broadcastUnregisterGlobalResources(@Nonnull String filePath) {
        // Sent only from unregisterGlobalResources, after the path was really removed and the
        // server is not shutting down.
        UnregisterServersideGlobalResources packet = new UnregisterServersideGlobalResources();
        packet.filePaths = new String[] { filePath };
        broadcast(packet);
    }

    private static void broadcast(@Nonnull ToClientPacket packet) {
        // When there is no universe yet, nothing is sent; the stored definitions still reach each
        // player later through onPlayerConnect.
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (PlayerRef playerRef : universe.getPlayers()) {
            // Each current player gets the same packet object through writeNoCache.
            playerRef.getPacketHandler().writeNoCache(packet);
        }
    }

    // ── Demo type definitions ──

    private void registerDemoTypes() {
        // Each enum and base class is registered before any class that uses or extends it. For
        // example, Direction comes before TwoWayState, ListItem before TextItem and ScoreItem, and
        // Recipe and MaterialQuantity before Item.
        UITypeRegistry uiTypes = this.getUITypeRegistry();

        // Enums
        uiTypes.registerEnumDefinition("Server.Hytale.Demo.Direction", DemoTypes.Direction.VALUES);
        uiTypes.registerEnumDefinition("Server.Hytale.Demo.Quality", DemoTypes.Quality.VALUES);
        uiTypes.registerEnumDefinition("Server.Hytale.Demo.BenchType", DemoTypes.BenchType.VALUES);

        // ── Base classes ──

        uiTypes.defineClass("Server.Hytale.Demo.NestedType")
                .prop("Name", "String")
                .register();

        // Base type for the two subclasses below; GameState's TypedList is declared as a
        // collection of this base type.
        uiTypes.defineClass("Server.Hytale.Demo.ListItem")
                .prop("Name", "String")
                .register();

        // extendsType passes ListItem as the base type name, so TextItem adds Description on top
        // of the inherited Name.
        uiTypes.defineClass("Server.Hytale.Demo.TextItem")
                .extendsType("Server.Hytale.Demo.ListItem")
                .prop("Description", "String")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.ScoreItem")
                .extendsType("Server.Hytale.Demo.ListItem")
                .prop("Score", "Single")
                .register();

        // ── Page types ──

        uiTypes.defineClass("Server.Hytale.Demo.HudWidgetState")
                .prop("Counter", "Int32")
                .prop("Label", "FormattedMessage")
                .prop("IncrementCommand", "ICommand")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.HudLabelState")
                .prop("Title", "FormattedMessage")
                .prop("Subtitle", "FormattedMessage")
                .prop("Background", "SolidColorBrush")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.HudOverlayState")
                .prop("Text", "FormattedMessage")
                .prop("Background", "SolidColorBrush")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.HudBannerState")
                .prop("Title", "FormattedMessage")
                .prop("Subtitle", "FormattedMessage")
                .register();

        // Registered with no properties at all; the same holds for UnmatchedPage below.
        uiTypes.defineClass("Server.Hytale.Demo.StaticResourcePage")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.UnmatchedPage")
                .register();

        // Holds one property for each primitive kind (string, bool, signed and unsigned byte,
        // 16/32/64-bit integers, single and double), plus an enum property.
        uiTypes.defineClass("Server.Hytale.Demo.TwoWayState")
                .prop("Feedback", "FormattedMessage")
                .prop("Text", "String")
                .prop("Flag", "Bool")
                .prop("Int8", "SByte")
                .prop("UInt8", "Byte")
                .prop("Int16", "Int16")
                .prop("Int32", "Int32")
                .prop("Int64", "Int64")
                .prop("Float", "Single")
                .prop("Double", "Double")
                .prop("Direction", "Server.Hytale.Demo.Direction")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.Recipe")
                .prop("Id", "String")
                .prop("TimeSeconds", "Int32")
                .prop("Type", "Server.Hytale.Demo.BenchType")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.MaterialQuantity")
                .prop("Id", "Int32")
                .prop("ItemId", "String")
                .prop("Quantity", "Int32")
                .prop("ResourceTypeId", "String")
                .register();

        // Nests a Recipe object and a collection of MaterialQuantity built with
        // UITypes.collection; FormState below uses Item as its Form property.
        uiTypes.defineClass("Server.Hytale.Demo.Item")
                .prop("Id", "String")
                .prop("Description", "String")
                .prop("DropOnDeath", "Bool")
                .prop("MaxStack", "Int32")
                .prop("Scale", "Single")
                .prop("FuelQuality", "Double")
                .prop("DurabilityLossOnHit", "Double")
                .prop("Quality", "Server.Hytale.Demo.Quality")
                .prop("Color", "Color")
                .prop("Recipe", "Server.Hytale.Demo.Recipe")
                .prop("Input", UITypes.collection("Server.Hytale.Demo.MaterialQuantity"))
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.FormState")
                .prop("Feedback", "FormattedMessage")
                .prop("Form", "Server.Hytale.Demo.Item")
                .prop("SubmitCommand", "ICommand")
                .prop("AddEntryCommand", "ICommand")
                .prop("RemoveEntryCommand", "ICommand")
                .register();

        // Registered here rather than with the other enums, but still before WorldSettingsState,
        // which refers to it.
        uiTypes.registerEnumDefinition("Server.Hytale.Demo.GameMode", DemoTypes.GameMode.VALUES);

        uiTypes.defineClass("Server.Hytale.Demo.GameplayConfigOption")
                .prop("Id", "String")
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.WorldSettingsState")
                .prop("WorldName", "String")
                .prop("Ticking", "Bool")
                .prop("BlockTicking", "Bool")
                .prop("Pvp", "Bool")
                .prop("TimePaused", "Bool")
                .prop("SpawningNpc", "Bool")
                .prop("SpawnMarkers", "Bool")
                .prop("FreezeAllNpcs", "Bool")
                .prop("CompassUpdating", "Bool")
                .prop("PlayerSaving", "Bool")
                .prop("ChunkSaving", "Bool")
                .prop("ChunkUnloading", "Bool")
                .prop("GameMode", "Server.Hytale.Demo.GameMode")
                .prop("GameplayConfig", "String")
                .prop("GameplayConfigs", UITypes.collection("Server.Hytale.Demo.GameplayConfigOption"))
                .register();

        uiTypes.defineClass("Server.Hytale.Demo.GameState")
                .prop("Score", "Single")
                .prop("Name", "String")
                .prop("IsActive", "Bool")
                .prop("Color", "SolidColorBrush")
                .prop("Enum", "Server.Hytale.Demo.Direction")
                .prop("Nested", "Server.Hytale.Demo.NestedType")
                .prop("List", UITypes.collection("Server.Hytale.Demo.NestedType"))
                .prop("IncrementScoreCommand", "ICommand")
                .prop("ModifyPropertyCommand", "ICommand")
                .prop("TestInt", "Int32")
                .prop("TestCommand", "ICommand")
                .prop("AddListItemCommand", "ICommand")
                .prop("RemoveListItemCommand", "ICommand")
                .prop("ChangeNestedNameCommand", "ICommand")
                .prop("ChangeRandomListItemCommand", "ICommand")
                .prop("TypedList", UITypes.collection("Server.Hytale.Demo.ListItem"))
                .register();
    }

    // ── Registry facade ──

    @Nullable
    UITypeRegistration registerClassDefinition(@Nonnull String typeName,
                                               @Nonnull Map<String, String> properties,
                                               @Nullable String baseTypeName) {
        // A null result from the registry means nothing was stored. Then no packet is broadcast
        // and the caller gets null.
        ViewModelClassDefinition def = this.types.registerClassDefinition(typeName, properties, baseTypeName);
        if (def == null) {
            return null;
        }
        // Clients are told only after the registry accepted the definition, so they never hear of
        // a rejected type.
        broadcastClassDefinition(def);
        return typeRegistration(typeName);
    }

    @Nullable
    UITypeRegistration registerEnumDefinition(@Nonnull String typeName,
                                              @Nonnull List<String> values) {
        // Same flow as registerClassDefinition: store first, broadcast only on success, null on
        // rejection.
        ViewModelEnumDefinition def = this.types.registerEnumDefinition(typeName, values);
        if (def == null) {
            return null;
        }
        broadcastEnumDefinition(def);
        return typeRegistration(typeName);
    }

    @Nonnull
    private UITypeRegistration typeRegistration(@Nonnull String typeName) {
        // The returned handle's unregister removes the type from the registry only. Unlike global
        // resources, no unregister packet is sent to clients.
        return new UITypeRegistration(typeName, this::isEnabled, () -> this.types.unregister(typeName));
    }

    @Nullable
    UIGlobalResourceRegistration registerGlobalResources(@Nonnull String filePath) {
        // A false result from the registry leaves clients untouched and returns null to the
        // caller.
        if (!this.globalResources.register(filePath)) {
            return null;
        }
        broadcastGlobalResources(filePath);
        // The handle's unregister runs unregisterGlobalResources for this same path.
        return new UIGlobalResourceRegistration(filePath, this::isEnabled,
                () -> unregisterGlobalResources(filePath));
    }

    private void unregisterGlobalResources(@Nonnull String filePath) {
        // When the path was not registered, for example on a second unregister, nothing is sent,
        // so one path yields at most one unregister packet.
        if (!this.globalResources.unregister(filePath)) {
            return;
        }
        // The registry entry is already gone at this point; only the client notification is
        // skipped while the server shuts down.
        if (HytaleServer.get().isShuttingDown()) {
            return;
        }
        broadcastUnregisterGlobalResources(filePath);
    }

    // ── Per-player sync on connect ──

    private void onPlayerConnect(@Nonnull PlayerConnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        // Type definitions go out before the global resources, in separate packets.
        this.sendTypeDefinitions(playerRef);
        this.sendGlobalResources(playerRef);
    }

    private void sendGlobalResources(@Nonnull PlayerRef playerRef) {
        List<String> filePaths = this.globalResources.getFilePaths();
        // No packet is sent when no resource paths are stored.
        if (filePaths.isEmpty()) {
            return;
        }
        RegisterServersideGlobalResources packet = new RegisterServersideGlobalResources();
        packet.filePaths = filePaths.toArray(String[]::new);
        playerRef.getPacketHandler().writeNoCache(packet);
    }

    private void sendTypeDefinitions(@Nonnull PlayerRef playerRef) {
        List<ViewModelClassDefinition> classDefs = this.types.getClassDefinitions();
        List<ViewModelEnumDefinition> enumDefs = this.types.getEnumDefinitions();
        // A packet goes out when at least one class or enum exists, and it carries both full lists
        // together.
        if (classDefs.isEmpty() && enumDefs.isEmpty()) {
            return;
        }

        InitViewModelTypes packet = new InitViewModelTypes();
        packet.typeDefinitions = classDefs.toArray(ViewModelClassDefinition[]::new);
        packet.enumDefinitions = enumDefs.toArray(ViewModelEnumDefinition[]::new);
        playerRef.getPacketHandler().writeNoCache(packet);
    }
}
