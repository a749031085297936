package com.velmetia.emf.util;

/**
 * Functions from objects of one type to transformed objects of another.
 *
 * @param <E> the type to be transformed
 *        
 * @param <T> the type to which to transform the input
 */
public interface Transformer<E, T> {

	/**
	 * One shared instance serves every type: the unchecked casts below hold because transform
	 * returns its argument unchanged.
	 */
	public static final IdentityTransformer<Object, Object> IDENTITY = new IdentityTransformer<Object, Object>();
	
	T transform(E value);
	
	public static class IdentityTransformer<T, E extends T> implements Transformer<E, T> {
		
		@Override
		public T transform(E value) {
			return value;
		}
		
		/**
		 * E extends T, so an E value is returned as a T.
		 */
		public static <T, E extends T> Transformer<E, T> typedIdentity() {
			return (Transformer<E, T>)IDENTITY;
		}
		
		public static <E> Transformer<E, E> identity() {
			return (Transformer<E, E>)IDENTITY;
		}
	}
}
