package com.velmetia.lookup;

import java.util.Collection;

/**
 * A source for class names.
 */
public interface ClassNameSource
{
    /**
     * ClassPathScanner returns a read-only view that grows while scanning runs.
     */
    Collection<String> getClassNames();
}
