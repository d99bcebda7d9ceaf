package com.torrenex.agent.base.mbean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

/**
 * Converts values entered for MBean attributes and operation parameters to the declared MBean
 * types, and walks attribute paths into composite values.
 * An attribute path is the attribute name followed by the keys inside its value, separated by
 * '/'; a '/' or '\' inside a name is escaped with '\'.
 */
public class ValueConverter
{
   /**
    * A path element that does not exist in the value.
    */
   public static class ConversionException extends Exception
   {
      public ConversionException(String message)
      {
         super(message);
      }
   }

   /**
    * Converts value to the type named by typeName: values that already have the type and null
    * stay as they are, other values are converted from their string form through the type's
    * static valueOf(String) or its String constructor. Primitive names use their wrapper types.
    */
   public static Object convert(Object value, String typeName) throws ClassNotFoundException, NoSuchMethodException,
         InvocationTargetException, InstantiationException, IllegalAccessException
   {
      if (value == null)
         return null;
      Class<?> type = toClass(typeName);
      if (type.isInstance(value))
         return value;
      String text = value.toString();
      if (type == Character.class)
      {
         if (text.length() != 1)
            throw new IllegalArgumentException("not a single character: " + text);
         return text.charAt(0);
      }
      try
      {
         Method valueOf = type.getMethod("valueOf", String.class);
         if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType()))
            return valueOf.invoke(null, text);
      }
      catch (NoSuchMethodException e)
      {
         // falls back to the constructor
      }
      return type.getConstructor(String.class).newInstance(text);
   }

   private static Class<?> toClass(String typeName) throws ClassNotFoundException
   {
      switch (typeName)
      {
         case "boolean": return Boolean.class;
         case "byte": return Byte.class;
         case "short": return Short.class;
         case "int": return Integer.class;
         case "long": return Long.class;
         case "float": return Float.class;
         case "double": return Double.class;
         case "char": return Character.class;
         default:
            return Class.forName(typeName, false, ValueConverter.class.getClassLoader());
      }
   }

   /**
    * Splits an attribute path at its unescaped '/' and removes the escapes, e.g.
    * {@code Usage/used} gives {@code [Usage, used]} and {@code a\/b} gives {@code [a/b]}.
    */
   public static String[] splitAttributePath(String path)
   {
      List<String> parts = new ArrayList<>();
      StringBuilder current = new StringBuilder();
      for (int i = 0; i < path.length(); i++)
      {
         char c = path.charAt(i);
         if (c == '\\' && i + 1 < path.length())
            current.append(path.charAt(++i));
         else if (c == '/')
         {
            parts.add(current.toString());
            current.setLength(0);
         }
         else
            current.append(c);
      }
      parts.add(current.toString());
      return parts.toArray(new String[0]);
   }

   /**
    * Returns the item named key of a CompositeData, the row of a single-index TabularData whose
    * index is key (the next path element names the row's column, e.g. "value" for maps) or the
    * value of a Map.
    */
   public static Object getPathValue(Object value, String key) throws ConversionException
   {
      if (value instanceof CompositeData)
      {
         CompositeData data = (CompositeData)value;
         if (!data.containsKey(key))
            throw new ConversionException("no item " + key + " in " + data.getCompositeType().getTypeName());
         return data.get(key);
      }
      if (value instanceof TabularData)
      {
         TabularData table = (TabularData)value;
         CompositeData row = table.getTabularType().getIndexNames().size() == 1 ? table.get(new Object[] {key}) : null;
         if (row == null)
            throw new ConversionException("no row " + key + " in " + table.getTabularType().getTypeName());
         return row;
      }
      if (value instanceof Map)
      {
         Map<?, ?> map = (Map<?, ?>)value;
         if (!map.containsKey(key))
            throw new ConversionException("no key " + key);
         return map.get(key);
      }
      throw new ConversionException("cannot get " + key + " from " + value.getClass().getName());
   }

   /**
    * A table with one index column and one value column, so each row reads as a key and its value.
    */
   public static boolean isSimpleTabularType(OpenType<?> type)
   {
      return type instanceof TabularType && ((TabularType)type).getIndexNames().size() == 1
            && ((TabularType)type).getRowType().keySet().size() == 2;
   }

   /**
    * A table as an MXBean maps a Map: rows of "key" and "value", indexed by "key".
    */
   public static boolean isMapType(TabularType type)
   {
      return isSimpleTabularType(type) && type.getIndexNames().get(0).equals("key")
            && type.getRowType().containsKey("value");
   }
}
