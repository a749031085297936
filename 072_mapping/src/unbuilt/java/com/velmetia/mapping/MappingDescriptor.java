/*
 * Holds plain configuration for one mapping: primary and secondary classes, a wrapped flag,
 * attribute names and child mappings. Both collections are created empty on first access and
 * returned live, so callers fill them by adding to the returned collection; neither has a setter.
 */
package com.velmetia.mapping;

import java.util.ArrayList;
import java.util.Collection;

public class MappingDescriptor {
  private Class<?> primaryClass;
  private Class<?> secondaryClass;;
  private boolean wrapped;
  private Collection<String> attributeNames;
  private Collection<Mapping> children;

  public Collection<Mapping> getChildren() {
    if (children == null)
      children = new ArrayList<Mapping>();
    return children;
  }

  public Class<?> getPrimaryClass() {
    return primaryClass;
  }

  public void setPrimaryClass(Class<?> primaryClass) {
    this.primaryClass = primaryClass;
  }

  public Class<?> getSecondaryClass() {
    return secondaryClass;
  }

  public void setSecondaryClass(Class<?> secondaryClass) {
    this.secondaryClass = secondaryClass;
  }

  public boolean isWrapped() {
    return wrapped;
  }

  public void setWrapped(boolean wrapped) {
    this.wrapped = wrapped;
  }

  public Collection<String> getAttributeNames() {
    if (attributeNames == null)
      attributeNames = new ArrayList<String>();
    return attributeNames;
  }
}
