/*
 * Presents an ordered array of preference nodes as one read-only node. Every typed getter reads a
 * string through internalGet, which asks the platform preferences service for the first value
 * among the nodes in array order. The getter then parses that string, or returns the default if no
 * node holds the key. Every write method, and nearly every node-structure method, throws
 * UnsupportedOperationException.
 */
package com.velmetia.obf.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Wrapper for a chain of Eclipse nodes in a given order.
 */
public class ChainedPreferences implements IEclipsePreferences {
	
	/**
	 * Null when built with the no-argument constructor and before any appendNode; array order is
	 * lookup order.
	 */
	private IEclipsePreferences[] nodes;

	public ChainedPreferences() {
		super();
	}

	public ChainedPreferences(IEclipsePreferences... nodes) {
		super();
		
		this.nodes = nodes;
	}
	
	/**
	 * Copies into an array one longer, so 2 nodes become 3, with the new node last and checked
	 * after all earlier ones.
	 */
	protected void appendNode(IEclipsePreferences node) {
		IEclipsePreferences[] old = nodes;
		int count = (old == null)? 0 : old.length;
		
		nodes = new IEclipsePreferences[count + 1];
		
		if (old != null) {
			System.arraycopy(old, 0, nodes, 0, count);
		}
		
		nodes[count] = node;
	}

    /**
     * Reads a value from the chained nodes.
     *
     * @param key  Key name to read
     * @return  Value read
     */
    protected String internalGet(String key) {
    	
    	// With no nodes the result is null, so each getter falls back to its default.
    	return (nodes == null)? null : Platform.getPreferencesService().get(key, null, nodes);
    }

	public String get(String key, String def) {
		
		String result = internalGet(key);
		
		return (result == null)? def : result;
	}

    /* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.IEclipsePreferences#getInt(java.lang.String, int)
	 */
	@Override
	public int getInt(String key, int def) {
		
		String result = internalGet(key);
		
		// A stored value that does not parse throws NumberFormatException instead of returning
		// def, e.g. "12" gives 12 but "abc" throws; getLong, getFloat and getDouble behave the
		// same.
		return (result == null)? def : Integer.valueOf(result);
	}

	public long getLong(String key, long def) {
		
		String result = internalGet(key);
		
		return (result == null)? def : Long.valueOf(result);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		
		String result = internalGet(key);
		
		// Any stored string other than "true" (ignoring case) yields false rather than def, e.g.
		// "yes" gives false.
		return (result == null)? def : Boolean.valueOf(result);
	}

	public float getFloat(String key, float def) {
		
		String result = internalGet(key);
		
		return (result == null)? def : Float.valueOf(result);
	}

	public double getDouble(String key, double def) {
		
		String result = internalGet(key);
		
		return (result == null)? def : Double.valueOf(result);
	}

	/**
	 * Writes are refused: this view only reads from the chained nodes.
	 */
	public void put(String key, String value) {
		throw new UnsupportedOperationException();
	}

	public void remove(String key) {
		throw new UnsupportedOperationException();
	}

	public void clear() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putInt(String key, int value) {
		throw new UnsupportedOperationException();
	}

	public void putLong(String key, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		throw new UnsupportedOperationException();
	}

	public void putFloat(String key, float value) {
		throw new UnsupportedOperationException();
	}

	public void putDouble(String key, double value) {
		throw new UnsupportedOperationException();
	}

	public void putByteArray(String key, byte[] value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Though a getter, this throws like the write methods.
	 */
	public byte[] getByteArray(String key, byte[] def) {
		throw new UnsupportedOperationException();
	}

	public String[] keys() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	public String[] childrenNames() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	public Preferences parent() {
		throw new UnsupportedOperationException();
	}

	public boolean nodeExists(String pathName) throws BackingStoreException {

		// Treats pathName as a key, reporting true only when some node holds a value under it, not
		// whether a child node exists.
		return Platform.getPreferencesService().get(pathName, null, nodes) != null;
	}

	public String name() {
		throw new UnsupportedOperationException();
	}

	public String absolutePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void flush() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	public void sync() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	public void addNodeChangeListener(INodeChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removeNodeChangeListener(INodeChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	public void addPreferenceChangeListener(IPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removePreferenceChangeListener(IPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removeNode() throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Preferences node(String pathName) {
		throw new UnsupportedOperationException();
	}

	public void accept(IPreferenceNodeVisitor visitor)
			throws BackingStoreException {
		throw new UnsupportedOperationException();
	}

}
