/*
 * Turns Xpand template names into resource URLs through the language registry, and guesses a
 * template file's charset from its first bytes.
 */
package com.velmetia.obf.xpand;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.internal.xtend.util.internal.icu.CharsetDetector;
import org.eclipse.internal.xtend.util.internal.icu.CharsetMatch;

public class TemplateUtil {

	private TemplateUtil() {
		// Nothing to do
	}

	/**
	 * The last "::" segment is dropped and the rest becomes a path. For example, "a::b::Main"
	 * gives base "a::b", then "a/b.xpt", and null is returned when the registry has no such
	 * resource.
	 */
	public static URL getTemplateUrl(String templateName) {
		if (templateName == null) {
			return null;
		}
		String format = "xpt";

		String target = getTemplateBase(templateName);

		target = target.replaceAll("::", "/");

		target += "." + format;

		URL url = getOawExtensions().getLanguageRegistry().getResourceUrl(target);
		if (url != null) {
			return url;
		}
		return null;
	}

	public static String getTemplateBase(String templateName)
	{
		// A name without "::" makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return templateName.substring(0, templateName.lastIndexOf("::"));
	}

	public static Charset detectCharset(URL url) {
		try (InputStream inputStream = url.openStream()) {

			inputStream.mark(65);

			byte[] buffer = new byte[64];

			// A single read may fill fewer than 64 bytes, and any unfilled slots stay zero during
			// the scan and detection below.
			inputStream.read(buffer);

			// a 0xC7 byte in the header is taken as MacRoman
			for (int i = 0; i < buffer.length; ++i) {
				if (buffer[i] == -57) {
					return Charset.forName("MacRoman");
				}
			}

			// Otherwise ICU detection guesses from the same buffer. The result is null when
			// nothing matches or the stream cannot be read.
			CharsetDetector detector = new CharsetDetector();
			detector.setText(buffer);
			CharsetMatch match = detector.detect();
			if (match != null)
				return Charset.forName(match.getName());
		} catch (IOException ex) {
			return null;
		}
		return null;
	}

	private static PluginResourceManager getOawExtensions() {
		return OawPlugin.getInstance().getCore().getResourceManager();
	}

}
