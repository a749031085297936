/*
 * On workbench startup, asks the license checker about the roundtrip feature. Once a response
 * shows that feature as licensed, it schedules one background job that warms the reverse engine by
 * loading its evaluators and its template set. The same check runs on every license state change
 * reported to this listener, so a license granted after startup still triggers the preload. The
 * initialized flag limits the job to one run per instance, and the skip property turns the preload
 * off entirely.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.app.AppContext;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.licensing.LicenseChecker;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

public class RoundtripLicenseStartup implements LicenseStateListener, IStartup {

    /**
     * Set when the preload job is scheduled; atomic so that concurrent calls from startup and from
     * license callbacks cannot both schedule it.
     */
    private final AtomicBoolean initialized;
    private final boolean skipPreload;

    public RoundtripLicenseStartup() {
        this.initialized = new AtomicBoolean(false);
        // Boolean.getBoolean reads a JVM system property, e.g.
        // -Dcom.velmetia.codegen.skipPreloadingTemplates=true. An absent property or any
        // value other than "true" (case-insensitive) means false.
        this.skipPreload = Boolean.getBoolean("com.velmetia.codegen.skipPreloadingTemplates");
    }

    @Override
    public void earlyStartup() {
        // The current state is checked before registering, so a license already present at startup
        // is handled without waiting for a state change.
        this.loadLicenseState();

        LicensingClient client = LicensingClient.get();
        client.registerLicenseStateListener("de.ixveza.feature.roundtrip", this);
    }

    private void loadLicenseState() {
        LicenseChecker provider = AppContext.getInstance().getLicenseChecker();
        // A LicenseException from requestLicense is caught below and skips the check, so
        // preloading can then start only from a later stateChanged call.
        try {
            LicenseResponse response = provider.requestLicense("de.ixveza.feature.roundtrip");
            this.handleLicense(response);
        } catch (LicenseException e) {
        }
    }

    private void handleLicense(final LicenseResponse response) {
        if(this.skipPreload) {
            return;
        }
        
        if(this.initialized.get()) {
            return;
        }
        
        if(response.isValid() && response.getValidity() == LicenseResponse.Validity.LICENSED && response.getFeatureId().contentEquals("de.ixveza.feature.roundtrip")) {
            // The get above is only an early exit; this compareAndSet decides which caller
            // schedules, since two callers could both pass the get. The flag stays set even if the
            // job later fails, so the preload is never retried.
            if(this.initialized.compareAndSet(false, true)) {
                BundleJob preload = new BundleJob(ReversePlugin.getDefault(), "Initializing Reverse Engineering") {
                    @Override
                    protected IStatus run(final IProgressMonitor monitor) {
                        // the reverse engine's contributions, then its template set, whose
                        // creation loads the templates
                        com.velmetia.adapters.ReversePlugin engine = com.velmetia.adapters.ReversePlugin.getInstance();
                        engine.getReverseEvaluators();
                        engine.getReverseTemplateSetCache();
                        return Status.OK_STATUS;
                    }
                };
                preload.schedule();
            }
        }
    }
    

    @Override
    public void stateChanged(final LicenseResponse response) {
        this.handleLicense(response);
    }
}
