package com.velmetia.obf.logging;

import com.velmetia.logging.LogMessage;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicEList;

/**
 * Interface for matching IStatus objects, and for passing matching ones on
 * using the {@link #dispatch(IStatus, StatusSink)} method.
 */
public interface StatusMatcher {


	/**
	 * Receiver of the statuses that matched a matcher.
	 */
	interface StatusSink {

		/**
		 * Notifies the receiver that the specified status has matched.
		 * 
		 * @param alarm
		 *            a status that matched
		 */
		void accept(IStatus alarm);

	}

	/**
	 * A decorator-style matcher that inverts the result of another matcher.
	 */
	class NotMatcher
			extends BaseMatcher {

		/** The inner matcher that is being inverted. */
		private final BaseMatcher inner;


		/**
		 * Initializes me with the other matcher that I am inverting.
		 * 
		 * @param inner
		 *            the inner matcher that I am inverting
		 */
		public NotMatcher(BaseMatcher inner) {
			super();

			// Only BaseMatcher instances can be wrapped, so every other StatusMatcher
			// implementation needs its own negate.
			this.inner = inner;
		}

		@Override
		public boolean matches(IStatus status) {
			// invert the inner matcher
			return !inner.matches(status);
		}
	}

	/**
	 * A composite matcher that combines multiple {@link #children}.
	 * <p>
	 * <b>Note:</b> a child is flattened into the {@link #children} only if
	 * {@link #asComposite(StatusMatcher)} returns it as a composite; by default this
	 * is the case only if its class is exactly {@link CompositeMatcher}.
	 * </p>
	 */
	abstract class CompositeMatcher
			extends BaseMatcher {

		/**
		 * The child matchers this one is combining. Elements are compared by
		 * identity and may occur more than once.
		 */
		final BasicEList<StatusMatcher> children = new BasicEList<StatusMatcher>(2) {
			@Override
			protected boolean useEquals() {
				return false;
			}

			// The backing array is typed StatusMatcher[], so storing any other object into it
			// fails.
			@Override
			protected Object[] newData(int capacity) {
				return new StatusMatcher[capacity];
			}
		};


		/**
		 * Initializes me with two children.
		 * 
		 * @param child1
		 *            a child
		 * @param child2
		 *            another child
		 */
		public CompositeMatcher(StatusMatcher child1, StatusMatcher child2) {
			super();

			// Children keep argument order; And and Or stop at the first deciding child, so
			// cheaper or more decisive matchers belong first.
			mergeChild(child1);
			mergeChild(child2);
		}

		/**
		 * Initializes me with a first child and further children.
		 * 
		 * @param child1
		 *            a child
		 * @param otherChildren
		 *            the other children
		 */
		public CompositeMatcher(StatusMatcher child1, StatusMatcher... otherChildren) {
			super();

			mergeChild(child1);
			mergeChildren(otherChildren);
		}

		/**
		 * Initializes me with a set of children.
		 * 
		 * @param children
		 *            an array of children
		 */
		public CompositeMatcher(StatusMatcher... children) {
			super();

			mergeChildren(children);
		}


		/**
		 * Appends a child without flattening it.
		 */
		public void addChild(StatusMatcher child) {
			// No flattening and no type check: a composite added here stays nested.
			children.add(child);
		}

		public void addChildren(StatusMatcher... additional) {
			// Appends as-is, like addChild; use mergeChildren to flatten.
			children.addAll(Arrays.asList(additional));
		}

		/**
		 * Hook to determine whether a child is a composite whose children are to be
		 * merged into my {@linkplain #children list}. The default only accepts a child
		 * whose class is exactly {@link CompositeMatcher}.
		 * 
		 * @param child
		 *            the child to check
		 * @return the child as a composite, or {@code null}
		 */
		protected CompositeMatcher asComposite(StatusMatcher child) {
			// CompositeMatcher is abstract, so no instance has exactly this class and this default
			// never flattens; only overriding subclasses do.
			return child.getClass() == CompositeMatcher.class ? (CompositeMatcher) child : null;
		}

		/**
		 * Adds the specified child, flattening it if it is a mergeable composite.
		 */
		public void mergeChild(StatusMatcher child) {
			// Runs in the constructors too; the subclass overrides use no fields, so the call
			// works before the subclass is initialised.
			CompositeMatcher children = asComposite(child);

			if (children != null) { // flatten children
				// Copies the child's current list, e.g. merging or(b, c) into or(a, …) gives [a,
				// b, c]; later changes to that child are not seen here.
				this.children.addAll(children.children);
			} else {
				this.addChild(child);
			}
		}

		public void mergeChildren(StatusMatcher... children) {
			for (StatusMatcher child : children) {
				mergeChild(child);
			}
		}


	}

