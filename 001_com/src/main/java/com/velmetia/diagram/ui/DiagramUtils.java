/*
 * Static helpers for the diagram editor. They open diagram editors from workspace paths, files,
 * URIs or inputs, and convert draw2d and SWT points, sizes and colours to and from the diagram
 * model's Located, Sized and Color values. They also do 2D vector math on Line segments for
 * anchors and distances, format stereotype and visibility text, and answer which model elements
 * have shown presentations in a DiagramEditor. Most lookups go through the editor's DiagramMapper
 * (getLayout), and "shown" is always decided by isShown. The only static state is the lazily built
 * sharedRegistry.
 */
package com.velmetia.diagram.ui;

import com.velmetia.umllab.adapters.EditorAdapter;
import com.velmetia.obf.scope.ClassifierMemberScope;
import com.velmetia.obf.scope.ProfileElementScope;
import com.velmetia.obf.scope.ModelMemberScope;
import com.velmetia.obf.scope.ImportScope;
import com.velmetia.obf.scope.InstanceSpecificationScope;
import com.velmetia.obf.scope.PackageMemberScope;
import com.velmetia.obf.scope.TemplateParameterScope;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.command.SetCompartmentCollapsedCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.geometry.Line;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.commands.CommandOperation.Parameters;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.relationship.ElementCollector;
import com.velmetia.obf.relationship.RelationshipFinders;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;
import com.velmetia.obf.proposals.ElementTypeResolver;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.DiagramsSwitch;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.umllab.managers.ModelSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.AbstractPointListShape;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.util.UMLUtil;

public class DiagramUtils {
	/**
	 * Null until getSharedRegistry first runs; from then on that one resolver is handed to every
	 * caller.
	 */
	private static ElementTypeResolver sharedRegistry;

	/**
	 * Walks every nested content of the resolved diagram. A null mode or ALL keeps every
	 * DiagramObject, while VISIBLE and HIDDEN filter by isShown. Traversal order is kept and
	 * duplicates are dropped.
	 */
	public static Set<DiagramObject> collectElements(DiagramEditor editor, ViewMode viewMode) {
		Set<DiagramObject> elements = new LinkedHashSet<DiagramObject>();
		// eAllContents walks every descendant of the resolved diagram depth-first but not the
		// diagram root itself, so the root never appears in the result.
		for (TreeIterator<EObject> contents = editor.getResolvedDiagram().eAllContents(); contents.hasNext();) {
			EObject content = contents.next();
			if (content instanceof DiagramObject) {
				if (viewMode == null || viewMode == ViewMode.ALL) {
					elements.add((DiagramObject) content);
				} else {
					// isShown is read once so the VISIBLE and HIDDEN tests see the same value;
					// each shown element goes only to VISIBLE and each hidden one only to HIDDEN.
					boolean isShown = isShown((DiagramObject) content);
					if (isShown && ViewMode.VISIBLE == viewMode || !isShown && ViewMode.HIDDEN == viewMode) {
						elements.add((DiagramObject) content);
					}
				}
			}
		}
		return elements;
	}

