package com.velmetia.obf.validation;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.umllab.validation.UmlConstraintValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Validates OCL constraints. If a constraint does not evaluate to true, the
 * constraint's severity is used to create a status with the Description body as a
 * status message. If no description is provided, a message derived from the OCL
 * is used. If the constraint evaluates to true, a status with severity OK is
 * created for the constraint.
 * <p>
 * A rule is an owned rule of a stereotype whose OCL body is used as the rule
 * expression. If the stereotype has the keyword "validateChildren", then all
 * children of the stereotyped element are also validated.
 * </p>
 */
public class OclConstraintValidator extends AbstractModelConstraint {

	/**
	 * The status from this validator.
	 */
	public static class OclConstraintStatus extends ConstraintStatus {
		/**
		 * Lets users of the status find the rule that produced it. It is null until
		 * setOclConstraint is called.
		 */
		private Constraint oclConstraint;

		public OclConstraintStatus(IModelConstraint constraint,
				EObject resultLocus, int severity, String message) {
			// Every status from this validator has code OCL_CONSTRAINT (3505) and no exception.
			super(constraint, resultLocus, severity, DiagnosticCodes.OCL_CONSTRAINT, message, null);
		}

		/**
		 * @param oclConstraint
		 *            The oclConstraint to set.
		 */
		public void setOclConstraint(Constraint oclConstraint) {
			this.oclConstraint = oclConstraint;
		}

		/**
		 * @return Returns the oclConstraint.
		 */
		public Constraint getOclConstraint() {
			return oclConstraint;
		}
	}

	/**
	 * Returns the stereotypes with OCL rules applied to the specified model in
	 * the order as defined by the model. The result is mapped by the profile
	 * that the stereotype is in.
	 * 
	 * @param umlModel
	 *            The uml model to look in.
	 * @return The map of stereotypes. Never <code>null</code>.
	 */
	public static Map<Profile, Collection<Stereotype>> getRuleStereotypesByProfile(
			org.eclipse.uml2.uml.Package umlModel) {
		if (umlModel == null)
			return Collections.emptyMap();

		// LinkedHashMap and LinkedHashSet keep profiles and stereotypes in model order. A profile
		// without rule stereotypes gets no entry.
		Map<Profile, Collection<Stereotype>> profileToRuleStereotypes = new LinkedHashMap<Profile, Collection<Stereotype>>();
		for (Iterator iterator = umlModel.getAllAppliedProfiles().iterator(); iterator
				.hasNext();) {
			Profile profile = (Profile) iterator.next();
			Collection<Stereotype> ruleStereotypes = new LinkedHashSet<Stereotype>();
			collectRuleStereotypes(profile, ruleStereotypes);
			if (!ruleStereotypes.isEmpty())
				profileToRuleStereotypes.put(profile, ruleStereotypes);
		}
		return profileToRuleStereotypes;
	}

	/**
	 * Walks nested packages recursively. Only Profiles contribute their owned stereotypes, and
	 * only those with at least one owned rule; plain packages are only traversed. The set drops
	 * duplicates.
	 */
	private static void collectRuleStereotypes(
			org.eclipse.uml2.uml.Package pkg,
			Collection<Stereotype> ruleStereotypes) {
		if (pkg instanceof Profile)
			for (Iterator iterator = ((Profile) pkg).getOwnedStereotypes()
					.iterator(); iterator.hasNext();) {
				Stereotype stereotype = (Stereotype) iterator.next();
				if (!stereotype.getOwnedRules().isEmpty())
					ruleStereotypes.add(stereotype);
			}

		for (Iterator iterator = pkg.getNestedPackages().iterator(); iterator
				.hasNext();) {
			org.eclipse.uml2.uml.Package nestedPackage = (org.eclipse.uml2.uml.Package) iterator
					.next();
			collectRuleStereotypes(nestedPackage, ruleStereotypes);
		}
	}

