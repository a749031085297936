/*
 * Declares one source object's values for a property, seen both as targets and as links, where the
 * link type may be the target itself, an indexed entry or a map entry, depending on the
 * sub-interface.
 */
package com.velmetia.binding.api;

import com.velmetia.binding.property.Property;

import java.util.Iterator;

public interface Relation<Source, Link, Target> extends Iterable<Target> {

    Property<Source, Target> getProperty();

    String getPropertyName();

    Source getSource();

    boolean containsLink(Link link);

    boolean containsTarget(Target target);

    @Override
    Iterator<Target> iterator();

    /**
     * Iterates the links rather than the targets, so index or key information stays attached to
     * each value.
     */
    Iterator<Link> linkIterator();

    int targetCount();

    Link attach(Link associated)
            throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

    Link detach(Link associated)
            throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

    Target getTarget(Link associated);

}
