/*
 * Builds a table from class diagram model classes to the GEF edit part classes that display them.
 * The constructor does all the work. It calls the inherited register for each one-to-one pairing,
 * then puts one parent-dependent mapper straight into the inherited mappers table. No lookup
 * happens here. The class extends EditPartFactory2 and declares GEF's EditPartFactory interface,
 * whose createEditPart(context, model) receives the parent edit part as well as the model object.
 * That is what lets the attribute mapping depend on its parent.
 */
package com.velmetia.diagrams.classdiagram.editor;

import com.velmetia.uml.diagrams.classifier.impl.QualifierImpl;
import com.velmetia.uml.diagrams.classifier.impl.ConnectorImpl;
import com.velmetia.uml.diagrams.classifier.impl.AttributeImpl;
import com.velmetia.uml.diagrams.classifier.impl.InterfaceImpl2;
import com.velmetia.uml.diagrams.classifier.impl.InterfaceImpl;
import com.velmetia.obf.classmodel.ClassifierCompartmentModel;
import com.velmetia.uml.diagrams.classifier.impl.NamespaceImpl;
import com.velmetia.uml.diagrams.classifier.impl.DataTypeImpl;
import com.velmetia.uml.diagrams.classifier.impl.ClassifierLinkImpl;
import com.velmetia.uml.diagrams.classifier.impl.ClassifierPairLinkImpl;
import com.velmetia.uml.diagrams.classifier.impl.ClassifierPackageImpl;
import com.velmetia.uml.diagrams.classifier.impl.ConstraintElementImpl;
import com.velmetia.uml.diagrams.classifier.impl.ComponentImpl;
import com.velmetia.obf.classmodel.DiagramNodeModel;
import com.velmetia.uml.diagrams.classifier.impl.ExtensibleImpl;
import com.velmetia.uml.diagrams.classifier.impl.DiagramImpl;
import com.velmetia.uml.diagrams.classifier.impl.DependencyImpl;
import com.velmetia.uml.diagrams.classifier.impl.ClassifierImpl;
import com.velmetia.uml.diagrams.classifier.impl.OperationImpl2;
import com.velmetia.uml.diagrams.classifier.impl.PackageImpl;
import com.velmetia.uml.diagrams.classifier.impl.ParameterImpl;
import com.velmetia.uml.diagrams.classifier.impl.PackageImpl2;
import com.velmetia.uml.diagrams.classifier.impl.TemplateBindingImpl;
import com.velmetia.uml.diagrams.classifier.impl.ConstrainedElementImpl;
import com.velmetia.uml.diagrams.classifier.impl.TemplateParameterImpl;
import com.velmetia.uml.diagrams.classifier.impl.ConstraintImpl;
import com.velmetia.diagrams.impl.AssociationEndImpl;
import com.velmetia.obf.diagrammodel.ChildModel;
import com.velmetia.diagrams.impl.PortImpl;
import com.velmetia.diagrams.impl.TextLabelImpl;
import com.velmetia.diagrams.impl.EdgeImpl;
import com.velmetia.diagrams.impl.TextElementImpl;
import com.velmetia.diagrams.impl.AttributeOwnerImpl;
import com.velmetia.diagrams.impl.NamedAttributeImpl;
import com.velmetia.diagrams.impl.KeywordImpl;
import com.velmetia.diagrams.impl.Generalization2Impl;
import com.velmetia.diagrams.impl.LifelineImpl;
import com.velmetia.obf.diagramparts.ChildEditPart;
import com.velmetia.diagrams.editparts.NamedEditPart;
import com.velmetia.diagrams.editparts.CommentConnectionEditPart;
import com.velmetia.diagrams.editparts.CommentEditPart;
import com.velmetia.diagrams.editparts.KeywordEditPart;
import com.velmetia.diagrams.editparts.StereotypeApplicationEditPart;
import com.velmetia.diagrams.editor.EditPartFactory2;
import com.velmetia.obf.editparts.AssociationEditPart;
import com.velmetia.obf.editparts.AssociationEndEditPart;
import com.velmetia.obf.editparts.AttributeEditPart;
import com.velmetia.obf.editparts.AttributeOwnerEditPart;
import com.velmetia.obf.editparts.ClassDiagramEditPart;
import com.velmetia.obf.editparts.ClassEditPart;
import com.velmetia.obf.editparts.ClassifierCompartmentEditPart;
import com.velmetia.obf.editparts.ClassifierCompartmentEditPart2;
import com.velmetia.obf.editparts.ComponentEditPart;
import com.velmetia.obf.editparts.DataTypeEditPart;
import com.velmetia.obf.editparts.DependencyEditPart;
import com.velmetia.obf.editparts.DiagramElementEditPart;
import com.velmetia.obf.editparts.DiagramNodeEditPart;
import com.velmetia.obf.editparts.ContainmentConnectionEditPart;
import com.velmetia.obf.editparts.ExtendedClassifierEditPart;
import com.velmetia.obf.editparts.ExtensionEditPart;
import com.velmetia.obf.editparts.GeneralizationEditPart;
import com.velmetia.obf.editparts.NamedElementEditPart;
import com.velmetia.obf.editparts.OperationEditPart;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.obf.editparts.PackageImportEditPart;
import com.velmetia.obf.editparts.PackageMergeEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.obf.editparts.PartitionEditPart;
import com.velmetia.obf.editparts.QualifiersEditPart;
import com.velmetia.obf.editparts.TemplateBindingEditPart;
import com.velmetia.obf.editparts.TemplateParameterEditPart;
import com.velmetia.obf.editparts.ClassifierTemplateParameterEditPart;
import com.velmetia.obf.editparts.TemplateParameterSubstitutionEditPart;
import com.velmetia.obf.editparts.TemplateSignatureEditPart;
import com.velmetia.obf.editparts.UsageConnectionEditPart;
import com.velmetia.obf.io.InkAssociation;
import com.velmetia.obf.io.InkText;

