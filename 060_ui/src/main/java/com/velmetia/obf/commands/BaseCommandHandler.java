package com.velmetia.obf.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base of command handlers that work on the active editor: each execution is handed on together
 * with the active editor and site of the event.
 */
public abstract class BaseCommandHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		execute(event, new CommandContext(HandlerUtil.getActiveEditor(event), HandlerUtil.getActiveSite(event)));
		return null;
	}

	public abstract void execute(ExecutionEvent event, CommandContext context) throws ExecutionException;

	/**
	 * The workbench parts a command runs in.
	 */
	public static class CommandContext {

		private final IEditorPart activeEditor;

		private final IWorkbenchSite site;

		public CommandContext(IEditorPart activeEditor, IWorkbenchSite site) {
			this.activeEditor = activeEditor;
			this.site = site;
		}

		public IEditorPart getActiveEditor() {
			return activeEditor;
		}

		public IWorkbenchSite getSite() {
			return site;
		}
	}
}
