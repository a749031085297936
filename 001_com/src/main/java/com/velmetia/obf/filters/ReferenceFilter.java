package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.emf.util.UmlLabAnnotations;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

/**
 * Filter that manages visibility and stores references to managed visuals.
 */
public abstract class ReferenceFilter extends Filter {
  
  //================= C'TOR
  
  
  /**
   * Creates a new ReferenceFilter instance.
   * @param filterId The ID of this filter.
   */
  public ReferenceFilter(String filterId) {
    super(filterId);
  }
  
  
  //================= Impl: Filter
  
  
  @Override
  protected void handleActivate() {
    // Collect commands to execute
    CommandCollector coll = new CommandCollector();
    
    // Walks the whole diagram, root included. The result is null when no element matches, and then
    // nothing is executed.
    Command c = coll.collect(getEditor().getResolvedDiagram());
    if(c != null) {
      // And execute them
      CommandStack stack = (CommandStack)getEditor().getAdapter(CommandStack.class);
      if(stack != null) {
        stack.execute(c);        
      }
      c = null;
    }
  }
  
  @Override
  protected void handleDeactivate() {
    // Without a command stack nothing is reset and the stored references are kept.
    final CommandStack stack = (CommandStack)getEditor().getAdapter(CommandStack.class);
    if(stack == null) {
      return;
    }
    
    // Return affected objects to their default state
    final EAnnotation annotation = UmlLabAnnotations.getAnnotation(
        getEditor().getResolvedDiagram(), getNamespace(), false);
    if(annotation != null) {
      // Reset managed elements that aren't referenced anymore
      for(EObject o: annotation.getReferences()) {
        DiagramObject e = (DiagramObject)o;
        if(!isReferenced(e)) {
          stack.execute(new SetVisibilityCommand(getEditor(), e, false));
        }
      }
      
      // Clear the references
      annotation.getReferences().clear();
    }
  }
  
  
  /**
   * Collects the commands for managing the matching elements of a diagram.
   */
  private class CommandCollector {

    /** The collected command. */
    private Command command;
    
    
    /**
     * Creates a new CommandCollector instance.
     */
    public CommandCollector() {
    }
    
    public Command collect(DiagramObject diagram) {
      // Invoke the processing
      collectChildren(diagram);
      
      // And return the collected commands
      return command;
    }
    
    /**
     * Depth-first over contained DiagramElements; the parent is handled before its children.
     */
    private void collectChildren(DiagramObject parent) {
      collectElement(parent);
      
      // Scan all other children for elements as well
      for(EObject o: parent.eContents()) {
        if(o instanceof DiagramObject) {
          collectChildren((DiagramObject)o);
        }
      }
    }
    
    private void collectElement(DiagramObject el) {
      if(shouldSkip(el)) {
        return;
      }
      // Called directly because the filter is not yet marked active while handleActivate runs.
      if(!matchesElement(el)) {
        return;
      }

      // Remember that we handle this element
      UmlLabAnnotations.getAnnotation(getEditor().getResolvedDiagram(), getNamespace(), true).getReferences().add(el);
      
      SetVisibilityCommand cmd = new SetVisibilityCommand(getEditor(), el, true);
      // Chaining gives a single command, so the whole activation is one execute on the stack.
      command = command == null ? cmd : command.chain(cmd);
    }
  }
  
  
  /**
   * Determines if this element should be ignored in the processing.
   * @param el The non-null {@link DiagramObject}.
   * @return <code>true</code> if the element should be ignored.
   */
  private boolean shouldSkip(DiagramObject el) {
    // Elements visible or marked as shown are processed if matching
    if(DiagramUtils.isShownOrNull(el, true)) {
      // Hidden elements are processed only when another filter's annotation still references them.
      return false;
    }
    // Skip hidden elements that are not referenced by another filter
    return !isReferenced(el);
  }
  
  /**
   * Determines if any registered filter references the given element.
   * @param el The non-null {@link DiagramObject}.
   * @return <code>true</code> if there are any registered references to the given element.
   */
  private boolean isReferenced(DiagramObject el) {
    List<EAnnotation> annotations = getEditor().getResolvedDiagram().getEAnnotations();
    // A diagram without annotations has no references from any filter.
    if(annotations == null || annotations.isEmpty()) {
      return false;
    }
    
    // Scan the annotations
    for(EAnnotation a: annotations) {
      if(isReferencedBy(a, el)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Determines if the given annotation references the given diagram element.
   * @param annotation A non-null {@link EAnnotation}.
   * @param element A non-null {@link DiagramObject}.
   * @return <code>true</code> if the element is referenced in the annotation or one of the contained ones.
   */
  private boolean isReferencedBy(EAnnotation annotation, DiagramObject element) {
    // Check this annotation
    if(getNamespace().equals(annotation.getSource()) || getNamespace().equals(UmlLabAnnotations.UMLLAB_NS_URI + "/" + annotation.getSource())) {
      // This filter's own annotation is skipped, so only references held by other filters count.
      return false;
    }
    if(annotation.getReferences().contains(element)) {
      return true;
    }
    
    // Scan the children
    for(EObject o: annotation.getContents()) {
      // Nested annotations are searched recursively with the same rules.
      if(o instanceof EAnnotation && isReferencedBy((EAnnotation)o, element)) {
        return true;
      }
    }
    return false;
  }
  
  
}
