package com.torrenex.agent.base.util.collections.primitive;

import com.torrenex.agent.base.util.collections.longs.LongIterator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrimitiveCollectionsTest {

    @Test
    void stacksGrowAndGiveBackValuesInReverseOrder() {
        CounterStack counters = new CounterStack(2);
        ByteList states = new ByteList();
        for (int i = 0; i < 20; i++) {
            counters.push(i * 10);
            states.add((byte) i);
        }
        assertEquals(20, counters.size());
        assertEquals(130, counters.get(13));
        assertEquals(13, states.get(13));
        assertEquals(190, counters.pop());
        counters.clear();
        assertEquals(0, counters.size());

        NameList<String> names = new NameList<String>();
        names.push("outer");
        names.push("inner");
        assertEquals("inner", names.peek());
        assertEquals("inner", names.pop());
        assertEquals("outer", names.take(null));
        assertNull(names.take(null));

        Counter timer = new DefaultTimer();
        assertEquals(0, timer.pop(0));
        timer.push(5);
        timer.push(7);
        assertEquals(7, timer.pop(0));
        assertEquals(5, timer.pop(0));
        assertTrue(timer.isEmpty());
    }

    @Test
    void mapCopiesAreIndependentAndIterationCoversEveryEntry() {
        Cache<String> map = new HashIdMap<String>();
        map.put(1, "a");
        map.put(-7, "b");
        Cache<String> copy = new HashIdMap<String>(map);
        copy.put(3, "c");
        assertEquals("b", map.remove(-7));
        assertNull(map.get(3));
        assertEquals(3, copy.size());
        assertEquals("b", copy.get(-7));

        IdNameMap<String> names = new IdNameHashMap<String>();
        for (long id = 0; id < 40; id++) {
            names.put(id << 33, "n" + id);
        }
        long sum = 0;
        LongIterator keys = names.keys().iterator();
        while (keys.hasNext()) {
            sum += keys.next() >> 33;
        }
        assertEquals(780, sum);
        int count = 0;
        EntryIterator<String> entries = names.entries();
        while (entries.hasNext()) {
            entries.next();
            assertEquals("n" + (entries.key() >> 33), entries.value());
            count++;
        }
        assertEquals(40, count);
    }

    @Test
    void removalListenerHearsOfExplicitRemovalsOnlyWhenAskedTo() {
        List<String> removed = new ArrayList<String>();
        ObjectCache<Object, String> all = new MapBuilder().weakKeys()
                .setRemovalListener((MapBuilder.RemovalListener<Object, String>) entry -> removed.add(entry.getValue()), true).build();
        Map<Object, String> collectedOnly = new MapBuilder().initialCapacity(16).weakKeys()
                .setRemovalListener((MapBuilder.RemovalListener<Object, String>) entry -> removed.add(entry.getValue()), false).build();
        Object key = new Object();
        all.put(key, "explicit");
        all.remove(key);
        collectedOnly.put(key, "ignored");
        collectedOnly.remove(key);
        assertEquals(List.of("explicit"), removed);

        // weak keys are compared by identity
        all.put(new String("k"), "v");
        assertNull(all.get("k"));
    }

    @Test
    void setsKeepEachValueOnce() {
        ParameterTrackerBase tracker = new ParameterTracker();
        tracker.add(3);
        tracker.add(1);
        tracker.add(3);
        assertEquals(2, tracker.size());
        assertArrayEquals(new int[] {1, 3}, tracker.toArray());
        assertEquals(1, tracker.getIndexIterator().next());

        VmIdConsumer ids = new LongHashSet(new long[] {5, 5, 9});
        ids.accept(11);
        assertTrue(ids.contains(9));
        long[] all = ids.getIds();
        java.util.Arrays.sort(all);
        assertArrayEquals(new long[] {5, 9, 11}, all);
    }
}
