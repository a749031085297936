/*
 * At workbench start, registers for feature changes and schedules a background job that warms up
 * AppRegistry and initializes ReverseImporter, provided reverse engineering or verification is
 * enabled. If neither is enabled at start, each later feature change tries again. Once a job has
 * been scheduled, further calls return early, since templatesLoading is never reset here.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.obf.app.AppContext;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.engine.ReverseImporter;
import com.velmetia.obf.events.ChangeEvent;
import com.velmetia.obf.features.FeatureChecker;
import com.velmetia.obf.features.ReverseFeature;
import com.velmetia.obf.features.TemplateListener;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.roundtrip.AppRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

public class ReverseStartup implements TemplateListener, IStartup {

    /**
     * Read once per instance. -Dcom.velmetia.codegen.skipPreloadingTemplates=true turns
     * preloading off, including retries after feature changes.
     */
    private final boolean skipPreload = Boolean.getBoolean("com.velmetia.codegen.skipPreloadingTemplates");

    /**
     * Set once and never cleared, so there is at most one job per instance. compareAndSet below
     * decides which concurrent caller schedules it; the get() before it only skips the feature
     * lookup.
     */
    private final AtomicBoolean templatesLoading = new AtomicBoolean(false);

    public void earlyStartup() {
        AppContext appCtx = AppContext.getInstance();
        // The listener is added before the first attempt, so a feature enabled later still
        // triggers preloading.
        appCtx.getFeatureChecker().addListener(this);
        preloadTemplates();
    }

    private void preloadTemplates() {
        if (skipPreload) {
            return;
        }
        if (templatesLoading.get()) {
            return;
        }
        FeatureChecker featureChecker = AppContext.getInstance().getFeatureChecker();
        boolean reverseEnabled = featureChecker.isEnabled(ReverseFeature.REVERSE_ENGINEERING);
        boolean verifyEnabled = featureChecker.isEnabled(ReverseFeature.VERIFICATION);
        if ((reverseEnabled || verifyEnabled) && templatesLoading.compareAndSet(false, true)) {
            new BundleJob(ReversePlugin.getDefault(), "Initializing Reverse Engineering") {
                protected IStatus run(IProgressMonitor monitor) {
                    final AppRegistry reg = AppRegistry.getInstance();
                    reg.warmUp();

                    final ReverseImporter reverseImporter = ReverseImporter.getInstance();
                    final ErrorReporter errorReporter = ErrorReporter.getInstance();
                    // Problems are passed to the ErrorReporter given here. The job returns
                    // OK_STATUS once initialize returns.
                    reverseImporter.initialize(errorReporter, monitor);

                    return Status.OK_STATUS;
                }
            }.schedule();
        }
    }

    public void featuresChanged(final ChangeEvent changed) {
        preloadTemplates();
    }

}
