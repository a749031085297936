package com.velmetia.codegen.ui.handlers;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.codegen.CodeGenDispatcher;
import com.velmetia.obf.commands.BaseCommandHandler;
import com.velmetia.obf.commands.BaseCommandHandler.CommandContext;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.uml2.uml.Package;

/**
   This class is the handler for the Generate Code command.
 */
public class GenerateCodeHandler extends BaseCommandHandler
{
	/**   This method is called when the Generate Code command is performed.
	  * 
	  * @param event The <code>org.eclipse.core.commands.ExecutionEvent</code> for this event.
	  * @param context The <code>CommandContext</code> for this event.
	  * @throws ExecutionException Should be thrown when an error occurs executing the command.
	  */
	public void execute( ExecutionEvent event, CommandContext context ) throws ExecutionException
	{
		// Without a model root nothing is generated or checked; only an error is logged.
		Package rootPackage = UmlLabUtil.getModelRoot (context.getActiveEditor());
		if (rootPackage != null) {

			IAdaptable adaptable = null;

			// First try to adapt the shell of the active site.
			Shell shell = context.getSite().getShell();
			if (shell != null) {
				// The active site's shell is tried first. If there is no shell, or adapting it
				// yields null, an adaptable built without a shell is used instead.
				adaptable = WorkspaceUndoUtil.getUIInfoAdapter(shell);
			}
			if (adaptable == null) {
				// Fall back to an adaptable without a shell.
				adaptable = WorkspaceUndoUtil.getUIInfoAdapter(null);
			}
			
			LicenseManager checker = UmlLabPlugin.getInstance().getSharedState();
			boolean limited = checker.isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND);
			boolean extended = checker.isLicensed(LicenseScope.EMF_EDITOR);

			// Either license feature is enough. With neither, the command fails with an unchecked
			// exception instead of logging.
			if (!limited && !extended) {
				throw new UnsupportedOperationException("Code generation is not licensed");
			}

			// Generation always starts from the model root, not from the current selection.
			CodeGenDispatcher.getInstance().generate(rootPackage, true, null, adaptable);
		}
		else {
			StatusLog.getInstance().log3(LogMessage.Severity.ERROR, "Failed to obtain model root from active editor.");
		}
	}
}
