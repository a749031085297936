package com.velmetia.obf.cache2;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.reporting.ErrorReporter;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * The {@code NodeSet} holds a finite set of Expressible objects
 */
public class NodeSet extends BaseSetContainer {

    /**
     * Stays null until the first non-null item is added; every reader treats null as an empty
     * collection.
     */
    private FHashSet items;

    public NodeSet(ErrorReporter context) {
        super(context);
    }

    /**
     * Add a new item to the collection
     *
     * @param next the newly added element
     * @return true if successful
     */
    public boolean addItem(Expressible next) {
        boolean result = false;

        // A null item is ignored and reported as false, so it never creates the set.
        if (next != null) {
            if (items == null) {
                items = new FHashSet();
            }

            // The set's add result is passed on, so adding an item already present reports false.
            result = items.add(next);
        }

        return result;
    }

    /**
     * Remove an item from the collection
     *
     * @param next the item to remove
     * @return true if successful
     */
    public boolean removeItem(Expressible next) {
        boolean result = false;

        if (items != null && next != null) {
            result = items.remove(next);
        }

        return result;
    }

    /**
     * Removes all items from the collection.
     */
    public void clearItems() {
        // Clearing keeps the set instance, so later adds reuse it and the count drops to 0.
        if (items != null && items.size() > 0) {
            items.clear();
        }
    }

    /**
     * @return true if the item collection contains an Expressible
     */
    public boolean containsItem(Expressible next) {
        boolean result = false;

        if (items != null && next != null) {
            if (items.contains(next)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @return an Iterator iterating the items contained in the set.
     */
    public Iterator iterateItems() {
        return items == null ? FEmptyIterator.get() : items.iterator();
    }

    /**
     * @return number of items in the set
     */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Removes all items from the set.
     */
    public void reset() {
        // Only the items are cleared; the inherited template set is left as it is.
        clearItems();
    }
}
