package com.velmetia.obf.settings;

/**
 * Behavior which can be selected for what happens to a license on exit.
 */
public enum ExitBehavior {

    KEEP("Yes", 2), RETURN("No", 1), ASK("Prompt always", 0);

    private final Byte persistedValue;

    private final String label;

    private ExitBehavior(String label, int persistedValue) {
        this.persistedValue = (byte) persistedValue;
        this.label = label;
    }

    /**
     * Creates an exit behavior from configured system property or environment variable.
     */
    public static ExitBehavior fromSystemProperty() {
        String property = SystemSettings.getPropertyOrEnv(SystemSettings.ON_EXIT_BEHAVIOR_PROPERTY);
        if (property == null) return null;
        try {
            property = property.toUpperCase();
            return valueOf(property);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Unsupport system property or environment variable configured for "
                            + SystemSettings.ON_EXIT_BEHAVIOR_PROPERTY + ": " + property, e);
        }
    }

    /**
     * Restores persisted value of an exit behaviour.
     *
     * @param persistedValue The persisted value.
     */
    public static ExitBehavior fromPersistedValue(Byte persistedValue) {
        if (KEEP.getPersistedValue().equals(persistedValue)) return KEEP;
        if (RETURN.getPersistedValue().equals(persistedValue)) return RETURN;
        if (ASK.getPersistedValue().equals(persistedValue)) return ASK;
        throw new IllegalStateException("Unknown value persisted: " + persistedValue);
    }

    /**
     * Restores an exit behaviour from its label.
     *
     * @param label The label.
     */
    public static ExitBehavior fromLabel(String label) {
        if (KEEP.getLabel().equals(label)) return KEEP;
        if (RETURN.getLabel().equals(label)) return RETURN;
        if (ASK.getLabel().equals(label)) return ASK;
        throw new IllegalStateException("Unknown value selected: " + label);
    }

    public Byte getPersistedValue() {
        return persistedValue;
    }

    public String getLabel() {
        return label;
    }

}
