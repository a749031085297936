package com.velmetia.obf.mylyn.tester;

import com.velmetia.obf.focus.FocusDiagramUtil;
import com.velmetia.mylyn.uml.ContextUriHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Contributes the following properties to the property tester:<p/>
 *
 * <UL>
 *   <LI><code>hasContextDiagram</code> (boolean)<ul>
 *     <li><code>true</code> -- if a context diagram exists for the task</li>
 *     <li><code>false</code> -- otherwise</li>
 *   </ul></LI>
 *
 *   <LI><code>contextDiagram</code> (<code>org.eclipse.emf.common.util.URI</code> or <code>java.lang.String</code>)<ul>
 *     <li>The <code>org.eclipse.emf.common.util.URI</code> of the context diagram file if it exists, <code>null</code>
 *     otherwise</li>
 *   </ul></LI>
 * </UL>
 */
public class ContextDiagramTester extends PropertyTester {
    /**
     * Receivers that don't adapt to ITask fail every property, and unknown property names also
     * return false.
     */
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        ITask task = getTask(receiver);
        if (task == null) {
            return false;
        }

        if ("hasContextDiagram".equals(property)) { //$NON-NLS-1$
            boolean hasContextDiagram = getContextDiagramUri(task) != null;
            // A missing expected value always fails this property, whether or not a diagram
            // exists.
            if (expectedValue == null) {
                return false;
            }

            boolean expected;
            if (expectedValue instanceof Boolean) {
                expected = ((Boolean) expectedValue).booleanValue();
            } else {
                // Non-Boolean values are parsed from their string form, so anything but "true" (in
                // any case) means false.
                expected = Boolean.parseBoolean(String.valueOf(expectedValue));
            }
            return expected == hasContextDiagram;
        } else if ("contextDiagram".equals(property)) { //$NON-NLS-1$
            URI contextUri = getContextDiagramUri(task);
            // A null expectation matches only when no context diagram exists.
            if (expectedValue == null) {
                return contextUri == null;
            } else if (expectedValue instanceof URI) {
                return ((URI) expectedValue).equals(contextUri);
            } else {
                String str = String.valueOf(expectedValue);
                // With no diagram, only an empty string matches and any other string fails.
                if (contextUri == null) {
                    return str.length() == 0;
                }

                // A string that isn't a valid URI makes the test fail rather than throw.
                try {
                    return URI.createURI(str, true).equals(contextUri);
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns the context diagram URI if a context diagram exists for the
     * task
     *
     * @param task the task to look up the context for
     * @return the URI of the context diagram if it exists, null
     *         otherwise
     */
    private URI getContextDiagramUri(ITask task) {
        // The file location is computed for every task. It counts only if the shared resource
        // set's URI converter reports that it exists.
        URI uri = ContextUriHandler.getElementUri(task, new String[] {FocusDiagramUtil.CONTEXT_FILE_NAME});
        URIConverter converter = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getURIConverter();
        if (converter.exists(uri, null)) {
            return uri;
        }

        return null;
    }

    private ITask getTask(Object receiver) {
        return AdapterUtil.adapt(receiver, ITask.class);
    }
}
