/*
 * Keyed binder that ignores the key and, on every call, asks its LinkedBinding for a new link
 * writer, which then receives the operation.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;

public class DelegatingBinding<Target, Value>
  extends AbstractKeyedBinding<Target, Value>
{
  private final LinkedBinding<Target, Value> provider;

  public DelegatingBinding(LinkedBinding<Target, Value> provider)
  {
    this.provider = provider;
  }

  @Override
  protected LinkWriter<Target, ?, Value> getLink(Target host, String key)
  {
    return provider.createLink(host);
  }
}
