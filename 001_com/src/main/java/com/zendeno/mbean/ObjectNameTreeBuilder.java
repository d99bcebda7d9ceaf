/*
 * Builds a tree from object-name strings such as "app:type=Cache,name=users". Each name is split
 * into entries (the domain, then key=value properties), ordered as domain, type, j2eeType, then
 * other keys in their original order. Names that pass the filter become a path from the root. For
 * earlier entries, existing PrioritizedNode parents are reused, while the last entry always gets a
 * new node holding the full object name. The root's children are sorted at the end.
 */
package com.zendeno.mbean;

import com.welneria.framework.events.MatchOptions;
import com.welneria.framework.events.MatcherUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ObjectNameTreeBuilder {
   /**
    * Skips any non-word characters before a key (such as the comma), then takes the key up to '='
    * and the value up to the next comma; "type=Cache,name=users" yields (type, Cache) and (name,
    * users).
    */
   private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\W*([^=]+)=([^,]*)");
   /**
    * Position in this list is the priority: j2eeType is 0, type is 1, and unlisted keys get -1
    * from indexOf.
    */
   private static final List<String> TYPE_KEYS = Arrays.asList("j2eeType", "type");

   public static <T extends NamedTreeNode<T>, R extends T> R buildTree(
         Collection<String> objectNameTextList, KeyedNodeFactory<T, R> nodeFactory) {
      return buildTree(objectNameTextList, nodeFactory, null, null);
   }

   public static <T extends NamedTreeNode<T>, R extends T> R buildTree(
         Collection<String> objectNameTextList,
         KeyedNodeFactory<T, R> nodeFactory, String filter, MatchOptions matchOptions) {
      R root = nodeFactory.createRoot();
      Matcher[] matchers = MatcherUtil.createMatchers(filter, matchOptions);
      for (String objectName : objectNameTextList) {
         T parent = root;
         List<PriorityEntry> entries = parseEntries(objectName);
         int size = entries.size();
         // A name whose entries fail the filter adds no nodes at all.
         if (matches(entries, matchers, nodeFactory, matchOptions)) {
            for (int i = 0; i < size; i++) {
               // Each call returns the node under which the next entry hangs, so the entries form
               // one path down from the root.
               parent = addEntry(parent,
                     entries.get(i), objectName, i == size - 1, nodeFactory);
            }
         }
      }
      // Nodes of the same class sort by name; when the classes differ, a PrioritizedNode on the
      // left sorts first.
      root.sortChildren((t1, t2) -> {
         if (t1.getClass() == t2.getClass()) {
            return t1.getName().compareTo(t2.getName());
         } else if (t1 instanceof PrioritizedNode) {
            return -1;
         } else {
            return 1;
         }
      });

      return root;
   }

   /**
    * Determines if entries will create one or more branches in the tree.
    */
   private static <T extends NamedTreeNode<T>, R extends T>
   boolean matches(List<PriorityEntry> entries, Matcher[] matchers,
         KeyedNodeFactory<T, R> nodeFactory, MatchOptions matchOptions) {

      // Returns !invert at the first entry whose formatted pair matches any matcher, otherwise
      // invert. With inversion, names that have a matching entry are excluded.
      boolean invert = matchOptions != null && matchOptions.isInverted();
      for (PriorityEntry entry : entries) {
         String entryName = nodeFactory.formatPair(entry.key, entry.value);
         if (MatcherUtil.matchesAny(entryName, matchers)) {
            return !invert;
         }
      }
      return invert;
   }

   private static <T extends NamedTreeNode<T>> T addEntry(T parent, PriorityEntry pe,
         String objectName, boolean isLast, KeyedNodeFactory<T, ?> nodeFactory) {
      String name = nodeFactory.formatPair(pe.key, pe.value);
      // If this is the last entry, don't search for an existing parent,
      // the whole object name should always appear.
      if (!isLast) {
         // Reuses only a child that is a PrioritizedNode with the same formatted name; other
         // children with that name are passed over and a new sibling is created.
         for (T child : parent.getChildren()) {
            if (child instanceof PrioritizedNode && child.getName().equals(name)) {
               return child;
            }
         }
      }
      T newNode;
      if (isLast) {
         newNode = nodeFactory.createNode(name, objectName);
      } else {
         newNode = nodeFactory.createNode(name);
      }
      parent.addChild(newNode);

      return newNode;
   }

   private static List<PriorityEntry> parseEntries(String objectName) {
      List<PriorityEntry> entries = new ArrayList<PriorityEntry>();
      // The domain gets a null key and priority TYPE_KEYS.size() + 1, which is 3, above every
      // property.
      int colon = objectName.indexOf(':');
      if (colon > -1) {
         entries.add(new PriorityEntry(null, objectName.substring(0, colon),
               TYPE_KEYS.size() + 1));
         objectName = objectName.substring(colon + 1);
      }
      Matcher matcher = PROPERTY_PATTERN.matcher(objectName);
      while (matcher.find()) {
         entries.add(new PriorityEntry(matcher.group(1), matcher.group(2),
               priorityOf(matcher.group(1))));
      }
      // Sorted by descending priority with a stable sort. For "app:name=users,type=Cache", the
      // order becomes app (3), type=Cache (1), name=users (-1).
      Collections.sort(entries);

      return entries;
   }

   private static int priorityOf(String key) {
      return TYPE_KEYS.indexOf(key);
   }

   private static class PriorityEntry implements Comparable {
      private String key;
      private String value;
      private int priority;

      public PriorityEntry(String key, String value, int priority) {
         this.value = value;
         this.key = key;
         this.priority = priority;
      }

      /**
       * Compares by priority in descending order.
       *
       * @param other another instance. Must not be null.
       * @return a negative integer, zero, or a positive integer as this object
       *         is less than, equal to, or greater than the specified object.
       * @throws NullPointerException if the specified object is null
       */
      public int comparePriority(@NotNull PriorityEntry other) {
         // Subtracting this priority from the other's puts higher priorities first. Priorities
         // range from -1 to 3, so the subtraction cannot overflow.
         return other.priority - priority;
      }

      @Override
      public String toString() {
         return "PriorityEntry{" +
               "key='" + key + '\'' +
               ", value='" + value + '\'' +
               ", priority=" + priority +
               '}';
      }

      @Override
      public int compareTo(@NotNull Object o) {
         return comparePriority((PriorityEntry) o);
      }
   }
}
