/*
 * Keeps the world's map markers that are tied to block positions, as a resource of the chunk
 * store, keyed by integer x, y, z. A StampedLock guards the marker map: every read (getMarker,
 * size, forEach, clone, getMarkersCopy) takes the read lock, and every change (addMarker,
 * removeMarker, setMarkers, setMarkersLegacy) takes the write lock. When decoding, CODEC routes
 * version 0 data through setMarkersLegacy and version 1 data through setMarkers. When encoding, it
 * writes only version 1, from the snapshot that getMarkersCopy returns. All addMarker overloads
 * end in the seven-argument one, which gives each stored marker an id.
 */
package com.hypixel.hytale.server.core.universe.world.meta.state;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.function.consumer.TriIntObjectConsumer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.block.BlockUtil;
import com.hypixel.hytale.math.codec.Int3ObjectMapCodec;
import com.hypixel.hytale.math.data.Int3ObjectOpenHashMap;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerIconSize;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerAlert;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.joml.Vector3ic;

public class BlockMapMarkersResource implements Resource<ChunkStore> {
   private static final int VERSION = 1;
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Both entries use the key "Markers", and their version ranges decide which one applies to a
    * given document. The version 0 getter returns null, so that form is only read, and saving
    * always produces the version 1 integer-keyed map.
    */
   public static final BuilderCodec<BlockMapMarkersResource> CODEC = BuilderCodec.builder(
         BlockMapMarkersResource.class, BlockMapMarkersResource::new
      )
      .versioned()
      .codecVersion(1)
      // Version 0 stored markers keyed by packed block positions as strings; read-only.
      .append(
         new KeyedCodec<>("Markers", new MapCodec<>(BlockMapMarkersResource.BlockMapMarkerData.CODEC, HashMap::new), true),
         BlockMapMarkersResource::setMarkersLegacy,
         r -> null
      )
      .setVersionRange(0, 0)
      .add()
      .append(
         new KeyedCodec<>("Markers", new Int3ObjectMapCodec<>(BlockMapMarkersResource.BlockMapMarkerData.CODEC), true),
         BlockMapMarkersResource::setMarkers,
         BlockMapMarkersResource::getMarkersCopy
      )
      .setVersionRange(1, 1)
      .add()
      .build();
   /**
    * A StampedLock is not reentrant. No method here takes the lock while already holding it, and
    * callers must keep that rule, for example inside forEach consumers.
    */
   private final StampedLock lock = new StampedLock();
   /**
    * This field is not final because setMarkers swaps in the decoded map object wholesale instead
    * of copying entries into the current map.
    */
   private Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> markers = new Int3ObjectOpenHashMap<>();

   public BlockMapMarkersResource() {
   }

   public BlockMapMarkersResource(@Nonnull Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> markers) {
      // Builds a new map from the argument rather than keeping the caller's instance, so later
      // puts and removes on this resource do not change the caller's map.
      this.markers = new Int3ObjectOpenHashMap<>(markers);
   }

   public static ResourceType<ChunkStore, BlockMapMarkersResource> getResourceType() {
      return BlockModule.get().getBlockMapMarkersResourceType();
   }

   @Nonnull
   public static BlockMapMarkersResource get(@Nonnull World world) {
      // Resolves the resource through the world's chunk store, using the type that BlockModule
      // registered.
      return world.getChunkStore().getStore().getResource(getResourceType());
   }

   @Nullable
   public BlockMapMarkersResource.BlockMapMarkerData getMarker(int x, int y, int z) {
      long stamp = this.lock.readLock();

      BlockMapMarkersResource.BlockMapMarkerData result;
      try {
         // Returns null when no marker is stored at exactly these coordinates.
         result = this.markers.get(x, y, z);
      } finally {
         this.lock.unlockRead(stamp);
      }

      return result;
   }

   @Nullable
   public BlockMapMarkersResource.BlockMapMarkerData getMarker(@Nonnull Vector3ic position) {
      // Unpacks the vector and delegates, so the lock is taken only once, in the int overload.
      return this.getMarker(position.x(), position.y(), position.z());
   }

