/*
 * Gives an ObservableSet backed by a SortedSet (a TreeSet unless one is supplied) the operations
 * of a sorted set. comparator, first and last read the backing set directly. Range requests return
 * SubSortedTransformSet views that wrap the backing set's headSet, subSet or tailSet along with
 * the bounds, with null marking an open side. The java.util headSet, subSet and tailSet methods
 * route to prefix, range and suffix.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.SortedChain;
import com.velmetia.binding.property.Property;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

@SuppressWarnings("unchecked")
public class SortedTransformSet<Source, Target> extends ObservableSet<Source, Target>
    implements SortedChain<Source, Target>
{
    public SortedTransformSet(Source source, Property<Source, Target> target)
        throws NullPointerException
    { this(new TreeSet<Target>(), source, target); }

    public SortedTransformSet(SortedSet<Target> target, Source source, Property<Source, Target> transform)
        throws NullPointerException
    { super(target, source, transform); }

    /**
     * The lower bound is passed as null, so the view's range check applies only the exclusive
     * upper bound toValue.
     */
    @Override
    public SortedChain<Source, Target> prefix(Target toValue)
    {
        return new SubSortedTransformSet(
            this,
            ((SortedSet<Target>) collection).headSet(toValue),
            null,
            toValue);
    }

    @Override
    public SortedChain<Source, Target> range(Target fromValue, Target toValue)
    {
        return new SubSortedTransformSet(
            this,
            ((SortedSet<Target>) collection).subSet(fromValue, toValue),
            fromValue,
            toValue);
    }

    @Override
    public SortedChain<Source, Target> suffix(Target fromValue)
    {
        return new SubSortedTransformSet(
            this,
            ((SortedSet<Target>) collection).tailSet(fromValue),
            fromValue,
            null);
    }

    @Override
    public Comparator<? super Target> comparator()
    { return ((SortedSet<Target>) collection).comparator(); }

    /**
     * With an empty backing set this throws NoSuchElementException, following the SortedSet
     * contract; last behaves the same.
     */
    @Override
    public Target first()
    { return ((SortedSet<Target>) collection).first(); }

    @Override
    public Target last()
    { return ((SortedSet<Target>) collection).last(); }

    /**
     * The casts are unchecked, so a value of the wrong type fails later, when the backing set
     * compares it.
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
