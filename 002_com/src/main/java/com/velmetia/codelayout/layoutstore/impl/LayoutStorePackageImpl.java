/*
 * Builds and registers the Ecore metadata for the layout store model: seventeen classes and one
 * enum, with their references, attributes, supertypes and bounds. init() is the entry point. It
 * makes one instance, runs createPackageContents to create bare classes and features numbered by
 * the package's ID constants, then runs initializePackageContents to name and type them and link
 * supertypes. It then freezes the package and puts it in the global EPackage registry under its
 * namespace URI. The getters hand out these metadata objects, finding each feature by its position
 * in the owning class's own feature list, so they depend on the creation order in
 * createPackageContents.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Holds one EClass field per model class, filled in by createPackageContents. The getters below
 * only return or index into these fields, so they must not be called before that phase has run,
 * while the fields are still null.
 */
public class LayoutStorePackageImpl extends EPackageImpl implements LayoutStorePackage {
    private EClass layoutContainerEClass = null;
    private EClass layoutNodeDataStoreEClass = null;
    private EClass layoutFileEClass = null;
    private EClass abstractLayoutInformationEClass = null;
    private EClass layoutElementEClass = null;
    private EClass layoutInformationEClass = null;
    private EClass aliasEClass = null;
    private EClass eObjectAliasEClass = null;
    private EClass serializableObjectAliasEClass = null;
    private EClass oawLayoutNodeDataStoreEClass = null;
    private EClass memberFragmentTupleAliasEClass = null;
    private EClass codeAliasEClass = null;
    private EClass codeRangeEClass = null;
    private EClass abstractValueAliasEClass = null;
    private EClass terminalAliasEClass = null;
    private EClass loopAliasEClass = null;
    private EClass eObjectSetEClass = null;
    /**
     * Enum for the line ending stored on a Section; it is created empty here and receives its four
     * literals at the end of initializePackageContents.
     */
    private EEnum newLineSeparatorEEnum = null;
    /**
     * Private, so init() is the only way to get an instance; the super call supplies the namespace
     * URI and the factory that getLayoutStoreFactory later returns.
     */
    private LayoutStorePackageImpl() {
        super("http:///layoutStore.ecore", LayoutStoreFactory.eINSTANCE);
    }
    /**
     * Static guard for init(): once set, later calls skip building and go straight to the
     * registry.
     */
    private static boolean initialized = false;
    public static LayoutStorePackage init() {
        // On repeated calls, returns whatever the registry holds under the namespace URI rather
        // than a cached field, so the result is the same object the registry gives everyone else.
        if (initialized) return (LayoutStorePackage)EPackage.Registry.INSTANCE.getEPackage("http:///layoutStore.ecore");
        // Reuses a LayoutStorePackageImpl already registered under the URI if there is one,
        // otherwise constructs a new one; anything else registered there is ignored and replaced
        // at the put below.
        LayoutStorePackageImpl theLayoutStorePackage = (LayoutStorePackageImpl)(EPackage.Registry.INSTANCE.get("http:///layoutStore.ecore") instanceof LayoutStorePackageImpl ? EPackage.Registry.INSTANCE.get("http:///layoutStore.ecore") : new LayoutStorePackageImpl());
        // Set before the build steps, so a nested init() triggered while the package is being
        // built returns through the registry instead of building a second package.
        initialized = true;
        // Forces Ecore's own package to load first, so that the EObject, EString and other Ecore
        // types referenced in initializePackageContents exist and the registry lookup for
        // EcorePackage.eNS_URI finds it.
        EcorePackage.eINSTANCE.eClass();
        // Create must come before initialize: the second phase reads the class fields and feature
        // lists that this call fills in.
        theLayoutStorePackage.createPackageContents();
        theLayoutStorePackage.initializePackageContents();
        // Frozen only after both phases, when every class, feature and literal is complete.
        theLayoutStorePackage.freeze();
        // Registered last, so later init() calls and registry lookups see only the finished,
        // frozen package.
        EPackage.Registry.INSTANCE.put("http:///layoutStore.ecore", theLayoutStorePackage);
        return theLayoutStorePackage;
    }
    @Override
    public EClass getPage() {
        return layoutContainerEClass;
    }
    @Override
    public EReference getPage_Root() {
        // Index 0 is root because PAGE__ROOT is the first feature created on this class. Every
        // feature getter uses the same rule, a position among the features declared on the class
        // itself, with inherited features not counted.
        return (EReference)layoutContainerEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EReference getPage_Files() {
        return (EReference)layoutContainerEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EAttribute getPage_Timestamp() {
        // Timestamp is at index 2 because it is the third feature created on this class, after
        // root and files; attributes and references share one list.
        return (EAttribute)layoutContainerEClass.getEStructuralFeatures().get(2);
    }
    @Override
    public EReference getPage_Entries() {
        return (EReference)layoutContainerEClass.getEStructuralFeatures().get(3);
    }
    @Override
    public EAttribute getPage_Count() {
        return (EAttribute)layoutContainerEClass.getEStructuralFeatures().get(4);
    }
    @Override
    public EAttribute getPage_Modified() {
        return (EAttribute)layoutContainerEClass.getEStructuralFeatures().get(5);
    }
    @Override
    public EClass getCodeLayout() {
        return layoutNodeDataStoreEClass;
    }
    @Override
    public EReference getCodeLayout_Children() {
        // Children and parent form an opposite pair, set up in initializePackageContents.
        return (EReference)layoutNodeDataStoreEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EReference getCodeLayout_Parent() {
        return (EReference)layoutNodeDataStoreEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EClass getSection() {
        return layoutFileEClass;
    }
    @Override
    public EReference getSection_Entries() {
        return (EReference)layoutFileEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EReference getSection_Target() {
        return (EReference)layoutFileEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EAttribute getSection_FileName() {
        return (EAttribute)layoutFileEClass.getEStructuralFeatures().get(2);
    }
    @Override
    public EAttribute getSection_LineEnding() {
        return (EAttribute)layoutFileEClass.getEStructuralFeatures().get(3);
    }
    @Override
    public EClass getLayoutStoreElement() {
        return abstractLayoutInformationEClass;
    }
    @Override
    public EReference getLayoutStoreElement_Node() {
        return (EReference)abstractLayoutInformationEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getFrame() {
        return layoutElementEClass;
    }
    @Override
    public EReference getFrame_Target() {
        return (EReference)layoutElementEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EReference getFrame_Sections() {
        return (EReference)layoutElementEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EClass getBlock() {
        return layoutInformationEClass;
    }
    @Override
    public EReference getBlock_Regions() {
        return (EReference)layoutInformationEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EAttribute getBlock_Enabled() {
        return (EAttribute)layoutInformationEClass.getEStructuralFeatures().get(1);
    }
    /**
     * Returns the class for CodeNode, which declares no features of its own, so it has no feature
     * getters.
     */
    @Override
    public EClass getCodeNode() {
        return aliasEClass;
    }
    @Override
    public EClass getText() {
        return eObjectAliasEClass;
    }
    @Override
    public EReference getText_Target() {
        // Index 0 here is the target reference, the only feature declared on Text.
        return (EReference)eObjectAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getImage() {
        return serializableObjectAliasEClass;
    }
    @Override
    public EAttribute getImage_Label() {
        return (EAttribute)serializableObjectAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EAttribute getImage_ClassName() {
        return (EAttribute)serializableObjectAliasEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EClass getTable() {
        return oawLayoutNodeDataStoreEClass;
    }
    @Override
    public EAttribute getTable_FileName() {
        return (EAttribute)oawLayoutNodeDataStoreEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EAttribute getTable_ClassName() {
        return (EAttribute)oawLayoutNodeDataStoreEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EAttribute getTable_Name() {
        return (EAttribute)oawLayoutNodeDataStoreEClass.getEStructuralFeatures().get(2);
    }
    @Override
    public EAttribute getTable_Start() {
        return (EAttribute)oawLayoutNodeDataStoreEClass.getEStructuralFeatures().get(3);
    }
    @Override
    public EClass getRow() {
        return memberFragmentTupleAliasEClass;
    }
    /**
     * Row inherits Text's target reference through its supertype, yet its own offset is still read
     * at get(0), because the list holds only Row's own declared features.
     */
    @Override
    public EAttribute getRow_Offset() {
        return (EAttribute)memberFragmentTupleAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getCell() {
        return codeAliasEClass;
    }
    @Override
    public EReference getCell_Segments() {
        return (EReference)codeAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EAttribute getCell_Text() {
        return (EAttribute)codeAliasEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EClass getStyle() {
        return codeRangeEClass;
    }
    @Override
    public EAttribute getStyle_Start() {
        return (EAttribute)codeRangeEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EAttribute getStyle_End() {
        return (EAttribute)codeRangeEClass.getEStructuralFeatures().get(1);
    }
    @Override
    public EClass getCodeHolder() {
        return abstractValueAliasEClass;
    }
    /**
     * The item reference is inherited by Layout and Group, so both reach it through this one
     * feature object.
     */
    @Override
    public EReference getCodeHolder_Item() {
        return (EReference)abstractValueAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getLayout() {
        return terminalAliasEClass;
    }
    @Override
    public EAttribute getLayout_Text() {
        return (EAttribute)terminalAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getGroup() {
        return loopAliasEClass;
    }
    @Override
    public EReference getGroup_Groups() {
        return (EReference)loopAliasEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EClass getRegion() {
        return eObjectSetEClass;
    }
    @Override
    public EReference getRegion_Objects() {
        return (EReference)eObjectSetEClass.getEStructuralFeatures().get(0);
    }
    @Override
    public EEnum getLineSeparator() {
        return newLineSeparatorEEnum;
    }
    @Override
    public LayoutStoreFactory getLayoutStoreFactory() {
        // Returns the factory passed to the constructor, cast to the model's factory interface.
        return (LayoutStoreFactory)getEFactoryInstance();
    }
    /**
     * Each build phase has its own flag, so calling it again, for example when init() reuses an
     * already built registered instance, does not create duplicate classes or features.
     */
    private boolean isCreated = false;
    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;
        // feature IDs of a subclass count the inherited features first
        layoutContainerEClass = createEClass(PAGE);
        // Within each class the order of these create calls fixes each feature's index in its
        // class's feature list, which the getters above read by number: for example,
        // PAGE__TIMESTAMP is created third, so getPage_Timestamp uses get(2). Reordering these
        // lines means updating those indexes too.
        createEReference(layoutContainerEClass, PAGE__ROOT);
        createEReference(layoutContainerEClass, PAGE__FILES);
        createEAttribute(layoutContainerEClass, PAGE__TIMESTAMP);
        createEReference(layoutContainerEClass, PAGE__ENTRIES);
        createEAttribute(layoutContainerEClass, PAGE__COUNT);
        createEAttribute(layoutContainerEClass, PAGE__MODIFIED);
        layoutNodeDataStoreEClass = createEClass(CODE_LAYOUT);
        createEReference(layoutNodeDataStoreEClass, CODE_LAYOUT__CHILDREN);
        createEReference(layoutNodeDataStoreEClass, CODE_LAYOUT__PARENT);
        layoutFileEClass = createEClass(SECTION);
        createEReference(layoutFileEClass, SECTION__ENTRIES);
        createEReference(layoutFileEClass, SECTION__TARGET);
        createEAttribute(layoutFileEClass, SECTION__FILE_NAME);
        createEAttribute(layoutFileEClass, SECTION__LINE_ENDING);
        abstractLayoutInformationEClass = createEClass(LAYOUT_STORE_ELEMENT);
        createEReference(abstractLayoutInformationEClass, LAYOUT_STORE_ELEMENT__NODE);
        layoutElementEClass = createEClass(FRAME);
        createEReference(layoutElementEClass, FRAME__TARGET);
        createEReference(layoutElementEClass, FRAME__SECTIONS);
        layoutInformationEClass = createEClass(BLOCK);
        createEReference(layoutInformationEClass, BLOCK__REGIONS);
        createEAttribute(layoutInformationEClass, BLOCK__ENABLED);
        // CodeNode gets no features here; its subclasses declare their own features below.
        aliasEClass = createEClass(CODE_NODE);
        eObjectAliasEClass = createEClass(TEXT);
        createEReference(eObjectAliasEClass, TEXT__TARGET);
        serializableObjectAliasEClass = createEClass(IMAGE);
        createEAttribute(serializableObjectAliasEClass, IMAGE__LABEL);
        createEAttribute(serializableObjectAliasEClass, IMAGE__CLASS_NAME);
        oawLayoutNodeDataStoreEClass = createEClass(TABLE);
        createEAttribute(oawLayoutNodeDataStoreEClass, TABLE__FILE_NAME);
        createEAttribute(oawLayoutNodeDataStoreEClass, TABLE__CLASS_NAME);
        createEAttribute(oawLayoutNodeDataStoreEClass, TABLE__NAME);
        createEAttribute(oawLayoutNodeDataStoreEClass, TABLE__START);
        memberFragmentTupleAliasEClass = createEClass(ROW);
        createEAttribute(memberFragmentTupleAliasEClass, ROW__OFFSET);
        codeAliasEClass = createEClass(CELL);
        createEReference(codeAliasEClass, CELL__SEGMENTS);
        createEAttribute(codeAliasEClass, CELL__TEXT);
        codeRangeEClass = createEClass(STYLE);
        createEAttribute(codeRangeEClass, STYLE__START);
        createEAttribute(codeRangeEClass, STYLE__END);
        abstractValueAliasEClass = createEClass(CODE_HOLDER);
        createEReference(abstractValueAliasEClass, CODE_HOLDER__ITEM);
        terminalAliasEClass = createEClass(LAYOUT);
        createEAttribute(terminalAliasEClass, LAYOUT__TEXT);
        loopAliasEClass = createEClass(GROUP);
        createEReference(loopAliasEClass, GROUP__GROUPS);
        eObjectSetEClass = createEClass(REGION);
        createEReference(eObjectSetEClass, REGION__OBJECTS);
        // The enum is created empty; initializePackageContents names it and adds its literals.
        newLineSeparatorEEnum = createEEnum(LINE_SEPARATOR);
    }
    private boolean isInitialized = false;
    /**
     * Second phase: by now every class object exists, so a feature can be typed by a class created
     * later in the first phase, such as Frame's sections referring to Block.
     */
    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;
        // Name, prefix and namespace URI are set on the package itself; the URI matches the one
        // used for registry lookups in init().
        setName("layoutStore");
        setNsPrefix("layoutStore");
        setNsURI("http:///layoutStore.ecore");
        // Ecore's own package, loaded in init() before this phase runs, supplies the EObject and
        // EString types below; the inherited ecorePackage field is used for the int, long and
        // boolean types.
        EcorePackage theEcorePackage = (EcorePackage)EPackage.Registry.INSTANCE.getEPackage(EcorePackage.eNS_URI);
        // Supertypes decide which features a class inherits. Section and Block extend
        // LayoutStoreElement. Text, Image, Cell and CodeHolder extend CodeNode. Table extends
        // CodeLayout, Row extends Text, and Layout and Group extend CodeHolder. Inherited features
        // take the lowest feature IDs, which is why Group's groups feature is numbered 1 after the
        // inherited key.
        layoutFileEClass.getESuperTypes().add(this.getLayoutStoreElement());
        layoutInformationEClass.getESuperTypes().add(this.getLayoutStoreElement());
        eObjectAliasEClass.getESuperTypes().add(this.getCodeNode());
        serializableObjectAliasEClass.getESuperTypes().add(this.getCodeNode());
        oawLayoutNodeDataStoreEClass.getESuperTypes().add(this.getCodeLayout());
        memberFragmentTupleAliasEClass.getESuperTypes().add(this.getText());
        codeAliasEClass.getESuperTypes().add(this.getCodeNode());
        abstractValueAliasEClass.getESuperTypes().add(this.getCodeNode());
        terminalAliasEClass.getESuperTypes().add(this.getCodeHolder());
        loopAliasEClass.getESuperTypes().add(this.getCodeHolder());
        // initEClass binds the class to its Java interface and gives it its model name; these
        // strings, such as LayoutContainer, are the names the metadata carries, not the getter
        // names.
        initEClass(layoutContainerEClass, LayoutStore.class, "LayoutContainer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // The numeric arguments are lower and upper bounds: root is an optional single contained
        // CodeLayout, and containment references here do not resolve proxies.
        initEReference(getPage_Root(), this.getCodeLayout(), null, "root", null, 0, 1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Upper bound -1 means unbounded, so a page owns any number of Sections, including none.
        initEReference(getPage_Files(), this.getSection(), null, "layoutFile", null, 0, -1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Lower bound 1 makes the long required.
        initEAttribute(getPage_Timestamp(), ecorePackage.getELong(), "modificationStamp", null, 1, 1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Contained list typed as plain EObject, so it can own objects of any model class.
        initEReference(getPage_Entries(), theEcorePackage.getEObject(), null, "emptyStatement", null, 0, -1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // The literal "6" is the default value of this required int when no value is set.
        initEAttribute(getPage_Count(), ecorePackage.getEInt(), "version", "6", 1, 1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getPage_Modified(), ecorePackage.getELong(), "modelFileChecksum", null, 1, 1, LayoutStore.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Abstract, so CodeLayout itself cannot be instantiated; Table is its concrete subclass.
        initEClass(layoutNodeDataStoreEClass, CodeLayout.class, "LayoutNodeDataStore", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // Children and parent name each other as opposites: adding a node to a parent's children
        // sets that node's parent, and setting parent adds it to the children list. Only the
        // children side is containment, so a parent owns its subtree.
        initEReference(getCodeLayout_Children(), this.getCodeLayout(), this.getCodeLayout_Parent(), "childrenSet", null, 0, -1, CodeLayout.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getCodeLayout_Parent(), this.getCodeLayout(), this.getCodeLayout_Children(), "parent", null, 0, 1, CodeLayout.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(layoutFileEClass, SourceFile.class, "LayoutFile", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEReference(getSection_Entries(), this.getFrame(), null, "layoutElement", null, 0, -1, SourceFile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Non-containment 0..1 reference to any EObject that resolves proxies, so the target may
        // be an object held elsewhere and loaded on demand.
        initEReference(getSection_Target(), theEcorePackage.getEObject(), null, "eObject", null, 0, 1, SourceFile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getSection_FileName(), theEcorePackage.getEString(), "fileName", null, 1, 1, SourceFile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Typed by the NewLineSeparator enum created in the first phase, and required.
        initEAttribute(getSection_LineEnding(), this.getLineSeparator(), "newLineSeparator", null, 1, 1, SourceFile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(abstractLayoutInformationEClass, LayoutStoreElement.class, "AbstractLayoutInformation", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // Every Section and Block inherits this optional, non-owning link to a CodeLayout node.
        initEReference(getLayoutStoreElement_Node(), this.getCodeLayout(), null, "layoutNodeDataStore", null, 0, 1, LayoutStoreElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(layoutElementEClass, NodeRef.class, "LayoutElement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEReference(getFrame_Target(), theEcorePackage.getEObject(), null, "eObject", null, 0, 1, NodeRef.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // A Frame owns its Blocks, and each Section owns its Frames through the entries reference
        // above.
        initEReference(getFrame_Sections(), this.getBlock(), null, "layoutInformation", null, 0, -1, NodeRef.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(layoutInformationEClass, ListLayout.class, "LayoutInformation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // The only reference declared ordered; the rest pass !IS_ORDERED.
        initEReference(getBlock_Regions(), this.getCodeNode(), null, "alias", null, 0, -1, ListLayout.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getBlock_Enabled(), ecorePackage.getEBoolean(), "isList", null, 1, 1, ListLayout.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Abstract with no features, it serves as the common type for the Block regions and
        // CodeHolder item references.
        initEClass(aliasEClass, CodeNode.class, "Alias", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEClass(eObjectAliasEClass, ReferenceElement.class, "EObjectAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEReference(getText_Target(), theEcorePackage.getEObject(), null, "eObject", null, 0, 1, ReferenceElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(serializableObjectAliasEClass, SerializedRefElement.class, "SerializableObjectAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getImage_Label(), theEcorePackage.getEString(), "seralizedText", null, 1, 1, SerializedRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getImage_ClassName(), theEcorePackage.getEString(), "className", null, 1, 1, SerializedRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(oawLayoutNodeDataStoreEClass, SourceRefElement.class, "OAWLayoutNodeDataStore", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getTable_FileName(), theEcorePackage.getEString(), "fileName", null, 1, 1, SourceRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getTable_ClassName(), theEcorePackage.getEString(), "className", null, 1, 1, SourceRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getTable_Name(), theEcorePackage.getEString(), "name", null, 1, 1, SourceRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getTable_Start(), ecorePackage.getEInt(), "start", null, 1, 1, SourceRefElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(memberFragmentTupleAliasEClass, PartIdentifiable.class, "MemberFragmentTupleAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getRow_Offset(), ecorePackage.getEInt(), "partID", null, 1, 1, PartIdentifiable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(codeAliasEClass, CodeBlockElement.class, "CodeAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // A Cell owns its Style ranges; each range carries required start and end ints.
        initEReference(getCell_Segments(), this.getStyle(), null, "codeRange", null, 0, -1, CodeBlockElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getCell_Text(), theEcorePackage.getEString(), "code", null, 1, 1, CodeBlockElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(codeRangeEClass, RangeElement.class, "CodeRange", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getStyle_Start(), ecorePackage.getEInt(), "start", null, 1, 1, RangeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getStyle_End(), ecorePackage.getEInt(), "end", null, 1, 1, RangeElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(abstractValueAliasEClass, CodeHolder.class, "AbstractValueAlias", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // A CodeHolder owns at most one CodeNode under key; because CodeHolder is itself a
        // CodeNode, holders can nest inside one another.
        initEReference(getCodeHolder_Item(), this.getCodeNode(), null, "key", null, 0, 1, CodeHolder.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(terminalAliasEClass, TextBearing.class, "TerminalAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getLayout_Text(), theEcorePackage.getEString(), "text", null, 1, 1, TextBearing.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(loopAliasEClass, LayoutSequence.class, "LayoutSequence", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // A Group owns any number of CodeHolders, so Groups and Layouts form nested trees.
        initEReference(getGroup_Groups(), this.getCodeHolder(), null, "abstractValueAlias", null, 0, -1, LayoutSequence.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEClass(eObjectSetEClass, ElementContainer.class, "EObjectSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // The only reference with lower bound 1, so an EObjectSet needs at least one object; it
        // does not own them.
        initEReference(getRegion_Objects(), theEcorePackage.getEObject(), null, "objects", null, 1, -1, ElementContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // Names the enum and binds it to the LineSeparator Java enum.
        initEEnum(newLineSeparatorEEnum, LineSeparator.class, "NewLineSeparator");
        // Literals are added in this order, so the enum's literal list runs UNKNOWN, CRLF, LF, CR.
        addEEnumLiteral(newLineSeparatorEEnum, LineSeparator.UNKNOWN);
        addEEnumLiteral(newLineSeparatorEEnum, LineSeparator.CRLF);
        addEEnumLiteral(newLineSeparatorEEnum, LineSeparator.LF);
        addEEnumLiteral(newLineSeparatorEEnum, LineSeparator.CR);
        // Places the finished package in a resource under its namespace URI, which comes last,
        // after all contents are initialized.
        createResource("http:///layoutStore.ecore");
    }
}
