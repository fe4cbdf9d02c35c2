/*
 * Wraps each key in an IdentityKey, a weak reference hashed by identity, and keeps it in a
 * HashMap. Keys stored by put are registered with the reference queue. Each operation first purges
 * the entries whose keys the collector has enqueued, so entries of collected keys disappear on the
 * next call.
 */
package com.lanvotro.common.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares its keys by identity and holds them weakly: an entry
 * goes once its key is garbage collected.
 */
public class WeakIdentityHashMap extends AbstractMap {
    private final Map map = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();

    public Object get(Object key) {
        purge();
        // The lookup key is given no queue, so it is never enqueued; it matches a stored key that
        // refers to the same object.
        return map.get(new IdentityKey(key, null));
    }

    public Object put(Object key, Object value) {
        purge();
        return map.put(new IdentityKey(key, queue), value);
    }

    public Object remove(Object key) {
        purge();
        return map.remove(new IdentityKey(key, null));
    }

    public Set entrySet() {
        purge();
        Set entries = new HashSet();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = ((IdentityKey) entry.getKey()).get();
            // A key that has been collected but not yet enqueued is skipped.
            if (key != null) {
                entries.add(new SimpleEntry(key, entry.getValue()));
            }
        }
        return entries;
    }

    private void purge() {
        Object key;
        // The queue returns the very IdentityKey objects that were stored. The this == other test
        // in equals lets the map find them even though their referent is gone.
        while ((key = queue.poll()) != null) {
            map.remove(key);
        }
    }

    private static class IdentityKey extends WeakReference {
        private final int hash;

        IdentityKey(Object key, ReferenceQueue queue) {
            super(key, queue);
            // The hash is taken now so that it stays the same after the referent is collected.
            hash = System.identityHashCode(key);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof IdentityKey && get() != null && get() == ((IdentityKey) other).get();
        }
    }
}
