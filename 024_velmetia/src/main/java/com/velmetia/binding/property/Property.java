/*
 * Describes a named property from source to target objects: its forward and reverse change
 * handlers, its filter, and one source's relation.
 */
package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.api.Relation;
import com.velmetia.obf.changes.Adapter;

public interface Property<Source, Target> {

    String getPropertyName();

    Binder<Source, Target> getLink();

    Binder<Target, Source> getReverseLink();

    Adapter<? super Source> getFilter();

    Relation<Source, ?, Target> getBinding(Source source);

}
