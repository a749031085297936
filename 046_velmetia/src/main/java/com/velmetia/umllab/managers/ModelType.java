/*
 * Enumerates four model kinds as EMF Enumerator literals, each with an int value, an upper-case
 * name and a lower-case literal, offers lookups by literal, by name and by value, and maps each
 * kind to a namespace string through getNamespace.
 */
package com.velmetia.umllab.managers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum ModelType implements Enumerator {
    MODEL(0, "MODEL", "model"), PROFILE(1, "PROFILE", "profile"), ECORE(2, "ECORE", "ecore"),
    DIAGRAM(3, "DIAGRAM", "diagram");
    /**
     * Values run 0 to 3 in declaration order, so each equals its constant's ordinal().
     */
    public static final int MODEL_VALUE = 0;

    public static final int PROFILE_VALUE = 1;

    public static final int ECORE_VALUE = 2;

    public static final int DIAGRAM_VALUE = 3;

    private static final ModelType[] VALUES_ARRAY = new ModelType[] {
            MODEL,
            PROFILE,
            ECORE,
            DIAGRAM
    };
    public static final List<ModelType> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

    public static ModelType getByLiteral(String literal) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            ModelType result = VALUES_ARRAY[i];
            // Compares against toString, which returns the literal, so "ecore" finds ECORE but
            // "ECORE" returns null.
            if (result.toString().equals(literal)) {
                return result;
            }
        }
        return null;
    }

    public static ModelType getByName(String name) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            ModelType result = VALUES_ARRAY[i];
            if (result.getName().equals(name)) {
                return result;
            }
        }
        return null;
    }

    public static ModelType getByValue(int value) {
        // Values outside 0 to 3, such as -1 or 4, fall through to null.
        switch (value) {
            case MODEL_VALUE: return MODEL;
            case PROFILE_VALUE: return PROFILE;
            case ECORE_VALUE: return ECORE;
            case DIAGRAM_VALUE: return DIAGRAM;
        }
        return null;
    }

    public static String getNamespace(ModelType type) {
        // MODEL and PROFILE share one namespace. A null type throws NullPointerException at the
        // switch, and every current constant has its own case, so "*" is returned only for a
        // constant that has no case here.
        switch (type) {
        case MODEL:
        case PROFILE:
            return "org.eclipse.uml2.uml";

        case ECORE:
            return "org.eclipse.emf.ecore";

        case DIAGRAM:
            return "com.velmetia.umllab.diagram";
        }
        return "*";
    }

    private final int value;

    private final String name;

    private final String literal;

    private ModelType(int value, String name, String literal) {
        this.value = value;
        this.name = name;
        this.literal = literal;
    }

    public int getValue() {
      return value;
    }

    public String getName() {
      return name;
    }

    public String getLiteral() {
      return literal;
    }

    @Override
    public String toString() {
      return literal;
    }
}
