package com.velmetia.diagrams.classdiagram.editor;

import com.velmetia.obf.classmodel.AssociationEndModel;
import com.velmetia.obf.classmodel.AssociationModel;
import com.velmetia.obf.classmodel.AttributeModel;
import com.velmetia.obf.classmodel.ClassDiagramModel;
import com.velmetia.obf.classmodel.ClassModel;
import com.velmetia.obf.classmodel.ClassifierCompartmentModel;
import com.velmetia.obf.classmodel.ClassifierSubcompartmentModel;
import com.velmetia.obf.classmodel.ClassifierTemplateParameterModel;
import com.velmetia.obf.classmodel.ComponentModel;
import com.velmetia.obf.classmodel.DataTypeModel;
import com.velmetia.obf.classmodel.DiagramElementModel;
import com.velmetia.obf.classmodel.DiagramNodeModel;
import com.velmetia.obf.classmodel.ExtendedClassifierModel;
import com.velmetia.obf.classmodel.ExtensionModel;
import com.velmetia.obf.classmodel.GeneralizationModel;
import com.velmetia.obf.classmodel.NamedElementModel;
import com.velmetia.obf.classmodel.OperationModel;
import com.velmetia.obf.classmodel.PackageModel;
import com.velmetia.obf.classmodel.ParameterModel;
import com.velmetia.obf.classmodel.QualifiersModel;
import com.velmetia.obf.classmodel.TemplateBindingModel;
import com.velmetia.obf.classmodel.TemplateParameterModel;
import com.velmetia.obf.classmodel.TemplateParameterSubstitutionModel;
import com.velmetia.obf.classmodel.TemplateSignatureModel;
import com.velmetia.obf.diagrammodel.AnchoredElementModel;
import com.velmetia.obf.diagrammodel.ChildModel;
import com.velmetia.obf.diagrammodel.DependencyModel;
import com.velmetia.obf.diagrammodel.DiagramLabelModel;
import com.velmetia.obf.diagrammodel.DiagramLinkModel;
import com.velmetia.obf.diagrammodel.DiagramShapeModel;
import com.velmetia.obf.diagrammodel.DirectedConnectionModel;
import com.velmetia.obf.diagrammodel.UsageConnectionModel;
import com.velmetia.obf.diagramparts.AnchorHostEditPart;
import com.velmetia.obf.diagramparts.AnchoredElementEditPart;
import com.velmetia.obf.diagramparts.ChildEditPart;
import com.velmetia.obf.diagramparts.DiagramLabelEditPart;
import com.velmetia.obf.diagramparts.DiagramLinkEditPart;
import com.velmetia.obf.diagramparts.DiagramShapeEditPart;
import com.velmetia.obf.editor.AbstractEditPartFactory;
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
import com.velmetia.obf.editparts.DirectedConnectionEditPart;
import com.velmetia.obf.editparts.ExtendedClassifierEditPart;
import com.velmetia.obf.editparts.ExtensionEditPart;
import com.velmetia.obf.editparts.GeneralizationEditPart;
import com.velmetia.obf.editparts.NamedElementEditPart;
import com.velmetia.obf.editparts.OperationEditPart;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.obf.editparts.PartitionEditPart;
import com.velmetia.obf.editparts.QualifiersEditPart;
import com.velmetia.obf.editparts.TemplateBindingEditPart;
import com.velmetia.obf.editparts.TemplateParameterEditPart;
import com.velmetia.obf.editparts.TemplateParameterEditPart2;
import com.velmetia.obf.editparts.TemplateParameterSubstitutionEditPart;
import com.velmetia.obf.editparts.TemplateSignatureEditPart;
import com.velmetia.obf.editparts.UsageConnectionEditPart;
import com.velmetia.obf.partition.PartitionLaneModel;
import com.velmetia.obf.partition.PartitionModel;

import org.eclipse.gef.EditPartFactory;

