/*
 * Moves one end of a UML dependency from one element to another. The base class calls the source
 * or target method according to the end kind given to the constructor.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.diagrams.DependencyModel;
import com.velmetia.diagrams.EndModel;
import com.velmetia.obf.connections.EndKind;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class ReconnectDependencyCommand extends ReconnectEndCommand {

	private final EndModel oldEndView;
	private final EndModel newEndView;
	private final DependencyModel dependencyView;

	/**
	 * Constructor.
	 * 
	 * @param end
	 *             kind of end to reconnect.
	 * @param oldEndView
	 *             endView to be moved.
	 * @param newEndView
	 *             the endView to connect to.
	 */
	public ReconnectDependencyCommand(DiagramEditor editor, EndKind end,
			EndModel oldEndView, EndModel newEndView,
			DependencyModel dependencyView) {
		super(EditorMessages.ReconnectDependencyCommand_0, editor, end);
		this.oldEndView = oldEndView;
		this.newEndView = newEndView;
		this.dependencyView = dependencyView;
	}

	@Override
	protected void reconnectSource() {
		// The source end is stored in the dependency's client list.
		Dependency dep = (Dependency) dependencyView.getElement();
		EList<NamedElement> clients = dep.getClients();
		// Removing before adding swaps the element: clients [A, B] reconnected from A to C become
		// [B, C], so the new end goes last.
		clients.remove(oldEndView.getElement());
		clients.add((NamedElement) newEndView.getElement());
	}

	@Override
	protected void reconnectTarget() {
		Dependency dep = (Dependency) dependencyView.getElement();
		// This variable holds the supplier list, which stores the target end; the same
		// remove-then-add order applies.
		EList<NamedElement> clients = dep.getSuppliers();
		clients.remove(oldEndView.getElement());
		clients.add((NamedElement) newEndView.getElement());
	}

}
