/*
 * Turns an edit request into metaclass references. When the model package lies inside a profile,
 * each UML Class among the request's elements becomes an AddMetaclassReferenceCommand on that
 * profile. All of these commands are gathered in one compound command.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.obf.commands.CommandProvider;
import com.velmetia.obf.model.EditingDomain;
import com.velmetia.obf.commands.AddMetaclassReferenceCommand;
import com.velmetia.obf.requests.EditRequest;
import com.velmetia.obf.util.CastUtils;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Profile;

public class ProfileImportCommandFactory
  implements CommandProvider
{
  public Command getCommand(EditRequest paramEditRequest, EditingDomain paramEditingDomain)
  {
    org.eclipse.uml2.uml.Package localPackage = paramEditingDomain.getModelPackage();
    if (CastUtils.isInProfile(localPackage))
    {
      // Only classes are collected, and the list keeps their order from the request.
      List localList = new LinkedList();
      List localElements = paramEditRequest.getElements();
      // A null element list, elements that are not classes, and a package outside a profile all
      // lead to a null result.
      if (localElements != null)
      {
        for (Object localObject : localElements)
        {
          if ((localObject instanceof org.eclipse.uml2.uml.Class))
          {
            org.eclipse.uml2.uml.Class localClass1 = (org.eclipse.uml2.uml.Class)localObject;
            localList.add(localClass1);
          }
        }
      }
      if (!localList.isEmpty())
      {
        // Each class gets its own child command in request order, so [A, B] gives two child
        // commands that run and undo as one compound.
        org.eclipse.uml2.uml.Package localProfilePackage = CastUtils.getProfile(localPackage);
        CompoundCommand localCompoundCommand = new CompoundCommand("Add metclass imports");
        for (org.eclipse.uml2.uml.Class localClass2 : (List<org.eclipse.uml2.uml.Class>)localList)
        {
          AddMetaclassReferenceCommand localAddMetaclassReferenceCommand = new AddMetaclassReferenceCommand(paramEditingDomain, (Profile)localProfilePackage, localClass2);
          localCompoundCommand.add(localAddMetaclassReferenceCommand);
        }
        return localCompoundCommand;
      }
      return null;
    }
    return null;
  }
}
