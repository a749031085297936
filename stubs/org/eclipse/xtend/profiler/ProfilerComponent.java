// Stand-in for org.eclipse.xtend.profiler.ProfilerComponent (unserved library): a callback that
// counts the evaluations of each kind of syntax element and the time spent in them.
package org.eclipse.xtend.profiler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.VetoableCallback;
import org.eclipse.xtend.profiler.profilermodel.ModelFactory;
import org.eclipse.xtend.profiler.profilermodel.ProfilingResult;

public class ProfilerComponent implements VetoableCallback {

	private final Map<String, long[]> totals = new LinkedHashMap<String, long[]>();
	private final Deque<Long> starts = new ArrayDeque<Long>();
	private ProfilingResult result;

	public void prepareProfiler() {
		totals.clear();
		starts.clear();
		result = null;
	}

	public boolean pre(SyntaxElement element, ExecutionContext ctx) {
		starts.push(System.nanoTime());
		return true;
	}

	public void post(SyntaxElement element, ExecutionContext ctx, Object value) {
		if (starts.isEmpty()) {
			return;
		}
		long spent = System.nanoTime() - starts.pop();
		String name = element.getClass().getSimpleName();
		long[] total = totals.get(name);
		if (total == null) {
			total = new long[2];
			totals.put(name, total);
		}
		total[0]++;
		total[1] += spent;
	}

	public void finalizeProfiler() {
		ModelFactory factory = ModelFactory.eINSTANCE;
		result = factory.createProfilingResult();
		for (Map.Entry<String, long[]> e : totals.entrySet()) {
			EObject item = factory.createItem();
			item.eSet(item.eClass().getEStructuralFeature("name"), e.getKey());
			item.eSet(item.eClass().getEStructuralFeature("count"), (int) e.getValue()[0]);
			item.eSet(item.eClass().getEStructuralFeature("time"), e.getValue()[1]);
			result.getItems().add(item);
		}
	}

	public ProfilingResult getProfilingResult() {
		return result;
	}
}
