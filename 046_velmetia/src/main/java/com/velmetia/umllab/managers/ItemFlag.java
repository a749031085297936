/*
 * Enumerates five flags as EMF Enumerator literals, each with an int value, an upper-case name and
 * a lower-case literal, plus static lookups by literal, by name and by value. The values 1, 2, 4,
 * 8 and 16 are distinct powers of two, so one int can combine any of them as a bit set.
 */
package com.velmetia.umllab.managers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum ItemFlag implements Enumerator {
    ID(1, "ID", "id"),
    LOCATION(2, "LOCATION", "location"),
    NAME(4, "NAME", "name"),
    DESCRIPTION(8, "DESCRIPTION", "description"),
    FILTER(16, "FILTER", "filter");

    public static final int ID_VALUE = 1;

    public static final int LOCATION_VALUE = 2;

    public static final int NAME_VALUE = 4;

    public static final int DESCRIPTION_VALUE = 8;

    public static final int FILTER_VALUE = 16;

    /**
     * 31 = 1 + 2 + 4 + 8 + 16, the OR of every flag value; getByValue has no case for it.
     */
    public static final int ALL_VALUE = 31;

    private static final ItemFlag[] VALUES_ARRAY = new ItemFlag[] {
            ID,
            LOCATION,
            NAME,
            DESCRIPTION,
            FILTER
    };

    /**
     * Lists the constants in declaration order; add, set or remove on this list throw
     * UnsupportedOperationException.
     */
    public static final List<ItemFlag> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

    public static ItemFlag getByLiteral(String literal) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            ItemFlag result = VALUES_ARRAY[i];
            // Matches through toString, which returns the literal, so "name" finds NAME but "NAME"
            // does not; a null argument matches nothing and the method returns null.
            if (result.toString().equals(literal)) {
                return result;
            }
        }
        return null;
    }

    public static ItemFlag getByName(String name) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            ItemFlag result = VALUES_ARRAY[i];
            if (result.getName().equals(name)) {
                return result;
            }
        }
        return null;
    }

    public static ItemFlag getByValue(int value) {
        // Maps only single flag values: 4 gives NAME, while a combined mask such as 3 (ID with
        // LOCATION) or 31 falls through to null.
        switch (value) {
            case ID_VALUE: return ID;
            case LOCATION_VALUE: return LOCATION;
            case NAME_VALUE: return NAME;
            case DESCRIPTION_VALUE: return DESCRIPTION;
            case FILTER_VALUE: return FILTER;
        }
        return null;
    }

    private final int value;

    private final String name;

    private final String literal;

    private ItemFlag(int value, String name, String literal) {
        this.value = value;
        this.name = name;
        this.literal = literal;
    }

    @Override
    public int getValue() {
      return value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getLiteral() {
      return literal;
    }

    @Override
    public String toString() {
      return literal;
    }
}
