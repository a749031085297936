package com.velmetia.binding.property;

/**
 * @param <Source> container object
 * @param <Target> values stored
 */
public interface BidirectionalProperty<Source, Target> extends Property<Source, Target> {

    /**
     * Type parameters are swapped: the reverse property is held by Target objects.
     */
    Property<Target, Source> getReverseProperty();

}
