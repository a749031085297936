/*
 * Provides a range-limited view of a SortedTransformSet over a slice of a backing set. It takes
 * its source and property from the set it was built from and records a lower and an upper bound.
 * prepareAdd rejects null values, and values below the lower bound or at or above the upper bound,
 * before the superclass step. Narrowing keeps the bound it does not replace: prefix keeps the
 * lower bound, suffix keeps the upper bound, and range replaces both.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.SortedChain;

import java.util.Comparator;
import java.util.SortedSet;

@SuppressWarnings("unchecked")
final class SubSortedTransformSet<Source, Target>
    extends SortedTransformSet<Source, Target>
{
    private final SortedTransformSet<Source, Target> parent;
    private final Target lowerBound;
    private final Target upperBound;

    SubSortedTransformSet(
            SortedTransformSet<Source, Target> parent,
            SortedSet<Target> target, Target lowerBound, Target upperBound)
            throws NullPointerException
    {
        super(target, parent.getSource(), parent.property);
        this.parent = parent;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public SortedChain<Source, Target> prefix(Target toValue)
    {
        return new SubSortedTransformSet(
                parent,
                ((SortedSet<Target>) collection).headSet(toValue),
                lowerBound,
                toValue);
    }

    @Override
    public SortedChain<Source, Target> range(Target fromValue, Target toValue)
    {
        return new SubSortedTransformSet(
                parent,
                ((SortedSet<Target>) collection).subSet(fromValue, toValue),
                fromValue,
                toValue);
    }

    @Override
    public SortedChain<Source, Target> suffix(Target fromValue)
    {
        return new SubSortedTransformSet(
                parent,
                ((SortedSet<Target>) collection).tailSet(fromValue),
                fromValue,
                upperBound);
    }

    @Override
    protected Object prepareAdd(Target value)
    {
        // Rejecting null first makes it fail the same way under natural ordering and under a
        // comparator. Otherwise a comparator-ordered view could pass null on to the superclass.
        if (value == null) { throw new NullPointerException(); }
        if (!inRange(value)) { throw new IllegalArgumentException("argument not in range"); }
        return super.prepareAdd(value);
    }

    // A null bound means the view is open on that side
    private boolean inRange(Target key)
        throws ClassCastException
    {
        // The range is half-open: with bounds "b" and "d" under natural ordering, "b" and "c" pass
        // while "a" and "d" fail. Without a comparator, values must be Comparable or the cast
        // throws ClassCastException.
        Comparator<? super Target> comparator = ((SortedSet<Target>) collection).comparator();
        if (comparator == null)
        {
            if (lowerBound != null && ((Comparable<Target>) key).compareTo(lowerBound) < 0)
            { return false; }
            else if (upperBound != null && ((Comparable<Target>) key).compareTo(upperBound) >= 0)
            { return false; }
        }
        else if (lowerBound != null && comparator.compare(lowerBound, key) > 0)
        { return false; }
        else if (upperBound != null && comparator.compare(key, upperBound) >= 0)
        { return false; }
        return true;
    }

    /**
     * The casts are unchecked, so a value of the wrong type fails only later, during comparison in
     * the backing set or in inRange.
     */
    @Override
    public SortedSet tailSet(Object fromValue)
    { return suffix((Target) fromValue); }

    @Override
    public SortedSet headSet(Object toValue)
    { return prefix((Target) toValue); }

    @Override
    public SortedSet subSet(Object fromValue, Object toValue)
    { return range((Target) fromValue, (Target) toValue); }
}
