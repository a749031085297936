/*
 * Names three sources of constraints, each with a four-character key prefix used when settings are
 * stored. kindOf picks the kind from the prefix, and resolveElement turns a stripped key back into
 * the element.
 */
package com.velmetia.umllab.constraintconfig;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import org.eclipse.emf.common.util.URI;

public enum ConstraintKind
{
	UML_BUILD_IN("UML:"), IXVEZA_PROGRAMMATIC("PRO:"), OCL_VIA_PROFILE("OCL:"); //$NON-NLS-1$, $NON-NLS-2$, $NON-NLS-3$

	private final String prefix;

	private ConstraintKind(String prefix)
	{
		this.prefix = prefix;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * The caller must pass a string that starts with this prefix. For example, OCL_VIA_PROFILE
	 * turns "OCL:abc" into "abc".
	 */
	public String stripPrefix(String s)
	{
		return s.substring(prefix.length());
	}

	public static ConstraintKind kindOf(String key)
	{
		// Null, empty or keys with an unknown prefix give null.
		if (key == null || key.length() <= 0)
			return null;
		if (key.startsWith(UML_BUILD_IN.getPrefix()))
			return UML_BUILD_IN;
		if (key.startsWith(IXVEZA_PROGRAMMATIC.getPrefix()))
			return IXVEZA_PROGRAMMATIC;
		if (key.startsWith(OCL_VIA_PROFILE.getPrefix()))
			return OCL_VIA_PROFILE;
		return null;
	}

	public Object resolveElement(String dataKey)
	{
		switch (this)
		{
		case UML_BUILD_IN:
			return dataKey;
		case IXVEZA_PROGRAMMATIC:
			return dataKey;
		// For this kind the key is a URI. It is resolved in the manager's resource set, loading
		// the resource if needed. Any error is logged and gives null.
		case OCL_VIA_PROFILE:
			try
			{
				final ModelManager createL = (ModelManager) UmlLabPlugin.getInstance().getManagerService();
				final URI uri = URI.createURI(dataKey);
				return createL.getResourceSet().getEObject(uri, true);
			}
			catch (final Exception ex)
			{
				StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR, "Error locating an EObject.", ex); //$NON-NLS-1$
				return null;
			}
		default:
			throw new IllegalStateException("Unknown enum " + this); //$NON-NLS-1$
		}
	}
}
