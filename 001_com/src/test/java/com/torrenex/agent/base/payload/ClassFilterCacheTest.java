package com.torrenex.agent.base.payload;

import com.torrenex.agent.base.PlatformInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs with the native agent library's stand-in (stubs/), loaded from the library directory that
 * the build sets in torrenex.agent.libraryDir.
 */
class ClassFilterCacheTest {

    @BeforeAll
    static void loadNativeLibrary() {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
    }

    @Test
    void classesInIgnoredPackagesAreExcludedByPrefixAndTheVerdictIsCached() {
        String[] ignored = {"java.util."};
        assertEquals(ClassFilterCache.EXCLUDED_BY_PREFIX, ClassFilterCache.getFilterResult(java.util.List.class, 1, ignored));
        assertEquals(ClassFilterCache.INCLUDED, ClassFilterCache.getFilterResult(String.class, 2, ignored));
        // the slot keeps its verdict, even for another class under the same id
        assertEquals(ClassFilterCache.INCLUDED, ClassFilterCache.getFilterResult(java.util.Map.class, 2, ignored));
    }

    @Test
    void anIdFarPastTheArrayLengthIsLookedUp() {
        int id = ClassFilterCache.results.length * 2;
        assertEquals(ClassFilterCache.INCLUDED, ClassFilterCache.getFilterResult(String.class, id, new String[0]));
    }
}
