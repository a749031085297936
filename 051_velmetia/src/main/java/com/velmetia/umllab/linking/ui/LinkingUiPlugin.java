/*
 * Bundle activator that is the shared instance while it is started and owns one LinkingService,
 * created lazily.
 */
package com.velmetia.umllab.linking.ui;

import com.velmetia.obf.service.LinkingService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class LinkingUiPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID ="com.velmetia.umllab.linking.ui";

	private static LinkingUiPlugin instance;
	
	private LinkingService linkingService;
	
	
	/**
	 * Returns null before start has run and after stop.
	 */
	public static LinkingUiPlugin getInstance()
	{
		return instance;
	}
	
	 /**
	  * The service is built on the first call and then kept. stop disposes it and clears the
	  * field, so a later call would build a new one.
	  */
	 public LinkingService getLinkingService()
	 {
		  if(this.linkingService == null)
		  {
			  this.linkingService = new LinkingService();	  
		  }
		  return this.linkingService;
	 }
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		if(this.linkingService != null)
		{
			this.linkingService.dispose();
			this.linkingService = null;
		}
		instance = null;
	}
}
