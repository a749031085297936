/*
 * Predicates over Eclipse IStatus objects that can be combined into boolean trees and used to pick
 * statuses out of a sequence for a callback. BaseMatcher supplies the combinators: and/andAll
 * build an AllMatcher, or/orAll build an AnyMatcher, and negate wraps the matcher in a NotMatcher.
 * Its notify methods route through MatcherUtil, so a matcher only has to implement matches. Leaf
 * matchers each test one aspect of a status: its message key type or value, its message text, its
 * plugin id, its code, its severity, or whether an exception is attached. Composite constructors
 * fold nested composites of the same kind into a single child list.
 */
package com.velmetia.logging;

import com.velmetia.logging.LogMessage.Severity;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicEList;

public interface StatusMatcher {

    boolean matches(IStatus status);

    /**
     * Calls the handler with the status only when matches returns true for it.
     */
    void notifyIfMatches(IStatus status, StatusHandler handler);

    /**
     * Calls the handler once for each matching status, in the iteration order of stati.
     */
    void notifyIfMatches(Iterable<IStatus> stati, StatusHandler handler);

    StatusMatcher negate();

    StatusMatcher and(StatusMatcher alternative);

    StatusMatcher andAll(StatusMatcher... alternatives);

    StatusMatcher or(StatusMatcher alternative);

    StatusMatcher orAll(StatusMatcher... alternatives);

    interface StatusHandler {

        void handle(IStatus status);
    }

    /**
     * Shared loops behind BaseMatcher's notify methods, so that a subclass only has to override
     * matches.
     */
    class MatcherUtil {
        public static void notifyIfMatches(StatusMatcher matcher, IStatus status, StatusHandler handler) {
            if (matcher.matches(status))
                handler.handle(status);
        }

        public static void notifyIfMatches(StatusMatcher matcher, Iterable<IStatus> stati, StatusHandler handler) {
            for (IStatus status : stati)
                if (matcher.matches(status))
                    handler.handle(status);
        }
    }

    abstract class CompositeMatcher extends BaseMatcher {
        /**
         * Children are evaluated in the order they were added.
         */
        final BasicEList<StatusMatcher> children = new BasicEList<StatusMatcher>(2) {
            // Compare children by identity rather than equals()
            protected boolean useEquals() {
                return false;
            }


            // Backing storage is allocated as a StatusMatcher array rather than a plain Object
            // array.
            protected Object[] newData(int capacity) {
                return new StatusMatcher[capacity];
            }
        };

        /**
         * Each argument goes through addMerged, so a child of the same composite kind contributes
         * its children instead of itself.
         */
        public CompositeMatcher(StatusMatcher _1, StatusMatcher _2) {
            addMerged(_1);
            addMerged(_2);
        }

        public CompositeMatcher(StatusMatcher _1, StatusMatcher... _2) {
            addMerged(_1);
            addMergedAll(_2);
        }

        public CompositeMatcher(StatusMatcher... matchers) {
            addMergedAll(matchers);
        }

        public void add(StatusMatcher child) {
            children.add(child);
        }

        public void addAll(StatusMatcher... children) {
            this.children.addAll(Arrays.asList(children));
        }


        /**
         * A non-null result means the child's children are copied in rather than the child itself;
         * the subclasses override this to recognise their own kind.
         */
        protected CompositeMatcher asComposite(StatusMatcher child) {
            return (child.getClass() == CompositeMatcher.class)
                    ? (CompositeMatcher)child
                    : null;
        }

        /**
         * The composite's children at this moment are appended, so this flattens one level, and
         * later changes to that composite are not seen by this one.
         */
        public void addMerged(StatusMatcher child) {
            CompositeMatcher composite = asComposite(child);
            if (composite != null)
                children.addAll(composite.children);
            else
                add(child);
        }

        public void addMergedAll(StatusMatcher... children) {
            for (StatusMatcher child : children)
                addMerged(child);
        }
    }

    class AnyMatcher extends CompositeMatcher {
        public AnyMatcher(StatusMatcher _1, StatusMatcher... _2) {
            super(_1, _2);
        }

        public AnyMatcher(StatusMatcher _1, StatusMatcher _2) {
            super(_1, _2);
        }

