package com.velmetia.obf.constraints;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.TypeMatcher;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Applies the "Persistency::Column" stereotype to a named attribute of the eContainer classifier,
 * as PrimaryKeyStrategy does for its stereotype; the column's own values (its label) are then set
 * on that attribute. It runs only from the CREATE_CLASSES load state on.
 */
public class ColumnStrategy extends TypeMatcher {
	public ColumnStrategy() {
		super("Persistency::Column", false);
	}

	public Object createHandler(ClassHandler classHandler, Variable primaryTarget, InfoNode request) {
		return new ColumnExecutor(classHandler);
	}

	private final class ColumnExecutor extends ElementBinding {
		private ColumnExecutor(ClassHandler classHandler) {
			super(classHandler);
		}

		protected Object compute(InfoNode request, LoadState mode, ResolverContext report) throws Exception {
			if (!mode.isAtLeast(LoadState.CREATE_CLASSES) || getValues().size() < 2) {
				return null;
			}
			Object target = ((ObjectValue) getValues().get("eContainer")).getValue();
			if (!(target instanceof Classifier)) {
				return null;
			}
			String name = getStringValue(NAME_FEATURE, request, report.getReporter());
			Element result = name == null ? null : ((Classifier) target).getAttribute(name, null);
			if (result == null) {
				return null;
			}
			Stereotype column = result.getApplicableStereotype("Persistency::Column");
			if (column == null) {
				return null;
			}
			if (result.getStereotypeApplication(column) == null) {
				result.applyStereotype(column);
			}
			return result;
		}

		public boolean accepts(String parameterName) {
			return NAME_FEATURE.equals(parameterName) || "eContainer".equals(parameterName);
		}
	}
}
