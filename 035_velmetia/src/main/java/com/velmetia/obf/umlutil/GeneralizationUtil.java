package com.velmetia.obf.umlutil;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;

/**
 * Lists over the generals and the nested classifiers of a classifier that the editor's commands
 * change in place.
 */
public final class GeneralizationUtil
{
	private GeneralizationUtil()
	{
	}

	/**
	 * The generals of the classifier, read from its generalizations. Adding a classifier creates a
	 * generalization to it; removing one deletes the classifier's generalizations to it.
	 */
	public static List<Classifier> getGenerals(final Classifier classifier)
	{
		return new AbstractList<Classifier>()
		{
			@Override
			public Classifier get(int index)
			{
				return classifier.getGenerals().get(index);
			}

			@Override
			public int size()
			{
				return classifier.getGenerals().size();
			}

			@Override
			public void add(int index, Classifier general)
			{
				classifier.createGeneralization(general);
			}

			@Override
			public Classifier remove(int index)
			{
				final Classifier general = get(index);
				for (Iterator<Generalization> it = classifier.getGeneralizations().iterator(); it.hasNext();)
				{
					if (it.next().getGeneral() == general)
					{
						it.remove();
					}
				}
				return general;
			}
		};
	}

	/**
	 * The classifiers nested in a class or an interface; other classifiers nest none, and their
	 * list is empty.
	 */
	public static List<Classifier> getNestedClassifiers(final Classifier classifier)
	{
		if (classifier instanceof Class)
		{
			return ((Class) classifier).getNestedClassifiers();
		}
		if (classifier instanceof Interface)
		{
			return ((Interface) classifier).getNestedClassifiers();
		}
		return ECollections.emptyEList();
	}
}
