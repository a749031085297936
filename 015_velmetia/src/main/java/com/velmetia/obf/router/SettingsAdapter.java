package com.velmetia.obf.router;

/**
 * Gives a router its settings.
 */
class SettingsAdapter {
	private final RouterSettings settings;

	SettingsAdapter(RouterSettings settings) {
		this.settings = settings;
	}

	/**
	 * The settings steer the router from now on.
	 */
	void attach(OrthogonalEdgeRouter router) {
		settings.attach(router);
	}

	double getNodeDistance() {
		return settings.getNodeDistance();
	}
}
