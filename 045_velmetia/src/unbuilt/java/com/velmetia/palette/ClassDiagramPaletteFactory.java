/*
 * Builds the palette of the class diagram editor by overriding the hooks of
 * AbstractPaletteFactory: one fills a container with creation tools for node elements, the other
 * with connection tools for relationships. Each entry is made from a localized label and short
 * description from Messages, a TypeCreationFactory wrapping one element type, and an icon
 * descriptor looked up by id through the plugin's image registry. Both hooks receive a
 * ToolRegistry. The stereotype creation tool and the extension connection tool are also registered
 * there under string keys, so they can be found by key as well as through the container.
 */
package com.velmetia.palette;

import com.velmetia.obf.creationtools.ClassDiagramCreationTool;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.palettesupport.AbstractPaletteFactory;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.obf.tools.CommonElementTypes;
import com.velmetia.obf.tools.ToolRegistry;

import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Palette entries of the class diagram editor.
 */
public class ClassDiagramPaletteFactory extends AbstractPaletteFactory {
	/**
	 * Fetched once, during class initialization. Static fields are initialized in textual order,
	 * so this is set before the image registry below reads from it.
	 */
	private static final DiagramPlugin	diagramPlugin	= DiagramPlugin.getInstance();

	/**
	 * This registry is also taken once, at class load. It is shared by every icon lookup in this
	 * class, so icons must be registered under their keys before a lookup can find them.
	 */
	private static final ImageRegistry	imageRegistry	= diagramPlugin.getImageRegistry();

	/**
	 * Returns the ImageDescriptor registered in the plugin's imageRegistry for the given id.
	 **/
	private static ImageDescriptor getIconDescriptor(String id) {
		// The palette id is first mapped to a registry key by ImageKeys.getRegistryKey, then
		// looked up. JFace's ImageRegistry.getDescriptor returns null when nothing is stored under
		// a key, so an id that was never registered gives a null descriptor, and that null goes
		// straight into the tool entry. For example,
		// "com.velmetia.diagrams.classdiagram.gef.PaletteClass" is mapped to its key, and whatever
		// descriptor is stored there is returned.
		ImageDescriptor d = imageRegistry.getDescriptor(ImageKeys.getRegistryKey(id));
		return d;
	}

	/**
	 * Adds 15 node creation entries in this order: Class, Interface, Datatype, PrimitiveType,
	 * Enumeration, EnumerationLiteral, Stereotype, Package, Attribute, Operation, Parameter,
	 * Comment, TemplateSignature, TemplateParameter, Component. Each call passes the same icon id
	 * for both icon arguments. Comment takes its type from CommonElementTypes, and all the others
	 * come from ElementTypes.
	 */
	@Override
	protected void addCreationTools(ToolRegistry toolRegistry, PaletteContainer paletteContainer) {

		// Class
		paletteContainer.add(createCreationTool(Messages.Palette_Class_Label,
				Messages.Palette_Class_ShortDesc, new TypeCreationFactory(ElementTypes.CLASS),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteClass"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteClass")));

		// Interface
		paletteContainer.add(createCreationTool(Messages.Palette_Interface_Label,
				Messages.Palette_Interface_ShortDesc, new TypeCreationFactory(ElementTypes.INTERFACE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteInterface"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteInterface")));

		// Datatype
		paletteContainer.add(createCreationTool(Messages.Palette_Datatype_Label,
				Messages.Palette_Datatype_ShortDesc, new TypeCreationFactory(ElementTypes.DATA_TYPE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteDataType"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteDataType")));

