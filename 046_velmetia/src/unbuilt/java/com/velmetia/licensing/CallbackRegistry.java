package com.velmetia.licensing;

import com.velmetia.obf.context.ResolutionSession;

/**
 * A session at which callbacks can be registered.
 */
public interface CallbackRegistry extends ResolutionSession {

  /**
   * @param callback The call back to add.
   * @see #removeCallback(LicenseCallback)
   */
  void addCallback(LicenseCallback callback);

  /**
   * @param callback The callback to remove from the list of registered callbacks.
   * @see #addCallback(LicenseCallback)
   */
  void removeCallback(LicenseCallback callback);
}