	/**
	 * The path is taken relative to the workspace root, for example "/project/diagrams/a.cd".
	 * getFile builds a handle whether or not the file exists, so any failure to open shows up in
	 * openEditorForFileWithLog as a logged error and a null result.
	 */
	public static IEditorPart openEditorForPath(String path, String editorId) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IFile file = workspaceRoot.getFile(new Path(path));
		return openEditorForFile(file, editorId);
	}

	public static IEditorPart openEditorForFile(IFile modelFile, String editorId) {
		return openEditorForFileWithLog(modelFile, editorId, StatusLog.getInstance());
	}

	/**
	 * The platform URI is built from the file's full workspace path with encoding on, so
	 * characters such as spaces are percent-encoded. There are two failure paths: a null editor is
	 * logged with log3, and any exception is logged with logWithException. Both give null. The
	 * null-editor path also covers a null modelFile, because getFullPath is called inside the try.
	 */
	public static IEditorPart openEditorForFileWithLog(IFile modelFile, String editorId, StatusLog log) {
		try {
			URI diagramUri = URI.createPlatformResourceURI(modelFile.getFullPath().toString(), true);
			IEditorPart editor = openInActivePage(new DiagramEditorInput(diagramUri), editorId);
			if (editor == null) {
				log.log3(Severity.ERROR, "Error opening editor for Class Diagram file '" + modelFile + "'");
			}
			return editor;
		} catch (Exception e) {
			log.logWithException(Severity.ERROR, "Error opening editor for Class Diagram file '" + modelFile + "'", e);
			return null;
		}
	}

	/**
	 * Unlike the file variant, an exception is logged through UmlLabLogger with the readable path
	 * from uriToPath. A null result from openInActivePage is passed back without any log entry.
	 */
	public static IEditorPart openEditorForUri(URI uri, String editorId) {
		try {
			return openInActivePage(new DiagramEditorInput(uri), editorId);
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Error opening diagram file \"%s\"", e, uriToPath(uri));
		}
		return null;
	}

	public static IEditorPart openEditor(IEditorInput input, String editorId) {
		try {
			return openInActivePage(input, editorId);
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Error opening classdiagram file \"%s\"", e, input.toString());
		}
		return null;
	}

	/**
	 * Every open method ends here. This UmlLabPlugin is the workbench class named in full, which
	 * is a different type from the imported UmlLabPlugin used by insertElementsIntoDiagram.
	 */
	private static IEditorPart openInActivePage(final IEditorInput input, final String editorId) throws PartInitException {
		return com.velmetia.obf.workbench.UmlLabPlugin.getActivePage().openEditor(input, editorId);
	}

	public static boolean isEditorOpened(URI uri) {
		// findEditor matches open editors by their input, so the answer depends on how
		// DiagramEditorInput compares two inputs for the same URI.
		IEditorPart reference = com.velmetia.obf.workbench.UmlLabPlugin.getActivePage().findEditor(new DiagramEditorInput(uri));
		if (reference != null) {
			return true;
		}
		return false;
	}

	/**
	 * Unknown or null names, and "lineSolid" itself, give SWT.LINE_SOLID. lineStyleName reverses
	 * this, so the four known names survive a round trip and any other name comes back as
	 * "lineSolid".
	 */
	public static int lineStyleFromName(String name) {
		if ("lineDash".equals(name)) {
			return SWT.LINE_DASH;
		} else if ("lineDashDot".equals(name)) {
			return SWT.LINE_DASHDOT;
		} else if ("lineDashDotDot".equals(name)) {
			return SWT.LINE_DASHDOTDOT;
		}
		return SWT.LINE_SOLID;
	}

	/**
	 * Any style value outside the four SWT constants is reported as "lineSolid", matching the
	 * fallback in lineStyleFromName.
	 */
	public static String lineStyleName(int style) {
		switch (style) {
		case SWT.LINE_SOLID:
			return "lineSolid";
		case SWT.LINE_DASH:
			return "lineDash";
		case SWT.LINE_DASHDOT:
			return "lineDashDot";
		case SWT.LINE_DASHDOTDOT:
			return "lineDashDotDot";
		default:
			return "lineSolid";
		}
	}

	/**
	 * Direct children only, but the parent's own labels. An element with no style counts as
	 * visible. This checks style visibility, not isDisplayed as isShown does.
	 */
	public static List<DiagramObject> visibleChildren(DiagramObject parent) {
		List<DiagramObject> result = new ArrayList<DiagramObject>();
		for (Iterator<?> it = parent.eContents().iterator(); it.hasNext();) {
			EObject next = (EObject) it.next();
			// the parent's visibility and multiplicity labels are drawn by its own figure
			if (next instanceof DiagramObject && !(next instanceof LabeledCompartment) && !(next instanceof RangeLabel)) {
				DiagramObject element = (DiagramObject) next;
				VisualStyle style = element.getStyle();
				if (style == null || style.isVisible()) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the part itself when it is already a diagram part; otherwise returns the nearest
	 * ancestor that is one, or null when the chain reaches the top without one. part must be
	 * non-null, since getParent is called on it directly.
	 */
	public static AbstractDiagramEditPart findDiagramPart(EditPart part) {
		if (part instanceof AbstractDiagramEditPart) {
			return (AbstractDiagramEditPart) part;
		}

		EditPart current = part;
		AbstractDiagramEditPart result = null;
		while (current.getParent() != null) {
			current = current.getParent();
			if (current instanceof AbstractDiagramEditPart) {
				result = (AbstractDiagramEditPart) current;
				break;
			}
		}
		return result;
	}

	public static ElementTypeResolver getSharedRegistry() {
		// Built only on the first call, with the handlers added in the order below; later calls
		// skip construction and return the same instance.
		if (sharedRegistry == null) {
			sharedRegistry = new ElementTypeResolver();
			sharedRegistry.addHandlers(new PackageMemberScope());
			sharedRegistry.addHandlers(new ClassifierMemberScope());
			sharedRegistry.addHandlers(new ImportScope());
			sharedRegistry.addHandlers(new ModelMemberScope());
			sharedRegistry.addHandlers(new ProfileElementScope());
			sharedRegistry.addHandlers(new InstanceSpecificationScope());
			sharedRegistry.addHandlers(new TemplateParameterScope());
			sharedRegistry.addHandlers(new ElementCollector());
		}
		return sharedRegistry;
	}

	/**
	 * Returns null, not an empty string, when there are no adornments or all of them are filtered
	 * out by isStereotypeHidden.
	 */
	public static String buildStereotypeText(AttributeCompartment stereotyped) {
		List<NamedAttribute> stereotypeApplications = new LinkedList<NamedAttribute>();
		addStereotypeApplications(stereotypeApplications, stereotyped);

		if (!stereotypeApplications.isEmpty()) {
			return formatStereotypes(stereotypeApplications);
		}

		return null;
	}

	/**
	 * Each application becomes a guillemet-wrapped stereotype qualified name, a newline, and its
	 * tagged-value lines; applications are separated by a blank line. For example, two
	 * applications give "«P::S»\n   x = 1\n\n«P::T»\n   (no attributes)". A null or empty list
	 * gives null.
	 */
	public static String formatStereotypes(List<NamedAttribute> stereotypeApplications) {
		String ret = null;
		if (stereotypeApplications != null && !stereotypeApplications.isEmpty()) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < stereotypeApplications.size(); i++) {
				NamedAttribute application = stereotypeApplications.get(i);
				if (i > 0) {
					buf.append("\n\n");
				}
				buf.append("\u00AB"); //$NON-NLS-1$
				buf.append(UMLUtil.getStereotype(application.getModelElement()).getQualifiedName());
				buf.append("\u00BB"); //$NON-NLS-1$
				buf.append("\n"); //$NON-NLS-1$
				buf.append(formatTaggedValues(application));
			}
			ret = buf.toString();
		}
		return ret;
	}

	/**
	 * Emits one line per stereotype attribute as "   name = value", sorted by name without case,
	 * with nulls first. For example, names "b", null, "A" sort to null, "A", "b". Values are read
	 * from the base element of the application.
	 */
	private static String formatTaggedValues(NamedAttribute application) {
		EObject modelElement = application.getModelElement();
		Stereotype stereotype = UMLUtil.getStereotype(modelElement);
		Element baseElement = UMLUtil.getBaseElement(modelElement);
		EList<Property> attributes = stereotype.getAllAttributes();
		// Sorting works on a copy, so the list returned by getAllAttributes is left in its own
		// order.
		List<Property> properties = new ArrayList<Property>(attributes);
		Collections.sort(properties, new Comparator<Object>() {
			private int compareProperties(Property e1, Property e2) {
				if (e1.getName() == null) {
					return (e2.getName() == null ? 0 : -1);
				}
				if (e2.getName() == null) {
					return 1;
				}
				return e1.getName().compareToIgnoreCase(e2.getName());

			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareProperties((Property) o1, (Property) o2);
			}
		});
		StringBuffer buf = new StringBuffer();
		// An empty attribute list prints a single placeholder line instead of any name = value
		// lines.
		if (properties == null || properties.size() == 0) {
			buf.append("   (no attributes)"); //$NON-NLS-1$
		} else
			for (int i = 0; i < properties.size(); i++) {
				Property property = properties.get(i);
				buf.append("   "); //$NON-NLS-1$
				buf.append(property.getName());
				buf.append(" = "); //$NON-NLS-1$
				Object value = baseElement.getValue(stereotype, property.getName());
				if (value != null) {
					if (value instanceof Collection) {
						// A null value or an empty collection leaves nothing after " = "; a
						// non-empty one prints as "[a, b]" with each item passed through
						// formatValue.
						if (((Collection<?>) value).size() != 0) {
							buf.append("["); //$NON-NLS-1$
							for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();) {
								buf.append(formatValue(it.next()));
								if (it.hasNext()) {
									buf.append(", "); //$NON-NLS-1$
								}
							}
							buf.append("]"); //$NON-NLS-1$
						}
					} else {
						buf.append(formatValue(value));
					}
				}
				// Newlines go only between entries, so the text has no trailing newline, and
				// formatStereotypes can append the next block directly.
				if (i + 1 < properties.size()) {
					buf.append("\n"); //$NON-NLS-1$
				}
			}
		return buf.toString();
	}

	/**
	 * Named elements print their bare name, strings are wrapped in double quotes (hello becomes
	 * "hello"), and anything else uses toString, so the Integer 3 prints as 3. A null value
	 * becomes an empty string.
	 */
	private static String formatValue(Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof NamedElement) {
			return ((NamedElement) value).getName();
		} else if (value instanceof String) {
			StringBuffer buf = new StringBuffer();
			buf.append("\""); //$NON-NLS-1$
			buf.append(value);
			buf.append("\""); //$NON-NLS-1$
			return buf.toString();
		}
		return value.toString();
	}

	/**
	 * Returns null for any request that is neither a LocationRequest nor a DropRequest; a request
	 * that is both is read as a LocationRequest.
	 */
	public static Point getRequestLocation(Request request) {
		Point result = null;
		if (request instanceof LocationRequest) {
			result = ((LocationRequest) request).getLocation();
		} else if (request instanceof DropRequest) {
			result = ((DropRequest) request).getLocation();
		}
		return result;
	}

	/**
	 * The result always has one slot per path segment. Resolution stops at the first segment that
	 * is missing or is not a Package, and that slot and all later slots stay null. For example,
	 * with path [a, b, c], where b is a Class, the result is [a, null, null]. An empty path gives
	 * an empty array.
	 */
	public static Package[] resolvePackagePath(Package root, List<String> path) {
		Package[] result = new Package[path.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = null;
		}
		Package currentContainer = root;
		for (int i = 0; i < path.size(); i++) {
			PackageableElement nelement = currentContainer.getPackagedElement(path.get(i));
			if (!(nelement instanceof Package)) {
				return result;
			}
			result[i] = (Package) nelement;
			currentContainer = result[i];
		}
		return result;
	}

	public static void addStereotypeApplications(Collection<? super NamedAttribute> stereotypeApplications,
			AttributeCompartment stereotyped) {
		// Every adornment is cast to NamedAttribute, so the adornments list must hold only that
		// type. Order is kept and hidden stereotypes are left out.
		Iterator<?> i = stereotyped.getAdornments().iterator();
		while (i.hasNext()) {
			NamedAttribute each = (NamedAttribute) i.next();
			if (!isStereotypeHidden(each.getModelElement())) {
				stereotypeApplications.add(each);
			}
		}
	}

	/**
	 * Only elements that isShown accepts are added; null entries are skipped, because
	 * isShown(null) is false.
	 */
	public static void addVisibleDiagramElements(Collection<DiagramObject> result, Collection<? extends DiagramObject> contents) {
		Iterator<? extends DiagramObject> i = contents.iterator();
		while (i.hasNext()) {
			DiagramObject each = i.next();
			if (isShown(each)) {
				result.add(each);
			}
		}
	}

	/**
	 * Flags 0 to 3 run clockwise from NORTH; any other value gives 0, which is no direction.
	 */
	public static int mapLineFlag(int lineFlag) {
		int result = 0;
		switch (lineFlag) {
		case 0:
			result = PositionConstants.NORTH;
			break;
		case 1:
			result = PositionConstants.EAST;
			break;
		case 2:
			result = PositionConstants.SOUTH;
			break;
		case 3:
			result = PositionConstants.WEST;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Intersects every line in the list with segment and keeps the hit closest to segment's start.
	 * The DepthPoint carries that point and the winning line's index in the list. Because the
	 * comparison is strict, a tie keeps the earlier line. Returns null when no line yields an
	 * intersection.
	 */
	public static DepthPoint findNearestAnchor(Line segment, List<? extends Line> iterator) {
		PrecisionPoint resp = null;
		double distance = Double.POSITIVE_INFINITY;
		double d;
		int segmentId = -1;
		int i = -1;
		for (Line line : iterator) {
			i++;
			PrecisionPoint candidate = line.intersect(segment);
			if (candidate != null) {
				if ((d = Math.abs(segment.getStart().getDistance(candidate))) < distance) {
					resp = candidate;
					distance = d;
					segmentId = i;
				}

			}
		}
		return resp != null ? new DepthPoint(resp, segmentId) : null;
	}

	/**
	 * Like findNearestAnchor, but a crossing counts only where it lies on both the segment and the
	 * edge, not on their extensions. Null when the segment crosses no edge.
	 */
	public static DepthPoint findNearestAnchorForSegment(Line segment, List<? extends Line> edges) {
		PrecisionPoint resp = null;
		double distance = Double.POSITIVE_INFINITY;
		double d;
		int segmentId = -1;
		int i = -1;
		for (Line line : edges) {
			i++;
			PrecisionPoint candidate = line.intersect(segment);
			if (candidate != null && isWithinEnds(candidate, line) && isWithinEnds(candidate, segment)) {
				if ((d = Math.abs(segment.getStart().getDistance(candidate))) < distance) {
					resp = candidate;
					distance = d;
					segmentId = i;
				}
			}
		}
		return resp != null ? new DepthPoint(resp, segmentId) : null;
	}

	/**
	 * Bounding-box test widened by Line.TOLERANCE on every side. For a point on the line through
	 * the segment, being inside the box means lying between the two ends. For example, with the
	 * line (0,0)-(10,0), the point (12,0) fails unless the tolerance is at least 2.
	 */
	private static boolean isWithinEnds(PrecisionPoint p, Line line) {
		double x1 = line.getStart().preciseX(), x2 = line.getEnd().preciseX();
		double y1 = line.getStart().preciseY(), y2 = line.getEnd().preciseY();
		return p.preciseX >= Math.min(x1, x2) - Line.TOLERANCE && p.preciseX <= Math.max(x1, x2) + Line.TOLERANCE
				&& p.preciseY >= Math.min(y1, y2) - Line.TOLERANCE && p.preciseY <= Math.max(y1, y2) + Line.TOLERANCE;
	}

	/**
	 * Takes the unit normal of refLine dotted with the offset from p to refLine's start, which is
	 * the distance from p to the infinite line through refLine. For example, refLine (0,0)-(10,0)
	 * has normal (0,1), and p = (3,4) gives |0*(-3) + 1*(-4)| = 4. A zero-length refLine has
	 * normal (0,0), so the result is 0.
	 */
	public static double projectedDistance(Point p, Line refLine) {
		PrecisionPoint refNormal = normalNormal(refLine);

		Point refLineStart = refLine.getStart();
		double dx = refNormal.preciseX * (refLineStart.x - p.x);
		double dy = refNormal.preciseY * (refLineStart.y - p.y);

		return Math.abs(dx + dy);
	}

	/**
	 * When s2.intersect(s1) finds a point, the result is 0 unless limitToSegments is set, in which
	 * case lineDistanceAt measures from that point. With no intersection, segmentDistance does the
	 * work.
	 */
	public static double distanceBetweenLines(Line s1, Line s2, boolean limitToSegments) {
		PrecisionPoint intersection = s2.intersect(s1);
		if (intersection == null) {
			return segmentDistance(s1, s2, limitToSegments);
		}
		if (limitToSegments) {
			return lineDistanceAt(s1, s2, intersection);
		}
		return 0;
	}

	/**
	 * i1 and i2 are dot products of each segment's unscaled vector with the offset from the
	 * intersection to that segment's start. Values in (0,1] become 0, values above 1 drop by 1,
	 * and negatives are kept. Each vector is then scaled by its value, and the Euclidean distance
	 * between the two scaled vectors is returned. For example, s1 (0,0)-(10,0), s2 (5,-5)-(5,5)
	 * and intersection (5,0) give i1 = i2 = -50 and vectors (-500,0) and (0,-500), so the result
	 * is about 707.1.
	 */
	private static double lineDistanceAt(Line s1, Line s2, Point intersection) {
		PrecisionPoint v1 = segmentVector(s1);
		PrecisionPoint v2 = segmentVector(s2);
		Point s1s = s1.getStart();
		Point s2s = s2.getStart();
		double i1 = v1.preciseX * (s1s.x - intersection.x) + v1.preciseY
				* (s1s.y - intersection.y);
		double i2 = v2.preciseX * (s2s.x - intersection.x) + v2.preciseY
				* (s2s.y - intersection.y);
		if (i1 > 1d) {
			i1 -= 1.0d;
		} else if (i1 > 0) {
			i1 = 0;
		}
		if (i2 > 1d) {
			i2 -= 1.0d;
		} else if (i2 > 0) {
			i2 = 0;
		}
		v1.performScale(i1);
		v2.performScale(i2);
		double d0 = v1.preciseX - v2.preciseX;
		double d1 = v1.preciseY - v2.preciseY;
		return Math.sqrt(d0 * d0 + d1 * d1);
	}

	/**
	 * ip is the signed distance of s1's start from the infinite line through s2. With
	 * limitToSegments set, ib and ie place s1's start and end along s2, with 0 at s2's start and 1
	 * at its end. If ib is in [0,1], |ip| is returned. If both ends lie before s2's start, the
	 * result is the distance from s2's start to the nearer of s1's ends; if both lie past s2's
	 * end, it is the distance from s2's end to the nearer one. Mixed cases fall back to |ip|.
	 */
	private static double segmentDistance(Line s1, Line s2, boolean limitToSegments) {
		PrecisionPoint normal = normalNormal(s2);
		Point s2s = s2.getStart();
		Point s1s = s1.getStart();
		double ip = normal.preciseX * (s2s.x - s1s.x) + normal.preciseY
				* (s2s.y - s1s.y);
		if (limitToSegments) {
			PrecisionPoint v2 = segmentVector(s2);
			double l2 = magnitude(v2);
			l2 *= l2;
			Point s1e = s1.getEnd();
			// A zero-length s2 makes ib 0, which returns |ip| straight away (0, since its normal
			// is (0,0)), so the division for ie below is never reached with l2 = 0.
			double ib = l2 == 0 ? 0 : (v2.preciseX * (s1s.x - s2s.x) + v2.preciseY
					* (s1s.y - s2s.y))
					/ l2;
			if (ib >= 0 && ib <= 1) {
				return Math.abs(ip);
			}
			double ie = (v2.preciseX * (s1e.x - s2s.x) + v2.preciseY
					* (s1e.y - s2s.y))
					/ l2;

			if (ib < 0) {
				if (ie <= 0) {
					// Worked case: s2 (0,0)-(10,0) and s1 (-5,3)-(-2,3) give ib = -0.5 and ie =
					// -0.2. Since ie > ib, the result is the distance from (0,0) to (-2,3), which
					// is sqrt(13), about 3.61.
					return ie > ib ? s2.getStart().getDistance(s1e) : s2.getStart().getDistance(s1s);
				}
			} else if (ie >= 1) {
				return ie > ib ? s2.getEnd().getDistance(s1s) : s2.getEnd().getDistance(s1e);
			}
			return Math.abs(ip);
		}
		return Math.abs(ip);
	}

	public static PrecisionPoint normalizePoint(Point v) {
		return normalizeVector(v.x, v.y);
	}

	/**
	 * A zero-length vector gives (0,0) instead of NaN components, so callers get a zero normal or
	 * direction for degenerate lines.
	 */
	public static PrecisionPoint normalizeVector(double x, double y) {
		double length = Math.sqrt(x * x + y * y);
		if (length == 0) {
			return new PrecisionPoint(0, 0);
		}
		return new PrecisionPoint(x / length, y / length);
	}

	/**
	 * The unit vector of (-dy, dx), which is the direction rotated a quarter turn; (0,0)-(10,0)
	 * gives (0,1). perpendicularVector gives the same direction without normalising, so its length
	 * equals the segment's length.
	 */
	public static PrecisionPoint normalNormal(Line l) {
		Point s = l.getStart();
		Point e = l.getEnd();
		double sx = s.x;
		double sy = s.y;
		double ex = e.x;
		double ey = e.y;
		return normalizeVector(sy - ey, ex - sx);
	}

	public static PrecisionPoint directionVector(Line l) {
		Point s = l.getStart();
		Point e = l.getEnd();
		double sx = s.x;
		double sy = s.y;
		double ex = e.x;
		double ey = e.y;
		return normalizeVector(ex - sx, ey - sy);
	}

	public static PrecisionPoint perpendicularVector(Line l) {
		Point s = l.getStart();
		Point e = l.getEnd();
		double sx = s.x;
		double sy = s.y;
		double ex = e.x;
		double ey = e.y;
		return new PrecisionPoint(sy - ey, ex - sx);
	}

	public static double segmentLength(Line line) {
		double dx = line.getEnd().x - line.getStart().x;
		double dy = line.getEnd().y - line.getStart().y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double magnitude(Point vector) {
		return Math.sqrt(vector.x * vector.x + vector.y * vector.y);
	}

	public static PrecisionPoint segmentVector(Line s) {
		Point start = s.getStart();
		Point end = s.getEnd();
		double sx = start.x;
		double sy = start.y;
		double ex = end.x;
		double ey = end.y;
		return new PrecisionPoint(ex - sx, ey - sy);
	}

	/**
	 * Moves distance units from p1 toward p2. A distance larger than the p1-p2 length goes past
	 * p2, and a negative one goes behind p1. For example, p1 (0,0), p2 (6,8) and distance 5 give
	 * factor 0.5 and the point (3,4). Equal points make the length 0, so the coordinates come out
	 * non-finite.
	 */
	public static PrecisionPoint pointAlongLine(Point p1, Point p2, int distance) {
		double p1p2Length = p2.getDistance(p1);
		double factor = distance / p1p2Length;
		double x = factor * (p2.x - p1.x) + p1.x;
		double y = factor * (p2.y - p1.y) + p1.y;
		return new PrecisionPoint(x, y);
	}

	/**
	 * Edges in the order top, right, bottom, left, so an index from findNearestAnchor maps back to
	 * that side. The bottom edge runs left to right and the left edge top to bottom, so the four
	 * do not form a continuous loop.
	 */
	public static List<Line> rectangleEdges(Rectangle rect) {
		List<Line> lines = new ArrayList<Line>();
		lines.add(new Line(new PrecisionPoint(rect.getLocation()), new PrecisionPoint(rect.getTopRight())));
		lines.add(new Line(new PrecisionPoint(rect.getTopRight()), new PrecisionPoint(rect.getBottomRight())));
		lines.add(new Line(new PrecisionPoint(rect.getBottomLeft()), new PrecisionPoint(rect.getBottomRight())));
		lines.add(new Line(new PrecisionPoint(rect.getLocation()), new PrecisionPoint(rect.getBottomLeft())));
		return lines;
	}

	/**
	 * Treats the points as a closed polygon: the last point links back to the first, so n points
	 * give n edges. A single point gives one zero-length edge, and an empty list gives none.
	 */
	public static List<Line> shapeEdges(AbstractPointListShape shape) {
		List<Line> lines = new ArrayList<Line>();
		PointList points = shape.getPoints();
		for (int i = 0; i < points.size(); i++) {
			PrecisionPoint first = new PrecisionPoint(points.getPoint(i));
			PrecisionPoint second = new PrecisionPoint(i == points.size() - 1 ? points.getFirstPoint() : points.getPoint(i + 1));
			lines.add(new Line(first, second));
		}
		return lines;
	}

	/**
	 * A null point gives (0,0).
	 */
	public static Located toDiagramPoint(Point point) {
		Located location = UtilFactory.eINSTANCE.createLocated();
		if (point != null) {
			location.setX(point.x);
			location.setY(point.y);
		} else {
			location.setX(0);
			location.setY(0);
		}
		return location;
	}

	public static Sized toDiagramSize(double width, double height) {
		Sized size = UtilFactory.eINSTANCE.createSized();
		size.setWidth(width);
		size.setHeight(height);
		return size;
	}

	/**
	 * A null dimension gives -1 by -1, unlike toDiagramSizeFromRectangle, which gives 0 by 0 for
	 * null.
	 */
	public static Sized toDiagramSizeFromDimension(Dimension dimension) {
		Sized size = UtilFactory.eINSTANCE.createSized();
		if (dimension != null) {
			size.setWidth(dimension.width);
			size.setHeight(dimension.height);
		} else {
			size.setWidth(-1);
			size.setHeight(-1);
		}
		return size;
	}

	/**
	 * A null rectangle gives (0,0); only the location is copied, and the size is handled by
	 * toDiagramSizeFromRectangle.
	 */
	public static Located toDiagramPointFromRectangle(Rectangle bounds) {
		Located location = UtilFactory.eINSTANCE.createLocated();
		if (bounds != null) {
			location.setX(bounds.x);
			location.setY(bounds.y);
		} else {
			location.setX(0);
			location.setY(0);
		}
		return location;
	}

	public static Sized toDiagramSizeFromRectangle(Rectangle bounds) {
		Sized size = UtilFactory.eINSTANCE.createSized();
		if (bounds != null) {
			size.setWidth(bounds.width);
			size.setHeight(bounds.height);
		} else {
			size.setWidth(0);
			size.setHeight(0);
		}
		return size;
	}

	/**
	 * Each component is clamped to 0..255 before the plugin's colour registry lookup, so red 300
	 * becomes 255 and -4 becomes 0. A null model colour gives null.
	 */
	public static org.eclipse.swt.graphics.Color toSwtColor(Color color) {
		if (color != null) {
			return DiagramsEditorPlugin.getDefault().getColorRegistry()
					.getColorRgb(clampColorComponent(0, 255, color.getRed()), clampColorComponent(0, 255, color.getGreen()),
							clampColorComponent(0, 255, color.getBlue()));
		}
		return null;
	}

	private static int clampColorComponent(int min, int max, int value) {
		if (value < min) {
			return min;
		} else {
			if (value > max) {
				return max;
			} else {
				return value;
			}
		}
	}

	/**
	 * Creates a new model Color on every call; a null SWT colour gives null.
	 */
	public static Color toDiagramColor(org.eclipse.swt.graphics.Color color) {
		if (color != null) {
			Color diagramColor = UtilFactory.eINSTANCE.createColor();
			diagramColor.setRed(color.getRed());
			diagramColor.setGreen(color.getGreen());
			diagramColor.setBlue(color.getBlue());
			return diagramColor;
		}
		return null;
	}

	/**
	 * Anything that is neither a dynamic stereotype application nor a Stereotype counts as hidden,
	 * null included. Otherwise the answer comes from UmlLabUtil.isTargetLanguageOrStyled.
	 */
	public static boolean isStereotypeHidden(Object ste) {
		Stereotype stereotype = null;
		if (ste instanceof DynamicEObjectImpl) {
			stereotype = UMLUtil.getStereotype((DynamicEObjectImpl) ste);
		} else if (ste instanceof Stereotype) {
			stereotype = (Stereotype) ste;
		}

		if (stereotype != null) {
			return UmlLabUtil.isTargetLanguageOrStyled(stereotype);
		}

		return true;
	}

	public static PrecisionPoint toPrecisionPoint(Located location) {
		return new PrecisionPoint(location.getX(), location.getY());
	}

	public static Point toDrawPoint(org.eclipse.swt.graphics.Point point) {
		return new Point(point.x, point.y);
	}

	/**
	 * hasRootViewer runs before getViewer, so parts detached from a root viewer return null early.
	 * An editor is returned only when the viewer's edit domain is a DefaultEditDomain whose editor
	 * part is a DiagramEditor.
	 */
	public static DiagramEditor getEditorOf(EditPart part) {
		if (part == null) {
			return null;
		}
		if (!hasRootViewer(part)) {
			return null;
		}
		EditPartViewer viewer = null;
		try {
			viewer = part.getViewer();
		} catch (NullPointerException e) {
			// getViewer() may throw for parts that are not attached to a viewer
			return null;
		}
		if (viewer == null) {
			return null;
		}
		EditDomain domain = viewer.getEditDomain();
		if (domain instanceof DefaultEditDomain) {
			IEditorPart editorPart = ((DefaultEditDomain) domain).getEditorPart();
			if (editorPart instanceof DiagramEditor) {
				return (DiagramEditor) editorPart;
			}
		}
		return null;
	}

	/**
	 * part must be non-null; a model that is not a DiagramObject gives null.
	 */
	public static Object getModelElementOf(EditPart part) {
		Object model = part.getModel();
		if (model instanceof DiagramObject) {
			return modelElementOf((DiagramObject) model);
		}
		return null;
	}

	public static Object modelElementOf(DiagramObject part) {
		return part.getModelElement();
	}

	/**
	 * First looks for element's presentation directly under parentDiagramElement. Failing that, it
	 * finds the nearest presented container through findAncestorDiagramElement and looks for
	 * element inside it. Unlike that helper, this method never falls back to the container itself
	 * and returns null instead.
	 */
	public static DiagramObject findContainingDiagramElement(EObject element, DiagramObject parentDiagramElement,
			DiagramMapper layout) {
		if (element == null) {
			return null;
		}
		Object presentation = layout.findExisting(element, parentDiagramElement);
		if (presentation instanceof DiagramObject) {
			return (DiagramObject) presentation;
		}
		DiagramObject containerDiagramElement = findAncestorDiagramElement(element.eContainer(), parentDiagramElement, layout);
		if (containerDiagramElement != null) {
			presentation = layout.findExisting(element, containerDiagramElement);
			if (presentation instanceof DiagramObject) {
				return (DiagramObject) presentation;
			}
		}
		return null;
	}

	/**
	 * Walks up the eContainer chain until an ancestor has a presentation in the parent. If element
	 * has no presentation inside that ancestor, the ancestor's own diagram element is returned. A
	 * non-null presentation that is not a DiagramObject ends the search with null.
	 */
	private static DiagramObject findAncestorDiagramElement(EObject element, DiagramObject parentDiagramElement,
			DiagramMapper layout) {
		if (element == null) {
			return null;
		}
		Object presentation = layout.findExisting(element, parentDiagramElement);
		if (presentation instanceof DiagramObject) {
			return (DiagramObject) presentation;
		}
		if (presentation == null) {
			DiagramObject containerDiagramElement = findAncestorDiagramElement(element.eContainer(), parentDiagramElement, layout);
			if (containerDiagramElement != null) {
				presentation = layout.findExisting(element, containerDiagramElement);
				// Nothing for this element inside the ancestor, so the ancestor's own diagram
				// element stands in for it, and the caller one level down searches within that.
				if (presentation == null) {
					return containerDiagramElement;
				}
				if (presentation instanceof DiagramObject) {
					return (DiagramObject) presentation;
				}
			}
		}
		return null;
	}

	/**
	 * Shown means isDirected on the diagram object; a null object counts as not shown.
	 */
	public static boolean isShown(DiagramObject part) {
		return isShownOrNull(part, false);
	}

	public static boolean isShownOrNull(DiagramObject part, boolean nullValue) {
		return part != null ? part.isDirected() : nullValue;
	}

	/**
	 * Runs two passes into one LinkedHashSet, so an edge found by both appears once. The first
	 * pass collects hidden edge presentations of the node's UML relationships whose other end has
	 * a shown presentation. The second collects the node's own hidden diagram edges through
	 * RelationshipCollector. Null editor or node gives an immutable empty list.
	 */
	public static Collection<EdgeElement> findRelatedDiagramElements(DiagramEditor editor, DiagramNode node, boolean oneIsEnough) {
		if (editor == null || node == null) {
			return Collections.emptyList();
		}

		Collection<EdgeElement> result = new LinkedHashSet<EdgeElement>();
		DiagramMapper layout = editor.getLayout();
		EObject modelElement = node.getModelElement();
		if (modelElement instanceof Element) {
			Element umlElement = (Element) modelElement;
			Iterator<Relationship> it = umlElement.getRelationships().iterator();
			while (it.hasNext()) {
				Relationship relationship = it.next();
				EdgeElement presentation = layout.findVisual(relationship, EdgeElement.class);
				if (presentation != null && !isShown(presentation)) {
					// The set drops duplicate ends and then the node's own element: an association
					// between A and B leaves {B}, while a relationship from A to itself leaves
					// nothing and is never added.
					Set<Element> otherEnds = new HashSet<Element>(relationship.getRelatedElements());
					otherEnds.remove(umlElement);
					for (Iterator<Element> iterator = otherEnds.iterator(); iterator.hasNext();) {
						DiagramObject ds = 
							layout.findVisual( iterator.next(),
											 DiagramObject.class );
						
						if (isShown(ds)) {
							result.add(presentation);
							// With oneIsEnough the first hit returns at once, and the collector
							// pass below is skipped.
							if (oneIsEnough) {
								return result;
							}
						}
					}
				}
			}

		}

		// Runs even when the first pass found nothing. With oneIsEnough, the collector stops at
		// its own first hit, so the result can still hold one edge from each pass.
		RelationshipCollector collector = new RelationshipCollector(oneIsEnough);
		collector.doSwitch(node);
		result.addAll(collector.getCollected());
		return result;
	}

	/**
	 * Collects ClassifierNode and TextElement edges that are hidden while their target is shown. Hits
	 * accumulate in collected across calls on the same instance.
	 */
	private static class RelationshipCollector extends DiagramsSwitch<Collection<EdgeElement>> {
		private final boolean oneIsEnough;
		private final Set<EdgeElement> collected;

		public RelationshipCollector(boolean oneIsEnough) {
			super();
			this.oneIsEnough = oneIsEnough;
			collected = new HashSet<EdgeElement>();
		}

		public Set<EdgeElement> getCollected() {
			return collected;
		}

		@Override
		public Collection<EdgeElement> caseMessage(ClassifierNode element) {
			return collectFrom(element);
		}

		@Override
		public Collection<EdgeElement> caseProperty(TextElement element) {
			return collectFrom(element);
		}

		/**
		 * Checks three groups in order: the single containment edge against its enclosing item,
		 * each containment edge against its contained item, and each operation connection against
		 * its source item. The casts require those element types. The same shared set is returned
		 * on every path.
		 */
		public Collection<EdgeElement> collectFrom(ClassifierNode element) {
			Generalization2 primaryEdge = element.getContainment();
			if (primaryEdge != null) {
				if (isTargetShown(primaryEdge, primaryEdge.getEnclosingItem())) {
					collected.add(primaryEdge);
					if (oneIsEnough) {
						return collected;
					}
				}
			}

			Iterator<?> edges = element.getContainments().iterator();
			while (edges.hasNext()) {
				Generalization2 diagramEdge = (Generalization2) edges.next();
				if (isTargetShown(diagramEdge, diagramEdge.getContainedItem())) {
					collected.add(diagramEdge);
					if (oneIsEnough) {
						return collected;
					}
				}
			}

			for (Iterator<?> it = element.getOperations().iterator(); it.hasNext();) {
				AttributeOwner connection = (AttributeOwner) it.next();
				if (isTargetShown(connection, connection.getSourceItem())) {
					collected.add(connection);
					if (oneIsEnough) {
						return collected;
					}
				}
			}
			return collected;
		}

		public Collection<EdgeElement> collectFrom(TextElement element) {
			// The connection must be non-null, since getTargetItem is called on it directly.
			AttributeOwner connection = element.getSourceConnectionVisual();
			if (isTargetShown(connection, connection.getTargetItem())) {
				collected.add(connection);
				if (oneIsEnough) {
					return collected;
				}
			}
			return collected;
		}

		/**
		 * True only for a hidden edge whose target is shown; a null target is not shown, so it
		 * gives false.
		 */
		private boolean isTargetShown(EdgeElement diagramEdge, DiagramObject target) {
			boolean edgeVisible = isShown(diagramEdge);
			boolean targetVisible = isShown(target);
			return !edgeVisible && targetVisible;
		}
	}

	/**
	 * Package, private, protected and public map to ~, -, # and +. kind must be non-null, since
	 * switching on null throws. visibilityFromSymbol reverses this.
	 */
	public static String toVisibilitySymbol(VisibilityKind kind) {
		String result = "";
		switch (kind) {
		case PACKAGE_LITERAL:
			result = "\u007e"; //$NON-NLS-1$
			break;
		case PRIVATE_LITERAL:
			result = "\u002d"; //$NON-NLS-1$
			break;
		case PROTECTED_LITERAL:
			result = "\u0023"; //$NON-NLS-1$
			break;
		case PUBLIC_LITERAL:
			result = "\u002b"; //$NON-NLS-1$
			break;
		}
		return result;
	}

	/**
	 * Any unknown or null symbol falls back to PUBLIC_LITERAL, the same result as "+".
	 */
	public static VisibilityKind visibilityFromSymbol(String symbol) {
		if ("\u007e".equals(symbol)) //$NON-NLS-1$
		{
			return VisibilityKind.PACKAGE_LITERAL;
		} else if ("\u002d".equals(symbol)) //$NON-NLS-1$
		{
			return VisibilityKind.PRIVATE_LITERAL;
		} else if ("\u0023".equals(symbol)) //$NON-NLS-1$
		{
			return VisibilityKind.PROTECTED_LITERAL;
		} else if ("\u002b".equals(symbol)) //$NON-NLS-1$
		{
			return VisibilityKind.PUBLIC_LITERAL;
		}
		return VisibilityKind.PUBLIC_LITERAL;
	}

	/**
	 * Items may be EditParts, DiagramObjects (looked up in the viewer's registry), or model
	 * objects (every visual from getVisualsFor is looked up). Items with no edit part are dropped,
	 * and order is kept. Nothing happens for empty input, a missing viewer, or when no part is
	 * found.
	 */
	public static void selectEditParts(DiagramEditor editor, Collection<?> items, boolean reveal, boolean preserve) {
		if (items.isEmpty()) {
			return;
		}
		List<EditPart> parts = new LinkedList<EditPart>();
		Object adapter = editor.getAdapter(GraphicalViewer.class);
		if (adapter == null) {
			return;
		}
		GraphicalViewer viewer = (GraphicalViewer) adapter;
		Iterator<?> it = items.iterator();
		while (it.hasNext()) {
			Object next = it.next();
			if (next instanceof EditPart) {
				parts.add((EditPart) next);
			} else if (next instanceof DiagramObject) {
				Object part = viewer.getEditPartRegistry().get(next);
				if (part != null && part instanceof EditPart) {

					parts.add((EditPart) part);
				}
			} else {
				Collection<?> related = editor.getLayout().getVisualsFor(next);
				Iterator<?> iter = related.iterator();
				while (iter.hasNext()) {
					Object diagramElement = iter.next();
					Object part = viewer.getEditPartRegistry().get(diagramElement);
					if (part != null && part instanceof EditPart) {

						parts.add((EditPart) part);
					}
				}

			}
		}
		if (parts.isEmpty()) {
			return;
		}

		// The editor's selection-enabled flag is set to preserve only for the setSelection call
		// and restored in finally, even if setSelection throws.
		boolean selectionOld = editor.isSelectionEnabled();
		editor.setSelectionEnabled(preserve);
		try {
			viewer.setSelection(new StructuredSelection(parts));
		} finally {
			editor.setSelectionEnabled(selectionOld);
		}
		if (reveal) {
			// flush applies pending viewer updates first, so reveal works on parts created just
			// before; only the first part is revealed.
			viewer.flush();
			viewer.reveal(parts.get(0));
		}
	}

	/**
	 * Parent, child and related sets are stored in full. The per-kind entries keep only elements
	 * that have a shown ClassifierNode in this diagram.
	 */
	public static ElementRelations buildRelationInfo(Element element, DiagramEditor diagram) {
		ElementRelations relations = new ElementRelations(element);

		Set<Element> parents = RelationshipFinders.getOutgoingRelationships(null, element).keySet();
		Set<Element> children = RelationshipFinders.getInverseRelationships(null, element).keySet();

		Map<Element, Set<Relationship>> related = RelationshipFinders.getRelatedRelationships(null, element);

		relations.getParents().addAll(parents);
		relations.getChildren().addAll(children);
		relations.getRelationships().putAll(related);

		relations.putByKind(ElementRelations.RelationKind.PARENT, filterVisibleElements(diagram, parents));
		relations.putByKind(ElementRelations.RelationKind.CHILDREN, filterVisibleElements(diagram, children));
		relations.putByKind(ElementRelations.RelationKind.ASSOCIATED, filterVisibleElements(diagram, related.keySet()));

		return relations;
	}

	/**
	 * Keeps the input order and drops duplicates; an element counts only if it has a shown
	 * ClassifierNode in the diagram.
	 */
	private static Collection<Object> filterVisibleElements(DiagramEditor diagram, Collection<? extends Element> elements) {
		Collection<Object> visibleElements = new LinkedHashSet<Object>();
		for (Element p : elements) {
			if (isDisplayedFor(diagram, p)) {
				visibleElements.add(p);
			}
		}
		return visibleElements;
	}

	/**
	 * Accepts everything the default filter accepts, plus packages, so package namespaces are
	 * reported as well as walked.
	 */
	public static class ProfileElementFilter extends DefaultElementFilter {
		@Override
		public boolean acceptsElement(NamedElement element) {
			return super.acceptsElement(element) || element instanceof Package;
		}
	}

	public static class DefaultElementFilter implements ElementFilter {
		@Override
		public boolean acceptsNamespace(Namespace namespace) {
			return namespace instanceof Package || namespace instanceof Classifier;
		}

		/**
		 * Accepts classes other than behaviours and nodes, plus interfaces and data types;
		 * enumerations and primitive types count too, as DataType subtypes.
		 */
		@Override
		public boolean acceptsElement(NamedElement element) {
			return element instanceof org.eclipse.uml2.uml.Class && !(element instanceof Behavior) && !(element instanceof Node)
					|| element instanceof Interface || element instanceof DataType;
		}
	}

	public interface ElementAction {
		void apply(NamedElement element);
	}

	public interface ElementFilter {
		boolean acceptsElement(NamedElement element);

		boolean acceptsNamespace(Namespace namespace);
	}

	/**
	 * Uses ProfileElementFilter, so packages themselves are passed to the action as well as the
	 * classifiers inside them.
	 */
	public static void visitOwnedElements(Namespace namespace, ElementAction elementAction) {
		visitOwnedElementsFiltered(namespace, new ProfileElementFilter(), elementAction);
	}

	public static void visitOwnedElementsFiltered(Namespace namespace, ElementFilter elementFilter, ElementAction elementAction) {
		if (elementFilter.acceptsElement(namespace)) {
			elementAction.apply(namespace);
		}
		if (!elementFilter.acceptsNamespace(namespace)) {
			return;
		}
		Iterator<?> iter = namespace.getOwnedMembers().iterator();
		while (iter.hasNext()) {
			NamedElement element = (NamedElement) iter.next();
			if (element instanceof Namespace) {
				visitOwnedElementsFiltered((Namespace) element, elementFilter, elementAction);
			} else if (elementFilter.acceptsElement(element)) {
				elementAction.apply(element);
			}
		}
	}

	/**
	 * A null input gives a new empty set. Only classifiers whose owner is a TemplateParameter are
	 * kept, in input order.
	 */
	public static Collection<Object> templateParameterClassifiers(Collection<Object> namespaces) {
		if (namespaces == null) {
			return new LinkedHashSet<Object>();
		}
		Collection<Object> result = new LinkedHashSet<Object>();

		for (Object namespace : namespaces) {
			if (namespace instanceof Classifier && ((Element) namespace).getOwner() instanceof TemplateParameter) {
				result.add(namespace);
			}
		}
		return result;
	}

	public static boolean isDisplayedFor(DiagramEditor diagram, Object modelElement) {
		return isDisplayedInDiagram(diagram, modelElement, true);
	}

	/**
	 * With requireShown false, having any presentation of the given type is enough; with it true,
	 * that presentation must also pass isShown.
	 */
	public static <T extends DiagramObject> boolean isDisplayedAs(DiagramEditor diagram, Object modelElement,
			boolean requireShown, Class<T> presentationType) {
		final DiagramObject diagramElement = diagram.getLayout().findVisual(modelElement, presentationType);
		if (diagramElement != null && requireShown) {
			return isShown(diagramElement);
		}
		return diagramElement != null;
	}

	public static boolean isDisplayedInDiagram(DiagramEditor diagram, Object modelElement, boolean requireShown) {
		return isDisplayedAs(diagram, modelElement, requireShown, ClassifierNode.class);
	}

	/**
	 * Walks to the topmost part; true only when that part is a RootEditPart with a non-null
	 * viewer. part must be non-null.
	 */
	public static boolean hasRootViewer(EditPart part) {
		EditPart current = part;
		while (current.getParent() != null) {
			current = current.getParent();
		}
		RootEditPart rootPart = (current instanceof RootEditPart) ? (RootEditPart) current : null;

		if (rootPart == null || rootPart.getViewer() == null) {
			return false;
		}

		return true;
	}

	public static DiagramEditor getEditorForDiagram(DiagramGraph diagram) {
		// The editor is found through the EditorAdapter attached to the diagram's adapters; a
		// diagram with no such adapter gives null.
		EditorAdapter adapter = (EditorAdapter) EcoreUtil.getAdapter(diagram.eAdapters(), EditorAdapter.class);
		if (adapter == null) {
			return null;
		}
		return (DiagramEditor) adapter.findEditorPart();
	}

	/**
	 * Gives false when the command has no toggle state or its value is not a Boolean.
	 */
	public static Boolean isToggleStateOn(String commandId) {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		State state = commandService.getCommand(commandId).getState("org.eclipse.ui.commands.toggleState");
		if (state != null) {
			Object value = state.getValue();
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
		}
		return false;
	}

	/**
	 * Platform resource URIs give the decoded workspace path (platform:/resource/p/a.cd gives
	 * /p/a.cd), file URIs give the file-system path, and any other URI gives its full string.
	 */
	public static String uriToPath(URI uri) {
		if (uri.isPlatformResource()) {
			return uri.toPlatformString(true);
		} else if (uri.isFile()) {
			return uri.toFileString();
		} else {
			return uri.toString();
		}
	}

	/**
	 * Keeps only the name and height of the first FontData and ORs the given styles, so no styles
	 * means SWT.NORMAL and BOLD with ITALIC gives both. The same Font is returned when nothing
	 * changes. Otherwise a new Font is made on the current Display; the caller owns it and must
	 * dispose it, and the call must run on the UI thread.
	 */
	public static Font withFontStyle(Font font, int... styles) {
		if (font == null) {
			return null;
		}

		FontData[] fontData = font.getFontData();
		if (fontData.length > 0) {
			FontData oldData = fontData[0];
			int style = 0;
			for (int each : styles) {
				style |= each;
			}
			FontData newData = new FontData(oldData.getName(), oldData.getHeight(), style);
			if (font.getFontData()[0].equals(newData)) {
				return font;
			}
			return new Font(Display.getCurrent(), newData);
		}
		return font;
	}

	/**
	 * Resets the style to normal through withFontStyle, so the result is the same instance when
	 * the font is already normal.
	 */
	public static Font copyFont(Font font) {
		return DiagramUtils.withFontStyle(font);
	}

	public static void collapseCompartmentsIfEnabled(DiagramEditor editor, DiagramObject nodePresentation) {
		boolean collapse = DiagramsEditorPlugin.getDefault().getPreferenceStore()
				.getBoolean("com.velmetia.diagrams.editor.collapseCompartments");
		// Only a true preference collapses anything; compartments are never expanded here.
		if (!collapse) {
			return;
		}
		Command command = createCollapseCommand(editor, nodePresentation, collapse);
		if (command != null) {
			// Runs the command directly instead of through a command stack.
			command.execute();
		}

	}

	/**
	 * One SetCompartmentCollapsedCommand per CompartmentKind value; the result is never null.
	 */
	public static Command createCollapseCommand(DiagramEditor editor, DiagramObject nodePresentation, boolean collapse) {
		CompoundCommand result = new CompoundCommand();
		for (CompartmentKind diagramPart : CompartmentKind.values()) {
			result.add(new SetCompartmentCollapsedCommand(editor, nodePresentation, diagramPart, collapse));
		}
		return result;
	}

	/**
	 * For each element: map it into the diagram, find or create its style and make it visible,
	 * then call manager.convert. Next, place it when needed and collapse its compartments if the
	 * preference is on. A cancel stops the loop, but done and the final refresh still run. Refresh
	 * failures are logged, not rethrown.
	 */
	public static void insertElementsIntoDiagram(Collection<? extends Element> elements, DiagramEditor editor, Point location,
			boolean hasBoundsHint, IProgressMonitor monitor) {
		int total = elements.size();
		int work = 0;
		String message = EditorMessages.InsertIntoDiagramOperation_1;
		monitor.beginTask(String.format(message, work, total), total);
		monitor.setTaskName(message);

		// A copy is made because location is moved after each placement, which would otherwise
		// change the caller's Point. With no location, elements cascade from (30,30) to (50,50),
		// (70,70) and so on.
		location = location == null ? new Point(30, 30) : new Point(location);

		ModelSet manager = UmlLabPlugin
				.getInstance().getManagerService();
		DiagramGraph diagram = editor.getLayout().getDiagram();

		for (Iterator<? extends Element> it = elements.iterator(); it.hasNext();) {
			if (monitor.isCanceled()) {
				break;
			}
			Element element = it.next();

			String name = element.toString();
			if (element instanceof NamedElement) {
				name = ((NamedElement) element).getName();
			}

			monitor.setTaskName(String.format(message, work, total));
			monitor.subTask(String.format(EditorMessages.InsertIntoDiagramOperation_3, name));

			Object diagramElement = editor.getLayout().mapElement(element, diagram, true);
			if (diagramElement instanceof DiagramObject) {
				DiagramObject part = (DiagramObject) diagramElement;
				// Recorded before the find-or-create command runs, so it tells whether the element
				// had no style until now.
				boolean newStyle = part.getStyle() == null;
				FindOrCreateVisualPropertiesCommand findStyleCommand = new FindOrCreateVisualPropertiesCommand(editor,
						part);
				findStyleCommand.execute();
				VisualStyle style = findStyleCommand.getResult();
				style.setVisible(true);
				manager.convert(element, diagram);
				// Placement is skipped only when a bounds hint was given and the element already
				// had a style with an arrow style set; only placed elements move the next
				// location.
				if (!hasBoundsHint || newStyle || style.getArrowStyle() == null) {
					SetBoundsCommand setBoundsCommand = new SetBoundsCommand(part, editor);
					setBoundsCommand.setLocation(location);
					setBoundsCommand.execute();
					location.translate(20, 20);
				}
				collapseCompartmentsIfEnabled(editor, part);

			}
			work++;
			monitor.worked(1);

		}
		monitor.done();

		// A single refresh runs after the loop through OperationExecutor, reusing the monitor
		// after done.
		Parameters parameters = new Parameters(new RefreshDiagramCommand(editor));
		try {
			OperationExecutor.getInstance().executeOperation(parameters, monitor);
		} catch (OperationExecutor.OperationException e) {
			StatusLog.getInstance().logWithException(Severity.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Filters for collectElements: ALL keeps everything, while VISIBLE and HIDDEN split elements
	 * by isShown.
	 */
	public enum ViewMode {
		ALL, VISIBLE, HIDDEN
	}
}
