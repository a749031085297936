/*
 * Builds the class diagram editor's palette by overriding three PaletteBuilder hooks: one fills a
 * container with node-creation entries, one fills a container with connection entries, and one
 * names ElementCreationTool as the tool class. Each entry pairs a label and short description from
 * Messages with a TypeCreationFactory for an element type, plus an image descriptor from getImage.
 * getImage turns a key into an icon path and reads that path from the plugin's image registry.
 * Entries sit in the container in the order they are added. The stereotype and extension entries
 * are also stored under string keys in the PaletteRootWithEntries passed in.
 */
package com.velmetia.diagrams.classdiagram.editor;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.diagram.ui.PaletteRootWithEntries;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.tools.PaletteBuilder;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.tool.ElementCreationTool;

import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

public class ClassDiagramPaletteFactory extends PaletteBuilder {
    /**
     * Resolved once, when the class is first initialized, and shared by every instance. It is
     * declared before imageRegistry because that field's initializer reads it, and static fields
     * initialize in textual order.
     */
    private static final DiagramPlugin diagramPlugin = DiagramPlugin.getInstance();
    /**
     * Every palette icon comes from this one registry, fetched from the plugin during class
     * initialization. The plugin must therefore be available before this class is first used.
     */
    private static final ImageRegistry imageRegistry = diagramPlugin.getImageRegistry();

    /**
     * Maps a palette key to an icon path through IconPaths, then returns the descriptor registered
     * under that path. JFace's ImageRegistry returns null when nothing is registered under a name.
     * So a key whose path was never registered gives a null image rather than an exception.
     */
    private static ImageDescriptor getImage(String key) {
        String imageName = IconPaths.getIconPath(key);

        return imageRegistry.getDescriptor(imageName);
    }

    /**
     * Adds the node tools. Each call builds a combined entry from a label, a short description, a
     * creation factory and the same image descriptor given twice, then appends it. Moving a call
     * moves that entry's position in the container.
     */
    @Override
    protected void addBoxTools(final PaletteRootWithEntries toolRegistry, final PaletteContainer container) {
        // The icon key is written out twice, once per image argument. Both getImage calls resolve
        // the same path, so both image slots get the same descriptor.
        container.add(createCombinedEntry(
                Messages.Palette_Class_Label,
                Messages.Palette_Class_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.classIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteClass"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteClass")));