	@Override
	public IStatus validate(IValidationContext ctx) {
		if (ctx.getTarget() instanceof Element) {
			Element element = (Element) ctx.getTarget();
			
			org.eclipse.uml2.uml.Package validationPackage = UmlLabUtil
					.getPackageOf(element);
			List<IStatus> statuses = new ArrayList<IStatus>();
			// Walks from the element up through every owner. The element's own stereotypes always
			// apply. An owner's stereotype applies only if it has the "validateChildren" keyword.
			for (Element owner = element; owner != null; owner = owner
					.getOwner()) {
				for (Iterator iterator = owner.getStereotypeApplications()
						.iterator(); iterator.hasNext();) {
					EObject stereotypeApplication = (EObject) iterator.next();
					Stereotype stereotype = UMLUtil
							.getStereotype(stereotypeApplication);
					if (element != owner
							&& !stereotype.hasKeyword("validateChildren")) {
						continue;
					}
					for (Iterator iterator1 = stereotype.getOwnedRules()
							.iterator(); iterator1.hasNext();) {
						Constraint ruleConstraint = (Constraint) iterator1
								.next();
						// Rules not enabled for the element's package are skipped.
						if (UmlConstraintValidator.isConstraintEnabled(
								ruleConstraint, validationPackage)) {
							IStatus status = evaluateConstraint(ctx, element,
									ruleConstraint, stereotypeApplication);
							// Null means no query could be built for the rule, so nothing is
							// reported for it.
							if (status != null) {
								statuses.add(status);
							}
						}
					}

				}
			}

			// No results gives a plain success. One result is returned as is. Several are wrapped
			// in a multi-status.
			switch (statuses.size()) {
			case 0:
				return ctx.createSuccessStatus();
			case 1:
				return statuses.get(0);
			default:
				return ConstraintStatus.createMultiStatus(ctx,
						UmlLabMessages.OCLConstraint_4, null, statuses);
			}
		}
		return ctx.createSuccessStatus();
	}

	private IStatus evaluateConstraint(IValidationContext ctx,
			EObject elementToValidate, Constraint oclConstraint,
			EObject stereotypeApplication) {
		try {
			// A CoreException while building the query becomes a warning on the element instead of
			// propagating.
			OCL.Query query = ConstraintUtils.createQuery(oclConstraint);
			return query == null ? null : runQuery(ctx, elementToValidate,
					oclConstraint, stereotypeApplication, query);
		} catch (CoreException ex) {
			return createStatus(ctx, IStatus.WARNING, oclConstraint, ex
					.getStatus().getMessage(), elementToValidate);
		}
	}

	private IStatus runQuery(IValidationContext ctx, EObject elementToValidate,
			Constraint oclConstraint, EObject stereotypeApplication,
			OCL.Query query) {
		try {
			boolean isApplied;
			// A rule whose stereotype is applied to the element itself is checked against the
			// stereotype application. A rule reached through validateChildren on an owner is
			// checked against the child element.
			if (UMLUtil.getBaseElement(stereotypeApplication) != elementToValidate) {
				isApplied = query.check(elementToValidate);
			} else {
				isApplied = query.check(stereotypeApplication);
			}
			if (!isApplied) {
				String description = ConstraintUtils.getBody(oclConstraint,
						"Description"); //$NON-NLS-1$
				// A non-empty "Description" body is the message. Otherwise the "OCL" body is
				// formatted into a generic message.
				String errorMessage = description != null
						&& description.length() > 0 ? description : String
						.format(UmlLabMessages.OCLConstraint_1,
								new Object[] { ConstraintUtils.getBody(
										oclConstraint, "OCL") }); //$NON-NLS-1$
				return createStatus(ctx, ConstraintUtils
						.getSeverity(oclConstraint), oclConstraint,
						errorMessage, elementToValidate);
			}
			// A passing rule still yields a status, with severity 0, so every evaluated rule is
			// reported.
			return createStatusForConstraint(ctx, oclConstraint,
					UmlLabMessages.OCLConstraint_5, ctx.getTarget());
		} catch (Exception ole) {
			String message = String.format(UmlLabMessages.OCLConstraint_3,
					new Object[] { ole.getMessage() });
			UmlLabLogger.getInstance().log(message, ole);
			return createStatus(ctx, IStatus.ERROR, oclConstraint, message,
					elementToValidate);
		}
	}

	private IStatus createStatus(IValidationContext ctx, int severity,
			Constraint constraint, String message, EObject target) {
		// A failed rule must never look OK. Severity 0 is raised to 1 (IStatus.INFO); for example,
		// a failed rule whose severity is 0 is reported with severity 1.
		return buildStatus(ctx, severity == IStatus.OK ? IStatus.INFO : severity, constraint,
				message, target);
	}

	private IStatus createStatusForConstraint(IValidationContext ctx,
			Constraint constraint, String message, EObject target) {
		return buildStatus(ctx, 0, constraint, message, target);
	}

	private IStatus buildStatus(IValidationContext ctx, int severity,
			Constraint oclConstraint, String message, EObject target) {
		// The context's failure status is used only for its IModelConstraint. Severity, target and
		// message come from the arguments.
		IConstraintStatus emfStatus = (IConstraintStatus) ctx
				.createFailureStatus(new Object[0]);
		OclConstraintStatus oclStatus = new OclConstraintStatus(emfStatus
				.getConstraint(), target, severity, message);
		oclStatus.setOclConstraint(oclConstraint);
		return oclStatus;
	}

}
