/*
 * Builds class handlers from type names by asking a Java debug target for matching types, then
 * picks an array, String, general class or primitive handler by the kind of type found. Handlers
 * for debug-target values are found through the value's type name and remembered in a weak map
 * held through a soft reference. The debug target is given at construction or set once later with
 * setDebugTarget. getSuspendedThread returns a suspended thread of the target, retrying briefly
 * before it gives up.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.AbstractClassHandlerFactory;
import com.velmetia.obf.handlers.ClassFinder;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaArrayType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

/** A handler factory that uses a specified java debug target to load handlers. */
public class JdiHandlerFactory extends AbstractClassHandlerFactory
{

	/**
	 * Primary constructor.
	 */
	public JdiHandlerFactory(DefaultFeatureAccessModule featureModule, IJavaDebugTarget debugTarget)
	{
		super(featureModule);
		this.debugTarget = debugTarget;
	}

	/**
	 * Constructor without a debug target; it can be supplied later with
	 * setDebugTarget.
	 */
	public JdiHandlerFactory()
	{
	}

	/**
	 * With the next pattern, this turns a source-style array name into a descriptor:
	 * "java.lang.Object[][]" loses its closing brackets to become "java.lang.Object[[", which is
	 * rewritten as "[[Ljava.lang.Object;".
	 */
	private final static Pattern closingBracketPattern = Pattern.compile("\\]");
	private final static Pattern arrayBracketsPattern = Pattern.compile("^([^\\[]*)([\\[]+)$");

	protected ClassHandler createHandlerByName(String className)
			throws ClassNotFoundException
	{
		IJavaType javaClass = null;
		try
		{
			// Generic arguments are dropped, so "java.util.List<java.lang.String>" is looked up as
			// "java.util.List"; a "<" at index 0 is not cut.
			int templateIndex = className.indexOf("<");
			if (templateIndex > 0)
			{
				className = className.substring(0, templateIndex);
			}

			if ("void".equals(className))
			{
				// void has no type to look up by name, so it is taken from the target's void
				// value.
				javaClass = getDebugTarget().voidValue().getJavaType();
			}
			else
			{
				IJavaDebugTarget debugTarget = getDebugTarget();
				IJavaType[] jtypes = debugTarget.getJavaTypes(className);

				// getJavaTypes returns null when no type matches, and the descriptor form is then
				// tried.
				if (jtypes == null)
				{
					String strip = closingBracketPattern.matcher(className).replaceAll("");
					jtypes = debugTarget.getJavaTypes(arrayBracketsPattern.matcher(strip).replaceFirst("$2L$1;"));
				}

				if (jtypes != null && jtypes.length > 0)
				{
					// When several loaded types share the name, the first is used.
					javaClass = jtypes[0];
				}
				else
				{
					throw new ClassNotFoundException("Class " + className
							+ " not found.");
				}
			}
		}
		catch (DebugException e)
		{
			throw new ClassNotFoundException("Class " + className
					+ " not found.", e);

		}

		if (javaClass instanceof IJavaArrayType)
		{
			// The component's handler is requested first, for example "int" for "int[]"; its
			// return value is not kept.
			getClassHandler(className.substring(0, className.indexOf("[")));
			try
			{
				return new JdiArrayHandler(javaClass, getAccessModule(), this);
			}
			catch (DebugException e)
			{
				throw new ClassNotFoundException("Class " + className
						+ " not found.", e);
			}
		}

		if (javaClass instanceof IJavaReferenceType)
		{
			try
			{
				// java.lang.String gets its own handler; every other reference type gets a
				// JdiClassHandler.
				if ("java.lang.String".equals(javaClass.getName()))
				{
					return new StringClassHandler(javaClass, getAccessModule(), this);
				}
				else
				{
					return new JdiClassHandler(javaClass, getAccessModule(), this);
				}
			}
			catch (DebugException e)
			{
				throw new ClassNotFoundException("Class " + className
						+ " not found.", e);
			}
		}

		try
		{
			// Any remaining type, such as a primitive or void, gets the primitive handler.
			return new JdiPrimitiveHandler(javaClass, getAccessModule(), this);
		}
		catch (DebugException e)
		{
			throw new ClassNotFoundException("Class " + className + " not found.", e);
		}
	}

	/** @param debugTarget */
	public void setDebugTarget(IJavaDebugTarget debugTarget)
	{
		// The target can be set only once: passing the current target again does nothing, and a
		// different one after a target is set throws IllegalStateException.
		if (this.debugTarget != debugTarget)
		{
			if (this.debugTarget != null)
				throw new IllegalStateException();
			this.debugTarget = debugTarget;
		}
	}

	/** @return the debugTarget */
	public IJavaDebugTarget getDebugTarget()
	{
		return debugTarget;
	}

	/**
	 * @return a suspended thread
	 * @throws DebugWrapperException
	 *             if no suspended thread is found
	 */
	public IJavaThread getSuspendedThread()
	{
		IThread[] threads;
		try
		{
			threads = getDebugTarget().getThreads();
		}
		catch (DebugException e)
		{
			throw new DebugWrapperException("IJavaDebugTarget.getThreads() has thrown an exception.");
		}
		IThread thread = findSuspendedThread(threads);
		if (thread == null)
			throw new DebugWrapperException("No suspended Thread found.");
		else
			return (IJavaThread)thread;
	}

	private IThread findSuspendedThread(IThread[] threads)
	{
		// Retry a few times, waiting briefly between attempts.
		int count = 3;
		// The same thread array is scanned up to three times, sleeping 10 ms after each pass with
		// no suspended thread; the threads are not fetched again between passes.
		while (count > 0)
		{
			for (IThread t : threads)
			{
				if (t.isSuspended())
				{
					return t;
				}
			}

			count--;

			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e1)
			{
				// An interrupt restores the thread's interrupt flag and gives up with null.
				Thread.currentThread().interrupt();
				return null;
			}
		}

		return null;
	}

	/** The debug target used by this factory. */
	private IJavaDebugTarget debugTarget;
	/**
	 * Maps values to handlers in a WeakHashMap, so an entry goes once its value is unreachable;
	 * the soft reference lets the whole map be dropped under memory pressure, and a new one is
	 * made on the next miss.
	 */
	private SoftReference<Map<Object, ClassHandler>> handlerCache;

	@Override
	public ClassHandler getClassHandler(Object arg)
			throws ClassNotFoundException
	{
		Map<Object, ClassHandler> map;
		if (handlerCache != null)
		{
			map = handlerCache == null ? null : handlerCache.get();
			if (map != null)
			{
				ClassHandler h = map.get(arg);
				if (h != null)
					return h;
			}
		}

		if (arg instanceof IJavaValue)
		{
			try
			{
				IJavaType type = ((IJavaValue)arg).getJavaType();
				// A value whose type is null gets null back, and nothing is cached.
				if (type == null)
					return null;
				ClassHandler h = getClassHandler(type.getName());

				// The map is fetched again because the soft reference may have been cleared since
				// the first check.
				map = handlerCache == null ? null : handlerCache.get();
				if (map == null)
				{
					map = new WeakHashMap<Object, ClassHandler>();
					handlerCache = new SoftReference<Map<Object, ClassHandler>>(map);
				}

				map.put(arg, h);

				return h;
			}
			catch (DebugException e)
			{
				throw new ClassNotFoundException(e.getMessage());
			}
		}
		// Any other argument, such as a type name, goes to the base factory.
		return super.getClassHandler(arg);
	}

	public ClassFinder getFactory()
	{
		return null;
	}
}
