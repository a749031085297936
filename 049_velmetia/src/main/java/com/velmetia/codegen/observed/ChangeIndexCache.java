package com.velmetia.codegen.observed;

import com.velmetia.obf.util.TypedStore;

/**
 * Specialized cache for retrieval and creation of {@link ChangeIndex} objects.
 *
 */
public class ChangeIndexCache extends TypedStore<ChangeIndex> {

  @Override
  protected Class<ChangeIndex> getValueClass() {
    return ChangeIndex.class;
  }

  @Override
  protected ChangeIndex createValue() {
    return new ChangeIndex();
  }

  protected Object createRaw() {
    // Raw creation delegates to createValue, so both paths yield a fresh ChangeIndex.
    return createValue();
  }
}
