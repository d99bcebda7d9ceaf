/*
 * Turns MBean attribute values, or a single operation result, into a tree of nodes produced by a
 * NodeFactory. Each top-level value becomes a child of a new root. addValueChildren then recurses
 * into Object[] values and picks the child layout from the value's OpenType: array elements
 * labeled by index, composite items by item name, and map-like tabular data as one child per row
 * labeled by its key. A CompositeDataWithType wrapper is unwrapped at every level, and its own
 * composite type replaces whatever type the descriptor or parent declared.
 */
package com.zendeno.mbean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.torrenex.agent.base.mbean.CompositeDataWithType;
import com.torrenex.agent.base.mbean.ValueConverter;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a tree for an attribute or operation result.
 * For arrays and composite types, the respective elements are added
 * as children at the next level.
 */
public class MBeanTreeBuilder<T extends TreeNode<T>, R extends TreeNode<T>> {
   /**
    * Supplies every root and node; the builder only links the nodes it returns.
    */
   private NodeFactory<T, R> factory;

   /**
    * Precondition: values holds one value per entry of info.getAttributes(), in the same order,
    * because they are paired by index before sorting.
    */
   public static <T extends TreeNode<T>, R extends TreeNode<T>> R buildAttributeTree(MBeanInfo info,
         List<Object> values, NodeFactory<T, R> factory) {
      return new MBeanTreeBuilder<T, R>(factory).buildAttributes(info, values);
   }

   public static <T extends TreeNode<T>, R extends TreeNode<T>> R buildTree(Descriptor description,
         Object value, NodeFactory<T, R> factory) {

      return new MBeanTreeBuilder<T, R>(factory).buildReturnValue(description, value);
   }

   private MBeanTreeBuilder(NodeFactory<T, R> factory) {
      this.factory = factory;
   }

   /**
    * The descriptor type is only a starting point, and a CompositeDataWithType value overrides it.
    * Unlike attributes, a result has no fallback to a class name, so an untyped Object[] result
    * gets index-labeled children of unknown type.
    */
   private R buildReturnValue(Descriptor description, Object value) {
      R root = factory.createRoot();
      OpenType<?> openType = getOpenType(description);
      if (value instanceof CompositeDataWithType) {
         CompositeDataWithType cd = (CompositeDataWithType) value;
         openType = cd.getCompositeType();
         value = cd.getValues();
      }
      T node = factory.createNode("Return value", value, openType);
      root.addChild(node);
      addValueChildren(value, openType, node);

      return root;
   }

   private R buildAttributes(MBeanInfo info, List<Object> values) {
      R root = factory.createRoot();
      for (AttributeEntry entry : toSortedEntries(info, values)) {
         MBeanAttributeInfo attributeInfo = entry.getAttribute();
         Object value = entry.getValue();
         // Type resolution order is the wrapper's composite type first, then the descriptor's
         // openType field, then the declared class name parsed by OpenTypeUtil.
         OpenType<?> openType = getOpenType(attributeInfo.getDescriptor());
         if (value instanceof CompositeDataWithType) {
            CompositeDataWithType cd = (CompositeDataWithType) value;
            openType = cd.getCompositeType();
            value = cd.getValues();
         } else if (openType == null) {
            // For example, a declared type "java.lang.String" yields SimpleType.STRING, while an
            // unrecognised class name leaves the type null.
            openType = OpenTypeUtil.parseTypeName(attributeInfo.getType());
         }
         T node = factory.createAttributeNode(attributeInfo, value, openType);
         root.addChild(node);
         addValueChildren(value, openType, node);
      }

      return root;
   }

   private List<AttributeEntry> toSortedEntries(MBeanInfo info,
         List<Object> values) {

      MBeanAttributeInfo[] attributeInfos = info.getAttributes();
      List<AttributeEntry> entries = new ArrayList<AttributeEntry>(attributeInfos.length);
      for (int i = 0; i < attributeInfos.length; i++) {
         // values.get(i) pairs by position, so a values list shorter than the attribute array
         // throws IndexOutOfBoundsException.
         entries.add(new AttributeEntry(attributeInfos[i], values.get(i)));
      }
      // A null comparator sorts by AttributeEntry.compareTo, that is by attribute name, so nodes
      // appear alphabetically whatever the MBeanInfo order.
      entries.sort(null);

      return entries;
   }

   /**
    * Accepts a descriptor only when it has exactly one field and that field is named "openType". A
    * descriptor with no fields, or with any extra field, yields null even if it also has an
    * openType field.
    */
   protected OpenType<?> getOpenType(Descriptor description) {
      if (description == null) {
         return null;
      }
      String[] fieldNames = description.getFieldNames();
      if (fieldNames != null && fieldNames.length == 1 &&
            fieldNames[0].equals("openType")) {
         return (OpenType<?>) description.getFieldValue(fieldNames[0]);
      }
      return null;
   }