        public AnyMatcher(StatusMatcher... matchers) {
            super(matchers);
        }


        protected AnyMatcher asAnyMatcher(StatusMatcher m) {
            return (m instanceof AnyMatcher) ? (AnyMatcher)m : null;
        }

        @Override
        public boolean matches(IStatus status) {
            // Returns true at the first child that matches; with no children the result is false.
            for (StatusMatcher child : children)
                if (child.matches(status))
                    return true;
            return false;
        }


        @Override
        protected CompositeMatcher asComposite(StatusMatcher child) {
            // An Any matcher merges other 'Any' matchers
            //    (Or(_1,Or(_2,_3)) == Or(_1,_2,_3))
            return asAnyMatcher(child);
        }
    }

    class AllMatcher extends CompositeMatcher {
        public AllMatcher(StatusMatcher _1, StatusMatcher... _2) {
            super(_1, _2);
        }

        public AllMatcher(StatusMatcher _1, StatusMatcher _2) {
            super(_1, _2);
        }

        public AllMatcher(StatusMatcher... matchers) {
            super(matchers);
        }


        protected AllMatcher asAllMatcher(StatusMatcher m) {
            return (m instanceof AllMatcher) ? (AllMatcher)m : null;
        }

        @Override
        public boolean matches(IStatus status) {
            // Returns false at the first child that fails; with no children every status matches.
            for (StatusMatcher child : children)
                if (!child.matches(status))
                    return false;
            return true;
        }

        @Override
        protected CompositeMatcher asComposite(StatusMatcher child) {
            // Only AllMatcher children are flattened, so a.and(b).and(c) yields one AllMatcher
            // holding a, b and c.
            return asAllMatcher(child);
        }
    }

    class NotMatcher extends BaseMatcher {
        private final BaseMatcher delegate;

        public NotMatcher(BaseMatcher delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean matches(IStatus status) {
            // Inverts the wrapped matcher's result for every status.
            return !delegate.matches(status);
        }
    }

    /**
     * On its own it accepts every status; subclasses narrow matches while inheriting the
     * combinators.
     */
    class BaseMatcher implements StatusMatcher {
        @Override
        public boolean matches(IStatus status) {
            return true;
        }

        @Override
        public void notifyIfMatches(IStatus status, StatusHandler handler) {
            MatcherUtil.notifyIfMatches(this, status, handler);
        }

        @Override
        public void notifyIfMatches(Iterable<IStatus> stati, StatusHandler handler) {
            MatcherUtil.notifyIfMatches(this, stati, handler);
        }

        @Override
        public StatusMatcher and(StatusMatcher alternative) {
            // If this is already an AllMatcher, its children are copied into the new one, so
            // chained calls stay one level deep.
            return new AllMatcher(this, alternative);
        }

        @Override
        public StatusMatcher andAll(StatusMatcher... alternatives) {
            return new AllMatcher(this, alternatives);
        }

        @Override
        public StatusMatcher negate() {
            return new NotMatcher(this);
        }

        @Override
        public StatusMatcher or(StatusMatcher alternative) {
            // Mirrors and(): an AnyMatcher receiver is flattened into the new AnyMatcher.
            return new AnyMatcher(this, alternative);
        }

        @Override
        public StatusMatcher orAll(StatusMatcher... alternatives) {
            return new AnyMatcher(this, alternatives);
        }
    }

    abstract class TypedStatusMatcher extends BaseMatcher {
        protected abstract boolean matchesKind(LogMessage key);


        @Override
        public boolean matches(IStatus status) {
            // Any status that is not a MessageStatus fails without consulting matchesKind.
            return (status instanceof MessageStatus)
                    ? matchesKind(((MessageStatus)status).getMessageKey())
                    : false;
        }
    }

    class ClassMatcher extends TypedStatusMatcher {
        private final Class<? extends LogMessage> type;

        public ClassMatcher(Class<? extends LogMessage> type) {
            this.type = type;
        }

        @Override
        protected boolean matchesKind(LogMessage key) {
            // Instances of subclasses of type also match; a null key never matches.
            return type.isInstance(key);
        }
    }

