/*
 * Base for outlet targets: holds the owning template and an insertion-ordered, duplicate-free set
 * of dependent templates, and leaves evaluate() to subclasses.
 */
package com.velmetia.obf.expand;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velmetia.obf.ast.Template;

/**
 * Abstract super-class for Outlet-Targets.
 */
public abstract class OutletTarget<T> {
    private final Template owner;
    private final Set<Template> dependents;

    public OutletTarget(Template owner) {
        this.owner = owner;
        this.dependents = new LinkedHashSet<Template>();
    }

    public abstract T evaluate();

    public Template getOwner() {
        return this.owner;
    }

    public void addDependent(Template dependent) {
        this.dependents.add(dependent);
    }
}
