package com.velmetia.binding.property;

import com.velmetia.binding.api.PropertyCell;

/**
 * Change handler that obtains the cells from a cell property
 */
public class WrappedProperty<Target, Value> extends CellLink<Target, Value> {

    private final CellProperty<Target, Value> property;

    public WrappedProperty(CellProperty<Target, Value> property) {
        this.property = property;
    }

    @Override
    protected PropertyCell<Target, ?, Value> cellOf(Target object, String prop) {
        // prop is ignored; the cell always comes from the wrapped property for the given object.
        return property.getCell(object);
    }

}
