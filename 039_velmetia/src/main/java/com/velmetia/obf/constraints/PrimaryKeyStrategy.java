package com.velmetia.obf.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.elements.ElementRef;
import com.velmetia.obf.execution.ExecutionMode;
import com.velmetia.obf.execution.ExecutionReport;
import com.velmetia.obf.execution.FeatureRequest;
import com.velmetia.obf.execution.ParameterValue;
import com.velmetia.obf.strategy.AbstractFeatureStrategy;
import com.velmetia.obf.strategy.AbstractStrategyExecutor;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Applies the "Persistency::PrimaryKey" stereotype to a named member of the eContainer classifier.
 * It runs only in CREATE mode.
 */
public class PrimaryKeyStrategy extends AbstractFeatureStrategy {
	public PrimaryKeyStrategy() {
		super("Persistency::PrimaryKey", false);
	}

	public Object createExecutor(ClassHandler classHandler, ElementRef primaryTarget, FeatureRequest request) {
		return new PrimaryKeyExecutor(classHandler);
	}

	private final class PrimaryKeyExecutor extends AbstractStrategyExecutor {
		private PrimaryKeyExecutor(ClassHandler classHandler) {
			super(classHandler);
		}

		protected Object execute(FeatureRequest request, ExecutionMode mode, ExecutionReport report) throws Exception {
			if (!mode.allows(ExecutionMode.CREATE)) {
				return null;
			}
			// Both accepted parameters, the name and eContainer, must be present.
			if (getParameters().size() < 2) {
				return null;
			}
	
			Object target = ((ParameterValue)getParameters().get("eContainer")).getObject();
			// a primary key can only be defined for a classifier - if no classifier is specified it will not be possible to execute the request
			if (target instanceof Classifier) {
				String name = getStringParameter(NAME_PARAMETER, request, report.getLogManager());
				// in any case we need a name
				if (name == null) {
					return null;
				}
				// An unknown member name yields null, and no member is created for it.
				Element result = ((Classifier)target).getMember(name);
				if (result != null) {
					// check on stereotype application
					Stereotype id = result.getApplicableStereotype("Persistency::PrimaryKey");
					// The stereotype is applied only once. The member is returned even if it
					// already had the stereotype, so repeated requests give the same result.
					if (result.getStereotypeApplication(id) != null) {
						// the primary key has already been defined
					} else {
						result.applyStereotype(id);
					}
					return result;
				}
			}
			return null;
		}

		public boolean accepts(String parameterName) {
			if (NAME_PARAMETER.equals(parameterName) || "eContainer".equals(parameterName)) {
				return true;
			}
			return false;
		}
	}
}
