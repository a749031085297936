package com.velmetia.obf.service;

/**
 * The service object of the linking UI plug-in: created on first request by
 * {@link com.velmetia.umllab.linking.ui.LinkingUiPlugin#getLinkingService()} and disposed when the
 * plug-in stops. It holds no resources of its own.
 */
public class LinkingService {

	public LinkingService() {
	}

	/**
	 * Releases the service; the plug-in drops it afterwards.
	 */
	public void dispose() {
	}
}
