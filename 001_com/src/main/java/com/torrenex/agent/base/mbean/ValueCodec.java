package com.torrenex.agent.base.mbean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.management.openmbean.CompositeData;

/**
 * Wire form of MBean attribute values, operation parameters and results, and of nullable strings.
 * A value is written as null, as a string, as Java serialization bytes, or, if it cannot be
 * serialized, as its toString text. CompositeData goes as a {@link CompositeDataWithType}.
 */
public class ValueCodec
{
   private static final int NULL = 0;
   private static final int STRING = 1;
   private static final int SERIALIZED = 2;
   private static final int TEXT = 3;

   /**
    * @param type the declared type of the value, or null; values are encoded by their runtime
    *           class, the declared type is written with the text form of values that cannot be
    *           serialized
    */
   public static void writeValue(DataOutput out, Object value, String type) throws IOException
   {
      if (value == null)
      {
         out.writeByte(NULL);
      }
      else if (value instanceof String)
      {
         out.writeByte(STRING);
         writeString(out, (String)value);
      }
      else
      {
         byte[] bytes = serialize(toTransferable(value));
         if (bytes != null)
         {
            out.writeByte(SERIALIZED);
            out.writeInt(bytes.length);
            out.write(bytes);
         }
         else
         {
            out.writeByte(TEXT);
            writeString(out, type == null ? String.valueOf(value) : String.valueOf(value) + " (" + type + ")");
         }
      }
   }

   public static Object readValue(DataInput in) throws IOException
   {
      int tag = in.readByte();
      switch (tag)
      {
         case NULL:
            return null;
         case STRING:
         case TEXT:
            return readString(in);
         case SERIALIZED:
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)))
            {
               return ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
               throw new IOException("cannot read value: " + e.getMessage(), e);
            }
         default:
            throw new IOException("unknown value tag " + tag);
      }
   }

   /**
    * Writes a string that may be null and longer than writeUTF allows.
    */
   public static void writeString(DataOutput out, String value) throws IOException
   {
      if (value == null)
      {
         out.writeInt(-1);
      }
      else
      {
         byte[] bytes = value.getBytes("UTF-8");
         out.writeInt(bytes.length);
         out.write(bytes);
      }
   }

   public static String readString(DataInput in) throws IOException
   {
      int length = in.readInt();
      if (length < 0)
         return null;
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      return new String(bytes, "UTF-8");
   }

   static Object toTransferable(Object value)
   {
      if (value instanceof CompositeData)
      {
         CompositeData data = (CompositeData)value;
         Object[] values = data.values().toArray();
         for (int i = 0; i < values.length; i++)
            values[i] = toTransferable(values[i]);
         return new CompositeDataWithType(data.getCompositeType(), values);
      }
      if (value instanceof CompositeData[])
      {
         CompositeData[] array = (CompositeData[])value;
         Object[] result = new Object[array.length];
         for (int i = 0; i < array.length; i++)
            result[i] = toTransferable(array[i]);
         return result;
      }
      return value;
   }

   /**
    * Returns null for values that cannot be serialized.
    */
   static byte[] serialize(Object value) throws IOException
   {
      if (!(value instanceof Serializable))
         return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
      {
         oos.writeObject(value);
      }
      catch (NotSerializableException e)
      {
         return null;
      }
      return bytes.toByteArray();
   }
}
