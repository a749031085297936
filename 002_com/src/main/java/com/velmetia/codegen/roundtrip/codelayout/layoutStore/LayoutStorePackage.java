package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import com.velmetia.codelayout.layoutstore.impl.LayoutStorePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * 
 *        The <b>Package</b> for the model.
 *        It contains accessors for the meta objects to represent
 *        <ul>
 *          <li>each class,</li>
 *          <li>each feature of each class,</li>
 *          <li>each enum</li>
 *        </ul>
 *      
 */
public interface LayoutStorePackage extends EPackage
{
  /**
   * The package name.
   */
  String eNAME = "layoutStore";

  /**
   * The package namespace URI.
   */
  String eNS_URI = "http:///layoutStore.ecore";

  /**
   * The package namespace name.
   */
  String eNS_PREFIX = "layoutStore";

  /**
   * The singleton instance of the package.
   */
  LayoutStorePackage eINSTANCE = LayoutStorePackageImpl.init();

  /**
   * The meta object id for the '{@link LayoutStore <em>Page</em>}' class.
   */
  int PAGE = 0;

  /**
   * The feature id for the '<em><b>Root</b></em>' reference.
   */
  int PAGE__ROOT = 0;

  /**
   * The feature id for the '<em><b>Files</b></em>' reference list.
   */
  int PAGE__FILES = 1;

  /**
   * The feature id for the '<em><b>Timestamp</b></em>' attribute.
   */
  int PAGE__TIMESTAMP = 2;

  /**
   * The feature id for the '<em><b>Entries</b></em>' reference list.
   */
  int PAGE__ENTRIES = 3;

  /**
   * The feature id for the '<em><b>Count</b></em>' attribute.
   */
  int PAGE__COUNT = 4;

  /**
   * The feature id for the '<em><b>Modified</b></em>' attribute.
   */
  int PAGE__MODIFIED = 5;

  /**
   * The number of structural features of the '<em>Page</em>' class.
   */
  int PAGE_FEATURE_COUNT = 6;

  /**
   * The meta object id for the '{@link CodeLayout <em>Code Layout</em>}' class.
   */
  int CODE_LAYOUT = 1;

  /**
   * The feature id for the '<em><b>Children</b></em>' reference list.
   */
  int CODE_LAYOUT__CHILDREN = 0;

  /**
   * The feature id for the '<em><b>Parent</b></em>' reference.
   */
  int CODE_LAYOUT__PARENT = 1;

