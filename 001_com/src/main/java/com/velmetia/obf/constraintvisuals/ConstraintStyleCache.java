/*
 * Keeps the visual styles that constraints add to diagram elements and merges them into one style
 * per element. One map gives each constraint a single style shared by every element it is attached
 * to, and the other lists, in insertion order, the constraints attached to each element.
 * setConstraintStyle and the removal methods update these maps and then send a notification to
 * each affected element so it redraws. mergeStyles reads both maps to build the merged style. The
 * editor is used only to resolve an object to its diagram element when constraints are removed
 * from it.
 */
package com.velmetia.obf.constraintvisuals;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.Located;
import com.velmetia.editor.DiagramEditor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;

public class ConstraintStyleCache {
    private final DiagramEditor editor;
    /**
     * One style per constraint: setting a new style for a constraint changes the merged style of
     * every element that holds it.
     */
    private final Map<Constraint, VisualStyle> constraintStyles = new LinkedHashMap<Constraint, VisualStyle>();
    /**
     * The LinkedHashSet values keep insertion order, which decides which constraint wins in
     * mergeStyles, and adding the same constraint twice leaves the set unchanged.
     */
    private final Map<DiagramObject, Set<Constraint>> constraintsByElement = new LinkedHashMap<DiagramObject, Set<Constraint>>();

    /**
     * The editor is needed later, when removeConstraintFrom resolves an object through the
     * editor's layout.
     */
    public ConstraintStyleCache(final DiagramEditor editor) {
        if (editor == null) {
            throw new IllegalArgumentException("Need an Editor instance");
        }

        this.editor = editor;
    }

    /**
     * The constraint style is stored globally, the constraint is linked to the element, and the
     * element is notified even if nothing changed.
     */
    public void setConstraintStyle(final DiagramObject element, final Constraint constraint, final VisualStyle style) {

        // The check compares references, so an equal but distinct style object still replaces the
        // stored one.
        if (constraintStyles.get(constraint) != style) {
            constraintStyles.put(constraint, style);
        }

        Set<Constraint> constraints = constraintsByElement.get(element);
        if (constraints == null) {
            constraints = new LinkedHashSet<Constraint>();
            constraintsByElement.put(element, constraints);
        }

        constraints.add(constraint);

        // The notification's old value is the element's own style and its new value is the
        // constraint style.
        notifyElement(element, style);

    }

    private void notifyElement(final DiagramObject element, final VisualStyle style) {
        // Every refresh notification here uses event type -2, with the element's current style as
        // the old value.
        element.eNotify(new NotificationImpl(-2, element.getStyle(), style));
    }

    /**
     * Removes every constraint link of the element resolved from the object, but leaves the
     * constraints' styles in place.
     */
    public void remove(final EObject object) {
        removeConstraintFrom(object, null);
    }

    /**
     * A null constraint drops every constraint entry stored under the resolved diagram element. A
     * non-null one is removed only from that element's set. In both cases the resolved element is
     * notified with a null style so it can refresh.
     */
    public void removeConstraintFrom(final EObject object, final Constraint constraint) {

        // The object is resolved through the editor's layout, and the result may be null or not a
        // DiagramObject, in which case no notification is sent.
        final Object model = editor.getLayout().findExisting(object, null);

        // remove all constraints
        if (constraint == null) {
            // Only the element's links are dropped; the constraints' styles stay in
            // constraintStyles for other elements that still use them.
            constraintsByElement.remove(model);
        } else {
            if (model instanceof DiagramObject) {
                final Collection<Constraint> c = constraintsByElement.get(model);
                if (c != null) {
                    if (c.contains(constraint)) {
                        c.remove(constraint);
                    }
                }
            }
        }
        // Zum Aktualisieren...
        if (model instanceof DiagramObject) {
            // A null new value tells listeners to refresh; mergeStyles then reflects the reduced
            // constraint set.
            notifyElement((DiagramObject) model, null);
        }
    }

    /**
     * Acts only if the constraint has a registered style, and then notifies every element in the
     * map, including elements that never held this constraint.
     */
    public void removeConstraint(final Constraint constraint) {
        if (constraint != null && constraintStyles.containsKey(constraint)) {
            constraintStyles.remove(constraint);
            // The loop runs over a copy of the keys, so changes to the map while notifications run
            // do not disturb it.
            final Set<DiagramObject> myKey = new LinkedHashSet<>(constraintsByElement.keySet());
            for (final DiagramObject model : myKey) {
                // Elements keep their set even when it becomes empty, so mergeStyles still builds
                // a fresh merged style for them.
                constraintsByElement.get(model).remove(constraint);
                notifyElement(model, null);
            }
        }
    }

