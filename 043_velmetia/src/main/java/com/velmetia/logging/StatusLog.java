package com.velmetia.logging;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicEList;

/**
 * A log of {@linkplain IStatus status objects} that can outlive the global
 * {@link ILog} object and that can be consumed selectively.
 * <p>
 * An operation-specific instance is provided via {@link #getCurrent()} while an
 * operation is executing.
 * </p>
 * <p>
 * In general, this is a "local" log when it is not the global {@link #getInstance()}.
 * </p>
 * <p>
 * A <code>StatusLog</code> automatically adds itself to an internal list of instances
 * (available via {@link #getAllInstances()}) so that code can access and flush all of
 * them. These can be filtered by the flusher via the
 * {@link #flushFiltered(StatusMatcher)} API.
 * </p>
 */
public class StatusLog implements Cloneable, Iterable<IStatus> {
	
	/**
	 * Created lazily by getInstance(); once set it is never replaced.
	 */
	private static StatusLog sharedInstance;
	public static final Severity DEFAULT_SEVERITY = Severity.WARNING;
	/**
	 * In dev mode the shared log also records INFO statuses; otherwise WARNING and up.
	 */
	public static final Severity LOG_SEVERITY =
			UmlLabPlugin.isDevMode() ? Severity.INFO : Severity.WARNING;
	
	/**
	 * Returns the log of the operation currently running, or the shared log when there is no
	 * executor, no current operation, or the operation has no context log.
	 */
	public static StatusLog getCurrent() {
		StatusLog result = null;
		
		OperationExecutor executor = OperationExecutor.peekInstance();
		UmlCommand curOp = (executor == null) ? null : executor.currentOperation();
		
		if(curOp != null) {
			result = curOp.getContext();
		}
		
		return (result != null) ? result : getInstance();
	}
	
	/**
	 * Falls back to a plain collecting log when the plugin or its log is unavailable, or when
	 * looking them up throws.
	 */
	public static synchronized StatusLog getInstance() {
		if(sharedInstance == null) {
			try {
				final UmlLabPlugin plugin = UmlLabPlugin.getInstance();
				final ILog log = (plugin == null) ? null : plugin.getLog();
				
				sharedInstance = (log != null)
						? new LogDelegate(LOG_SEVERITY, log)
						: createDefault();
			} catch (Exception e) {
				sharedInstance = createDefault();
			}
		}
		
		return sharedInstance;
	}
	
	public static StatusLog create(Severity severity) {
		return new StatusLog(severity);
	}
	
	public static StatusLog createDefault() {
		return create(DEFAULT_SEVERITY);
	}
	
	/**
	 * Creates a new instance with the same severity as another.
	 * 
	 * @param other the other log
	 * 
	 * @return the new log
	 */
	public static StatusLog createWithSeverityOf(StatusLog other) {
		return create((other == null) ? DEFAULT_SEVERITY : other.severity);
	}
	
	/**
	 * Read when each log is constructed, so changing it later does not affect the lists of
	 * existing logs.
	 */
	private static boolean debugEnabled = 
			Boolean.getBoolean("com.velmetia.umllab.log") //$NON-NLS-1$
				|| UmlLabPlugin.isDevMode();
	
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	/**
	 * Enables or disables debug logging. When enabled, logged statuses are printed
	 * as they are collected.
	 * 
	 * @param debugEnabled whether debug logging of statuses is enabled
	 */
	public static void setDebugEnabled(boolean debugEnabled) {
		StatusLog.debugEnabled = debugEnabled;
	}
	
	// We maintain a list of all log instances, so that we can freely access
	// and manage their content from any code.  These are weak references,
	// so local StatusLogs that nothing else holds are garbage collected
	
