package com.velmetia.emf.util;

/**
 * Plug-in image resource names and the debug option key.
 */
public interface PluginResources {
	public static final String
		LOGO_16X16 = "IxvezaLogo_16x16.png",
		LOGO_32X32 = "IxvezaLogo_32x32.png",
		LOGO_48X48 = "IxvezaLogo_48x48.png",
		LOGO_64X64 = "IxvezaLogo_64x64.png",
		LOGO_128X128 = "IxvezaLogo_128x128.png",
		WATERMARK_160PX = "IxvezaWatermark_160px.png";
	/**
	 * Debug option key in the plug-in-id/option form that Platform.getDebugOption reads.
	 */
	public static final String
		DEBUG_PLUGIN_ID = "com.velmetia.umllab/debug";
}
