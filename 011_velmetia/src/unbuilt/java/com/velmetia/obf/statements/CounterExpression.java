/*
 * Evaluates loop-counter functions by counting how many loop states of this expression's ForEach
 * lie between the current iteration and the first one. counter0 yields that count and counter1
 * yields one more, both as decimal strings; any other name logs a warning and falls back to the
 * inherited evaluation.
 */
package com.velmetia.obf.statements;

import com.velmetia.obf.eval.EvalContext;
import com.velmetia.obf.eval.IterationContext;
import com.velmetia.obf.eval.ValidationContext;
import com.velmetia.obf.arguments.ArgumentList;
import com.velmetia.obf.results.EvalResult;
import com.velmetia.obf.results.StringValue;
import com.velmetia.obf.iteration.LoopIterator;
import com.velmetia.obf.iteration.LoopState;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

public class CounterExpression extends FunctionExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public EvalResult evaluate(EvalContext f, ArgumentList args,
			ValidationContext mon, boolean assignment) {
		if ("counter0".equals(this.getName())) {
			int count = this.countIterations((IterationContext) f, mon);
			return new StringValue(String.valueOf(count));
		} else if ("counter1".equals(this.getName())) {
			int count = this.countIterations((IterationContext) f, mon);
			return new StringValue(String.valueOf(count + 1));
		} else {
			ErrorReporter.getInstance().log(ErrorCategory.WARNING,
					"Missing support for " + this.getFunctionType().getLiteral());
			return super.evaluate(f, args, mon, assignment);
		}
	}

	/**
	 * Starts from the nearest outer element, and each not-first LoopState found on the way adds
	 * one. Example: current not first, outer1 not first, outer2 first gives 1, then 2, then
	 * returns 2, so counter0 prints 2 and counter1 prints 3.
	 */
	private int countIterations(IterationContext f, ValidationContext mon) {
		Object iterator = f.findOuter(false, false, true, mon);
		int count = 0;
		if (iterator instanceof LoopState) {
			if (((LoopState) iterator).isFirst()) {
				return 0;
			}
			count++;
		}
		while (true) {
			LoopState findForEachState = this.findForEachState(
					(LoopIterator) iterator, mon);
			if (findForEachState.isFirst()) {
				return count;
			}
			iterator = findForEachState;
			count++;
		}
	}

	/**
	 * Climbs getOuter links until it meets a LoopState of the same ForEach (compared by identity)
	 * that has not ended; running out of links throws IllegalStateException.
	 */
	private LoopState findForEachState(LoopIterator current,
			ValidationContext mon) {
		Object o = current;
		while (o != null) {
			o = ((LoopIterator) o).getOuter(false, false, true, mon);
			if (o instanceof LoopState
					&& ((LoopState) o).getForEachLoop() == getForEach() && !((LoopState) o).isEnd()) {
				return (LoopState) o;
			}
		}
		throw new IllegalStateException("XpandIterator without ForEach-Loop");
	}
}
