package com.velmetia.obf.observable;

import com.velmetia.obf.link.SortedLinkSet;

import java.util.Comparator;
import java.util.SortedSet;

/**
 * A range view of a {@link SortedBeanSet source container}. Adding
 * {@code null} throws a {@link NullPointerException}, adding an element
 * outside of the range throws an {@link IllegalArgumentException}.
 *
 * @param <Source> the type of object on which this container depends
 * @param <Target> the type of target objects contained by this container
 * @see com.velmetia.obf.link.SortedLinkSet
 * @see SortedBeanSet
 **/
final class SubSet<Source, Target>
    extends SortedBeanSet<Source, Target>
{
    /**
     * The set from which this view was created.
     **/
    private final SortedBeanSet<Source,Target> parent;
    /**
     * The lower bound, inclusive, or {@code null} if unbounded.
     **/
    private final Target lower;
    /**
     * The upper bound, exclusive, or {@code null} if unbounded.
     **/
    private final Target upper;

    /**
     * Creates a range view of the specified parent container.
     *
     * @param parent   the set from which this view is created
     * @param delegate the range of the backing set covered by this view
     * @param lower    the inclusive lower bound of the range managed by this set
     * @param upper    the exclusive upper bound of the range managed by this set
     **/
    SubSet( final SortedBeanSet<Source,Target> parent,
                final SortedSet<Target> delegate,
                final Target lower,
                final Target upper )
        throws NullPointerException
    {
        // The argument order differs from SubMap: the backing range comes before the bounds.
        super( delegate, parent.getSource(), parent.context );
        this.parent = parent;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Returns a live view of this container containing all elements which
     * fall before the specified element.
     *
     * @param to the exclusive upper bound of the view
     **/
    public SortedLinkSet<Source, Target> headSetView( final Target to )
    {
        // This view's lower bound carries over. null for either bound means that end is open.
        return new SubSet<>(
            this.parent,
            ( (SortedSet<Target>) this.delegate ).headSet(to),
            this.lower, to
        );
    }

    /**
     * Returns a live view of this container containing all elements from
     * {@code from} up to but excluding {@code to}.
     *
     * @param from the inclusive lower bound of the view
     * @param to the exclusive upper bound of the view
     **/
    public SortedLinkSet<Source, Target> subSetView( final Target from,
                                                     final Target to )
    {
        // from and to replace both bounds. The new view records this view's parent.
        return new SubSet<>(
            this.parent,
            ( (SortedSet<Target>) this.delegate ).subSet( from, to ),
            from, to
        );
    }

    /**
     * Returns a live view of this container containing all elements from
     * the specified element onwards.
     *
     * @param from the inclusive lower bound of the view
     **/
    public SortedLinkSet<Source, Target> tailSetView( final Target from )
    {
        // This view's upper bound carries over; only the lower bound changes.
        return new SubSet<>(
            this.parent,
            ( (SortedSet<Target>) this.delegate ).tailSet( from ),
            from, this.upper
        );
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException if {@code target} is {@code null}
     * @throws IllegalArgumentException if {@code target} is outside the range
     *                                  of this view
     **/
    protected Object prepareAdd( final Target target)
    {
        // null is tested first because it is the open-bound marker and would otherwise reach
        // compareTo or the comparator. This rejects it whatever the ordering.
        if ( null == target ) {
            throw new NullPointerException();
        }
        // The check comes before super.prepareAdd, so an out-of-range element raises no event.
        if ( !( this.inRange( target ) ) ) {
            throw new IllegalArgumentException( "argument not in range" );
        }
        return super.prepareAdd( target );
    }

    /**
     * Convenience method that determines whether or not the specified element
     * falls in the range specified by this set's parameters.
     *
     * @param element an object to test
     * @return {@code true} if {@code element} falls in the range encompassed
     *         by this set's range.
     * @throws ClassCastException if the specified parameter cannot be compared
     *                            to the bounds
     **/
    @SuppressWarnings( "unchecked" )
    private boolean inRange( final Target element )
        throws ClassCastException
    {
        final Comparator comparator =
            ( (SortedSet<Target>) this.delegate ).comparator();

        // The lower bound is inclusive and the upper exclusive. With bounds "b" and "d" in natural
        // String order, "b" and "c" pass and "d" does not. Without a comparator the element must
        // be Comparable, or the cast throws ClassCastException.
        return ( null == comparator ) ?
            ( null == this.lower
                || 0 <= ( (Comparable) element ).compareTo( this.lower ) )
            && ( null == this.upper
                || 0 > ( (Comparable) element ).compareTo( this.upper ) ) :
            ( null == this.lower
                || 0 >= comparator.compare( this.lower, element ) )
            && ( null == this.upper
                || 0 > comparator.compare( element, this.upper ) );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkSet<Source, Target> subSet( final Object from, final Object to )
    {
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
