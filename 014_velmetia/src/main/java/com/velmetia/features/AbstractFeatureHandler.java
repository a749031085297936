package com.velmetia.features;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implements properties inherited by all features: the owning class handler and the feature's name.
 */
public abstract class AbstractFeatureHandler implements FeatureHandler
{
	private final String name;
	/**
	 * Both fields are final and checked non-null in the constructor, so the equality and hash
	 * helpers dereference them without checks.
	 */
	private final ClassHandler classHandler;

	/**
	 * @param classHandler must not be <code>null</code>
	 * @param name must not be <code>null</code>
	 */
	protected AbstractFeatureHandler(ClassHandler classHandler, String name)
	{
		// must not be null
		if (classHandler == null)
		{
			throw new NullPointerException("classHandler may not be null");
		}
		// must not be null
		if (name == null)
		{
			throw new NullPointerException("name may not be null");
		}
		this.classHandler = classHandler;
		this.name = name;
	}

	/**
	 * Loads a class handler by name using the owner's factory.
	 *
	 * @throws ClassNotFoundException
	 */
	protected ClassHandler loadClassHandler(String closureName)
			throws ClassNotFoundException
	{
		return getClassHandler().getFeatureAccessModule().getClassHandler(closureName,
				getClassHandler().getClassHandlerFactory());
	}

	/**
	 * Loads the class handler for the given type using the owner's factory.
	 *
	 * @throws ClassNotFoundException
	 */
	protected ClassHandler loadClassHandlerForValue(Object value) throws ClassNotFoundException
	{
		FeatureAccessModule fam = getClassHandler().getFeatureAccessModule();
		ClassHandlerFactory fact = getClassHandler().getClassHandlerFactory();
		return fam.getClassHandlerForType(value, fact);
	}

	/**
	 * Implementation of {@link FeatureHandler#getName()}
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Implementation of {@link FeatureHandler#getClassHandler()}
	 */
	public ClassHandler getClassHandler()
	{
		return classHandler;
	}

	/**
	 * A check to implement <code>equals(Object)</code> on your {@link FeatureHandler}s.
	 * 
	 * @param other the other feature to compare to. May not be <code>null</code>
	 * @return <code>true</code> if name, type, visibility and {@link ClassHandler}-owner are equal and if static
	 *         modifiers both are set or both are removed
	 */
	protected boolean isSameFeature(FeatureHandler other)
	{
		ClassHandler thisType = this.getType();
		ClassHandler otherType = other.getType();
		// Only the type is compared null-safely, because getType may return null. Visibility is
		// dereferenced and must not be null.
		return this.name.equals(other.getName())
				&& (thisType == otherType || (thisType != null && thisType.equals(otherType)))
				&& this.getVisibility().equals(other.getVisibility())
				&& this.isStatic() == other.isStatic()
				&& this.classHandler.equals(other.getClassHandler());
	}

	/**
	 * Internal method for feature hash codes. Sums the hashcodes of name, {@link ClassHandler}-owner, type
	 * (<code>0</code> if <code>null</code>), visibility and the static modifier.
	 */
	protected int featureHashCode()
	{
		ClassHandler type = getType();
		// A sum does not depend on order. The static flag adds 1 or 3, so static and non-static
		// twins still differ.
		return name.hashCode()
				+ classHandler.hashCode()
				+ (type == null ? 0 : type.hashCode())
				+ getVisibility().hashCode()
				+ (isStatic() ? 1 : 3);
				
	}

	/**
	 * Implementation of {@link FeatureHandler#iteratorOfOverriddenFeatures()}
	 */
	public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures()
	{
		// LinkedHashSet keeps discovery order, nearest super class first, and drops features
		// reached along more than one path.
		Set<FeatureHandler> set = new LinkedHashSet<FeatureHandler>();
		collectOverridden(set, this);
		return set.iterator();
	}

	/**
	 * Adds the overridden instance found in each super class to the set and calls this again for it.
	 * Returns as soon as a super class does not support the lookup.
	 */
	protected void collectOverridden(Set<FeatureHandler> set, FeatureHandler feature)
	{
		ClassHandler owner = feature.getClassHandler();
		Iterator<ClassHandler> superclasses = owner.iteratorOfSuperClasses();
		while (superclasses.hasNext())
		{
			ClassHandler superClassHandler = superclasses.next();
			FeatureHandler overridden;
			try
			{
				// An UnsupportedOperationException ends the search at this level, including the
				// remaining super classes.
				overridden = findOverridden(superClassHandler, feature);
			}
			catch (UnsupportedOperationException e)
			{
				// no members available -> return
				return;
			}
			// Skipping the feature itself prevents endless recursion when a lookup returns the
			// same handler.
			if (overridden != null && overridden != feature)
			{
				set.add(overridden);
				collectOverridden(set, overridden);
			}
		}
	}

	/**
	 * A shared instance: its stack trace points to class initialisation, not to the caller.
	 */
	private static final UnsupportedOperationException unsupportedOperation = new UnsupportedOperationException();

	/**
	 * Default implementation throws an {@link UnsupportedOperationException} whenever called.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	protected FeatureHandler findOverridden(ClassHandler owner, FeatureHandler feature)
	{
		// Because this throws, collectOverridden stops at the first super class, and the iterator
		// is empty unless a subclass overrides this.
		throw unsupportedOperation;
	}

}
