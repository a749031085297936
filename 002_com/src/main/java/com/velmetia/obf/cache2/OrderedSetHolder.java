package com.velmetia.obf.cache2;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This container holds its own ordered set of {@link Template} elements.
 */
public class OrderedSetHolder extends BaseSetContainer {

    /**
     * The managed Set
     */
    private final Set<Template> elementSet2;

    /**
     * Builds a second ordered set; getElements returns this one, so the set made by the base
     * constructor is not reached through getElements here.
     */
    public OrderedSetHolder(ErrorReporter reporter) {
        super(reporter);
        this.elementSet2 = new LinkedHashSet<Template>();
    }

    /**
     * Gets hold of the element set that is obtained at construction time.
     *
     * @return The modifiable {@link Set} of {@link Template}
     */
    @Override
    public Set<Template> getElements() {
        return elementSet2;
    }

}
