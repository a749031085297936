/*
 * Exposes an Xtend property as a read-only, transient, public, non-static field. A field built
 * from a Property reads its value through that property. A field built from a name alone, such as
 * the metaType field added to Object's handler, has a type but cannot be read. Writing and listing
 * access methods or annotations are unsupported.
 */
package com.velmetia.obf.jw;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Iterator;

import org.eclipse.xtend.typesystem.Property;

public class PropertyFieldHandler extends AbstractFieldHandler {

  private final ClassHandler type;
  /**
   * Null when only a name was given.
   */
  private org.eclipse.xtend.typesystem.Property property;
  
  public PropertyFieldHandler(ClassHandler declaringClass, Property property, ClassHandler type) {
    // The field takes the property's own name.
    super(declaringClass, property.getName());
    this.type = type;
    this.property = property;
  }
  
  /**
   * Declares a field by name and type only, with nothing to read from.
   */
  public PropertyFieldHandler(ClassHandler declaringClass, String name, ClassHandler type) {
    super(declaringClass, name);
    this.type = type;
  }
  
  public ClassHandler getType() {
    return type;
  }

  public Visibility getVisibility() {
    return Visibility.PUBLIC;
  }

  public boolean isStatic() {
    return false;
  }

  public boolean isReadOnly() {
    // Matches alter, which always throws.
    return true;
  }

  public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
    throw new UnsupportedOperationException();
  }

  public Object read(Object instance) throws UnsupportedOperationException {
    // Evaluates the Xtend property on the given instance.
    if (property != null) {
      return property.get(instance);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Boolean isTransient() {
    return true;
  }

  @Override
  public void alter(Object instance, Object newValue, Object visitor, Object callSite) throws UnsupportedOperationException, InvocationException {
    throw new UnsupportedOperationException();
  }
  
}
