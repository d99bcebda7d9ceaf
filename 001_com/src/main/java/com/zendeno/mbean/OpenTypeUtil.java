/*
 * Maps Java class names, including JVM array descriptors, to JMX open types, and supplies a
 * default value per open type plus small type predicates. parseTypeName strips the array prefix,
 * resolves the element through primitiveType or classType, and wraps it in an ArrayType of the
 * counted dimension. Names it cannot resolve yield null rather than an exception.
 */
package com.zendeno.mbean;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class OpenTypeUtil {
   private OpenTypeUtil() {
   }

   /**
    * True only for one-dimensional arrays whose element is a SimpleType, e.g. String[] but not
    * String[][] or an array of composites.
    */
   public static boolean isSimpleArray(ArrayType<?> arrayType) {
      OpenType<?> openType = arrayType.getElementOpenType();
      return arrayType.getDimension() == 1 && openType instanceof SimpleType<?>;
   }

   /**
    * Each simple type maps to a zero-like value. DATE yields the current time, so repeated calls
    * return different values.
    */
   public static Object defaultValue(OpenType<?> openType) {
      if (openType == SimpleType.BOOLEAN) {
         return Boolean.FALSE;
      } else if (openType == SimpleType.CHARACTER) {
         return 'a';
      } else if (openType == SimpleType.BYTE) {
         return (byte) 0;
      } else if (openType == SimpleType.SHORT) {
         return (short) 0;
      } else if (openType == SimpleType.INTEGER) {
         return 0;
      } else if (openType == SimpleType.LONG) {
         return (long) 0;
      } else if (openType == SimpleType.FLOAT) {
         return (float) 0.0;
      } else if (openType == SimpleType.DOUBLE) {
         return 0.0;
      } else if (openType == SimpleType.BIGDECIMAL) {
         return new BigDecimal("0");
      } else if (openType == SimpleType.OBJECTNAME) {
         // OBJECTNAME has no default value and yields null.
         return null;
      } else if (openType == SimpleType.BIGINTEGER) {
         return new BigInteger("0");
      } else if (openType == SimpleType.DATE) {
         return new Date();
      } else if (openType instanceof ArrayType<?> &&
            isSimpleArray((ArrayType<?>) openType)) {

         // A one-dimensional simple array defaults to an empty Object[]; multi-dimensional arrays
         // fall through to the empty string.
         return new Object[0];
      }
      // Any other type, including STRING, VOID, composite and tabular types, gets the empty
      // string.
      return "";
   }

   /**
    * True for the eight numeric simple types only; CHARACTER, BOOLEAN and DATE are not numeric.
    */
   public static boolean isNumeric(OpenType<?> openType) {
      return openType instanceof SimpleType<?> && (
            openType == SimpleType.BYTE ||
                  openType == SimpleType.SHORT ||
                  openType == SimpleType.INTEGER ||
                  openType == SimpleType.LONG ||
                  openType == SimpleType.FLOAT ||
                  openType == SimpleType.DOUBLE ||
                  openType == SimpleType.BIGDECIMAL ||
                  openType == SimpleType.BIGINTEGER);
   }

   /**
    * Accepts Class.getName() forms. "int" or "java.lang.Integer" give INTEGER, "[I" gives a
    * one-dimensional INTEGER array type, and "[[Ljava.lang.String;" gives a two-dimensional STRING
    * array type. A null or unknown name gives null.
    */
   public static OpenType<?> parseTypeName(String className) {
      if (className == null) {
         return null;
      }
      int dimension = 0;
      // Each leading '[' adds one dimension and is stripped.
      while (className.startsWith("[")) {
         dimension++;
         className = className.substring(1);
      }
      if (dimension <= 0) {
         return classType(className);
      }
      OpenType<?> componentType;
      // Object element descriptors look like "Ljava.lang.String;" and are resolved by class name
      // after the L and ; are removed.
      if (className.startsWith("L") && className.endsWith(";")) {
         componentType = classType(className.substring(1, className.length() - 1));
      } else {
         // Otherwise the remainder must be a single JVM primitive letter.
         componentType = primitiveType(className);
      }
      try {
         // This constructor builds an array over the wrapper class, so "[I" maps to an array type
         // of Integer rather than of int.
         return componentType != null ? new ArrayType(dimension, componentType) : null;
      } catch (OpenDataException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Translates the single-letter JVM descriptors for primitives; longer strings and other letters
    * give null.
    */
   private static OpenType<?> primitiveType(String className) {
      if (className.length() == 1) {
         switch (className.charAt(0)) {
            case 'Z':
               return SimpleType.BOOLEAN;
            case 'B':
               return SimpleType.BYTE;
            case 'C':
               return SimpleType.CHARACTER;
            case 'S':
               return SimpleType.SHORT;
            case 'I':
               return SimpleType.INTEGER;
            case 'J':
               return SimpleType.LONG;
            case 'F':
               return SimpleType.FLOAT;
            case 'D':
               return SimpleType.DOUBLE;
         }
      }
      return null;
   }

   /**
    * The wrapper name and the primitive name map to the same simple type; void maps to VOID, and
    * anything unlisted maps to null.
    */
   private static OpenType<?> classType(String className) {
      if (isClassNamed(className, Boolean.class) ||
            isClassNamed(className, boolean.class)) {

         return SimpleType.BOOLEAN;
      } else if (isClassNamed(className, Byte.class) ||
            isClassNamed(className, byte.class)) {

         return SimpleType.BYTE;
      } else if (isClassNamed(className, Character.class) ||
            isClassNamed(className, char.class)) {

         return SimpleType.CHARACTER;
      } else if (isClassNamed(className, Short.class) ||
            isClassNamed(className, short.class)) {

         return SimpleType.SHORT;
      } else if (isClassNamed(className, Integer.class) ||
            isClassNamed(className, int.class)) {

         return SimpleType.INTEGER;
      } else if (isClassNamed(className, Long.class) ||
            isClassNamed(className, long.class)) {

         return SimpleType.LONG;
      } else if (isClassNamed(className, Float.class) ||
            isClassNamed(className, float.class)) {

         return SimpleType.FLOAT;
      } else if (isClassNamed(className, Double.class) ||
            isClassNamed(className, double.class)) {

         return SimpleType.DOUBLE;
      } else if (isClassNamed(className, BigDecimal.class)) {
         return SimpleType.BIGDECIMAL;
      } else if (isClassNamed(className, BigInteger.class)) {
         return SimpleType.BIGINTEGER;
      } else if (isClassNamed(className, ObjectName.class)) {
         return SimpleType.OBJECTNAME;
      } else if (isClassNamed(className, Date.class)) {
         return SimpleType.DATE;
      } else if (isClassNamed(className, String.class)) {
         return SimpleType.STRING;
      } else if (isClassNamed(className, void.class)) {
         return SimpleType.VOID;
      }
      return null;
   }

   /**
    * Compares against Class.getName(), so names must be fully qualified, e.g. "java.lang.String"
    * rather than "String".
    */
   private static boolean isClassNamed(String className, Class<?> clazz) {
      return clazz.getName().equals(className);
   }
}