        container.add(createCombinedEntry(
                Messages.Palette_Interface_Label,
                Messages.Palette_Interface_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.interfaceIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteInterface"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteInterface")));

        container.add(createCombinedEntry(
                Messages.Palette_Datatype_Label,
                Messages.Palette_Datatype_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.dataTypeIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteDataType"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteDataType")));

        container.add(createCombinedEntry(
                Messages.Palette_PrimitiveType_Label,
                Messages.Palette_PrimitiveType_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.primitiveTypeIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePrimitiveType"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePrimitiveType")));

        container.add(createCombinedEntry(
                Messages.Palette_Enumeration_Label,
                Messages.Palette_Enumeration_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.enumerationIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteEnumeration"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteEnumeration")));

        container.add(createCombinedEntry(
                Messages.Palette_EnumerationLiteral_Label,
                Messages.Palette_EnumerationLiteral_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.enumerationLiteralIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral")));

        // Kept in a local so that the same entry object is both registered by name and added to
        // the container. Calling createCombinedEntry twice would instead give the registry and the
        // container two distinct entries.
        final CombinedToolEntry stereotypeTool = createCombinedEntry(
                Messages.Palette_Stereotype_Label,
                Messages.Palette_Stereotype_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.stereotypeIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteStereotype"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteStereotype"));

        // Stored under the key toolStereotypeCreation before it is appended. Any lookup with that
        // exact string gets this entry, so renaming the key must be matched wherever the string is
        // used.
        toolRegistry.addEntry("toolStereotypeCreation", stereotypeTool);
        container.add(stereotypeTool);

        container.add(createCombinedEntry(
                Messages.Palette_Package_Label,
                Messages.Palette_Package_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.packageIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackage"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackage")));

        // The image key here is PaletteProperty. The key only selects the picture; the element the
        // tool creates comes from ElementTypeIcons.attributeIcon.
        container.add(createCombinedEntry(
                Messages.Palette_Attribute_Label,
                Messages.Palette_Attribute_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.attributeIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteProperty"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteProperty")));

        container.add(createCombinedEntry(
                Messages.Palette_Operation_Label,
                Messages.Palette_Operation_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.operationIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteOperation"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteOperation")));

        container.add(createCombinedEntry(
                Messages.Palette_Parameter_Label,
                Messages.Palette_Paremeter_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.parameterIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteParameter"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteParameter")));

        // Unlike the other node tools, the comment tool takes its element type from
        // ElementKind rather than ElementTypeIcons.
        container.add(createCombinedEntry(
                Messages.Palette_Comment_Label,
                Messages.Palette_Comment_ShortDesc,
                new TypeCreationFactory(ElementKind.COMMENT),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComment"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComment")));

        // This entry and the two after it take their labels from Messages fields without the
        // _Label suffix used by the entries above. Their descriptions still use the _ShortDesc
        // fields.
        container.add(createCombinedEntry(
                Messages.Palette_TemplateSignature,
                Messages.Palette_TemplateSignature_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.templateSignatureIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateSignature"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateSignature")));

        container.add(createCombinedEntry(
                Messages.Palette_TemplateParameter,
                Messages.Palette_TemplateParameter_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.templateParameterIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateParameter"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateParameter")));

        container.add(createCombinedEntry(
                Messages.Palette_Component,
                Messages.Palette_Component_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.componentIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComponent"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComponent")));
    }

    /**
     * Adds the connection tools through createConnectionEntry instead of createCombinedEntry. The
     * five arguments follow the same pattern: label, description, a factory for the connection's
     * element type, and one image descriptor passed twice.
     */
    @Override
    protected void addLineTools(final PaletteRootWithEntries toolRegistry, final PaletteContainer container) {
        // The association tool shows the PaletteAssociationBi image. The reference tool below uses
        // PaletteAssociation, so the two tools have different icons even though their key names
        // are alike.
        container.add(createConnectionEntry(
                Messages.Palette_Association_Label,
                Messages.Palette_Association_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.associationIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi")));

        container.add(createConnectionEntry(
                Messages.Palette_Reference_Label,
                Messages.Palette_Reference_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.referenceIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAssociation"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAssociation")));

        container.add(createConnectionEntry(
                Messages.Palette_Aggregation_Label,
                Messages.Palette_Aggregation_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.aggregationIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAggregation"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteAggregation")));

        container.add(createConnectionEntry(
                Messages.Palette_Composition_Label,
                Messages.Palette_Composition_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.compositionIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComposition"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteComposition")));

        container.add(createConnectionEntry(
                Messages.Palette_Generalization_Label,
                Messages.Palette_Generalization_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.generalizationIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization")));

        // Package containment uses the PackageProperty image key, which lacks the Palette prefix
        // of the other keys. getImage still resolves it through IconPaths in the same way.
        container.add(createConnectionEntry(
                Messages.Palette_PackageContainment_Label,
                Messages.Palette_PackageContainment_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.containmentIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PackageProperty"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PackageProperty")));

        container.add(createConnectionEntry(
                Messages.Palette_TemplateBinding_Label,
                Messages.Palette_TemplateBinding_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.templateBindingIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateBinding"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateBinding")));

        // Like the stereotype entry, this entry is held in a local so that the single instance can
        // be registered by name and also placed in the container.
        final ConnectionToolEntry extensionTool = createConnectionEntry(
                Messages.Palette_Extension_Label,
                Messages.Palette_Extension_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.extensionIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteExtension"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteExtension"));

        // Registered under toolExtensionCreation, the second of the two named entries in this
        // class. The stereotype key is added in addBoxTools and this one in addLineTools, so both
        // keys are present only after both hooks have run.
        toolRegistry.addEntry("toolExtensionCreation", extensionTool);
        container.add(extensionTool);

        container.add(createConnectionEntry(
                Messages.Palette_PackageImport_Label,
                Messages.Palette_PackageImport_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.packageImportIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackageImport"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackageImport")));

        container.add(createConnectionEntry(
                Messages.Palette_PackageMerge_Label,
                Messages.Palette_PackageMerge_ShortDesc,
                new TypeCreationFactory(ElementTypeIcons.packageMergeIcon),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackageMerge"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PalettePackageMerge")));

        // Dependency and usage, like the comment node, take their types from
        // ElementKind. Changing those constants changes what these tools create.
        container.add(createConnectionEntry(
                Messages.Palette_Dependency_Label,
                Messages.Palette_Dependency_ShortDesc,
                new TypeCreationFactory(ElementKind.DEPENDENCY),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteDependency"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteDependency")));

        container.add(createConnectionEntry(
                Messages.Palette_Usage_Label,
                Messages.Palette_Usage_ShortDesc,
                new TypeCreationFactory(ElementKind.USAGE),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteUsage"),
                getImage("com.velmetia.diagrams.classdiagram.gef.PaletteUsage")));
    }

    /**
     * Returns the tool class itself, not an instance. This hook answers ElementCreationTool for
     * every call, whatever the entry.
     */
    @Override
    protected Class<?> getToolClass() {
        return ElementCreationTool.class;
    }
}
