/*
 * Keeps the running activator in a static field and builds the code generator API lazily on first
 * request. Stop clears both fields, so the first request after a restart creates a new instance.
 */
package com.velmetia.codegen.api;

import com.velmetia.obf.i.CodeGeneratorApiImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CodeGeneratorApiActivator implements BundleActivator
{

	/** Plug-in Identifier */
	public static final String PLUGIN_ID = "com.velmetia.codegen.api";

	private static CodeGeneratorApiActivator activator;

	private CodeGeneratorApi codeGeneratorApi;

	public void start(BundleContext context) throws Exception
	{
		activator = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		activator = null;
		codeGeneratorApi = null;
	}

	/**
	 * Returns null before start and after stop. CodeGeneratorApi.INSTANCE reads this when the
	 * interface is first initialized, so that must happen while the bundle is started.
	 */
	public static CodeGeneratorApiActivator getActivator()
	{
		return activator;
	}

	public CodeGeneratorApi getCodeGeneratorApi()
	{
		if (codeGeneratorApi == null)
		{
			codeGeneratorApi = new CodeGeneratorApiImpl();
		}
		return codeGeneratorApi;
	}
}
