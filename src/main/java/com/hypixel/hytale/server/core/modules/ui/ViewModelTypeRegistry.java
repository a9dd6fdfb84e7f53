/*
 * Validates and stores the definitions of server-defined UI view model classes and enums, logging
 * a warning and returning null for each rejected registration. Both register methods run the same
 * gate: type name shape, uniqueness across classes and enums together, a per-kind count cap and a
 * per-type member cap, then per-member identifier checks. Classes also resolve each property type
 * and base type against framework native types or definitions already held. A type must therefore
 * be registered before any class that uses it, except a class referring to itself.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.ViewModelClassDefinition;
import com.hypixel.hytale.protocol.packets.interface_.ViewModelEnumDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the definitions of the server-defined UI view model types.
 * Malformed registrations are rejected with a warning and {@code null}.
 */
final class ViewModelTypeRegistry {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   private static final String NAMESPACE_PREFIX = "Server.";
   private static final String COLLECTION_PREFIX = "DynamicCollection<";
   private static final int MAX_TYPE_NAME_LENGTH = 255;
   private static final int MAX_IDENTIFIER_LENGTH = 128;
   private static final int MAX_PROPERTIES_PER_CLASS = 256;
   private static final int MAX_ENUM_VALUES_PER_TYPE = 1024;
   private static final int MAX_CLASS_TYPES = 10000;
   private static final int MAX_ENUM_TYPES = 10000;
   /**
    * Built by reflection during class initialisation, so an exception in collectNativeTypes makes
    * this class fail to initialise.
    */
   private static final Set<String> NATIVE_TYPES = collectNativeTypes();
   /**
    * Copy-on-write lists let the lookup loops and the getter copies iterate a snapshot without
    * locking, while each add or removal replaces the backing array.
    */
   private final List<ViewModelClassDefinition> classDefinitions = new CopyOnWriteArrayList<>();
   private final List<ViewModelEnumDefinition> enumDefinitions = new CopyOnWriteArrayList<>();

   @Nullable
   public ViewModelClassDefinition registerClassDefinition(
      @Nonnull String typeName, @Nonnull Map<String, String> properties, @Nullable String baseTypeName
   ) {
      // Checks stop at the first failure in this order: name shape, a clash with any class or enum
      // name, the class count, then the property count. The count is tested before adding, so the
      // 10001st class is rejected.
      if (!validateTypeName(typeName)) {
         return null;
      } else if (this.isNameRegistered(typeName)) {
         LOGGER.at(Level.WARNING).log("Rejected duplicate view model type registration: '%s'", typeName);
         return null;
      } else if (this.classDefinitions.size() >= 10000) {
         LOGGER.at(Level.WARNING).log("Rejected view model class '%s': exceeds the limit of %d classes", typeName, 10000);
         return null;
      } else if (properties.size() > 256) {
         LOGGER.at(Level.WARNING)
            .log("Rejected view model class '%s': %d properties exceed the limit of %d", typeName, properties.size(), 256);
         return null;
      } else {
         // Each property is checked as a name first and then as a type; one bad property rejects
         // the whole class and nothing is stored.
         for (Map.Entry<String, String> property : properties.entrySet()) {
            if (!validateIdentifier(property.getKey(), "property", typeName) || !this.validatePropertyType(property.getKey(), property.getValue(), typeName)) {
               return null;
            }
         }

         // The base must already be a registered class; an enum name fails, and so does the type's
         // own name, since the duplicate check above means it is not yet registered.
         if (baseTypeName != null && this.getClassDefinition(baseTypeName) == null) {
            LOGGER.at(Level.WARNING).log("Rejected view model class '%s': base type '%s' is not registered", typeName, baseTypeName);
            return null;
         } else {
            ViewModelClassDefinition def = new ViewModelClassDefinition();
            def.typeName = typeName;
            // Copied into a LinkedHashMap so later changes to the caller's map do not reach the
            // stored definition, and the caller's iteration order is kept.
            def.properties = new LinkedHashMap<>(properties);
            def.baseTypeName = baseTypeName;
            this.classDefinitions.add(def);
            return def;
         }
      }
   }

   @Nullable
   public ViewModelClassDefinition registerClassDefinition(@Nonnull String typeName, @Nonnull Map<String, String> properties) {
      return this.registerClassDefinition(typeName, properties, null);
   }

