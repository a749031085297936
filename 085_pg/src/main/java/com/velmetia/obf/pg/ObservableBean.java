/*
 * Base for beans that publish property changes through a PropertyChangeSupport, which is created
 * only when the first non-null listener is added. Every fire method does nothing while support is
 * null, so events raised before the first registration reach no one. resetSupport and removeYou
 * return the bean to that state. Map-style changes are sent as read-only key/value entries built
 * by entry.
 */
package com.velmetia.obf.pg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * Bean base class whose PropertyChangeSupport is only created when the first
 * listener is added.
 */
public class ObservableBean
		implements NamedPropertyChangeSource
{
	/**
	 * Transient, so a deserialized bean starts with no support and no listeners.
	 */
	private transient PropertyChangeSupport support;
	
	public void addPropertyChangeListener( PropertyChangeListener listener )
	{
		if( listener != null )
		{
			if( support == null )
			{
				support = new PropertyChangeSupport( this );
			}
			support.addPropertyChangeListener( listener );
		}
	}
	
	public void removePropertyChangeListener( PropertyChangeListener listener )
	{
		// Removing null, or removing before any listener was added, does nothing.
		if( listener != null && support != null )
		{
			support.removePropertyChangeListener( listener );
		}
	}
	
	public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener )
	{
		if( listener != null )
		{
			if( support == null )
			{
				support = new PropertyChangeSupport( this );
			}
			support.addPropertyChangeListener( propertyName, listener );
		}
	}
	
	public void removePropertyChangeListener( String propertyName,
			PropertyChangeListener listener )
	{
		if( listener != null && support != null )
		{
			support.removePropertyChangeListener( propertyName, listener );
		}
	}
	
	/**
	 * Public, so outside code can push a prepared event to the same listeners.
	 */
	public void firePropertyChange( PropertyChangeEvent evt )
	{
		if( support != null )
		{
			support.firePropertyChange( evt );
		}
	}
	
	protected void firePropertyChange( String propertyName, Object oldValue,
			Object newValue )
	{
		if( support != null )
		{
			support.firePropertyChange(
					new PropertyChangeEvent( this, propertyName, oldValue, newValue ) );
		}
	}
	
	protected void firePropertyChangeEntries( String propertyName, Object key, Object oldValue,
			Object newValue )
	{
		if( support != null )
		{
			// The two entries are separate objects without their own equals, so
			// PropertyChangeSupport never finds them equal and the event fires even when oldValue
			// equals newValue.
			support.firePropertyChange( new PropertyChangeEvent( this, propertyName,
					entry( key, oldValue ), entry( key, newValue ) ) );
		}
	}
	
	protected Map.Entry entry( final Object key, final Object value )
	{
		return new Map.Entry()
		{
			public Object getKey()
			{
				return key;
			}   // get key
			
			public Object getValue()
			{
				return value;
			}   // get value
			
			public Object setValue( Object newValue )
			{
				throw new UnsupportedOperationException();
			}   // set value
		};
	}   // get entry
	
	/**
	 * Drops the support and with it all registered listeners.
	 */
	public void resetSupport()
	{
		support = null;
	}
	
	/**
	 * Drops all registered listeners.
	 */
	public void removeYou()
	{
		resetSupport();
	}
	
	/**
	 * Gets the support, or null when no listener has been added yet.
	 */
	public PropertyChangeSupport getPropertyChangeSupport()
	{
		return support;
	}
}
