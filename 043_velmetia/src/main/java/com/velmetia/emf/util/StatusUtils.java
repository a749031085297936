/*
 * Combines IStatus and EMF Diagnostic objects and converts exceptions into error statuses. The
 * merge pairs share one pattern: the plain variant picks the message and delegates to the
 * WithMessage variant, which builds a container that starts as OK and merges the inputs into it.
 * toStatus unwraps wrapper exceptions first and then takes its plug-in id, code and message from
 * the exception's own status where one exists. simplify prunes OK children and, when several
 * remain, merges the diagnostic with a summary built by summarize.
 */
package com.velmetia.emf.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticException;
import org.eclipse.emf.common.util.WrappedException;

import com.velmetia.umllab.operation.OperationExecutor.OperationException;

/**
 * {@link IStatus} manipulation utilities including conversions among EMF and Eclipse error handling models.
 */
public class StatusUtils {
	
	/**
	 * Null or identical inputs return the other input unchanged. Otherwise the message of the more
	 * severe status, or the first status on a tie, names the merged result.
	 */
	public static IStatus mergeStatuses(IStatus status1, IStatus status2) {
		if (status1 == status2) {
			return status1;
		} else if (status1 == null) {
			return status2;
		} else if (status2 == null) {
			return status1;
		}
		return mergeStatusesWithMessage(statusMessage(status1, status2), status1, status2);
	}
	
	public static IStatus mergeStatusesWithMessage(String mergeedMessage, IStatus status1, IStatus status2) {
		if (status1 == status2) {
			return status1;
		} else if (status1 == null) {
			return status2;
		} else if (status2 == null) {
			return status1;
		}
		// The MultiStatus takes the plug-in id of the first status and starts as OK; merging
		// raises its severity to that of the more severe input.
		MultiStatus statuses = new MultiStatus(
				status1.getPlugin(),
				Status.OK,
				mergeedMessage,
				null);
		statuses.merge(status1);
		statuses.merge(status2);
		return statuses;
	}
	
	public static IStatus mergeAllStatuses(IStatus... statuses) {
		// The first status's message names the combined result. A null or empty array yields null.
		return mergeAllStatusesWithMessage(
				statuses != null && statuses.length != 0 ?
					statuses[0].getMessage() :
					null,
				statuses);
	}
	
	public static IStatus mergeAllStatusesWithMessage(String mergedMessage, IStatus... statuses) {
		if (statuses == null || statuses.length == 0) {
			return null;
		}
		MultiStatus result =
			new MultiStatus(
				statuses[0].getPlugin(),
				Status.OK,
				mergedMessage,
				null);
		for (IStatus eachStatus : statuses) {
			result.merge(eachStatus);
		}
		return result;
	}
	
	public static Diagnostic mergeDiagnostics(Diagnostic diagnostic1, Diagnostic diagnostic2) {
		if (diagnostic1 == diagnostic2) {
			return diagnostic1;
		} else if (diagnostic1 == null) {
			return diagnostic2;
		} else if (diagnostic2 == null) {
			return diagnostic1;
		}
		return mergeDiagnosticsWithMessage(diagnosticMessage(diagnostic1, diagnostic2), diagnostic1, diagnostic2);
	}
	
	public static Diagnostic mergeDiagnosticsWithMessage(String mergedMessage, Diagnostic diagnostic1, Diagnostic diagnostic2) {
		if (diagnostic1 == diagnostic2) {
			return diagnostic1;
		} else if (diagnostic1 == null) {
			return diagnostic2;
		} else if (diagnostic2 == null) {
			return diagnostic1;
		}
		// Severity is the higher of the two inputs, the source comes from the first, and the code
		// is OK.
		BasicDiagnostic diagnostics = new BasicDiagnostic(
				Math.max(diagnostic1.getSeverity(), diagnostic2.getSeverity()),
				diagnostic1.getSource(),
				Diagnostic.OK,
				mergedMessage,
				null);
		diagnostics.merge(diagnostic1);
		diagnostics.merge(diagnostic2);
		return diagnostics;
	}
	
	public static Diagnostic mergeAllDiagnostics(Diagnostic... diagnostics) {
		return mergeAllDiagnosticsWithMessage(
				diagnostics != null && diagnostics.length != 0 ?
						diagnostics[0].getMessage() :
						null,
				diagnostics);
	}
	
	public static Diagnostic mergeAllDiagnosticsWithMessage(String mergeedMessage, Diagnostic... diagnostics) {
		if (diagnostics == null || diagnostics.length == 0) {
			return null;
		}
		// Starting at -1, below every diagnostic severity, makes the first element always set it.
		// For example, WARNING and ERROR give ERROR.
		int maxSeverity = -1;
		for (Diagnostic diagnostic : diagnostics) {
			maxSeverity = Math.max(maxSeverity, diagnostic.getSeverity());
		}
		BasicDiagnostic result =
			new BasicDiagnostic(
					maxSeverity,
					diagnostics[0].getSource(),
					Diagnostic.OK,
					mergeedMessage,
					null);
		for (Diagnostic diagnostic : diagnostics) {
			result.merge(diagnostic);
		}
		return result;
	}
	
	private static String diagnosticMessage(Diagnostic diagnostic1, Diagnostic diagnostic2) {
		// Ties favour the first argument, so equal severities keep diagnostic1's message.
		return diagnostic2.getSeverity() > diagnostic1.getSeverity() ?
				diagnostic2.getMessage() :
					diagnostic1.getMessage();
	}
	
	private static String statusMessage(IStatus status1, IStatus status2) {
		return status2.getSeverity() > status1.getSeverity() ?
				status2.getMessage() :
					status1.getMessage();
	}
	
