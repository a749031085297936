/*
 * Answers expression tests on Mylyn tasks about their context diagram file. The receiver is
 * adapted to a task, and the file's URI counts only if the model resource set's URI converter says
 * it exists. "hasContextDiagram" compares that presence with an expected boolean, and
 * "contextDiagram" compares the URI with an expected value. Receivers that are not tasks and
 * unknown properties give false.
 */
package com.velmetia.obf.mylyn;

import com.velmetia.obf.adapters.AdapterUtil;
import com.velmetia.obf.context.ContextUriUtil;
import com.velmetia.obf.focus.FocusDiagramHelper;
import com.velmetia.obf.model.ModelAccess;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.emf.common.util.URI;
import org.eclipse.mylyn.tasks.core.ITask;

public class ContextDiagramPropertyTester extends PropertyTester {

	public ContextDiagramPropertyTester() {
		super();
	}

	@Override
	public boolean test(final Object receiver, final String property, final Object[] args,
			final Object expectedValue) {
		final ITask task = this.toTask(receiver);
		if (task == null) {
			return false;
		}

		if ("hasContextDiagram".equals(property)) {
			final boolean hasContext = this.getContextDiagramUri(task) != null;
			// A null expected value is always false, whether a diagram exists or not.
			if (expectedValue == null) {
				return false;
			}

			final boolean expected;
			if (expectedValue instanceof Boolean) {
				expected = ((Boolean) expectedValue).booleanValue();
			} else {
				// Boolean.parseBoolean ignores case and returns true only for "true", so "TRUE"
				// means true and "yes" means false.
				expected = Boolean.parseBoolean(String.valueOf(expectedValue));
			}
			if (expected == hasContext) {
				return true;
			}
			return false;
		} else if ("contextDiagram".equals(property)) {
			final URI uri = this.getContextDiagramUri(task);
			// A null expected value matches only when there is no diagram.
			if (expectedValue == null) {
				if (uri == null) {
					return true;
				}
				return false;
			}

			if (expectedValue instanceof URI) {
				return ((URI) expectedValue).equals(uri);
			}

			final String expected = String.valueOf(expectedValue);
			// With no diagram, only an expected value whose string form is empty matches.
			if (uri == null) {
				if (expected.length() == 0) {
					return true;
				}
				return false;
			}

			try {
				// The expected string is parsed with escaping, and an unparsable string gives
				// false rather than an exception.
				return URI.createURI(expected, true).equals(uri);
			} catch (final IllegalArgumentException ex) {
				// Not a valid uri, return false
				return false;
			}
		}

		return false;
	}

	private URI getContextDiagramUri(final ITask task) {
		final URI uri = ContextUriUtil.getTaskContextUri(task,
				new String[] { FocusDiagramHelper.CONTEXT_FILE_NAME });
		// A URI is returned only when the file behind it exists; otherwise the task counts as
		// having no context diagram.
		if (ModelAccess.getInstance().getResourceSet().getURIConverter().exists(uri, null)) {
			return uri;
		}
		return null;
	}

	private ITask toTask(final Object receiver) {
		final ITask task = (ITask) AdapterUtil.adapt(receiver, ITask.class);
		return task;
	}

}
