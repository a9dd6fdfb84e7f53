/*
 * Server-driven UI surface bound to at most one player at a time. Subclasses register named
 * command handlers, build a data context, and push changes through the property and collection
 * helpers. Each helper turns a change into a ServersideUICommand handed to emitCommand.
 * emitCommand either queues the command in the active Batch or sends it at once through the
 * emitter given to bind. Batches nest: an inner batch passes its commands to its parent on close,
 * and the outermost one sends them in packets of at most 64. bind and unbind bump a generation
 * counter that execute uses to drop world-thread tasks queued under an earlier binding.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.packets.interface_.InsertCollectionItemServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.RemoveCollectionItemServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetElementPropertyServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetPropertyServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.UIDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIObjectDataValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for serverside Noesis-backed UI surfaces.
 */
public abstract class UISurface {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Packet size cap used by sendCommands: for example, 150 queued commands go out as packets of
     * 64, 64 and 22.
     */
    private static final int MAX_COMMANDS_PER_PACKET = 64;

    @Nonnull
    private final String id;
    @Nullable
    private final String xamlFilePath;
    @Nonnull
    private final Map<String, CommandDefinition> commands = new HashMap<>();
    /**
     * Null while unbound; outside a batch, commands emitted during that time are dropped.
     */
    @Nullable
    private Consumer<ServersideUICommand[]> commandEmitter;
    /**
     * Innermost open batch, or null; each batch keeps a link to the one it replaced.
     */
    @Nullable
    private Batch activeBatch;
    /**
     * Bumped by every bind and unbind, so a queued task can tell whether the binding it was
     * created under is still current.
     */
    private final AtomicInteger bindingGeneration = new AtomicInteger();
    @Nullable
    protected PlayerRef playerRef;

    protected UISurface(@Nonnull String id) {
        this(id, null);
    }

