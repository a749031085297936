package com.velmetia.obf.expand;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velmetia.obf.calls.CallSite;

/**
 * Abstract super-class for Outlet-Targets.
 */
public abstract class OutletTarget<T> {
    private final CallSite owner;
    /**
     * A set, so adding the same call site twice keeps one entry, in insertion order.
     */
    private final Set<CallSite> dependents;

    public OutletTarget(CallSite owner) {
        this.owner = owner;
        this.dependents = new LinkedHashSet<CallSite>();
    }

    /**
     * Subclasses decide what evaluation yields, such as a built outlet body or the next file
     * output.
     */
    public abstract T evaluate();

    public CallSite getOwner() {
        return this.owner;
    }

    public void addDependent(CallSite dependent) {
        this.dependents.add(dependent);
    }
}