   @Nonnull
   public BlockMapMarkersResource.BlockMapMarkerData addMarker(@Nonnull Vector3i position, @Nonnull String name, @Nonnull String icon) {
      return this.addMarker(position, name, icon, false);
   }

   @Nonnull
   public BlockMapMarkersResource.BlockMapMarkerData addMarker(
      @Nonnull Vector3i position, @Nonnull String name, @Nonnull String icon, boolean discoverable
   ) {
      return this.addMarker(position, name, icon, discoverable, MapMarkerIconSize.Default);
   }

   @Nonnull
   public BlockMapMarkersResource.BlockMapMarkerData addMarker(
      @Nonnull Vector3i position, @Nonnull String name, @Nonnull String icon, boolean discoverable, MapMarkerIconSize iconSize
   ) {
      return this.addMarker(position, name, icon, discoverable, iconSize, null);
   }

   @Nonnull
   public BlockMapMarkersResource.BlockMapMarkerData addMarker(
      @Nonnull Vector3i position, @Nonnull String name, @Nonnull String icon, boolean discoverable, MapMarkerIconSize iconSize, @Nullable String compass
   ) {
      return this.addMarker(position, name, icon, discoverable, iconSize, compass, null);
   }

   @Nonnull
   public BlockMapMarkersResource.BlockMapMarkerData addMarker(
      @Nonnull Vector3i position,
      @Nonnull String name,
      @Nonnull String icon,
      boolean discoverable,
      MapMarkerIconSize iconSize,
      @Nullable String compass,
      @Nullable MapMarkerAlert alert
   ) {
      long stamp = this.lock.writeLock();

      BlockMapMarkersResource.BlockMapMarkerData result;
      try {
         // The marker is created with an empty id placeholder. The real id can only be chosen
         // after the put, because it depends on whichever marker the put displaces.
         BlockMapMarkersResource.BlockMapMarkerData marker = new BlockMapMarkersResource.BlockMapMarkerData(
            name, icon, "", discoverable, iconSize, compass, alert
         );
         // A marker already at the same coordinates is replaced, and put hands it back so its id
         // can carry over to the new marker.
         BlockMapMarkersResource.BlockMapMarkerData previous = this.markers.put(position.x, position.y, position.z, marker);
         // The id is set while the write lock is still held, so no reader ever sees the empty
         // placeholder. For example, re-adding a marker at a spot whose old marker had id "a1"
         // keeps "a1", while a fresh position gets a new random UUID.
         marker.markerId = resolveMarkerId(previous);
         result = marker;
      } finally {
         this.lock.unlockWrite(stamp);
      }

      return result;
   }

