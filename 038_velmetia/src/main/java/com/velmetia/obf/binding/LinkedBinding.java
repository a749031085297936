/*
 * Bindable whose links are LinkWriters; linkFor defaults to createLink through an unchecked cast
 * of the source.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;

public interface LinkedBinding<Source, Target>
  extends Bindable<Source, Target>
{
  LinkWriter<Source, ?, Target> createLink(Source source);

  @Override
  default Linkage linkFor(Object source)
  {
    return createLink((Source) source);
  }
}
