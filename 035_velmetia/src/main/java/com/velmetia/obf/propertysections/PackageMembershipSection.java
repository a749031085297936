package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.shiftqualifier.MoveElementToNewPackageCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.proposal.PackageNameProposalProvider;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.NameUtils;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Profile;

/**
 * The Package property section for setting parent packages.
 * 
 */
public class PackageMembershipSection extends ContentProposalSection<PackageableElement> {

    /**
     * Shown instead of a package name; typed back unchanged, it causes no move.
     */
    private static final String PLACEHOLDER_TEXT = Messages.PackagePropertySection_0;
        
    /**
     * Initializes me.
     */
    public PackageMembershipSection() {
        super(Messages.PackagePropertySection_1);
    }
    
    /**
     * Provides proposals for package names.
     * 
     */
    @Override
    protected IContentProposalProvider getContentProposalProvider() {
        return new PackageNameProposalProvider(new PackageNameProposalProvider.ElementSource() {

            @Override
            public Collection<? extends Element> getElements() {
                // Returns the live selection list, so proposals follow the current input.
                return PackageMembershipSection.this.elements;
            }});
    }

    private String getOwningPackageName(NamedElement element) {
        Namespace namespace = element.getNamespace();
        // Elements without a namespace report an empty owner name.
        return (namespace != null)? namespace.getQualifiedName() : ""; //$NON-NLS-1$
    }
    
    /**
     * Creates the command for my text.
     * 
     * @param element the element to move
     * @return the move command, or <code>null</code> if there is nothing to do
     */
    protected UmlCommand.UmlCommandArguments createCommand(PackageableElement element) {
        UmlCommand.UmlCommandArguments result = null;
        
        // Leading and trailing blanks are ignored before comparing with the placeholder.
        String newPackageName = text.getText().trim();
        
        if (!PLACEHOLDER_TEXT.equals(newPackageName)) {
            newPackageName = NameUtils.normalizeUmlName(newPackageName);
        
            // Only a normalized name that differs from the current owner's qualified name produces
            // a move; otherwise the result stays null.
            if (!newPackageName.equals(getOwningPackageName(element))) {
                Package model = ClassifierUtil.getRootPackage(element);
                
                // The qualified name is resolved against the element's root package, the model the
                // request works in: the packages below the model, or the model's own name.
                String qualifiedName = NameUtils.stripPackagePrefix(newPackageName, model);
                result = new MoveElementToNewPackageCommand.Parameters(
                        model,
                        qualifiedName,
                        new PackageableElement[]{element});
            }
        }
        
        return result;
    }
    
    @Override
    public void doRefresh() {
        String commonName = getCommonPackageName();
        
        if (commonName != null) {
            text.setText(commonName);
            // Puts the caret after the text.
            text.setSelection(text.getCharCount());
        } else {
            text.setText(PLACEHOLDER_TEXT);
        }
    }

    /**
     * Returns the owner name shared by all elements, or null when they differ or the
     * selection is empty.
     */
    private String getCommonPackageName() {
        String result = null;
        
        for (PackageableElement next : (List<PackageableElement>) (List) elements) {
            if (result == null) {
                result = getOwningPackageName(next);
            } else if (!result.equals(getOwningPackageName(next))) {
                result = null;
                break;
            }
        }
        
        return result;
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        loadElements(selection, PackageableElement.class, Element.class);
        
        boolean enabled = true;
        
        // cannot reparent the model or a profile
        for (Element next : (List<Element>) (List) elements) {
            if ((next instanceof Model) || (next instanceof Profile)) {
                enabled = false;
            }
        }
        
        text.setEnabled(enabled);
    }

    protected UmlCommand.UmlCommandArguments createCommandFor(Object shell) {
        // The argument is the selected element to move.
        return createCommand((PackageableElement) shell);
    }
}