   /**
    * Values that are not Object[], including null and primitive arrays, get no children.
    */
   protected void addValueChildren(Object value, OpenType<?> openType, T parent) {
      if (value instanceof Object[]) {
         Object[] array = (Object[]) value;
         if (openType instanceof ArrayType<?>) {
            addArrayElements(array, ((ArrayType<?>) openType).getElementOpenType(), parent);

         } else if (openType instanceof CompositeType) {
            addCompositeFields(array, (CompositeType) openType, parent);

         } else if (openType instanceof TabularType) {
            TabularType tabularType = (TabularType) openType;
            CompositeType rowType = tabularType.getRowType();
            // Map-like tables are shown as key-to-value rows; other tables fall through to one
            // index-labeled child per row, typed by the row type.
            if (ValueConverter.isMapType(tabularType)) {
               List<String> orderedKeys = new ArrayList<String>(rowType.keySet());
               addTabularRows(array, rowType, orderedKeys, tabularType.getIndexNames(), parent);
            } else {
               addArrayElements(array, rowType, parent);
            }
         } else {
            // For an unknown or null type, elements are still expanded, but each child's type
            // stays null unless the element is itself a CompositeDataWithType.
            addArrayElements(array, (OpenType<?>) null, parent);
         }
      }
   }

   /**
    * Shared step for every nested child: unwrap, create the node, attach it, then recurse, so the
    * tree is as deep as the value's nesting.
    */
   private void addChild(String label, Object value, OpenType<?> openType, T parent) {
      if (value instanceof CompositeDataWithType) {
         CompositeDataWithType cd = (CompositeDataWithType) value;
         openType = cd.getCompositeType();
         value = cd.getValues();
      }
      T node = factory.createNode(label, value, openType);
      parent.addChild(node);
      addValueChildren(value, openType, node);
   }

   private void addArrayElements(Object[] array, OpenType<?> componentType, T parent) {
      for (int i = 0; i < array.length; i++) {
         addChild("[" + i + "]", array[i], componentType, parent);
      }
   }

   /**
    * Item values are matched to item names by position in keySet iteration order. With three names
    * and two values, only the first two names get children; values beyond the last name are
    * ignored.
    */
   private void addCompositeFields(Object[] values, CompositeType ct, T parent) {
      int i = 0;
      for (String name : ct.keySet()) {
         if (i > values.length - 1) {
            break;
         }
         addChild(name, values[i], ct.getType(name), parent);
         i++;
      }
   }

   private void addTabularRows(Object[] values, CompositeType rowType,
         List<String> orderedKeys, List<String> indexNames, T parent) {

      // each row holds a key column and a value column
      int keyIndex = orderedKeys.indexOf(indexNames.get(0));
      // With ordered keys [key, value] and index name "key", keyIndex is 0 and this gives 1. With
      // index name "value", the roles swap.
      int valueIndex = 1 - keyIndex;
      OpenType<?> valueType = rowType.getType(orderedKeys.get(valueIndex));
      List<KeyedValue> entries = new ArrayList<MBeanTreeBuilder.KeyedValue>();
      for (Object value : values) {
         if (value instanceof CompositeDataWithType) {
            value = ((CompositeDataWithType) value).getValues();
         }
         // Rows that are not Object[] after unwrapping produce no child.
         if (value instanceof Object[]) {
            Object[] rowValue = (Object[]) value;
            if (rowValue.length >= keyIndex - 1 && rowValue.length >= valueIndex - 1) {
               entries.add(new KeyedValue(rowValue[keyIndex].toString(), rowValue[valueIndex]));
            }
         }
      }
      // Rows are ordered by the key's string form, so keys 9 and 10 come out as "10" before "9".
      entries.sort(Comparator.comparing(e -> KeyedValue.getKey(e)));
      for (KeyedValue entry : entries) {
         addChild(KeyedValue.getKey(entry), entry.value, valueType, parent);
      }
   }

   /**
    * Holds one table row as its key text and its value. equals and hashCode consider only the key,
    * so two rows with the same key text are equal.
    */
   private static class KeyedValue {
      private final String key;
      private final Object value;

      public KeyedValue(String key, Object value) {
         this.key = key;
         this.value = value;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) return true;
         if (obj == null || getClass() != obj.getClass()) return false;
         KeyedValue other = (KeyedValue) obj;
         if (!Objects.equals(key, other.key)) return false;

         return true;
      }

      @Override
      public int hashCode() {
         return key != null ? key.hashCode() : 0;
      }

      static String getKey(KeyedValue e) {
         return e.key;
      }
   }

   /**
    * Pairs an attribute's metadata with its value so that both can be sorted together by attribute
    * name.
    */
   public static class AttributeEntry implements Comparable {
      private MBeanAttributeInfo attribute;
      private Object value;

      public AttributeEntry(MBeanAttributeInfo attribute, Object value) {
         this.attribute = attribute;
         this.value = value;
      }

      /**
       * Compares by name.
       *
       * @param other another instance. Must not be null.
       * @return a negative integer, zero, or a positive integer as this object
       *         is less than, equal to, or greater than the specified object.
       * @throws NullPointerException if the specified object is null
       */
      public int compareByName(@NotNull AttributeEntry other) {
         return getAttributeName().compareTo(other.getAttributeName());
      }

      public MBeanAttributeInfo getAttribute() {
         return attribute;
      }

      public Object getValue() {
         return value;
      }

      /**
       * A null attribute name sorts as the empty string, before every non-empty name.
       */
      private String getAttributeName() {
         String attributeName = attribute.getName();
         if (attributeName != null) {
            return attributeName;
         } else {
            return "";
         }
      }

      @Override
      public int compareTo(@NotNull Object o) {
         return compareByName((AttributeEntry) o);
      }
   }
}
