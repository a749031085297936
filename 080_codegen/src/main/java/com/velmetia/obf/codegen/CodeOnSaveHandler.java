/*
 * Save participant that regenerates code after a UML model resource is saved. postSave returns
 * early unless either licensed feature is present, skips resources whose root is a Profile or
 * absent, and dispatches generation only when the selected generator's canGenerate agrees. The
 * result of generation is discarded, so a save is never reported as failed because of code
 * generation.
 */
package com.velmetia.obf.codegen;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

public class CodeOnSaveHandler extends SaveParticipant {

	public static final String DONT_SHOW_GENERATE_CODE_ON_SAVE = "com.velmetia.umllab.dontshow.generateCodeOnSave";
	
    public IStatus postSave(Resource resource, IProgressMonitor progressMonitor, IAdaptable uiInfoAdapter) throws CoreException {
    	final LicenseManager featureChecker = UmlLabPlugin.getInstance().getSharedState();
    	// check roundtrip feature
    	final boolean hasRoundtripFeature = featureChecker.isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND);
    	
    	// check emf feature
    	final boolean hasEmfFeature = featureChecker.isLicensed(LicenseScope.EMF_EDITOR);
    	
    	// Either feature alone is enough to continue; both must be missing to skip.
    	if (!hasRoundtripFeature && !hasEmfFeature) {
    		return Status.OK_STATUS;
    	}
    	
        final Package umlPackage = getUmlPackage(resource);
		if (umlPackage == null) {
			return Status.OK_STATUS;
		}
    
		final CodeGenerator generator = CodeGenSettings.getGenerator(umlPackage);
		// Generation runs without confirmation, with confirm set to false; the dispatcher repeats
		// the same generator selection for the package.
		if (generator.canGenerate(progressMonitor, uiInfoAdapter, umlPackage)) {
			CodeGenDispatcher.getInstance().generate(umlPackage, false, progressMonitor, uiInfoAdapter);
		}
		return Status.OK_STATUS;
    }
    
    public ISchedulingRule getSchedulingRule(final Resource resource) {
    	// This uses UmlLabUtil directly, so a Profile still gets the rule of its selected
    	// generator.
    	final Package umlPackage = UmlLabUtil.getRootPackage(resource);
    	return CodeGenDispatcher.getInstance().getSchedulingRule(umlPackage);
    }
    
    /**
     * Returns null, so nothing is done before saving.
     */
    public IStatus preSave(Resource resource, IProgressMonitor progressMonitor, IAdaptable uiInfoAdapter) throws CoreException {
    	return null;
    }
    
    /**
     * Returns null for a Profile, so callers treat profile resources like resources that have no
     * package.
     */
    public static Package getUmlPackage(Resource resource) {
        Package result = ResourceUtils.getUmlPackage(resource);
        if (result instanceof Profile) {
        	// this is apparently a Profile -> ignore
        	return null;
        } else {
        	return result;
        }
    }
    
    public static interface CodeOnSaveListener {
    	void onCodeOnSave();
    }
}
