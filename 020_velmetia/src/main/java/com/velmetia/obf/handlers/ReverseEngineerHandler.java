package com.velmetia.obf.handlers;

import com.velmetia.obf.commands.EditorCommandHandler;
import com.velmetia.obf.context.EditorContext;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.obf.icons.IconResolver;
import com.velmetia.obf.importer.jobs.ModelImportTask;
import com.velmetia.obf.logging.ErrorLog;
import com.velmetia.obf.logging.LogLevels;
import com.velmetia.obf.model.ModelUtil;
import com.velmetia.obf.operations.ModelOperations;
import com.velmetia.obf.reverseengineering.ReverseEngineerOptions;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.uml2.uml.Package;

public class ReverseEngineerHandler extends EditorCommandHandler implements IElementUpdater {

    /**
     * Starts a model import for the root package of the active editor's model. The task is
     * scheduled and does not run inside this call. If no root package is found, only an error is
     * logged and nothing is scheduled.
     */
    public void reverseEngineer(ExecutionEvent event, EditorContext context) throws ExecutionException {
        Package rootPackage = ModelUtil.getRootPackage(context.getRootElement());
        if (rootPackage != null) {
            ReverseEngineerOptions options = new ReverseEngineerOptions();
            ModelImportTask task = new ModelImportTask(rootPackage, options, true);
            ModelOperations.schedule(CodegenUiPlugin.getDefault(), task);
        } else {
            ErrorLog.getInstance().log(LogLevels.Severity.ERROR,
                "Failed to obtain model root from active editor.");
        }
    }

    /**
     * The icon is chosen from the command parameters, so each contribution of this command can
     * show its own icon.
     */
    public void updateElement(UIElement element, Map parameters) {
        element.setIcon(IconResolver.getIcon(parameters));
    }

}