    class KindMatcher extends TypedStatusMatcher {
        private final LogMessage[] values;

        public KindMatcher(LogMessage... values) {
            this.values = values;
        }

        @Override
        protected boolean matchesKind(LogMessage key) {
            // A null key matches only when one of the values is itself null.
            if (key == null) {
                for (int i = 0; i < values.length; i++)
                    if (values[i] == null)
                        return true;
            }
            else {
                for (int i = 0; i < values.length; i++) {
                    LogMessage value = values[i];
                    // The identity check comes first; equals is only reached when the references
                    // differ, and an empty values array matches nothing.
                    if (key == value || key.equals(value))
                        return true;
                }
            }
            return false;
        }
    }

    class MessagePatternMatcher extends BaseMatcher {
        private final Matcher matcher;

        public MessagePatternMatcher(String pattern) {
            // The pattern is compiled once here, so an invalid pattern fails in the constructor;
            // the Matcher starts on an empty input and is rebound to each status.
            matcher = Pattern.compile(pattern).matcher("");
        }

        public MessagePatternMatcher(String pattern, int flags) {
            matcher = Pattern.compile(pattern, flags).matcher("");
        }

        @Override
        public boolean matches(IStatus status) {
            // find searches anywhere in the message, so the pattern "fail" matches "Build failed";
            // anchors are needed to require the whole text.
            return matcher.reset(status.getMessage()).find();
        }
    }

    class ExceptionMatcher extends BaseMatcher {
        @Override
        public boolean matches(IStatus status) {
            return (status.getException() != null);
        }
    }

    class PluginPatternMatcher extends BaseMatcher {
        private final Matcher matcher;

        public PluginPatternMatcher(String pattern) {
            matcher = Pattern.compile(pattern).matcher("");
        }

        public PluginPatternMatcher(String pattern, int flags) {
            matcher = Pattern.compile(pattern, flags).matcher("");
        }

        @Override
        public boolean matches(IStatus status) {
            // As in MessagePatternMatcher, find accepts a match anywhere inside the plugin id.
            return matcher.reset(status.getPlugin()).find();
        }
    }

    class PluginMatcher extends BaseMatcher {
        private final String[] pluginIds;

        public PluginMatcher(String... pluginIds) {
            this.pluginIds = pluginIds;
        }

        @Override
        public boolean matches(IStatus status) {
            // Comparison is exact and case-sensitive; a status with a null plugin id never
            // matches, and neither does any status when no ids are given.
            for (int i = 0; i < pluginIds.length; i++)
                if (pluginIds[i].equals(status.getPlugin()))
                    return true;
            return false;
        }
    }

    class CodeMaskMatcher extends BaseMatcher {
        private final int mask;

        public CodeMaskMatcher(int mask) {
            this.mask = mask;
        }

        @Override
        public boolean matches(IStatus status) {
            // All mask bits must be set in the code: with mask 0b0011, code 0b1011 matches, but
            // code 0b1001 does not; a mask of 0 matches every code.
            return ((status.getCode() & mask) == mask);
        }
    }

    class CodeRangeMatcher extends BaseMatcher {
        private final int lower;
        private final int upper;

        public CodeRangeMatcher(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        public boolean matches(IStatus status) {
            int code = status.getCode();
            // Both bounds are inclusive, so (5, 10) accepts 5 and 10; if lower exceeds upper,
            // nothing matches.
            return (code >= lower && code <= upper);
        }
    }

    class SeverityMatcher extends BaseMatcher {
        private final int severityMask;

        public SeverityMatcher(Severity... severities) {
            // The severity codes are ORed into one mask, so codes 2 and 4 give a mask of 6.
            int severityMask = 0;
            for (Severity severity : severities)
                severityMask |= severity.getCode();
            this.severityMask = severityMask;
        }

        public SeverityMatcher(Severity severity) {
            this.severityMask = severity.getCode();
        }

        public SeverityMatcher(int severityMask) {
            this.severityMask = severityMask;
        }

        @Override
        public boolean matches(IStatus status) {
            // IStatus.matches is true when the status severity shares a bit with the mask, so an
            // OK status, whose severity is 0, never matches.
            return status.matches(severityMask);
        }
    }

}
