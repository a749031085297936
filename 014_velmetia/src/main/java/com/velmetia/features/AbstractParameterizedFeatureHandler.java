package com.velmetia.features;

import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the capability to handle signatures to {@link AbstractFeatureHandler}s class implementations.
 */
public abstract class AbstractParameterizedFeatureHandler extends AbstractFeatureHandler implements
		ParameterizedFeatureHandler
{
	/**
	 * null means no parameters, and the accessors treat it like an empty list. The given list is
	 * kept as passed.
	 */
	private List<ClassHandler> parameterTypes;

	/**
	 * Convenience constructor. See also {@link #createParameterTypes(ClassHandler, String[])} for this.
	 */
	public AbstractParameterizedFeatureHandler(ClassHandler classHandler, String name,
			String... paramTypeDescs)
			throws ClassNotFoundException
	{
		// Descriptors are resolved before the other constructor runs, which is why
		// createParameterTypes is static.
		this(classHandler, name, createParameterTypes(classHandler, paramTypeDescs));
	}

	/**
	 * @param classHandler the declaring class handler
	 * @param name of the feature
	 * @param parameterTypes arguments (may be <code>null</code> if there are none)
	 * @throws NullPointerException if <code>name == null</code>
	 */
	public AbstractParameterizedFeatureHandler(ClassHandler classHandler, String name,
			List<ClassHandler> parameterTypes)
	{
		super(classHandler, name);
		this.parameterTypes = parameterTypes;
	}

	public static List<ClassHandler> createParameterTypes(ClassHandler referer, String... paramTypeDescs)
			throws ClassNotFoundException
	{
		// The shared empty list is used only when there are no descriptors, so the loop never adds
		// to it.
		List<ClassHandler> parameterTypes = paramTypeDescs.length == 0 ? Collections.<ClassHandler> emptyList()
				: new ArrayList<ClassHandler>(paramTypeDescs.length);
		for (int i = 0; i < paramTypeDescs.length; i++)
		{
			FeatureAccessModule fam = referer.getFeatureAccessModule();
			// Each descriptor is resolved with the referer's factory. The first one that fails
			// aborts with ClassNotFoundException.
			ClassHandler param = fam.getClassHandler(paramTypeDescs[i], referer
					.getClassHandlerFactory());
			parameterTypes.add(param);
		}
		return parameterTypes;
	}

	/**
	 * @return a new iterator of <code>ClassHandler</code>s or an empty one
	 */
	public Iterator<ClassHandler> iteratorOfParameterTypes()
	{
		if (parameterTypes != null)
			return parameterTypes.iterator();
		return Collections.<ClassHandler> emptyIterator();
	}

	/**
	 * Default implementation returns <code>null</code>.
	 */
	public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException
	{
		return null;
	}

	/**
	 * @return the number of parameters
	 */
	public int sizeOfParameterTypes()
	{
		if (parameterTypes != null)
			return parameterTypes.size();
		return 0;
	}

	/**
	 * Returns the canonical class names of the parameter types. Every parameter type must be a
	 * <code>ReflectiveClassHandler</code>, otherwise an <code>IllegalArgumentException</code> is raised.
	 */
	public String[] getParameterTypes()
	{
		// The array is sized from the parameter count, so a null list gives an empty array.
		String[] params = new String[sizeOfParameterTypes()];
		int i = 0;
		for (Iterator<ClassHandler> it = iteratorOfParameterTypes(); it.hasNext();)
		{
			ClassHandler handler = it.next();
			// Only a reflective handler supplies a Class whose canonical name can be taken.
			if (!(handler instanceof ReflectiveClassHandler)) {
				throw new IllegalArgumentException();
			}
			ReflectiveClassHandler reflectiveClassHandler = (ReflectiveClassHandler) handler;
			params[i++] = reflectiveClassHandler.getOwnerClass().getCanonicalName();
		}
		return params;
	}

	/**
	 * Two features are the same if, in addition to {@link AbstractFeatureHandler#isSameFeature(FeatureHandler)}:
	 * <ul>
	 * <li><code>other instanceof ParameterizedFeatureHandler</code></li>
	 * <li>parameter types are equal (same order, same size)</li>
	 * </ul>
	 */
	@Override
	protected boolean isSameFeature(FeatureHandler obj)
	{
		if (obj instanceof ParameterizedFeatureHandler)
		{
			ParameterizedFeatureHandler other = (ParameterizedFeatureHandler) obj;
			// Checking sizes first ensures otherIt cannot run out during the pairwise loop below.
			if (sizeOfParameterTypes() != other.sizeOfParameterTypes())
				return false;
			if (super.isSameFeature(other))
			{
				Iterator<ClassHandler> thisIt = this.iteratorOfParameterTypes();
				Iterator<ClassHandler> otherIt = other.iteratorOfParameterTypes();
				while (thisIt.hasNext())
				{
					ClassHandler thisType = thisIt.next();
					ClassHandler otherType = otherIt.next();
					if (!thisType.equals(otherType))
					{
						return false;
					}
				}
				return true; // all is true
			}
		}
		return false;
	}

	/**
	 * If there are no parameter types, the super implementation is used.
	 */
	@Override
	protected int featureHashCode()
	{
		if (parameterTypes != null && !parameterTypes.isEmpty())
		{
			// The list hash covers element order, so overloads with reordered parameters tend to
			// hash differently.
			return super.featureHashCode() + parameterTypes.hashCode();
		}
		return super.featureHashCode();
	}

	/**
	 * Returns a human readable string representation.
	 */
	@Override
	public String toString()
	{
		// getSignature needs reflective parameter types, otherwise this throws
		// IllegalArgumentException.
		return getClassHandler().getName() + "." + getSignature();
	}
	
	/**
	 * Default implementation formats the name with the parameter type names.
	 */
	public String getSignature()
	{
		return AbstractClassHandler.MethodSignature.formatCall(getName(), getParameterTypes());
	}

}
