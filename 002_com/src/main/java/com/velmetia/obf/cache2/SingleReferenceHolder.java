package com.velmetia.obf.cache2;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * This container holds a single selected {@link Template} element.
 */
public class SingleReferenceHolder extends BaseSetContainer {

    /**
     * The selected element
     */
    private Template selected;

    public SingleReferenceHolder(ErrorReporter reporter) {
        super(reporter);
    }

    /**
     * Sets the selected element.
     *
     * @return true if the selection changed
     */
    public boolean setSelected(Template value) {
        boolean result = false;

        // Compares by identity: an equal but distinct template counts as a change, the same
        // instance does not.
        if (selected != value) {
            selected = value;
            result = true;
        }

        return result;
    }

    /**
     * @return the current selected {@link Template} if any or null.
     */
    public Template getSelected() {
        return selected;
    }

    /**
     * Clears the selection; the change flag from setSelected is discarded.
     */
    public void reset() {
        setSelected(null);
    }

}
