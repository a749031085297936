/*
 * Turns a drop request into a reverse-engineering command. A command is built only when the
 * round-trip feature is enabled and the dropped objects yield source files. The kind of drop then
 * picks the ReverseEngineerCommand mode, and the command receives the files, the target editor and
 * the drop location.
 */
package com.velmetia.obf.drop;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.command.CommandFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.files.SourceFiles;
import com.velmetia.obf.request.DropRequest2;
import com.velmetia.obf.reverse.ReverseEngineerCommand;
import com.velmetia.obf.resource.FileModel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.dnd.DND;

public class DropReverseCommandFactory implements CommandFactory
{
  
  /**
   * {@inheritDoc}
   */
  public Command createCommand(DropRequest2 obfSourceModel, DiagramEditor itemToOverwrite)
  {
    // If the dropped data contains files, we return a Command which will handle
    // the reverse engineering.
    
    if(!ReversePlugin.getInstance().isRoundtripFeatureEnabled())
    {
      // With the feature off, no command is built and the drop is not handled here.
      return null;
    }

    List<FileModel> files = SourceFiles.fromSelection(obfSourceModel.getObjects().iterator());
    
    if(files.isEmpty())
    {
      return null;
    }
    
    ReverseEngineerCommand.ReverseMode reverseMode;
    
    // A copy drop forces reversing. A link drop reverses through RoundTripOperation and then the
    // element chooser. Any other drop uses DEFAULT, which later filters the files against the
    // target package.
    switch(obfSourceModel.getDetail())
    {
      case DND.DROP_COPY:
        reverseMode = ReverseEngineerCommand.ReverseMode.FORCE_REVERSE;
        break;
      case DND.DROP_LINK:
        reverseMode = ReverseEngineerCommand.ReverseMode.FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY;
        break;
      default:
        reverseMode = ReverseEngineerCommand.ReverseMode.DEFAULT;
    }
    return new ReverseEngineerCommand(files, itemToOverwrite, obfSourceModel.getLocation(), reverseMode);
  }
}
