/*
 * Produces a one-line display text for a value given its open type. Arrays show an element count,
 * composite and tabular values show their bracketed type name, and other values show as text, with
 * dates in a fixed pattern. Null values render as "[null]".
 */
package com.zendeno.mbean;

import com.welneria.framework.events.ExtendedDateFormat;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ValueFormatter {
   /**
    * Shared formatter for DATE values, in the pattern year-month-day hour:minute:second.
    */
   private static final SimpleDateFormat dateFormat = new ExtendedDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * The declared type wins over the runtime value. An ArrayType always gives a count, e.g. "[3
    * elements]" for a three-element array, and an array value with no array type is counted as
    * well.
    */
   public static String format(Object value, OpenType<?> openType) {
      if (openType instanceof ArrayType<?>) {
         return describeArray(value);

      } else if (openType instanceof CompositeType || openType instanceof TabularType) {
         if (value == null) {
            return nullLabel();
         } else {
            return "[" + typeName(openType) + "]";
         }

      } else if (isArray(value)) {
         return describeArray(value);

      } else {
         return toText(value, openType);
      }
   }

   /**
    * A null value counts as complex; a non-null value with a null type does not.
    */
   public static boolean isComplex(Object value, OpenType<?> openType) {
      return value == null || (openType != null && !(openType instanceof SimpleType<?>));
   }

   public static boolean isArray(Object value) {
      return value != null && value.getClass().isArray();
   }

   /**
    * Simple means either a SimpleType or a one-dimensional array of simple elements.
    */
   public static boolean isSimple(OpenType<?> openType) {
      if (openType instanceof SimpleType<?>) {
         return true;
      } else if (openType instanceof ArrayType<?>) {
         return OpenTypeUtil.isSimpleArray((ArrayType<?>) openType);
      } else {
         return false;
      }
   }

   private static String typeName(OpenType<?> openType) {
      // Composite types whose name starts with java.util.Map are labeled "map entry" instead of
      // their full type name.
      if ((openType instanceof CompositeType) && openType.getTypeName().startsWith(Map.class.getName())) {
         return "map entry";
      }
      return openType.getTypeName();
   }

   private static String nullLabel() {
      return "[null]";
   }

   private static String toText(Object value, OpenType<?> openType) {
      if (value == null) {
         return nullLabel();
      }
      // Only values declared as DATE that are actually Date objects get date formatting;
      // everything else uses toString.
      if (openType == SimpleType.DATE && value instanceof Date) {
         return dateFormat.format((Date) value);
      }
      return value.toString();
   }

   private static int arrayLength(Object value) {
      if (isArray(value)) {
         // This handles primitive arrays such as int[] as well as object arrays, matching what
         // isArray accepts.
         return Array.getLength(value);
      } else {
         return 0;
      }
   }

   private static String describeArray(Object value) {
      if (value == null) {
         return nullLabel();
      }
      return "[" + arrayLength(value) + " elements]";
   }
}