	/**
	 * Satisfied when any one of the {@linkplain #children contained matchers} is satisfied.
	 */
	class OrMatcher
			extends CompositeMatcher {

		/**
		 * Initializes me with two children.
		 * 
		 * @param criterion1
		 *            a matcher
		 * @param criterion2
		 *            another matcher
		 */
		public OrMatcher(StatusMatcher criterion1, StatusMatcher criterion2) {
			super(criterion1, criterion2);
		}

		/**
		 * Initializes me with a first child and further children.
		 * 
		 * @param criterionList1
		 *            a matcher
		 * @param criterionList2
		 *            the other matchers
		 */
		public OrMatcher(StatusMatcher criterionList1, StatusMatcher... criterionList2) {
			super(criterionList1, criterionList2);
		}

		/**
		 * Initializes me with a set of children.
		 * 
		 * @param criteria
		 *            an array of matchers
		 */
		public OrMatcher(StatusMatcher... criteria) {
			super(criteria);
		}


		/**
		 * Returns the child as an {@link OrMatcher}, or {@code null} if it is none.
		 * 
		 * @param child
		 *            the child to check
		 * @return my child as an {@link OrMatcher}
		 */
		protected OrMatcher asOrMatcher(StatusMatcher child) {
			// instanceof also flattens OrMatcher subclasses; an AndMatcher child stays nested,
			// which keeps the meaning of the expression.
			return child instanceof OrMatcher ? (OrMatcher) child : null;
		}

		@Override
		protected CompositeMatcher asComposite(StatusMatcher child) {
			return asOrMatcher(child);
		}


		@Override
		public boolean matches(IStatus status) {
			// With no children an OrMatcher matches nothing.
			for (StatusMatcher child : children) {
				if (child.matches(status)) {
					return true;
				}
			}

			return false;
		}


	}


	/**
	 * Satisfied when every one of the {@linkplain #children contained matchers} is satisfied.
	 */
	class AndMatcher
			extends CompositeMatcher {

		/**
		 * Initializes me with two children.
		 * 
		 * @param statusMatcher1
		 *            a matcher
		 * @param statusMatcher2
		 *            another matcher
		 */
		public AndMatcher(StatusMatcher statusMatcher1, StatusMatcher statusMatcher2) {
			super(statusMatcher1, statusMatcher2);
		}

		/**
		 * Initializes me with a first child and further children.
		 * 
		 * @param statusMatcher1
		 *            a matcher
		 * @param statusMatcher2
		 *            the other matchers
		 */
		public AndMatcher(StatusMatcher statusMatcher1, StatusMatcher... statusMatcher2) {
			super(statusMatcher1, statusMatcher2);
		}

		/**
		 * Initializes me with a set of children.
		 * 
		 * @param statusMatchers
		 *            an array of matchers
		 */
		public AndMatcher(StatusMatcher... statusMatchers) {
			super(statusMatchers);
		}


		/**
		 * Returns the child as an {@link AndMatcher}, or {@code null} if it is none.
		 * 
		 * @param child
		 *            the child to check
		 * @return my child as an {@link AndMatcher}
		 */
		protected AndMatcher asAndMatcher(StatusMatcher child) {
			return child instanceof AndMatcher ? (AndMatcher) child : null;
		}

		@Override
		protected CompositeMatcher asComposite(StatusMatcher child) {
			return asAndMatcher(child);
		}


		@Override
		public boolean matches(IStatus value) {
			// With no children an AndMatcher matches everything.
			for (StatusMatcher child : children) {
				if (!child.matches(value)) {
					return false;
				}
			}
			return true;
		}
	}

