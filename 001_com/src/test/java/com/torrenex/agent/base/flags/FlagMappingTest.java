package com.torrenex.agent.base.flags;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FlagMappingTest {

    @Test
    void allocatesFreeBitsReusesReleasedOnesAndRoundTripsTheTable() throws Exception {
        int first = FlagMapping.allocateBit(9001);
        int second = FlagMapping.allocateBit(9002);
        assertEquals(first << 1, second);
        FlagMapping.releaseBit(9001);
        assertEquals(first, FlagMapping.allocateBit(9003));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FlagMapping.writeState(new DataOutputStream(bytes), true);
        FlagMapping copy = new FlagMapping(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(first, copy.forwardLookup(9003));
        assertEquals(second, copy.forwardLookup(9002));
        assertEquals(0, copy.forwardLookup(9001));
        assertEquals(9002, copy.reverseLookup(second));
        assertEquals(FlagMapping.FLAG_1, copy.forwardLookup(-1));
        // the table keeps the order in which flags were first mapped
        int[] keys = copy.getKeys();
        assertArrayEquals(new int[] {9002, 9003}, java.util.Arrays.copyOfRange(keys, keys.length - 2, keys.length));
    }
}
