/*
 * Runs a reverse-engineering import for the model open in the active editor. execute looks up the
 * editor's root UML package and wraps it, with a fresh set of default options, in a
 * ModelImportTask. It then hands the task to ModelOperations for scheduling under the codegen UI
 * plugin. If no root is found it logs an error instead. updateElement sets the command's menu or
 * toolbar icon from the parameters it receives.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.commands.BaseCommandHandler;
import com.velmetia.obf.commands.BaseCommandHandler.CommandContext;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.obf.ui.IconUtils;
import com.velmetia.obf.importer.jobs.ModelImportTask;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.operations.ModelOperations;
import com.velmetia.obf.reverseengineering.ReverseEngineerOptions;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.uml2.uml.Package;

public class ReverseEngineerHandler extends BaseCommandHandler implements IElementUpdater {

    public void execute(ExecutionEvent event, CommandContext context) throws ExecutionException {
        Package rootPackage = UmlLabUtil.getModelRoot(context.getActiveEditor());
        // A null root leaves nothing to import, so no task is created and only the error is
        // logged.
        if (rootPackage != null) {
            ReverseEngineerOptions options = new ReverseEngineerOptions();
            ModelImportTask task = new ModelImportTask(rootPackage, options, true);
            ModelOperations.schedule(CodegenUiPlugin.getDefault(), task);
        } else {
            StatusLog.getInstance().log3(LogMessage.Severity.ERROR,
                "Failed to obtain model root from active editor.");
        }
    }

    public void updateElement(UIElement element, Map parameters) {
        element.setIcon(IconUtils.iconFromProperties(parameters));
    }

}
