package com.velmetia.obf.settings;

/**
 * Provides access for system properties or environment variables.
 */
public class SystemSettings {

    public static final String ON_EXIT_BEHAVIOR_PROPERTY = "ixveza.floating.on.exit.behavior";

    /**
     * Returns configured property or environment variable for given key.
     *
     * @param propertyOrEnvKey The property or environment variable key.
     * @return The configured value or null.
     */
    public static String getPropertyOrEnv(String propertyOrEnvKey) {
        String val = System.getProperty(propertyOrEnvKey);
        if (val != null) return val;
        val = System.getenv(propertyOrEnvKey);
        if (val != null) return val;
        return null;
    }

}
