/*
 * Walks a list forward one item at a time and returns null once the end is reached. It also
 * reports how many batches of a caller-set step size remain after the current position.
 */
package com.velmetia.command;

import java.util.List;

public class ListCursor<T> {

    private int position;

    private final List<T> items;

    private int step;

    public ListCursor(List<T> items) {
        this.items = items;
    }

    public int getStep() {
        return this.step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public List<T> getItems() {
        return this.items;
    }

    public synchronized boolean hasNext() {
        if (this.position < this.items.size()) {
            return true;
        }
        return false;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Holds the cursor's lock across both the bounds check and the advance, so two threads calling
     * next never get the same item; the inner hasNext call re-enters the same lock.
     */
    public synchronized T next() {
        if (hasNext()) {
            T ret = this.items.get(this.position);
            this.position++;
            return ret;
        } else {
            return null;
        }

    }

    // number of step-sized batches left after the current position
    public int getRemainingBatches() {
        // For example, 10 items at position 3 with step 4 give ceil(7 / 4.0) = 2. The double
        // division keeps the partial last batch from being truncated away.
        return (int) Math.ceil((double) (this.items.size() - this.position) / this.step);
    }
}
