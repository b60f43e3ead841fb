/*
 * Keeps an insertion-ordered map capped at a fixed number of entries, where the first value stored
 * under a key is kept. put on an existing key leaves it unchanged, while a new key may push out
 * the oldest entries. getKeySet and getValueSet return unordered HashSet copies, holding the keys
 * as toString text and the values cast to String.
 */
package com.bradarix.client3.util;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LimitedQueuedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 3022626661346986304L;
    private int limit;

    public LimitedQueuedMap(int limit) {
        this.limit = limit;
    }

    @Override
    public V put(K key, V value) {
        // For a key already present, the stored value stays and put returns null; for a new key,
        // it returns the given value. With a limit of 2, putting a, b and c leaves only b and c.
        if (containsKey(key)) {
            Log.d("audit", "saved already");
            value = null;
        } else {
            Log.d("audit", "not saved " + key);
            super.put(key, value);
            while (size() > limit) {
                // drop the oldest entries first
                Iterator<K> itr = keySet().iterator();
                if (itr.hasNext()) {
                    remove(itr.next());
                }
            }
        }

        return value;
    }

    public Set<String> getKeySet() {
        Set<String> keySet = new HashSet<String>();
        Iterator<Map.Entry<K, V>> itr = entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<K, V> entry = itr.next();
            keySet.add(entry.getKey().toString());
        }
        return keySet;
    }

    public Set<String> getValueSet() {
        Set<String> valueSet = new HashSet<String>();
        Iterator<Map.Entry<K, V>> itr = entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<K, V> entry = itr.next();
            // Equal values collapse into a single element of the result.
            valueSet.add((String) entry.getValue());
        }
        return valueSet;
    }

}
