package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.link.SortedLinkSet;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A sorted set of target objects depending on a source object and bound
 * through a {@link Bindable}.
 * <p/>
 * The range views returned by this set are {@link SubSet} instances which
 * reject elements outside of their range.
 *
 * @param <Source> the type of object on which this container depends
 * @param <Target> the type of target objects contained by this container
 * @see SortedBeanMap
 **/
public class SortedBeanSet<Source, Target>
    extends ObservableSet<Source, Target>
    implements SortedLinkSet<Source, Target>
{
    /**
     * Creates an empty set using the natural ordering of its elements.
     *
     * @param source  the bean on which this container depends
     * @param binding the property that governs arrangement of elements in
     *                this container
     **/
    public SortedBeanSet( final Source source,
                          final Bindable<Source, Target> binding )
        throws NullPointerException
    {
        // The TreeSet uses natural ordering, so elements must be Comparable. comparator() then
        // returns null, which SubSet.inRange treats as natural ordering.
        this( new TreeSet<Target>(), source, binding );
    }

    /**
     * Creates a {@link SortedBeanSet} depending on the specified object and
     * backed by the specified sorted set.
     *
     * @param backing    the set backing this container, which also determines
     *                   the ordering of its elements
     * @param source     the bean on which this container depends
     * @param elementKey the property used to arrange the elements in this
     *                   container
     **/
    public SortedBeanSet( final SortedSet<Target> backing,
                          final Source source,
                          final Bindable<Source, Target> elementKey )
        throws NullPointerException
    {
        super( backing, source, elementKey );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> headSetView( final Target to )
    {
        // null is SubSet's marker for an open bound, so null cannot itself serve as a bound. Here
        // it leaves the lower end open.
        return new SubSet<>(
            this,
            ( (SortedSet<Target>) this.delegate ).headSet(to),
            null, to
        );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> subSetView( final Target from,
                                                     final Target to )
    {
        // from must not be greater than to, or the backing set throws IllegalArgumentException.
        return new SubSet<>(
            this,
            ( (SortedSet<Target>) this.delegate ).subSet( from, to ),
            from,
            to
        );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> tailSetView( final Target from )
    {
        // Passing null leaves the upper end of the range open.
        return new SubSet<>(
            this,
            ( (SortedSet<Target>) this.delegate ).tailSet( from ),
            from,
            null
        );
    }

    /**
     * {@inheritDoc}
     **/
    public Comparator<? super Target> comparator()
    {
        return ( (SortedSet<Target>) this.delegate ).comparator();
    }

    /**
     * {@inheritDoc}
     **/
    public Target first()
    {
        // The call is delegated unchanged, so an empty set throws NoSuchElementException.
        return ( (SortedSet<Target>) this.delegate ).first();
    }

    /**
     * {@inheritDoc}
     **/
    public Target last()
    {
        return ( (SortedSet<Target>) this.delegate ).last();
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> subSet( final Object from,
                                     final Object to )
    {
        // The untyped arguments are cast unchecked. An element of the wrong type fails later, with
        // a ClassCastException, when it is compared.
        return this.subSetView( (Target) from, (Target) to );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> headSet( final Object to )
    {
        return this.headSetView( (Target) to );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> tailSet( final Object from )
    {
        return this.tailSetView( (Target) from );
    }
}