	private static Collection<StatusLog> allInstances =
			Collections.synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<StatusLog, Boolean>()));
	
	private static Collection<StatusLog> allInstancesView = Collections.unmodifiableCollection(allInstances);

	public static Collection<StatusLog> getAllInstances() {
		return allInstancesView;
	}
	
	private final StatusList statuses;
	
	private final Severity severity;
	
	private StatusLog(Severity severity) {
		// The backing list is chosen once, from the debug flag at construction time.
		this(isDebugEnabled()? new LoggingStatusList(40) : new StatusList(40), severity);
	}
	
	private StatusLog(StatusList statuses, Severity severity) {
		this.severity = severity;
		this.statuses = statuses;
		// This registration is what makes the instance reachable through getAllInstances().
		allInstances.add(this);
	}
	
	/**
	 * Obtains the minimum severity of messages that are included in this log.
	 * 
	 * @return the minimum included message severity (default severity if
	 *     none was set)
	 */
	public final Severity getSeverity2() {
		return (severity == null) ? DEFAULT_SEVERITY : severity;
	}
	
	/**
	 * Queries whether the specified severity of messages {@linkplain #log3(Severity, String) logged}
	 * to this log are actually recorded, or not. This can be used by complex log messages
	 * to avoid examining debug state and constructing log messages that will not be used
	 * anyways.
	 * 
	 * @param severity the severity to test
	 * 
	 * @return whether it is loggable
	 */
	public final boolean isLoggable(Severity severity) {
		// A null minimum severity makes every severity loggable.
		boolean result = true;
		
		if(this.severity != null) {
			// Compares ordinals, so this relies on Severity being declared in ascending order.
			result = severity.ordinal() >= this.severity.ordinal();
		}
		
		return result;
	}
	
	// Interceptor pass-throughs for common logging operations //
	

	public final void log3(Severity severity, String message) {
		logWithException(severity, message, null);
	}
	
	public final void logWithException(Severity severity, String message, Throwable exception) {
		if(this.severity != null) {
			if(severity.ordinal() < this.severity.ordinal()) {
				return;
			}
		}
		
		addStatus(new Status(severity.getCode(), "com.velmetia.umllab", message, exception));
	}
	
	public final void logFormatted(Severity severity, String message, Object... args) {
		logFormattedWithException(severity, message, null, args);
	}
	
	public final void logFormattedWithException(Severity severity, String message, Throwable exception, Object... args) {
		// With no arguments the message is used verbatim, so a literal '%' in it is not parsed.
		boolean noPlaceholders = (args == null) || (args.length == 0);
		String formatted = noPlaceholders ? message : format(message, args);
		
		logWithException(severity, formatted, exception);
	}
	
	public final void log(IStatus status) {
		if(this.severity != null) {
			// Compares IStatus codes rather than ordinals; Severity codes follow the same
			// ascending order.
			if(status.getSeverity() < this.severity.getCode()) {
				return;
			}
		}
		
		addStatus(status);
	}
	
	public final void logMessage(LogMessage message) {
		if(this.severity != null) {
			if(message.getSeverity().ordinal() < this.severity.ordinal()) {
				return;
			}
		}

		addStatus(new MessageStatus(message));
	}
	
	public final void logMessageWithException(LogMessage message, Throwable exception) {
		if(this.severity != null) {
			if(message.getSeverity().ordinal() < this.severity.ordinal()) {
				return;
			}
		}

		addStatus(new MessageStatus(message, exception));
	}
	
	public final void logMessageArgs(LogMessage message, Object... args) {
		if(this.severity != null) {
			if(message.getSeverity().ordinal() < this.severity.ordinal()) {
				return;
			}
		}

		addStatus(new MessageStatus(message, args));
	}
	
	public final void logMessageWithArgsAndException(LogMessage message, Throwable exception, Object... args) {
		if(this.severity != null) {
			if(message.getSeverity().ordinal() < this.severity.ordinal()) {
				return;
			}
		}

		addStatus(new MessageStatus(message, exception, args));
	}
	
	void addStatus(IStatus status) {
		statuses.add(status);
	}
	
	public List<IStatus> getMessages() {
		// Returns the live backing list, so changes to it change this log.
		return statuses;
	}
	
	public final int size() {
		return statuses.size();
	}

	public StatusLog filter(StatusMatcher filter) {
		// The backing array is always an IStatus[] because StatusList.newData creates one. It may
		// be longer than size(), so only the first size() entries are read.
		IStatus[] data = (IStatus[]) statuses.data();
		IStatus[] filtered = new IStatus[(data == null) ? 0 : data.length];
		int filteredCount = 0;
		
		for(int i = 0; i < statuses.size(); i++) {
			IStatus status = data[i];
			if(filter.matches(status)) {
				filtered[filteredCount++] = status;
			}
		}
		
		return new StatusLog(new StatusList(filteredCount, filtered), severity);
	}
	
	public final StatusLog drain() {
		// Copies the current messages as a new log, and clears my own
		
		StatusLog result = new StatusLog(new StatusList(statuses.size(), (IStatus[]) statuses.data()), severity);
		statuses.setData(0, new IStatus[40]);
		
		return result;
	}
	
	/**
	 * Adds all of the messages from another envlog to this one.
	 * 
	 * @param other another log
	 */
	public void addAll(StatusLog other) {
		// Statuses are appended directly, without applying this log's minimum severity.
		statuses.addAll(other.statuses);
	}
	
	/**
	 * Adds messages from another log that match a filter to this one.
	 * 
	 * @param other another log
	 * @param filter a status filter
	 */
	public void addFiltered(StatusLog other, StatusMatcher filter) {
		for(IStatus next : other.statuses) {
			if(filter.matches(next)) {
				statuses.add(next);
			}
		}
	}
	
	/**
	 * Only keeps the messages that satisfy a filter.
	 * 
	 * @param filter a status filter
	 */
	public void retainMatching(StatusMatcher filter) {
		IStatus[] data = (IStatus[]) statuses.data();
		IStatus[] filtered = new IStatus[(data == null) ? 0 : data.length];
		int retained = 0;
		
		for(int i = 0; i < statuses.size(); i++) {
			IStatus next = data[i];
			if(filter.matches(next)) {
				filtered[retained++] = next;
			}
		}
		
		statuses.setData(retained, filtered);
	}
	
	/**
	 * Removes the messages that satisfy a filter.
	 * 
	 * @param filter a status filter
	 */
	public void removeMatching(StatusMatcher filter) {
		IStatus[] data = (IStatus[]) statuses.data();
		IStatus[] filtered = new IStatus[(data == null) ? 0 : data.length];
		int retained = 0;
		
		for(int i = 0; i < statuses.size(); i++) {
			IStatus next = data[i];
			if(!filter.matches(next)) {
				filtered[retained++] = next;
			}
		}
		
		statuses.setData(retained, filtered);
	}
	
	public void clear() {
		statuses.clear();
	}
	
	// Convenience methods //
	
	public ILog getLog() {
		UmlLabPlugin plugin = UmlLabPlugin.getInstance();
		
		return (plugin == null) ? null : plugin.getLog();
	}
	
	public final void flush() {
		flushFiltered(null);
	}
	
	public final void flushFiltered(StatusMatcher filter) {
		flushTo(filter, getLog());
	}
	
	/**
	 * Flushes to a specified log.
	 * 
	 * @param filter a status filter, may be <code>null</code> to flush all messages
	 * @param target the target log, may be <code>null</code> in which case no
	 *     messages are flushed at all
	 */
	public void flushTo(StatusMatcher filter, ILog target) {
		// A null filter flushes every status.
		if(target == null) {
			// No place to flush to!
			return;
		}
		
		for(IStatus next : statuses) {
			if(filter == null || filter.matches(next)) {
				flushStatus(next, target);
			}
		}
	}
	
	void flushStatus(IStatus status, ILog target) {
		if(target == null) {
			return;
		}
		
		target.log(status);
	}
	
	public final void logStatus(IStatus status) {
		logFiltered(status, null);
	}
	
	public final void logFiltered(IStatus status, StatusMatcher filter) {
		logFilteredTo(status, filter, getLog());
	}
	
	public void logFilteredTo(IStatus status, StatusMatcher filter, ILog log) {
		// Writes one combined status, built with this log's contents as children. This log's own
		// contents are not flushed or cleared.
		flushStatus(combineFiltered(status, filter), log);
	}
	
	public final IStatus combine(IStatus status) {
		return combineFiltered(status, null);
	}
	
	public IStatus combineFiltered(IStatus status, StatusMatcher filter) {
		final boolean trueMultiStatus = status.isMultiStatus();
		
		// Try to generate a more meaninful multi-status than the original, based on
		// our current log contents.  Avoid mutating the original status object
		
		IStatus[] data = (IStatus[]) statuses.data();
		// With more than 100 statuses only the first 50 are kept, plus one summary entry. For
		// example, 130 statuses give 50 children and "80 more log messages".
		boolean tooBig = statuses.size() > 100;
		int count = tooBig ? 50 : statuses.size();
		// Sized for the worst case. Filtered-out entries leave it short, and it is trimmed below.
		IStatus[] combined = new IStatus[count + (tooBig ? 1 : 0) + (trueMultiStatus ? 1 : 0)];
		int index = 0;
		int severity;
		
		if(trueMultiStatus) {
			// Then we have to sneak the multi-status into our log and 
			// overwrite its severity
			
			combined[index++] = status;
			status = new Status(status.getSeverity(), status.getPlugin(), status.getMessage(), status.getException());
		}
		
		// Start from OK severity in case our status is CANCEL
		severity = (status.getSeverity() == IStatus.CANCEL) ? IStatus.OK : status.getSeverity();
		
		for(int i = 0; i < count; i++) {
			IStatus next = data[i];
			
			if((filter == null) || filter.matches(next)) {
				int nextSeverity = next.getSeverity();
				// The combined severity is the highest of the parent and the included children.
				if(nextSeverity > severity) {
					severity = nextSeverity;
				}
				
				combined[index++] = next;
			}
		}
		
		if(tooBig) {
			// This doesn't contain a throwable
			combined[index++] = new MessageStatus(StatusMessage.MORE_LOG_MESSAGES, statuses.size() - count);
		}
		
		if(index != combined.length) {
			IStatus[] trimmed;
			
			trimmed = new IStatus[index];
			System.arraycopy(combined, 0, trimmed, 0, index);
			
			return new CompositeStatus(status, trimmed, severity);
		}
		
		// The original status is returned unchanged only when there is nothing to add.
		return (combined.length == 0)
				? status
				: new CompositeStatus(status, combined, severity);
	}
	
	public Iterator<IStatus> iterator() {
		return Collections.unmodifiableList(statuses).iterator();
	}
	
	public static String format(String message, Object... args) {
		try {
			// Extra arguments beyond the placeholders are ignored by String.format.
			return String.format(message, args);
		} catch (Exception e) {
			getCurrent().logMessageArgs(StatusMessage.EXCEPTION_FORMATTING_STRING, message, e);
			
			// On a bad pattern the raw message is returned unformatted, after reporting the
			// problem to the current log.
			return message;
		}
	}
	
	public StatusLog copy() {
		// The copy keeps this log's severity and is itself registered in allInstances.
		return new StatusLog((StatusList) statuses.clone(), severity);
	}
	
	// Internal message representation //
	
	private static class StatusList extends BasicEList<IStatus> {
		private static final long serialVersionUID = 1L;

		StatusList(int size, IStatus[] data) {
			super(size, data);
		}
		
		StatusList(int size) {
			super(size);
		}
		
		@Override
		protected boolean useEquals() {
			return false;
		}
		
		protected IStatus[] createStatusArray(int capacity) {
			return new IStatus[capacity];
		}
		
		/**
		 * Keeps the backing array typed as IStatus[], which the (IStatus[]) casts on data() depend
		 * on.
		 */
		@Override
		protected Object[] newData(int capacity) {
			return createStatusArray(capacity);
		}
		
	}
	
	/**
	 * The shared log when the plugin log exists. Statuses go straight to the platform log and are
	 * never stored here.
	 */
	private static final class LogDelegate extends StatusLog {
		private final ILog log;
		
		LogDelegate(ILog log) {
			super(DEFAULT_SEVERITY);
			
			this.log = log;
		}
		
		LogDelegate(Severity severity, ILog log) {
			super(severity);
			
			this.log = log;
		}

		@Override
		public ILog getLog() {
			return log;
		}
		
		@Override
		public void addFiltered(StatusLog other, StatusMatcher filter) {
			// Optimization : since our log is the target, we can directly
			// flush the other
			other.flushTo(filter, log);
		}
		
		@Override
		public void addAll(StatusLog other) {
			// Optimization : since our log is the target, we can directly
			// flush the other
			other.flushTo(null, log);
		}
		
		@Override
		public StatusLog copy() {
			// Can't properly copy this: a new interceptor won't share our log
			// and a shared interceptor wouldn't reflect the source content
			throw new UnsupportedOperationException(new CloneNotSupportedException());
		}
		
		@Override
		void addStatus(IStatus status) {
			if(isDebugEnabled()) {
                printStatus(status);
            }
			
			log.log(status);
		}
		
		@Override
		public void flushTo(StatusMatcher filter, ILog target) {
			// Flushing into our own log would write the same statuses a second time.
			if(target == log) {
				return;
			}
			
			super.flushTo(filter, target);
		}
		
	}
	
	/**
	 * Prints each status to standard output as it is added.
	 */
	private static final class LoggingStatusList extends StatusList {
		private static final long serialVersionUID = 1L;
		
		LoggingStatusList(int size, IStatus[] data) {
			super(size, data);
		}
		
		LoggingStatusList(int size) {
			super(size);
		}
		
		public boolean logAndAdd(IStatus o) {
            printStatus(o);
            return super.add(o);
		}
		
		@Override
		public boolean add(IStatus o) {
			return logAndAdd(o);
		}
		
	}
	
	private static void printStatus(IStatus status) {
        // find the first non-StatusLog stack frame as origin
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // Skips the getStackTrace and printStatus frames. The loop then walks past every frame
        // whose class name starts with StatusLog's, including its nested classes.
        StackTraceElement ste = stes[2];
        int idx = 3;
        while (ste.getClassName().startsWith(StatusLog.class.getName())) {
            ste = stes[idx++];
        }
        final StringBuilder b = new StringBuilder();
        // fromCode yields null for codes with no Severity, which is printed as "null".
        b.append(Severity.fromCode(status.getSeverity())).append(" at (") //$NON-NLS-1$
                .append(ste.getFileName()).append(":")
                .append(ste.getLineNumber()).append("): ") //$NON-NLS-1$
                .append(status.getMessage());
        System.out.println(b.toString());
        Throwable exception = status.getException();
        if(exception != null) {
            exception.printStackTrace();
        }
    }
	
	// Internal status implementation //
	
	/**
	 * A multi-status that uses the data structures of an existing status
	 * except for an overridden severity level, thus saving object creation.
	 */
	private static final class CompositeStatus implements IStatus {
		
		private final IStatus parent;
		private final IStatus[] children;
		private final int severityLevel;

		CompositeStatus(IStatus parent, IStatus[] children, int severityLevel) {
			super();
			
			this.severityLevel = severityLevel;
			this.children = children;
			this.parent = parent;
		}

		public boolean matches(int severityMask) {
			return (severityLevel & severityMask) != 0;
		}

		public boolean isOK() {
			return severityLevel == IStatus.OK;
		}

		public boolean isMultiStatus() {
			return true;
		}

		public int getSeverity() {
			return severityLevel;
		}

		public String getPlugin() {
			return parent.getPlugin();
		}

		public String getMessage() {
			return parent.getMessage();
		}

		public Throwable getException() {
			return parent.getException();
		}

		public int getCode() {
			return parent.getCode();
		}

		public IStatus[] getChildren() {
			return children;
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
}
