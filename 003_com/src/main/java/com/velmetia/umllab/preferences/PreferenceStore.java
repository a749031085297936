/*
 * Changes ScopedPreferenceStore's typed setters so that each one first compares the new value with
 * the value currently resolved for the key and returns without doing anything when they are equal.
 * Otherwise it stores the value's string form and fires a property change with boxed old and new
 * values. When no old value exists, the old value in the event is null, except in the boolean
 * setter.
 */
package com.velmetia.umllab.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PreferenceStore extends ScopedPreferenceStore {

    public PreferenceStore(IScopeContext context, String qualifier) {

        super(context, qualifier);
    }

    public PreferenceStore(IScopeContext context, String qualifier, String pageId) {

        super(context, qualifier, pageId);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, double)
     */
    @Override
    public void setValue(String name, double value) {

        String oldValue = internalGet(name);
        // Comparison uses primitive ==, so a stored "1.0" and a new 1.0 count as equal and fire
        // nothing. The stored string must parse as a number, or parseDouble throws
        // NumberFormatException.
        if ((null != oldValue) && (Double.parseDouble(oldValue) == value)) {
            return;
        }
        putValue(name, String.valueOf(value));
        // The event is fired only after the new value is stored, so listeners reading the store
        // see the new value.
        firePropertyChangeEvent(name, (null == oldValue) ? null : new Double(oldValue), new Double(value));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, float)
     */
    @Override
    public void setValue(String name, float value) {

        String oldValue = internalGet(name);
        if ((null != oldValue) && (Float.parseFloat(oldValue) == value)) {
            return;
        }
        putValue(name, String.valueOf(value));
        firePropertyChangeEvent(name, (null == oldValue) ? null : new Float(oldValue), new Float(value));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, int)
     */
    @Override
    public void setValue(String name, int value) {

        String oldValue = internalGet(name);
        if ((null != oldValue) && (Integer.parseInt(oldValue) == value)) {
            return;
        }
        putValue(name, String.valueOf(value));
        firePropertyChangeEvent(name, (null == oldValue) ? null : new Integer(oldValue), new Integer(value));
    }

    @Override
    public void setValue(String name, long value) {

        String oldValue = internalGet(name);
        if ((null != oldValue) && (Long.parseLong(oldValue) == value)) {
            return;
        }
        putValue(name, String.valueOf(value));
        firePropertyChangeEvent(name, (null == oldValue) ? null : new Long(oldValue), new Long(value));
    }

    @Override
    public void setValue(String name, boolean value) {

        String oldValue = internalGet(name);
        // parseBoolean treats any string other than "true" (in any case) as false, so a stored
        // "yes" counts as equal to a new false.
        if ((null != oldValue) && (Boolean.parseBoolean(oldValue) == value)) {
            return;
        }
        putValue(name, String.valueOf(value));
        // A missing old value is reported as Boolean false here, because new Boolean(null) yields
        // false.
        firePropertyChangeEvent(name, new Boolean(oldValue), new Boolean(value));
    }

    @Override
    public void setValue(String name, String value) {

        String oldValue = internalGet(name);
        // The reference check catches both values being null; equals handles the usual non-null
        // case.
        if ((oldValue == value) || ((null != oldValue) && oldValue.equals(value))) {
            return;
        }
        putValue(name, value);
        firePropertyChangeEvent(name, oldValue, value);
    }

    private String internalGet(String name) {

        // The true argument includes the default node in the lookup, so setting a value equal to
        // the default when nothing is stored explicitly is also skipped.
        return Platform.getPreferencesService().get(name, null, this.getPreferenceNodes(true));
    }

}
