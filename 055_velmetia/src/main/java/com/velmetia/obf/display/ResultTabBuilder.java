package com.velmetia.obf.display;

import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.treemodel.ParseTreeModel;
import com.velmetia.obf.treemodel.ElementTreeModel;
import com.velmetia.obf.filter.Filter;
import com.velmetia.obf.viewer.ResultViewer;

public class ResultTabBuilder extends ResultTreeView {

    private final ParseTreeModel renderer;

    public ResultTabBuilder(ResultViewer owner, ProjectItem result, ResultsPane browser) {

        // Delegates with a null filter.
        this(owner, result, browser, null);
    }

    public ResultTabBuilder(ResultViewer owner, ProjectItem result, ResultsPane browser, Filter filter) {

        super(owner, browser, result);

        // Assigned after super() returns and before initialize(). createTreeModel returns this
        // field, so any call before this line would get null.
        renderer = new ParseTreeModel(result, filter);

        initialize();
    }

    @Override
    protected ElementTreeModel createTreeModel() {
        return renderer;
    }

}
