/*
 * Tests two NPC building blocks. One is DeferrableAction, which waits a delay taken from its
 * builder's range before calling fire. The other is the once mode of SensorBase. The Action
 * subclass records the position passed to each fire. Deferred actions only fire when
 * EntitySupport.tickDeferredActions is called with elapsed time.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderDeferrableAction;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderSensorBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.support.EntitySupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoreComponentsTest {
   /**
    * A test action whose fire only records x, y and z. Its delay range goes straight into the
    * builder.
    */
   static class Action extends DeferrableAction {
      final List<double[]> fired = new ArrayList<>();

      Action(double[] delayRange) {
         super(new BuilderDeferrableAction(delayRange) {}, new BuilderSupport());
      }

      @Override
      protected void fire(Ref<EntityStore> ref, double x, double y, double z, Rotation3f capturedRotation, Store<EntityStore> store) {
         this.fired.add(new double[]{x, y, z});
      }

      void run(ExecutionSupport support, double x) {
         // Entity and rotation are null, and only x varies, so each firing can be told apart.
         this.scheduleOrFire(support, null, x, 0.0, 0.0, null);
      }
   }

   @Test
   void deferredActionsFireOnTheTickThatUsesUpTheirDelay() {
      ExecutionSupport support = new ExecutionSupport(new EntitySupport());
      // A range from 0.5 to 0.5 makes the delay exactly 0.5.
      Action action = new Action(new double[]{0.5, 0.5});
      assertTrue(action.isDeferred());
      action.run(support, 1.0);
      action.run(support, 2.0);
      support.getEntitySupport().tickDeferredActions(null, support, 0.2, null);
      support.getEntitySupport().tickDeferredActions(null, support, 0.2, null);
      // Two ticks of 0.2 add up to 0.4, still short of 0.5. The third tick brings the total to
      // 0.6, and both queued actions fire on that tick.
      assertTrue(action.fired.isEmpty());
      support.getEntitySupport().tickDeferredActions(null, support, 0.2, null);
      assertEquals(2, action.fired.size());
      // The second action fired second, with its x of 2, so queue order is kept.
      assertArrayEquals(new double[]{2.0, 0.0, 0.0}, action.fired.get(1));
      // Fired actions leave the queue, so even a long tick fires nothing more.
      support.getEntitySupport().tickDeferredActions(null, support, 1.0, null);
      assertEquals(2, action.fired.size());

      // A null range, a zero range and a one-element array all make scheduleOrFire fire at once,
      // with no tick needed.
      for (double[] range : new double[][]{null, {0.0, 0.0}, {1.0}}) {
         Action immediate = new Action(range);
         assertFalse(immediate.isDeferred());
         immediate.run(support, 3.0);
         assertEquals(1, immediate.fired.size());
      }
   }

   @Test
   void onceSensorsStopMatchingUntilCleared() {
      // The builder's flag picks the mode: true makes the sensor stop after it triggers, false
      // does not.
      SensorBase once = new SensorBase(new BuilderSensorBase(true) {}) {};
      SensorBase always = new SensorBase(new BuilderSensorBase(false) {}) {};
      for (SensorBase sensor : List.of(once, always)) {
         // setOnce marks both sensors as triggered. Only the once sensor then stops matching,
         // until clearOnce lets it match again.
         sensor.setOnce();
         assertTrue(sensor.isTriggered());
      }
      assertFalse(once.matches(null, null, 0.0, null));
      assertTrue(always.matches(null, null, 0.0, null));
      once.clearOnce();
      assertTrue(once.matches(null, null, 0.0, null));
   }
}
