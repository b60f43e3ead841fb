package com.bradarix.client3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitedCollectionsTest {

    @Test
    public void queueDropsTheOldestPastItsLimit() {
        LimitedQueue<String> queue = new LimitedQueue<String>(2);
        queue.add("a");
        queue.add("b");
        queue.add("c");
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(queue));
        assertEquals(",b,c", queue.toStrings());
    }

    @Test
    public void mapDropsTheOldestAndKeepsARepeatedKeyOnce() {
        LimitedQueuedMap<Integer, String> map = new LimitedQueuedMap<Integer, String>(2);
        map.put(1, "one");
        map.put(2, "two");
        assertNull(map.put(1, "again"));
        assertEquals("one", map.get(1));
        map.put(3, "three");
        assertEquals(Arrays.asList(2, 3), new ArrayList<Integer>(map.keySet()));
    }
}
