package com.velmetia.obf.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.wizard.edit.EditClassDiagramProbe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does, on a workspace with the project
 * "shop" and its model shop.uml; a probe installed from the OSGi console opens a class diagram of
 * it in the class diagram editor, whose licence check asks for a licence and is refused, and works
 * in the editor behind that check.
 */
class EditClassDiagramIT {

	@TempDir
	Path tmp;

	/**
	 * In the open diagram: the palette's creation tools are refused by the licence overlay and get
	 * their creation commands behind it, where the class tool's command runs on the editor's stack,
	 * draws the class and is undone and redone; a second class is aligned left on the first, the
	 * first renamed by direct edit, hidden by the hide command and revealed, an association drawn
	 * between the two (its creation undone and redone, twice) and its second end renamed in the association dialog, the second deleted with its association (no connection part stays;
	 * the delete undone, which draws it where it was, and redone), and
	 * saving writes the diagram's node and the model, which the diagram opened next draws; Edit > Undo right after the save undoes the
	 * delete, and Redo deletes again; a new class is nested in the first by the
	 * containment tool and undone; the first given an attribute (its
	 * creation undone and redone), whose compartment the collapse command collapses (hidden in the diagram model, no figure) and expands, and undo expands again;
	 * given two more attributes, each of its three rows shows whole inside its box; the hints view shows the hints for the diagram; the
	 * diagram preference pages are there with their defaults, and a diagram background colour
	 * applied on the Colors and Fonts page shows in the diagram opened next; the diagram is
	 * exported as a PNG and an SVG; the validate command marks the class named in lower case, with the core's
	 * quick fix; saving leaves the editor clean. The model's class dropped on the diagram is drawn,
	 * its derived attribute hidden and shown,
	 * its other attribute made an association, and it is moved into a new package,
	 * which imports another class through the element import dialog, whose list of imports then labels
	 * the import by the class's name and icon. The palette's comment, package import and merge,
	 * template signature, parameter and binding tools draw their elements, each undone and redone;
	 * an applied stereotype, a keyword and an association end's multiplicity are drawn, and the association's
	 * target end reconnected;
	 * more commands of the context menu (hidden relationships,
	 * contained elements, appearance and size reset, a filter, Show All) and the editor's Delete action;
	 * the Appearance tab's Bold and Italic, drawn at once and taken back by Reset Appearance.
	 */
	@Test
	void theOpenClassDiagramExportsValidatesAndShowsHintsAndPreferences() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"><ownedAttribute xmi:id=\"p1\" name=\"total\" isDerived=\"true\"/>"
						+ "<ownedAttribute xmi:id=\"p2\" name=\"parts\" type=\"c1\"/></packagedElement>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c3\" name=\"order\"/>", "</uml:Model>", ""));
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, EditClassDiagramProbe.class, "com.velmetia.obf.wizard.edit");
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog\neditor: ProbeEditor\ncontents: DiagramElementEditPart of shop, background RGB {255, 255, 255}\neditor's model: shop\n"), probeResult);
		// the diagram's background gradient painted twice leaves the content pane's bounds as they were
		assertTrue(probeResult.contains("\npainted twice: content pane keeps its bounds true ("), probeResult);
		assertTrue(probeResult.contains("Class tool on DiagramElementEditPart: false, behind the licence check: CreateClassCommand true"), probeResult);
		assertTrue(probeResult.contains("created: [Product, order, Class1], drawn: [Class1 ClassEditPart]\nundone: [Product, order], drawn: []\n"
				+ "redone: [Product, order, Class1], drawn: [Class1 ClassEditPart]\n"), probeResult);
		assertTrue(probeResult.contains("aligned: 40 40, from 300\nrenamed: [Product, order, Customer, Class2], drawn: [Customer ClassEditPart, Class2 ClassEditPart]\n"
				+ "hidden: [Class2 ClassEditPart]\nrevealed: [Customer ClassEditPart, Class2 ClassEditPart], reveal command handled: true\n"
				+ "associated: [Product, order, Customer, Class2, ], drawn: [Customer ClassEditPart, Class2 ClassEditPart], "
				+ "edges: [AssociationEditPart Customer-Class2]\n"
				+ "association undone: [Product, order, Customer, Class2], edges: []\n"
				+ "association redone: [Product, order, Customer, Class2, ], edges: [AssociationEditPart Customer-Class2]\n"
				+ "association undone again: [Product, order, Customer, Class2], edges: []\n"
				+ "association redone again: [Product, order, Customer, Class2, ], edges: [AssociationEditPart Customer-Class2]\n"
				+ "association dialog: AssociationDialog2, ends [customer, class2], after OK [customer, buyer], closed: true\n"
				+ "deleted: [Product, order, Customer], drawn: [Customer ClassEditPart], diagram edges: 0, edge parts: []\n"
				+ "delete undone: [Product, order, Customer, Class2, ], drawn: [Customer ClassEditPart, Class2 ClassEditPart], Class2 at Point(40, 235), "
				+ "edges: [AssociationEditPart Customer-Class2]\n"
				+ "delete redone: [Product, order, Customer], drawn: [Customer ClassEditPart], diagram edges: 0, edge parts: []\nsaved: diagram shows Customer: true, nodes: 1, edges: 0, model: true false, dirty: false\n"
				+ "undone after the save: [Product, order, Customer, Class2, ], drawn: [Customer ClassEditPart, Class2 ClassEditPart]\n"
				+ "redone: [Product, order, Customer], drawn: [Customer ClassEditPart], dirty: false\n"), probeResult);
		// the containment tool nests the new class in Customer, drawn with its containment edge to Customer
		// (GeneralizationRefresher); undone, the package owns it again and it is gone with its creation
		assertTrue(probeResult.contains("nested in Customer: [Class1], package: [Product, order, Customer], edges: [ContainmentConnectionEditPart Class1-Customer]\n"
				+ "unnested: [Product, order, Customer]\n"), probeResult);
		// a constraint's style on Customer's node, removed through Customer's model element, leaves the node no merged style
		assertTrue(probeResult.contains("\nconstraint style removed by model element: true\n"), probeResult);
		// the containment entry of a link drag's connection kind menu hands the drag the containment's command
		assertTrue(probeResult.contains("\nconnection menu's containment entry: CreateContainmentCommand\n"), probeResult);
		assertTrue(probeResult.contains("attribute: model [attribute1 true], figures [AttributeEditPart true]\n"
				+ "attribute undone: model [], figures []\nattribute redone: model [attribute1 true], figures [AttributeEditPart true]\ncollapse=true: model [attribute1 false], figures []\n"
				+ "collapse=false: model [attribute1 true], figures [AttributeEditPart true]\ncollapse=true: model [attribute1 false], figures []\n"
				+ "collapse undone: model [attribute1 true], figures [AttributeEditPart true]\n"
				+ "rows whole: [attribute1 true, attribute2 true, attribute3 true]\nhint view"), probeResult);
		assertTrue(probeResult.contains("Interface tool on DiagramElementEditPart: false, behind the licence check: CreateInterfaceCommand true"), probeResult);
		assertTrue(probeResult.contains("hint view: HintView, diagram hints: 7, shown: 7"), probeResult);
		// the model's Product dropped on the diagram is drawn by the class diagram's drop handler, its derived attribute
		// hidden by "Hide Derived Elements" and shown by undo, its attribute "parts" made a self association by
		// "Convert to Reference"; the containment tool moves it into a drawn package, into which the element import
		// dialog ("Configure Element Imports...") imports order
		assertTrue(probeResult.contains("dropped: [Customer ClassEditPart, Product ClassEditPart], Product model [total true, parts true], figures [AttributeEditPart true, AttributeEditPart true]\n"
				+ "derived hidden: model [total false, parts true], figures [AttributeEditPart true]\nshown again: model [total true, parts true], figures [AttributeEditPart true, AttributeEditPart true]\n"
				+ "referenced: model [total true, parts false], figures [AttributeEditPart true], association: true, edges: [AssociationEditPart Product-Product]\n"), probeResult);
		assertTrue(probeResult.contains("contained: Product, package: [order, Customer, ], drawn: [Customer ClassEditPart, Product ClassEditPart, package1 PackageEditPart]\nelement imports: [order]\nimport labels: [order], class icon: true\n"), probeResult);
		// the palette's tools drawn by the mapping rules, each undone and redone; the stereotype, keyword and multiplicities drawn
		// a click on Customer's comment indicator shows its closed comment in one step (one undo closes it again); a handle
		// button made with a caption and an image shows both
		assertTrue(probeResult.contains("comment: 1 CommentEditPart [-], CommentConnectionEditPart [-], undone: 0 CommentEditPart [], CommentConnectionEditPart [], "
				+ "redone: 1 CommentEditPart [-], CommentConnectionEditPart [-]\n"
				+ "comment's close button clicked: CommentEditPart [], one undo: CommentEditPart [-]\n"
				+ "comment indicator clicked: CommentEditPart [-], one undo: CommentEditPart [], undo of the close: CommentEditPart [-]\n"
				+ "button with caption and image: Parents true\n"
				+ "package import: 1 PackageImportEditPart [-], undone: 0 PackageImportEditPart [], redone: 1 PackageImportEditPart [-]\n"
				+ "package merge: 1 PackageMergeEditPart [-], undone: 0 PackageMergeEditPart [], redone: 1 PackageMergeEditPart [-]\n"
				+ "template signature: true TemplateSignatureEditPart [-], ClassifierTemplateParameterEditPart [T], undone: false TemplateSignatureEditPart [], "
				+ "ClassifierTemplateParameterEditPart [], redone: true TemplateSignatureEditPart [-], ClassifierTemplateParameterEditPart [T]\n"
				+ "template parameter: 2 ClassifierTemplateParameterEditPart [T, Type], undone: 1 ClassifierTemplateParameterEditPart [T], redone: 2 ClassifierTemplateParameterEditPart [T, Type]\n"
				+ "template binding: [Customer__anonymousBindingClass] TemplateBindingEditPart [-], undone: [] TemplateBindingEditPart [], redone: [Customer__anonymousBindingClass] TemplateBindingEditPart [-]\n"
				+ "stereotype and keyword: StereotypeApplicationEditPart [PersistentPart], KeywordEditPart [entity]\nassociation ends: [product *]\n"
				+ "labels moved at zoom 2: [20.0 10.0, 20.0 10.0]\n"
				+ "palette tools undone: [Customer ClassEditPart, Product ClassEditPart, package1 PackageEditPart], 4 0\n"), probeResult);
		// the new association's target end reconnected from Product onto Customer: the end that Product owned goes to
		// Customer's attributes, the other end is typed by Customer; undone, the ends are as they were
		assertTrue(probeResult.contains("\nassociation reconnected onto Customer: [Customer in Customer, Customer in Customer], "
				+ "undone: [Customer in Product, Product in Customer]\n"), probeResult);
		// the Usage tool from Customer to Product creates and draws the usage, undone and redone; a static attribute is underlined, the plain ones not
		assertTrue(probeResult.contains("usage command: CreateUsageCommand\nusage: [Usage to Product] UsageConnectionEditPart [-], undone: [] UsageConnectionEditPart [], "
				+ "redone: [Usage to Product] UsageConnectionEditPart [-]\n"
				+ "underlined: [attribute1 false, attribute2 false, attribute3 false] -> [attribute1 true, attribute2 false, attribute3 false]\n"), probeResult);
		// more of the context menu's commands and the editor's actions, on Customer, Product and their association
		assertTrue(probeResult.contains("edge hidden: [AssociationEditPart Product-Product], offered: true\n"
				+ "hidden relationships shown: [AssociationEditPart Customer-Product, AssociationEditPart Product-Product], offered: false\n"
				+ "contained hidden: [TextLabelImpl false, QualifierImpl false]\ncontained shown: [TextLabelImpl true, QualifierImpl true]\n"
				+ "derived hidden: model [total false, parts false, customer true], figures []\nappearance reset: model [total true, parts false, customer true], "
				+ "figures [AttributeEditPart true]\n"
				+ "sized: 300.0x200.0, drawn Dimension(300, 200)\nsize reset: -1.0x-1.0, drawn as before: true\n"
				+ "static members filter: true, rows drawn [attribute2, attribute3]\n"
				+ "static members filter: false, rows drawn [attribute1, attribute2, attribute3]\n"
				+ "non-public members filter: true, rows drawn [attribute1, attribute3]\n"
				+ "non-public members filter: false, rows drawn [attribute1, attribute2, attribute3]\n"
				+ "hidden: [Product ClassEditPart, package1 PackageEditPart]\nshow all: [Customer ClassEditPart, Product ClassEditPart, package1 PackageEditPart]\n"
				+ "delete action: DeleteElementAction ran [com.velmetia.diagrams.editor.deleteElementCommand]\n"), probeResult);
		// order dragged from the Model Explorer onto the diagram: the viewer's drop listener of the EMF local transfer
		// asks the diagram with it, the licence overlay refuses the drop, behind it order is drawn
		assertTrue(probeResult.contains("dragged: EmfDropListener [order] on DiagramElementEditPart, dropped: false, drop command runs: false\n"
				+ "behind the licence check: [Customer ClassEditPart, Product ClassEditPart, package1 PackageEditPart, order ClassEditPart]\n"), probeResult);
		// a letter typed on the selected Customer opens its name's editor, as click-click does, and each commits a rename;
		// a click on an attribute row selects it: no error dialog, no error logged (none from the name editor's locator)
		// the row's editor for a feature without a figure (at zoom 2) opens empty; the missing figure is logged, not thrown
		assertTrue(probeResult.contains("typed on the class: editor S, renamed: Shopper, undone: Customer\n"
				+ "name's editor: Customer, renamed: Buyer, undone: Customer\nrow clicked: selected [attribute1], dialogs [], errors logged []\n"
				+ "row's editor without a figure: [], logged [UML Lab internal error: No figure for the feature NONE java.lang.NullPointerException, "
				+ "UML Lab internal warning: The figure null has no text to edit java.lang.UnsupportedOperationException, "
				+ "UML Lab internal error: No figure for the feature NONE java.lang.RuntimeException]\n"), probeResult);
		// an attribute's text, then an operation's, typed on Customer's name adds the member, drawn as a row of the grown class;
		// one undo takes it away, redo brings it back, nothing is logged
		for (String typed : new String[] { "rate : int", "dig ( m : int ) : int" })
			assertTrue(probeResult.contains("\ntyped on the class: " + typed + ", model true, row " + typed + ", grown true; undone: model false, row none, height back true; "
					+ "redone: model true, row " + typed + ", dialogs [], errors logged []\n"), probeResult);
		// a name typed letter by letter into an attribute row reads as no attribute yet: the row's refusal is the editor's error tooltip, nothing is logged;
		// Enter on it leaves the editor open and logs nothing either
		assertTrue(probeResult.contains("\ntyped into the row: weight, tooltips [Content assist is available (Ctrl+Space)., It is not allowed to convert a Property in an Operation.], errors logged [], row: attribute1"
				+ "; entered: editor open true, errors logged [], row attribute1\n"), probeResult);
		// the text of an attribute row deleted, then that of the member editor typed on the class: Enter leaves the editor open
		// and the members as they were; neither Enter nor the Escape after it logs anything
		assertTrue(probeResult.contains("\nemptied row, then class: [editor open true, members unchanged true, editor open true, members unchanged true], errors logged []\n"), probeResult);
		// a text the member editor refuses, left by a click on the canvas (the editor stays up, the members as they were): a letter typed then on
		// the class, or on another, opens that one's editor with the letter, whose text applies; Edit > Undo and Redo work on it; nothing is logged
		for (String[] typed : new String[][] { { "Customer", "p" }, { "Product", "o" } })
			assertTrue(probeResult.contains("\nrefused text left by a click, then typed on " + typed[0] + ": left up true, members unchanged true, editor " + typed[1]
					+ ", applied true, undone true, redone true, errors logged []\n"), probeResult);
		// a class has an Appearance tab (the section's shape filter); the public members colour filter draws a public attribute bold
		assertTrue(probeResult.matches("(?s).*\ntabs of Customer: \\[[^\\]]*Appearance[^\\]]*\\]\npublic members coloured: \\[total false\\] -> \\[total true\\], filter on: true\n.*"), probeResult);
		// the Appearance tab's Bold and Italic draw the class's name so at once (bold it is anyway); Reset Appearance takes them back
		assertTrue(probeResult.contains("\nname font: bold true italic false -> bold true italic true, reset: bold true italic false\n"), probeResult);
		assertTrue(probeResult.contains("preference page: Diagrams\npreference page: Colors and Fonts\npreference page: Association Cardinality\n"), probeResult);
		assertTrue(probeResult.contains("element colour: 163,203,255, cardinality: 0..*"), probeResult);
		assertTrue(probeResult.contains("export command handled: true\nexported: true true "), probeResult);
		// with a comment on Customer: its link ends on the comment's and Customer's boxes, in the editor scrolled and in the image
		assertTrue(probeResult.matches("(?s)(.*\nexported: true true \\d+x\\d+, comment link ends on its boxes: true, image of the boxes: true\n){2}.*"), probeResult);
		// exported as an SVG (classes, rows, an association and a comment link): an SVG document holding the names and rows
		assertTrue(probeResult.contains("\nsvg exported: true, svg, texts hold Customer true, Product true, attribute1 true\n"), probeResult);
		// the SVG fills a box's body in the colour that the screen draws it in
		assertTrue(probeResult.contains("\nsvg box body fill: white, on screen: rgb(255,255,255)\n"), probeResult);
		// a second stroke sketched inside the first one's box: the sketch's size still spans the first stroke
		assertTrue(probeResult.contains("\nsketched twice: 2 strokes, size 40.0x30.0\n"), probeResult);
		// a multiplicity text that does not parse, applied in the association dialog, leaves the ends' bounds alone
		assertTrue(probeResult.contains("\nunparsable multiplicity applied: bounds kept true "), probeResult);
		assertTrue(probeResult.contains("diagram background: 200,100,50\ndialog: NeedLicenseDialog\neditor: ProbeEditor\nreopened, background RGB {200, 100, 50}, drawn: [Customer ClassEditPart]"), probeResult);
		// in the diagram opened next, rows typed into their editors show their types, int the model's, Gram made in the package once; static ticked on the
		// Properties tab is drawn at once, and a multiplicity on the General tab, a drawn association's ends are no rows and its multiplicity set on the Roles tab is drawn at once;
		// the rows come back in the model's order after the filters; the save shows no dialog
		String rows = "[weight : int, size : Gram, harvest ( days : int ) : Gram, prune ( ), water ( )]", set = rows.replace("weight : int", "weight : int [0..*]");
		assertTrue(probeResult.contains("typed rows: " + rows + ", types: PrimitiveTypeImpl, DataTypeImpl in the package true, the same as harvest's true\n"
				+ "static ticked, drawn underlined: [true true, false false], multiplicity set: " + set + "\nassociated: rows " + set + " [], ends [tree 2..5]\n"
				+ "rows after the filters: " + set + "\nsaved: dialogs [], dirty: false\n"), probeResult);
		// the palette's Parameter tool dropped before an operation's parameter makes the new one before it
		assertTrue(probeResult.contains("\nparameter dropped before days: [arg2, days]\n"), probeResult);
		assertTrue(Files.size(workspace.resolve("shop.png")) > 0);
		assertTrue(probeResult.contains("marker: The name of a classifier should start with an upper-case letter. at shop::order, "
				+ "fixes: Rename the classifier to start with an upper-case letter"), probeResult);
		assertTrue(probeResult.contains("dirty: false\n"), probeResult);
		// on a profile's diagram, "Import Metaclasses..." makes the profile reference the metaclass chosen in its dialog, drawn where the pointer was
		assertTrue(probeResult.contains("profile diagram offers metaclasses: true, referenced: [Class], drawn: [Class ClassEditPart] at Point(120, 90)\ndone"), probeResult);
		assertTrue(Files.readString(shop.resolve("shop.umlcd")).contains("shop.uml#m"));
		// opening the editors activated their diagram context, which the core's plug-in defines
		assertTrue(!Files.readString(workspace.resolve(".metadata/.log")).contains("com.velmetia.diagrams.diagram.context"));
	}
}
