/*
 * Builds the dynamic Code Generator submenu with one radio item per generator descriptor from the
 * code generation plugin. Each item is bound to the set-code-generator command and carries that
 * generator's id as its radio state parameter. SetCodeGeneratorHandler receives the id when an
 * item is chosen, and its updateElement checks the item whose id matches the model's configured
 * generator.
 */
package com.velmetia.codegen.ui.menus;

import com.velmetia.obf.codegen.CodeGeneratorDescriptor;
import com.velmetia.obf.codegen.CodeGenPlugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
   This class is responsible for providing a dynamic menu contribution for the code generator submenu.
 */
public class CodeGeneratorMenuContribution extends CompoundContributionItem {
	@Override
	/** 
	  This method creates a radio menu item for each available code generator.
	  */
    protected IContributionItem[] getContributionItems()
    {
		List<CodeGeneratorDescriptor> codeGenerators = CodeGenPlugin.getInstance().getCodeGenerators( true );
		// With no generators, an empty array is returned, so the submenu shows no items.
		if ( codeGenerators.isEmpty() ) {
			return new IContributionItem[] {};
		}

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        List<IContributionItem> items = new LinkedList<IContributionItem>();
                   
		for (int i = 0; i < codeGenerators.size(); i++) {

			CodeGeneratorDescriptor codeGenerator = codeGenerators.get(i);
			
			// The radio style makes the items act as one radio group for the command's radio
			// state.
			CommandContributionItemParameter contributionItemParameter = new CommandContributionItemParameter(window,
					null, "com.velmetia.codegen.common.ui.setCodeGeneratorCommand", CommandContributionItem.STYLE_RADIO);

			contributionItemParameter.label = codeGenerator.getLabel();
			
			Map<String, String> parameters = new HashMap<String, String>();
			// The handler stores this id as the model's generator and compares it to the active
			// generator id to decide which item is checked.
			parameters.put(RadioState.PARAMETER_ID, codeGenerator.getId());

			contributionItemParameter.parameters = parameters;
			CommandContributionItem commandContributionItem = new CommandContributionItem(contributionItemParameter);
			items.add(commandContributionItem);
		}

        return items.toArray( new IContributionItem[items.size()] );
    }
	
}
