/*
 * Names the client's built-in view model property types as string constants and builds the type
 * name of a collection property from an item type name. Every member is static, and the private
 * constructor keeps the class from being created.
 */
package com.hypixel.hytale.server.core.modules.ui;

import javax.annotation.Nonnull;

/**
 * The client's native view model property types. Every static String field here is a type that a
 * registered class may use without registering it (ViewModelTypeRegistry reads them by reflection),
 * so this class holds no other static String.
 */
public final class UITypes {
   public static final String BOOL = "Bool";
   public static final String SBYTE = "SByte";
   public static final String BYTE = "Byte";
   public static final String INT16 = "Int16";
   public static final String INT32 = "Int32";
   public static final String INT64 = "Int64";
   public static final String SINGLE = "Single";
   public static final String DOUBLE = "Double";
   public static final String STRING = "String";
   public static final String COLOR = "Color";
   public static final String SOLID_COLOR_BRUSH = "SolidColorBrush";
   public static final String FORMATTED_MESSAGE = "FormattedMessage";
   public static final String COMMAND = "ICommand";

   private UITypes() {
   }

   /**
    * The type of a collection property whose items are of the given registered class.
    */
   @Nonnull
   public static String collection(@Nonnull String itemTypeName) {
      // The item name is joined in as given and is not checked against any registry: an item type
      // "Foo" gives "DynamicCollection<Foo>".
      return "DynamicCollection<" + itemTypeName + ">";
   }
}
