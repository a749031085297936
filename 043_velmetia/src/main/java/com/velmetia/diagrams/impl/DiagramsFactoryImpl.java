package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.Box;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.Info;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.Lifeline;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class DiagramsFactoryImpl extends EFactoryImpl implements DiagramsFactory {
	/**
	 * Returns the factory registered for the package's namespace, or a new one.
	 */
	public static DiagramsFactory init() {
		try {
			DiagramsFactory theDiagramsFactory = (DiagramsFactory)EPackage.Registry.INSTANCE.getEFactory(DiagramsPackage.eNS_URI);
			if (theDiagramsFactory != null) {
				return theDiagramsFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new DiagramsFactoryImpl();
	}

	public DiagramsFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case 0: return (EObject)createAttributeNameToVisualProperties();
			case 1: return createEdgeGeometry();
			case 2: return createClassDiagram();
			case 3: return createDiagramContainer();
			case 4: return createRangeLabel();
			case 5: return createRangeElement();
			case 7: return createTextElement();
			case 8: return createAssociationEnd();
			case 9: return createAttributeOwner();
			case 10: return createGeneralization2();
			case 12: return createDependency();
			case DiagramsPackage.DIAGRAM: return createDiagramGraph();
			case 14: return createEdgeElement();
			case 15: return createDiagramObject();
			case 16: return createDiagramNode();
			case DiagramsPackage.INFO: return createInfo();
			case 19: return createKeyword();
			case 20: return createAnnotation();
			case 22: return createTextLabel();
			case 23: return createRemovable();
			case 24: return createBox();
			case 25: return createNamedAttribute();
			case 32: return createLifeline();
			case 34: return createLabeledCompartment();
			case 35: return createDiagram();
			case 36: return createVisualStyle();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case DiagramsPackage.AGGREGATION_KIND:
				return createAggregationKindFromString(eDataType, initialValue);
			case DiagramsPackage.COMPARTMENT_KIND:
				return createCompartmentKindFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case DiagramsPackage.AGGREGATION_KIND:
			case DiagramsPackage.COMPARTMENT_KIND:
				return instanceValue == null ? null : instanceValue.toString();
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	public java.util.Map.Entry<String, com.velmetia.diagrams.Diagram> createAttributeNameToVisualProperties() {
		return new AttributeNameToVisualPropertiesImpl();
	}

	@Override
	public EdgeGeometry createEdgeGeometry() {
		return new EdgeGeometryImpl();
	}

	@Override
	public ClassDiagram createClassDiagram() {
		return new ClassDiagramImpl();
	}

	@Override
	public DiagramContainer createDiagramContainer() {
		return new DiagramContainerImpl();
	}

	@Override
	public RangeLabel createRangeLabel() {
		return new RangeLabelImpl();
	}

	@Override
	public RangeElement createRangeElement() {
		return new RangeElementImpl();
	}

	@Override
	public TextElement createTextElement() {
		return new TextElementImpl();
	}

	@Override
	public AssociationEnd createAssociationEnd() {
		return new AssociationEndImpl();
	}

	@Override
	public AttributeOwner createAttributeOwner() {
		return new AttributeOwnerImpl();
	}

	@Override
	public Generalization2 createGeneralization2() {
		return new Generalization2Impl();
	}

	@Override
	public Dependency createDependency() {
		return new PortImpl();
	}

	@Override
	public DiagramGraph createDiagramGraph() {
		return new DiagramImpl2();
	}

	@Override
	public EdgeElement createEdgeElement() {
		return new EdgeImpl();
	}

	@Override
	public DiagramObject createDiagramObject() {
		return new AbstractModelReferenceImpl();
	}

	@Override
	public DiagramNode createDiagramNode() {
		return new ContainedReferenceImpl();
	}

	@Override
	public Info createInfo() {
		return new InfoImpl();
	}

	@Override
	public Keyword createKeyword() {
		return new KeywordImpl();
	}

	@Override
	public Annotation createAnnotation() {
		return new AnnotationImpl();
	}

	@Override
	public TextLabel createTextLabel() {
		return new TextLabelImpl();
	}

	@Override
	public Removable createRemovable() {
		return new RemovableImpl();
	}

	@Override
	public Box createBox() {
		return new BoxImpl();
	}

	@Override
	public NamedAttribute createNamedAttribute() {
		return new NamedAttributeImpl();
	}

	@Override
	public Lifeline createLifeline() {
		return new LifelineImpl();
	}

	@Override
	public LabeledCompartment createLabeledCompartment() {
		return new LabeledCompartmentImpl();
	}

	@Override
	public Diagram createDiagram() {
		return new DiagramImpl();
	}

	@Override
	public VisualStyle createVisualStyle() {
		return new VisualStyleImpl();
	}

	public AggregationKind createAggregationKindFromString(EDataType eDataType, String initialValue) {
		AggregationKind result = AggregationKind.getByLiteral(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	public CompartmentKind createCompartmentKindFromString(EDataType eDataType, String initialValue) {
		CompartmentKind result = CompartmentKind.getByLiteral(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	@Override
	public DiagramsPackage getDiagramsPackage() {
		return (DiagramsPackage)getEPackage();
	}

} //DiagramsFactoryImpl
