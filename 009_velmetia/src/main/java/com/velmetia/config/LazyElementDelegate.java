/*
 * Extends the lazy wrapper with an ordered list of fallback configuration elements beside the
 * primary one, so one delegate can draw on several registry contributions. createDelegate picks
 * which element supplies a given property, preferring the primary. Copies duplicate the fallback
 * list, so a copy can gain elements without affecting the original.
 */
package com.velmetia.config;

import com.velmetia.features.FeatureAccessModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class LazyElementDelegate<T> extends LazyDelegate<T>
{
  /**
   * Created on the first getFallbackElements call; null means no fallbacks were ever requested.
   */
  private List<IConfigurationElement> fallbackElements;

  public LazyElementDelegate(IConfigurationElement element)
  {
    super(element);
  }

  /**
   * Returns the live list, creating it on demand; callers add to it directly.
   */
  public List<IConfigurationElement> getFallbackElements() {
    if (this.fallbackElements == null)
      this.fallbackElements = new ArrayList(3);
    return this.fallbackElements;
  }

  /**
   * Puts the primary element first, then the fallbacks. The result is an immutable empty or
   * singleton list, the live fallback list itself when the primary is null, or a fresh list only
   * when both exist, so changing the result may alter this object or fail.
   */
  public List<IConfigurationElement> getAllElements() {
    if ((this.fallbackElements == null) || (this.fallbackElements.isEmpty()))
      return this.configurationElement == null ? Collections.emptyList() : Collections.singletonList(this.configurationElement);
    if (this.configurationElement == null) {
      return this.fallbackElements;
    }
    List allElements = new ArrayList();
    allElements.add(this.configurationElement);
    allElements.addAll(this.fallbackElements);
    return allElements;
  }

  /**
   * Uses the primary element if it carries the property, otherwise the first fallback that does.
   * If none does, the primary is used anyway and the load proceeds with it.
   */
  protected Object createDelegate(FeatureAccessModule defaultModule, String propertyName)
    throws CoreException
  {
    IConfigurationElement element = null;
    if (getAttributeValue(this.configurationElement, propertyName) != null) {
      element = this.configurationElement;
    } else if (this.fallbackElements != null) {
      for (IConfigurationElement e : this.fallbackElements) {
        if (getAttributeValue(e, propertyName) != null) {
          element = e;
          break;
        }
      }
      if (element == null)
        element = this.configurationElement;
    } else {
      element = this.configurationElement;
    }

    return createExecutable(defaultModule, element, propertyName);
  }

  /**
   * super.copy's shallow clone would leave both objects sharing one fallback list; a fresh
   * ArrayList separates them while still sharing the element objects.
   */
  protected LazyElementDelegate<T> copyWithElements()
  {
    LazyElementDelegate copy = (LazyElementDelegate)super.copy();
    if (this.fallbackElements != null)
      copy.fallbackElements = new ArrayList(this.fallbackElements);
    return copy;
  }

  /**
   * Because of this override, clone() in the base class also duplicates the fallback list.
   */
  @Override
  protected LazyDelegate copy()
  {
    return copyWithElements();
  }
}