   @Nullable
   public ViewModelEnumDefinition registerEnumDefinition(@Nonnull String typeName, @Nonnull List<String> values) {
      // Same name and uniqueness gate as classes, but against the enum count; values are checked
      // only as identifiers, since enum members carry no type.
      if (!validateTypeName(typeName)) {
         return null;
      } else if (this.isNameRegistered(typeName)) {
         LOGGER.at(Level.WARNING).log("Rejected duplicate view model type registration: '%s'", typeName);
         return null;
      } else if (this.enumDefinitions.size() >= 10000) {
         LOGGER.at(Level.WARNING).log("Rejected view model enum '%s': exceeds the limit of %d enums", typeName, 10000);
         return null;
      } else if (values.size() > 1024) {
         LOGGER.at(Level.WARNING)
            .log("Rejected view model enum '%s': %d values exceed the limit of %d", typeName, values.size(), 1024);
         return null;
      } else {
         for (String value : values) {
            if (!validateIdentifier(value, "enum member", typeName)) {
               return null;
            }
         }

         ViewModelEnumDefinition def = new ViewModelEnumDefinition();
         def.typeName = typeName;
         // The array keeps list order and is a separate copy, so later changes to the list do not
         // affect the stored definition.
         def.values = values.toArray(String[]::new);
         this.enumDefinitions.add(def);
         return def;
      }
   }

   public boolean unregister(@Nonnull String typeName) {
      // The class list is searched first, and the enum list only if no class matched; the register
      // methods keep names unique across both lists, so one definition is expected to match.
      // Returns false for an unknown name.
      return this.classDefinitions.removeIf(def -> def.typeName.equals(typeName)) || this.enumDefinitions.removeIf(def -> def.typeName.equals(typeName));
   }

   private boolean isNameRegistered(@Nonnull String typeName) {
      return this.getClassDefinition(typeName) != null || this.getEnumDefinition(typeName) != null;
   }

