/*
 * For an EvalStore.EvalState element, clears both the complete and the active flag; any other
 * element is left unchanged.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.context.EvalStore;

public class ResetCompletion extends AbstractAssigner {
	@Override
	protected void reset(Object element) {
		if(element instanceof EvalStore.EvalState) {
			EvalStore.EvalState state = (EvalStore.EvalState) element;
			state.setComplete(false);
			state.setActive(false);
		}
	}


}
