package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * Factory of the code details model: creates the objects of each concrete class of
 * {@link LayoutStorePackage} by classifier ID.
 */
public class LayoutStoreFactoryImpl extends EFactoryImpl implements LayoutStoreFactory {

	/**
	 * The registered factory of the package's namespace URI, or a new one when none is
	 * registered.
	 */
	public static LayoutStoreFactory getInstance() {
		try {
			LayoutStoreFactory theLayoutStoreFactory = (LayoutStoreFactory)EPackage.Registry.INSTANCE.getEFactory(LayoutStorePackage.eNS_URI);
			if (theLayoutStoreFactory != null) {
				return theLayoutStoreFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new LayoutStoreFactoryImpl();
	}

	public LayoutStoreFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case LayoutStorePackage.PAGE: return createPage();
			case LayoutStorePackage.SECTION: return createSection();
			case LayoutStorePackage.FRAME: return createFrame();
			case LayoutStorePackage.BLOCK: return createBlock();
			case LayoutStorePackage.TEXT: return createText();
			case LayoutStorePackage.IMAGE: return createImage();
			case LayoutStorePackage.TABLE: return createTable();
			case LayoutStorePackage.ROW: return createRow();
			case LayoutStorePackage.CELL: return createCell();
			case LayoutStorePackage.STYLE: return createStyle();
			case LayoutStorePackage.LAYOUT: return createLayout();
			case LayoutStorePackage.GROUP: return createGroup();
			case LayoutStorePackage.REGION: return createRegion();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case LayoutStorePackage.LINE_SEPARATOR:
				LineSeparator result = LineSeparator.get(initialValue);
				if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
				return result;
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case LayoutStorePackage.LINE_SEPARATOR:
				return instanceValue == null ? null : instanceValue.toString();
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	public LayoutStore createPage() {
		return new LayoutContainerImpl();
	}

	public SourceFile createSection() {
		return new LayoutFileImpl();
	}

	public NodeRef createFrame() {
		return new LayoutElementImpl();
	}

	public ListLayout createBlock() {
		return new LayoutInformationImpl();
	}

	public ReferenceElement createText() {
		return new Reference();
	}

	public SerializedRefElement createImage() {
		return new SerializedRef();
	}

	public SourceRefElement createTable() {
		return new SourceRef();
	}

	public PartIdentifiable createRow() {
		return new PartIdElement();
	}

	public CodeBlockElement createCell() {
		return new CodeBlock();
	}

	public RangeElement createStyle() {
		return new Range();
	}

	public TextBearing createLayout() {
		return new TextElement();
	}

	public LayoutSequence createGroup() {
		return new LoopAliasImpl();
	}

	public ElementContainer createRegion() {
		return new EObjectSetImpl();
	}

	public LayoutStorePackage getLayoutStorePackage() {
		return (LayoutStorePackage)getEPackage();
	}
}
