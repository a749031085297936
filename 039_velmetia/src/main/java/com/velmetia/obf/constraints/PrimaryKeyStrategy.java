package com.velmetia.obf.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.uml.mapping.ElementBinding;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Applies the "Persistency::PrimaryKey" stereotype to a named member of the eContainer classifier.
 * It runs only from the CREATE_CLASSES load state on.
 */
public class PrimaryKeyStrategy extends TypeMatcher {
	public PrimaryKeyStrategy() {
		super("Persistency::PrimaryKey", false);
	}

	public Object createHandler(ClassHandler classHandler, Variable primaryTarget, InfoNode request) {
		return new PrimaryKeyExecutor(classHandler);
	}

	private final class PrimaryKeyExecutor extends ElementBinding {
		private PrimaryKeyExecutor(ClassHandler classHandler) {
			super(classHandler);
		}

		protected Object compute(InfoNode request, LoadState mode, ResolverContext report) throws Exception {
			if (!mode.isAtLeast(LoadState.CREATE_CLASSES)) {
				return null;
			}
			// Both accepted parameters, the name and eContainer, must be present.
			if (getValues().size() < 2) {
				return null;
			}
	
			Object target = ((ObjectValue)getValues().get("eContainer")).getValue();
			// a primary key can only be defined for a classifier - if no classifier is specified it will not be possible to execute the request
			if (target instanceof Classifier) {
				String name = getStringValue(NAME_FEATURE, request, report.getReporter());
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
			if (NAME_FEATURE.equals(parameterName) || "eContainer".equals(parameterName)) {
				return true;
			}
			return false;
		}
	}
}