		// PrimitiveType
		paletteContainer.add(createCreationTool(Messages.Palette_PrimitiveType_Label,
				Messages.Palette_PrimitiveType_ShortDesc,
				new TypeCreationFactory(ElementTypes.PRIMITIVE_TYPE), getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePrimitiveType"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePrimitiveType")));

		// Enumeration
		paletteContainer.add(createCreationTool(Messages.Palette_Enumeration_Label,
				Messages.Palette_Enumeration_ShortDesc, new TypeCreationFactory(ElementTypes.ENUMERATION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteEnumeration"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteEnumeration")));

		// EnumerationLiteral
		paletteContainer.add(createCreationTool(Messages.Palette_EnumerationLiteral_Label,
				Messages.Palette_EnumerationLiteral_ShortDesc,
				new TypeCreationFactory(ElementTypes.ENUMERATION_LITERAL),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral")));

		// Stereotype, also registered so it can be looked up by its key
		ElementToolEntry tool = createCreationTool(Messages.Palette_Stereotype_Label, Messages.Palette_Stereotype_ShortDesc,
				new TypeCreationFactory(ElementTypes.STEREOTYPE), getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteStereotype"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteStereotype"));
		// The stereotype entry is kept in a variable so that the one object created above is both
		// handed to registerTool and added to the container. Any code that looks this tool up must
		// use exactly the key "toolStereotypeCreation".
		toolRegistry.registerTool("toolStereotypeCreation", tool);
		// The entry is added after it is registered. It still takes its place in the sequence,
		// between EnumerationLiteral and Package.
		paletteContainer.add(tool);

		// Package
		paletteContainer.add(createCreationTool(Messages.Palette_Package_Label, Messages.Palette_Package_ShortDesc,
				new TypeCreationFactory(ElementTypes.PACKAGE), getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackage"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackage")));

		// Attribute
		paletteContainer.add(createCreationTool(Messages.Palette_Attribute_Label, Messages.Palette_Attribute_ShortDesc,
				new TypeCreationFactory(ElementTypes.PROPERTY),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteProperty"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteProperty")));

		// Operation
		paletteContainer.add(createCreationTool(Messages.Palette_Operation_Label, Messages.Palette_Operation_ShortDesc,
				new TypeCreationFactory(ElementTypes.OPERATION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteOperation"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteOperation")));

		// Parameter
		paletteContainer.add(createCreationTool(Messages.Palette_Parameter_Label, Messages.Palette_Paremeter_ShortDesc,
				new TypeCreationFactory(ElementTypes.PARAMETER),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteParameter"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteParameter")));

		// Comment
		paletteContainer.add(createCreationTool(Messages.Palette_Comment_Label, Messages.Palette_Comment_ShortDesc,
				new TypeCreationFactory(CommonElementTypes.COMMENT),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComment"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComment")));

		// TemplateSignature
		paletteContainer.add(createCreationTool(Messages.Palette_TemplateSignature,
				Messages.Palette_TemplateSignature_ShortDesc,
				new TypeCreationFactory(ElementTypes.TEMPLATE_SIGNATURE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateSignature"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateSignature")));
		// TemplateParameter
		paletteContainer
				.add(createCreationTool(Messages.Palette_TemplateParameter, Messages.Palette_TemplateParameter_ShortDesc,
						new TypeCreationFactory(ElementTypes.TEMPLATE_PARAMETER),
						getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateParameter"),
						getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateParameter")));

		// Component
		paletteContainer.add(createCreationTool(Messages.Palette_Component, Messages.Palette_Component_ShortDesc,
				new TypeCreationFactory(ElementTypes.COMPONENT),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComponent"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComponent")));
	}

	/**
	 * Adds 12 connection entries in this order: Association, Reference, Aggregation, Composition,
	 * Generalization, PackageContainment, TemplateBinding, Extension, PackageImport, PackageMerge,
	 * Dependency, Usage. Association uses the PaletteAssociationBi icon id, while Reference uses
	 * PaletteAssociation. PackageContainment uses the PackageProperty id. Dependency and Usage
	 * take their types from CommonElementTypes, and the rest come from ElementTypes.
	 */
	@Override
	protected void addConnectionTools(ToolRegistry toolRegistry, PaletteContainer paletteContainer) {

		// Association (bidirectional)
		paletteContainer.add(createConnectionTool(Messages.Palette_Association_Label,
				Messages.Palette_Association_ShortDesc, new TypeCreationFactory(ElementTypes.ASSOCIATION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi")));

		// Reference
		paletteContainer.add(createConnectionTool(Messages.Palette_Reference_Label, Messages.Palette_Reference_ShortDesc,
				new TypeCreationFactory(ElementTypes.REFERENCE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAssociation"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAssociation")));

		// Aggregation
		paletteContainer.add(createConnectionTool(Messages.Palette_Aggregation_Label, Messages.Palette_Aggregation_ShortDesc,
				new TypeCreationFactory(ElementTypes.AGGREGATION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAggregation"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteAggregation")));

		// Composition
		paletteContainer.add(createConnectionTool(Messages.Palette_Composition_Label, Messages.Palette_Composition_ShortDesc,
				new TypeCreationFactory(ElementTypes.COMPOSITION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComposition"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteComposition")));

		// Generalization
		paletteContainer.add(createConnectionTool(Messages.Palette_Generalization_Label,
				Messages.Palette_Generalization_ShortDesc,
				new TypeCreationFactory(ElementTypes.GENERALIZATION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization")));

		// Package Containment
		paletteContainer.add(createConnectionTool(Messages.Palette_PackageContainment_Label,
				Messages.Palette_PackageContainment_ShortDesc,
				new TypeCreationFactory(ElementTypes.PACKAGE_CONTAINMENT),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PackageProperty"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PackageProperty")));

		// TemplateBinding
		paletteContainer.add(createConnectionTool(Messages.Palette_TemplateBinding_Label,
				Messages.Palette_TemplateBinding_ShortDesc,
				new TypeCreationFactory(ElementTypes.TEMPLATE_BINDING),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateBinding"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteTemplateBinding")));

		// Extension, also registered so it can be looked up by its key
		ConnectionToolEntry eincon = createConnectionTool(Messages.Palette_Extension_Label,
				Messages.Palette_Extension_ShortDesc, new TypeCreationFactory(ElementTypes.EXTENSION),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteExtension"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteExtension"));
		// Works the same way as the stereotype entry: the single extension entry built above is
		// registered under "toolExtensionCreation" before it is added. Code that looks it up must
		// use this exact key.
		toolRegistry.registerTool("toolExtensionCreation", eincon);
		// The entry is appended after TemplateBinding and before PackageImport, so it keeps its
		// place among the connection entries.
		paletteContainer.add(eincon);

		// PackageImport
		paletteContainer.add(createConnectionTool(Messages.Palette_PackageImport_Label,
				Messages.Palette_PackageImport_ShortDesc,
				new TypeCreationFactory(ElementTypes.PACKAGE_IMPORT),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackageImport"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackageImport")));

		// PackageMerge
		paletteContainer.add(createConnectionTool(Messages.Palette_PackageMerge_Label,
				Messages.Palette_PackageMerge_ShortDesc,
				new TypeCreationFactory(ElementTypes.PACKAGE_MERGE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackageMerge"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PalettePackageMerge")));

		// Dependency
		paletteContainer.add(createConnectionTool(Messages.Palette_Dependency_Label, Messages.Palette_Dependency_ShortDesc,
				new TypeCreationFactory(CommonElementTypes.DEPENDENCY),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteDependency"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteDependency")));
		// Usage
		paletteContainer.add(createConnectionTool(Messages.Palette_Usage_Label, Messages.Palette_Usage_ShortDesc,
				new TypeCreationFactory(CommonElementTypes.USAGE),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteUsage"),
				getIconDescriptor("com.velmetia.diagrams.classdiagram.gef.PaletteUsage")));

	}

	/**
	 * Overrides the hook in AbstractPaletteFactory that supplies a Class object. The base class
	 * decides what to do with it.
	 */
	@Override
	protected Class<?> getEditPartClass() {
		// Returns the class literal itself and creates no instance. Changing it changes only which
		// type the base class is given.
		return ClassDiagramCreationTool.class;
	}
}