import org.eclipse.gef.EditPartFactory;

/**
 * Maps the model classes of the class diagram to the edit parts that show them.
 * Some model classes get their edit part only below certain parent edit parts.
 */

public class DiagramEditPartFactory 
	extends EditPartFactory2 
	implements EditPartFactory
{
    /**
     * Each register call pairs one model class with one edit part class. The only parent-dependent
     * entry is the attribute entry put into mappers at the end. Several model classes share an
     * edit part class, so changing one of those edit parts changes how every model class mapped to
     * it is shown.
     */
    public DiagramEditPartFactory()
    {
        // The pairings decide the edit part, whatever the names suggest: ConnectorImpl is shown by
        // AssociationEditPart, LifelineImpl by UsageConnectionEditPart and PortImpl by
        // DependencyEditPart. Read the pair here before assuming which edit part a model class
        // gets.
        register( ConnectorImpl.class, AssociationEditPart.class );
        register( LifelineImpl.class, UsageConnectionEditPart.class );
        register( PortImpl.class, DependencyEditPart.class );
        // There are two separate compartment edit parts: this one for ClassifierCompartmentModel,
        // and ClassifierCompartmentEditPart2 for NamespaceImpl further down.
        register( ClassifierCompartmentModel.class, ClassifierCompartmentEditPart.class );
        // A classifier template parameter (037's mapping rules map it onto the Annotation
        // constraint) uses ClassifierTemplateParameterEditPart, while TemplateParameterModel
        // further down uses TemplateParameterEditPart. Changing either pair does not carry over to
        // the other.
        register( DataTypeImpl.class, ClassifierTemplateParameterEditPart.class );
        // InterfaceImpl gets ClassEditPart, while InterfaceImpl2 further down gets
        // ClassDiagramEditPart. The two interface model classes are separate entries and share no
        // edit part.
        register( InterfaceImpl.class, ClassEditPart.class );
		// EdgeImpl and AttributeOwnerImpl on the next line both use CommentConnectionEditPart, so
		// a change to that edit part affects both model kinds.
		register( EdgeImpl.class, CommentConnectionEditPart.class );
		register( AttributeOwnerImpl.class, CommentConnectionEditPart.class );
		register( TextElementImpl.class, CommentEditPart.class );
		register( ClassifierLinkImpl.class, PackageImportEditPart.class );
		register( ClassifierPairLinkImpl.class, PackageMergeEditPart.class );
		register( NamedAttributeImpl.class, StereotypeApplicationEditPart.class );
		register( KeywordImpl.class, KeywordEditPart.class );
		// Generalization2Impl gets the containment connection edit part, whereas
		// GeneralizationEditPart goes to DependencyImpl a few entries down.
		register( Generalization2Impl.class, ContainmentConnectionEditPart.class );
		register( ClassifierImpl.class, NamedElementEditPart.class );
		register( NamespaceImpl.class, ClassifierCompartmentEditPart2.class );
		register( DiagramImpl.class, ExtensionEditPart.class );
		register( DependencyImpl.class, GeneralizationEditPart.class );
		register( InterfaceImpl2.class, ClassDiagramEditPart.class );
		// A data type or primitive type is mapped onto the Stereotype2 node (037's mapping rules).
		register( ConstraintElementImpl.class, DataTypeEditPart.class );
        // ChildModel and ChildEditPart are the only pair here taken from the diagrammodel and
        // diagramparts packages.
        register( ChildModel.class, ChildEditPart.class );
        register( OperationImpl2.class, OperationEditPart.class );
		register( DiagramNodeModel.class, DiagramNodeEditPart.class );
		register( ComponentImpl.class, DiagramElementEditPart.class );
		register( PackageImpl.class, PackageEditPart.class );
		register( ParameterImpl.class, ParameterEditPart.class );
		// PackageImpl2 models get QualifiersEditPart, the parent edit part class that the
		// attribute mapper at the end checks for. An AttributeImpl whose parent edit part was
		// created for a PackageImpl2 therefore becomes an AttributeOwnerEditPart.
		register( PackageImpl2.class, QualifiersEditPart.class );
		// QualifierImpl shares AssociationEndEditPart with the AssociationEndImpl entry further
		// down.
		register( QualifierImpl.class, AssociationEndEditPart.class );
		// The four template entries pair up as follows: ConstraintImpl to the signature,
		// ConstrainedElementImpl to the parameter, TemplateBindingImpl to the binding, and
		// TemplateParameterImpl to the parameter substitution edit part.
		register( ConstraintImpl.class, TemplateSignatureEditPart.class );
		register( ConstrainedElementImpl.class, TemplateParameterEditPart.class );
		register( TemplateBindingImpl.class, TemplateBindingEditPart.class );
		register( TemplateParameterImpl.class, TemplateParameterSubstitutionEditPart.class );
		// Both kinds of ink drawing (handwriting and gesture) share one edit part class.
		register( InkText.class, PartitionEditPart.class );
		register( InkAssociation.class, PartitionEditPart.class );
		register( TextLabelImpl.class, NamedEditPart.class );
		// ExtensibleImpl gets ExtendedClassifierEditPart, which is distinct from
		// ExtensionEditPart, the edit part registered above for DiagramImpl.
		register( ExtensibleImpl.class, ExtendedClassifierEditPart.class );
		// A component is mapped onto the Activity node (037's mapping rules).
		register( ClassifierPackageImpl.class, ComponentEditPart.class );
        
		// A plain association end (AssociationEndImpl), below an association or elsewhere, is
		// shown by the association end edit part, like the class diagram's own ends.
		register( AssociationEndImpl.class, AssociationEndEditPart.class );

		// This entry goes into mappers directly because a PairEditPartMapper carries parent and
		// child edit part classes in pairs, which register does not take.
		// An attribute (AttributeImpl) gets AttributeOwnerEditPart below a QualifiersEditPart,
		// AttributeEditPart elsewhere.
		mappers.put( AttributeImpl.class,
			new PairEditPartMapper( AttributeEditPart.class,
				QualifiersEditPart.class, AttributeOwnerEditPart.class ));
    }
}
