/*
 * Edit policy that answers edit requests only inside a DiagramContext. It adds UML classes,
 * interfaces, data types, enumerations and packages to the element types the base policy allows.
 * It builds collapsible node parts whose collapse setting comes from a plugin preference.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.obf.commands.CollapsibleEditPart;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.model.EditingDomain;
import com.velmetia.palette.DiagramContext;
import com.velmetia.obf.policies.DiagramEditPolicy;
import com.velmetia.obf.requests.EditRequest;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;

public class DiagramCommandPolicy
  extends DiagramEditPolicy
{
  @Override
  public Command getCommand(EditRequest paramEditRequest, EditingDomain paramEditingDomain)
  {
    // Any other editing domain gets null, which means no command.
    if ((paramEditingDomain instanceof DiagramContext)) {
      return super.getCommand(paramEditRequest, paramEditingDomain);
    }
    return null;
  }
  
  @Override
  protected List<Class<?>> getAllowedElementTypes()
  {
    // The list returned by the base class is extended in place and handed back.
    List localList = super.getAllowedElementTypes();
    localList.add(org.eclipse.uml2.uml.Class.class);
    localList.add(Interface.class);
    localList.add(DataType.class);
    localList.add(Enumeration.class);
    localList.add(org.eclipse.uml2.uml.Package.class);
    return localList;
  }
  
  protected CollapsibleEditPart createNodePart(EditingDomain paramEditingDomain)
  {
    IPreferenceStore localIPreferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
    // The preference is read on every call, so a changed value applies to node parts created
    // afterwards.
    boolean bool = localIPreferenceStore.getBoolean("com.velmetia.diagrams.editor.collapseCompartments");
    return new CollapsibleEditPart(paramEditingDomain, null, bool);
  }
}
