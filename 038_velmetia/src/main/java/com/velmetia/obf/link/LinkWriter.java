package com.velmetia.obf.link;

/**
 * Write side of a linkage. AbstractKeyedBinding maps attach, detach, beforeAttach and beforeDetach to connect,
 * disconnect, beforeConnect and beforeDisconnect.
 */
public interface LinkWriter<Host, Handle, T>
  extends Linkage<Host, Handle, T>
{
  void connect(T newValue);

  void disconnect(T newValue);

  void beforeDisconnect(T newValue);

  void beforeConnect(T newValue);
}
