package com.velmetia.obf.link;

/**
 * Write side of a linkage. AbstractKeyedBinding maps attach, detach, beforeAttach and beforeDetach to connect,
 * disconnect, remove2 and insert.
 */
public interface LinkWriter<Host, Handle, T>
  extends Linkage<Host, Handle, T>
{
  void connect(T newValue);

  void disconnect(T newValue);

  void insert(T newValue);

  void remove2(T newValue);
}
