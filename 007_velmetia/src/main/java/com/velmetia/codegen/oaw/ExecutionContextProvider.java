package com.velmetia.codegen.oaw;

import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.config.ConfigItem;
import com.velmetia.obf.config.ConfigSet;
import com.velmetia.obf.feedback.FeedbackControl;
import com.velmetia.obf.templates.TemplateRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the code generator's configuration of the template language, as the reverse engine's
 * template registry reads it.
 */
public class ExecutionContextProvider {

	private static final ExecutionContextProvider DEFAULT = new ExecutionContextProvider();

	private final Configuration configuration = new Configuration();

	public static ExecutionContextProvider getDefault() {
		return DEFAULT;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Whether the template language is in use, the template files still to apply, the observers of
	 * that set and the feedback shown while the templates load.
	 */
	public static class Configuration {

		private final List<TemplateConfiguration<ConfigItem>> listeners = new CopyOnWriteArrayList<TemplateConfiguration<ConfigItem>>();

		/**
		 * In use while the code generator's template registry holds templates.
		 */
		public boolean isEnabled() {
			OawPlugin plugin = OawPlugin.getInstance();
			if (plugin == null || plugin.getCore().getResourceManager() == null) {
				return false;
			}
			TemplateRegistry registry = plugin.getTemplateRepository();
			return registry != null && !registry.isRegistryEmpty();
		}

		/**
		 * The template files are the code generator's, which its own registry updater applies
		 * (the reverse template update runs it first), so none are left to apply here.
		 */
		public ConfigSet getSettings() {
			return ConfigSet.TEMPLATES;
		}

		public void addListener(TemplateConfiguration<ConfigItem> listener) {
			listeners.add(listener);
		}

		/**
		 * No feedback control is kept: the template update reports through its own job.
		 */
		public FeedbackControl getFeedbackControl() {
			return null;
		}
	}
}
