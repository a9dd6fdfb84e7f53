/*
 * Two tests run against a BuiltinTestServer that has ModelPlugin loaded. The first writes model
 * JSON into the temp directory, loads it, and spawns an entity wearing a scaled Deer model. It
 * then drives the console command and waits for the entity's attachment count to follow the date.
 * The second test loads a parent and a child asset and compares their merged conditional
 * attachment maps. The today override of SeasonalCondition is static state that the test sets
 * directly and that the command also changes, so the order of the steps matters.
 */
package com.hypixel.hytale.builtin.model.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.model.config.ConditionalModelAttachments;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.model.config.condition.SeasonalCondition;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.MonthDay;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code model seasondate} on the console moves the date that seasonal attachments follow, and the entities of the
 * worlds show or drop their winter attachment at once; the model asset with that attachment is loaded from JSON. A
 * child model asset turns off its parent's conditional attachment entries by key.
 */
class ModelSeasonDateCommandTest {
   @TempDir
   Path dir;

   @Test
   void theSeasonDateShowsAndHidesSeasonalAttachments() throws Exception {
      // The Models directory lives under the per-test temp directory, so each test starts with
      // only the files it writes itself.
      Path models = Files.createDirectories(this.dir.resolve("Models"));
      Files.writeString(models.resolve("Deer.json"), """
         {"EyeHeight": 1.5,
          "HitBox": {"Min": {"X": -0.5, "Y": 0, "Z": -0.5}, "Max": {"X": 0.5, "Y": 1.2, "Z": 0.5}},
          "ConditionalAttachments": {"Winter": {
             "Conditions": [{"Type": "Seasonal", "Start": "12-20", "End": "01-05"}],
             "Attachments": {"Scarf": {"Model": "Scarf.blockymodel", "Weight": 2}, "Hat": {"Model": "Hat.blockymodel"}}}},
          "BlockCollisionEffects": [{"TargetNodeName": "Hoof", "Radius": 0.25, "Rules": [{"Contact": "Block", "ParticleEvent": "Walk"}]}]}
         """);
      // An entry that is not disabled needs conditions and attachments.
      Files.writeString(models.resolve("Broken.json"), "{\"ConditionalAttachments\": {\"Winter\": {}}}");
      // Try-with-resources closes the server even when an assertion fails inside.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, ModelPlugin.class)) {
         AssetStore.LoadResult<String, ModelAsset> result = ModelAsset.getAssetStore().loadAssetsFromDirectory("test", models);
         // Broken.json does not abort the load; it only shows up as the single failure counted on
         // the next line, while Deer still loads.
         assertEquals(Set.of("Deer"), result.loadedAssets().keySet());
         assertEquals(1, result.failures().size());
         ModelAsset deer = ModelAsset.getAssetMap().getAsset("Deer");
         // Pinning the date to July 1 puts it outside the 12-20..01-05 window before the entity
         // exists, so it spawns with no attachment; the check two steps below depends on this
         // coming first.
         SeasonalCondition.setTodayOverride(MonthDay.of(7, 1));
         Ref<EntityStore> ref = server.onWorld(() -> {
            Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 100.0, 0.5), new Rotation3f()));
            // The scale of 2.0 doubles the hitbox, so the JSON's Max Y of 1.2 becomes the 2.4
            // checked below.
            holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(Model.createScaledModel(deer, 2.0F, null)));
            return server.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         });
         assertEquals(0, this.attachments(server, ref));
         assertEquals(1.2 * 2.0, this.model(server, ref).getBoundingBox().max.y, 1.0E-6);

         this.console("model seasondate 12-25");
         // The entity's model changes on the world, not inside the console call, so the test
         // polls; attachmentsNow turns checked exceptions into failures that the poll can throw.
         BuiltinTestServer.await(() -> this.attachmentsNow(server, ref) == 1);
         // Winter offers two candidates, Scarf with weight 2 and Hat with no weight given, and
         // exactly one is picked; the test accepts either one.
         String picked = this.model(server, ref).getAttachments()[0].getModel();
         assertTrue(Set.of("Scarf.blockymodel", "Hat.blockymodel").contains(picked));
         // Across the new year, and the same pick each time the season comes back.
         this.console("model seasondate 07-01");
         BuiltinTestServer.await(() -> this.attachmentsNow(server, ref) == 0);
         this.console("model seasondate 01-02");
         BuiltinTestServer.await(() -> this.attachmentsNow(server, ref) == 1);
         // January 2 is inside the window that wraps past the new year, and the entity gets back
         // the same model it was given on 12-25.
         assertEquals(picked, this.model(server, ref).getAttachments()[0].getModel());

         // Month 13 is invalid, so the override keeps the last valid value, 01-02.
         this.console("model seasondate 13-45");
         assertEquals(MonthDay.of(1, 2), SeasonalCondition.getTodayOverride());
         // With no date argument the command clears the override back to null.
         this.console("model seasondate");
         assertNull(SeasonalCondition.getTodayOverride());
      }
   }

   @Test
   void aChildModelTurnsOffOneParentAttachmentEntryAndKeepsTheOthers() throws Exception {
      Path models = Files.createDirectories(this.dir.resolve("Models"));
      Files.writeString(models.resolve("Scarecrow.json"), """
         {"ConditionalAttachments": {
            "Hat": {"Conditions": [{"Type": "Seasonal", "Start": "01-01", "End": "12-31"}], "Attachments": {"Hat": {"Model": "Hat.blockymodel"}}},
            "Pumpkin": {"Conditions": [{"Type": "Seasonal", "Start": "10-01", "End": "10-31"}], "Attachments": {"Pumpkin": {"Model": "Pumpkin.blockymodel"}}}}}
         """);
      // Bare names Scarecrow as its Parent and gives only the Hat key, marked Disabled, so its
      // other entries come from the parent.
      Files.writeString(models.resolve("Bare.json"), "{\"Parent\": \"Scarecrow\", \"ConditionalAttachments\": {\"Hat\": {\"Disabled\": true}}}");
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, ModelPlugin.class)) {
         ModelAsset.getAssetStore().loadAssetsFromDirectory("test", models);
         Map<String, ConditionalModelAttachments> parent = ModelAsset.getAssetMap().getAsset("Scarecrow").getConditionalAttachments();
         Map<String, ConditionalModelAttachments> child = ModelAsset.getAssetMap().getAsset("Bare").getConditionalAttachments();
         assertTrue(child.get("Hat").isDisabled());
         // assertSame shows the child holds the parent's Pumpkin entry itself, not an equal copy.
         assertSame(parent.get("Pumpkin"), child.get("Pumpkin"));
         // Disabling Hat in the child leaves the parent's own Hat entry enabled.
         assertFalse(parent.get("Hat").isDisabled());
      }
   }

   private void console(String command) {
      // Runs the command as the console sender through the server's command manager.
      HytaleServer.get().getCommandManager().handleCommand(ConsoleSender.INSTANCE, command);
   }

   private Model model(BuiltinTestServer server, Ref<EntityStore> ref) throws Exception {
      // Reads the ModelComponent on the world thread through onWorld and returns the Model it
      // currently holds.
      return server.onWorld(() -> server.world.getEntityStore().getStore().getComponent(ref, ModelComponent.getComponentType()).getModel());
   }

   private int attachments(BuiltinTestServer server, Ref<EntityStore> ref) throws Exception {
      return this.model(server, ref).getAttachments().length;
   }

   /**
    * The await condition cannot throw checked exceptions, so any failure to read the model is
    * rethrown as an AssertionError, which fails the test.
    */
   private int attachmentsNow(BuiltinTestServer server, Ref<EntityStore> ref) {
      try {
         return this.attachments(server, ref);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }
}
