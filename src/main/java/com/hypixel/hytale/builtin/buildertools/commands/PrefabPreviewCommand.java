/*
 * Groups three player subcommands for prefab previews: spawn, layers and remove. The non-static
 * inner classes share the outer lastSpawned map, which holds, per player UUID, the preview that
 * player spawned most recently. spawn places a preview at the player's position and records it,
 * and layers changes the layer count of that recorded preview. remove deletes either that recorded
 * preview or, when a radius is given, every preview entity closer to the player than that radius.
 */
package com.hypixel.hytale.builtin.buildertools.commands;

import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentPrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class PrefabPreviewCommand extends AbstractCommandCollection {
   private static final Message MESSAGE_NONE = Message.translation("server.commands.prefabpreview.none");
   /**
    * Keyed by player UUID; each spawn overwrites the player's previous entry, so only their latest
    * preview can be reached through it.
    */
   private final Map<UUID, Ref<EntityStore>> lastSpawned = new ConcurrentHashMap<>();

   public PrefabPreviewCommand() {
      super("prefabpreview", "server.commands.prefabpreview.desc");
      this.setPermissionGroups(new String[]{"hytale:WorldEditor"});
      this.addSubCommand(new PrefabPreviewCommand.SpawnCommand());
      this.addSubCommand(new PrefabPreviewCommand.LayersCommand());
      this.addSubCommand(new PrefabPreviewCommand.RemoveCommand());
   }

   @Nullable
   private Ref<EntityStore> takeLastSpawned(@Nonnull PlayerRef playerRef) {
      Ref<EntityStore> ref = this.lastSpawned.get(playerRef.getUuid());
      return ref != null && ref.isValid() ? ref : null;
   }

   private class LayersCommand extends AbstractPlayerCommand {
      @Nonnull
      private final RequiredArg<Integer> countArg = this.withRequiredArg(
         "count", "server.commands.prefabpreview.layers.count.desc", ArgTypes.INTEGER
      );

      public LayersCommand() {
         super("layers", "server.commands.prefabpreview.layers.desc");
      }

      @Override
      protected void execute(
         @Nonnull CommandContext context,
         @Nonnull Store<EntityStore> store,
         @Nonnull Ref<EntityStore> ref,
         @Nonnull PlayerRef playerRef,
         @Nonnull World world
      ) {
         Ref<EntityStore> previewRef = PrefabPreviewCommand.this.takeLastSpawned(playerRef);
         if (previewRef == null) {
            context.sendMessage(PrefabPreviewCommand.MESSAGE_NONE);
         } else {
            int count = this.countArg.get(context);
            // Acts only on the player's last spawned preview, never on other previews nearby.
            PersistentPrefabPreview.updateLayers(store, previewRef, count);
            context.sendMessage(Message.translation("server.commands.prefabpreview.layersSet").param("count", count));
         }
      }
   }

   private class RemoveCommand extends AbstractPlayerCommand {
      @Nonnull
      private final OptionalArg<Double> radiusArg = (OptionalArg)this.withOptionalArg(
              "radius", "server.commands.prefabpreview.remove.radius.desc", ArgTypes.DOUBLE
      )
              .addValidator(Validators.greaterThan(0.0));

      public RemoveCommand() {
         super("remove", "server.commands.prefabpreview.remove.desc");
      }

      @Override
      protected void execute(
         @Nonnull CommandContext context,
         @Nonnull Store<EntityStore> store,
         @Nonnull Ref<EntityStore> ref,
         @Nonnull PlayerRef playerRef,
         @Nonnull World world
      ) {
         // Without a radius, only the player's last spawned preview is removed.
         if (this.radiusArg.provided(context)) {
            this.removeInRadius(context, store, ref);
         } else {
            Ref<EntityStore> previewRef = PrefabPreviewCommand.this.takeLastSpawned(playerRef);
            if (previewRef == null) {
               context.sendMessage(PrefabPreviewCommand.MESSAGE_NONE);
            } else {
               PersistentPrefabPreview.remove(store, previewRef);
               // Clearing the entry makes later layers or remove calls from this player report
               // none.
               PrefabPreviewCommand.this.lastSpawned.remove(playerRef.getUuid());
               context.sendMessage(Message.translation("server.commands.prefabpreview.removed"));
            }
         }
      }

      private void removeInRadius(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
          TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());

          assert transform != null;

          double radius = this.radiusArg.get(context);
          // Comparing squared distances avoids a square root per preview; the strict < leaves out
          // the boundary, so with radius 3 a preview exactly 3 blocks away is kept.
          double radiusSq = radius * radius;
          Vector3d position = transform.getPosition();
          ArrayList<Ref<EntityStore>> inRadius = new ArrayList<>();
          // Visits only entities with both PersistentPrefabPreview and TransformComponent, across
          // every matching archetype chunk in the store.
          store.forEachChunk(Query.and(PersistentPrefabPreview.getComponentType(), TransformComponent.getComponentType()), (archetypeChunk, commandBuffer) -> {
              int size = archetypeChunk.size();

              for (int index = 0; index < size; index++) {
                  TransformComponent previewTransform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
                  if (previewTransform.getPosition().distanceSquared(position) < radiusSq) {
                      // Refs are only gathered here and removed after forEachChunk returns, so the
                      // store is not changed from inside its own iteration callback.
                      inRadius.add(archetypeChunk.getReferenceTo(index));
                  }
              }
          });

          for (Ref<EntityStore> preview : inRadius) {
              PersistentPrefabPreview.remove(store, preview);
          }

          // The reported count is the number of previews found in range, each of which was passed
          // to remove.
          int removed = inRadius.size();
          context.sendMessage(Message.translation("server.commands.prefabpreview.removedRadius").param("count", removed));
      }
   }

   private class SpawnCommand extends AbstractPlayerCommand {
      @Nonnull
      private final RequiredArg<String> prefabArg = this.withRequiredArg(
              "prefab", "server.commands.prefabpreview.spawn.prefab.desc",
              new PrefabArgumentType("server.commands.parsing.argtype.prefab.name", "server.commands.parsing.argtype.prefab.usage")
      );
      @Nonnull
      private final DefaultArg<Integer> layersArg = this.withDefaultArg(
         "layers",
         "server.commands.prefabpreview.spawn.layers.desc",
         ArgTypes.INTEGER,
         Integer.valueOf(Integer.MAX_VALUE),
         "server.commands.prefabpreview.spawn.layers.default"
      );

      public SpawnCommand() {
         super("spawn", "server.commands.prefabpreview.spawn.desc");
      }

      @Override
      protected void execute(
         @Nonnull CommandContext context,
         @Nonnull Store<EntityStore> store,
         @Nonnull Ref<EntityStore> ref,
         @Nonnull PlayerRef playerRef,
         @Nonnull World world
      ) {
         TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());

         assert transform != null;

         // Copied into a new vector, so the spawn point is fixed at command time rather than
         // sharing the transform's own vector.
         Vector3d position = new Vector3d(transform.getPosition());
         String prefabKey = this.prefabArg.get(context);
         int layers = this.layersArg.get(context);
         // Spawned with a fresh Rotation3f, so the player's facing does not affect the preview's
         // orientation.
         Ref<EntityStore> previewRef = PersistentPrefabPreview.spawn(store, position, new Rotation3f(), prefabKey, layers);
         // Replaces any earlier entry for this player; an older preview can then no longer be
         // reached through lastSpawned, only through radius removal.
         PrefabPreviewCommand.this.lastSpawned.put(playerRef.getUuid(), previewRef);
         context.sendMessage(Message.translation("server.commands.prefabpreview.spawned").param("prefab", prefabKey));
      }
   }
}
