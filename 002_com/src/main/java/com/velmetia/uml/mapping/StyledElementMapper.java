/*
 * Matches the StyledElement profile type and its subtypes and resolves each binding to the value
 * its holder already contains.
 */
package com.velmetia.uml.mapping;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

public class StyledElementMapper extends TypeMatcher {

	private final class StyledElementBinder extends ElementBinding {

		private StyledElementBinder(final ClassHandler classHandler) {
			super(classHandler);
		}

		@Override
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) {
			final ObjectValue holder = this.getHolder();
			if (holder != null) {
				final Object value = holder.getValue();
				// A missing holder, or one whose value equals this binding itself, gives null
				// because no real value is available yet.
				if (!this.equals(value)) {
					return value;
				}
			}
			return null;
		}

		@Override
		public boolean accepts(final String key) {
			return false;
		}

	}

	public StyledElementMapper() {
		super("UMLLabProfile::StyledElement", true);
	}

	@Override
	public Object createHandler(final ClassHandler classHandler, final Variable variable, final InfoNode node) {
		return new StyledElementBinder(classHandler);
	}

}