	/**
	 * Convert an unexpected {@link Throwable} to an {@link IStatus}.
	 */
	public static IStatus throwableToStatus(Throwable t) {
		// Null, OK and null leave every field to be taken from the throwable itself.
		return toStatus(t, null, IStatus.OK, null);
	}

	public static IStatus toStatus(Throwable t, String pluginId, int code, String message) {

		// pluginId, code and message act as overrides. Null or IStatus.OK means the value comes
		// from the exception's own status if there is one, then from the default plug-in id and
		// the throwable's message.
		t = unwrap(t);

		IStatus status = null;
		if (t instanceof CoreException) {
			status = ((CoreException) t).getStatus();
			// An OperationException's own status is returned as it is only when it agrees with
			// every override given. Any other CoreException's status only supplies defaults. For
			// example, a plain CoreException whose status has plug-in "p", code 5 and message "m",
			// called with null, OK and null, yields a new ERROR status with "p", 5, "m" and t as
			// its exception.
			if (status != null &&
					t instanceof OperationException &&
					(pluginId == null || pluginId.equals(status.getPlugin())) &&
					(code == IStatus.OK || code == status.getCode()) &&
					(message == null || message.equals(status.getMessage()))) {
				return status;
			}
		} else if (t instanceof DiagnosticException) {
			Diagnostic diagnostic = ((DiagnosticException) t).getDiagnostic();
			// The diagnostic is converted so it supplies the defaults in the same way as a
			// CoreException's status.
			status = BasicDiagnostic.toIStatus(diagnostic);
		}

		if (status != null) {
			if (pluginId == null) {
				pluginId = status.getPlugin();
			}
			if (code == IStatus.OK) {
				code = status.getCode();
			}
			if (message == null) {
				message = status.getMessage();
			}
		}
		if (pluginId == null) {
			pluginId = "com.velmetia.umllab";
		}
		if (message == null) {
			message = t.getMessage();
		}

		// Severity is always ERROR here, whatever the severity of the status the defaults came
		// from.
		return new Status(IStatus.ERROR, pluginId, code, message, t);
	}

	/**
	 * Peels off reflective and EMF wrapper exceptions recursively so the status describes the
	 * underlying cause. An ExecutionException is kept when it has no cause.
	 */
	private static Throwable unwrap(Throwable t) {
		if (t instanceof InvocationTargetException) {
			return unwrap(t.getCause());
		} else if (t instanceof WrappedException) {
			return unwrap(t.getCause());
		} else if (t instanceof ExecutionException && t.getCause() != null) {
			return unwrap(t.getCause());
		}
		return t;
	}

	/**
	 * Simplifies a {@code diagnostic} for display to a user. Children of OK severity are
	 * not counted; the diagnostic itself is left unchanged. If no child remains,
	 * {@link Diagnostic#OK_INSTANCE} is returned; if a single child remains, that child is
	 * returned instead of the top-level. Otherwise
	 * the top-level is merged with a summary of its most severe children.
	 * 
	 * @param diagnostic
	 *            a diagnostic
	 * @return its simplified representation
	 */
	public static Diagnostic simplify(Diagnostic diagnostic) {
		// A copy, since the list from getChildren is read-only and belongs to the diagnostic.
		List<Diagnostic> children = new ArrayList<Diagnostic>(diagnostic.getChildren());

		// OK children are removed only from the copy, so the diagnostic passed in keeps them.
		for (Iterator<Diagnostic> iter = children.iterator(); iter.hasNext();) {
			Diagnostic nextChild = iter.next();
			if (nextChild.getSeverity() == Diagnostic.OK) {
				iter.remove();
			}
		}

		if (children.isEmpty()) {
			return Diagnostic.OK_INSTANCE;
		} else if (children.size() == 1) {
			return children.get(0);
		}
		// With two or more children that are not OK, summarize supplies a diagnostic at the
		// highest child severity. mergeDiagnostics then keeps the summary's message unless the
		// parent itself is more severe.
		return mergeDiagnostics(summarize(diagnostic), diagnostic);
	}

	/**
	 * Finds the most severe child and reports its message, source and code at that severity. If
	 * another child of the same severity differs in code, message or source, the parent's values
	 * are used instead, still at the child severity. For example, two ERROR children with messages
	 * "a" and "b" give an ERROR summary with the parent's message, while two identical ERROR
	 * children give "a".
	 */
	private static Diagnostic summarize(Diagnostic diagnostic) {
		String message = diagnostic.getMessage();
		String source = diagnostic.getSource();
		int code = diagnostic.getCode();
		
		int severity = Diagnostic.OK;
		String childMessage = null;
		String childSource = null;
		int childCode = Diagnostic.OK;
		
		int childCount = 0;
		for (Diagnostic child : diagnostic.getChildren()) {
			if (child.getSeverity() > severity) {
				severity = child.getSeverity();
				childCode = child.getCode();
				childMessage = child.getMessage();
				childSource = child.getSource();
				// A new highest severity discards any differences counted at lower severities.
				childCount = 0;
			} else if (child.getSeverity() == severity) {
				// A null message or source from the first child is not compared, so in that case
				// only the code can count as a difference.
				if (childCode != child.getCode() ||
						(childMessage != null && !childMessage.equals(child.getMessage())) ||
						(childSource != null && !childSource.equals(child.getSource()))) {
					
					childCount++;
				}
			}
		}
		
		if (childCount != 0) {
			// the most severe children differ, so fall back to the parent's message, source and code
			childMessage = message;
			childSource = source;
			childCode = code;
		}
		
		return new BasicDiagnostic(
				severity,
				childSource,
				childCode,
				childMessage,
				null); // empty data
	}
}
