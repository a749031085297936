/*
 * Keeps a scoped preference store from writing or announcing a value that already matches what is
 * stored. Each typed setValue reads the current string through getStoredValue and compares it with
 * the new value after parsing it to that type. On a match it returns early; otherwise it writes
 * with putValue and then fires a property change carrying the old and new values as boxed objects.
 */
package com.velmetia.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ChangeAwarePreferenceStore extends ScopedPreferenceStore
{
  /**
   * <p>
   * Constructor for ChangeAwarePreferenceStore.
   * </p>
   *
   * @see ScopedPreferenceStore#ScopedPreferenceStore(IScopeContext, String)
   */
  public ChangeAwarePreferenceStore(IScopeContext context, String qualifier) {
    super(context, qualifier);
  }

  /**
   * <p>
   * Constructor for ChangeAwarePreferenceStore.
   * </p>
   *
   * @see ScopedPreferenceStore#ScopedPreferenceStore(IScopeContext, String, String)
   */
  public ChangeAwarePreferenceStore(
      IScopeContext context,
      String qualifier,
      String nodeQualifier) {
    super(context, qualifier, nodeQualifier);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, double value) {
    // The old value is looked up across the store's nodes, default node included, so setting a key
    // to its default value (say 2.5 when the default is 2.5) writes nothing and fires no event.
    String oldValue = getStoredValue(name);
    // A stored string that does not parse as a double throws NumberFormatException here, before
    // anything is written.
    if (oldValue != null && Double.parseDouble(oldValue) == value) {
      return;
    }
    this.putValue(name, String.valueOf(value));
    // The write comes before the event, so listeners that read the store see the new value; a key
    // with no stored value reports null as its old value.
    firePropertyChangeEvent(name, oldValue == null ? null : new Double(oldValue), new Double(value));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, float value) {
    String oldValue = getStoredValue(name);
    if (oldValue != null && Float.parseFloat(oldValue) == value) {
      return;
    }
    this.putValue(name, String.valueOf(value));
    firePropertyChangeEvent(name, oldValue == null ? null : new Float(oldValue), new Float(value));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, int value) {
    String oldValue = getStoredValue(name);
    if (oldValue != null && Integer.parseInt(oldValue) == value) {
      return;
    }
    this.putValue(name, String.valueOf(value));
    firePropertyChangeEvent(name, oldValue == null ? null : new Integer(oldValue), new Integer(value));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, long value) {
    String oldValue = getStoredValue(name);
    if (oldValue != null && Long.parseLong(oldValue) == value) {
      return;
    }
    this.putValue(name, String.valueOf(value));
    firePropertyChangeEvent(name, oldValue == null ? null : new Long(oldValue), new Long(value));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, boolean value) {
    String oldValue = getStoredValue(name);
    if (oldValue != null && Boolean.parseBoolean(oldValue) == value) {
      return;
    }
    this.putValue(name, String.valueOf(value));
    firePropertyChangeEvent(name, new Boolean(oldValue), new Boolean(value));
  }

  /**
   * <p>
   * getStoredValue.
   * </p>
   *
   * @param name
   *          a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  private String getStoredValue(String name) {
    // Passing null as the default makes a key found in none of the nodes, default node included,
    // come back as null.
    return Platform.getPreferencesService().get(
        name,
        null,
        this.getPreferenceNodes(true));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String name, String value) {
    String oldValue = getStoredValue(name);
    // The identity test covers both values being null, so clearing an unset key is skipped; equals
    // is only reached with a non-null old value.
    if ((oldValue == value) || ((null != oldValue) && oldValue.equals(value))) {
      return;
    }
    putValue(name, value);
    firePropertyChangeEvent(name, oldValue, value);
  }
}
