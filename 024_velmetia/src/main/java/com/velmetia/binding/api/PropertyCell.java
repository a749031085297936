package com.velmetia.binding.api;

/**
 * Write side of a relation, used by the change handlers of the property. assignValue and
 * removeAndNotify change the cell and notify listeners without asking for vetoes;
 * requestChange and requestRemoval only ask for vetoes and change nothing.
 *
 * @param <Source> Owner of the cell
 * @param <Link>   Form a target is attached by
 * @param <Target> Values held
 */
public interface PropertyCell<Source, Link, Target> extends Relation<Source, Link, Target> {
    void assignValue(Target value);

    void removeAndNotify(Target value);

    void requestChange(Target value);

    void requestRemoval(Target value);
}
