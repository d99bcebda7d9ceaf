/*
 * Splits '/'-separated hierarchy paths, looks up GroupConfigs and checks group membership by
 * VmIdentifier. The segment helpers work on the string alone. The lookups scan a collection in
 * order and return the first match or null. sortByHierarchy orders configs by separator count and
 * then by path.
 */
package com.torrenex.util;

import com.welneria.framework.events.StringUtil;
import com.torrenex.data.base.AbstractHierarchicalXmlBean;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Contains utility methods for working with hierarchy paths, which are Strings
 * composed of groups separated with '/', e.g. group1/server1.
 *
 * @see GroupConfig#getHierarchySeparatorChar()
 */
public class HierarchyPaths {
  private static final Pattern SEGMENT_PATTERN = Pattern.compile("[^/]+");
  public static final String EMPTY_PATH = "";

  private HierarchyPaths() {

  }

  /**
   * For "a/b/c" this returns "a/b". A path with a single segment yields null, while "/a" yields
   * the empty string.
   */
  public static String parentPath(String hierarchyPath) {
    int indexOf = hierarchyPath.lastIndexOf('/');
    if (indexOf > -1) {
      return hierarchyPath.substring(0, indexOf);
    } else {
      return null;
    }
  }

  public static String lastSegment(String hierarchyPath) {
    int indexOf = hierarchyPath.lastIndexOf('/');
    if (indexOf > -1) {
      return hierarchyPath.substring(indexOf + 1);
    } else {
      return hierarchyPath;
    }
  }

  public static String firstSegment(String hierarchyPath) {
    int indexOf = hierarchyPath.indexOf('/');
    if (indexOf > -1) {
      return hierarchyPath.substring(0, indexOf);
    } else {
      return hierarchyPath;
    }
  }

  /**
   * For "a/b/c" this returns "b/c", and it returns null rather than an empty string when there is
   * only one segment.
   */
  public static String withoutFirstSegment(String hierarchyPath) {
    int indexOf = hierarchyPath.indexOf('/');
    if (indexOf > -1) {
      return hierarchyPath.substring(indexOf + 1);
    } else {
      return null;
    }
  }

  /**
   * A valid segment has one or more characters and none of them is '/', so the empty string fails.
   */
  public static boolean isValidSegment(String segment) {
    return SEGMENT_PATTERN.matcher(segment).matches();
  }

  public static GroupConfig findByPath(String hierarchyPath, Collection<GroupConfig> groups) {
    for (GroupConfig conf : groups) {
      // A null path never matches, not even a config whose path is null.
      if (hierarchyPath != null && hierarchyPath.equals(conf.getHierarchyPath())) {
        return conf;
      }
    }
    return null;
  }
  
  public static GroupConfig findByIdentifier(VmIdentifier groupIdentifier, Collection<GroupConfig> groups) {
    for (GroupConfig conf : groups) {
      if (groupIdentifier != null && groupIdentifier.equals(conf.getGroupIdentifier())) {
        return conf;
      }
    }
    return null;
  }

  public static boolean containsGroup(GroupConfig conf, List<VmIdentifier> groupIdentifiers) {
    return containsIdentifier(conf.getGroupIdentifier(), groupIdentifiers);
  }
  
  public static boolean containsIdentifier(VmIdentifier groupIdentifier, List<VmIdentifier> groupIdentifiers) {
    for (VmIdentifier identifier : groupIdentifiers) {
      // A root identifier anywhere in the list accepts every group. Otherwise the group must equal
      // a listed identifier or pass isChild against it.
      if (VmIdentifier.ROOT_GROUP_IDENTIFIER.equals(identifier) || groupIdentifier.equals(identifier) || groupIdentifier.isChild(identifier)) {
        return true;
      }
    }
    return false;
  }

  /** Sorts group configs by hierarchy depth, then by path; null and root configs come first. */
  public static void sortByHierarchy(List<GroupConfig> groupConfigs) {
    // Null configs and root configs get key -1, so they come before every counted depth. Configs
    // of equal depth are ordered by path, and nullsFirst places null configs ahead of the rest.
    Comparator<GroupConfig> comparing = Comparator.comparingInt((GroupConfig gc) -> {
      if (gc == null || gc.isRoot()) {
        return -1;
      } else {
        return StringUtil.countOccurrences(gc.getHierarchySeparatorChar(), gc.getHierarchyPath());
      }
    }).thenComparing(Comparator.nullsFirst(Comparator.comparing((GroupConfig g) -> g.getHierarchyPath())));
    groupConfigs.sort(comparing);
  }
}
