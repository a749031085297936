/*
 * Runs two validation passes over one object: the inherited UML checks, limited to enabled
 * built-in constraints, and an EMF Validation batch run whose descriptors are switched on or off
 * for this call. Both settings come from a ConstraintConfiguration stored in the context under
 * "OCLConstraintConfiguration". Descriptor enablement is global, so validate saves it first and
 * restores it in a finally block, as it does with the context's "monitor" entry.
 */
package com.velmetia.umllab.validation;

import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.obf.constraints.ConstraintConfiguration;
import com.velmetia.obf.constraints.ConstraintKind;
import com.velmetia.obf.constraints.ConstraintProfile;
import com.velmetia.obf.descriptors.ConstraintSetter;
import com.velmetia.obf.logging.LogEntry;
import com.velmetia.obf.logging.Logger2;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.uml2.uml.Constraint;

@SuppressWarnings({"restriction","nls"})
public class UmlConstraintValidator
	extends ConfigurableUMLValidator
{ 
	// Holds the class that getInstance creates: a generated subclass, or this class itself when
	// ClassNotFoundException is caught and logged as a warning.
	private static final Class<? extends UmlConstraintValidator> validatorClass;
	
	static {
		Class<? extends UmlConstraintValidator> cls = UmlConstraintValidator.class;
		
		try {
			cls = ValidatorSubclassGenerator.generateSubclass(cls);
		} catch (ClassNotFoundException e) {
			// fall back to this class itself
			Logger2.getDefault().log(
						LogEntry.Severity.WARNING,
						"Unable to configure UML constraint validation",
						e);
		}
		
		validatorClass = cls;
	}
	
	public static UmlConstraintValidator getInstance() {
		return ValidatorSubclassGenerator.instantiate(validatorClass);
	}
	
	// Each instance has its own batch validator, which the constructor sets to walk only the given
	// objects, include live constraints and leave passing constraints out.
	private final IBatchValidator batchValidator = (IBatchValidator) ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH);

	public UmlConstraintValidator() {
		batchValidator.setTraversalStrategy(new CollectionTraversalStrategy());
		batchValidator.setIncludeLiveConstraints(true);
		batchValidator.setReportSuccesses(false);
	}

	public static boolean isConstraintEnabled(Constraint constraint, org.eclipse.uml2.uml.Package package_) {
		boolean isEnabled = false;

		ConstraintProfile profile = ConstraintProfile.forPackage(package_);
		
		isEnabled = profile.isEnabled(constraint);
		
		return isEnabled;
	}

	@Override
	protected boolean isEnabled(String constraintID, Map<Object, Object> context) {
		Object v = context.get("OCLConstraintConfiguration");

		if (v instanceof ConstraintConfiguration) {
			ConstraintConfiguration configuration = (ConstraintConfiguration) v;

			return configuration.isEnabled(ConstraintKind.UML_BUILD_IN, constraintID);
		}

		// Without a configuration in the context, every built-in constraint counts as disabled.
		return false;
	}

	@Override
	public boolean validate(
				EClass eClass, 
				EObject eObject, 
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		IProgressMonitor monitor = getProgressMonitor(context);

		if (monitor != null && monitor.isCanceled()) {
			return false;
		}

		// Expects a ConstraintConfiguration under this key. Each descriptor's previous state is
		// recorded just before it is changed, and the returned map is what the finally block
		// restores.
		Map<String, Boolean> oldEnablements = applyProgrammaticConfiguration((ConstraintConfiguration) context.get("OCLConstraintConfiguration"));
		
		try {
			// the UML validator gets 3 of 10 ticks, the batch validator the rest
			final SubMonitor subMon = SubMonitor.convert(monitor, 10); 
			
			// The inherited pass reads its monitor from the context, so the entry is swapped for a
			// 3-tick child here and set back in the finally block.
			context.put("monitor", subMon.newChild(3));
			boolean oclResult = super.validate(eClass, eObject, diagnostics, context);

			if (monitor != null && monitor.isCanceled()) {
				return false;
			}

			IStatus oclStatus = batchValidator.validate(eObject, subMon.newChild(7));

			// Batch findings join the same chain, and the result needs both passes to succeed. A
			// WARNING (2) status keeps true, while ERROR (4) or CANCEL (8) gives false.
			addStatusDiagnostics(oclStatus, diagnostics, eObject);

			// An error among the batch findings makes the object invalid too.
			return oclResult && oclStatus.getSeverity() < IStatus.ERROR;

		} finally {
			context.put("monitor", monitor);
			restoreEnabledStates(oldEnablements);
		}
	}

	private void restoreEnabledStates(Map<String, Boolean> oldEnablements) {
		// Only ids present in the snapshot are restored; any other descriptor keeps its current
		// state.
		for (IConstraintDescriptor desc : ConstraintSetter.getConstraintDescriptors()) {
			Boolean oldEnabled = oldEnablements.get(desc.getId());

			if (oldEnabled != null) {
				desc.setEnabled(oldEnabled);
			}
		}
	}

	private Map<String, Boolean> applyProgrammaticConfiguration(ConstraintConfiguration configuration) {
		Map<String, Boolean> oldState = new LinkedHashMap<String, Boolean>();

		for (IConstraintDescriptor desc : ConstraintSetter.getConstraintDescriptors()) {
			String id = desc.getId();

			oldState.put(id, desc.isEnabled());
			desc.setEnabled(configuration.isEnabled(ConstraintKind.IXVEZA_PROGRAMMATIC, id));
		}

		return oldState;
	}

	private IProgressMonitor getProgressMonitor(Map<Object, Object> context) {
		Object v = context.get("monitor");

		if (v instanceof IProgressMonitor) {
			return (IProgressMonitor) v;
		}
		
		return null;
	}
	
	// Multi-statuses are flattened: only leaf statuses become diagnostics, each with the leaf's
	// severity, plugin id, code and message and with the validated object as data. With a null
	// chain, the leaves are dropped.
	private void addStatusDiagnostics(IStatus oclStatus, DiagnosticChain diagnostics, EObject eObject) {
		if (oclStatus.isMultiStatus()) {
			for (IStatus child : oclStatus.getChildren()) {
				addStatusDiagnostics(child, diagnostics, eObject);
			}
		} else if (diagnostics != null) {
			diagnostics.add(new BasicDiagnostic(
						oclStatus.getSeverity(),
						oclStatus.getPlugin(),
						oclStatus.getCode(),
						oclStatus.getMessage(),
						new Object[] { eObject }));
		}				
	}
}