   private static boolean validateTypeName(@Nonnull String name) {
      // Example: 'Server.Hud.Panel_1' passes every test; 'Hud.Panel' fails the prefix, 'Server.'
      // fails as empty after the prefix, and 'Server.Hud.' fails for the trailing separator.
      if (!name.startsWith("Server.")) {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': type names must start with '%s'", name, "Server.");
         return false;
      } else if (name.startsWith("DynamicCollection<")) {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': the '%s' prefix is reserved for collections", name, "DynamicCollection<");
         return false;
      } else if (name.length() > 255) {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': name is longer than %d characters", name, 255);
         return false;
      } else if (name.length() == "Server.".length()) {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': name is empty after the namespace prefix", name);
         return false;
      } else if (name.charAt(name.length() - 1) == '.') {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': name cannot end with the namespace separator", name);
         return false;
      } else {
         // previous starts at 0 so the first character counts as a segment start; the prefix check
         // means that character is always 'S'.
         char previous = 0;

         for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean isAsciiLetter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            boolean isAsciiDigit = c >= '0' && c <= '9';
            boolean isSeparator = c == '.';
            if (!isAsciiLetter && !isAsciiDigit && c != '_' && !isSeparator) {
               LOGGER.at(Level.WARNING)
                  .log(
                     "Rejected view model type '%s': invalid character '%c' (only ASCII letters, digits and '.' are allowed)",
                     name,
                     c
                  );
               return false;
            }

            // A segment starts at index 0 or right after '.', and its first character must be a
            // letter or '_', so 'Server.2D' is rejected at '2' and 'Server..X' at the second '.'.
            boolean startsSegment = previous == 0 || previous == '.';
            if (startsSegment && !isAsciiLetter && c != '_') {
               LOGGER.at(Level.WARNING)
                  .log(
                     "Rejected view model type '%s': a segment starts with '%c' (segments must start with an ASCII letter or '_')",
                     name,
                     c
                  );
               return false;
            }

            if (isSeparator && previous == '.') {
               LOGGER.at(Level.WARNING).log("Rejected view model type '%s': empty namespace segment", name);
               return false;
            }

            previous = c;
         }

         return true;
      }
   }

   /**
    * Validates a property type: native types must be known framework types, {@code DynamicCollection<T>}
    * must reference a registered (or the owning) class for {@code T}, and any other type must reference a
    * registered class or enum (or the owning class itself, for recursive types).
    */
   private boolean validatePropertyType(@Nonnull String propertyName, @Nullable String propertyType, @Nonnull String owner) {
      // Null and empty types are rejected before any prefix test, so the startsWith calls below
      // never see null.
      if (propertyType != null && !propertyType.isEmpty()) {
         if (propertyType.startsWith("DynamicCollection<") && propertyType.endsWith(">")) {
            // Strips the prefix and the trailing '>': 'DynamicCollection<Server.Item>' gives item
            // type 'Server.Item'. Items must be the owner or a registered class, so an enum or
            // native item type is rejected.
            String itemType = propertyType.substring("DynamicCollection<".length(), propertyType.length() - 1);
            if (!itemType.equals(owner) && this.getClassDefinition(itemType) == null) {
               LOGGER.at(Level.WARNING)
                  .log(
                     "Rejected view model type '%s': property '%s' declares collection item type '%s', which is not a registered class",
                     owner,
                     propertyName,
                     itemType
                  );
               return false;
            } else {
               return true;
            }
         } else if (NATIVE_TYPES.contains(propertyType)
            || propertyType.equals(owner)
            || this.getClassDefinition(propertyType) != null
            || this.getEnumDefinition(propertyType) != null) {
            // Reached for native types, the owning class, or any registered class or enum; a
            // string with the collection prefix but no closing '>' is also judged here as a plain
            // name.
            return true;
         } else {
            LOGGER.at(Level.WARNING)
               .log("Rejected view model type '%s': property '%s' has unresolvable type '%s'", owner, propertyName, propertyType);
            return false;
         }
      } else {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': property '%s' has no type", owner, propertyName);
         return false;
      }
   }

   private static Set<String> collectNativeTypes() {
      HashSet<String> types = new HashSet<>();

      // Each static String field of UITypes counts as a native type name; fields of other types
      // are skipped.
      for (Field field : UITypes.class.getDeclaredFields()) {
         if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
            try {
               types.add((String)field.get(null));
            } catch (IllegalAccessException e) {
               throw new IllegalStateException("Could not read UITypes constant " + field.getName(), e);
            }
         }
      }

      // Set.copyOf yields an unmodifiable set and throws if any constant read was null.
      return Set.copyOf(types);
   }

   private static boolean validateIdentifier(@Nullable String name, @Nonnull String kind, @Nonnull String owner) {
      if (name != null && !name.isEmpty()) {
         if (name.length() > 128) {
            LOGGER.at(Level.WARNING).log("Rejected view model type '%s': %s name '%s' is longer than %d characters", owner, kind, name, 128);
            return false;
         } else {
            char first = name.charAt(0);
            // The first character is checked on its own because digits are allowed later but not
            // first; 'hp2' passes while '2hp' is rejected here.
            if ((first < 'a' || first > 'z') && (first < 'A' || first > 'Z') && first != '_') {
               LOGGER.at(Level.WARNING)
                  .log("Rejected view model type '%s': %s name '%s' must start with an ASCII letter or '_'", owner, kind, name);
               return false;
            } else {
               // The loop also re-reads index 0, which has already passed; only ASCII letters,
               // digits and '_' are accepted, so 'max-hp' fails at '-'.
               for (int i = 0; i < name.length(); i++) {
                  char c = name.charAt(i);
                  boolean isValid = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
                  if (!isValid) {
                     LOGGER.at(Level.WARNING)
                        .log("Rejected view model type '%s': %s name '%s' contains invalid character '%c'", owner, kind, name, c);
                     return false;
                  }
               }

               return true;
            }
         }
      } else {
         LOGGER.at(Level.WARNING).log("Rejected view model type '%s': %s name is empty", owner, kind);
         return false;
      }
   }

   @Nullable
   ViewModelClassDefinition getClassDefinition(@Nonnull String typeName) {
      // Linear scan, so lookup cost grows with the number of registered classes; registration
      // calls this once per non-native property type and once for the base type.
      for (ViewModelClassDefinition existing : this.classDefinitions) {
         if (existing.typeName.equals(typeName)) {
            return existing;
         }
      }

      return null;
   }

   @Nullable
   ViewModelEnumDefinition getEnumDefinition(@Nonnull String typeName) {
      for (ViewModelEnumDefinition existing : this.enumDefinitions) {
         if (existing.typeName.equals(typeName)) {
            return existing;
         }
      }

      return null;
   }

   @Nonnull
   List<ViewModelClassDefinition> getClassDefinitions() {
      // Returns an unmodifiable snapshot that later registrations or removals do not change; the
      // definition objects inside are the stored ones, not copies.
      return List.copyOf(this.classDefinitions);
   }

   @Nonnull
   List<ViewModelEnumDefinition> getEnumDefinitions() {
      return List.copyOf(this.enumDefinitions);
   }
}
