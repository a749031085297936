package com.velmetia.obf.adapters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;

/**
 * Value object used in order to be able to create an array of
 * Class&lt;? extends EditPart&gt; as a parameter directly
 */
public class EditPartClassArray
{

	/**
	 * The array passed in is kept as is. An array handed over explicitly and later changed by the
	 * caller changes this list too.
	 */
	private final Class<? extends EditPart>[] classes;

	/**
	 * Create a container for a list of classes
	 * @param classes2 classes2
	 */
	public EditPartClassArray(Class<? extends EditPart>... classes2)
	{
		super();
		classes = classes2;
	}

	/**
	 * Return list of contained classes
	 * @return List<Class<? extends EditPart>> result
	 */
	public List<Class<? extends EditPart>> asList()
	{
		// A new list is built on every call, so callers may change it without touching the stored
		// array.
		List<Class<? extends EditPart>> list = new ArrayList<Class<? extends EditPart>>();
		for (Class<? extends EditPart> clazz : classes)
		{
			list.add(clazz);
		}
		return list;
	}
}
