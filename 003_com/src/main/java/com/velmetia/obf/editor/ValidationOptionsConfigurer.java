/*
 * On each newly created editing domain, copies its default transaction options, adds the plugin's
 * shell adapter under "validate_edit_context", and stores the copy back as the new defaults.
 */
package com.velmetia.obf.editor;

import com.velmetia.editing.EditingDomainFactory;
import com.velmetia.editing.TracingEditingDomain;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationOptionsConfigurer implements EditingDomainFactory.DomainCallback {
	public void onDomainCreated(TracingEditingDomain configuration) {
		// Works on a copy, so the map the domain returned is not changed in place.
		Map txOptions = new LinkedHashMap(configuration.getDefaultTransactionOptions());
		txOptions.put("validate_edit_context", UmlLabPlugin.getShellAdapter());
		configuration.setDefaultTransactionOptions(txOptions);
	}
}
