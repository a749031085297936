/*
 * Supplies styled text and icons for the tree levels below a StereotypeNode by dispatching on node
 * type: target type groups, template groups, single templates or fragments, and fragment sets.
 * Text pieces are tagged with the qualifier or counter styler so the viewer can render them
 * differently. Icons come from the plug-in's cached bundle images, and a null name means no icon.
 * Any other element, including the StereotypeNode itself, gets null text and no image.
 */
package com.velmetia.obf.template;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

import com.velmetia.obf.plugin.TemplateWorkbenchPlugin;

/**
 * Helper class to create images and display text for the nodes below a
 * {@link StereotypeNode}.
 * <p>
 * Images are loaded from within the icons directory of the plug-in.
 */
public class TemplateLabelProvider extends LabelProvider
        implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    /** 
     * @see org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider#getStyledText(java.lang.Object)
     */
    public StyledString getStyledText(Object element) {
        if (element instanceof TargetTypeNode)
            return targetText((TargetTypeNode)element);
        else if (element instanceof TemplateNode)
            return templateText((TemplateNode)element);
        else if (element instanceof XpandTemplate)
            return fragmentText((XpandTemplate)element);
        else if (element instanceof FragmentSet)
            return fragmentSetText((FragmentSet)element);
        return null;
    }


    /** 
     * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage(Object element) {
        if (element instanceof TargetTypeNode)
            return loadImage(targetImageName((TargetTypeNode)element));
        else if (element instanceof TemplateNode)
            return loadImage(templateImageName((TemplateNode)element));
        else if (element instanceof XpandTemplate)
            return loadImage(fragmentImageName((XpandTemplate)element));
        else if (element instanceof FragmentSet)
            return loadImage(fragmentSetImageName((FragmentSet)element));
        return null;
    }
    
    // private

    private Image loadImage(String name) {
        if (name == null)
            return null;
        // Relies on the plug-in having been started, since the shared instance is set in start and
        // cleared in stop.
        return TemplateWorkbenchPlugin.getSharedInstance().getImage(name);
    }
    
    /** 
     * Generates styled text for a node that identifies a target type and the associated file.
     */
    private StyledString targetText(TargetTypeNode node) {
        StyledString text = new StyledString();
        String targetType = node.getTargetType();
        String fileName = node.getFileName();
        // Text depends on which grouping parts are present: both give "Target type uml::Class in
        // file Entity.xpt", only a file name gives "File Entity.xpt", and with neither the text
        // stays empty.
        if (targetType != null) {
            text.append("Target type ", StyledString.QUALIFIER_STYLER);
            text.append(targetType);
            if (fileName != null) {
                text.append(" in file ", StyledString.QUALIFIER_STYLER);
                text.append(fileName);
            }
        }
        else {
            if (fileName != null) {
                text.append("File ", StyledString.QUALIFIER_STYLER);
                text.append(fileName);
            }
        }
        return text;
    }

    private String targetImageName(TargetTypeNode node) {
        // Checked in this order: without a file name the node is a pure target type group, without
        // a target type a pure file group, otherwise both.
        if (node.getFileName() == null)
            return "Metaclass.png";
        else if (node.getTargetType() == null)
            return "Template.png";
        return "MetaclassTemplate.png";
    }
    
    private StyledString templateText(TemplateNode node) {
        StyledString text = new StyledString();
        text.append("Template ", StyledString.QUALIFIER_STYLER);
        text.append(node.getTemplateName());
        // The count is the number of definitions sharing the signature, giving for example
        // "Template genClass (1 code style)" or "(2 code styles)".
        int count = node.getStyleCount();
        text.append(
                new StringBuilder(" (")
                .append(count)
                .append(count == 1 ? " code style" : " code styles")
                .append(")")
                .toString(),
                StyledString.COUNTER_STYLER);
        return text;
    }
    
    private String templateImageName(TemplateNode node) {
        return "Definition.png";
    }

    private StyledString fragmentText(XpandTemplate node) {
        StyledString text = new StyledString();
        String name = node.getDefinition().getName();
        String marker = "_FRG_";
        int indexOf = 0;
        // A fragment definition "genClass_FRG_header" with style "Base" reads "Fragment header -
        // Base code style"; a plain template with that style reads just "Base code style".
        if ((indexOf = name.indexOf(marker)) > -1) {
            text.append("Fragment ", StyledString.QUALIFIER_STYLER);
            text.append(name.substring(indexOf + marker.length()));
            text.append(        
                    MessageFormat.format(
                            " - {0} code style", 
                            node.getStyleName()), 
                    StyledString.QUALIFIER_STYLER);
        }
        else {
            text.append(
                    MessageFormat.format(
                    "{0} code style", 
                            node.getStyleName()), 
                    StyledString.QUALIFIER_STYLER);
        }
        return text;
    }

    private String fragmentImageName(XpandTemplate node) {
        // Single templates and fragment sets get no icon, which loadImage passes on as a null
        // image.
        return null;
    }
    
    private StyledString fragmentSetText(FragmentSet node) {
        StyledString text = new StyledString();
        int count = node.getFragmentCount();
        // Three fragments of style "Base" give "3 fragments - Base code style", with the count
        // part drawn in the counter style.
        text.append(
                new StringBuilder()
                .append(Integer.toString(count))
                .append(" ")
                .append(count == 1 ? "fragment" : "fragments")
                .toString(), 
                StyledString.COUNTER_STYLER);
        text.append(
                MessageFormat.format(
                        " - {0} code style", 
                        node.getStyleName()), 
                StyledString.QUALIFIER_STYLER);
        return text;
    }
    
    private String fragmentSetImageName(FragmentSet node) {
        return null;
    }

    
}
