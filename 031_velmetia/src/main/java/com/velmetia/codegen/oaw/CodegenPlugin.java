package com.velmetia.codegen.oaw;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.velmetia.obf.xpand.XpandEngine;
import com.velmetia.obf.templates.TemplateRegistry;

/**
 * The central class controlling the life cycle of the codegen-oaw plug-in bundle.
 * 
 */
public class CodegenPlugin extends Plugin {

	private static CodegenPlugin            instance;
	public  static final String             PLUGIN_ID                         = "com.velmetia.codegen.oaw";
	public  static final String             TEMPLATE_PROVIDER_ID              = PLUGIN_ID + ".templateProvider";
	
	public  static final String             OMIT_SEPARATOR_ON_EMPTY_ITERATION = "omitSeperatorOnEmptyIteration"; 

	@Override
	public void start(BundleContext context) throws Exception {
		//the context may be null; the bundle start is skipped then
		if (context != null)
			super.start(context);
		// The instance is set even without a context, so getInstance answers this plug-in after
		// start in either case.
		instance = this;
	}
	
	public static CodegenPlugin getInstance() {
		return instance;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// getCore reads Generator.INSTANCE rather than this field, so the core can still be reset
		// after the field is cleared.
		instance = null;
		getCore().reset();
		//the context may be null; the bundle stop is skipped then
		if (context != null)
			super.stop(context);
    }
	
	public XpandEngine getCore(){
		return XpandEngine.INSTANCE;
	}
	
	public TemplateRegistry getResourceManager(){
		return getCore().getResourceManager().getLanguageRegistry();
	}

}
