package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

/**
 * 
 *          A representation of the model object '<em><b>Group</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link LayoutSequence#getGroups <em>Groups</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getGroup()
 */
public interface LayoutSequence extends CodeHolder
{
  /**
   * Returns the value of the '<em><b>Groups</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder}.
   * @return the value of the '<em>Groups</em>' reference list.
   * @see LayoutStorePackage#getGroup_Groups()
   */
  EList<CodeHolder> getGroups();

} // Group
