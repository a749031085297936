package com.velmetia.obf.viewer;

import com.velmetia.obf.parse.ParseTree;
import com.velmetia.obf.analysis.AnalysisContext;
import com.velmetia.obf.view.ResultView;
import com.velmetia.obf.view.ViewerFactory;
import com.velmetia.obf.message.Notice;
import com.velmetia.obf.message.Severity;

public class ResultViewerFactory implements ViewerFactory {
    /**
     * Informational notice with a fixed plugin id, shared through the single NOTICE instance.
     */
    private static final class NonInteractiveNotice extends Notice {
        private static final NonInteractiveNotice NOTICE = new NonInteractiveNotice("Skipping ResultViewer as UML Lab runs non interactive.", Severity.Level.INFO);

        private NonInteractiveNotice(String message, Severity.Level severity) {
            super(message, severity);
        }

        @Override
        public String getPlugin() {
            return "com.velmetia.codegen.reverse.ui";
        }
    }

    /**
     * Each call builds a new viewer with one result tab; its frame stays hidden until show() is
     * called.
     */
    public ResultView createViewer(ParseTree result, AnalysisContext context, boolean embedded) {
        return new ResultViewer(result, context, embedded);
    }

}