  /**
   * The number of structural features of the '<em>Code Layout</em>' class.
   */
  int CODE_LAYOUT_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link LayoutStoreElement <em>Layout Store Element</em>}' class.
   */
  int LAYOUT_STORE_ELEMENT = 3;

  /**
   * The feature id for the '<em><b>Node</b></em>' reference.
   */
  int LAYOUT_STORE_ELEMENT__NODE = 0;

  /**
   * The number of structural features of the '<em>Layout Store Element</em>' class.
   */
  int LAYOUT_STORE_ELEMENT_FEATURE_COUNT = 1;

  /**
   * The meta object id for the '{@link SourceFile <em>Section</em>}' class.
   */
  int SECTION = 2;

  /**
   * The feature id for the '<em><b>Node</b></em>' reference.
   */
  int SECTION__NODE = 0;

  /**
   * The feature id for the '<em><b>Entries</b></em>' reference list.
   */
  int SECTION__ENTRIES = 1;

  /**
   * The feature id for the '<em><b>Target</b></em>' reference.
   */
  int SECTION__TARGET = 2;

  /**
   * The feature id for the '<em><b>File Name</b></em>' attribute.
   */
  int SECTION__FILE_NAME = 3;

  /**
   * The feature id for the '<em><b>Line Ending</b></em>' attribute.
   */
  int SECTION__LINE_ENDING = 4;

  /**
   * The number of structural features of the '<em>Section</em>' class.
   */
  int SECTION_FEATURE_COUNT = 5;

  /**
   * The meta object id for the '{@link NodeRef <em>Frame</em>}' class.
   */
  int FRAME = 4;

  /**
   * The feature id for the '<em><b>Target</b></em>' reference.
   */
  int FRAME__TARGET = 0;

  /**
   * The feature id for the '<em><b>Sections</b></em>' reference list.
   */
  int FRAME__SECTIONS = 1;

  /**
   * The number of structural features of the '<em>Frame</em>' class.
   */
  int FRAME_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link ListLayout <em>Block</em>}' class.
   */
  int BLOCK = 5;

  /**
   * The feature id for the '<em><b>Node</b></em>' reference.
   */
  int BLOCK__NODE = 0;

  /**
   * The feature id for the '<em><b>Regions</b></em>' reference list.
   */
  int BLOCK__REGIONS = 1;

  /**
   * The feature id for the '<em><b>Enabled</b></em>' attribute.
   */
  int BLOCK__ENABLED = 2;

  /**
   * The number of structural features of the '<em>Block</em>' class.
   */
  int BLOCK_FEATURE_COUNT = 3;

  /**
   * The meta object id for the '{@link CodeNode <em>Code Node</em>}' class.
   */
  int CODE_NODE = 6;

  /**
   * The number of structural features of the '<em>Code Node</em>' class.
   */
  int CODE_NODE_FEATURE_COUNT = 0;

  /**
   * The meta object id for the '{@link ReferenceElement <em>Text</em>}' class.
   */
  int TEXT = 7;

  /**
   * The feature id for the '<em><b>Target</b></em>' reference.
   */
  int TEXT__TARGET = 0;

  /**
   * The number of structural features of the '<em>Text</em>' class.
   */
  int TEXT_FEATURE_COUNT = 1;

  /**
   * The meta object id for the '{@link SerializedRefElement <em>Image</em>}' class.
   */
  int IMAGE = 8;

  /**
   * The feature id for the '<em><b>Label</b></em>' attribute.
   */
  int IMAGE__LABEL = 0;

  /**
   * The feature id for the '<em><b>Class Name</b></em>' attribute.
   */
  int IMAGE__CLASS_NAME = 1;

  /**
   * The number of structural features of the '<em>Image</em>' class.
   */
  int IMAGE_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link SourceRefElement <em>Table</em>}' class.
   */
  int TABLE = 9;

  /**
   * The feature id for the '<em><b>Children</b></em>' reference list.
   */
  int TABLE__CHILDREN = 0;

  /**
   * The feature id for the '<em><b>Parent</b></em>' reference.
   */
  int TABLE__PARENT = 1;

  /**
   * The feature id for the '<em><b>File Name</b></em>' attribute.
   */
  int TABLE__FILE_NAME = 2;

  /**
   * The feature id for the '<em><b>Class Name</b></em>' attribute.
   */
  int TABLE__CLASS_NAME = 3;

  /**
   * The feature id for the '<em><b>Name</b></em>' attribute.
   */
  int TABLE__NAME = 4;

  /**
   * The feature id for the '<em><b>Start</b></em>' attribute.
   */
  int TABLE__START = 5;

  /**
   * The number of structural features of the '<em>Table</em>' class.
   */
  int TABLE_FEATURE_COUNT = 6;

  /**
   * The meta object id for the '{@link PartIdentifiable <em>Row</em>}' class.
   */
  int ROW = 10;

  /**
   * The feature id for the '<em><b>Target</b></em>' reference.
   */
  int ROW__TARGET = 0;

  /**
   * The feature id for the '<em><b>Offset</b></em>' attribute.
   */
  int ROW__OFFSET = 1;

  /**
   * The number of structural features of the '<em>Row</em>' class.
   */
  int ROW_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link CodeBlockElement <em>Cell</em>}' class.
   */
  int CELL = 11;

  /**
   * The feature id for the '<em><b>Segments</b></em>' reference list.
   */
  int CELL__SEGMENTS = 0;

  /**
   * The feature id for the '<em><b>Text</b></em>' attribute.
   */
  int CELL__TEXT = 1;

  /**
   * The number of structural features of the '<em>Cell</em>' class.
   */
  int CELL_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link RangeElement <em>Style</em>}' class.
   */
  int STYLE = 12;

  /**
   * The feature id for the '<em><b>Start</b></em>' attribute.
   */
  int STYLE__START = 0;

  /**
   * The feature id for the '<em><b>End</b></em>' attribute.
   */
  int STYLE__END = 1;

  /**
   * The number of structural features of the '<em>Style</em>' class.
   */
  int STYLE_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link CodeHolder <em>Code Holder</em>}' class.
   */
  int CODE_HOLDER = 13;

  /**
   * The feature id for the '<em><b>Item</b></em>' reference.
   */
  int CODE_HOLDER__ITEM = 0;

  /**
   * The number of structural features of the '<em>Code Holder</em>' class.
   */
  int CODE_HOLDER_FEATURE_COUNT = 1;

  /**
   * The meta object id for the '{@link TextBearing <em>Layout</em>}' class.
   */
  int LAYOUT = 14;

  /**
   * The feature id for the feature that '<em>Layout</em>' inherits from its supertype.
   */
  int LAYOUT__INHERITED_FEATURE = 0;

  /**
   * The feature id for the '<em><b>Text</b></em>' attribute.
   */
  int LAYOUT__TEXT = 1;

  /**
   * The number of structural features of the '<em>Layout</em>' class.
   */
  int LAYOUT_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link LayoutSequence <em>Group</em>}' class.
   */
  int GROUP = 15;

  /**
   * The feature id for the '<em><b>Item</b></em>' reference.
   */
  int GROUP__ITEM = 0;

  /**
   * The feature id for the '<em><b>Groups</b></em>' reference list.
   */
  int GROUP__GROUPS = 1;

  /**
   * The number of structural features of the '<em>Group</em>' class.
   */
  int GROUP_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '{@link ElementContainer <em>Region</em>}' class.
   */
  int REGION = 16;

  /**
   * The feature id for the '<em><b>Objects</b></em>' reference list.
   */
  int REGION__OBJECTS = 0;

  /**
   * The number of structural features of the '<em>Region</em>' class.
   */
  int REGION_FEATURE_COUNT = 1;

  /**
   * The meta object id for the '{@link LineSeparator <em>Line Separator</em>}' enum.
   */
  int LINE_SEPARATOR = 17;


  /**
   * Returns the meta object for class '{@link LayoutStore <em>Page</em>}'.
   * @return the meta object for class '<em>Page</em>'.
   * @see LayoutStore
   */
  EClass getPage();

  /**
   * Returns the meta object for the reference '{@link LayoutStore#getRoot <em>Root</em>}'.
   * @return the meta object for the reference '<em>Root</em>'.
   * @see LayoutStore#getRoot()
   * @see #getPage()
   */
  EReference getPage_Root();

  /**
   * Returns the meta object for the reference list '{@link LayoutStore#getFiles <em>Files</em>}'.
   * @return the meta object for the reference list '<em>Files</em>'.
   * @see LayoutStore#getFiles()
   * @see #getPage()
   */
  EReference getPage_Files();

  /**
   * Returns the meta object for the attribute '{@link LayoutStore#getTimestamp <em>Timestamp</em>}'.
   * @return the meta object for the attribute '<em>Timestamp</em>'.
   * @see LayoutStore#getTimestamp()
   * @see #getPage()
   */
  EAttribute getPage_Timestamp();

  /**
   * Returns the meta object for the reference list '{@link LayoutStore#getEntries <em>Entries</em>}'.
   * @return the meta object for the reference list '<em>Entries</em>'.
   * @see LayoutStore#getEntries()
   * @see #getPage()
   */
  EReference getPage_Entries();

  /**
   * Returns the meta object for the attribute '{@link LayoutStore#getCount <em>Count</em>}'.
   * @return the meta object for the attribute '<em>Count</em>'.
   * @see LayoutStore#getCount()
   * @see #getPage()
   */
  EAttribute getPage_Count();

  /**
   * Returns the meta object for the attribute '{@link LayoutStore#getModified <em>Modified</em>}'.
   * @return the meta object for the attribute '<em>Modified</em>'.
   * @see LayoutStore#getModified()
   * @see #getPage()
   */
  EAttribute getPage_Modified();

  /**
   * Returns the meta object for class '{@link CodeLayout <em>Code Layout</em>}'.
   * @return the meta object for class '<em>Code Layout</em>'.
   * @see CodeLayout
   */
  EClass getCodeLayout();

  /**
   * Returns the meta object for the reference list '{@link CodeLayout#getChildren <em>Children</em>}'.
   * @return the meta object for the reference list '<em>Children</em>'.
   * @see CodeLayout#getChildren()
   * @see #getCodeLayout()
   */
  EReference getCodeLayout_Children();

  /**
   * Returns the meta object for the reference '{@link CodeLayout#getParent <em>Parent</em>}'.
   * @return the meta object for the reference '<em>Parent</em>'.
   * @see CodeLayout#getParent()
   * @see #getCodeLayout()
   */
  EReference getCodeLayout_Parent();

  /**
   * Returns the meta object for class '{@link SourceFile <em>Section</em>}'.
   * @return the meta object for class '<em>Section</em>'.
   * @see SourceFile
   */
  EClass getSection();

  /**
   * Returns the meta object for the reference list '{@link SourceFile#getEntries <em>Entries</em>}'.
   * @return the meta object for the reference list '<em>Entries</em>'.
   * @see SourceFile#getEntries()
   * @see #getSection()
   */
  EReference getSection_Entries();

  /**
   * Returns the meta object for the reference '{@link SourceFile#getTarget <em>Target</em>}'.
   * @return the meta object for the reference '<em>Target</em>'.
   * @see SourceFile#getTarget()
   * @see #getSection()
   */
  EReference getSection_Target();

  /**
   * Returns the meta object for the attribute '{@link SourceFile#getFileName <em>File Name</em>}'.
   * @return the meta object for the attribute '<em>File Name</em>'.
   * @see SourceFile#getFileName()
   * @see #getSection()
   */
  EAttribute getSection_FileName();

  /**
   * Returns the meta object for the attribute '{@link SourceFile#getLineEnding <em>Line Ending</em>}'.
   * @return the meta object for the attribute '<em>Line Ending</em>'.
   * @see SourceFile#getLineEnding()
   * @see #getSection()
   */
  EAttribute getSection_LineEnding();

  /**
   * Returns the meta object for class '{@link LayoutStoreElement <em>Layout Store Element</em>}'.
   * @return the meta object for class '<em>Layout Store Element</em>'.
   * @see LayoutStoreElement
   */
  EClass getLayoutStoreElement();

  /**
   * Returns the meta object for the reference '{@link LayoutStoreElement#getNode <em>Node</em>}'.
   * @return the meta object for the reference '<em>Node</em>'.
   * @see LayoutStoreElement#getNode()
   * @see #getLayoutStoreElement()
   */
  EReference getLayoutStoreElement_Node();

  /**
   * Returns the meta object for class '{@link NodeRef <em>Frame</em>}'.
   * @return the meta object for class '<em>Frame</em>'.
   * @see NodeRef
   */
  EClass getFrame();

  /**
   * Returns the meta object for the reference '{@link NodeRef#getTarget <em>Target</em>}'.
   * @return the meta object for the reference '<em>Target</em>'.
   * @see NodeRef#getTarget()
   * @see #getFrame()
   */
  EReference getFrame_Target();

  /**
   * Returns the meta object for the reference list '{@link NodeRef#getSections <em>Sections</em>}'.
   * @return the meta object for the reference list '<em>Sections</em>'.
   * @see NodeRef#getSections()
   * @see #getFrame()
   */
  EReference getFrame_Sections();

  /**
   * Returns the meta object for class '{@link ListLayout <em>Block</em>}'.
   * @return the meta object for class '<em>Block</em>'.
   * @see ListLayout
   */
  EClass getBlock();

  /**
   * Returns the meta object for the reference list '{@link ListLayout#getItems <em>Regions</em>}'.
   * @return the meta object for the reference list '<em>Regions</em>'.
   * @see ListLayout#getItems()
   * @see #getBlock()
   */
  EReference getBlock_Regions();

  /**
   * Returns the meta object for the attribute '{@link ListLayout#isEnabled <em>Enabled</em>}'.
   * @return the meta object for the attribute '<em>Enabled</em>'.
   * @see ListLayout#isEnabled()
   * @see #getBlock()
   */
  EAttribute getBlock_Enabled();

  /**
   * Returns the meta object for class '{@link CodeNode <em>Code Node</em>}'.
   * @return the meta object for class '<em>Code Node</em>'.
   * @see CodeNode
   */
  EClass getCodeNode();

  /**
   * Returns the meta object for class '{@link ReferenceElement <em>Text</em>}'.
   * @return the meta object for class '<em>Text</em>'.
   * @see ReferenceElement
   */
  EClass getText();

  /**
   * Returns the meta object for the reference '{@link ReferenceElement#getTarget <em>Target</em>}'.
   * @return the meta object for the reference '<em>Target</em>'.
   * @see ReferenceElement#getTarget()
   * @see #getText()
   */
  EReference getText_Target();

  /**
   * Returns the meta object for class '{@link SerializedRefElement <em>Image</em>}'.
   * @return the meta object for class '<em>Image</em>'.
   * @see SerializedRefElement
   */
  EClass getImage();

  /**
   * Returns the meta object for the attribute '{@link SerializedRefElement#getLabel <em>Label</em>}'.
   * @return the meta object for the attribute '<em>Label</em>'.
   * @see SerializedRefElement#getLabel()
   * @see #getImage()
   */
  EAttribute getImage_Label();

  /**
   * Returns the meta object for the attribute '{@link SerializedRefElement#getClassName <em>Class Name</em>}'.
   * @return the meta object for the attribute '<em>Class Name</em>'.
   * @see SerializedRefElement#getClassName()
   * @see #getImage()
   */
  EAttribute getImage_ClassName();

  /**
   * Returns the meta object for class '{@link SourceRefElement <em>Table</em>}'.
   * @return the meta object for class '<em>Table</em>'.
   * @see SourceRefElement
   */
  EClass getTable();

  /**
   * Returns the meta object for the attribute '{@link SourceRefElement#getFileName <em>File Name</em>}'.
   * @return the meta object for the attribute '<em>File Name</em>'.
   * @see SourceRefElement#getFileName()
   * @see #getTable()
   */
  EAttribute getTable_FileName();

  /**
   * Returns the meta object for the attribute '{@link SourceRefElement#getClassName <em>Class Name</em>}'.
   * @return the meta object for the attribute '<em>Class Name</em>'.
   * @see SourceRefElement#getClassName()
   * @see #getTable()
   */
  EAttribute getTable_ClassName();

  /**
   * Returns the meta object for the attribute '{@link SourceRefElement#getName <em>Name</em>}'.
   * @return the meta object for the attribute '<em>Name</em>'.
   * @see SourceRefElement#getName()
   * @see #getTable()
   */
  EAttribute getTable_Name();

  /**
   * Returns the meta object for the attribute '{@link SourceRefElement#getStart <em>Start</em>}'.
   * @return the meta object for the attribute '<em>Start</em>'.
   * @see SourceRefElement#getStart()
   * @see #getTable()
   */
  EAttribute getTable_Start();

  /**
   * Returns the meta object for class '{@link PartIdentifiable <em>Row</em>}'.
   * @return the meta object for class '<em>Row</em>'.
   * @see PartIdentifiable
   */
  EClass getRow();

  /**
   * Returns the meta object for the attribute '{@link PartIdentifiable#getOffset <em>Offset</em>}'.
   * @return the meta object for the attribute '<em>Offset</em>'.
   * @see PartIdentifiable#getOffset()
   * @see #getRow()
   */
  EAttribute getRow_Offset();

  /**
   * Returns the meta object for class '{@link CodeBlockElement <em>Cell</em>}'.
   * @return the meta object for class '<em>Cell</em>'.
   * @see CodeBlockElement
   */
  EClass getCell();

  /**
   * Returns the meta object for the reference list '{@link CodeBlockElement#getSegments <em>Segments</em>}'.
   * @return the meta object for the reference list '<em>Segments</em>'.
   * @see CodeBlockElement#getSegments()
   * @see #getCell()
   */
  EReference getCell_Segments();

  /**
   * Returns the meta object for the attribute '{@link CodeBlockElement#getText <em>Text</em>}'.
   * @return the meta object for the attribute '<em>Text</em>'.
   * @see CodeBlockElement#getText()
   * @see #getCell()
   */
  EAttribute getCell_Text();

  /**
   * Returns the meta object for class '{@link RangeElement <em>Style</em>}'.
   * @return the meta object for class '<em>Style</em>'.
   * @see RangeElement
   */
  EClass getStyle();

  /**
   * Returns the meta object for the attribute '{@link RangeElement#getStart <em>Start</em>}'.
   * @return the meta object for the attribute '<em>Start</em>'.
   * @see RangeElement#getStart()
   * @see #getStyle()
   */
  EAttribute getStyle_Start();

  /**
   * Returns the meta object for the attribute '{@link RangeElement#getEnd <em>End</em>}'.
   * @return the meta object for the attribute '<em>End</em>'.
   * @see RangeElement#getEnd()
   * @see #getStyle()
   */
  EAttribute getStyle_End();

  /**
   * Returns the meta object for class '{@link CodeHolder <em>Code Holder</em>}'.
   * @return the meta object for class '<em>Code Holder</em>'.
   * @see CodeHolder
   */
  EClass getCodeHolder();

  /**
   * Returns the meta object for the reference '{@link CodeHolder#getItem <em>Item</em>}'.
   * @return the meta object for the reference '<em>Item</em>'.
   * @see CodeHolder#getItem()
   * @see #getCodeHolder()
   */
  EReference getCodeHolder_Item();

  /**
   * Returns the meta object for class '{@link TextBearing <em>Layout</em>}'.
   * @return the meta object for class '<em>Layout</em>'.
   * @see TextBearing
   */
  EClass getLayout();

  /**
   * Returns the meta object for the '<em>Text</em>' attribute of '<em>Layout</em>'.
   * @return the meta object for the attribute '<em>Text</em>'.
   * @see #getLayout()
   */
  EAttribute getLayout_Text();

  /**
   * Returns the meta object for class '{@link LayoutSequence <em>Group</em>}'.
   * @return the meta object for class '<em>Group</em>'.
   * @see LayoutSequence
   */
  EClass getGroup();

  /**
   * Returns the meta object for the reference list '{@link LayoutSequence#getGroups <em>Groups</em>}'.
   * @return the meta object for the reference list '<em>Groups</em>'.
   * @see LayoutSequence#getGroups()
   * @see #getGroup()
   */
  EReference getGroup_Groups();

  /**
   * Returns the meta object for class '{@link ElementContainer <em>Region</em>}'.
   * @return the meta object for class '<em>Region</em>'.
   * @see ElementContainer
   */
  EClass getRegion();

  /**
   * Returns the meta object for the reference list '{@link ElementContainer#getObjects <em>Objects</em>}'.
   * @return the meta object for the reference list '<em>Objects</em>'.
   * @see ElementContainer#getObjects()
   * @see #getRegion()
   */
  EReference getRegion_Objects();

  /**
   * Returns the meta object for enum '{@link LineSeparator <em>Line Separator</em>}'.
   * @return the meta object for enum '<em>Line Separator</em>'.
   * @see LineSeparator
   */
  EEnum getLineSeparator();

  /**
   * Returns the factory that creates the instances of the model.
   * @return the factory that creates the instances of the model.
   */
  LayoutStoreFactory getLayoutStoreFactory();

  /**
   * 
   *        Defines literals for the meta objects that represent
   *        <ul>
   *          <li>each class,</li>
   *          <li>each feature of each class,</li>
   *          <li>each enum</li>
   *        </ul>
   *      
   */
  interface Literals
  {
    /**
     * The meta object literal for the '{@link LayoutStore <em>Page</em>}' class.
     */
    EClass PAGE = eINSTANCE.getPage();

    /**
     * The meta object literal for the '<em><b>Root</b></em>' reference feature.
     */
    EReference PAGE__ROOT = eINSTANCE.getPage_Root();

    /**
     * The meta object literal for the '<em><b>Files</b></em>' reference list feature.
     */
    EReference PAGE__FILES = eINSTANCE.getPage_Files();

    /**
     * The meta object literal for the '<em><b>Timestamp</b></em>' attribute feature.
     */
    EAttribute PAGE__TIMESTAMP = eINSTANCE.getPage_Timestamp();

    /**
     * The meta object literal for the '<em><b>Entries</b></em>' reference list feature.
     */
    EReference PAGE__ENTRIES = eINSTANCE.getPage_Entries();

    /**
     * The meta object literal for the '<em><b>Count</b></em>' attribute feature.
     */
    EAttribute PAGE__COUNT = eINSTANCE.getPage_Count();

    /**
     * The meta object literal for the '<em><b>Modified</b></em>' attribute feature.
     */
    EAttribute PAGE__MODIFIED = eINSTANCE.getPage_Modified();

    /**
     * The meta object literal for the '{@link CodeLayout <em>Code Layout</em>}' class.
     */
    EClass CODE_LAYOUT = eINSTANCE.getCodeLayout();

    /**
     * The meta object literal for the '<em><b>Children</b></em>' reference list feature.
     */
    EReference CODE_LAYOUT__CHILDREN = eINSTANCE.getCodeLayout_Children();

    /**
     * The meta object literal for the '<em><b>Parent</b></em>' reference feature.
     */
    EReference CODE_LAYOUT__PARENT = eINSTANCE.getCodeLayout_Parent();

    /**
     * The meta object literal for the '{@link SourceFile <em>Section</em>}' class.
     */
    EClass SECTION = eINSTANCE.getSection();

    /**
     * The meta object literal for the '<em><b>Entries</b></em>' reference list feature.
     */
    EReference SECTION__ENTRIES = eINSTANCE.getSection_Entries();

    /**
     * The meta object literal for the '<em><b>Target</b></em>' reference feature.
     */
    EReference SECTION__TARGET = eINSTANCE.getSection_Target();

    /**
     * The meta object literal for the '<em><b>File Name</b></em>' attribute feature.
     */
    EAttribute SECTION__FILE_NAME = eINSTANCE.getSection_FileName();

    /**
     * The meta object literal for the '<em><b>Line Ending</b></em>' attribute feature.
     */
    EAttribute SECTION__LINE_ENDING = eINSTANCE.getSection_LineEnding();

    /**
     * The meta object literal for the '{@link LayoutStoreElement <em>Layout Store Element</em>}' class.
     */
    EClass LAYOUT_STORE_ELEMENT = eINSTANCE.getLayoutStoreElement();

    /**
     * The meta object literal for the '<em><b>Node</b></em>' reference feature.
     */
    EReference LAYOUT_STORE_ELEMENT__NODE = eINSTANCE.getLayoutStoreElement_Node();

    /**
     * The meta object literal for the '{@link NodeRef <em>Frame</em>}' class.
     */
    EClass FRAME = eINSTANCE.getFrame();

    /**
     * The meta object literal for the '<em><b>Target</b></em>' reference feature.
     */
    EReference FRAME__TARGET = eINSTANCE.getFrame_Target();

    /**
     * The meta object literal for the '<em><b>Sections</b></em>' reference list feature.
     */
    EReference FRAME__SECTIONS = eINSTANCE.getFrame_Sections();

    /**
     * The meta object literal for the '{@link ListLayout <em>Block</em>}' class.
     */
    EClass BLOCK = eINSTANCE.getBlock();

    /**
     * The meta object literal for the '<em><b>Regions</b></em>' reference list feature.
     */
    EReference BLOCK__REGIONS = eINSTANCE.getBlock_Regions();

    /**
     * The meta object literal for the '<em><b>Enabled</b></em>' attribute feature.
     */
    EAttribute BLOCK__ENABLED = eINSTANCE.getBlock_Enabled();

    /**
     * The meta object literal for the '{@link CodeNode <em>Code Node</em>}' class.
     */
    EClass CODE_NODE = eINSTANCE.getCodeNode();

    /**
     * The meta object literal for the '{@link ReferenceElement <em>Text</em>}' class.
     */
    EClass TEXT = eINSTANCE.getText();

    /**
     * The meta object literal for the '<em><b>Target</b></em>' reference feature.
     */
    EReference TEXT__TARGET = eINSTANCE.getText_Target();

    /**
     * The meta object literal for the '{@link SerializedRefElement <em>Image</em>}' class.
     */
    EClass IMAGE = eINSTANCE.getImage();

    /**
     * The meta object literal for the '<em><b>Label</b></em>' attribute feature.
     */
    EAttribute IMAGE__LABEL = eINSTANCE.getImage_Label();

    /**
     * The meta object literal for the '<em><b>Class Name</b></em>' attribute feature.
     */
    EAttribute IMAGE__CLASS_NAME = eINSTANCE.getImage_ClassName();

    /**
     * The meta object literal for the '{@link SourceRefElement <em>Table</em>}' class.
     */
    EClass TABLE = eINSTANCE.getTable();

    /**
     * The meta object literal for the '<em><b>File Name</b></em>' attribute feature.
     */
    EAttribute TABLE__FILE_NAME = eINSTANCE.getTable_FileName();

    /**
     * The meta object literal for the '<em><b>Class Name</b></em>' attribute feature.
     */
    EAttribute TABLE__CLASS_NAME = eINSTANCE.getTable_ClassName();

    /**
     * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
     */
    EAttribute TABLE__NAME = eINSTANCE.getTable_Name();

    /**
     * The meta object literal for the '<em><b>Start</b></em>' attribute feature.
     */
    EAttribute TABLE__START = eINSTANCE.getTable_Start();

    /**
     * The meta object literal for the '{@link PartIdentifiable <em>Row</em>}' class.
     */
    EClass ROW = eINSTANCE.getRow();

    /**
     * The meta object literal for the '<em><b>Offset</b></em>' attribute feature.
     */
    EAttribute ROW__OFFSET = eINSTANCE.getRow_Offset();

    /**
     * The meta object literal for the '{@link CodeBlockElement <em>Cell</em>}' class.
     */
    EClass CELL = eINSTANCE.getCell();

    /**
     * The meta object literal for the '<em><b>Segments</b></em>' reference list feature.
     */
    EReference CELL__SEGMENTS = eINSTANCE.getCell_Segments();

    /**
     * The meta object literal for the '<em><b>Text</b></em>' attribute feature.
     */
    EAttribute CELL__TEXT = eINSTANCE.getCell_Text();

    /**
     * The meta object literal for the '{@link RangeElement <em>Style</em>}' class.
     */
    EClass STYLE = eINSTANCE.getStyle();

    /**
     * The meta object literal for the '<em><b>Start</b></em>' attribute feature.
     */
    EAttribute STYLE__START = eINSTANCE.getStyle_Start();

    /**
     * The meta object literal for the '<em><b>End</b></em>' attribute feature.
     */
    EAttribute STYLE__END = eINSTANCE.getStyle_End();

    /**
     * The meta object literal for the '{@link CodeHolder <em>Code Holder</em>}' class.
     */
    EClass CODE_HOLDER = eINSTANCE.getCodeHolder();

    /**
     * The meta object literal for the '<em><b>Item</b></em>' reference feature.
     */
    EReference CODE_HOLDER__ITEM = eINSTANCE.getCodeHolder_Item();

    /**
     * The meta object literal for the '{@link TextBearing <em>Layout</em>}' class.
     */
    EClass LAYOUT = eINSTANCE.getLayout();

    /**
     * The meta object literal for the '<em><b>Text</b></em>' attribute feature.
     */
    EAttribute LAYOUT__TEXT = eINSTANCE.getLayout_Text();

    /**
     * The meta object literal for the '{@link LayoutSequence <em>Group</em>}' class.
     */
    EClass GROUP = eINSTANCE.getGroup();

    /**
     * The meta object literal for the '<em><b>Groups</b></em>' reference list feature.
     */
    EReference GROUP__GROUPS = eINSTANCE.getGroup_Groups();

    /**
     * The meta object literal for the '{@link ElementContainer <em>Region</em>}' class.
     */
    EClass REGION = eINSTANCE.getRegion();

    /**
     * The meta object literal for the '<em><b>Objects</b></em>' reference list feature.
     */
    EReference REGION__OBJECTS = eINSTANCE.getRegion_Objects();

    /**
     * The meta object literal for the '{@link LineSeparator <em>Line Separator</em>}' enum.
     */
    EEnum LINE_SEPARATOR = eINSTANCE.getLineSeparator();

  }

} //LayoutStorePackage
