package com.velmetia.umllab.validation;

import java.util.LinkedHashMap;
import java.util.Map;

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

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.validation.ConstraintUtils;
import com.velmetia.umllab.constraintconfig.ConstraintKind;
import com.velmetia.umllab.constraintconfig.ConstraintSettings;
import com.velmetia.umllab.constraintconfig.SettingsAdapterFactory;

/**
 * Validates UML models with the built-in UML validation and with EMF batch
 * validation. Which constraints are enabled is determined by the
 * {@link ConstraintSettings} stored in the validation context.
 * 
 * @see ConstraintSettings
 * @see ConstraintKind
 */
public class UmlConstraintValidator extends ConfigurableUMLValidator {

	private static final Class<? extends UmlConstraintValidator> validatorClass;

	static {
		// Falls back to this class when resolution fails, so validatorClass is never null and
		// instances can still be created.
		Class<? extends UmlConstraintValidator> c = UmlConstraintValidator.class;
		try {
			c = ValidatorSubclassGenerator.generateSubclass(c);
		} catch (ClassNotFoundException e) {
			StatusLog.getCurrent().logWithException(LogMessage.Severity.WARNING,
					"Unable to configure UML constraint validation", e);
		}
		validatorClass = c;
	}

	public static UmlConstraintValidator getConfiguredInstance() {
		return ValidatorSubclassGenerator.instantiate(validatorClass);
	}

	private final IBatchValidator batchValidator;

	public UmlConstraintValidator() {
		// Each instance owns its own batch validator. Live constraints are included and successes
		// are not reported, so only problems reach addStatusDiagnostics.
		batchValidator = (IBatchValidator) ModelValidationService.getInstance()
				.newValidator(EvaluationMode.BATCH);
		batchValidator.setTraversalStrategy(new CollectionTraversalStrategy());
		batchValidator.setIncludeLiveConstraints(true);
		batchValidator.setReportSuccesses(false);
	}

	public static boolean isConstraintEnabled(Constraint constraint, org.eclipse.uml2.uml.Package contextPackage) {
		return SettingsAdapterFactory.settingsOf(contextPackage).isEnabled(constraint);
	}

	/**
	 * A built-in constraint is enabled only if the constraint settings in the
	 * context enable it.
	 */
	@Override
	protected boolean isEnabled(String namespace, Map<Object, Object> context) {
		// A missing entry, or one that is not a ConstraintSettings, disables every built-in
		// constraint.
		final Object obj = context.get("OCLConstraintConfiguration");
		if ((obj instanceof ConstraintSettings)
				&& ((ConstraintSettings) obj).isEnabledFor(ConstraintKind.UML_BUILD_IN, namespace))
			return true;
		return false;
	}

	/**
	 * Runs the parent's validation, then the batch validation with the
	 * constraints enabled by the settings in the context. The previous
	 * enablement of the constraints is restored afterwards.
	 * 
	 * @see com.velmetia.umllab.constraintconfig.ConstraintSettings
	 */
	@Override
	public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		final IProgressMonitor progressMonitor = getMonitor(context);
		// Checked before the configuration is applied, so an early cancel leaves enablement
		// untouched.
		if ((progressMonitor != null) && progressMonitor.isCanceled()) {
			return false;
		}
		// The context must map this key to a ConstraintSettings, because the cast is unchecked.
		final Map<String, Boolean> savedSettings = applyConfiguration(
				(ConstraintSettings) context.get("OCLConstraintConfiguration"));
		// Parent performs well-formedness validation.
		boolean valid = false;
		try {
			// Ten units in all: three for the parent's checks and seven for batch validation. A
			// null monitor is accepted.
			SubMonitor subMonitor = SubMonitor.convert(progressMonitor, 10);
			// The parent reads its monitor from the context, so the child is swapped in here and
			// the original is put back in finally.
			context.put("monitor", subMonitor.newChild(3));
			valid = super.validate(eClass, eObject, diagnostics, context);
			// Check for cancellation
			if ((progressMonitor != null) && progressMonitor.isCanceled()) {
				// Returns false on cancel even if the parent found the model valid. The finally
				// block still restores state.
				return false;
			}
			// Batch-validated constraints
			final IStatus batchStatus = batchValidator.validate(eObject, subMonitor.newChild(7));
			addStatusDiagnostics(batchStatus, diagnostics, eObject);
			valid = valid && (batchStatus.getSeverity() < IStatus.ERROR);
		} finally {
			// Restore the original monitor in the context
			context.put("monitor", progressMonitor);
			// Enablement is set on the descriptors themselves, so it is restored on every exit,
			// including exceptions and cancellation.
			restoreEnablement(savedSettings);
		}
		return valid;
	}

	private void restoreEnablement(Map<String, Boolean> savedSettings) {
		for (IConstraintDescriptor vd : ConstraintUtils.findValidators()) {
			// Descriptors not captured by applyConfiguration have no entry and keep their current
			// state.
			final Boolean enabled = savedSettings.get(vd.getId());
			if (enabled != null) {
				vd.setEnabled(enabled.booleanValue());
			}
		}
	}

	private Map<String, Boolean> applyConfiguration(final ConstraintSettings config) {
		final Map<String, Boolean> result = new LinkedHashMap<>();
		// Capture the current enablement and apply the configuration.
		for (IConstraintDescriptor vd : ConstraintUtils.findValidators()) {
			final String namespace = vd.getId();
			result.put(namespace, vd.isEnabled());
			vd.setEnabled(config.isEnabledFor(ConstraintKind.IXVEZA_PROGRAMMATIC, namespace));
		}
		return result;
	}

	private IProgressMonitor getMonitor(Map<Object, Object> context) {
		final Object ret = context.get("monitor");
		return (ret instanceof IProgressMonitor) ? (IProgressMonitor) ret : null;
	}

	/** concatenates status and its children (recursively) into diagnostics */
	private void addStatusDiagnostics(IStatus status, DiagnosticChain diagnostics, EObject model) {
		// Only leaf statuses become diagnostics, and each is attached to the validated object
		// rather than the element that failed. With null diagnostics they are dropped.
		if (status.isMultiStatus()) {
			for (IStatus s : status.getChildren()) {
				addStatusDiagnostics(s, diagnostics, model);
			}
		} else if (diagnostics != null) {
			diagnostics.add(
					new BasicDiagnostic(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(),
							new Object[] { model }));
		}
	}
}
