/*
 * Focuses a class diagram on the elements held in a DiagramFocusState and restores it afterwards.
 * Both run as jobs on the diagram scheduling rule and change the diagram only through commands on
 * the editor's command stack, each with a refresh chained on. Focusing adds or unhides wanted
 * elements, hides other nodes, sets sublabel visibility and decoration properties, then reveals
 * the shown parts. One shared job listener scrolls the viewer to those parts after a DiagramRule
 * job finishes. Other helpers pick the package holding most visible elements, read toggle command
 * states and recognise context diagram editors and URIs.
 */
package com.velmetia.obf.focus;

import com.velmetia.diagrams.Connection;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.Node;
import com.velmetia.diagrams.Style;
import com.velmetia.diagrams.Sublabel;
import com.velmetia.obf.adapters.AdapterUtil;
import com.velmetia.obf.commands.AddElementCommand;
import com.velmetia.obf.commands.PropertyCommand;
import com.velmetia.obf.commands.RefreshCommand;
import com.velmetia.obf.commands.RevealCommand;
import com.velmetia.obf.commands.SetHiddenCommand;
import com.velmetia.obf.context.ContextUriUtil;
import com.velmetia.obf.diagramutil.DiagramUtil;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.jobs.JobRunner;
import com.velmetia.obf.logging.ErrorLog;
import com.velmetia.obf.properties.ViewProperties;
import com.velmetia.obf.refresh.ContextRefresher;
import com.velmetia.obf.reveal.RevealRequest;
import com.velmetia.obf.rules.DiagramRule;
import com.velmetia.obf.scheduling.SchedulingRules;
import com.velmetia.mylyn.focus.DiagramFocusState;
import com.velmetia.mylyn.focus.FocusDecoration;
import com.velmetia.obf.styles.RestoreStyleCommand;
import com.velmetia.obf.workbench.EditorUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;

public class FocusDiagramHelper {
	/**
	 * Reacts only to jobs whose scheduling rule is a DiagramRule; other jobs leave it registered.
	 * After the first matching job it scrolls to the stored parts and removes itself, so the
	 * editor and parts must be set before each registration.
	 */
	private static class RevealJobListener extends JobChangeAdapter {

		private DiagramEditor editor;
		private List<GraphicalEditPart> parts;

