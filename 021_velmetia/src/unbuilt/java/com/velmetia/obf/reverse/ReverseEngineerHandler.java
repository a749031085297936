/*
 * Runs an import into the model open in the active editor. The editor's model root is resolved to
 * its root package, and a ModelImporter over it, with a new ModelBuilder, is handed to
 * ImportService together with the CodegenPlugin instance. When no root package is found, an error
 * is logged and nothing runs. The menu element's icon is chosen from the command parameters.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.plugin.CodegenPlugin;
import com.velmetia.obf.builder.ModelBuilder;
import com.velmetia.obf.importing.workflow.ModelImporter;
import com.velmetia.obf.handlers.AbstractCommandHandler;
import com.velmetia.obf.editor.ModelEditor;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.logging.LogLevel;
import com.velmetia.obf.commands.ImportService;
import com.velmetia.obf.icons.IconFactory;
import com.velmetia.obf.uml.ModelUtil;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.uml2.uml.Package;

public class ReverseEngineerHandler extends AbstractCommandHandler implements IElementUpdater {

	@Override
	public void execute(ExecutionEvent event, ModelEditor editor) throws ExecutionException {
		Package root = ModelUtil.getRootPackage(editor.getModelRoot());
		if (root != null) {
			ModelBuilder modelBuilder = new ModelBuilder();
			ModelImporter workflow = new ModelImporter(root, modelBuilder, true);
			ImportService.runImport(CodegenPlugin.getDefault(), workflow);
		} else {
			ErrorLogger.getInstance().log(LogLevel.Severity.ERROR, "Failed to obtain model root from active editor."); //$NON-NLS-1$
		}
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
		element.setIcon(IconFactory.getIcon(parameters));
	}

}
