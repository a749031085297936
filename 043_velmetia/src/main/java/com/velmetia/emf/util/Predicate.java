/*
 * Defines a one-method matching test and three combinators that build compound tests from other
 * predicates: any-of, all-of and negation. Each combinator holds its operands and evaluates them
 * in matches, in array order.
 */
package com.velmetia.emf.util;

/**
 * A simple predicate interface.
 * 
 */
public interface Predicate<T> {

	/**
	 * Tests if an object matches this predicate.
	 * 
	 * @param object
	 *            an object to be matched
	 * @return whether the object matched
	 */
	boolean matches(T object);

	public class OrPredicate<T> implements Predicate<T> {
		private final Predicate<? super T>[] predicates;

		@SuppressWarnings("unchecked")
		public OrPredicate(Predicate<? super T> predicate1,
				Predicate<? super T> predicate2) {
			predicates = new Predicate[] { predicate1, predicate2 };
		}

		/**
		 * The varargs array is copied, so later writes to the caller's array do not change this
		 * predicate. A call with exactly two arguments resolves to the two-argument constructor
		 * instead.
		 */
		@SuppressWarnings("unchecked")
		public OrPredicate(Predicate<? super T>... predicates) {
			Predicate<? super T>[] copy = new Predicate[predicates.length];
			System.arraycopy(predicates, 0, copy, 0, predicates.length);
			this.predicates = copy;
		}

		@Override
		public boolean matches(T object) {
			// Stops at the first operand that matches; with no operands the result is false.
			for (Predicate<? super T> predicate : predicates) {
				if (predicate.matches(object)) {
					return true;
				}
			}
			return false;
		}
	}

	public class AndPredicate<T> implements Predicate<T> {
		private final Predicate<? super T>[] predicates;

		@SuppressWarnings("unchecked")
		public AndPredicate(Predicate<? super T>... predicates) {
			Predicate<? super T>[] copy = new Predicate[predicates.length];
			System.arraycopy(predicates, 0, copy, 0, predicates.length);
			this.predicates = copy;
		}

		@SuppressWarnings("unchecked")
		public AndPredicate(Predicate<? super T> predicate1,
				Predicate<? super T> predicate2) {
			predicates = new Predicate[] { predicate1, predicate2 };
		}

		@Override
		public boolean matches(T object) {
			// Stops at the first operand that fails; with no operands every object matches.
			for (Predicate<? super T> predicate : predicates) {
				if (!predicate.matches(object)) {
					return false;
				}
			}
			return true;
		}
	}

	public class NotPredicate<T> implements Predicate<T> {
		private final Predicate<? super T> delegate;

		public NotPredicate(Predicate<? super T> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean matches(T object) {
			return !delegate.matches(object);
		}	

		public Predicate<? super T> getDelegate() {
			return delegate;
		}
	}
}
