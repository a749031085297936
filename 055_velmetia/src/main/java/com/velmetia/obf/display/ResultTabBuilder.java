/*
 * Opens a result tab whose tree model is a TreeModel2 over the result and an optional filter,
 * handed to ResultTreeView through createTreeModel; the shorter constructor passes no filter.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.result.ProjectItem;
import com.velmetia.filter.ElementFilter;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.presenter.TreeModel2;
import com.velmetia.obf.viewer.ResultViewer;

public class ResultTabBuilder extends ResultTreeView {

    private final TreeModel2 renderer;

    public ResultTabBuilder(ResultViewer owner, ProjectItem result, ResultsPane browser) {

        this(owner, result, browser, null);
    }

    public ResultTabBuilder(ResultViewer owner, ProjectItem result, ResultsPane browser, ElementFilter<ResultNode> filter) {

        super(owner, browser, result);

        // Set before init() runs; while super(...) is running this field is still null.
        renderer = new TreeModel2(result, filter);

        init();
    }

    @Override
    protected RuleTreeModel createTreeModel() {
        return renderer;
    }

}
