/*
 * Keeps an insertion-ordered set capped at a fixed size, where each add evicts the
 * earliest-inserted elements until the size is back within the limit.
 */
package com.bradarix.client3.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class LimitedQueue<E> extends LinkedHashSet<E> {

    private static final long serialVersionUID = -5765423623179144523L;
    private int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E o) {
        // Re-adding an element that is already present keeps its old position, so it is still
        // first to be evicted; add returns true either way.
        super.add(o);
        while (size() > limit) {
            Iterator<E> itr = super.iterator();
            if ( itr.hasNext() ) {
                super.remove(itr.next());
            }
        }
        return true;
    }

    public String toStrings( ) {
        String values = "";
        Iterator<E> itr = super.iterator();
        while ( itr.hasNext() ) {
            // Every element gets a leading comma, so a set holding a then b yields ",a,b".
            values += "," + (String) itr.next();
        }
        return values;
    }

}
