/*
 * Keeps a process-wide registry of listeners, each with the set of property names it cares about,
 * and sends each change to the listeners whose set holds the changed name. Registering, removing
 * and matching all hold the class lock, but the callbacks run after the lock is released.
 */
package com.ralvadex.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PropertyUtil {

    /**
     * Weak keys let a registered listener be garbage-collected without a call to remove, and its
     * entry then disappears.
     */
    private static Map<PropertyChangeListener, Set<String>> listeners = new WeakHashMap<>();

    /**
     * Repeated calls for the same listener add names to its existing set. A call with no names
     * registers nothing.
     */
    public static synchronized void register( final PropertyChangeListener listener, final String... properties ) {
        if ( properties.length <= 0 )
            return;
        Set<String> keys = listeners.get( listener );
        if ( keys == null ) {
            keys = new HashSet<>();
            listeners.put( listener, keys );
        }
        Collections.addAll( keys, properties );
    }

    public static synchronized void remove( final PropertyChangeListener listener ) {
        listeners.remove( listener );
    }


    public static void propertyChanged( final String field, final Object newValue ) {
        Log.d( LogUtil.getTag(), "Property changed: " + field + " => " + newValue );
        // Matches are copied under the lock and notified outside it, so a listener may register or
        // remove during its callback. An exception from one listener is printed and the rest are
        // still called.
        final List<PropertyChangeListener> targets = new ArrayList<>();
        synchronized ( PropertyUtil.class ) {
            for ( final Map.Entry<PropertyChangeListener, Set<String>> entry : listeners.entrySet() ) {
                if ( entry.getValue().contains( field ) )
                    targets.add( entry.getKey() );
            }
        }
        for ( final PropertyChangeListener listener : targets ) {
            try {
                listener.propertyChanged( field, newValue );
            }
            catch ( final Exception ig ) {
                ig.printStackTrace();
            }
        }
    }
}
