/*
 * Gives the nested classifiers of a UML2 Class or Interface, and an empty list for any other
 * classifier or for null.
 */
package com.velmetia.obf.classifieradapters;

import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;

public class NestedClassifiers
{
  public NestedClassifiers() {}
  
  public static List<Classifier> getNestedClassifiers2(Classifier classifier)
  {
    List<Classifier> classifiers = null;
    
    // Written fully qualified to avoid a clash with java.lang.Class; the list from
    // getNestedClassifiers is returned as is.
    if ((classifier instanceof org.eclipse.uml2.uml.Class)) {
      classifiers = ((org.eclipse.uml2.uml.Class)classifier).getNestedClassifiers();
    } else if ((classifier instanceof Interface)) {
      classifiers = ((Interface)classifier).getNestedClassifiers();
    } else {
      // Collections.emptyList() is immutable, so callers must not add to this result.
      classifiers = Collections.emptyList();
    }
    return classifiers;
  }
}