    protected UISurface(@Nonnull String id, @Nullable String xamlFilePath) {
        this.id = id;
        this.xamlFilePath = xamlFilePath;
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    @Nullable
    public String getXamlFilePath() {
        return this.xamlFilePath;
    }

    @Nonnull
    protected CommandDefinition registerCommand(@Nonnull String commandId, @Nonnull UICommandHandler handler) {
        CommandDefinition def = new CommandDefinition(commandId, handler);
        this.commands.put(commandId, def);
        return def;
    }

    public void executeCommand(@Nonnull String commandId, @Nullable Object parameter, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // An unknown id is logged as a warning and otherwise ignored, with no exception.
        CommandDefinition def = this.commands.get(commandId);
        if (def != null) {
            def.execute(ref, store, parameter);
        } else {
            LOGGER.atWarning().log("Unknown serverside UI command '%s' on surface '%s'", commandId, this.id);
        }
    }

    public abstract UIObjectDataValue createDataContext(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store);

    public void onPropertyChanged(String propertyName, UIDataValue newValue, String context) {
    }

    protected void emitCommand(@Nonnull ServersideUICommand command) {
        // While a batch is open, commands queue there even if the surface is unbound; without a
        // batch and without an emitter, the command is lost silently.
        if (this.activeBatch != null) {
            this.activeBatch.add(command);
        } else if (this.commandEmitter != null) {
            this.commandEmitter.accept(new ServersideUICommand[]{command});
        }
    }

    @Nonnull
    public Batch beginBatch() {
        // The new batch becomes active and remembers the previous one as its parent. Batches close
        // innermost-first with try-with-resources, because endBatch only restores the parent when
        // the closing batch is the active one.
        Batch batch = new Batch(this, this.activeBatch);
        this.activeBatch = batch;
        return batch;
    }

    protected void execute(@Nonnull Runnable action) {
        // The generation is read before any check, so a bind or unbind that happens before the
        // world runs the task makes it skip.
        int generation = this.bindingGeneration.get();
        World world = this.getWorld();
        if (world == null) {
            // With no player or no entity reference there is no world, and the action is dropped
            // rather than run.
            return;
        }
        if (world.isInThread()) {
            // Already on the world thread: run at once, with no generation check.
            action.run();
            return;
        }
        world.execute(() -> {
            if (this.bindingGeneration.get() == generation) {
                action.run();
            }
        });
    }

    protected void flush() {
        // Sends what the innermost batch has queued so far and keeps the batch open; without a
        // batch, nothing is pending, because commands are sent immediately.
        if (this.activeBatch != null) {
            this.activeBatch.flush();
        }
    }

    void endBatch(@Nonnull Batch batch) {
        if (this.activeBatch == batch) {
            // Closing a batch that is not the active one leaves activeBatch unchanged.
            this.activeBatch = batch.parent;
        }
    }

    void sendCommands(@Nonnull List<ServersideUICommand> commands) {
        // When unbound, the commands are not sent; Batch.flush still clears its list afterwards,
        // so they are discarded.
        if (this.commandEmitter == null) {
            return;
        }
        for (int from = 0; from < commands.size(); from += MAX_COMMANDS_PER_PACKET) {
            int to = Math.min(from + MAX_COMMANDS_PER_PACKET, commands.size());
            // subList plus toArray copies each slice, so the list can be cleared after this
            // returns.
            this.commandEmitter.accept(commands.subList(from, to).toArray(ServersideUICommand[]::new));
        }
    }

    @Nullable
    private World getWorld() {
        if (this.playerRef == null) {
            return null;
        }
        Ref<EntityStore> ref = this.playerRef.getReference();
        // The world comes from the store that holds the player's entity reference; it is null when
        // the player has no current reference.
        return ref != null ? ref.getStore().getExternalData().getWorld() : null;
    }

    protected void setProperty(@Nonnull String path, @Nonnull UIDataValue value) {
        // Every typed setProperty overload below converts its value with the matching Ui helper
        // and ends here. The Message overload first goes through the FormattedMessage overload.
        this.emitCommand(new SetPropertyServersideUICommand(path, value));
    }

    protected void setProperty(@Nonnull String path, @Nonnull String value) {
        this.setProperty(path, Ui.stringVal(value));
    }

    protected void setProperty(@Nonnull String path, @Nonnull FormattedMessage value) {
        this.setProperty(path, Ui.formattedMessageVal(value));
    }

    protected void setProperty(@Nonnull String path, @Nonnull Message value) {
        this.setProperty(path, value.getFormattedMessage());
    }

    protected void setProperty(@Nonnull String path, boolean value) {
        this.setProperty(path, Ui.boolVal(value));
    }

    protected void setProperty(@Nonnull String path, int value) {
        this.setProperty(path, Ui.intVal(value));
    }

    protected void setProperty(@Nonnull String path, long value) {
        this.setProperty(path, Ui.longVal(value));
    }

    protected void setProperty(@Nonnull String path, float value) {
        this.setProperty(path, Ui.floatVal(value));
    }

    protected void setProperty(@Nonnull String path, double value) {
        this.setProperty(path, Ui.doubleVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, @Nonnull UIDataValue value) {
        // Targets an element found by selector, not a data-context path; the typed overloads below
        // convert and call this one.
        this.emitCommand(new SetElementPropertyServersideUICommand(selector, property, value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, @Nonnull String value) {
        this.setElementProperty(selector, property, Ui.stringVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, @Nonnull FormattedMessage value) {
        this.setElementProperty(selector, property, Ui.formattedMessageVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, @Nonnull Message value) {
        this.setElementProperty(selector, property, value.getFormattedMessage());
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, boolean value) {
        this.setElementProperty(selector, property, Ui.boolVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, int value) {
        this.setElementProperty(selector, property, Ui.intVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, long value) {
        this.setElementProperty(selector, property, Ui.longVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, float value) {
        this.setElementProperty(selector, property, Ui.floatVal(value));
    }

    protected void setElementProperty(@Nonnull String selector, @Nonnull String property, double value) {
        this.setElementProperty(selector, property, Ui.doubleVal(value));
    }

    protected void insertItem(@Nonnull String path, int index, @Nonnull UIDataValue value) {
        // Inserts the value at index in the collection found at path; removeItem uses the same
        // path and index scheme.
        this.emitCommand(new InsertCollectionItemServersideUICommand(path, index, value));
    }

    protected void removeItem(@Nonnull String path, int index) {
        this.emitCommand(new RemoveCollectionItemServersideUICommand(path, index));
    }

    public void onShow(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    public void onHide(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }

    public void bind(@Nonnull PlayerRef playerRef, @Nonnull Consumer<ServersideUICommand[]> commandEmitter) {
        // The generation is bumped before the new player and emitter are stored, so tasks queued
        // by execute under the previous binding are skipped.
        this.bindingGeneration.incrementAndGet();
        this.playerRef = playerRef;
        this.commandEmitter = commandEmitter;
    }

    public void unbind() {
        this.bindingGeneration.incrementAndGet();
        // After this, getWorld returns null and execute drops its actions; commands emitted
        // outside a batch are lost.
        this.commandEmitter = null;
        this.playerRef = null;
    }

    /**
     * Buffer of commands that is either handed to its parent batch or sent by its surface when
     * closed.
     */
    public static final class Batch implements AutoCloseable {
        @Nonnull
        private final UISurface surface;
        @Nullable
        private final Batch parent;
        @Nonnull
        private final List<ServersideUICommand> commands = new ArrayList<>();

        private Batch(@Nonnull UISurface surface, @Nullable Batch parent) {
            this.surface = surface;
            this.parent = parent;
        }

        public void add(@Nonnull ServersideUICommand command) {
            this.commands.add(command);
        }

        public void addFirst(@Nonnull ServersideUICommand command) {
            // Puts the command ahead of everything queued so far, so it is sent first.
            this.commands.add(0, command);
        }

        /**
         * Discards all commands queued in this batch without sending them.
         */
        public void clear() {
            this.commands.clear();
        }

        public void flush() {
            if (!this.commands.isEmpty()) {
                // sendCommands splits the list into packets of at most 64; the list is cleared
                // whether or not the surface was bound.
                this.surface.sendCommands(this.commands);
                this.commands.clear();
            }
        }

        @Override
        public void close() {
            if (this.parent != null) {
                // A nested batch gives its commands to the parent in order instead of sending
                // them, so only the outermost close sends anything.
                this.parent.commands.addAll(this.commands);
                this.commands.clear();
            } else {
                this.flush();
            }
            // Restores the parent as active, but only if this batch is still the active one.
            this.surface.endBatch(this);
        }
    }
}
