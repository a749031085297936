package com.velmetia.obf.cache2;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.visitor.Visitable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This container holds an ordered set of {@link Template} elements together with
 * the {@link ErrorReporter} it was created for.
 */
public class BaseSetContainer implements Visitable {

    /**
     * The managed Set
     */
    private final Set<Template> elementSet;

    private final ErrorReporter context;

    /**
     * The reporter is stored as given, with no null check, and getContext returns it unchanged.
     */
    public BaseSetContainer(ErrorReporter reporter) {
        context = reporter;
        // A LinkedHashSet keeps templates in insertion order and drops equal duplicates.
        this.elementSet = new LinkedHashSet<Template>();
    }

    /**
     * Gets hold of the element set that is obtained at construction time.
     * 
     * @return The modifiable {@link Set} of {@link Template}
     */
    public Set<Template> getElements() {
        return elementSet;
    }

    /**
     * @return the reporter given at construction time
     */
    public ErrorReporter getContext() {
        return context;
    }
}
