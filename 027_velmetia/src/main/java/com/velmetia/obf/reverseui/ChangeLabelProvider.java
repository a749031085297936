/*
 * Builds the styled tree labels for a ResourceChangeSet. Change-kind nodes show how many resources
 * that set holds for the kind. Resource entries show their name, then their resolved location in
 * qualifier style, and get the template icon from the plugin activator.
 */
package com.velmetia.obf.reverseui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.labelprovider.AbstractStyledLabelProvider;
import com.velmetia.obf.resources.ResourceEntry;

/**
 * Label provider for the template change tree.
 */
public class ChangeLabelProvider extends AbstractStyledLabelProvider {
	/**
	 * Read on every label request, so category counts follow the set's current sizes rather than
	 * the arrays the tree was built from.
	 */
	private final ResourceChangeSet<?> changes;
	public ChangeLabelProvider(ResourceChangeSet<?> changes){
		this.changes = changes;
	}
	@Override
	public StyledString getStyledText(Object element) {
		if(element instanceof ResourceChangeSet.ChangeKind){
			ResourceChangeSet.ChangeKind category = (ResourceChangeSet.ChangeKind) element;
			int count = 0;
			String name = "";
			// Example: three changed resources give "3 Modified templates". A kind the switch does
			// not list keeps count 0 and an empty name.
			switch(category){
				case REMOVED_RESOURCES:  
					count = changes.getRemovedResources().size();
					name = "Deleted";
				break;
				case ADDED_RESOURCES: 
					count = changes.getAddedResources().size();
					name = "Added";
				break;
				case CHANGED_RESOURCES: 
					count = changes.getChangedResources().size();
					name = "Modified";
				break;
			}
			StyledString s = new StyledString();
			s.append(String.valueOf(count));
			s.append(" ");
			s.append(name);
			s.append(" templates");
			return s;
		}
		if(element instanceof ResourceEntry){
			ResourceEntry e = (ResourceEntry) element;
			StyledString s = new StyledString();
			String name = e.getName();
			s.append(name);
			// The location comes from the entry's own registry, looked up by the same name shown
			// in front of it.
			String location = e.getRegistry().resolvePath(name);
			s.append(" " + location, StyledString.QUALIFIER_STYLER);
			return s;
		}
		// Any other element gets no text.
		return null;
	}
	@Override
	public Image getImage(Object element) {
		if(element instanceof ResourceEntry)
			return ReversePlugin.getDefault().getImage(ReversePlugin.TEMPLATE_IMAGE_PATH);
		return super.getImage(element);
	}
}
