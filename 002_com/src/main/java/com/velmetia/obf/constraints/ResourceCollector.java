package com.velmetia.obf.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IParent;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.reverse.JavaProjectSupport;

/**
 * Turns workbench and Java model selections into model elements, expanding containers and Java
 * parents recursively.
 */
public class ResourceCollector
{
	/**
	 * @param collection
	 * @return a list of adapted components
	 */
	public static List<FileModel> adaptCollection(Collection<?> collection)
	{
		// Empty input returns the immutable Collections.emptyList(); otherwise the result is a new
		// ArrayList.
		if (collection==null || collection.isEmpty()) return Collections.emptyList();

		return adaptIterator(collection.iterator());
	}


	/**
	 * @param iter
	 * @return a list of adapted components
	 */
	public static List<FileModel> adaptIterator(Iterator<?> iter)
	{
		if (iter == null || !iter.hasNext()) return Collections.emptyList();

		// use an ordered set
		Set<FileModel> adaptedSet = new LinkedHashSet<>();

		while (iter.hasNext())
		{
			Object elem = iter.next();
			// Elements that are not IAdaptable are skipped without notice.
			if (elem instanceof IAdaptable)
			{
				addAdapted((IAdaptable) elem, adaptedSet);
			}
		}

		return new ArrayList<>(adaptedSet);
	}


	/**
	 * Does the heavy lifting for collecting adapted objects.
	 *
	 * @param resource
	 */
	@SuppressWarnings("unchecked")
	private static void addAdapted(IAdaptable resource, Collection<FileModel> collection)
	{
		// first, try with the raw interface adapter
		FileModel ofRes = AdapterUtil.getAdapter(resource, FileModel.class);
		if (ofRes != null)
		{
			collection.add(ofRes);
		}
		else
		{
			IContainer container = AdapterUtil
					.getAdapter(resource, IContainer.class);
			// A container that does not exist falls through to the IParent adapter.
			if (container != null && container.exists())
			{
				addContainerMembers(container, collection);
			}
			else
			{
				IParent parent = AdapterUtil.getAdapter(resource,
						IParent.class);
				if (parent != null)
				{
					addParentChildren(parent, collection);
				}
			}
		}
	}


	private static void addContainerMembers(IContainer container, Collection<FileModel> collection)
	{
		try
		{
			IResource[] resources = container.members();
			if (resources == null) return;

			for (IResource res : resources)
			{
				addAdapted(res, collection);
			}
		}
		catch (CoreException e)
		{
			// The failure is logged and the rest of this container is skipped. Elements added
			// before the exception stay.
			UmlLabLogger.getInstance().logStatus(e.getStatus());
		}
	}


	private static void addParentChildren(IParent parent, Collection<FileModel> collection)
	{
		try
		{
			List<IJavaElement> children;
			if (parent instanceof IJavaProject)
			{
				// Java projects are expanded through their package fragment roots, not
				// getChildren().
				IPackageFragmentRoot[] roots = ((IJavaProject) parent).getPackageFragmentRoots();

				children = JavaProjectSupport.collectElements(roots);
			}
			else
			{
				IJavaElement[] childComponents = parent.getChildren();
				if (childComponents == null) return;

				// for a package with subpackages, also include all sibling packages of the
				// same root whose names start with the package name and a dot
				children = new ArrayList<>(Arrays.asList(childComponents));
				if (parent instanceof IPackageFragment)
				{
					IPackageFragment fragment = (IPackageFragment) parent;
					if (fragment.hasSubpackages())
					{
						String name = fragment.getElementName();

						// search for sibling packages that are prefixed by the name
						IPackageFragmentRoot root = (IPackageFragmentRoot) fragment.getParent();
						IJavaElement[] fragments = root.getChildren();
						for (IJavaElement a : fragments)
						{
							if (a instanceof IPackageFragment)
							{
								IPackageFragment frag = (IPackageFragment) a;

								// Java packages are flat in the model, so subpackages are found by
								// name prefix among the root's fragments, e.g. "com.a.b" for
								// "com.a". The package itself is excluded by identity.
								if ((name.isEmpty() || frag.getElementName().startsWith(name + "."))
										&& frag != fragment)
								{
									children.add(frag);
								}
							}
						}
					}
				}
			}

			// add collected children
			for (IJavaElement elem : children)
			{
				addAdapted(elem, collection);
			}
		}
		catch (CoreException e)
		{
			UmlLabLogger.getInstance().logStatus(e.getStatus());
		}
	}


	/**
	 * Adds two collections, if they are not null or empty.
	 *
	 * @param collection1
	 *            the first collection, or null
	 * @param collection2
	 *            the second collection, or null
	 * @return a union collection
	 */
	public static <Type> Collection<Type> union(Collection<Type> collection1,
			Collection<Type> collection2)
	{
		// Returns an argument itself, not a copy, when the other is null or empty, and null when
		// both are null. Changing such a result changes that input.
		if (collection1==null || collection1.isEmpty()) return collection2;
		if (collection2==null || collection2.isEmpty()) return collection1;

		Collection<Type> newCollection = new LinkedHashSet<Type>(collection1);
		newCollection.addAll(collection2);

		return newCollection;
	}
}
