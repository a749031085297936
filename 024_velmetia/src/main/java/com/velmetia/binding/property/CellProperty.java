package com.velmetia.binding.property;

import com.velmetia.binding.api.PropertyCell;

/**
 * A property whose values for a source object are held in a cell.
 *
 * @param <Source> Type of host object
 * @param <Target> Type of target object
 */
public interface CellProperty<Source, Target> extends Property<Source, Target> {

    /**
     * Returns the cell holding this property's values for the given source.
     */
    PropertyCell<Source, ?, Target> getCell(Source source);

}
