/*
 * Factory the engine calls to open a result: each call wraps the ResultContainer in a ProjectItem
 * and returns a new ResultViewer, embedded or standalone as asked.
 */
package com.velmetia.obf.viewer;

import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.results.ResultViewerFactory.ResultView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The engine's viewer hook (002's result viewer factory): a parse result opens in a result viewer.
 */
public class ResultViewerFactory implements com.velmetia.obf.results.ResultViewerFactory {
    /**
     * An INFO status carrying a fixed plug-in id; one shared instance, NOTICE, is built with the
     * class.
     */
    private static final class NonInteractiveNotice extends Status {
        private static final NonInteractiveNotice NOTICE = new NonInteractiveNotice("Skipping ResultViewer as UML Lab runs non interactive.", IStatus.INFO);

        private NonInteractiveNotice(String message, int severity) {
            super(severity, "com.velmetia.codegen.reverse.ui", message);
        }

        @Override
        public String getPlugin() {
            return "com.velmetia.codegen.reverse.ui";
        }
    }

    /**
     * The constructor used here adds the result tab but does not make the frame visible.
     */
    public ResultView createViewer(ResultContainer result, boolean embedded) {
        return new ResultViewer(new ProjectItem(result), embedded);
    }

}
