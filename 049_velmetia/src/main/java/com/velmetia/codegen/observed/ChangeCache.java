package com.velmetia.codegen.observed;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

/**
 * Attaches one {@link ChangeIndexCache} to each resource, so a resource keeps a single change
 * index.
 */
public class ChangeCache extends AdapterFactoryImpl {

  public ChangeIndexCache lookup(Notifier target, Object type) {
    return (ChangeIndexCache) super.adapt(target, type);
  }

  @Override
  protected Adapter createAdapter(Notifier target) {
    return new ChangeIndexCache();
  }

  @Override
  public boolean isFactoryForType(Object type) {
    return type == ChangeIndex.class;
  }

  @Override
  public Adapter adapt(Notifier notifier, Object type) {
    return lookup(notifier, type);
  }
}
