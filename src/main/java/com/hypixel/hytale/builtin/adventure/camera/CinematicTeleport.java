/*
 * Plays a scripted camera flight for a player and moves the player to a destination partway
 * through it. `play` reads the player's position, body and head rotation and eye height, then
 * builds one of four keyframed camera sequences and sends it. It then schedules three world tasks
 * timed against that sequence: a dissolve-out effect, a swap to a dissolve-in effect, and a
 * Teleport component at the middle of the travel. The timing switches in `play` repeat the
 * keyframe durations used by the build methods, so changing a duration in one place without the
 * other puts the effects and teleport out of step with the camera.
 */
package com.hypixel.hytale.builtin.adventure.camera;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.camera.CameraKeyframeBuilder;
import com.hypixel.hytale.server.core.modules.camera.CameraSequenceBuilder;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CinematicTeleport {
    /**
     * Height in blocks that a flyover climbs above the higher of the start and destination eye
     * points.
     */
    public static final float DEFAULT_ASCEND_HEIGHT = 45.0F;
    private static final String DISSOLVE_OUT_EFFECT_ID = "Cinematic_Dissolve_Out";
    private static final String DISSOLVE_IN_EFFECT_ID = "Cinematic_Dissolve_In";
    /**
     * Length of the first ARC keyframe, so it is also the ARC travel start in `play`.
     */
    private static final float DISCONNECT_DURATION = 0.5F;
    private static final float DISSOLVE_OUT_DURATION = 0.6F;
    private static final float ORIGIN_HOLD_DURATION = 0.5F;
    /**
     * Sum of the three origin hold keyframes in orbit and dolly (0.5 + 0.6 + 0.5), used as their
     * travel start.
     */
    private static final float ORIGIN_BEAT_DURATION = 1.6F;
    private static final float SETTLE_DURATION = 1.0F;
    private static final float DESTINATION_HOLD_DURATION = 0.75F;
    private static final float ASCEND_DURATION = 1.4F;
    private static final float DESCEND_DURATION = 1.4F;
    /**
     * Horizontal speed for flyover travel, e.g. 140 blocks gives 2.0 s before clamping to the min
     * and max below.
     */
    private static final float TRAVERSE_BLOCKS_PER_SECOND = 70.0F;
    private static final float MIN_TRAVERSE_DURATION = 0.5F;
    private static final float MAX_TRAVERSE_DURATION = 4.0F;
    private static final float LOOK_TRANSITION_FRACTION = 0.25F;
    /**
     * Pitch in radians just short of -π/2, used for the straight-down look during a flyover.
     */
    private static final float DOWN_PITCH = -1.5607964F;
    private static final double ORBIT_RADIUS = 7.0;
    private static final double ORBIT_HEIGHT = 3.5;
    private static final float ORBIT_TRAVEL_DURATION = 1.4F;
    private static final float ORBIT_ARC_DURATION = 1.6F;
    private static final double DOLLY_BACK = 8.0;
    private static final double DOLLY_APPROACH = 4.0;
    private static final double DOLLY_HEIGHT = 3.0;
    private static final float DOLLY_TRAVEL_DURATION = 1.4F;
    private static final float DOLLY_PUSH_DURATION = 1.6F;
    private static final float DOLLY_WIDE_FOV = 95.0F;
    /**
     * ARC bulge height is this fraction of horizontal distance, clamped to the two limits below,
     * e.g. 50 blocks gives 17.5.
     */
    private static final double ARC_HEIGHT_FRACTION = 0.35;
    private static final double ARC_MIN_HEIGHT = 4.0;
    private static final double ARC_MAX_HEIGHT = 30.0;
    /**
     * Number of keyframes sampled along the ARC Bezier curve, each lasting travel / 6.
     */
    private static final int ARC_SAMPLES = 6;
    private static final float ARC_FLIGHT_SCALE = 1.7F;
    private static final float ARC_MIN_TRAVEL = 1.5F;
    /**
     * Point in the ARC travel, as a fraction, where the dissolve-in starts.
     */
    private static final float ARC_DISSOLVE_IN_FRACTION = 0.55F;
    private static final double ARC_PULLBACK = 6.0;
    private static final double ARC_PULLBACK_HEIGHT = 3.0;
    private static final double ARC_APPROACH = 5.0;
    private static final double ARC_APPROACH_HEIGHT = 2.5;
    /**
     * Extra seconds on the dissolve-out so it cannot expire before the dissolve-in task removes
     * it.
     */
    private static final float DISSOLVE_HOLD_MARGIN = 0.5F;
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private CinematicTeleport() {
    }

    /**
     * Returns without doing anything if the player has no entity or lacks a transform or head
     * rotation. `ascendHeight` matters only for FLYOVER, and negative values become 0. If the
     * scheduler rejects a task, the exception is swallowed; the camera sequence has already been
     * sent, and tasks scheduled before the rejection still run.
     */
    public static void play(@Nonnull PlayerRef playerRef, @Nonnull Vector3dc destination, @Nonnull CinematicPath path, float ascendHeight) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) {
            return;
        }

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();

        TransformComponent transformComponent = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotationComponent = store.getComponent(ref, HeadRotation.getComponentType());
        if (transformComponent == null || headRotationComponent == null) {
            return;
        }

        // Fresh copies of the rotations are captured by the delayed teleport, so the player lands
        // with the orientation they had at the start.
        Rotation3f bodyRotation = new Rotation3f(transformComponent.getRotation());
        Rotation3f headRotation = new Rotation3f(headRotationComponent.getRotation());

        ModelComponent modelComponent = store.getComponent(ref, ModelComponent.getComponentType());
        // Without a model the eye height is 0, and the camera anchors sit at the feet.
        float eyeHeight = modelComponent != null ? modelComponent.getModel().getEyeHeight(ref, store) : 0.0F;

        Vector3d position = transformComponent.getPosition();
        Vector3d startEye = new Vector3d(position.x(), position.y() + eyeHeight, position.z());
        // The destination eye uses the current model's eye height, because the model is not known
        // at the destination.
        Vector3d endEye = new Vector3d(destination.x(), destination.y() + eyeHeight, destination.z());

        CameraSequenceBuilder sequence = switch (path) {
            case FLYOVER -> buildFlyover(startEye, endEye, headRotation, Math.max(0.0F, ascendHeight));
            case ARC -> buildArc(startEye, endEye, headRotation);
            case ORBIT -> buildOrbit(startEye, endEye, headRotation);
            case DOLLY -> buildDolly(startEye, endEye, headRotation);
        };
        sequence.addFlag((byte) 1)
                .addFlag((byte) 2)
                .addFlag((byte) 4)
                .sendTo(playerRef);

        // Seconds into the sequence when movement toward the destination begins: after the 1.4 s
        // ascent, the 0.5 s disconnect, or the 1.6 s origin beat.
        float travelStart = switch (path) {
            case FLYOVER -> ASCEND_DURATION;
            case ARC -> DISCONNECT_DURATION;
            case ORBIT, DOLLY -> ORIGIN_BEAT_DURATION;
        };
        float travel = switch (path) {
            case FLYOVER -> traverseDuration(startEye, endEye);
            case ARC -> arcTravelDuration(startEye, endEye);
            case ORBIT -> ORBIT_TRAVEL_DURATION;
            case DOLLY -> DOLLY_TRAVEL_DURATION;
        };

        // The FLYOVER value 0.35 equals `ASCEND_DURATION` * 0.25, the end of the first tilt
        // keyframe.
        float dissolveOutAt = switch (path) {
            case FLYOVER -> 0.35F;
            case ARC -> 0.0F;
            case ORBIT, DOLLY -> ORIGIN_HOLD_DURATION;
        };
        // The ARC dissolve-in covers the remaining 45% of travel that follows
        // `ARC_DISSOLVE_IN_FRACTION`.
        float dissolveInDuration = switch (path) {
            case FLYOVER -> DESCEND_DURATION;
            case ARC -> travel * 0.45F;
            case ORBIT -> ORBIT_ARC_DURATION;
            case DOLLY -> DOLLY_PUSH_DURATION;
        };

        // Example, ARC over 70 blocks: traverse 1.0, travel max(1.5, 1.7) = 1.7, dissolveInAt 0.5
        // + 0.935 = 1.435, teleportAt 1.35, holdDuration 1.935. For every path, dissolveOutAt ≤
        // teleportAt ≤ dissolveInAt, so the teleport happens while the player is dissolved out.
        float dissolveInAt = path == CinematicPath.ARC ? travelStart + travel * ARC_DISSOLVE_IN_FRACTION : travelStart + travel;
        float teleportAt = travelStart + travel / 2.0F;
        float holdDuration = dissolveInAt - dissolveOutAt + DISSOLVE_HOLD_MARGIN;

        TaskRegistry taskRegistry = CameraPlugin.get().getTaskRegistry();
        // Copied because the caller's read-only view could change before the teleport task runs.
        Vector3d teleportDestination = new Vector3d(destination);
        try {
            // Each task runs on the world after a millisecond-rounded delay and rechecks
            // `ref.isValid()`, since the entity may be gone by then.
            taskRegistry.schedule(() -> {
                if (ref.isValid()) {
                    applyEffect(store, ref, DISSOLVE_OUT_EFFECT_ID, holdDuration);
                }
            }, Math.round(dissolveOutAt * 1000.0F), TimeUnit.MILLISECONDS, world);
            taskRegistry.schedule(() -> {
                if (ref.isValid()) {
                    // Removing the dissolve-out first stops its margin-padded duration from
                    // overlapping the dissolve-in.
                    removeEffect(store, ref, DISSOLVE_OUT_EFFECT_ID);
                    applyEffect(store, ref, DISSOLVE_IN_EFFECT_ID, dissolveInDuration);
                }
            }, Math.round(dissolveInAt * 1000.0F), TimeUnit.MILLISECONDS, world);
            taskRegistry.schedule(() -> {
                if (ref.isValid()) {
                    // Adding the Teleport component to the store performs the move and restores
                    // the captured body and head rotation.
                    Teleport teleport = Teleport.createForPlayer(teleportDestination, bodyRotation).setHeadRotation(headRotation);
                    store.addComponent(ref, Teleport.getComponentType(), teleport);
                }
            }, Math.round(teleportAt * 1000.0F), TimeUnit.MILLISECONDS, world);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Unknown effect ids log a warning and do nothing. An entity without an effect controller is
     * skipped silently, and OVERWRITE replaces any instance already running.
     */
    private static void applyEffect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String effectId, float duration) {
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
        if (effect == null) {
            LOGGER.at(Level.WARNING).log("Cinematic dissolve effect missing: %s", effectId);
            return;
        }
        EffectControllerComponent controller = store.getComponent(ref, EffectControllerComponent.getComponentType());
        if (controller != null) {
            controller.addEffect(ref, effect, duration, OverlapBehavior.OVERWRITE, store);
        }
    }

    private static void removeEffect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String effectId) {
        // A negative index means the effect asset is not registered, so there is nothing to
        // remove.
        int index = EntityEffect.getAssetMap().getIndex(effectId);
        if (index < 0) {
            return;
        }
        EffectControllerComponent controller = store.getComponent(ref, EffectControllerComponent.getComponentType());
        if (controller != null) {
            controller.removeEffect(ref, index, store);
        }
    }

    /**
     * The camera rises from the start eye to apexY, crosses at that height, descends onto the
     * destination eye, then holds. It looks straight down until the last quarter of the descent,
     * where it turns to `endLook`. Example: start y 70, end y 100, height 45 gives apexY 145.
     */
    @Nonnull
    private static CameraSequenceBuilder buildFlyover(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye, @Nonnull Rotation3f endLook, float ascendHeight) {
        double apexY = Math.max(startEye.y(), endEye.y()) + ascendHeight;
        Vector3d apexStart = new Vector3d(startEye.x(), apexY, startEye.z());
        Vector3d apexEnd = new Vector3d(endEye.x(), apexY, endEye.z());
        Rotation3f downLook = new Rotation3f(DOWN_PITCH, endLook.yaw(), 0.0F);
        float traverse = traverseDuration(startEye, endEye);

        // Waypoints a quarter up the climb and three quarters down the descent. The first and last
        // quarter of each vertical leg get their own keyframe and easing so the look can tilt
        // there.
        Vector3d ascendTilt = new Vector3d(startEye).lerp(apexStart, 0.25);
        Vector3d descendUntilt = new Vector3d(apexEnd).lerp(endEye, 0.75);

        return new CameraSequenceBuilder()
                .keyframe(ascendTilt, downLook, ASCEND_DURATION * 0.25F, EasingType.SineIn)
                .keyframe(apexStart, downLook, ASCEND_DURATION * 0.75F, EasingType.SineOut)
                .keyframe(apexEnd, downLook, traverse, EasingType.SineInOut)
                .keyframe(descendUntilt, downLook, DESCEND_DURATION * 0.75F, EasingType.SineIn)
                .keyframe(endEye, endLook, DESCEND_DURATION * 0.25F, EasingType.SineOut)
                .keyframe(endEye, endLook, SETTLE_DURATION * 0.75F, EasingType.Linear);
    }

    /**
     * The camera pulls back behind the start, flies a quadratic Bezier to a point short of the
     * destination while looking at the destination eye, then settles into the eye and holds.
     */
    @Nonnull
    private static CameraSequenceBuilder buildArc(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye, @Nonnull Rotation3f endLook) {
        double dx = endEye.x() - startEye.x();
        double dz = endEye.z() - startEye.z();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double arcHeight = Math.clamp(horizontal * ARC_HEIGHT_FRACTION, ARC_MIN_HEIGHT, ARC_MAX_HEIGHT);

        // A unit vector from destination toward start: the origin vantage sits 6 blocks beyond the
        // start, and the destination vantage 5 blocks before the destination on the start side.
        Vector3d back = travelBack(startEye, endEye, endLook);
        Vector3d originVantage = offset(startEye, back, ARC_PULLBACK, ARC_PULLBACK_HEIGHT);
        Vector3d destVantage = offset(endEye, back, ARC_APPROACH, ARC_APPROACH_HEIGHT);

        Vector3d mid = new Vector3d(originVantage).lerp(destVantage, 0.5);
        // The control point is raised by twice arcHeight, because a quadratic Bezier midpoint is
        // 0.25·P0 + 0.5·C + 0.25·P2. With level ends the curve therefore peaks exactly arcHeight
        // above them.
        Vector3d control = new Vector3d(mid.x(), Math.max(originVantage.y(), destVantage.y()) + arcHeight * 2.0, mid.z());

        float travel = arcTravelDuration(startEye, endEye);
        // Six segments sum to `arcTravelDuration`, the same travel `play` uses. SineIn on the
        // first segment and SineOut on the last ease the whole curve, and t = 6/6 lands exactly on
        // destVantage.
        float segment = travel / ARC_SAMPLES;
        CameraSequenceBuilder builder = new CameraSequenceBuilder()
                .keyframeLookingAt(originVantage, endEye, DISCONNECT_DURATION, EasingType.SineOut);
        for (int i = 1; i <= ARC_SAMPLES; i++) {
            Vector3d point = Vector3dUtil.quadraticBezier(originVantage, control, destVantage, i / (double) ARC_SAMPLES, new Vector3d());
            EasingType easing = i == 1 ? EasingType.SineIn : i == ARC_SAMPLES ? EasingType.SineOut : EasingType.Linear;
            builder.keyframeLookingAt(point, endEye, segment, easing);
        }
        return builder.keyframe(endEye, endLook, SETTLE_DURATION, EasingType.SineOut)
                .keyframe(endEye, endLook, SETTLE_DURATION * 0.75F, EasingType.Linear);
    }

    /**
     * Vantages come from the player's head yaw, not the travel direction. `side` is `facing`
     * turned 90° in the horizontal plane. The camera watches the start from the side, moves to the
     * same side of the destination, swings behind it, then settles into the eye.
     */
    @Nonnull
    private static CameraSequenceBuilder buildOrbit(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye, @Nonnull Rotation3f endLook) {
        Vector3d facing = Vector3dUtil.setYawPitch(endLook.yaw(), 0.0, new Vector3d());
        Vector3d side = new Vector3d(-facing.z(), 0.0, facing.x());
        Vector3d back = new Vector3d(-facing.x(), 0.0, -facing.z());
        Vector3d originVantage = offset(startEye, side, ORBIT_RADIUS, ORBIT_HEIGHT);
        Vector3d destSide = offset(endEye, side, ORBIT_RADIUS, ORBIT_HEIGHT);
        Vector3d destBehind = offset(endEye, back, ORBIT_RADIUS, ORBIT_HEIGHT * 0.7);

        // These three origin keyframes total 1.6 s; the first ends at 0.5 s, when `play` starts
        // the dissolve-out.
        return new CameraSequenceBuilder()
                .keyframeLookingAt(originVantage, startEye, ORIGIN_HOLD_DURATION, EasingType.SineOut)
                .keyframeLookingAt(originVantage, startEye, 0.6F, EasingType.Linear)
                .keyframeLookingAt(originVantage, startEye, ORIGIN_HOLD_DURATION, EasingType.Linear)
                .keyframeLookingAt(destSide, endEye, ORBIT_TRAVEL_DURATION, EasingType.SineInOut)
                .keyframeLookingAt(destBehind, endEye, ORBIT_ARC_DURATION, EasingType.SineInOut)
                .keyframe(endEye, endLook, SETTLE_DURATION, EasingType.SineOut)
                .keyframe(endEye, endLook, DESTINATION_HOLD_DURATION, EasingType.Linear);
    }

    /**
     * The camera watches the start from 8 blocks behind with a widened 95° field of view and moves
     * to the same spot behind the destination. The push to 4 blocks back and 1.5 up uses a plain
     * keyframe without that field-of-view setting, then it settles into the eye.
     */
    @Nonnull
    private static CameraSequenceBuilder buildDolly(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye, @Nonnull Rotation3f endLook) {
        Vector3d facing = Vector3dUtil.setYawPitch(endLook.yaw(), 0.0, new Vector3d());
        Vector3d back = new Vector3d(-facing.x(), 0.0, -facing.z());
        Vector3d originVantage = offset(startEye, back, DOLLY_BACK, DOLLY_HEIGHT);
        Vector3d destBack = offset(endEye, back, DOLLY_BACK, DOLLY_HEIGHT);
        Vector3d destApproach = offset(endEye, back, DOLLY_APPROACH, DOLLY_HEIGHT * 0.5F);

        return new CameraSequenceBuilder()
                .keyframe(wideKeyframeLookingAt(originVantage, startEye, ORIGIN_HOLD_DURATION, EasingType.SineOut))
                .keyframe(wideKeyframeLookingAt(originVantage, startEye, 0.6F, EasingType.Linear))
                .keyframe(wideKeyframeLookingAt(originVantage, startEye, ORIGIN_HOLD_DURATION, EasingType.Linear))
                .keyframe(wideKeyframeLookingAt(destBack, endEye, DOLLY_TRAVEL_DURATION, EasingType.SineInOut))
                .keyframeLookingAt(destApproach, endEye, DOLLY_PUSH_DURATION, EasingType.SineInOut)
                .keyframe(endEye, endLook, SETTLE_DURATION, EasingType.SineOut)
                .keyframe(endEye, endLook, DESTINATION_HOLD_DURATION, EasingType.Linear);
    }

    @Nonnull
    private static CameraKeyframeBuilder wideKeyframeLookingAt(@Nonnull Vector3d position, @Nonnull Vector3d lookAtPoint, float duration, @Nonnull EasingType easing) {
        return new CameraKeyframeBuilder(duration, easing).position(position).lookAt(lookAtPoint).fov(DOLLY_WIDE_FOV);
    }

    /**
     * Only horizontal distance counts; height difference is ignored. Example: 0 blocks gives 0.5
     * s, 350 blocks gives 5 s clamped to 4 s.
     */
    private static float traverseDuration(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye) {
        double dx = endEye.x() - startEye.x();
        double dz = endEye.z() - startEye.z();
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        return Math.clamp(horizontal / TRAVERSE_BLOCKS_PER_SECOND, MIN_TRAVERSE_DURATION, MAX_TRAVERSE_DURATION);
    }

    /**
     * Flyover time scaled by 1.7 with a 1.5 s floor. The floor always wins at the 0.5 s minimum
     * (0.85), so results range from 1.5 to 6.8 s.
     */
    private static float arcTravelDuration(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye) {
        return Math.max(ARC_MIN_TRAVEL, traverseDuration(startEye, endEye) * ARC_FLIGHT_SCALE);
    }

    @Nonnull
    private static Vector3d travelBack(@Nonnull Vector3d startEye, @Nonnull Vector3d endEye, @Nonnull Rotation3f fallbackLook) {
        double dx = endEye.x() - startEye.x();
        double dz = endEye.z() - startEye.z();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.001) {
            Vector3d facing = Vector3dUtil.setYawPitch(fallbackLook.yaw(), 0.0, new Vector3d());
            return new Vector3d(-facing.x(), 0.0, -facing.z());
        }
        return new Vector3d(-dx / horizontal, 0.0, -dz / horizontal);
    }

    @Nonnull
    private static Vector3d offset(@Nonnull Vector3dc base, @Nonnull Vector3dc horizontal, double distance, double height) {
        return new Vector3d(
                base.x() + horizontal.x() * distance,
                base.y() + height,
                base.z() + horizontal.z() * distance
        );
    }
}
