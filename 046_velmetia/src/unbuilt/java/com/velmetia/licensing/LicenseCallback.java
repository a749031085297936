package com.velmetia.licensing;

import com.velmetia.obf.context.ResolutionSession;

/**
 * A callback that is notified when some event happens in the license context.
 */
public interface LicenseCallback {

  /**
   * The method that is called when some license event happened.
   *
   * @param sender
   *          The session that reported the result.
   * @param state
   *          The reported state.
   */
  void onResult(ResolutionSession sender, LicenseEvent state);
}
