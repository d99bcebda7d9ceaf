package com.torrenex.data.config;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.HierarchyPaths;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroupHierarchyTest {

    private static VmIdentifier group(String path) {
        return new VmIdentifier(path, VmType.GROUP);
    }

    @Test
    void pathsWalkUpToTheRoot() {
        VmIdentifier leaf = new VmIdentifier("prod/web/node1", VmType.NAMED);
        assertEquals(group("prod/web"), leaf.getParent());
        assertEquals(group("prod"), leaf.getParent().getParent());
        assertSame(VmIdentifier.ROOT_GROUP_IDENTIFIER, leaf.getParent().getParent().getParent());
        assertNull(VmIdentifier.ROOT_GROUP_IDENTIFIER.getParent());
        assertEquals(group("prod/web/node1"), group("node1").toQualified("prod/web"));
        assertEquals(group("prod"), GroupConfig.createDefault(group("prod")).getGroupIdentifier());
        assertTrue(GroupConfig.createDefault().isRoot());
    }

    @Test
    void accessCoversTheGroupAndEverythingBelowIt() {
        List<VmIdentifier> granted = Collections.singletonList(group("prod/web"));
        assertTrue(HierarchyPaths.containsIdentifier(group("prod/web"), granted));
        assertTrue(HierarchyPaths.containsIdentifier(new VmIdentifier("prod/web/a/b", VmType.POOL), granted));
        assertFalse(HierarchyPaths.containsIdentifier(group("prod"), granted));
        assertFalse(HierarchyPaths.containsIdentifier(group("prod/webshop"), granted));
        assertFalse(HierarchyPaths.containsIdentifier(new VmIdentifier("prod/web", VmType.NAMED), granted));
        assertTrue(HierarchyPaths.containsIdentifier(group("test"), Arrays.asList(group("x"), VmIdentifier.ROOT_GROUP_IDENTIFIER)));

        VM vm = new VM(VmType.NAMED, 7, 1, "prod/web/node1", "host");
        assertTrue(vm.isIncluded(group("prod")));
        assertTrue(vm.isIncluded(VmIdentifier.ROOT_GROUP_IDENTIFIER));
        assertFalse(vm.isIncluded(group("prod/webshop")));
        assertEquals(group("prod/web"), vm.getParentIdentifier());
    }

    @Test
    void settingsAreInheritedFromTheNearestGroupThatSetsThem() {
        GroupConfig root = GroupConfig.createDefault();
        GroupConfig prod = GroupConfig.createDefault(group("prod"));
        GroupConfig web = GroupConfig.createDefault(group("prod/web"));
        assertFalse(web.getRecordingOptions().isUsed());
        assertSame(root.getRecordingOptions(), new GroupHierarchyWrapper(Arrays.asList(web, prod, root)).getRecordingOptions());

        RecordingOptions own = new RecordingOptions();
        own.setUsed(true);
        prod.setRecordingOptions(own);
        assertSame(own, new GroupHierarchyWrapper(Arrays.asList(web, prod, root)).getRecordingOptions());
    }
}
