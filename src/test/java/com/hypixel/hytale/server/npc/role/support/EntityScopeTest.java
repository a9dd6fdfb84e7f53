/*
 * Tests EntityScope lookups. Names put in a scope are found first; otherwise a shared library
 * supplies constants such as PI. Matching is case-sensitive, and an unknown name gives null.
 */
package com.hypixel.hytale.server.npc.role.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EntityScopeTest {
   @Test
   void namesResolveInTheScopeThenTheStandardLibrary() {
      EntityScope scope = new EntityScope();
      assertEquals(Math.PI, scope.get("PI"));
      assertNull(scope.get("pi"));
      assertNull(scope.get("Speed"));
      scope.put("Speed", 4.5);
      // This 3.0 shadows the library's PI only within this scope.
      scope.put("PI", 3.0);
      assertEquals(4.5, scope.get("Speed"));
      assertEquals(3.0, scope.get("PI"));
      // Each scope has its own values; the library stays untouched.
      assertEquals(Math.PI, new EntityScope().get("PI"));
      assertNull(new EntityScope().get("Speed"));
   }
}
