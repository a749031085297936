/*
 * Reimplements BitSet range and scanning methods as per-bit loops over get, set and clear.
 */
package com.velmetia.labeling;

import java.util.BitSet;

/**
 * A helper class implementing some of the BitSet ranged functions explicitly
 */
class RangeBitSet extends BitSet {

    public RangeBitSet() {
        super();
    }

    public RangeBitSet(int i) {
        super(i);
    }

    /**
     * Scans only up to size() and returns -1 when no set bit follows i.
     */
    public int nextSetBit(int i) {
        int max = size();
        for (int n = i; n < max; n++) {
            if (get(n)) return n;
        }
        return -1;
    }

    public int cardinality() {
        int c = 0;
        int max = size();
        for (int i = 0; i < max; i++) {
            if (get(i)) c++;
        }
        return c;
    }

    /**
     * An empty or reversed range changes nothing because the loop never runs.
     */
    public void clear(int i, int i1) {
        for (int n = i; n < i1; n++) {
            clear(n);
        }
    }

    public void set(int i, int i1) {
        for (int n = i; n < i1; n++) {
            set(n);
        }
    }

}
