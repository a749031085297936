/*
 * Abstract UmlCommand that applies a map of indexed visual property values to the diagram views of
 * a collection of elements. doExecute resolves each element to a DiagramObject through the
 * subclass's findView and gathers the other visualizations the editor plug-in reports for that
 * view. It then writes each map entry into the VisualStyle of that view and of each such
 * visualization, creating styles on demand. applyProperty maps an integer index to one style
 * setter, and getPropertyName turns an index into a label for log messages. A type mismatch or an
 * unknown index cancels the whole operation.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class VisualPropertiesOperation<T, P extends VisualPropertiesOperation.VisualPropertiesData<T>> extends UmlCommand<P> {
    /**
     * Arguments for one run: the editor used to look up views, the elements to change, and the
     * property values keyed by the indices that applyProperty understands.
     */
    public abstract static class VisualPropertiesData<T> extends UmlCommand.UmlCommandArguments {
        public final DiagramEditor editor;
        public final Collection<T> elements;
        /**
         * Keys are property indices, for example 3 for font size with an Integer value or 16 for
         * line colour with a Color value; every entry is applied to every element.
         */
        public final Map<Integer, Object> propertyValues;
        
        public VisualPropertiesData( final DiagramEditor editor, final Collection<T> elements, final Map<Integer, Object> propertyValues ) {
            super();
            
            this.editor = editor;
            this.elements = elements;
            this.propertyValues = propertyValues;
        }
    }
    
    public VisualPropertiesOperation( final P data ) {
        super( EditorMessages.SetVisualPropertiesOperation_0, data );
    }
    
    /**
     * Reports one unit of progress per element. Null elements and elements without a view are
     * logged and skipped without ending the run, whereas a bad property value stops it with
     * CANCEL_STATUS.
     */
    protected IStatus doExecute( final IProgressMonitor monitor, final IAdaptable adaptable ) {
        final DiagramEditor editor = getData().editor;
        final Collection<T> elements = getData().elements;
        final Map<Integer, Object> propertyValues = getData().propertyValues;
        
        monitor.beginTask( "Applying visual properties", elements.size() );
        
        // Views cannot be resolved without an editor, so the run is cancelled before any element
        // is touched.
        if ( editor == null ) {
            UmlLabLogger.getInstance().logWarning( EditorMessages.SetVisualPropertiesOperation_20, null );
            return Status.CANCEL_STATUS;
        }
        
        for ( final Object element : elements ) {
            monitor.setTaskName( "Processing element " + element );
            
            if ( element == null ) {
                UmlLabLogger.getInstance().logWarning( "Unable to process NULL item while applying visual properties", null );
                continue;
            }
            
            else {
                // The loop variable is typed Object, so the cast restores the element type T that
                // findView expects.
                @SuppressWarnings( "unchecked" ) final DiagramObject visual = findView( editor, (T)element );
                
                if ( visual == null ) {
                    UmlLabLogger.getInstance().logWarning( "Unable to adjust visual properties of <" + element + ">: No visual present!", null );
                    continue;
                }
                
                else {
                    // Other visualizations of the same view, as reported by the editor plug-in,
                    // receive the same values; a null or empty list means only the found view is
                    // styled.
                    final List<DiagramObject> visualizedDuplicates = DiagramsEditorPlugin.getDefault().getVisualizations( visual );
                    
                    // Apply requested property values:
                    
                    for ( final Map.Entry<Integer, Object> entry : propertyValues.entrySet() ) {
                        final int property = entry.getKey();
                        final Object value = entry.getValue();
                        
                        try {
                            // The found view is styled first; if its cast fails, the duplicates
                            // are not reached for this property.
                            applyProperty( ensureStyle( visual ), property, value );

                            if ( visualizedDuplicates != null && !visualizedDuplicates.isEmpty() ) {
                                for ( final DiagramObject visualizedDuplicate : visualizedDuplicates ) {
                                    applyProperty( ensureStyle( visualizedDuplicate ), property, value );
                                }
                            }
                        }
                        
                        catch ( final ClassCastException ex ) {
                            // Raised by a cast in applyProperty, for example a String given for
                            // index 0 (bold). The warning reports the property label and the
                            // value's actual class, and the run ends with CANCEL_STATUS, leaving
                            // later properties and elements unprocessed.
                            final String propertyName = getPropertyName( property );
                            final String expected = value != null ? value.getClass().getSimpleName() : "null";
                            UmlLabLogger.getInstance().logWarning( EditorMessages.SetVisualPropertiesOperation_2 + expected, ex, propertyName );
                            
                            return Status.CANCEL_STATUS;
                        }
                        
                        catch ( final IllegalArgumentException ex ) {
                            // Raised by the default branch for an index that applyProperty has no
                            // case for, such as 8; this also cancels the whole run.
                            UmlLabLogger.getInstance().log( EditorMessages.SetVisualPropertiesOperation_3, ex );
                            
                            return Status.CANCEL_STATUS;
                        }
                    }
                }
            }
            
            monitor.worked( 1 );
        }
        
        monitor.done();
        
        return Status.OK_STATUS;
    }
    
    /**
     * Maps one element of the collection to the view to change; returning null makes doExecute log
     * a warning and skip that element.
     */
    protected abstract DiagramObject findView( final DiagramEditor editor, final T element );
    
    /**
     * Every setter in applyProperty needs a style object, so a view without one gets a new
     * VisualStyle attached; later properties for the same view reuse it.
     */
    private static VisualStyle ensureStyle( final DiagramObject diagramElement ) {
        VisualStyle style = diagramElement.getStyle();
        
        if ( style == null ) {
            style = DiagramsFactory.eINSTANCE.createVisualStyle();
            diagramElement.setStyle( style );
        }
        
        return style;
    }
    
    // Applies the value of the property with the given index to the style.
    private static void applyProperty( final VisualStyle style, final int property, final Object value ) throws ClassCastException {
        // The indices are not contiguous: 8, 9 and 13 to 15 have no case and reach the default
        // branch, like any other unknown index.
        switch ( property ) {
            case 0: {
                style.setBold( (Boolean)value );
                break;
            }
            
            case 1: {
                style.setCollapsed( (Boolean)value );
                break;
            }
            
            case 2: {
                style.setFontFace( (String)value );
                break;
            }

            case 3: {
                style.setFontSize( (Integer)value );
                break;
            }

            case 4: {
                style.setItalic( (Boolean)value );
                break;
            }
            
            case 5: {
                style.setLineStyle( (String)value );
                break;
            }

            case 6: {
                // Line width accepts any Number and stores it as a Double, so Integer 2 becomes
                // 2.0. A null value is ignored, and a value that is not a Number is logged without
                // throwing, so a bad line width, unlike the other cases, does not cancel the run.
                if ( value instanceof Number ) {
                    style.setLineWidth( Double.valueOf( ((Number)value).doubleValue() ) );
                }
                
                else if ( value != null ) {
                    UmlLabLogger.getInstance().log( EditorMessages.SetVisualPropertiesOperation_1, new IllegalArgumentException(), value.getClass().getName() );
                }
                
                break;
            }

            case 7: {
                style.setOwner( (DiagramObject)value );
                break;
            }
            
            case 10: {
                style.setArrowStyle( (Located)value );
                break;
            }
            
            case 11: {
                style.setArrowPattern( (Sized)value );
                break;
            }
            
            case 12: {
                style.setVisible( (Boolean)value );
                break;
            }
            
            case 16: {
                style.setLineColor( (Color)value );
                break;
            }
            
            case 17: {
                style.setFillColor( (Color)value );
                break;
            }
            
            case 18: {
                style.setFontColor( (Color)value );
                break;
            }
            
            case 19: {
                style.setGradientToColor( (Color)value );
                break;
            }
            
            // doExecute catches this exception and cancels the run.
            default: {
                throw new IllegalArgumentException( EditorMessages.SetVisualPropertiesOperation_4 + property );
            }
        }
    }
    
    /**
     * Gives the property label used in the type-mismatch warning.
     */
    private static String getPropertyName( final int property ) {
        switch ( property ) {
            case 0:  return EditorMessages.SetVisualPropertiesOperation_6;
            case 1:  return EditorMessages.SetVisualPropertiesOperation_7;
            case 2:  return EditorMessages.SetVisualPropertiesOperation_9;
            case 3:  return EditorMessages.SetVisualPropertiesOperation_10;
            case 4:  return EditorMessages.SetVisualPropertiesOperation_11;
            case 5:  return EditorMessages.SetVisualPropertiesOperation_13;
            case 6:  return EditorMessages.SetVisualPropertiesOperation_14;
            case 7:  return EditorMessages.SetVisualPropertiesOperation_15;
            case 10: return EditorMessages.SetVisualPropertiesOperation_16;
            case 11: return EditorMessages.SetVisualPropertiesOperation_17;
            case 12: return EditorMessages.SetVisualPropertiesOperation_18;
            case 16: return EditorMessages.SetVisualPropertiesOperation_8;
            case 17: return EditorMessages.SetVisualPropertiesOperation_5;
            case 18: return EditorMessages.SetVisualPropertiesOperation_12;
        }
        
        // Indices without a case fall back to a formatted message that contains the number itself.
        return String.format( EditorMessages.SetVisualPropertiesOperation_19, property );
    }
}