	boolean matches(IStatus status);

	void dispatch(IStatus alarm, StatusSink alarmReceiver);

	void dispatchAll(Iterable<IStatus> statuses, StatusSink alarmReceiver);

	StatusMatcher negate();

	StatusMatcher and(StatusMatcher matcher);

	StatusMatcher andAll(StatusMatcher... statusMatchers);

	StatusMatcher or(StatusMatcher matcher);

	StatusMatcher orAll(StatusMatcher... statusMatchers);

	/**
	 * Utility for implementing a subclass.
	 *
	 */
	class MatcherUtil {
		/**
		 * Test the input status against input matchers and passes them to the output
		 * sink.
		 * 
		 * @param matcher
		 *            will decide whether to sink status or not
		 * @param alarm
		 *            the alarm to test and dispatch
		 * @param alarmReceiver
		 *            the alarmReceiver to which the status should be sent if it
		 *            matches the predicate
		 */
		public static void dispatch(StatusMatcher matcher, IStatus alarm, StatusSink alarmReceiver) {
			// The receiver is called only on a match; otherwise the status is silently dropped.
			if (matcher.matches(alarm)) {
				alarmReceiver.accept(alarm);
			}
		}

		/**
		 * Test the input status against input matchers and passes them to the output
		 * sink.
		 * 
		 * @param criterion
		 *            will decide whether to sink status or not
		 * @param alarms
		 *            the alarms to test and dispatch
		 * @param alarmReceiver
		 *            the alarmReceiver to which the status should be sent if it
		 *            matches the predicate
		 */
		public static void dispatchAll(StatusMatcher criterion, Iterable<IStatus> alarms,
				StatusSink alarmReceiver) {
			// Each match is handed to the receiver in iteration order, one call per matching
			// status.
			for (IStatus alarm : alarms) {
				if (criterion.matches(alarm)) {
					alarmReceiver.accept(alarm);
				}
			}
		}
	}


	/**
	 * Common base class for {@linkplain OrMatcher or}, {@linkplain AndMatcher and},
	 * {@linkplain NotMatcher not} and the other matchers. By itself it matches
	 * every status.
	 */
	class BaseMatcher
			implements StatusMatcher {
		/**
		 * Always matches everything.
		 * 
		 * @param value
		 *            the status in question
		 */
		@Override
		public boolean matches(IStatus value) {
			return true;
		}

		@Override
		public void dispatch(IStatus alarm, StatusSink alarmReceiver) {
			MatcherUtil.dispatch(this, alarm, alarmReceiver);
		}


		@Override
		public void dispatchAll(Iterable<IStatus> alarms, StatusSink alarmReceiver) {
			MatcherUtil.dispatchAll(this, alarms, alarmReceiver);
		}


		@Override
		public StatusMatcher and(StatusMatcher otherMatcher) {
			// If this is already an AndMatcher, the constructor flattens its children into the new
			// one; any other kind, including OrMatcher, stays nested.
			return new AndMatcher(this, otherMatcher);
		}

		@Override
		public StatusMatcher andAll(StatusMatcher... others) {
			// others is passed as an array, so the first-plus-rest constructor is the one chosen.
			return new AndMatcher(this, others);
		}


		@Override
		public StatusMatcher negate() {
			// No simplification: negating twice yields two nested NotMatchers.
			return new NotMatcher(this);
		}

		@Override
		public StatusMatcher or(StatusMatcher otherMatcher) {
			return new OrMatcher(this, otherMatcher);
		}

		@Override
		public StatusMatcher orAll(StatusMatcher... others) {
			return new OrMatcher(this, others);
		}
	}


