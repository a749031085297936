/*
 * For each selected diagram edit part, asks a subclass which related UML elements belong with it,
 * adds the missing ones to the diagram, then lays them out and selects them. doExecute gets one
 * ElementSelection per edit part that adapts to an Element, through findElementSets and the
 * abstract createElementSet. It then builds one CompoundCommand holding, in order: inserts for
 * elements lacking a view, visibility steps for extra elements, two shape operations placed at the
 * selection's centre, a refresh, a selection step and, if anything was inserted, a layout. The
 * compound runs once at the end, so each step sees the results of the steps before it.
 */
package com.velmetia.commands;


import com.velmetia.command.InsertIntoDiagramCommand;
import com.velmetia.command.LayoutDiagramCommand;
import com.velmetia.command.OperationCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagrams.util.Located;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

public abstract class AbstractRelatedElementsCommand extends
		UmlCommand<AbstractRelatedElementsCommand.RelatedElementsParameters> {

	public static class RelatedElementsParameters extends UmlCommandArguments {

		public final Collection<EditPart> editParts;
		public final DiagramEditor editingContext;

		public RelatedElementsParameters(DiagramEditor editingContext,
				Collection<EditPart> editParts) {
			this.editingContext = editingContext;
			this.editParts = editParts;
		}
	}

	public AbstractRelatedElementsCommand(String label,
			RelatedElementsParameters params) {
		super(label, params);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		Collection<EditPart> editParts = getData().editParts;
		DiagramEditor editingContext = getData().editingContext;
		Collection<ElementSelection> elements = findElementSets(editParts,
				editingContext);
		// No element selections means nothing to insert, show or select, so the command ends
		// before building any step.
		if (elements.isEmpty())
			return Status.OK_STATUS;
		final Collection<Element> relatedElements = new ArrayList<Element>();
		final Collection<Element> addedElements = new ArrayList<Element>();
		// Steps are only collected here and run together by the execute call near the end.
		CompoundCommand command = new CompoundCommand();
		for (ElementSelection es : elements) {
			if (es.getElements() != null && !es.getElements().isEmpty()) {
				for (Element e : es.getElements()) {
					// A package counts as present when displayed in any form. Any other element is
					// inserted unless it already appears as a classifier node, so an element shown
					// only in another form still gets a classifier view.
					if (e instanceof org.eclipse.uml2.uml.Package) {
						if (!DiagramUtils.isDisplayedFor(editingContext, e)) {
							command.add(new InsertIntoDiagramCommand(
									editingContext, e, false));
							addedElements.add(e);
						}
					} else if (!DiagramUtils.isDisplayedAs(editingContext, e,
							true, ClassifierNode.class)) {
						command.add(new InsertIntoDiagramCommand(
								editingContext, e, false));
						addedElements.add(e);
					}
					// Relationships may be inserted above but never join the list that is selected
					// later.
					if (!(e instanceof Relationship))
						relatedElements.add(e);
				}
			}
			if (es.getExtraElements() != null
					&& !es.getExtraElements().isEmpty()) {
				// Extra elements are never inserted; only an existing DiagramElement view of one
				// can get a visibility step.
				for (Element e : es.getExtraElements()) {
					DiagramObject obj = findDiagramElement(editingContext
							.getLayout(), e);
					if (obj instanceof DiagramObject
							&& DiagramUtils.isShown(obj)) {
						command.add(new SetVisibilityCommand(editingContext,
								obj, true));
					}
				}
			}
		}
		// Point where to insert the related elements: the union of the
		// element's bounds
		Rectangle bounds = null;
		for (EditPart part : getData().editParts) {
			if (part instanceof GraphicalEditPart) {
				// The copy keeps union below from resizing the figure's own bounds. For example,
				// parts at (0,0,10,10) and (20,0,10,10) give (0,0,30,10), centre (15,5).
				Rectangle partBounds = ((GraphicalEditPart) part).getFigure()
						.getBounds().getCopy();
				if (bounds == null)
					bounds = partBounds;
				else
					bounds.union(partBounds);
			}
		}
		// With no graphical edit part the empty rectangle is used, so the insertion point is its
		// centre (0,0).
		if (bounds == null) {
			bounds = new Rectangle();
		}
		Located center = DiagramUtils.toDiagramPoint(bounds.getCenter());
		// Both shape operations receive the addedElements list from the loop above, so they act
		// only on elements this command inserts.
		command.add(new OperationCommand(editingContext,
				new CreateShapeOperation.Parameters(editingContext, addedElements, Integer
						.valueOf(10),
						center)));
		command
				.add(new OperationCommand(
						editingContext,
						new CreateShapeOperation.Parameters(
								editingContext,
								addedElements,
								Integer
										.valueOf(12),
								Boolean.valueOf(true))));
		command.add(new RefreshDiagramCommand(editingContext));
		command.add(new Command() {
			@Override
			public void execute() {
				// The LinkedHashSet keeps insertion order and drops duplicates. Removing and
				// re-adding the last edit part moves it to the end of the set passed to
				// selectEditParts.
				Set<Object> objects = new LinkedHashSet<Object>(relatedElements);
				objects.addAll(getData().editParts);
				EditPart ep = null;
				for (EditPart part : getData().editParts) {
					ep = part;
				}
				if (ep != null) {
					objects.remove(ep);
					objects.add(ep);
				}
				DiagramUtils.selectEditParts(editingContext, objects, false,
						true);
			}
		});
		if (!addedElements.isEmpty()) {
			command.add(new LayoutDiagramCommand(editingContext,
					new LayoutRequest(true, false) {

						@Override
						public Collection<Object> getTargets() {
							// Targets are computed when getTargets is called rather than when the
							// command is built, so views made by the earlier insert steps can be
							// found in the viewer's registry.
							Collection<Object> eparts = new ArrayList<Object>(
									addedElements.size());
							Map<?, ?> registry = ((GraphicalViewer) editingContext
									.getAdapter(GraphicalViewer.class))
									.getEditPartRegistry();
							for (Object o : addedElements) {
								DiagramObject node = findDiagramElement(
										editingContext.getLayout(), o);
								// Added elements without a DiagramElement view or a graphical edit
								// part are skipped.
								if (node == null)
									continue;
								Object second = registry.get(node);
								if (!(second instanceof GraphicalEditPart))
									continue;
								eparts.add(second);
								// A node's outgoing and incoming connections join the layout
								// targets along with the node.
								eparts.addAll(((GraphicalEditPart) second)
										.getSourceConnections());
								eparts.addAll(((GraphicalEditPart) second)
										.getTargetConnections());
							}
							return eparts;
						}
					}));
		}
		command.execute();
		return Status.OK_STATUS;
	}

	/**
	 * Subclass hook that builds the sets for one selected element; it also gets the whole edit
	 * part collection, and a null result drops that element.
	 */
	public abstract ElementSelection createElementSet(
			DiagramEditor editingContext, Collection<EditPart> editParts,
			Object first);

	protected Collection<ElementSelection> findElementSets(
			Collection<EditPart> editParts, DiagramEditor editingContext) {
		Collection<ElementSelection> result = new ArrayList<ElementSelection>();
		for (EditPart part : editParts) {
			// Edit parts that don't adapt to a UML Element are skipped, so the result can be
			// shorter than editParts.
			Object first = part.getAdapter(Element.class);
			if (first == null)
				continue;
			ElementSelection es = createElementSet(editingContext, editParts,
					first);
			if (es != null)
				result.add(es);
		}
		return result;
	}

	/**
	 * elements are inserted when missing, while extraElements are only made visible. Either may
	 * stay null, which doExecute treats like empty.
	 */
	public class ElementSelection {
		private Collection<? extends Element> elements;

		private Collection<? extends Element> extraElements;

		public Collection<? extends Element> getElements() {
			return elements;
		}

		public void setElements(Collection<? extends Element> elements) {
			this.elements = elements;
		}

		public Collection<? extends Element> getExtraElements() {
			return extraElements;
		}

		public void setExtraElements(Collection<? extends Element> extraElements) {
			this.extraElements = extraElements;
		}
	}

	protected Set<Element> flatten(Map<Element, Set<Relationship>> elements) {
		// Keys come first in map order, then each relationship; duplicates are dropped and null
		// value sets skipped. Example: {A→{r1}, B→{r1,r2}} gives [A, B, r1, r2].
		Set<Element> result = new LinkedHashSet<Element>(elements.keySet());
		for (Set<Relationship> set : elements.values()) {
			if (set != null)
				for (Relationship rel : set)
					result.add(rel);
		}
		return result;
	}

	/**
	 * Matches only DiagramElement views.
	 */
	public final DiagramObject findDiagramElement(DiagramMapper lookup,
			Object element) {
		return lookup.findVisual(element, DiagramElement.class);
	}

}
