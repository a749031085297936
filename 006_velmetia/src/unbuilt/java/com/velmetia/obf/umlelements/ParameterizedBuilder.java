/*
 * Abstract base for deferred model-element builders that collect named parameters and produce
 * their result on demand. Callers add parameters through putParameter, which asks the subclass's
 * acceptsParameter, then call evaluate. evaluate builds once, caches a non-null result and writes
 * it into the ObjectValue holder, replacing the builder's own entry when the holder holds a
 * collection. findClassifier resolves the owning classifier from the namespace or container
 * parameter, following other builders, stereotype applications and property ends.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.values.NullState;
import com.velmetia.values.Value;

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

public abstract class ParameterizedBuilder
{
  /**
   * Sentinel a build can return to make evaluate set the holder to null; a plain null result
   * leaves the holder untouched.
   */
  public final static Object NULL_OBJECT = new Object();
  private final Map<String, Object> parameters;
  private ClassHandler handler;
  private ObjectValue holder;
  /**
   * Null means not built yet, so a build that returns null runs again on every evaluate.
   */
  private Object cachedResult;

  public ParameterizedBuilder(ClassHandler handler)
  {
    this.handler = handler;
    parameters = new LinkedHashMap<String, Object>();
  }

  public ClassHandler getHandler()
  {
    return handler;
  }

  public void setHandler(ClassHandler handler)
  {
    // The handler is replaced when none is set or when the new handler's isAssignableFrom check
    // against the current one is false; otherwise the current handler is kept.
    if (this.handler == null || !handler.isAssignableFrom(this.handler))
    {
      this.handler = handler;
    }
  }

  public ObjectValue getHolder()
  {
    return holder;
  }

  public void setHolder(ObjectValue holder)
  {
    this.holder = holder;
  }

  public Map<String, Object> getParameters()
  {
    return Collections.unmodifiableMap(parameters);
  }

  public abstract boolean acceptsParameter(String name);

  /**
   * Returns true only for a stored new or changed value on an accepted key, except that replacing
   * an existing namespace is stored but reports false.
   */
  public boolean putParameter(String name, Object newValue)
  {
    if (!acceptsParameter(name))
    {
      return false;
    }
    Object oldValue = parameters.get(name);
    if (newValue.equals(oldValue))
    {
      return false;
    }
    // Two ObjectValues are compared by content. A new one wrapping a builder never replaces an old
    // one wrapping something that is not a builder.
    if (oldValue instanceof ObjectValue && newValue instanceof ObjectValue)
    {
      Object o1 = ((ObjectValue) newValue).getValue();
      Object o2 = ((ObjectValue) oldValue).getValue();
      if (o1.equals(o2))
      {
        return false;
      }
      if (o1 instanceof ParameterizedBuilder && !(o2 instanceof ParameterizedBuilder))
      {
        return false;
      }
    }
    // explicit nulls are only allowed as new parameters, not to overwrite existing
    if (newValue instanceof NullState && parameters.containsKey(name))
    {
      return false;
    }
    parameters.put(name, newValue);
    if (oldValue != null && "@namespace".equals(name))
    {
      return false;
    }
    return true;
  }

  public Object evaluate(InfoNode info, EvaluationOptions options, Diagnostics diag)
  {
    Object result;
    try
    {
      if (cachedResult != null)
      {
        result = cachedResult;
      }
      else
      {
        result = build(info, options, diag);
        setCachedResult(result);
      }
      if (result != null)
      {
        if (holder != null)
        {
          if (NULL_OBJECT == result)
          {
            holder.setValue(null);
          }
          else
          {
            Object holderValue = holder.getValue();
            if (holderValue instanceof Collection<?> && result != holderValue)
            {
              @SuppressWarnings("unchecked")
              Collection<Object> holderCollection = (Collection<Object>) holderValue;
              if (holderValue instanceof List)
              {
                List<Object> holderList = (List<Object>) holderValue;
                // The builder keeps its position, e.g. holder [a, this, b] becomes [a, result, b];
                // if the builder is absent nothing changes.
                int index = holderList.indexOf(this);
                if (index >= 0)
                {
                  holderList.remove(index);
                  holderList.add(index, result);
                }
              }
              else
              {
                // For other collections the result is added only when the builder was present and
                // removed, so order is not kept.
                if (holderCollection.remove(this))
                {
                  holderCollection.add(result);
                }
              }
            }
            else
            {
              holder.setValue(result);
            }
          }
        }
        return result;
      }
    }
    catch (Exception e)
    {
      // Checked failures from build surface unchecked, and the cache stays empty, so a later
      // evaluate retries.
      throw new RuntimeException(e);
    }
    return null;
  }

  protected abstract Object build(InfoNode info, EvaluationOptions options, Diagnostics diag) throws Exception;

  public String getStringParameter(String key, InfoNode info, ErrorReporter log)
  {
    Object o = parameters.get(key);
    // An explicit null yields null quietly; a missing key or a non-Value is reported as needing a
    // single value and also yields null.
    if (o instanceof NullState)
    {
      return null;
    }
    if (o instanceof Value)
    {
      return ((Value) o).getStringValue();
    }
    log.report(ReverseMessage.SINGLE_VALUE_REQUIRED, o);
    return null;
  }

  /**
   * Overriding this to return false stops findClassifier from following a reference into this
   * builder.
   */
  protected boolean isDelegable()
  {
    return true;
  }

  public Classifier getClassifier()
  {
    return findClassifier(false, false);
  }

  protected Classifier findClassifier(boolean alternateOwnerFeature, boolean fallbackToNamespace)
  {
    Map<?, ?> parameters = getParameters();
    ObjectValue ownerRef = null;
    // Container-first lookup: eContainer, then namespace only when fallback is requested. The
    // default branch is namespace first, then eContainer.
    if (alternateOwnerFeature)
    {
      Object eContainer = parameters.get("eContainer");
      if (eContainer instanceof ObjectValue)
      {
        ownerRef = (ObjectValue) eContainer;
      }
      if (ownerRef == null && fallbackToNamespace)
      {
        ownerRef = (ObjectValue) parameters.get("@namespace");
      }
    }
    else
    {
      ObjectValue namespaceRef = (ObjectValue) parameters.get("@namespace");
      if (namespaceRef != null)
      {
        ownerRef = namespaceRef;
      }
      else
      {
        Object eContainer = parameters.get("eContainer");
        if (eContainer instanceof ObjectValue)
        {
          ownerRef = (ObjectValue) eContainer;
        }
      }
    }
    if (ownerRef == null)
    {
      return null;
    }
    Classifier result = null;
    Object namespaceObj = ownerRef.getValue();
    if (namespaceObj instanceof Collection)
    {
      Collection<?> oCol = (Collection<?>) namespaceObj;
      // Only a one-element collection is unwrapped; a larger one is not an Element, builder or
      // EObject, so the lookup returns null.
      if (oCol.size() == 1)
      {
        namespaceObj = oCol.iterator().next();
      }
    }
    if (!(namespaceObj instanceof Element))
    {
      if (namespaceObj instanceof ParameterizedBuilder)
      {
        ParameterizedBuilder pb = (ParameterizedBuilder) namespaceObj;
        if (pb.isDelegable())
        {
          return pb.findClassifier(alternateOwnerFeature, fallbackToNamespace);
        }
        return null;
      }
      else if (namespaceObj instanceof EObject)
      {
        EObject proxy = (EObject) namespaceObj;
        // Walks up containers until a Classifier appears; at a root with no container it switches
        // through UMLUtil.getBaseElement, e.g. from a stereotype application to its base element,
        // and stops on null.
        while (proxy != null && !(proxy instanceof Classifier))
        {
          if (proxy.eContainer() == null)
          {
            proxy = UMLUtil.getBaseElement(proxy);
          }
          else
          {
            proxy = proxy.eContainer();
          }
        }
        if (proxy != null)
        {
          result = (Classifier) proxy;
        }
      }
      return result;
    }

    Element namespace = (Element) namespaceObj;
    if (namespace instanceof Classifier)
    {
      result = (Classifier) namespace;
    }
    else
    {
      // A property end redirects to its opposite end, unless container-first lookup is used and
      // the end carries the MultiDeclaration stereotype; the owning classifier of the chosen
      // element is then returned.
      if (namespace instanceof Property)
      {
        Property end = (Property) namespace;
        Element other = end.getOtherEnd();
        if (other != null && !(alternateOwnerFeature
            && namespace.getAppliedStereotype("UMLLabProfile::MultiDeclaration") != null))
        {
          namespace = other;
        }
      }
      result = (Classifier) UmlModelService.INSTANCE.getOwningElement(namespace, UMLPackage.eINSTANCE.getClassifier(), false);
    }
    return result;
  }

  public void setCachedResult(Object result)
  {
    this.cachedResult = result;
  }

}