	/**
	 * Matches statuses whose severity is contained in a severity mask.
	 */
	class SeverityMaskMatcher
			extends BaseMatcher {
		private final int severityMask;

		/**
		 * Creates a matcher that matches any status with one of the given
		 * severities.
		 * 
		 * @param severities
		 *            a set of severities to match
		 */
		public SeverityMaskMatcher(LogMessage.Severity... severities) {
			// With no severities the mask stays 0, and IStatus.matches then fails for every
			// status.
			int mask = 0;
			for (LogMessage.Severity severity : severities) {
				mask |= severity.getMask();
			}

			// Cache the mask as a single value
			this.severityMask = mask;
		}

		/**
		 * A single argument selects this overload rather than the varargs one.
		 */
		public SeverityMaskMatcher(LogMessage.Severity severity) {
			this.severityMask = severity.getMask();
		}

		/**
		 * Takes IStatus bit values directly, e.g. IStatus.WARNING | IStatus.ERROR = 6.
		 */
		public SeverityMaskMatcher(int severityMask) {
			this.severityMask = severityMask;
		}


		@Override
		public boolean matches(IStatus value) {
			// IStatus.matches tests severity & mask != 0, so an OK status (severity 0) never
			// matches any mask.
			return value.matches(severityMask);
		}

	}

	/**
	 * Matches statuses whose code lies within an inclusive range.
	 */
	class CodeRangeMatcher
			extends BaseMatcher {
		private final int minCode;
		private final int maxCode;

		/**
		 * Creates a matcher for codes within the inclusive range.
		 * 
		 * @param minCode
		 *            lowest code to include
		 * @param maxCode
		 *            highest code to include
		 */
		public CodeRangeMatcher(int minCode, int maxCode) {
			this.minCode = minCode;
			this.maxCode = maxCode;
		}


		@Override
		public boolean matches(IStatus value) {
			final int code = value.getCode();
			// Both bounds are inclusive: (10, 19) matches 10 and 19; with min above max nothing
			// matches.
			return minCode <= code && code <= maxCode;
		}


	}

	/**
	 * A status code matcher that matches if all the masked bits are present in the
	 * status code.
	 */
	class CodeMaskMatcher
			extends BaseMatcher {
		private final int mask;

		public CodeMaskMatcher(int mask) {
			this.mask = mask;
		}

		@Override
		public boolean matches(IStatus value) {
			int code = value.getCode();
			int result = code & mask;
			// Every mask bit must be set: mask 5 matches code 7 but not code 4; mask 0 matches
			// every code.
			return result == mask;
		}
	}

