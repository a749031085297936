package com.velmetia.features;

import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.pg.ChainedIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Provides implementation of access for structural {@link MethodHandler}s.
 * Typically a constructor or static initializer as well as methods belong here.<br/>
 */
public abstract class AbstractMethodHandler extends AbstractParameterizedFeatureHandler implements
		MethodHandler
{

	/**
	 * @param classHandler the declaring class handler
	 * @throws ClassNotFoundException
	 */
	public AbstractMethodHandler(ClassHandler classHandler, String name, String... paramTypeSignatures)
			throws ClassNotFoundException
	{
		super(classHandler, name, paramTypeSignatures);
	}

	/**
	 * @param classHandler the declaring class handler
	 */
	public AbstractMethodHandler(ClassHandler classHandler, String name,
			List<ClassHandler> parameterTypes)
	{
		super(classHandler, name, parameterTypes);
	}

	/**
	 * Narrows the element type to {@link MethodHandler}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<MethodHandler> iteratorOfOverriddenFeatures()
	{
		return (Iterator<MethodHandler>) super.iteratorOfOverriddenFeatures();
	}

	
	/**
	 * Looks up a method with the same name and parameter types in <code>owner</code>.
	 *
	 * @return the redeclaration or <code>null</code> if <code>owner</code> does not have such method
	 */
	protected MethodHandler findOverriddenMethod(ClassHandler owner, FeatureHandler feature)
	{
		// feature must be a MethodHandler, otherwise a ClassCastException is thrown.
		MethodHandler override = (MethodHandler) feature;
		try
		{
			// Matches by name and the canonical parameter class names. getParameterTypes throws
			// IllegalArgumentException for a non-reflective parameter type, and collectOverridden
			// does not catch it.
			return owner.getMethod(override.getName(), override.getParameterTypes());
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	/**
	 * By default, no field is accessed. Override if a method reads or writes a field.
	 *
	 * @return <code>null</code>
	 */
	public FieldHandler getAccessedField()
	{
		return null;
	}

	/**
	 * Implements this by summing the iterators of its the declared and the overriding feature{@link Annotation}s.
	 */
	public Iterator<Annotation> iteratorOfAnnotations()
	{
		// Declared annotations come first, then those of each overridden method in the order the
		// super classes were found.
		ChainedIterator<Annotation> com = new ChainedIterator<Annotation>(
				new Iterator[] {iteratorOfDeclaredAnnotations()});
		Iterator<MethodHandler> feats = iteratorOfOverriddenFeatures();
		while (feats.hasNext())
		{
			com.append(feats.next().iteratorOfDeclaredAnnotations());
		}
		return com;
	}

	/**
	 * Returns a human readable form with classHandler- and member's name.
	 */
	@Override
	public String toString()
	{
		// Prefixes "method " to the owner name and signature. This throws like getParameterTypes
		// for non-reflective parameter types.
		return new StringBuilder("method ").append(super.toString()).toString();
	}

	/**
	 * Implements the equals contract according to {@link AbstractFeatureHandler#isSameFeature(FeatureHandler)}.
	 * Derived classes may override this again.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj == null)
		{
			return false;
		}
		else if (obj instanceof MethodHandler)
		{
			// Compares name, type, visibility, static modifier, owner and parameter types.
			// hashCode hashes these same properties, so equal handlers hash equally.
			return isSameFeature((MethodHandler) obj);
		}
		return false;
	}

	/**
	 * Implements the hashCode contract for {@link MethodHandler}s.
	 * Simply uses {@link AbstractFeatureHandler#featureHashCode()}.
	 * Derived classes may override this again.
	 */
	@Override
	public int hashCode()
	{
		return featureHashCode();
	}
	
	/**
	 * Redefines as
	 * {@link AbstractMethodHandler#findOverriddenMethod(ClassHandler, FeatureHandler) findOverriddenMethod}.
	 */
	@Override
	protected FeatureHandler findOverridden(ClassHandler owner, FeatureHandler feature)
	{
		return findOverriddenMethod(owner, feature);
	}
	
}
