package com.velmetia.obf.navigator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.uml2.uml.NamedElement;

/**
 * A viewer sorter for model element names.
 */
public class NamedElementSorter extends ViewerSorter {

    /**
     * Initializes me.
     */
    public NamedElementSorter() {
        super();
    }

    /*
     * Named elements sort before all other elements.
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Named elements sort before all other elements. Two named elements compare by nameOf, so
        // subclasses change the ordering only by overriding nameOf. Two unnamed elements use the
        // default comparison.
        if (e1 instanceof NamedElement) {
            if (e2 instanceof NamedElement) {
                return super.compare(viewer, nameOf((NamedElement) e1), nameOf((NamedElement) e2));
            } else {
                return -1;
            }
        } else if (e2 instanceof NamedElement) {
            return 1;
        } else {
            return super.compare(viewer, e1, e2);
        }
    }

    /**
     * Get the name of a {@code namedElement} for sorting purposes.
     *
     * @param namedElement a named element to get the name of
     * @return its name for sorting
     */
    protected String nameOf(NamedElement namedElement) {
        return namedElement.getName();
    }

}