	/**
	 * A status matcher that matches statuses coming from particular plugins.
	 */
	class PluginIdMatcher
			extends BaseMatcher {

		private final String[] pluginIds;

		public PluginIdMatcher(String... pluginIds) {
			this.pluginIds = pluginIds;
		}

		@Override
		public boolean matches(IStatus value) {
			for (int i = 0; i < pluginIds.length; i++) {
				// If the ID is the same then return true
				if (pluginIds[i].equals(value.getPlugin())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A status matcher that matches a regular expression with the plugin ID.
	 */
	class PluginPatternMatcher
			extends BaseMatcher {

		private final Matcher pluginMatcher;

		/**
		 * Creates a matcher based on the pattern.
		 * 
		 * @param pattern
		 *            a pattern to match
		 */
		public PluginPatternMatcher(String pattern) {
			// The single Matcher holds match state between reset and find, so one instance must
			// not be used by several threads at once.
			pluginMatcher = Pattern.compile(pattern).matcher("");
		}

		/**
		 * Creates a matcher based on the pattern and any compile flags.
		 * 
		 * @param pattern
		 *            a pattern to match
		 * @param flags
		 *            regular expression matching flags
		 * 
		 * @see Pattern
		 */
		public PluginPatternMatcher(String pattern, int flags) {
			pluginMatcher = Pattern.compile(pattern, flags).matcher("");
		}

		@Override
		public boolean matches(IStatus value) {
			pluginMatcher.reset(value.getPlugin());
			// find hits anywhere in the ID, e.g. "ixveza" matches "com.velmetia.umllab";
			// anchor with ^ and $ to match the whole ID.
			return pluginMatcher.find();
		}
	}

	/**
	 * Matcher that matches any status that has a non-null exception.
	 */

	class ExceptionMatcher
			extends BaseMatcher {

		@Override
		public boolean matches(IStatus value) {
			return value.getException() != null;
		}
	}

	/**
	 * Matches the message of a status against a regular expression.
	 */
	class MessagePatternMatcher
			extends BaseMatcher {
		private final Matcher messageMatcher;

		/**
		 * Creates a matcher based on the pattern.
		 * 
		 * @param pattern
		 *            a pattern to match
		 */
		public MessagePatternMatcher(String pattern) {
			messageMatcher = Pattern.compile(pattern).matcher("");
		}

		/**
		 * Creates a matcher based on the pattern and any compile flags.
		 * 
		 * @param pattern
		 *            a pattern to match
		 * @param flags
		 *            regular expression matching flags
		 * 
		 * @see Pattern
		 */
		public MessagePatternMatcher(String pattern, int flags) {
			messageMatcher = Pattern.compile(pattern, flags).matcher("");
		}

		@Override
		public boolean matches(IStatus value) {
			messageMatcher.reset(value.getMessage());
			// As with plugin IDs, find matches any substring of the message.
			return messageMatcher.find();
		}
	}


	/**
	 * Status matcher that matches against the {@link LogMessage} of a
	 * {@link DiagnosticStatus}.
	 */

	abstract class TypedStatusMatcher
			extends BaseMatcher {
		@Override
		public boolean matches(IStatus value) {
			if (value instanceof DiagnosticStatus) {
				// Statuses that are not DiagnosticStatus never match, even where a subclass would
				// accept a null descriptor.
				return matchesValue(((DiagnosticStatus) value).getDiagnostic());
			} else {
				return false;
			}
		}

		protected abstract boolean matchesValue(LogMessage value);
	}


	/**
	 * Matches statuses that have a particular type of {@link LogMessage} descriptor.
	 */
	class InstanceOfMatcher
			extends TypedStatusMatcher {
		private final Class<? extends LogMessage> type;

		/**
		 * Create a new matcher that matches a particular type of {@link LogMessage}
		 * descriptor.
		 * 
		 * @param type
		 *            type of descriptor to recognize
		 */
		public InstanceOfMatcher(Class<? extends LogMessage> type) {
			this.type = type;
		}

		@Override
		protected boolean matchesValue(LogMessage value) {
			// isInstance is false for null, so a status without a descriptor never matches.
			return type.isInstance(value);
		}
	}


	/**
	 * Matches statuses that match at least one of a set of particular
	 * descriptors.
	 */

	class OneOfMatcher
			extends TypedStatusMatcher {
		private final LogMessage[] values;

		/**
		 * Create a new matcher that matches a particular set of
		 * {@link LogMessage} descriptors. A <code>null</code> descriptor
		 * matches statuses that have no descriptor.
		 * 
		 * @param values
		 *            set of descriptors to recognize
		 */
		public OneOfMatcher(LogMessage... values) {
			this.values = values;
		}

		@Override
		protected boolean matchesValue(LogMessage value) {
			if (value == null) {
				// A null descriptor has no equality so it needs to be handled
				// specially
				for (int i = 0; i < values.length; i++) {
					if (values[i] == null) {
						return true;
					}
				}
				return false;
			}

			for (int i = 0; i < values.length; i++) {
				LogMessage check = values[i];
				// Identity is checked first, then the status's descriptor decides through its own
				// equals.
				if (value == check || value.equals(check)) {
					return true;
				}
			}
			return false;
		}
	}
}
