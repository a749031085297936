package com.velmetia.obf.layoutjob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;
import com.velmetia.obf.wizard.edit.LayoutProbe;
import com.velmetia.obf.wizard.edit.RouterProbe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does; a probe installed from the OSGi
 * console (LayoutProbe) picks the Manhattan router on the router preference page and, behind the
 * class diagram editor's licence check, runs the layout commands on the open class diagram of a
 * model of four classes and three associations, the classes piled at one place; then three more
 * classes whose generalizations span a layer are dropped there and the diagram is laid out again,
 * undone and redone; a segment of a route, a corner of one, a corner beside a segment of a few
 * pixels, a corner into its class and then another of that route, a corner beside it on each side
 * and one above and one left of a class anchored on its bottom or right edge are dragged with the
 * mouse, each undone and redone by Edit > Undo and Redo; the diagram is saved, its last drag undone
 * by Edit > Undo and saved again, closed and opened again.
 */
class LayoutCommandIT {

	@TempDir
	Path tmp;

	@Test
	void theLayoutCommandSeparatesTheClassesOfAnOpenDiagramAndRoutesTheAssociations() throws Exception {
		Path workspace = tmp.resolve("workspace");
		StringBuilder model = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<uml:Model xmi:version=\"20131001\" "
				+ "xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"harbour\">\n");
		// Vessel, Berth and Tanker come later: Ferry's and Tanker's generalizations to Vessel span the layer of Berth, which both specialize too
		for (String c : new String[] { "Quay", "Ferry", "Crane", "Skipper", "Vessel", "Berth", "Tanker" }) {
			model.append("<packagedElement xmi:type=\"uml:Class\" xmi:id=\"" + c + "\" name=\"" + c + "\">");
			for (String g : c.equals("Berth") ? new String[] { "Vessel" } : c.equals("Ferry") || c.equals("Tanker") ? new String[] { "Vessel", "Berth" } : new String[0])
				model.append("<generalization xmi:id=\"" + c + g + "\" general=\"" + g + "\"/>");
			model.append("</packagedElement>\n");
		}
		for (String[] a : new String[][] { { "Quay", "Ferry" }, { "Crane", "Quay" }, { "Quay", "Skipper" } })
			model.append("<packagedElement xmi:type=\"uml:Association\" xmi:id=\"" + a[0] + a[1] + "\" memberEnd=\"" + a[0] + a[1] + "s " + a[0] + a[1] + "t\">"
					+ "<ownedEnd xmi:id=\"" + a[0] + a[1] + "s\" type=\"" + a[0] + "\" association=\"" + a[0] + a[1] + "\"/>"
					+ "<ownedEnd xmi:id=\"" + a[0] + a[1] + "t\" type=\"" + a[1] + "\" association=\"" + a[0] + a[1] + "\"/></packagedElement>\n");
		// dropped last: Telescope's generalization to Instrument spans the layer of Instrument's other specializations
		for (String[] c : new String[][] { { "Instrument" }, { "Refractor", "Instrument" }, { "Reflector", "Instrument" }, { "Lens", "Instrument" }, { "Telescope", "Instrument", "Reflector" } }) {
			model.append("<packagedElement xmi:type=\"uml:Class\" xmi:id=\"" + c[0] + "\" name=\"" + c[0] + "\">");
			for (int g = 1; g < c.length; g++)
				model.append("<generalization xmi:id=\"" + c[0] + c[g] + "\" general=\"" + c[g] + "\"/>");
			model.append("</packagedElement>\n");
		}
		Files.writeString(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("shop.uml"), model + "</uml:Model>\n");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, LayoutProbe.class, "com.velmetia.obf.wizard.edit");
		// the page stores the router where the diagram editor reads it
		assertTrue(probeResult.contains("router com.velmetia.diagrams.layout.GlobalManhattanRouter"), probeResult);
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog"), probeResult);
		assertTrue(probeResult.contains("before: overlap true"), probeResult);
		assertTrue(probeResult.contains("after: overlap false, 3 routes orthogonal true"), probeResult);
		assertTrue(probeResult.contains("selection: others kept true, overlap false, 3 routes orthogonal true"), probeResult);
		assertTrue(probeResult.contains("automatic layout true\nautomatic layout false"), probeResult);
		assertTrue(probeResult.contains("long edges: 8 routes orthogonal true, crossing []\nundo exact true\nredo exact true"), probeResult);
		// the last classes dropped and laid out under the Manhattan router: each route turns where the layout's does, none runs through a class
		assertTrue(probeResult.contains("layout's routes drawn: 13 routes, 10 bent, other [], through a class []"), probeResult);
		// then a segment between two bendpoints dragged aside, a corner dragged, and a corner beside a segment of a few pixels dragged
		// aside, off the line between its model's neighbours, each with the mouse on the selected connection
		for (String step : new String[] { "segment dragged", "corner dragged", "short end's corner dragged" })
			assertTrue(probeResult.contains(step + ": bendpoints as dropped true, turns there true, orthogonal true, ends on its classes true, through its classes [], "
					+ "feedback as dropped true\nundo exact true\nredo exact true"), probeResult);
		// a corner dropped into its class, where the router can't turn, is kept there; no drag logs anything, nor the save
		assertTrue(probeResult.contains("corner into its class: bendpoints as dropped true, turns there false, orthogonal true, ends on its classes true, "
				+ "through its classes [], feedback as dropped true\nundo exact true\nredo exact true"), probeResult);
		// with that corner in its class, another corner of the route is grabbed and dragged: it moves where dropped, the one in the class kept
		assertTrue(probeResult.contains("corner dragged after one into its class: bendpoints as dropped true, turns there true, orthogonal true, ends on its classes true, "
				+ "through its classes [], feedback as dropped true\nundo exact true\nredo exact true"), probeResult);
		// a corner dropped just beside its class, on each side: the route begins on that side, not through the class
		for (String side : new String[] { "left of", "right of", "above", "below" })
			assertTrue(probeResult.contains("corner " + side + " its class: bendpoints as dropped true, turns there true, orthogonal true, ends on its classes true, "
					+ "through its classes [], feedback as dropped true\nundo exact true\nredo exact true"), probeResult);
		// also above a class whose route's anchor the layout left on its bottom edge, and left of one anchored on its right edge
		for (String side : new String[] { "above its class anchored on its bottom", "left of its class anchored on its right" })
			assertTrue(probeResult.contains("corner " + side + ": bendpoints as dropped true, turns there true, orthogonal true, ends on its classes true, "
					+ "through its classes [], feedback as dropped true\nundo exact true\nredo exact true"), probeResult);
		assertFalse(probeResult.substring(probeResult.indexOf("layout's routes drawn"), probeResult.indexOf("saved: dirty false")).contains("log: "), probeResult);
		// the last drag redone and saved, then undone by Edit > Undo: drawn as before it, dirty and marked so; Save saves it
		assertTrue(probeResult.contains("saved: dirty false, marked false\nundone after the save: drawn as before true, dirty true, marked true\n"
				+ "saved again: dirty false, marked false"), probeResult);
		// closed and opened again (behind its licence check again) it draws its routes as before that drag
		assertTrue(probeResult.contains("reopened: routes as saved true"), probeResult);
	}

	/** Behind the class diagram editor's licence check, the router set in the layout preferences routes its connections. */
	@Test
	void theChosenRouterRoutesTheConnectionsOfTheOpenClassDiagram() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Files.writeString(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>\n");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, RouterProbe.class, "com.velmetia.obf.wizard.edit");
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog\neditor: ProbeEditor, router RectilinearRouter\nchanged: router ShortestPathConnectionRouter\ndone"), probeResult);
	}
}
