/*
 * Turns Mylyn resource monitoring off during whole-model code generation while a task context is
 * active. Afterwards it restores monitoring and refreshes links when generation changed files.
 */
package com.velmetia.obf.lg;

import com.velmetia.codegen.api.CodeGenerationListener;
import com.velmetia.mylyn.linking.LinkingManager;
import com.velmetia.obf.ui.DisplayUtil;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.internal.resources.ui.ResourcesUiBridgePlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.uml2.uml.Package;

final class ResourceMonitorListener extends CodeGenerationListener{

    public void preGenerateCode(Package aModel, boolean aSelective) {
        if (!aSelective) {
            // If code is generated for the whole model while a context is
            // active, disable resource monitoring until code generation
            // has finished.
            if (ContextCore.getContextManager().isContextActive()) {
                setResourceMonitoringEnabled(false);
            }
        }
    }

    public void postGenerateCode(Package aModel, boolean aSelective, Set<IFile> changedFiles) {
        if (!aSelective) {
            // Restores the stored preference value rather than the state before generation, so
            // this also applies when preGenerateCode left monitoring on.
            setResourceMonitoringEnabled(isMonitoringEnabledPreference());
        }
        
        if (ContextCore.getContextManager().isContextActive()) {
        	// A null or empty set means no file changed, and the link refresh is skipped.
        	if (changedFiles != null && !changedFiles.isEmpty()) {   
        		Display aDisplay = DisplayUtil.getStandardDisplay();
                // Without a standard display the refresh runs on the calling thread. Otherwise it
                // is queued on that display's thread, and this method returns before the refresh
                // runs.
                if (aDisplay == null) {
                    LinkingManager.getInstance().refreshAll();
                } else {
                    aDisplay.asyncExec(new Runnable() {
                        public void run() {
                            LinkingManager.getInstance().refreshAll();
                        }
                    });
                }
            }
        }
    }

    private void setResourceMonitoringEnabled(boolean enabled) {
        ResourcesUiBridgePlugin.getDefault().setResourceMonitoringEnabled(enabled);
    }

    private boolean isMonitoringEnabledPreference() {
        return ResourcesUiBridgePlugin.getDefault().getPreferenceStore().getBoolean(
                "org.eclipse.mylyn.ide.resources.resource.monitor.enabled");
    }
}
