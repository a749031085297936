package com.velmetia.binding.api;

import com.velmetia.multimap.KeyedMap;

import java.util.Map;
import java.util.Set;

/**
 * Handle bound values mapped by key
 *
 * @param <Source> Origin object type
 * @param <Key>    Key Type
 * @param <Target> Values stored
 */
public interface Lookup<Source, Key, Target> extends Relation<Source, Map.Entry<Key, Target>, Target>, Map<Key, Target> {

    Target combine(Key key1, Key key2);


    /**
     * An Index is also a KeyedMap; its links stay Map.Entry pairs of key and target.
     */
    public static interface Index<Source, Key, Target>
            extends Lookup<Source, Key, Target>, KeyedMap<Key, Target> {

        /**
         * Narrowed to a Set here, so the values view holds each target at most once.
         */
        @Override
        Set<Target> values();

    }

}
