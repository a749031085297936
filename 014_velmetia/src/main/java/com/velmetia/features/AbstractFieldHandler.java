package com.velmetia.features;

import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.pg.ChainedIterator;

import java.util.Iterator;

/**
 * Provides base and default implementation for field handlers.
 */
public abstract class AbstractFieldHandler extends AbstractFeatureHandler implements FieldHandler
{

	/**
	 * @param classHandler the declaring class handler of this feature
	 * @param name the names of the property this handler handles. May not be <code>null</code>
	 */
	public AbstractFieldHandler(ClassHandler classHandler, String name)
	{
		super(classHandler, name);
	}

	/**
	 * Default implementation throws an <code>UnsupportedOperationException</code>.
	 *
	 * @inheritDoc
	 */
	public void setTransient(boolean transiet) throws UnsupportedOperationException
	{
		// Fields cannot be made transient unless a subclass overrides this.
		throw new UnsupportedOperationException();
	}

	/**
	 * Narrows the element type to {@link FieldHandler}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<FieldHandler> iteratorOfOverriddenFeatures()
	{
		return (Iterator<FieldHandler>) super.iteratorOfOverriddenFeatures();
	}

	/**
	 * @return the redeclaration across hierarchy or <code>null</code> if <code>owner</code> does not have such field
	 */
	protected FieldHandler findOverriddenField(ClassHandler owner, FeatureHandler feature)
	{
		// feature must be a FieldHandler, otherwise a ClassCastException is thrown.
		FieldHandler field = (FieldHandler) feature;
		try
		{
			// Matching is by name only. Type, visibility and the static modifier are not compared.
			return owner.getField(field.getName());
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
	}

	/**
	 * Implements the equals contract for {@link FieldHandler}s. Two fields are equal if their
	 * {@link ClassHandler}-owners and names are equal. Derived classes may override this again.
	 */
	@Override
	public boolean equals(Object other)
	{
		// Equality uses only owner and name, not isSameFeature, so a field and its redeclaration
		// in a super class are never equal.
		if (other instanceof FieldHandler)
		{
			FieldHandler field = (FieldHandler) other;
			if (getClassHandler().equals(field.getClassHandler()))
				if (getName().equals(field.getName()))
					return true;
		}
		return false;
	}

	/**
	 * Implements the hashCode contract for {@link FieldHandler}s. Derived classes may override this again.
	 */
	@Override
	public int hashCode()
	{
		// Uses only owner and name, to stay consistent with equals.
		return getClassHandler().hashCode() ^ getName().hashCode();
	}

	/**
	 * Implements this by summing the iterators of its the declared and the overriding feature{@link Annotation}s.
	 */
	public Iterator<Annotation> iteratorOfAnnotations()
	{
		// Declared annotations come first, then those of each overridden field in the order the
		// super classes were found.
		ChainedIterator<Annotation> com = new ChainedIterator<Annotation>(
				new Iterator[] {iteratorOfDeclaredAnnotations()});
		Iterator<FieldHandler> feats = iteratorOfOverriddenFeatures();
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
		return new StringBuilder("field ")
				.append(getClassHandler().getName()).append(".")
				.append(getName())
				.toString();
	}

	/**
	 * Redefines as {@link AbstractFieldHandler#findOverriddenField(ClassHandler, FeatureHandler) findOverriddenField}.
	 */
	@Override
	protected FeatureHandler findOverridden(ClassHandler owner, FeatureHandler feature)
	{
		return findOverriddenField(owner, feature);
	}
}
