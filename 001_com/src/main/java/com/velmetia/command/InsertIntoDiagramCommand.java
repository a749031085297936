package com.velmetia.command;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * A command which inserts the {@link EObject}-associated
 * {@link DiagramObject} into the diagram.
 */
public class InsertIntoDiagramCommand extends ElementCommand<DiagramObject> {

	private final EObject element;
	private boolean visible;

	/**
	 * Inserts the <code>DiagramObject</code> of the given <code>EObject</code>
	 * into the diagram as a visible element
	 */
	public InsertIntoDiagramCommand(DiagramEditor editor, EObject element) 
	{
		this(editor, element, true);
	}

	public InsertIntoDiagramCommand(DiagramEditor editor,
			EObject element, boolean visible) 
	{
		super(EditorMessages.InsertIntoDiagramCommand_0, editor);
		this.element = element;
		this.visible = visible;
	}

	@Override
	public void doExecute()
	{
		Object e = getEditor().getLayout().mapElement(element, getEditor().getResolvedDiagram(), true);

		// Anything other than a DiagramObject, null included, is logged with a fresh exception
		// for the stack trace, and no result is set.
		if (!(e instanceof DiagramObject))
		{
			UmlLabLogger.getInstance().log(
					EditorMessages.InsertIntoDiagramCommand_1,
					new RuntimeException(),
					e
					);
			return;
		}
			
		DiagramObject child = (DiagramObject) e;
		FindOrCreateVisualPropertiesCommand visualProps = new FindOrCreateVisualPropertiesCommand(
				getEditor(), child);
		// Visibility is applied to the visual properties that the nested command found or created,
		// not to the element itself.
		visualProps.execute();
		visualProps.getResult().setVisible(visible);
		setResult(child);

		// The element registry (the model manager, through the editor's mapper) must give the
		// exact instance just inserted, which it adds to the diagram's nodes or edges; otherwise
		// Assert throws AssertionFailedException.
		Assert.isTrue(child == UmlLabPlugin.getInstance().getManagerService()
				.convert(element, getEditor().getResolvedDiagram()));

		// Runs only after the result is set and the check above has passed.
		DiagramUtils.collapseCompartmentsIfEnabled(getEditor(), child);
	}
}