   @Nullable
   public BlockMapMarkersResource.BlockMapMarkerData removeMarker(@Nonnull Vector3i position) {
      long stamp = this.lock.writeLock();

      BlockMapMarkersResource.BlockMapMarkerData result;
      try {
         // Returns the removed marker, or null if the position had none; removing an empty spot
         // leaves the map unchanged.
         result = this.markers.remove(position.x, position.y, position.z);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      return result;
   }

   @Override
   public Resource<ChunkStore> clone() {
      long stamp = this.lock.readLock();

      Resource<ChunkStore> result;
      try {
         // Copies under the read lock so the clone reflects one consistent state, even while other
         // threads add or remove markers.
         result = new BlockMapMarkersResource(this.markers);
      } finally {
         this.lock.unlockRead(stamp);
      }

      return result;
   }

   @Nonnull
   private Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> getMarkersCopy() {
      long stamp = this.lock.readLock();

      Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> result;
      try {
         // The encoder works on this snapshot, taken under the read lock, so concurrent addMarker
         // or removeMarker calls cannot change the map while it is being serialized.
         result = new Int3ObjectOpenHashMap<>(this.markers);
      } finally {
         this.lock.unlockRead(stamp);
      }

      return result;
   }

   public int size() {
      long stamp = this.lock.readLock();

      int result;
      try {
         result = this.markers.size();
      } finally {
         this.lock.unlockRead(stamp);
      }

      return result;
   }

   /**
    * The consumer receives x, y, z and the marker, and runs while the read lock is held. Calling
    * addMarker or removeMarker from inside it would wait forever on the write lock this same
    * thread is blocking.
    */
   public void forEach(@Nonnull TriIntObjectConsumer<? super BlockMapMarkersResource.BlockMapMarkerData> consumer) {
      long stamp = this.lock.readLock();

      try {
         this.markers.forEach(consumer);
      } finally {
         this.lock.unlockRead(stamp);
      }
   }

   // Reuses the id of a replaced marker, otherwise generates a new one.
   @Nonnull
   private static String resolveMarkerId(@Nullable BlockMapMarkersResource.BlockMapMarkerData data) {
      // A null previous marker, a null id or an empty id all count as having no id. The empty case
      // covers markers that were built with the "" placeholder.
      String existingId = data == null ? null : data.getMarkerId();
      return existingId != null && !existingId.isEmpty() ? existingId : UUID.randomUUID().toString();
   }

   /**
    * A null argument is ignored and leaves the current map in place, which starts out empty for a
    * newly constructed resource.
    */
   private void setMarkers(@Nullable Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> markers) {
      if (markers != null) {
         long stamp = this.lock.writeLock();

         try {
            this.markers = markers;
         } finally {
            this.lock.unlockWrite(stamp);
         }
      }
   }

   /**
    * Unlike setMarkers, this merges each legacy entry into the existing map one at a time instead
    * of replacing the map.
    */
   private void setMarkersLegacy(@Nullable Map<String, BlockMapMarkersResource.BlockMapMarkerData> legacyMarkers) {
      if (legacyMarkers != null) {
         long stamp = this.lock.writeLock();

         try {
            for (Map.Entry<String, BlockMapMarkersResource.BlockMapMarkerData> entry : legacyMarkers.entrySet()) {
               putLegacyMarker(this.markers, entry.getKey(), entry.getValue());
            }
         } finally {
            this.lock.unlockWrite(stamp);
         }
      }
   }

   /**
    * Converts one version 0 entry, whose key is a block position packed into a long and written as
    * a decimal string, into integer coordinates.
    */
   private static void putLegacyMarker(
      @Nonnull Int3ObjectOpenHashMap<BlockMapMarkersResource.BlockMapMarkerData> markers,
      @Nonnull String key,
      @Nonnull BlockMapMarkersResource.BlockMapMarkerData data
   ) {
      long packed;
      try {
         // A key that does not parse as a long is logged and skipped, so one bad entry does not
         // stop the rest of the legacy markers from loading.
         packed = Long.parseLong(key);
      } catch (NumberFormatException e) {
         LOGGER.at(Level.WARNING).log("Skipping block map marker with malformed legacy position key: %s", key);
         return;
      }

      // The packed long is split back into coordinates by BlockUtil; an entry at a position
      // already present overwrites it.
      markers.put(BlockUtil.unpackX(packed), BlockUtil.unpackY(packed), BlockUtil.unpackZ(packed), data);
   }

   /**
    * Holds the persisted description of a single marker: its display name, icons, id,
    * discoverability, icon size and optional alert.
    */
   public static class BlockMapMarkerData {
      /**
       * Discoverable is written only when it is true, and a missing value reads back as false.
       * IconSize is omitted when it is Default, and a missing value reads back as Default. As a
       * result, a plain marker serializes with only Name, Icon, MarkerId and any CompassIcon or
       * Alert that is set.
       */
      public static final BuilderCodec<BlockMapMarkersResource.BlockMapMarkerData> CODEC = BuilderCodec.builder(
            BlockMapMarkersResource.BlockMapMarkerData.class, BlockMapMarkersResource.BlockMapMarkerData::new
         )
         .append(
            new KeyedCodec<>("Name", Codec.STRING),
            (blockMapMarker, s) -> blockMapMarker.name = s,
            blockMapMarker -> blockMapMarker.name
         )
         .add()
         .append(
            new KeyedCodec<>("Icon", Codec.STRING),
            (blockMapMarker, s) -> blockMapMarker.icon = s,
            blockMapMarker -> blockMapMarker.icon
         )
         .add()
         .append(
            new KeyedCodec<>("MarkerId", Codec.STRING),
            (blockMapMarker, s) -> blockMapMarker.markerId = s,
            blockMapMarker -> blockMapMarker.markerId
         )
         .add()
         .append(
            new KeyedCodec<>("Discoverable", Codec.BOOLEAN),
            (blockMapMarker, b) -> blockMapMarker.discoverable = b != null && b,
            blockMapMarker -> blockMapMarker.discoverable ? Boolean.TRUE : null
         )
         .add()
         .append(
            new KeyedCodec<>("IconSize", ProtocolCodecs.MAP_MARKER_ICON_SIZE_CODEC),
            (blockMapMarker, s) -> blockMapMarker.iconSize = s != null ? s : MapMarkerIconSize.Default,
            blockMapMarker -> blockMapMarker.iconSize == MapMarkerIconSize.Default ? null : blockMapMarker.iconSize
         )
         .documentation(
            "The size of the marker icon on the world map and the compass. Omit this field or use Default for the standard size. Use Major for a larger icon."
         )
         .add()
         .append(
            new KeyedCodec<>("CompassIcon", Codec.STRING),
            (blockMapMarker, s) -> blockMapMarker.compassIcon = s,
            blockMapMarker -> blockMapMarker.compassIcon
         )
         .documentation("Optional icon used on the compass. Omit this field to use Icon.")
         .add()
         .append(
            new KeyedCodec<>("Alert", MapMarkerAlert.CODEC),
            (blockMapMarker, alert) -> blockMapMarker.alert = alert,
            blockMapMarker -> blockMapMarker.alert
         )
         .documentation("Optional compass alert shown for a period after the client adds the marker.")
         .add()
         .build();
      private static final String EMPTY_ID = "";
      private String name;
      private String icon;
      /**
       * This can be null when decoded data has no MarkerId, or empty when it was built with the ""
       * placeholder; resolveMarkerId treats both as absent.
       */
      private String markerId;
      private boolean discoverable;
      /**
       * Default is the value kept when codec input omits IconSize and the value the no-argument
       * constructor leaves in place.
       */
      private MapMarkerIconSize iconSize = MapMarkerIconSize.Default;
      private String compassIcon;
      @Nullable
      private MapMarkerAlert alert;

      /**
       * The codec uses this constructor and then fills the fields through the setters registered
       * in CODEC.
       */
      public BlockMapMarkerData() {
      }

      public BlockMapMarkerData(String name, String icon, String markerId) {
         this(name, icon, markerId, false);
      }

      public BlockMapMarkerData(String name, String icon, String markerId, boolean discoverable) {
         this(name, icon, markerId, discoverable, MapMarkerIconSize.Default);
      }

      public BlockMapMarkerData(String name, String icon, String markerId, boolean discoverable, MapMarkerIconSize iconSize) {
         this(name, icon, markerId, discoverable, iconSize, null);
      }

      public BlockMapMarkerData(String name, String icon, String markerId, boolean discoverable, MapMarkerIconSize iconSize, String compass) {
         this(name, icon, markerId, discoverable, iconSize, compass, null);
      }

      /**
       * Every shorter constructor delegates here, filling in false for discoverable, Default for
       * the icon size and null for the compass icon and alert.
       */
      public BlockMapMarkerData(
         String name,
         String icon,
         String markerId,
         boolean discoverable,
         MapMarkerIconSize iconSize,
         String compass,
         @Nullable MapMarkerAlert alert
      ) {
         this.name = name;
         this.icon = icon;
         this.markerId = markerId;
         this.discoverable = discoverable;
         this.iconSize = iconSize;
         this.compassIcon = compass;
         this.alert = alert;
      }

      public String getName() {
         return this.name;
      }

      public String getIcon() {
         return this.icon;
      }

      /**
       * Markers returned by addMarker always have a non-empty id here, while decoded markers carry
       * whatever MarkerId was stored.
       */
      public String getMarkerId() {
         return this.markerId;
      }

      public boolean isDiscoverable() {
         return this.discoverable;
      }

      public MapMarkerIconSize getIconSize() {
         return this.iconSize;
      }

      @Nullable
      public String getCompassIcon() {
         return this.compassIcon;
      }

      @Nullable
      public MapMarkerAlert getAlert() {
         return this.alert;
      }
   }
}
