package com.velmetia.binding.api;

import com.velmetia.multimap.Multimap;

import java.util.Collection;
import java.util.Map;

/**
 * Relation held as a multimap; each link is one key/value entry.
 *
 * @param <Source> Owner of the relation
 * @param <Key>    Key Type
 * @param <Target> Values stored
 * @param <C>      Collection of the values of one key
 */
public interface MultiValueOwner<Source, Key, Target, C extends Collection<Target>>
        extends Relation<Source, Map.Entry<Key, Target>, Target>, Multimap<Key, Target, C> {
}
