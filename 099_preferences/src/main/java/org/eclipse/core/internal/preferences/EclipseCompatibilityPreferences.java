/*
 * A preference node that, when built as an executable extension, reads the "storage" attribute of
 * its configuration element, instantiates that class as an AbstractPreferenceStorage and installs
 * it wrapped in a ScopeDescriptor. Installation goes through a reflective call to setDescriptor.
 * Extension-creation and installation failures surface as CoreException and are logged rather than
 * thrown.
 */
package org.eclipse.core.internal.preferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.AbstractPreferenceStorage;

public class EclipseCompatibilityPreferences extends EclipsePreferences implements IExecutableExtension {

	private static final String ATTRIBUTE_STORAGE = "storage";

	
	public EclipseCompatibilityPreferences() {
		super();
	}
	
	protected EclipseCompatibilityPreferences(EclipsePreferences parent, String name) {
		super(parent, name);
	}
	
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		
		// Without a storage attribute the method returns without setting any descriptor.
		if(config.getAttribute(ATTRIBUTE_STORAGE) != null) {
			try {
				AbstractPreferenceStorage storage = (AbstractPreferenceStorage)config.createExecutableExtension(ATTRIBUTE_STORAGE);
				ScopeDescriptor descriptor = new ScopeDescriptor(storage);
				doSetDescriptor(descriptor);
			} catch(ClassCastException e) {
				// A configured class that does not extend AbstractPreferenceStorage fails the
				// cast; the error is logged so initialization still completes.
				super.log(new Status(IStatus.ERROR, "org.eclipse.equinox.preferences", IStatus.ERROR, "Preference storage extensions must extend the AbstractPreferenceStorage class.", e));
			} catch(CoreException e) {
				super.log(e.getStatus());
			}
		}
	}
	
	// setDescriptor is not accessible from here, so it is invoked reflectively,
	// looking in this class first and falling back to EclipsePreferences.
	private void doSetDescriptor(ScopeDescriptor descriptor) throws CoreException {
		Method setter = null;
		try {
			try {
				Class<EclipseCompatibilityPreferences> c = EclipseCompatibilityPreferences.class;
				setter = c.getDeclaredMethod("setDescriptor", ScopeDescriptor.class);
			} catch(NoSuchMethodException ex) {
				Class<EclipsePreferences> c= EclipsePreferences.class;
				setter = c.getDeclaredMethod("setDescriptor", ScopeDescriptor.class);
			}
			
			setter.setAccessible(true);
			setter.invoke(this, descriptor);
		} catch (InvocationTargetException ex) {
			// The setter's own exception is unwrapped: runtime exceptions propagate unchanged, and
			// checked ones become a CoreException.
			Throwable cause = ex.getCause();
			if(cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			throw new CoreException(new Status(IStatus.ERROR,
											   "com.example.platform.compatibility",
											   cause.getMessage(),
											   cause));
		} catch (RuntimeException ex) {
			// Caught before the generic Exception clause so runtime failures are not wrapped in a
			// CoreException.
			throw ex;
		} catch (Exception ex) {
			throw new CoreException(new Status(IStatus.ERROR,
											   "com.example.platform.compatibility",
											   ex.getMessage(),
											   ex));
		} finally {
			// Setter stays null if neither class declares the method, so there is nothing to
			// reset.
			if(setter != null) {
				setter.setAccessible(false);
			}
		}
	}
}
