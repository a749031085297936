package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;

/**
 * Binder that forwards every operation to the link writer of the host.
 *
 * @param <Target> Host type of the binder
 * @param <Value>  Value type of the binder
 */
public abstract class AbstractKeyedBinding<Target, Value>
  implements Binder<Target, Value>
{

  /**
   * Resolves the writer for a host and property name. It is called anew for every operation, so no
   * writer is kept between calls.
   */
  protected abstract LinkWriter<Target, ?, Value> getLink(Target host, String key);

  @Override
  public void attach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    getLink(host, propertyName)
      .connect(value);
  }

  @Override
  public void detach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    getLink(host, propertyName)
      .disconnect(value);
  }

  /**
   * beforeAttach maps to the writer's beforeConnect.
   */
  @Override
  public void beforeAttach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    getLink(host, propertyName).beforeConnect(value);
  }

  @Override
  public void beforeDetach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    getLink(host, propertyName).beforeDisconnect(value);
  }

  protected static <S, T> LinkWriter<S, ?, T> cast(Linkage<S, ?, T> linkage)
  {
    return (LinkWriter<S, ?, T>) linkage;
  }
}
