/*
 * Builds and registers the Ecore meta-model for diagram elements: the classes, their attributes
 * and references, inheritance, operation signatures and two enums that EMF code uses to create and
 * reflect on diagram objects. The static init method creates the single package object, looks up
 * three dependent packages, then runs createPackageContents on all four before
 * initializePackageContents on any, because initialization wires references and types that live in
 * the other packages. createPackageContents fills the EClass and EEnum fields and assigns feature
 * IDs; initializePackageContents names, types, links and flags them. The accessors read those
 * fields and index each class's own feature list by creation order, so they return null or fail
 * until creation has run.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.Box;
import com.velmetia.diagrams.Cell;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.Info;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.Lifeline;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.NamedContainer;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.shapes.ShapesPackage;
import com.velmetia.diagrams.util.UtilPackage;
import com.velmetia.obf.io.InkPackageImpl;
import com.velmetia.shapes.impl.ShapesPackageImpl;
import com.velmetia.diagrams.impl2.UtilPackageImpl;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class DiagramsPackageImpl extends EPackageImpl implements DiagramsPackage {
	/**
	 * Like every EClass field below, this stays null until createPackageContents assigns it. After
	 * that it is never replaced, so the accessor that returns it gives the same EClass object for
	 * the life of the package.
	 */
	private EClass bendpointVisualClass = null;

	private EClass borderDecorationContainerClass = null;

	private EClass borderDecorationItemClass = null;

	private EClass diagramEdgeClass = null;

	private EClass diagramItemClass = null;

	private EClass diagramNodeClass = null;

	private EClass diagramClass = null;

	private EClass infoClass = null;

	private EClass modelBaseClass = null;

	private EClass objectBaseClass = null;

	private EClass attributeNameToVisualPropertiesClass = null;

	private EClass relativeBendpointVisualClass = null;

	private EClass connectionVisualClass = null;

	private EClass commentableItemClass = null;

	private EClass commentVisualClass = null;

	private EClass stereotypedItemClass = null;

	private EClass simpleStereotypeVisualClass = null;

	private EClass keywordItemClass = null;

	private EClass keywordVisualClass = null;

	private EClass visibilityItemClass = null;

	private EClass visibilityVisualClass = null;

	private EClass umlDiagramEdgeClass = null;

	private EClass umlDiagramItemClass = null;

	private EClass umlDiagramNodeClass = null;

	private EClass structuralConnectionVisualClass = null;

	private EClass structuralNodeVisualClass = null;

	private EClass dataTypeVisualClass = null;

	private EClass namedElementVisualClass = null;

	private EClass nameVisualClass = null;

	private EClass cardinalityItemClass = null;

	private EClass cardinalityClass = null;

	private EClass connectionLabelClass = null;

	private EClass dependencyVisualClass = null;

	private EClass containmentVisualClass = null;

	private EClass usageVisualClass = null;

	/**
	 * The two enum descriptors are created at the end of createPackageContents. Their literals are
	 * only added near the end of initializePackageContents, so during creation they exist but are
	 * still empty.
	 */
	private EEnum aggregationKindEnum = null;

	private EEnum compartmentKindEnum = null;

	private EClass visualAttributePropertiesClass = null;

	private EClass visualPropertiesClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>.
	 * <p>Use the static factory method {@link #init init()} to obtain the package.
	 * @see #init()
	 */
	private DiagramsPackageImpl() {
		// Passes the namespace URI and the factory singleton to the EMF base class;
		// getDiagramsFactory later casts this same factory back to DiagramsFactory. The
		// constructor is private, so init is the only way code outside this class obtains an
		// instance.
		super(eNS_URI, DiagramsFactory.eINSTANCE);
	}

	/**
	 * Static and never reset. After the first call to init sets it, every later call skips
	 * building and returns whatever the global registry holds under eNS_URI.
	 */
	private static boolean instanceCreated = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static DiagramsPackage init() {
		// A repeat call takes this branch and does no building, so the package is built at most
		// once per class loader even if init is called many times.
		if (instanceCreated) {
			// Uses getEPackage rather than get, so a descriptor stored in the registry would be
			// resolved to its package before the cast.
			return (DiagramsPackage)EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
		}

		// Obtain or create and register package
		DiagramsPackageImpl theDiagramsPackage = (DiagramsPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof DiagramsPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new DiagramsPackageImpl());

		// Set before the dependent packages are touched. If any of them calls back into init while
		// they are being built, the call returns at once instead of starting a second build.
		instanceCreated = true;

		// Obtain or create and register interdependencies
		UtilPackageImpl theUtilPackage = (UtilPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(UtilPackage.eNS_URI) instanceof UtilPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(UtilPackage.eNS_URI) : UtilPackage.eINSTANCE);
		// Same pattern as for the util package: reuse the registered implementation when the
		// registry already holds one of this exact type, otherwise fall back to the interface's
		// eINSTANCE and cast that to the implementation class.
		InkPackageImpl theInkPackage = (InkPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(InkPackage.eNS_URI) instanceof InkPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(InkPackage.eNS_URI) : InkPackage.eINSTANCE);
		// All three dependents are obtained before any contents are built. The create and
		// initialize calls below need every one of the four package objects in hand.
		ShapesPackageImpl theShapesPackage = (ShapesPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(ShapesPackage.eNS_URI) instanceof ShapesPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(ShapesPackage.eNS_URI) : ShapesPackage.eINSTANCE);

		// Create package meta-data objects
		theDiagramsPackage.createPackageContents();
		// Every package creates its classes before any package initializes.
		// initializePackageContents passes in classes owned by the util and ink packages, such as
		// getPointClass, getSizeClass and getCompoundClass, and those must already exist when it
		// runs.
		theUtilPackage.createPackageContents();
		theInkPackage.createPackageContents();
		theShapesPackage.createPackageContents();
		
		// Initialize created meta-data
		theDiagramsPackage.initializePackageContents();
		// Each package's initialize call is guarded by its own isInitialized flag, so a dependent
		// that was already initialized elsewhere simply returns here.
		theUtilPackage.initializePackageContents();
		theInkPackage.initializePackageContents();
		theShapesPackage.initializePackageContents();

		// Freeze the package
		theDiagramsPackage.freeze();

		// Stores the finished, frozen package under eNS_URI, so later lookups through the
		// registry, including the early return at the top of init, find this fully built instance.
		EPackage.Registry.INSTANCE.put(eNS_URI, theDiagramsPackage);
		return theDiagramsPackage;
	}


	@Override
	public EClass getBendpointVisual() {
		return bendpointVisualClass;
	}

	/**
	 * Each feature accessor indexes getEStructuralFeatures, which holds only the features this
	 * class declares, in the order createPackageContents created them. Here the edge reference was
	 * created first for the class, so it sits at index 0, and the four coordinates follow at 1 to
	 * 4.
	 */
	@Override
	public EReference getBendpointVisual_Edge() {
		// The cast is to EReference because this slot was filled by createEReference. If the
		// creation calls were reordered, the casts here would either fail or return the wrong
		// feature.
		return (EReference)bendpointVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getBendpointVisual_SourceX() {
		return (EAttribute)bendpointVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getBendpointVisual_SourceY() {
		return (EAttribute)bendpointVisualClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getBendpointVisual_TargetX() {
		return (EAttribute)bendpointVisualClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getBendpointVisual_TargetY() {
		return (EAttribute)bendpointVisualClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EClass getBorderDecorationContainer() {
		return borderDecorationContainerClass;
	}

	@Override
	public EReference getBorderDecorationContainer_ConnectionLabel() {
		return (EReference)borderDecorationContainerClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getBorderDecorationContainer_Items() {
		return (EReference)borderDecorationContainerClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getBorderDecorationItem() {
		return borderDecorationItemClass;
	}

	@Override
	public EReference getBorderDecorationItem_ParentBorderDecorationContainer() {
		return (EReference)borderDecorationItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getDiagramEdge() {
		return diagramEdgeClass;
	}

	@Override
	public EReference getDiagramEdge_Bendpoints() {
		return (EReference)diagramEdgeClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getDiagramEdge_Diagram() {
		// The diagram reference is the sixth feature created for DiagramEdge: bendpoints,
		// sourceAnchor, targetAnchor, sourceAnchorRef, targetAnchorRef, then diagram. That is why
		// it is read at index 5 and not at index 1, even though its accessor appears second here.
		return (EReference)diagramEdgeClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EAttribute getDiagramEdge_SourceAnchor() {
		return (EAttribute)diagramEdgeClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getDiagramEdge_TargetAnchor() {
		return (EAttribute)diagramEdgeClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getDiagramEdge_SourceAnchorRef() {
		return (EReference)diagramEdgeClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getDiagramEdge_TargetAnchorRef() {
		return (EReference)diagramEdgeClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EClass getDiagramItem() {
		return diagramItemClass;
	}

	@Override
	public EAttribute getDiagramItem_AbstractModelReference() {
		// DiagramItem declares five features of its own, created with IDs 1 to 5. Their local
		// indexes run from 0 to 4, here starting with abstractModelReference.
		return (EAttribute)diagramItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getDiagramItem_ModelElement() {
		return (EReference)diagramItemClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getDiagramItem_VisualAttributeProperties() {
		return (EReference)diagramItemClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getDiagramItem_VisualProperties() {
		return (EReference)diagramItemClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getDiagramItem_DisplayedBy() {
		return (EReference)diagramItemClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EClass getDiagramNode() {
		return diagramNodeClass;
	}

	@Override
	public EReference getDiagramNode_Diagram() {
		return (EReference)diagramNodeClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getDiagram() {
		return diagramClass;
	}

	@Override
	public EReference getDiagram_Edges() {
		return (EReference)diagramClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getDiagram_Name() {
		return (EAttribute)diagramClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getDiagram_Nodes() {
		return (EReference)diagramClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getDiagram_RequiredModelsLocators() {
		return (EReference)diagramClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getInfo() {
		return infoClass;
	}

	@Override
	public EAttribute getInfo_Message() {
		return (EAttribute)infoClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getModelBase() {
		return modelBaseClass;
	}

	@Override
	public EClass getObjectBase() {
		// ModelBase and ObjectBase declare no structural features, so only their EClass accessors
		// exist.
		return objectBaseClass;
	}

	@Override
	public EClass getAttributeNameToVisualProperties() {
		return attributeNameToVisualPropertiesClass;
	}

	@Override
	public EAttribute getAttributeNameToVisualProperties_Key() {
		// The key and value accessors are the two features a map-entry class needs. key is an
		// EString and is declared as required, with lower bound 1, in initializePackageContents.
		return (EAttribute)attributeNameToVisualPropertiesClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getAttributeNameToVisualProperties_Value() {
		return (EReference)attributeNameToVisualPropertiesClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getAttributeNameToVisualProperties_AttributeOwner() {
		return (EReference)attributeNameToVisualPropertiesClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getRelativeBendpointVisual() {
		return relativeBendpointVisualClass;
	}

	@Override
	public EClass getConnectionVisual() {
		return connectionVisualClass;
	}

	@Override
	public EReference getConnectionVisual_TargetItem() {
		return (EReference)connectionVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getConnectionVisual_SourceItem() {
		return (EReference)connectionVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getCommentableItem() {
		return commentableItemClass;
	}

	@Override
	public EReference getCommentableItem_Comments() {
		return (EReference)commentableItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getCommentableItem_TargetConnectionVisual() {
		return (EReference)commentableItemClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getCommentVisual() {
		return commentVisualClass;
	}

	@Override
	public EReference getCommentVisual_SourceConnectionVisual() {
		return (EReference)commentVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getCommentVisual_Text() {
		return (EAttribute)commentVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getCommentVisual_Item() {
		return (EReference)commentVisualClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getStereotypedItem() {
		return stereotypedItemClass;
	}

	@Override
	public EReference getStereotypedItem_Stereotypes() {
		return (EReference)stereotypedItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getSimpleStereotypeVisual() {
		return simpleStereotypeVisualClass;
	}

	@Override
	public EAttribute getSimpleStereotypeVisual_Name() {
		return (EAttribute)simpleStereotypeVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getSimpleStereotypeVisual_Item() {
		return (EReference)simpleStereotypeVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getKeywordItem() {
		return keywordItemClass;
	}

	@Override
	public EReference getKeywordItem_Keywords() {
		return (EReference)keywordItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getKeywordVisual() {
		return keywordVisualClass;
	}

	@Override
	public EAttribute getKeywordVisual_Keyword() {
		return (EAttribute)keywordVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getKeywordVisual_DiagramItem() {
		return (EReference)keywordVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getVisibilityItem() {
		return visibilityItemClass;
	}

	@Override
	public EReference getVisibilityItem_Visibility() {
		return (EReference)visibilityItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getVisibilityVisual() {
		return visibilityVisualClass;
	}

	@Override
	public EAttribute getVisibilityVisual_Label() {
		return (EAttribute)visibilityVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getVisibilityVisual_Item() {
		return (EReference)visibilityVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getUMLDiagramEdge() {
		return umlDiagramEdgeClass;
	}

	@Override
	public EClass getUMLDiagramItem() {
		return umlDiagramItemClass;
	}

	@Override
	public EReference getUMLDiagramItem_Supplying() {
		return (EReference)umlDiagramItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getUMLDiagramItem_Using() {
		return (EReference)umlDiagramItemClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getUMLDiagramNode() {
		return umlDiagramNodeClass;
	}

	@Override
	public EReference getUMLDiagramNode_Containment() {
		return (EReference)umlDiagramNodeClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getUMLDiagramNode_Containments() {
		return (EReference)umlDiagramNodeClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getStructuralConnectionVisual() {
		return structuralConnectionVisualClass;
	}

	@Override
	public EReference getStructuralConnectionVisual_TargetNode() {
		return (EReference)structuralConnectionVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getStructuralConnectionVisual_SourceNode() {
		return (EReference)structuralConnectionVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getStructuralConnectionVisual_ConnectionSourceLabel() {
		return (EReference)structuralConnectionVisualClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getStructuralConnectionVisual_ConnectionTargetLabel() {
		return (EReference)structuralConnectionVisualClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getStructuralNodeVisual() {
		return structuralNodeVisualClass;
	}

	@Override
	public EReference getStructuralNodeVisual_ConnectionsIn() {
		return (EReference)structuralNodeVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getStructuralNodeVisual_ConnectionsOut() {
		return (EReference)structuralNodeVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getDataTypeVisual() {
		return dataTypeVisualClass;
	}

	@Override
	public EAttribute getDataTypeVisual_Name() {
		return (EAttribute)dataTypeVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getNamedElementVisual() {
		return namedElementVisualClass;
	}

	@Override
	public EAttribute getNamedElementVisual_Name() {
		return (EAttribute)namedElementVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getNamedElementVisual_NameVisual() {
		return (EReference)namedElementVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getNameVisual() {
		return nameVisualClass;
	}

	@Override
	public EAttribute getNameVisual_Text() {
		return (EAttribute)nameVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getNameVisual_NamedElement() {
		return (EReference)nameVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getCardinalityItem() {
		return cardinalityItemClass;
	}

	@Override
	public EReference getCardinalityItem_Cardinality() {
		return (EReference)cardinalityItemClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getCardinality() {
		return cardinalityClass;
	}

	@Override
	public EAttribute getCardinality_Label() {
		return (EAttribute)cardinalityClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getCardinality_Max() {
		return (EAttribute)cardinalityClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getCardinality_Min() {
		return (EAttribute)cardinalityClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getConnectionLabel() {
		return connectionLabelClass;
	}

	@Override
	public EAttribute getConnectionLabel_AggregationKind() {
		return (EAttribute)connectionLabelClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getConnectionLabel_Derived() {
		return (EAttribute)connectionLabelClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getConnectionLabel_Name() {
		return (EAttribute)connectionLabelClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getConnectionLabel_Navigable() {
		return (EAttribute)connectionLabelClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getConnectionLabel_ConnectionRevSource() {
		return (EReference)connectionLabelClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getConnectionLabel_ConnectionRevTarget() {
		return (EReference)connectionLabelClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getConnectionLabel_BorderDecorationContainer() {
		return (EReference)connectionLabelClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EClass getDependencyVisual() {
		return dependencyVisualClass;
	}

	@Override
	public EReference getDependencyVisual_Client() {
		return (EReference)dependencyVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getDependencyVisual_Supplier() {
		return (EReference)dependencyVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getContainmentVisual() {
		return containmentVisualClass;
	}

	@Override
	public EReference getContainmentVisual_EnclosingItem() {
		return (EReference)containmentVisualClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getContainmentVisual_ContainedItem() {
		return (EReference)containmentVisualClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getUsageVisual() {
		return usageVisualClass;
	}

	@Override
	public EEnum getAggregationKind() {
		return aggregationKindEnum;
	}

	@Override
	public EEnum getCompartmentKind() {
		return compartmentKindEnum;
	}

	@Override
	public EClass getVisualAttributeProperties() {
		return visualAttributePropertiesClass;
	}

	@Override
	public EClass getVisualProperties() {
		return visualPropertiesClass;
	}

	@Override
	public EAttribute getVisualProperties_BackgroundColor() {
		// The VisualProperties indexes follow creation order, not the order of the accessors. The
		// four color attributes were created last: color at 16, backgroundColor at 17, lineColor
		// at 18 and gradientToColor at 19.
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(17);
	}

	@Override
	public EAttribute getVisualProperties_Bold() {
		// bold is the first feature created for VisualProperties, and its supertype ObjectBase
		// contributes no features, so both its feature ID and its local index are 0.
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getVisualProperties_Collapsed() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getVisualProperties_Color() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(16);
	}

	@Override
	public EAttribute getVisualProperties_FontFace() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getVisualProperties_FontSize() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getVisualProperties_Italic() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EAttribute getVisualProperties_LineColor() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(18);
	}

	@Override
	public EAttribute getVisualProperties_GradientToColor() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(19);
	}

	@Override
	public EAttribute getVisualProperties_LineStyle() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EAttribute getVisualProperties_LineWidth() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getVisualProperties_Owner() {
		// owner sits at index 7 because it follows the seven attributes bold through lineWidth in
		// creation order.
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EReference getVisualProperties_PositionRef() {
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(8);
	}

	@Override
	public EReference getVisualProperties_SizeRef() {
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(9);
	}

	@Override
	public EAttribute getVisualProperties_Position() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(10);
	}

	@Override
	public EAttribute getVisualProperties_Size() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(11);
	}

	@Override
	public EAttribute getVisualProperties_Visible() {
		return (EAttribute)visualPropertiesClass.getEStructuralFeatures().get(12);
	}

	@Override
	public EReference getVisualProperties_ColorRef() {
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(13);
	}

	@Override
	public EReference getVisualProperties_BackgroundColorRef() {
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(14);
	}

	@Override
	public EReference getVisualProperties_LineColorRef() {
		return (EReference)visualPropertiesClass.getEStructuralFeatures().get(15);
	}

	@Override
	public DiagramsFactory getDiagramsFactory() {
		// The factory was passed to the base constructor, so this cast assumes that the stored
		// factory instance is still that DiagramsFactory.
		return (DiagramsFactory)getEFactoryInstance();
	}

	/**
	 * Instance flag that makes createPackageContents run only once. init calls it on every package
	 * it touches, including ones that may already have been built.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// A second call returns here, so the EClass fields keep the objects created on the first
		// call.
		if (isCreated) {
			return;
		}
		isCreated = true;

		// Create classes and their features (class IDs and feature IDs)
		attributeNameToVisualPropertiesClass = createEClass(0);
		// The second argument is a feature ID counted across the whole class, including inherited
		// features. This map-entry class has no supertypes, so its three features are numbered 0,
		// 1 and 2.
		createEAttribute(attributeNameToVisualPropertiesClass, 0);
		createEReference(attributeNameToVisualPropertiesClass, 1);
		createEReference(attributeNameToVisualPropertiesClass, 2);

		// BendpointVisual inherits from DiagramItem, and DiagramItem ends with feature ID 5: ID 0
		// is the single feature inherited from EModelElement through ModelBase, and IDs 1 to 5 are
		// its own. So BendpointVisual's own five features take IDs 6 to 10.
		bendpointVisualClass = createEClass(1);
		createEReference(bendpointVisualClass, 6);
		createEAttribute(bendpointVisualClass, 7);
		createEAttribute(bendpointVisualClass, 8);
		createEAttribute(bendpointVisualClass, 9);
		createEAttribute(bendpointVisualClass, 10);

		// 16 follows from inheritance: UMLDiagramNode ends at ID 15, and this class extends it.
		// The two references therefore take 16 and 17.
		borderDecorationContainerClass = createEClass(2);
		createEReference(borderDecorationContainerClass, 16);
		createEReference(borderDecorationContainerClass, 17);

		// Extends DiagramItem, which ends at ID 5, so its only reference takes ID 6. The same
		// reasoning gives ID 6 to KeywordItem, StereotypedItem, VisibilityItem and DiagramNode.
		borderDecorationItemClass = createEClass(3);
		createEReference(borderDecorationItemClass, 6);

		// Cardinality extends UMLDiagramItem, which ends at ID 12, so label, max and min take 13,
		// 14 and 15.
		cardinalityClass = createEClass(4);
		createEAttribute(cardinalityClass, 13);
		createEAttribute(cardinalityClass, 14);
		createEAttribute(cardinalityClass, 15);

		cardinalityItemClass = createEClass(5);
		createEReference(cardinalityItemClass, 13);

		// Extends DiagramItem (IDs 0 to 5), so comments gets 6 and targetConnectionVisual gets 7.
		// Diagram below extends this class and therefore starts at 8.
		commentableItemClass = createEClass(6);
		createEReference(commentableItemClass, 6);
		createEReference(commentableItemClass, 7);

		// CommentVisual extends DiagramNode, which adds one reference (ID 6) to DiagramItem's six
		// features. Its own features therefore run from 7 to 9, as they do for Info and
		// NameVisual.
		commentVisualClass = createEClass(7);
		createEReference(commentVisualClass, 7);
		createEAttribute(commentVisualClass, 8);
		createEReference(commentVisualClass, 9);

		// ConnectionLabel extends CardinalityItem, whose single reference holds ID 13, so its
		// seven features run from 14 to 20: four attributes first, then three references.
		connectionLabelClass = createEClass(8);
		createEAttribute(connectionLabelClass, 14);
		createEAttribute(connectionLabelClass, 15);
		createEAttribute(connectionLabelClass, 16);
		createEAttribute(connectionLabelClass, 17);
		createEReference(connectionLabelClass, 18);
		createEReference(connectionLabelClass, 19);
		createEReference(connectionLabelClass, 20);

		// ConnectionVisual extends DiagramEdge, which ends at ID 11, so targetItem is 12 and
		// sourceItem is 13.
		connectionVisualClass = createEClass(9);
		createEReference(connectionVisualClass, 12);
		createEReference(connectionVisualClass, 13);

		// UMLDiagramEdge declares nothing of its own but inherits IDs 0 to 18: the twelve
		// DiagramEdge features, plus seven more that only UMLDiagramItem brings (comments,
		// targetConnectionVisual, keywords, stereotypes, visibility, supplying, using). So this
		// class starts at 19.
		containmentVisualClass = createEClass(10);
		createEReference(containmentVisualClass, 19);
		createEReference(containmentVisualClass, 20);

		dataTypeVisualClass = createEClass(11);
		createEAttribute(dataTypeVisualClass, 16);

		// DependencyVisual has a second supertype, NamedElementVisual, whose name and nameVisual
		// add IDs 19 and 20 after UMLDiagramEdge's 0 to 18. Client and supplier therefore take 21
		// and 22; StructuralConnectionVisual follows the same path to 21 through 24.
		dependencyVisualClass = createEClass(12);
		createEReference(dependencyVisualClass, 21);
		createEReference(dependencyVisualClass, 22);

		diagramClass = createEClass(DIAGRAM);
		// The numbered IDs 8, 10 and 11 surround the name attribute, which uses the DIAGRAM__NAME
		// constant instead of a literal ID.
		createEReference(diagramClass, 8);
		createEAttribute(diagramClass, DIAGRAM__NAME);
		createEReference(diagramClass, 10);
		createEReference(diagramClass, 11);

		// DiagramEdge extends DiagramItem, so its six features are numbered 6 to 11, in the same
		// order the accessors index them, 0 to 5.
		diagramEdgeClass = createEClass(14);
		createEReference(diagramEdgeClass, 6);
		createEAttribute(diagramEdgeClass, 7);
		createEAttribute(diagramEdgeClass, 8);
		createEReference(diagramEdgeClass, 9);
		createEReference(diagramEdgeClass, 10);
		createEReference(diagramEdgeClass, 11);

		diagramItemClass = createEClass(15);
		// Numbering starts at 1, not 0, because ModelBase's supertype EModelElement already
		// supplies feature 0, which DiagramItem inherits.
		createEAttribute(diagramItemClass, 1);
		createEReference(diagramItemClass, 2);
		createEReference(diagramItemClass, 3);
		createEReference(diagramItemClass, 4);
		createEReference(diagramItemClass, 5);

		diagramNodeClass = createEClass(16);
		createEReference(diagramNodeClass, 6);

		infoClass = createEClass(INFO);
		createEAttribute(infoClass, 7);

		keywordItemClass = createEClass(18);
		createEReference(keywordItemClass, 6);

		keywordVisualClass = createEClass(19);
		createEAttribute(keywordVisualClass, 13);
		createEReference(keywordVisualClass, 14);

		// No create calls follow. ModelBase only combines its two supertypes, which are attached
		// in initializePackageContents.
		modelBaseClass = createEClass(20);

		namedElementVisualClass = createEClass(21);
		createEAttribute(namedElementVisualClass, 6);
		createEReference(namedElementVisualClass, 7);

		nameVisualClass = createEClass(22);
		createEAttribute(nameVisualClass, 7);
		createEReference(nameVisualClass, 8);

		objectBaseClass = createEClass(23);

		relativeBendpointVisualClass = createEClass(24);

		simpleStereotypeVisualClass = createEClass(25);
		createEAttribute(simpleStereotypeVisualClass, 13);
		createEReference(simpleStereotypeVisualClass, 14);

		stereotypedItemClass = createEClass(26);
		createEReference(stereotypedItemClass, 6);

		structuralConnectionVisualClass = createEClass(27);
		createEReference(structuralConnectionVisualClass, 21);
		createEReference(structuralConnectionVisualClass, 22);
		createEReference(structuralConnectionVisualClass, 23);
		createEReference(structuralConnectionVisualClass, 24);

		structuralNodeVisualClass = createEClass(28);
		createEReference(structuralNodeVisualClass, 17);
		createEReference(structuralNodeVisualClass, 18);

		umlDiagramEdgeClass = createEClass(29);

		// UMLDiagramItem has four supertypes. CommentableItem brings IDs 0 to 7, then KeywordItem,
		// StereotypedItem and VisibilityItem each add the one feature not already counted (8, 9
		// and 10). So supplying and using take 11 and 12.
		umlDiagramItemClass = createEClass(30);
		createEReference(umlDiagramItemClass, 11);
		createEReference(umlDiagramItemClass, 12);

		// UMLDiagramItem brings IDs 0 to 12, and the second supertype, DiagramNode, adds only its
		// diagram reference as 13. So containment and containments take 14 and 15.
		umlDiagramNodeClass = createEClass(31);
		createEReference(umlDiagramNodeClass, 14);
		createEReference(umlDiagramNodeClass, 15);

		usageVisualClass = createEClass(32);

		visibilityItemClass = createEClass(33);
		createEReference(visibilityItemClass, 6);

		visibilityVisualClass = createEClass(34);
		createEAttribute(visibilityVisualClass, 13);
		createEReference(visibilityVisualClass, 14);

		visualAttributePropertiesClass = createEClass(35);

		// ObjectBase, the only supertype, declares no features, so the twenty features are
		// numbered 0 to 19. Their order here is the order the VisualProperties accessors index.
		visualPropertiesClass = createEClass(36);
		createEAttribute(visualPropertiesClass, 0);
		createEAttribute(visualPropertiesClass, 1);
		createEAttribute(visualPropertiesClass, 2);
		createEAttribute(visualPropertiesClass, 3);
		createEAttribute(visualPropertiesClass, 4);
		createEAttribute(visualPropertiesClass, 5);
		createEAttribute(visualPropertiesClass, 6);
		createEReference(visualPropertiesClass, 7);
		createEReference(visualPropertiesClass, 8);
		createEReference(visualPropertiesClass, 9);
		createEAttribute(visualPropertiesClass, 10);
		createEAttribute(visualPropertiesClass, 11);
		createEAttribute(visualPropertiesClass, 12);
		createEReference(visualPropertiesClass, 13);
		createEReference(visualPropertiesClass, 14);
		createEReference(visualPropertiesClass, 15);
		createEAttribute(visualPropertiesClass, 16);
		createEAttribute(visualPropertiesClass, 17);
		createEAttribute(visualPropertiesClass, 18);
		createEAttribute(visualPropertiesClass, 19);


		// Create enums
		aggregationKindEnum = createEEnum(AGGREGATION_KIND);
		// Both enums are created without literals. The literals are added near the end of
		// initializePackageContents.
		compartmentKindEnum = createEEnum(COMPARTMENT_KIND);
	}

	/**
	 * Instance flag that makes initializePackageContents run once, just as isCreated does for
	 * creation.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// A repeat call returns here, so supertypes, subpackages and literals are never added
		// twice.
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		// Initialize package
		setName("diagrams");
		// The prefix and the namespace URI identify this package's content when it is serialized;
		// eNS_URI is also the key under which init registers the package.
		setNsPrefix("com.velmetia.diagrams");
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		UtilPackage theUtilPackage = (UtilPackage)EPackage.Registry.INSTANCE.getEPackage(UtilPackage.eNS_URI);
		// These lookups cast the registry entries directly, so they depend on init having put
		// every dependent package in the registry before this method runs.
		InkPackage theInkPackage = (InkPackage)EPackage.Registry.INSTANCE.getEPackage(InkPackage.eNS_URI);
		ShapesPackage theShapesPackage = (ShapesPackage)EPackage.Registry.INSTANCE.getEPackage(ShapesPackage.eNS_URI);

		// Add subpackages
		getESubpackages().add(theUtilPackage);
		// The three dependent packages become subpackages of this one, so navigating from this
		// package reaches their classifiers as well.
		getESubpackages().add(theInkPackage);
		getESubpackages().add(theShapesPackage);

		// Add supertypes to classes
		bendpointVisualClass.getESuperTypes().add(this.getDiagramItem());
		// The order of supertypes decides how inherited features are numbered, and the IDs passed
		// in createPackageContents already assume this order. Changing or inserting a supertype
		// shifts the IDs of every class below it.
		borderDecorationContainerClass.getESuperTypes().add(this.getUMLDiagramNode());
		borderDecorationItemClass.getESuperTypes().add(this.getDiagramItem());
		cardinalityClass.getESuperTypes().add(this.getUMLDiagramItem());
		cardinalityItemClass.getESuperTypes().add(this.getUMLDiagramItem());
		commentableItemClass.getESuperTypes().add(this.getDiagramItem());
		commentVisualClass.getESuperTypes().add(this.getDiagramNode());
		connectionLabelClass.getESuperTypes().add(this.getCardinalityItem());
		connectionVisualClass.getESuperTypes().add(this.getDiagramEdge());
		containmentVisualClass.getESuperTypes().add(this.getUMLDiagramEdge());
		dataTypeVisualClass.getESuperTypes().add(this.getUMLDiagramNode());
		dependencyVisualClass.getESuperTypes().add(this.getUMLDiagramEdge());
		// DependencyVisual has two supertypes. Its inherited features come from UMLDiagramEdge
		// first, then the name and nameVisual features of NamedElementVisual.
		dependencyVisualClass.getESuperTypes().add(this.getNamedElementVisual());
		diagramClass.getESuperTypes().add(this.getCommentableItem());
		diagramEdgeClass.getESuperTypes().add(this.getDiagramItem());
		diagramItemClass.getESuperTypes().add(this.getModelBase());
		diagramNodeClass.getESuperTypes().add(this.getDiagramItem());
		infoClass.getESuperTypes().add(this.getDiagramNode());
		keywordItemClass.getESuperTypes().add(this.getDiagramItem());
		keywordVisualClass.getESuperTypes().add(this.getUMLDiagramItem());
		// ModelBase is the root of the DiagramItem hierarchy. Listing EModelElement first gives
		// every diagram item the Ecore annotation feature at ID 0, then the ObjectBase operations.
		modelBaseClass.getESuperTypes().add(ecorePackage.getEModelElement());
		modelBaseClass.getESuperTypes().add(this.getObjectBase());
		namedElementVisualClass.getESuperTypes().add(this.getDiagramItem());
		nameVisualClass.getESuperTypes().add(this.getDiagramNode());
		relativeBendpointVisualClass.getESuperTypes().add(this.getBendpointVisual());
		simpleStereotypeVisualClass.getESuperTypes().add(this.getUMLDiagramItem());
		stereotypedItemClass.getESuperTypes().add(this.getDiagramItem());
		structuralConnectionVisualClass.getESuperTypes().add(this.getUMLDiagramEdge());
		structuralConnectionVisualClass.getESuperTypes().add(this.getNamedElementVisual());
		structuralNodeVisualClass.getESuperTypes().add(this.getDataTypeVisual());
		umlDiagramEdgeClass.getESuperTypes().add(this.getDiagramEdge());
		// UMLDiagramEdge combines the edge geometry of DiagramEdge with the comment, keyword,
		// stereotype, visibility and dependency features that UMLDiagramItem collects.
		umlDiagramEdgeClass.getESuperTypes().add(this.getUMLDiagramItem());
		umlDiagramItemClass.getESuperTypes().add(this.getCommentableItem());
		// These four supertypes are what let UMLDiagramItem inherit comments, keywords,
		// stereotypes and visibility from separate abstract classes.
		umlDiagramItemClass.getESuperTypes().add(this.getKeywordItem());
		umlDiagramItemClass.getESuperTypes().add(this.getStereotypedItem());
		umlDiagramItemClass.getESuperTypes().add(this.getVisibilityItem());
		umlDiagramNodeClass.getESuperTypes().add(this.getUMLDiagramItem());
		umlDiagramNodeClass.getESuperTypes().add(this.getDiagramNode());
		usageVisualClass.getESuperTypes().add(this.getDependencyVisual());
		visibilityItemClass.getESuperTypes().add(this.getDiagramItem());
		visibilityVisualClass.getESuperTypes().add(this.getUMLDiagramItem());
		visualAttributePropertiesClass.getESuperTypes().add(this.getVisualProperties());
		// VisualProperties extends ObjectBase only, not DiagramItem, so a style object has the
		// removeYou operation but no model or diagram features.
		visualPropertiesClass.getESuperTypes().add(this.getObjectBase());

		// Initialize classes and features; add operations and parameters
		initEClass(attributeNameToVisualPropertiesClass, Map.Entry.class, "AttributeNameToVisualProperties", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		// Using Map.Entry as the instance class, with features named key and value, turns this
		// class into a map entry. A reference typed by it, such as DiagramItem's
		// visualAttributeProperties, then holds a map from attribute name to properties. The key
		// has lower bound 1, so each entry must have one.
		initEAttribute(getAttributeNameToVisualProperties_Key(), ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The value is composite, so each entry owns its VisualAttributeProperties object.
		// Removing the entry also removes that object from the model.
		initEReference(getAttributeNameToVisualProperties_Value(), this.getVisualAttributeProperties(), null, "value", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Paired with DiagramItem's visualAttributeProperties, so an entry added to that item's
		// map reports the item as its attributeOwner.
		initEReference(getAttributeNameToVisualProperties_AttributeOwner(), this.getDiagramItem(), this.getDiagramItem_VisualAttributeProperties(), "attributeOwner", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// The interface class passed to each initEClass call is the Java type that instances of
		// this EClass implement. The name string is the model name that reflection and
		// serialization use.
		initEClass(bendpointVisualClass, EdgeGeometry.class, "BendpointVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Opposite of DiagramEdge.bendpoints, which is composite. Adding a bendpoint to an edge's
		// list sets this reference to that edge, and setting it moves the bendpoint into that
		// edge's list.
		initEReference(getBendpointVisual_Edge(), this.getDiagramEdge(), this.getDiagramEdge_Bendpoints(), "edge", null, 0, 1, EdgeGeometry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The four coordinates are primitive EInt values. An unset coordinate reads as 0, never
		// null.
		initEAttribute(getBendpointVisual_SourceX(), ecorePackage.getEInt(), "sourceX", null, 0, 1, EdgeGeometry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBendpointVisual_SourceY(), ecorePackage.getEInt(), "sourceY", null, 0, 1, EdgeGeometry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBendpointVisual_TargetX(), ecorePackage.getEInt(), "targetX", null, 0, 1, EdgeGeometry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBendpointVisual_TargetY(), ecorePackage.getEInt(), "targetY", null, 0, 1, EdgeGeometry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(borderDecorationContainerClass, ClassDiagram.class, "BorderDecorationContainer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Transient, volatile, not changeable and derived: nothing is stored or saved for this
		// reference. Its value must be computed by the implementation class, and it cannot be set
		// through the generic setter.
		initEReference(getBorderDecorationContainer_ConnectionLabel(), this.getConnectionLabel(), this.getConnectionLabel_BorderDecorationContainer(), "connectionLabel", null, 0, 1, ClassDiagram.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		// Upper bound -1 means the list is unbounded. Like the other derived references here, it
		// is also annotated as a union by addUnionAnnotations.
		initEReference(getBorderDecorationContainer_Items(), this.getBorderDecorationItem(), this.getBorderDecorationItem_ParentBorderDecorationContainer(), "items", null, 0, -1, ClassDiagram.class, IS_DERIVED, IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);

		initEClass(borderDecorationItemClass, DiagramContainer.class, "BorderDecorationItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Derived from the other side of BorderDecorationContainer.items, so it is computed rather
		// than stored and cannot be changed directly.
		initEReference(getBorderDecorationItem_ParentBorderDecorationContainer(), this.getBorderDecorationContainer(), this.getBorderDecorationContainer_Items(), "parentBorderDecorationContainer", null, 0, 1, DiagramContainer.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);

		initEClass(cardinalityClass, RangeLabel.class, "Cardinality", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCardinality_Label(), ecorePackage.getEString(), "label", null, 0, 1, RangeLabel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// max and min are primitive ints, so a cardinality with no values set reads as 0 to 0. Any
		// encoding of an unbounded max is left to the code that uses RangeLabel.
		initEAttribute(getCardinality_Max(), ecorePackage.getEInt(), "max", null, 0, 1, RangeLabel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCardinality_Min(), ecorePackage.getEInt(), "min", null, 0, 1, RangeLabel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cardinalityItemClass, RangeElement.class, "CardinalityItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Composite with no opposite: the item owns its Cardinality, but the Cardinality has no
		// modeled reference back to it.
		initEReference(getCardinalityItem_Cardinality(), this.getCardinality(), null, "cardinality", null, 0, 1, RangeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// Marked abstract, so the factory cannot create a CommentableItem directly; only concrete
		// subclasses such as Diagram can be instantiated.
		initEClass(commentableItemClass, TextContainer.class, "CommentableItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Not composite and resolving proxies: a comment is linked, not owned, and may sit in
		// another resource, where it is loaded when first read. The opposite is
		// CommentVisual.item, so both ends stay in step.
		initEReference(getCommentableItem_Comments(), this.getCommentVisual(), this.getCommentVisual_Item(), "comments", null, 0, -1, TextContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Pairs with ConnectionVisual.targetItem, so a connection drawn to an item appears in that
		// item's targetConnectionVisual list.
		initEReference(getCommentableItem_TargetConnectionVisual(), this.getConnectionVisual(), this.getConnectionVisual_TargetItem(), "targetConnectionVisual", null, 0, -1, TextContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(commentVisualClass, TextElement.class, "CommentVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCommentVisual_SourceConnectionVisual(), this.getConnectionVisual(), this.getConnectionVisual_SourceItem(), "sourceConnectionVisual", null, 0, 1, TextElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCommentVisual_Text(), ecorePackage.getEString(), "text", null, 0, 1, TextElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCommentVisual_Item(), this.getCommentableItem(), this.getCommentableItem_Comments(), "item", null, 0, 1, TextElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(connectionLabelClass, AssociationEnd.class, "ConnectionLabel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// An end starts without aggregation (NONE), as the implementation's default.
		initEAttribute(getConnectionLabel_AggregationKind(), this.getAggregationKind(), "aggregationKind", "NONE", 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// This attribute is named derived, but its IS_DERIVED flag is false. It is an ordinary
		// stored boolean, and its name does not change how EMF handles it.
		initEAttribute(getConnectionLabel_Derived(), ecorePackage.getEBoolean(), "derived", null, 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConnectionLabel_Name(), ecorePackage.getEString(), "name", null, 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConnectionLabel_Navigable(), ecorePackage.getEBoolean(), "navigable", null, 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Derived and read-only like the label's two other back-references. Its opposite is
		// StructuralConnectionVisual.connectionSourceLabel, which is also derived.
		initEReference(getConnectionLabel_ConnectionRevSource(), this.getStructuralConnectionVisual(), this.getStructuralConnectionVisual_ConnectionSourceLabel(), "connectionRevSource", null, 0, 1, AssociationEnd.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getConnectionLabel_ConnectionRevTarget(), this.getStructuralConnectionVisual(), this.getStructuralConnectionVisual_ConnectionTargetLabel(), "connectionRevTarget", null, 0, 1, AssociationEnd.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getConnectionLabel_BorderDecorationContainer(), this.getBorderDecorationContainer(), this.getBorderDecorationContainer_ConnectionLabel(), "borderDecorationContainer", null, 0, 1, AssociationEnd.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);

		// addEOperation only records the signature, here an operation returning a ConnectionLabel
		// with bounds 0 to 1. The behavior of getOpposite lives in the implementation class, not
		// in this package.
		addEOperation(connectionLabelClass, this.getConnectionLabel(), "getOpposite", 0, 1, IS_UNIQUE, IS_ORDERED);

		addEOperation(connectionLabelClass, this.getStructuralNodeVisual(), "getTargetStructuralNode", 0, 1, IS_UNIQUE, IS_ORDERED);

		addEOperation(connectionLabelClass, ecorePackage.getEBoolean(), "isSourceLabel", 0, 1, IS_UNIQUE, IS_ORDERED);

		// ConnectionVisual links a CommentVisual as its source to any CommentableItem as its
		// target, through the two opposites declared below.
		initEClass(connectionVisualClass, AttributeOwner.class, "ConnectionVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getConnectionVisual_TargetItem(), this.getCommentableItem(), this.getCommentableItem_TargetConnectionVisual(), "targetItem", null, 0, 1, AttributeOwner.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getConnectionVisual_SourceItem(), this.getCommentVisual(), this.getCommentVisual_SourceConnectionVisual(), "sourceItem", null, 0, 1, AttributeOwner.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(containmentVisualClass, Generalization2.class, "ContainmentVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Each ContainmentVisual links one enclosing node, whose containments list holds it, to
		// one contained node, whose single containment reference points back.
		initEReference(getContainmentVisual_EnclosingItem(), this.getUMLDiagramNode(), this.getUMLDiagramNode_Containments(), "enclosingItem", null, 0, 1, Generalization2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getContainmentVisual_ContainedItem(), this.getUMLDiagramNode(), this.getUMLDiagramNode_Containment(), "containedItem", null, 0, 1, Generalization2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(dataTypeVisualClass, NamedContainer.class, "DataTypeVisual", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDataTypeVisual_Name(), ecorePackage.getEString(), "name", null, 0, 1, NamedContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dependencyVisualClass, Dependency.class, "DependencyVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// client pairs with UMLDiagramItem.using and supplier with UMLDiagramItem.supplying, so
		// each end of a dependency lists it from its own side.
		initEReference(getDependencyVisual_Client(), this.getUMLDiagramItem(), this.getUMLDiagramItem_Using(), "client", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getDependencyVisual_Supplier(), this.getUMLDiagramItem(), this.getUMLDiagramItem_Supplying(), "supplier", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(diagramClass, DiagramGraph.class, "Diagram", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Both edges and nodes are composite lists whose opposites are the diagram references of
		// DiagramEdge and DiagramNode. A diagram therefore owns its elements, and each element can
		// reach its diagram.
		initEReference(getDiagram_Edges(), this.getDiagramEdge(), this.getDiagramEdge_Diagram(), "edges", null, 0, -1, DiagramGraph.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getDiagram_Name(), ecorePackage.getEString(), "name", null, 0, 1, DiagramGraph.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDiagram_Nodes(), this.getDiagramNode(), this.getDiagramNode_Diagram(), "nodes", null, 0, -1, DiagramGraph.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// A composite list typed by a class from the util package. Its opposite, getPointOwner,
		// lives there too, which is why the util package must be created before this line runs.
		initEReference(getDiagram_RequiredModelsLocators(), theUtilPackage.getPointClass(), theUtilPackage.getPointOwner(), "requiredModelsLocators", null, 0, -1, DiagramGraph.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(diagramEdgeClass, EdgeElement.class, "DiagramEdge", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDiagramEdge_Bendpoints(), this.getBendpointVisual(), this.getBendpointVisual_Edge(), "bendpoints", null, 0, -1, EdgeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The anchors are stored as point data-type values. The matching Ref references below
		// expose them as util-package objects without storing anything.
		initEAttribute(getDiagramEdge_SourceAnchor(), theUtilPackage.getPointDataType(), "sourceAnchor", null, 0, 1, EdgeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagramEdge_TargetAnchor(), theUtilPackage.getPointDataType(), "targetAnchor", null, 0, 1, EdgeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Transient, volatile and composite with no opposite: the value is not saved as a separate
		// object and must be produced by the implementation, presumably from the sourceAnchor
		// attribute.
		initEReference(getDiagramEdge_SourceAnchorRef(), theUtilPackage.getSizeClass(), null, "sourceAnchorRef", null, 0, 1, EdgeElement.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getDiagramEdge_TargetAnchorRef(), theUtilPackage.getSizeClass(), null, "targetAnchorRef", null, 0, 1, EdgeElement.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getDiagramEdge_Diagram(), this.getDiagram(), this.getDiagram_Edges(), "diagram", null, 0, 1, EdgeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// Declared again as an operation with bounds 1 to 1, separate from the structural feature
		// of the same name, so that reflective callers can invoke the accessor as an operation.
		addEOperation(diagramEdgeClass, theUtilPackage.getSizeClass(), "getSourceAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		// op holds the operation just added so its parameter can be attached. The variable is
		// reused for each setter operation below.
		EOperation op = addEOperation(diagramEdgeClass, null, "setSourceAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getSizeClass(), "newSourceAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(diagramEdgeClass, theUtilPackage.getSizeClass(), "getTargetAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(diagramEdgeClass, null, "setTargetAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getSizeClass(), "newTargetAnchorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		// computeVisibility is declared on DiagramItem, DiagramEdge and
		// StructuralConnectionVisual. The subclasses redeclare it, and baseComputeVisibility gives
		// access to the DiagramItem version.
		addEOperation(diagramEdgeClass, ecorePackage.getEBoolean(), "computeVisibility", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(diagramItemClass, DiagramObject.class, "DiagramItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDiagramItem_AbstractModelReference(), ecorePackage.getEString(), "abstractModelReference", null, 0, 1, DiagramObject.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed as plain EObject, so any model element can be linked. Proxy resolution lets it
		// point into another resource.
		initEReference(getDiagramItem_ModelElement(), ecorePackage.getEObject(), null, "modelElement", null, 0, 1, DiagramObject.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// A composite list of map entries. Through the AttributeNameToVisualProperties class this
		// acts as a string-keyed map owned by the item.
		initEReference(getDiagramItem_VisualAttributeProperties(), this.getAttributeNameToVisualProperties(), this.getAttributeNameToVisualProperties_AttributeOwner(), "visualAttributeProperties", null, 0, -1, DiagramObject.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getDiagramItem_VisualProperties(), this.getVisualProperties(), this.getVisualProperties_Owner(), "visualProperties", null, 0, 1, DiagramObject.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Points into the ink package. Its opposite, getCompoundAssociatedVisual, keeps that
		// package's compounds linked back to the items they display.
		initEReference(getDiagramItem_DisplayedBy(), theInkPackage.getCompoundClass(), theInkPackage.getCompoundAssociatedVisual(), "displayedBy", null, 0, -1, DiagramObject.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		addEOperation(diagramItemClass, ecorePackage.getEBoolean(), "computeVisibility", 0, 1, IS_UNIQUE, IS_ORDERED);

		addEOperation(diagramItemClass, ecorePackage.getEBoolean(), "baseComputeVisibility", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(diagramNodeClass, DiagramNode.class, "DiagramNode", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Opposite of Diagram.nodes, which is composite, so this is the container link that is set
		// when a node is added to a diagram.
		initEReference(getDiagramNode_Diagram(), this.getDiagram(), this.getDiagram_Nodes(), "diagram", null, 0, 1, DiagramNode.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(infoClass, Info.class, "Info", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getInfo_Message(), ecorePackage.getEString(), "message", null, 0, 1, Info.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(keywordItemClass, KeywordContainer.class, "KeywordItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getKeywordItem_Keywords(), this.getKeywordVisual(), this.getKeywordVisual_DiagramItem(), "keywords", null, 0, -1, KeywordContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(keywordVisualClass, Keyword.class, "KeywordVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getKeywordVisual_Keyword(), ecorePackage.getEString(), "keyword", null, 0, 1, Keyword.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getKeywordVisual_DiagramItem(), this.getKeywordItem(), this.getKeywordItem_Keywords(), "diagramItem", null, 0, 1, Keyword.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// ModelBase takes no features of its own; it only sets the instance class used for objects
		// of the base type.
		initEClass(modelBaseClass, Annotation.class, "ModelBase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(namedElementVisualClass, NamedNode.class, "NamedElementVisual", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Transient and volatile: the name is neither stored in a field nor saved, so it must be
		// computed by the implementation, presumably through the nameVisual label.
		initEAttribute(getNamedElementVisual_Name(), ecorePackage.getEString(), "name", null, 0, 1, NamedNode.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getNamedElementVisual_NameVisual(), this.getNameVisual(), this.getNameVisual_NamedElement(), "nameVisual", null, 0, 1, NamedNode.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// getName and setName are also declared as operations with bounds 1 to 1 on top of the
		// volatile attribute.
		addEOperation(namedElementVisualClass, ecorePackage.getEString(), "getName", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(namedElementVisualClass, null, "setName", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "newName", 1, 1, IS_UNIQUE, !IS_ORDERED);

		initEClass(nameVisualClass, TextLabel.class, "NameVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getNameVisual_Text(), ecorePackage.getEString(), "text", null, 0, 1, TextLabel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getNameVisual_NamedElement(), this.getNamedElementVisual(), this.getNamedElementVisual_NameVisual(), "namedElement", null, 0, 1, TextLabel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// ObjectBase is concrete, has no features and declares one operation. Every class below
		// ModelBase and VisualProperties inherits that operation.
		initEClass(objectBaseClass, Removable.class, "ObjectBase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// A null return type declares an operation that returns nothing.
		addEOperation(objectBaseClass, null, "removeYou", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(relativeBendpointVisualClass, Box.class, "RelativeBendpointVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(simpleStereotypeVisualClass, NamedAttribute.class, "SimpleStereotypeVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSimpleStereotypeVisual_Name(), ecorePackage.getEString(), "name", null, 0, 1, NamedAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Opposite of StereotypedItem.stereotypes, which is composite, so this is the link back to
		// the owning item.
		initEReference(getSimpleStereotypeVisual_Item(), this.getStereotypedItem(), this.getStereotypedItem_Stereotypes(), "item", null, 0, 1, NamedAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(stereotypedItemClass, AttributeCompartment.class, "StereotypedItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Ordered, unlike most lists here, so the sequence of stereotypes is part of the model.
		initEReference(getStereotypedItem_Stereotypes(), this.getSimpleStereotypeVisual(), this.getSimpleStereotypeVisual_Item(), "stereotypes", null, 0, -1, AttributeCompartment.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(structuralConnectionVisualClass, OperationNode.class, "StructuralConnectionVisual", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Derived and volatile: the node is computed rather than stored. Its opposite,
		// StructuralNodeVisual.connectionsIn, is derived as well, so neither side of this link is
		// stored.
		initEReference(getStructuralConnectionVisual_TargetNode(), this.getStructuralNodeVisual(), this.getStructuralNodeVisual_ConnectionsIn(), "targetNode", null, 0, 1, OperationNode.class, IS_DERIVED, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getStructuralConnectionVisual_SourceNode(), this.getStructuralNodeVisual(), this.getStructuralNodeVisual_ConnectionsOut(), "sourceNode", null, 0, 1, OperationNode.class, IS_DERIVED, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getStructuralConnectionVisual_ConnectionSourceLabel(), this.getConnectionLabel(), this.getConnectionLabel_ConnectionRevSource(), "connectionSourceLabel", null, 0, 1, OperationNode.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getStructuralConnectionVisual_ConnectionTargetLabel(), this.getConnectionLabel(), this.getConnectionLabel_ConnectionRevTarget(), "connectionTargetLabel", null, 0, 1, OperationNode.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);

		// Redeclares computeVisibility, declared also on DiagramItem and DiagramEdge, for
		// structural connections.
		addEOperation(structuralConnectionVisualClass, ecorePackage.getEBoolean(), "computeVisibility", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(structuralNodeVisualClass, OperationContainer.class, "StructuralNodeVisual", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Incoming and outgoing connection lists are derived, volatile and not changeable.
		// Connections are not attached to a node through these lists; they are computed on demand.
		initEReference(getStructuralNodeVisual_ConnectionsIn(), this.getStructuralConnectionVisual(), this.getStructuralConnectionVisual_TargetNode(), "connectionsIn", null, 0, -1, OperationContainer.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);
		initEReference(getStructuralNodeVisual_ConnectionsOut(), this.getStructuralConnectionVisual(), this.getStructuralConnectionVisual_SourceNode(), "connectionsOut", null, 0, -1, OperationContainer.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, !IS_ORDERED);

		// Abstract with no features: it only joins its two supertypes so concrete edges such as
		// ContainmentVisual and DependencyVisual share them.
		initEClass(umlDiagramEdgeClass, Cell.class, "UMLDiagramEdge", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(umlDiagramItemClass, DiagramElement.class, "UMLDiagramItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Non-composite and resolving proxies, so a dependency can be listed here while it is
		// owned and stored elsewhere.
		initEReference(getUMLDiagramItem_Supplying(), this.getDependencyVisual(), this.getDependencyVisual_Supplier(), "supplying", null, 0, -1, DiagramElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getUMLDiagramItem_Using(), this.getDependencyVisual(), this.getDependencyVisual_Client(), "using", null, 0, -1, DiagramElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(umlDiagramNodeClass, ClassifierNode.class, "UMLDiagramNode", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A node has at most one containment pointing at it as the contained item, but may enclose
		// any number through containments.
		initEReference(getUMLDiagramNode_Containment(), this.getContainmentVisual(), this.getContainmentVisual_ContainedItem(), "containment", null, 0, 1, ClassifierNode.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getUMLDiagramNode_Containments(), this.getContainmentVisual(), this.getContainmentVisual_EnclosingItem(), "containments", null, 0, -1, ClassifierNode.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(usageVisualClass, Lifeline.class, "UsageVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(visibilityItemClass, ElementCompartments.class, "VisibilityItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Composite, so an item owns at most one VisibilityVisual. Its item reference points back.
		initEReference(getVisibilityItem_Visibility(), this.getVisibilityVisual(), this.getVisibilityVisual_Item(), "visibility", null, 0, 1, ElementCompartments.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(visibilityVisualClass, LabeledCompartment.class, "VisibilityVisual", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getVisibilityVisual_Label(), ecorePackage.getEString(), "label", null, 0, 1, LabeledCompartment.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getVisibilityVisual_Item(), this.getVisibilityItem(), this.getVisibilityItem_Visibility(), "item", null, 0, 1, LabeledCompartment.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// Inherits every VisualProperties feature and adds none. Its instances are the values
		// stored in the attribute-name map.
		initEClass(visualAttributePropertiesClass, Diagram.class, "VisualAttributeProperties", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(visualPropertiesClass, VisualStyle.class, "VisualProperties", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Wrapper types such as EBooleanObject, EIntegerObject and EDoubleObject allow null, so
		// bold, italic, fontSize and lineWidth can be left unset. collapsed and visible use
		// primitive EBoolean, which is never null.
		initEAttribute(getVisualProperties_Bold(), ecorePackage.getEBooleanObject(), "bold", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_Collapsed(), ecorePackage.getEBoolean(), "collapsed", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_FontFace(), ecorePackage.getEString(), "fontFace", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_FontSize(), ecorePackage.getEIntegerObject(), "fontSize", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_Italic(), ecorePackage.getEBooleanObject(), "italic", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_LineStyle(), ecorePackage.getEString(), "lineStyle", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// lineWidth is a nullable double. Null means no width was set, which is different from a
		// width of 0.
		initEAttribute(getVisualProperties_LineWidth(), ecorePackage.getEDoubleObject(), "lineWidth", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getVisualProperties_Owner(), this.getDiagramItem(), this.getDiagramItem_VisualProperties(), "owner", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Transient, volatile and composite: positionRef exposes the position attribute as a
		// util-package object and is neither stored nor saved on its own.
		initEReference(getVisualProperties_PositionRef(), theUtilPackage.getSizeClass(), null, "positionRef", null, 0, 1, VisualStyle.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unlike positionRef, sizeRef is derived and not composite, so it only yields a computed
		// value and never owns it.
		initEReference(getVisualProperties_SizeRef(), theUtilPackage.getDimensionClass(), null, "sizeRef", null, 0, 1, VisualStyle.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_Position(), theUtilPackage.getPointDataType(), "position", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_Size(), theUtilPackage.getDimensionDataType(), "size", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The default text TRUE makes an unset visible read as true, so new items are shown unless
		// someone sets this attribute to false.
		initEAttribute(getVisualProperties_Visible(), ecorePackage.getEBoolean(), "visible", "TRUE", 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The three color Ref references are transient, derived and volatile. They expose the
		// color attributes as util-package objects and store nothing themselves.
		initEReference(getVisualProperties_ColorRef(), theUtilPackage.getColorClass(), null, "colorRef", null, 0, 1, VisualStyle.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getVisualProperties_BackgroundColorRef(), theUtilPackage.getColorClass(), null, "backgroundColorRef", null, 0, 1, VisualStyle.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getVisualProperties_LineColorRef(), theUtilPackage.getColorClass(), null, "lineColorRef", null, 0, 1, VisualStyle.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		// The stored color is a data-type attribute in the util package. This attribute is what
		// gets saved, while colorRef above only views it.
		initEAttribute(getVisualProperties_Color(), theUtilPackage.getColorDataType(), "color", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_BackgroundColor(), theUtilPackage.getColorDataType(), "backgroundColor", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_LineColor(), theUtilPackage.getColorDataType(), "lineColor", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVisualProperties_GradientToColor(), theUtilPackage.getColorDataType(), "gradientToColor", null, 0, 1, VisualStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Each Ref accessor pair is declared again as operations with bounds 1 to 1, following the
		// same pattern as the anchor references on DiagramEdge.
		op = addEOperation(visualPropertiesClass, null, "setBackgroundColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getColorClass(), "newBackgroundColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(visualPropertiesClass, theUtilPackage.getColorClass(), "getBackgroundColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(visualPropertiesClass, null, "setColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getColorClass(), "newColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(visualPropertiesClass, theUtilPackage.getColorClass(), "getColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(visualPropertiesClass, null, "setLineColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getColorClass(), "newLineColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(visualPropertiesClass, theUtilPackage.getColorClass(), "getLineColorRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(visualPropertiesClass, null, "setPositionRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getSizeClass(), "newPositionRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(visualPropertiesClass, theUtilPackage.getSizeClass(), "getPositionRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		op = addEOperation(visualPropertiesClass, null, "setSizeRef", 1, 1, IS_UNIQUE, !IS_ORDERED);
		addEParameter(op, theUtilPackage.getDimensionClass(), "newSizeRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		addEOperation(visualPropertiesClass, theUtilPackage.getDimensionClass(), "getSizeRef", 1, 1, IS_UNIQUE, !IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(aggregationKindEnum, AggregationKind.class, "AggregationKind");
		// Literals are added from the Java enum constants, so the Java enum supplies their names
		// and values. The NONE default on ConnectionLabel.aggregationKind must match one of these
		// three.
		addEEnumLiteral(aggregationKindEnum, AggregationKind.COMPOSITE);
		addEEnumLiteral(aggregationKindEnum, AggregationKind.NONE);
		addEEnumLiteral(aggregationKindEnum, AggregationKind.SHARED);

		initEEnum(compartmentKindEnum, CompartmentKind.class, "CompartmentKind");
		// Adds four compartment literals. Nothing in this package refers to CompartmentKind, so
		// its only link here is through the package's classifiers.
		addEEnumLiteral(compartmentKindEnum, CompartmentKind.ATTRIBUTE_COMPARTMENT);
		addEEnumLiteral(compartmentKindEnum, CompartmentKind.LITERALS_COMPARTMENT);
		addEEnumLiteral(compartmentKindEnum, CompartmentKind.METHOD_COMPARTMENT);
		addEEnumLiteral(compartmentKindEnum, CompartmentKind.MEMBER_TYPES_COMPARTMENT);

		// Create resource
		createResource(eNS_URI);

		// Create annotations
		addUnionAnnotations();
	}

	/**
	 * Initializes the annotations for <b>union</b>.
	 */
	protected void addUnionAnnotations() {
		// Each reference listed below gets an annotation with source union and no details. These
		// twelve are exactly the references declared above as both derived and not changeable; the
		// derived color and size references of VisualProperties are changeable and are not
		// annotated.
		String source = "union";
		// An empty String array adds the annotation with no key-value entries, so only its source
		// marks the feature.
		addAnnotation
		  (this.getBorderDecorationContainer_ConnectionLabel(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getBorderDecorationContainer_Items(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getBorderDecorationItem_ParentBorderDecorationContainer(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getConnectionLabel_ConnectionRevSource(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getConnectionLabel_ConnectionRevTarget(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getConnectionLabel_BorderDecorationContainer(), 
		   source, 
		   new String[] {
		   });	
		// The four StructuralConnectionVisual references, like the two node lists below, are
		// computed unions, which matches their derived and read-only flags.
		addAnnotation
		  (this.getStructuralConnectionVisual_TargetNode(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getStructuralConnectionVisual_SourceNode(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getStructuralConnectionVisual_ConnectionSourceLabel(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getStructuralConnectionVisual_ConnectionTargetLabel(), 
		   source, 
		   new String[] {
		   });	
		addAnnotation
		  (this.getStructuralNodeVisual_ConnectionsIn(), 
		   source, 
		   new String[] {
		   });	
		// The last annotated feature. A derived, read-only reference added to the model later
		// would need its own call here if it is to carry the union mark.
		addAnnotation
		  (this.getStructuralNodeVisual_ConnectionsOut(), 
		   source, 
		   new String[] {
		   });
	}

} //DiagramsPackageImpl