/**
 * Maps the model classes of the class diagram to the edit parts that show them.
 * Some model classes get their edit part only below certain parent edit parts.
 */

public class DiagramEditPartFactory 
	extends AbstractEditPartFactory 
	implements EditPartFactory
{
    /**
     * Each model class is paired with the edit part class that shows it. General types such as
     * DiagramElementModel, NamedElementModel and ChildModel are registered next to their more
     * specific subtypes.
     */
    public DiagramEditPartFactory()
    {
        register( AssociationModel.class, AssociationEditPart.class );
        register( UsageConnectionModel.class, UsageConnectionEditPart.class );
        register( DependencyModel.class, DependencyEditPart.class );
        register( ClassifierCompartmentModel.class, ClassifierCompartmentEditPart.class );
        // ClassifierTemplateParameterModel uses TemplateParameterEditPart2, while
        // TemplateParameterModel further down uses TemplateParameterEditPart. Changing either pair
        // does not carry over to the other.
        register( ClassifierTemplateParameterModel.class, TemplateParameterEditPart2.class );
        register( ClassModel.class, ClassEditPart.class );
		register( DiagramLinkModel.class, DiagramLinkEditPart.class );
		register( DiagramShapeModel.class, DiagramShapeEditPart.class );
		register( DirectedConnectionModel.class, DirectedConnectionEditPart.class );
		register( NamedElementModel.class, NamedElementEditPart.class );
		// Subcompartments use ClassifierCompartmentEditPart2, a different edit part from the
		// ClassifierCompartmentEditPart that compartments get above.
		register( ClassifierSubcompartmentModel.class, ClassifierCompartmentEditPart2.class );
		register( ExtensionModel.class, ExtensionEditPart.class );
		register( GeneralizationModel.class, GeneralizationEditPart.class );
		register( ClassDiagramModel.class, ClassDiagramEditPart.class );
		register( DataTypeModel.class, DataTypeEditPart.class );
        register( ChildModel.class, ChildEditPart.class );
        register( OperationModel.class, OperationEditPart.class );
		register( DiagramNodeModel.class, DiagramNodeEditPart.class );
		register( DiagramElementModel.class, DiagramElementEditPart.class );
		register( PackageModel.class, PackageEditPart.class );
		register( ParameterModel.class, ParameterEditPart.class );
		register( QualifiersModel.class, QualifiersEditPart.class );
		register( AssociationEndModel.class, AssociationEndEditPart.class );
		register( TemplateSignatureModel.class, TemplateSignatureEditPart.class );
		register( TemplateParameterModel.class, TemplateParameterEditPart.class );
		register( TemplateBindingModel.class, TemplateBindingEditPart.class );
		register( TemplateParameterSubstitutionModel.class, TemplateParameterSubstitutionEditPart.class );
		// Partitions and their lanes share one edit part class.
		register( PartitionModel.class, PartitionEditPart.class );
		register( PartitionLaneModel.class, PartitionEditPart.class );
		register( DiagramLabelModel.class, DiagramLabelEditPart.class );
		register( ExtendedClassifierModel.class, ExtendedClassifierEditPart.class );
		register( ComponentModel.class, ComponentEditPart.class );
        
		// These two entries go into registrations directly because each EditPartRegistration also
		// carries an array of parent edit part classes, which register does not take.
		// AnchoredElementModel is tied to AssociationEditPart and AnchorHostEditPart.
		registrations.put( AnchoredElementModel.class,
			new EditPartRegistration( this, AnchoredElementEditPart.class,
				new Class[]{ AssociationEditPart.class, AnchorHostEditPart.class }));
				
		// AttributeModel is tied to QualifiersEditPart and AttributeOwnerEditPart as the parent
		// edit part classes of its AttributeEditPart.
		registrations.put( AttributeModel.class,
			new EditPartRegistration( this, AttributeEditPart.class,
				new Class[]{ QualifiersEditPart.class, AttributeOwnerEditPart.class }));
    }
}
