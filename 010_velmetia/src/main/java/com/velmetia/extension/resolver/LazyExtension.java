/*
 * Wraps one configuration element and computes a value from it on first demand, caching the result
 * through a three-state machine; subclasses supply resolve. Static helpers read attributes, where
 * a missing attribute falls back to the class attribute of the first child with that name and an
 * empty string counts as null, and trim strings. createInstance instantiates the class an element
 * names, picks constructor arguments and swaps the thread's context class loader only for the
 * duration of creation. copyLazy yields an unresolved clone that shares the same element.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.ConfigurationElements;
import com.velmetia.extension.loader.ExtensionLoaderPlugin;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class LazyExtension<T> implements Cloneable {

	/**
	 * RESOLVING marks a resolve in progress so that a reentrant call can be detected.
	 */
	private enum ResolutionState {
		UNRESOLVED, RESOLVING, RESOLVED
	}

	public static final String CLASS_ATTRIBUTE = "class";
	public static final Object[] NO_ARGS = new Object[0];
	private transient T resolved;
	private transient ResolutionState state = ResolutionState.UNRESOLVED;

	protected final IConfigurationElement element;

	public LazyExtension(IConfigurationElement config) {
		element = config;
	}

	/**
	 * An exception from resolve is printed and swallowed, but the state still becomes RESOLVED, so
	 * later calls return the stored value, null after a failure, without retrying. Calling this
	 * from inside resolve throws IllegalStateException.
	 */
	protected T getResolved() {
		switch (state) {
			case UNRESOLVED:
				state = ResolutionState.RESOLVING;
				try {
					resolved = resolve();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					state = ResolutionState.RESOLVED;
				}
				break;
			case RESOLVED:
				break;
	
			case RESOLVING:
			default:
				throw new IllegalStateException("Reentrant resolving unsupported");
		}
	
		return resolved;
	}

	/**
	 * A null value leaves the state unchanged, so a later getResolved still resolves; a non-null
	 * value locks it. Throws once resolved, including after a failed resolve.
	 */
	public void setResolved(T resolved) {
		if (state == ResolutionState.RESOLVED) {
			throw new IllegalStateException("Already resolved");
		}
	
		this.resolved = resolved;
		if (resolved != null) {
			state = ResolutionState.RESOLVED;
		}
	}

	protected abstract T resolve() throws CoreException;

	/**
	 * super.clone is shallow, so the element is shared; state and result are reset so the copy
	 * resolves on its own.
	 */
	protected LazyExtension<T> copyLazy() {
		try {
			LazyExtension<T> result = (LazyExtension<T>) super.clone();
			result.state = ResolutionState.UNRESOLVED;
			result.resolved = null;
			return result;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first element with a non-empty value; an empty list or no match gives null.
	 */
	protected static IConfigurationElement findFirstWithAttribute(List<IConfigurationElement> elements, String attributeName) {
		for (IConfigurationElement current : elements) {
			if (getAttributeValue(current, attributeName) != null) {
				return current;
			}
		}
	
		return null;
	}

	/**
	 * Example: with no attribute "x" but a child <x class="C"/>, this returns "C"; an attribute
	 * value of "" returns null.
	 */
	public static String getAttributeValue(IConfigurationElement element, String attributeName) {
		if (element == null) {
			return null;
		}
	
		String val = element.getAttribute(attributeName);
		if (val == null) {
			IConfigurationElement[] children = element.getChildren(attributeName);
			if (children.length > 0) {
				val = children[0].getAttribute(CLASS_ATTRIBUTE);
			}
		}
	
		// Make "" the same as null
		if ("".equals(val)) {
			val = null;
		}
	
		return val;
	}

	/**
	 * Returns the first non-null value in iteration order, or null.
	 */
	public static String findAttributeValue(Collection<? extends IConfigurationElement> elements, String attributeName) {
		for (IConfigurationElement element : elements) {
			String val = getAttributeValue(element, attributeName);
			if (val != null) {
				return val;
			}
		}
	
		return null;
	}

	/**
	 * Example: "  a " becomes "a", and "   " becomes null.
	 */
	public static String trimToNull(String val) {
		if (val == null) {
			return null;
		}
	
		String trimmed = val.trim();
		if ("".equals(trimmed)) {
			return null;
		}
	
		return trimmed;
	}

	/**
	 * Steps: load the class, get the context loader (a failure is logged and creation continues
	 * with null), choose the constructor arguments, set the loader if one was found, then create.
	 */
	public static Object createInstance(FeatureAccessModule featureAccess, IConfigurationElement locationElement, String className) throws CoreException {
		Class clazz = ConfigurationElements.loadElementClass(locationElement, className);
	
		ClassLoader contextAwareClassLoader = null;
		try {
			contextAwareClassLoader = ConfigurationElements.getContextClassLoader(locationElement);
		} catch (CoreException e) {
			ExtensionLoaderPlugin
					.getInstance()
					.getLog()
					.log(new Status(IStatus.ERROR, locationElement.getContributor().getName(),
							"Error initializing feature access", e));
		}
	
		Object[] args = buildConstructorArgs(featureAccess, clazz, contextAwareClassLoader);
	
		Thread t = Thread.currentThread();
		ClassLoader previousContextClassLoader = t.getContextClassLoader();
		try {
			if (contextAwareClassLoader != null) {
				t.setContextClassLoader(contextAwareClassLoader);
			}
	
			return ConfigurationElements.createExecutableExtension(locationElement, className, clazz, args);
	
		} finally {
			// Runs even when creation throws, so the caller's thread always gets its previous
			// loader back.
			t.setContextClassLoader(previousContextClassLoader);
		}
	}

	/**
	 * Preference: (access, loader), then (access); when access is null and a loader exists, (null,
	 * loader). Otherwise NO_ARGS. Example: access and loader both null give NO_ARGS.
	 */
	private static Object[] buildConstructorArgs(FeatureAccessModule featureAccess, Class<?> clazz, ClassLoader classLoader) {
		if (featureAccess != null) {
			if (classLoader != null) {
				try {
					Object[] args = new Object[] { featureAccess, classLoader };
					ConfigurationElements.findConstructor(clazz, args);
					return args;
				} catch (NoSuchMethodException e) {
					/* continue */
				}
			}
	
			try {
				Object[] args = new Object[] { featureAccess };
				ConfigurationElements.findConstructor(clazz, args);
				return args;
			} catch (NoSuchMethodException e) {
				/* continue */
			}
		}
	
		if (classLoader != null) {
			try {
				Object[] args = new Object[] { featureAccess, classLoader };
				ConfigurationElements.findConstructor(clazz, args);
				return args;
			} catch (NoSuchMethodException e) {
				/* continue */
			}
		}
	
		return NO_ARGS;
	}

	/**
	 * Routes cloning through copyLazy, which AbstractExtensionConfig overrides to also copy its
	 * element list.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copyLazy();
	}

}