		@Override
		public void done(final IJobChangeEvent event) {
			if (!(event.getJob().getRule() instanceof DiagramRule)) {
				return;
			}

			try {
				final GraphicalViewer viewer = (GraphicalViewer) AdapterUtil.adapt(
						this.editor, GraphicalViewer.class);
				// Captures the current list in a local, so the queued runnable keeps using it even
				// if setParts replaces the field before it runs.
				final List<GraphicalEditPart> revealParts = this.parts;
				// Posts the reveal calls to the control's display thread, where SWT widget work
				// must run.
				viewer.getControl().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (final GraphicalEditPart part : revealParts) {
							viewer.reveal(part);
						}
					}
				});
			} catch (final Exception e) {
				ErrorLog.getLog().error(
						"Unable to reveal elements", e, new Object[0]);
			} finally {
				// Removing the listener in finally means a failed reveal still unregisters it, and
				// each registration fires at most once.
				Job.getJobManager().removeJobChangeListener(this);
			}

		}

		public void setEditor(final DiagramEditor editor) {
			this.editor = editor;
		}

		public void setParts(final List<GraphicalEditPart> parts) {
			this.parts = parts;
		}
	}

	/**
	 * One instance shared by all focus runs, so a later run overwrites the editor and parts of an
	 * earlier one that has not been revealed yet.
	 */
	private static final RevealJobListener revealListener = new RevealJobListener();
	public static final String CONTEXT_FILE_NAME = "context.umlcd";

	/**
	 * Any Throwable from stopping the refresher is printed and not rethrown, so the caller's
	 * shutdown continues.
	 */
	public static void shutdown() {
		final ContextRefresher refresher = ContextRefresher.getRefresher();
		try {
			refresher.stop();
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Gathers the elements behind visible nodes and displayed connections and hands them to the
	 * package vote below.
	 */
	public static org.eclipse.uml2.uml.Package getPackageForDiagram(final Diagram diagram) {
		final EList<Node> nodes = diagram.getNodes();
		final EList<Connection> edges = diagram.getConnections();
		final Set<EObject> elements = new HashSet<EObject>();
		for (final Node node : nodes) {
			if (!DiagramUtil.isVisible(node)) {
				continue;
			}

			elements.add(node.getElement());
		}
		for (final Connection conn : edges) {
			// A connection with no style counts as displayed; only a style that is explicitly not
			// displayed skips it.
			if (conn.getStyle() != null && !conn.getStyle().isDisplayed()) {
				continue;
			}
			elements.add(conn.getElement());
		}

		return FocusDiagramHelper.findMostRelevantPackage(elements);
	}

	/**
	 * Finds the package that contains most of the given elements. A package
	 * that is nested in a counted package adds a weight to its nearest counted
	 * ancestor that halves with every level in between.
	 */
	public static org.eclipse.uml2.uml.Package findMostRelevantPackage(
			final Collection<? extends EObject> notNull) {
		// Maps each package to the number of elements whose nearest package it is, plus bonuses
		// added below for nested counted packages.
		final Map<org.eclipse.uml2.uml.Package, Double> map = new HashMap<>();
		for (final EObject obj : notNull) {
			FocusDiagramHelper.countElement(obj, map);
		}

		// Attempt to associate any packages that are children of packages in
		// the list with those packages
		final Set<org.eclipse.uml2.uml.Package> keys = map.keySet();
		// Calling put on keys that already exist only replaces values, so updating the map while
		// iterating its key set does not change its structure. Each package adds its bonus to
		// exactly one ancestor, the nearest one that was counted, and the bonus is not passed
		// further up.
		for (final org.eclipse.uml2.uml.Package pkg : keys) {
			org.eclipse.uml2.uml.Package parent = pkg.getNestingPackage();
			// Starting bonus of 0.0625. Example: A counted 2 and B nested directly in A gives A
			// 2.0625; with an uncounted C between them, A gets 2.03125 instead.
			double value = 0.5 * 0.5 * 0.5 * 0.5;
			while (parent != null) {
				final Double parentCount = map.get(parent);
				if (parentCount != null) {
					map.put(parent, parentCount.doubleValue() + value);
					break;
				}
				value *= 0.5;
				parent = parent.getNestingPackage();
			}
		}

		@SuppressWarnings("unchecked")
		final Map.Entry<org.eclipse.uml2.uml.Package, Double>[] entries = map.entrySet().toArray(new Map.Entry[0]);
		// Sorts ascending by weight so the last entry is the heaviest. The sort is stable, so
		// among equal weights the package that comes last in hash map order wins.
		Arrays.sort(entries, new Comparator<Map.Entry<org.eclipse.uml2.uml.Package, Double>>() {

			@Override
			public int compare(final Map.Entry<org.eclipse.uml2.uml.Package, Double> paramT1,
					final Map.Entry<org.eclipse.uml2.uml.Package, Double> paramT2) {
				return Double.compare(paramT1.getValue().doubleValue(),
						paramT2.getValue().doubleValue());
			}
		});

		// An empty input, or one with no UML element that has a package, yields null.
		if (entries.length == 0) {
			return null;
		}

		return entries[entries.length - 1].getKey();
	}

	/**
	 * Non-UML objects and null entries, such as a node with no element, fail the instanceof check
	 * and are ignored.
	 */
	private static void countElement(final EObject obj, final Map<org.eclipse.uml2.uml.Package, Double> map) {
		if (!(obj instanceof Element)) {
			return;
		}
		final Element elm = (Element) obj;
		org.eclipse.uml2.uml.Package pkg = elm.getNearestPackage();

		// A package counts toward its nesting package, and a top-level package with none is
		// dropped by the null check.
		if (pkg == elm) {
			// Get parent package of this package, so it is not counted with
			// itself
			pkg = pkg.getNestingPackage();
		}
		if (pkg == null) {
			return;
		}

		Double count = map.get(pkg);
		if (count == null) {
			// The first element seen in a package starts its count at 0 before the 1.0 is added.
			count = 0d;
		}
		map.put(pkg, count.doubleValue() + 1.0);
	}

	public static Diagram getCurrentDiagram() {
		// Returns null when the active editor is not a diagram editor.
		final DiagramEditor editor = EditorUtil.getActiveEditor();
		if (editor == null) {
			return null;
		}
		final Diagram dia = editor.getDiagram();
		return dia;
	}

	/**
	 * The callback runs at the end of the scheduled runnable, after every command has executed,
	 * and only if nothing before it threw.
	 */
	public static void focusDiagramContents(final DiagramFocusState state,
			final boolean extendFocus, final Runnable callback) {
		JobRunner.schedule(new Runnable() {
			@Override
			public void run() {

				final DiagramEditor editor = state.getEditor();
				final Diagram diagram = state.getDiagram();
				@SuppressWarnings("unchecked")
				final Collection<Element> elements = (Collection<Element>) (Collection<?>) state.getElements();

				// First make sure all of the elements we want to show are present in the diagram
				final CompoundCommand cmd = new CompoundCommand();
				// With extendFocus, missing classifiers other than behaviors are added to the
				// diagram. Present elements whose classifier view is hidden are unhidden. A
				// missing element without extendFocus is skipped.
				for (final Element elm : elements) {
					final boolean inDiagram = DiagramUtil.isInDiagram(editor, elm, false);
					if (!inDiagram && extendFocus) {
						// When extending focus, add missing classifiers to the diagram
						if ((elm instanceof Classifier) && !(elm instanceof Behavior)) {
							cmd.add(new AddElementCommand(editor, elm, true));
						}
					} else if (inDiagram) {
						// The element is in the diagram, make sure it's not hidden
						final ClassifierView fig = (ClassifierView) editor.getViewRegistry().findView(
								elm, ClassifierView.class);
						if ((fig != null) && !DiagramUtil.isVisible(fig)) {
							cmd.add(new SetHiddenCommand(editor, fig, false));
						}
					}
				}
				// Runs before the second pass, so the node walk below sees the diagram after these
				// additions and unhidings.
				executeCommand(editor, cmd, true);

				// Find the primary selected element in the diagram (if any)
				boolean focusEditor = true;
				try {
					// Any failure along the workbench chain, such as no active window, is
					// swallowed and leaves focusEditor at its default of true.
					focusEditor = (PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.getActivePart() == editor);
				} catch (final Exception ex) {
				}

				Object selectedObj = null;
				if (focusEditor) {
					final GraphicalViewer viewer = (GraphicalViewer) editor
							.getAdapter(GraphicalViewer.class);
					@SuppressWarnings("unchecked")
					final List<EditPart> selectedParts = viewer
							.getSelectedEditParts();
					// Remembers the model of the primary selected part, so the loop below leaves
					// that node untouched.
					for (final EditPart ep : selectedParts) {
						if (ep.getSelected() == EditPart.SELECTED_PRIMARY) {
							selectedObj = ep.getModel();
							break;
						}
					}
				}

				// Second pass: hide all of the elements we don't want to
				// see and display styles, etc.
				final List<Node> plainParts = new LinkedList<Node>();
				// List of parts that we should only show borders for
				final List<Node> decoratedParts = new LinkedList<Node>();
				final CompoundCommand focusCommand = new CompoundCommand();
				// Nodes of wanted elements stay and are sorted into plainParts or decoratedParts;
				// every other node gets a hide command.
				for (final Node node : diagram.getNodes()) {
					if (elements.contains(node.getElement())) {
						if (selectedObj == node) {
							// Leave the selected object as it is
							continue;
						}

						// This node stays shown; update the visibility and
						// decorations of its sublabels
						boolean hasConnections = false;
						// hasConnections is set whenever a sublabel's visibility is changed by
						// this pass.
						for (@SuppressWarnings("unchecked")
						final Iterator<EObject> iter = node.eContents()
								.iterator(); iter.hasNext();) {
							final EObject obj = iter.next();
							if (obj instanceof Sublabel) {
								final Sublabel sublab = (Sublabel) obj;
								final EObject elm = sublab.getElement();
								if (elm != null) {
									final DiagramFocusState.ElementFocusState elmState = state
											.getState(elm);
									if (elmState == null) {
										// A sublabel whose element has no focus state is hidden,
										// and only when it is currently visible, so no empty hide
										// is queued.
										if (DiagramUtil.isVisible(sublab)) {
											focusCommand
											.add(new SetHiddenCommand(
													editor, sublab,
													true));
											hasConnections = true;
										}
									} else {
										// A sublabel with a focus state is shown if needed, then
										// always gets its decoration's colour and landmark flag
										// through two property commands.
										if (!DiagramUtil.isShown(sublab, false)) {
											focusCommand
											.add(new SetHiddenCommand(
													editor, sublab,
													false));
											hasConnections = true;
										}
										final FocusDecoration decoration = elmState.getFocus();
										focusCommand.add(new PropertyCommand(
												editor, new ViewProperties.PropertyChange(editor, sublab,
														16, decoration.getColor())));
										focusCommand.add(new PropertyCommand(
												editor, new ViewProperties.PropertyChange(editor, sublab,
														0, decoration.isLandmark())));
									}
								}
							}
						}
						// A node whose style has a decoration joins decoratedParts only if one of
						// its sublabels changed, and never plainParts. An unstyled node always
						// goes to plainParts.
						final Style style = node.getStyle();
						if ((style != null)
								&& (style.getDecoration() != null)) {
							// This might be styled, only show borders for it
							if (hasConnections) {
								decoratedParts.add(node);
							}
							continue;
						}
						// It is not styled, just add it to the parts
						plainParts.add(node);
					} else {
						focusCommand.add(new SetHiddenCommand(editor, node, true));
					}
				}

				// Run all of the hide and show commands in one operation
				try {
					// Suspend diagram updates while the commands run
					editor.setUpdatesEnabled(false);

					// Exceptions are logged and not rethrown, and the finally block turns updates
					// back on even when the commands fail.
					executeCommand(editor, focusCommand, true);
				} catch (final Exception e) {
					ErrorLog.getLog().error(
							"Unable to focus editor correctly", e, new Object[0]);
				} finally {
					// Resume diagram updates
					editor.setUpdatesEnabled(true);
				}

				// Reveal the completely shown objects: a job listener scrolls
				// to them once the diagram job has finished
				final CompoundCommand revealCmd = new CompoundCommand();
				// Plain parts get a reveal command, and the shared listener is primed to scroll to
				// the same edit parts once a DiagramRule job finishes.
				if (!plainParts.isEmpty()) {
					final List<GraphicalEditPart> gparts = EditorUtil.findEditParts(plainParts);
					final RevealRequest revealPart = new RevealRequest(
							true, false);
					revealPart.setEditParts(gparts);
					revealCmd.add(new RevealCommand(editor, revealPart));

					FocusDiagramHelper.revealListener.setParts(gparts);
					FocusDiagramHelper.revealListener.setEditor(editor);
					Job.getJobManager().addJobChangeListener(
							FocusDiagramHelper.revealListener);
				}
				// The others with annotations should only show annotations
				if (!decoratedParts.isEmpty()) {
					final List<GraphicalEditPart> gparts = EditorUtil.findEditParts(decoratedParts);
					// Show all affected connections too
					final Set<EditPart> parts = new LinkedHashSet<EditPart>();
					for (final GraphicalEditPart part : gparts) {
						parts.addAll(part.getSourceConnections());
						parts.addAll(part.getTargetConnections());
					}

					final RevealRequest graphRevealPart = new RevealRequest(
							false, true);
					graphRevealPart.setEditParts(parts);
					revealCmd.add(new RevealCommand(editor, graphRevealPart));
				}

				// Refresh the contents
				if (revealCmd.canExecute()) {
					executeCommand(editor, revealCmd, true);
				}

				if (callback != null) {
					callback.run();
				}
			}
		}, "Focus diagram contents", SchedulingRules.getDiagramRule(), null);
	}

	/**
	 * Only sublabels recorded in the initial contents get their saved style back; any other
	 * sublabel is left as it is.
	 */
	public static void restoreDiagramContents(final DiagramFocusState state) {
		JobRunner.schedule(new Runnable() {
			@Override
			public void run() {

				final DiagramEditor editor = DiagramUtil.findEditor(state
						.getDiagram());
				final Map<?, ?> initialContent = state
						.getInitialContents();
				final CompoundCommand cmd = new CompoundCommand();
				@SuppressWarnings("unchecked")
				final Set<Sublabel> children =
						(Set<Sublabel>) (Set<?>) DiagramUtil.getViews(editor,
								DiagramUtil.ViewKind.SUBLABELS);
				for (final Sublabel sublab : children) {
					if (!initialContent.containsKey(sublab)) {
						continue;
					} else {
						cmd.add(new RestoreStyleCommand(editor, sublab,
								(Style) initialContent.get(sublab)));
					}
				}
				executeCommand(editor, cmd, true);
			}
		}, "Focus diagram contents", SchedulingRules.getDiagramRule(), null);
	}

	/**
	 * In a context diagram editor every toggle counts as active. Elsewhere the command must carry
	 * a toggle state holding a Boolean, or this line fails.
	 */
	public static boolean isToggleActive(final String commandName, final IEditorPart editor) {
		if (isContextDiagramEditor(editor)) {
			return true;
		}

		final Command cmd = getCommand2(commandName);
		return ((Boolean) cmd.getState("org.eclipse.ui.commands.toggleState")
				.getValue()).booleanValue();
	}

	/**
	 *
	 * @return true if we're going to do focussing in the current editor
	 */
	public static boolean isFocusActive(final IEditorPart editor) {
		// Turning on extend focus also turns on focusing, even when the plain focus toggle is off.
		return isToggleActive(
				"com.velmetia.diagrams.classdiagram.mylyn.toggleFocusDiagram", editor)
				|| isExtendFocusActive(editor);
	}

	public static boolean isExtendFocusActive(final IEditorPart editor) {
		return isToggleActive(
				"com.velmetia.diagrams.classdiagram.mylyn.toggleExtendFocus", editor);
	}

	public static Command getCommand2(final String id) {
		final ICommandService commandService = (ICommandService) PlatformUI
				.getWorkbench().getService(ICommandService.class);
		return commandService.getCommand(id);
	}

	/**
	 * Null or non-executable commands are ignored. With addRefresh the refresh is chained on, so
	 * the command and its refresh go onto the stack as one undoable unit.
	 */
	private static void executeCommand(final DiagramEditor editor,
			final org.eclipse.gef.commands.Command cmd, final boolean addRefresh) {
		if ((cmd == null) || !cmd.canExecute()) {
			return;
		}

		final CommandStack stack = (CommandStack) editor
				.getAdapter(CommandStack.class);
		final org.eclipse.gef.commands.Command outCommand;
		if (addRefresh) {
			outCommand = cmd.chain(new RefreshCommand(editor));
		} else {
			outCommand = cmd;
		}

		stack.execute(outCommand);
	}

	/**
	 * False for a null editor or for an input that does not adapt to a URI; otherwise
	 * ContextUriUtil decides.
	 */
	public static boolean isContextDiagramEditor(final IEditorPart editor) {
		boolean isValid = false;
		if (editor != null) {
			final URI uri = (URI) AdapterUtil.adapt(editor.getEditorInput(), URI.class);
			if (uri != null) {
				isValid = ContextUriUtil.isContextUri(uri);
			}
		}

		return isValid;
	}

	public static URI getActiveContextUri() {
		final IInteractionContext context = ContextCore.getContextManager().getActiveContext();
		// Null when no interaction context is active; otherwise the URI of the context diagram
		// file inside the active context.
		return (context == null) ? null
				: ContextUriUtil.getContextUri(context, new String[] { CONTEXT_FILE_NAME });
	}
}
