package com.velmetia.obf.layout;

import com.velmetia.codegen.util.LineEndings;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A layout handler provides methods to handle layout information, which is a list of names.
 */
public interface LayoutHandler<T>{
	
	/**
	 * Load the layout for the given key.
	 * 
	 * @param key
	 */
	public void loadLayout(LayoutKey<T> key);
	
	/**
	 * Remove all layout information.
	 */
	public void clearLayout();
	
	/**
	 * Save the layout of the given key.
	 * 
	 * @param key
	 */
	public void saveLayout(LayoutKey<T> key);
	
	/**
	 * Update the layout information for the given mapping of elements.
	 * 
	 * @param newElements
	 */
	public void updateElements(Map<EObject, EObject> newElements);
	
	/**
	 * Remove the layout information of the given key.
	 * 
	 * @param key
	 */
	public void removeKey(LayoutKey<?> key);
	
	/**
	 * Retrieve an element from the given package that has the given name.
	 * 
	 * @param modelPackage
	 * @param name
	 */
	public EObject findElement(org.eclipse.uml2.uml.Package modelPackage, String name);
	
	/**
	 * Collect the names stored for the given key, per element.
	 * 
	 * @param key
	 */
	public Map<EObject, List<String>> collectNames(LayoutKey<T> key);
	
	/**
	 * Compute the value for the given object according to the layout of the given key.
	 * 
	 * @param key
	 * @param object
	 * @param layoutNode
	 */
	public Object computeValue(LayoutKey<T> key, EObject object, LayoutNode<T> layoutNode);
	
	
	/**
	 * Applies a value at the given index of the names associated with key.
	 * @param key
	 * @param object
	 * @param index
	 * @param oldValue
	 * @param errorReporter
	 */
	public void applyValue(LayoutKey<T> key, EObject object, int index, Object oldValue, ErrorReporter errorReporter);
	
	/**
	 * Prepares the layout state for the key. The key follows LayoutKey equality, which compares
	 * element and layout node but ignores the file name. Keys that differ only in file name
	 * therefore reach the same layout state here, just as they do in loadLayout and saveLayout.
	 */
	public void initLayout(LayoutKey<T> key);
	
	/**
	 * Replace the element del by the element add in the layout.
	 * 
	 * @param del
	 * @param add
	 */
	public void replaceElement(EObject del, EObject add);
	
	/**
	 * Retrieve the kind of line separation used by the layout
	 * @return lineSeparator
	 */
	public LineEndings.LineSeparator getSeparator(LayoutKey<T> key);
	
	/**
	 * Set the line separation used by the layout
	 * @param lineSeparator
	 */
	public void setSeparator(LayoutKey<T> key, LineEndings.LineSeparator lineSeparator);
	
}
