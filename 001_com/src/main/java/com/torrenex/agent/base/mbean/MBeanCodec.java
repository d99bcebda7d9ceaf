package com.torrenex.agent.base.mbean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

/**
 * Wire form of MBean descriptions (as serialized objects through {@link ValueCodec}) and of the
 * attribute values of one MBean.
 */
public class MBeanCodec
{
   public static void writeBeanInfo(DataOutput out, MBeanInfo info) throws IOException
   {
      ValueCodec.writeValue(out, info, null);
   }

   public static MBeanInfo readBeanInfo(DataInput in) throws IOException
   {
      return (MBeanInfo)ValueCodec.readValue(in);
   }

   public static void writeAttributeInfo(DataOutput out, MBeanAttributeInfo info) throws IOException
   {
      ValueCodec.writeValue(out, info, null);
   }

   public static MBeanAttributeInfo readAttributeInfo(DataInput in) throws IOException
   {
      return (MBeanAttributeInfo)ValueCodec.readValue(in);
   }

   public static void writeOperationInfo(DataOutput out, MBeanOperationInfo info) throws IOException
   {
      ValueCodec.writeValue(out, info, null);
   }

   public static MBeanOperationInfo readOperationInfo(DataInput in) throws IOException
   {
      return (MBeanOperationInfo)ValueCodec.readValue(in);
   }

   /**
    * Writes one value per attribute of info, in the order of info's attributes; attributes that
    * could not be read (missing from values) are written as null. Without info nothing is
    * written but the count 0.
    */
   public static void writeBeanValues(DataOutput out, MBeanInfo info, AttributeList values) throws IOException
   {
      MBeanAttributeInfo[] attributes = info == null ? new MBeanAttributeInfo[0] : info.getAttributes();
      Map<String, Object> byName = new HashMap<>();
      if (values != null)
      {
         for (Attribute attribute : values.asList())
            byName.put(attribute.getName(), attribute.getValue());
      }
      out.writeInt(attributes.length);
      for (MBeanAttributeInfo attribute : attributes)
         ValueCodec.writeValue(out, byName.get(attribute.getName()), attribute.getType());
   }

   public static List<Object> readBeanValues(DataInput in) throws IOException
   {
      int count = in.readInt();
      List<Object> values = new ArrayList<>(count);
      for (int i = 0; i < count; i++)
         values.add(ValueCodec.readValue(in));
      return values;
   }
}