    /**
     * A merged diagram style based on all DiagramStyles of the Diagramelement and all it's constraints.
     * 
     * @param element
     *            May be {@code null}.
     */
    public VisualStyle mergeStyles(final DiagramObject element) {

        if (null == element) {
            return null;
        }

        // With no set at all, the element's own style object is returned as is; any element with a
        // set, even an empty one, gets a new object.
        final Collection<Constraint> constraints = constraintsByElement.get(element);
        if (null == constraints) {
            return element.getStyle();
        }

        final VisualStyle elemstyle = element.getStyle();
        // Building a new style means neither the element's style nor any constraint style is
        // changed by the merge.
        final VisualStyle mergeStyle = DiagramsFactory.eINSTANCE.createVisualStyle();
        // User-defined Style
        if (elemstyle != null) {

            // 0. Merge open/close state.
            mergeStyle.setCollapsed(elemstyle.isCollapsed());
            // 1. Take over the element's own values
            mergeStyle.setFillColor(elemstyle.getFillColor());
            // When the element has no style of its own, these values stay at the new style's
            // defaults until constraints fill them in.
            mergeStyle.setFontColor(elemstyle.getFontColor());
            mergeStyle.setGradientToColor(elemstyle.getGradientToColor());
            mergeStyle.setFontFace(elemstyle.getFontFace());
            mergeStyle.setBold(elemstyle.getBold());
            mergeStyle.setLineColor(elemstyle.getLineColor());
            mergeStyle.setLineWidth(elemstyle.getLineWidth());
            mergeStyle.setLineStyle(elemstyle.getLineStyle());

            // The arrow style is copied into a new Located with the same X and Y, so the merged
            // style does not hold the element's own object.
            final Located elemlocation = elemstyle.getArrowStyle();
            if (null != elemlocation) {
                final Located conlocation = UtilFactory.eINSTANCE.createLocated();
                conlocation.setX(elemlocation.getX());
                conlocation.setY(elemlocation.getY());
                mergeStyle.setArrowStyle(conlocation);
            }

            // The size is copied the same way into a new Sized with the element's width and
            // height.
            final Sized constsize = elemstyle.getArrowPattern();
            if (null != constsize) {
                final Sized elemsize = UtilFactory.eINSTANCE.createSized();
                elemsize.setWidth(constsize.getWidth());
                elemsize.setHeight(constsize.getHeight());
                mergeStyle.setArrowPattern(elemsize);
            }

            mergeStyle.setFontSize(elemstyle.getFontSize());
            mergeStyle.setItalic(elemstyle.getItalic());

        }

        // Constraint-Style
        for (final Constraint constraint : constraints) {
            // Constraints are applied in set order and each non-null value overrides what came
            // before. For example, an element fill of red, then constraint A with blue, then
            // constraint B with no fill gives blue. The collapsed flag is always overwritten, so
            // the last constraint decides it.
            final VisualStyle constraintStyle = constraintStyles.get(constraint);

            // 0. Merge open/close state.
            mergeStyle.setCollapsed(constraintStyle.isCollapsed());
            // 1. Merge colors (set if present; otherwise leave the current color)
            if (null != constraintStyle.getFillColor()) {
                // Each color is copied into a new Color with the same red, green and blue values,
                // rather than shared with the constraint style.
                final Color org_color = constraintStyle.getFillColor();
                final Color new_color = UtilFactory.eINSTANCE.createColor();
                new_color.setRed(org_color.getRed());
                new_color.setGreen(org_color.getGreen());
                new_color.setBlue(org_color.getBlue());
                mergeStyle.setFillColor(new_color);
            }

            if (null != constraintStyle.getFontColor()) {
                final Color org_color = constraintStyle.getFontColor();
                final Color new_color = UtilFactory.eINSTANCE.createColor();
                new_color.setRed(org_color.getRed());
                new_color.setGreen(org_color.getGreen());
                new_color.setBlue(org_color.getBlue());
                mergeStyle.setFontColor(new_color);
            }

            if (null != constraintStyle.getGradientToColor()) {
                final Color org_color = constraintStyle.getGradientToColor();
                final Color new_color = UtilFactory.eINSTANCE.createColor();
                new_color.setRed(org_color.getRed());
                new_color.setGreen(org_color.getGreen());
                new_color.setBlue(org_color.getBlue());
                mergeStyle.setGradientToColor(new_color);
            }

            // Font face, bold, line width, line style, font size and italic are taken as values
            // whenever the constraint sets them.
            if (null != constraintStyle.getFontFace()) {
                mergeStyle.setFontFace(constraintStyle.getFontFace());
            }

            if (null != constraintStyle.getBold()) {
                mergeStyle.setBold(constraintStyle.getBold());
            }

            if (null != constraintStyle.getLineColor()) {
                final Color org_color = constraintStyle.getLineColor();
                final Color new_color = UtilFactory.eINSTANCE.createColor();
                new_color.setRed(org_color.getRed());
                new_color.setGreen(org_color.getGreen());
                new_color.setBlue(org_color.getBlue());
                mergeStyle.setLineColor(new_color);
            }

            if (null != constraintStyle.getLineWidth()) {
                mergeStyle.setLineWidth(constraintStyle.getLineWidth());
            }

            if (null != constraintStyle.getLineStyle()) {
                mergeStyle.setLineStyle(constraintStyle.getLineStyle());
            }

            // Located and size are taken over as the constraint style's own objects, not copies.
            if (null != constraintStyle.getArrowStyle()) {
                mergeStyle.setArrowStyle(constraintStyle.getArrowStyle());
            }

            if (null != constraintStyle.getArrowPattern()) {
                mergeStyle.setArrowPattern(constraintStyle.getArrowPattern());
            }

            if (null != constraintStyle.getFontSize()) {
                mergeStyle.setFontSize(constraintStyle.getFontSize());
            }
            if (null != constraintStyle.getItalic()) {
                mergeStyle.setItalic(constraintStyle.getItalic());
            }

        }
        return mergeStyle;
    }

    /** remove all styles and references. */
    public void clear() {
        // Both maps are emptied without any notification, so elements are not told to refresh.
        this.constraintsByElement.clear();
        this.constraintStyles.clear();
    }

} // Ende ConstraintStyleCache
