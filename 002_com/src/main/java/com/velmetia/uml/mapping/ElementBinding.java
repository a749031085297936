/*
 * Base for deferred computations of model elements from collected feature values. Subclasses
 * choose which features to collect in accepts, and putValue stores them under rules that tell real
 * changes apart from repeats. evaluate runs compute, caches a non-null result as pending and
 * writes it into the holder ObjectValue, replacing itself inside a collection when the holder
 * holds one. findClassifier resolves the enclosing Classifier from the namespace or container
 * values and follows nested bindings down the chain.
 */
package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public abstract class ElementBinding {
  // Result marker that clears the holder's value instead of setting one
  public static final Object NULL_VALUE = new Object();
  /**
   * Kept in insertion order and handed out only as a read-only view.
   */
  private final Map<String, Object> values;
  private ClassHandler handler;
  private Object pending;
  private ObjectValue holder;

  public ElementBinding(ClassHandler handler)
  {
    this.handler = handler;
    this.values = new LinkedHashMap();
  }

  public ClassHandler getHandler() {
    return this.handler; } 
  /**
   * The handler is replaced only when none is set yet or when handler.isAssignableFrom(current) is
   * false. A null argument fails only when a handler is already set.
   */
  public void setHandler(ClassHandler handler) { if ((this.handler == null) || (!handler.isAssignableFrom(this.handler))) {
      this.handler = handler;
    }
  }
  public ObjectValue getHolder() {
    return this.holder; } 
  public void setHolder(ObjectValue holder) { this.holder = holder; }

  public Map<String, Object> getValues() {
    return Collections.unmodifiableMap(this.values);
  }

  public abstract boolean accepts(String feature);

  /**
   * Returns true only when the stored value counts as a change. Repeats, ObjectValues with equal
   * contents, an unresolved binding arriving over a resolved value, and a NullValue over any
   * existing key are all ignored.
   */
  public boolean putValue(String feature, Object value) {
    if (accepts(feature)) {
      Object current = this.values.get(feature);
      if (value.equals(current))
      {
        return false;
      }if (((current instanceof ObjectValue)) && ((value instanceof ObjectValue)))
      {
        ObjectValue refValue = (ObjectValue)value;
        Object newVal = refValue.getValue();
        ObjectValue curValue = (ObjectValue)current;
        Object curVal = curValue.getValue();
        if (newVal.equals(curVal)) {
          return false;
        }
        if (((newVal instanceof ElementBinding)) && (!(curVal instanceof ElementBinding)))
        {
          return false;
        }
      }if (((value instanceof NullValue)) && (this.values.containsKey(feature)))
      {
        return false;
      }this.values.put(feature, value);

      // A replaced "@namespace" is stored but reports a change only on its first setting.
      return (!"@namespace".equals(feature)) || (current == null);
    }
    return false;
  }

  public Object evaluate(InfoNode node, LoadState loadState, ResolverContext context)
  {
    try {
      Object resolved;
      // Once computed, the result is reused. A null result leaves pending null, so compute runs
      // again on the next call.
      if (this.pending != null)
      {
        resolved = this.pending;
      } else {
        resolved = compute(node, loadState, context);
        setPending(resolved);
      }
      // Null means not ready, and the holder is left untouched.
      if (resolved == null)
        return null;
      if (this.holder != null) {
        if (NULL_VALUE == resolved) {
          this.holder.setValue(null);
        } else {
          Object holderValue = this.holder.getValue();
          // Inside a collection this binding stands for its result and is swapped in place. A List
          // keeps the position. Once swapped, a later evaluation finds this binding no more and
          // leaves the collection as it is.
          if (((holderValue instanceof Collection)) && (resolved != holderValue)) {
            Collection holderColl = (Collection)holderValue;
            if ((holderValue instanceof List)) {
              List holderList = (List)holderValue;
              int index = holderList.indexOf(this);
              if (index >= 0) {
                holderList.remove(index);
                holderList.add(index, resolved);
              }
            } else {
              if (holderColl.remove(this)) {
                holderColl.add(resolved);
              }
            }
          } else {
            this.holder.setValue(resolved);
          }
        }
      }
      return resolved;
    } catch (Exception e) {
      // Checked exceptions from compute are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  protected abstract Object compute(InfoNode node, LoadState loadState, ResolverContext context) throws Exception;

  /**
   * A NullValue yields null silently. Any other non-Value, including a missing key, is reported as
   * needing a single value, and null is returned.
   */
  public String getStringValue(String key, InfoNode node, ErrorReporter reporter) {
    Object resource = this.values.get(key);
    if ((resource instanceof NullValue))
      return null;
    if ((resource instanceof Value)) {
      return ((Value)resource).asString();
    }
    reporter.report(ReverseMessage.SINGLE_VALUE_REQUIRED, new Object[] { resource });

    return null;
  }

  /**
   * Subclasses that return false stop findClassifier from descending into them through a nested
   * binding.
   */
  protected boolean isChainable() {
    return true;
  }

  public Classifier getClassifier() {
    return findClassifier(false, false);
  }

  protected Classifier findClassifier(boolean checkContainment, boolean checkNamespace)
  {
    Map subValues = getValues();
    ObjectValue namespace = null;
    if (checkContainment) {
      if ((subValues.get("eContainer") instanceof ObjectValue))
      {
        namespace = (ObjectValue)subValues.get("eContainer");
      }
      if ((namespace == null) && (checkNamespace)) {
        namespace = (ObjectValue)subValues.get("@namespace");
      }
    } else {
      namespace = (ObjectValue)subValues.get("@namespace");
      if (namespace == null)
        if ((subValues.get("eContainer") instanceof ObjectValue))
        {
          namespace = (ObjectValue)subValues.get("eContainer");
        }
    }
    if (namespace == null)
      return null;
    Object value = namespace.getValue();
    // A one-element collection is unwrapped. Larger or empty collections match none of the cases
    // below and give null.
    if (((value instanceof Collection)) && (((Collection)value).size() == 1)) {
      value = ((Collection)value).iterator().next();
    }
    Classifier classifier;
    if ((value instanceof Element)) {
      Element e = (Element)value;
      if ((e instanceof Classifier))
      {
        classifier = (Classifier)e;
      } else {
        if ((e instanceof Property)) {
          Property p = (Property)e;
          Property otherEnd = p.getOtherEnd();
          // For an association end, the search starts from the opposite end. This is skipped when
          // containment is checked and the property has the MultiDeclaration stereotype applied.
          if ((otherEnd != null) && ((!checkContainment) || (p.getAppliedStereotype("UMLLabProfile::MultiDeclaration") == null))) {
            e = otherEnd;
          }
        }
        classifier = (Classifier)UmlLabUtil.UmlUtilFacade.getOwningElement(e, UMLPackage.eINSTANCE.getClassifier(), false);
      }
    }
    else if ((value instanceof ElementBinding)) {
      ElementBinding nested = (ElementBinding)value;
      if (nested.isChainable()) {
        return nested.findClassifier(checkContainment, checkNamespace);
      }
      return null;
    }
    else if ((value instanceof EObject)) {
      EObject e = (EObject)value;
      // Walk up containers, switching to the base element at stereotype applications
      while ((e != null) && (!(e instanceof Classifier))) {
        if (e.eContainer() == null)
          e = UMLUtil.getBaseElement(e);
        else {
          e = e.eContainer();
        }
      }
      classifier = e == null ? null : (Classifier)e;
    } else {
      classifier = null;
    }
    return classifier;
  }

  /**
   * Setting null forces the next evaluate to call compute again; a non-null value is returned as
   * is, without compute running.
   */
  public void setPending(Object pending)
  {
    this.pending = pending;
  }
}
