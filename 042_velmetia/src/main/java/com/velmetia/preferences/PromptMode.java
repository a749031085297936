/*
 * Three answers a preference can hold, stored by constant name. get parses the store's current
 * string and falls back to the store's default string, then to prompt, whenever a string is null
 * or matches no constant exactly, such as "Always" with a capital.
 */
package com.velmetia.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public enum PromptMode
{
  prompt,
  always,
  never;
  
  public static PromptMode get(IPreferenceStore store, String key) {
    PromptMode val = parse(store.getString(key));
    return val == null ? getDefault(store, key)
        : val;
  }

  public static PromptMode getDefault(IPreferenceStore store, String key) {
    PromptMode val = parse(store.getDefaultString(key));
    return val == null ? prompt : val;
  }
  
  private static PromptMode parse(String value) {
    if (value == null) {
      return null;
    }
    try {
      return valueOf(value);
    } catch (@SuppressWarnings("unused") IllegalArgumentException e) {
      return null;
    }
  }
}
