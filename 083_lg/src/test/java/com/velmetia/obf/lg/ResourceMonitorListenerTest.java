package com.velmetia.obf.lg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.internal.resources.ui.ResourcesUiBridgePlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Mylyn's resource monitoring (changed files enter the active task context) is paused while code
 * is generated for a whole model and then set back to what the user chose.
 */
class ResourceMonitorListenerTest {

	private static final String MONITOR_ENABLED = "org.eclipse.mylyn.ide.resources.resource.monitor.enabled";

	private final ResourcesUiBridgePlugin resources = ResourcesUiBridgePlugin.getDefault();

	private final ResourceMonitorListener listener = new ResourceMonitorListener();

	@AfterEach
	void reset() {
		ContextCore.getContextManager().deactivateContext("task");
		resources.getPreferenceStore().setToDefault(MONITOR_ENABLED);
		resources.setResourceMonitoringEnabled(true);
	}

	@Test
	void wholeModelGenerationInAnActiveContextPausesMonitoringAndRestoresTheUsersChoice() {
		ContextCore.getContextManager().activateContext("task");
		listener.preGenerateCode(null, false);
		assertFalse(resources.isResourceMonitoringEnabled());
		listener.postGenerateCode(null, false, Collections.<IFile>emptySet());
		assertTrue(resources.isResourceMonitoringEnabled());

		// monitoring that the user switched off stays off
		resources.getPreferenceStore().setValue(MONITOR_ENABLED, false);
		listener.preGenerateCode(null, false);
		listener.postGenerateCode(null, false, Collections.<IFile>emptySet());
		assertFalse(resources.isResourceMonitoringEnabled());
	}

	@Test
	void selectiveGenerationAndGenerationWithoutAContextLeaveMonitoringOn() {
		ContextCore.getContextManager().activateContext("task");
		listener.preGenerateCode(null, true);
		assertTrue(resources.isResourceMonitoringEnabled());
		ContextCore.getContextManager().deactivateContext("task");
		listener.preGenerateCode(null, false);
		assertTrue(resources.isResourceMonitoringEnabled());
	}
}
