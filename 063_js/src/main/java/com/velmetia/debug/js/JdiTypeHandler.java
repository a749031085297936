/*
 * Class handler that behaves exactly as JdiClassHandler, adding only a public constructor that
 * passes the type, feature module and factory through.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;

public class JdiTypeHandler extends JdiClassHandler
{

	public JdiTypeHandler(IJavaType javaType, DefaultFeatureAccessModule featureModule, ClassHandlerFactory classHandlerFactory)
			throws DebugException
	{
		super(javaType, featureModule, classHandlerFactory);
	}
}
