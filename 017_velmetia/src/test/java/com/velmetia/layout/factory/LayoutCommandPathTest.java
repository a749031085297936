package com.velmetia.layout.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.diagrams.layout.EditPartLayout;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.diagrams.layout.LayoutProvider;
import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.obf.bendpoint.RelativeBendpointRequest;
import com.velmetia.obf.handlers.ToggleLayoutHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.DeferredUpdateManager;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.commands.ToggleState;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The path of the "Layout" command, without its job and editor: the layout plug-in's registry
 * picks the provider this plug-in registers, the provider builds the layout graph from the
 * diagram's edit parts, its factory's layouter lays it out, and the result comes back as the
 * requests the command is built from.
 */
class LayoutCommandPathTest {

	@BeforeAll
	static void startLayoutPlugin() throws Exception {
		RegistryProviderFactory.releaseDefault();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		contribute(registry, "com.velmetia.diagrams.layout", "056_velmetia/plugin/plugin.xml");
		contribute(registry, "com.velmetia.diagrams.layout.gef.yFiles", "017_velmetia/plugin/plugin.xml");
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// what the framework's start of the plug-in does for its static accessors
		Field instance = LayoutPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new LayoutPlugin());
	}

	@AfterAll
	static void stop() throws Exception {
		Field instance = LayoutPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RegistryProviderFactory.releaseDefault();
	}

	private static void contribute(IExtensionRegistry registry, String bundle, String file) throws Exception {
		try (InputStream xml = Files.newInputStream(Paths.get(file))) {
			assertTrue(registry.addContribution(xml, ContributorFactorySimple.createContributor(bundle), false, bundle,
					null, null));
		}
	}

	@Test
	void layoutCommandSeparatesFourClassesAndRoutesAssociationsOrthogonally() {
		Diagram d = new Diagram(4);
		d.link(0, 1);
		d.link(0, 2);
		d.link(2, 3);
		Result r = layout(d, new RoutingOptions());

		assertInstanceOf(NodeConfigFactory.class, r.provider);
		assertNoOverlaps(r.bounds);
		assertEquals(3, r.routes.size());
		for (List<Point> route : r.routes) {
			assertOrthogonal(route);
		}
	}

	@Test
	void selectionLayoutPlacesTheSelectedClassAndKeepsTheOthers() {
		Diagram d = new Diagram(4);
		d.link(0, 1);
		d.link(1, 2);
		d.link(2, 3);
		d.at(0, 0, 0);
		d.at(1, 200, 0);
		d.at(2, 400, 0);
		d.at(3, 10, 10); // the new class, dropped onto the first
		RoutingOptions options = new RoutingOptions();
		options.setSourceLocked(true);
		Result r = layout(d, options, 3);

		for (int i = 0; i < 3; i++) {
			assertEquals(d.figure(i).getBounds(), r.bounds.get(i), "class " + i + " moved");
		}
		assertNoOverlaps(r.bounds);
	}

	@Test
	void automaticLayoutRoutesTheNewClassesAssociationsAndMovesNoClass() throws Exception {
		Diagram d = new Diagram(4);
		d.link(0, 1);
		d.link(3, 0);
		d.at(0, 0, 0);
		d.at(1, 200, 0);
		d.at(2, 400, 0);
		d.at(3, 150, 150); // the new class, where it was dropped
		GraphicalViewer viewer = (GraphicalViewer) d.show().getViewer();
		LayoutPlugin.setAutoLayoutEnabled(viewer, false);
		IEditorPart editor = (IEditorPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorPart.class },
				(proxy, method, args) -> GraphicalViewer.class.equals(args == null ? null : args[0]) ? viewer : null);
		Command toggle = new CommandManager().getCommand(ToggleLayoutHandler.TOGGLE_COMMAND_ID);
		toggle.addState(RegistryToggleState.STATE_ID, new ToggleState());
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
		new ToggleLayoutHandler().execute(new ExecutionEvent(toggle, new HashMap<>(), null, context));
		assertTrue(LayoutPlugin.isAutoLayoutEnabled(editor));

		RoutingOptions options = new RoutingOptions();
		options.setSourceLocked(true);
		GraphicalEditPart added = d.part(3);
		List<GraphicalEditPart> connections = new ArrayList<>();
		connections.addAll(added.getSourceConnections());
		connections.addAll(added.getTargetConnections());
		options.setTargets(connections); // one element added: only its connections, as the editor asks
		Result r = layout(d, options);

		for (int i = 0; i < 4; i++) {
			assertEquals(d.figure(i).getBounds(), r.bounds.get(i), "class " + i + " moved");
		}
		List<Point> route = r.routes.stream().filter(p -> r.bounds.get(3).contains(p.get(0))).findFirst().orElseThrow();
		assertOrthogonal(route);
	}

	@Test
	void generalizationCycleStillGivesLayers() {
		Diagram d = new Diagram(3);
		d.link(0, 1);
		d.link(1, 2);
		d.link(2, 0);
		Result r = layout(d, new RoutingOptions());

		assertNoOverlaps(r.bounds);
		assertTrue(r.bounds.stream().map(b -> b.y).distinct().count() > 1, "all classes in one layer: " + r.bounds);
	}

	private static void assertOrthogonal(List<Point> route) {
		assertTrue(route.size() >= 2);
		for (int i = 1; i < route.size(); i++) {
			Point a = route.get(i - 1), b = route.get(i);
			assertTrue(a.x == b.x || a.y == b.y, "segment " + a + " - " + b + " is not orthogonal");
		}
	}

	private static void assertNoOverlaps(List<Rectangle> bounds) {
		for (int i = 0; i < bounds.size(); i++) {
			for (int j = i + 1; j < bounds.size(); j++) {
				assertFalse(bounds.get(i).intersects(bounds.get(j)), i + " " + bounds.get(i) + " overlaps " + j + " " + bounds.get(j));
			}
		}
	}

	private static final class Result {
		LayoutProvider<?> provider;
		final List<Rectangle> bounds = new ArrayList<>();
		final List<List<Point>> routes = new ArrayList<>();
	}

	/**
	 * Runs the layout the way the layout job does and reads the new bounds and routes back from
	 * the requests of the diagram's model. The given classes are the selection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Result layout(Diagram d, RoutingOptions options, int... selected) {
		GraphicalEditPart diagramPart = d.show();
		if (selected.length > 0) {
			List<GraphicalEditPart> targets = new ArrayList<>();
			for (int i : selected) {
				GraphicalEditPart part = d.part(i);
				targets.add(part);
				targets.addAll(part.getSourceConnections());
				targets.addAll(part.getTargetConnections());
			}
			options.setTargets(targets);
		}
		EditPartLayout layout = new EditPartLayout(diagramPart);
		ConnectionPolicy model = layout.getModel();
		Result r = new Result();
		r.provider = LayoutPlugin.getInstance().getLayoutRegistry().findProvider(model);
		r.provider.setFeedback(options);
		layout.setProvider((LayoutProvider) r.provider);
		layout.applyLayout(layout.doLayout(options), options);

		Map<EditPart, Rectangle> moved = new HashMap<>();
		for (Request request : model.getResizeRequests()) {
			ChangeBoundsRequest change = (ChangeBoundsRequest) request;
			EditPart part = (EditPart) change.getEditParts().get(0);
			Rectangle old = ((GraphicalEditPart) part).getFigure().getBounds();
			moved.put(part, old.getCopy().translate(change.getMoveDelta()).resize(change.getSizeDelta()));
		}
		for (int i = 0; i < d.parts.size(); i++) {
			r.bounds.add(moved.get(d.part(i)));
		}
		List<Point> route = null;
		for (Request request : model.getBendpointRequests()) {
			if (request instanceof AnchorMoveRequest) {
				AnchorMoveRequest end = (AnchorMoveRequest) request;
				Point at = moved.get(end.getTargetEditPart()).getLocation().translate(end.getLocation());
				if (end.getTerminal() == ConnectionEnd.SOURCE) {
					route = new ArrayList<>();
					r.routes.add(route);
				}
				route.add(at);
			} else if (request instanceof RelativeBendpointRequest) {
				route.add(route.get(0).getTranslated(((RelativeBendpointRequest) request).getFirstRelativeDimension()));
			}
		}
		return r;
	}

	/**
	 * A class diagram: classes as nodes 80 by 40, all at the origin unless placed, and
	 * associations between them, shown in a viewer as the diagram editor shows them.
	 */
	private static final class Diagram {
		final List<Cls> classes = new ArrayList<>();
		final List<GraphicalEditPart> parts = new ArrayList<>();
		GraphicalEditPart contents;

		Diagram(int count) {
			for (int i = 0; i < count; i++) {
				classes.add(new Cls());
			}
		}

		void link(int source, int target) {
			Link link = new Link();
			classes.get(source).out.add(link);
			classes.get(target).in.add(link);
		}

		void at(int i, int x, int y) {
			classes.get(i).bounds.setLocation(x, y);
		}

		GraphicalEditPart part(int i) {
			return parts.get(i);
		}

		IFigure figure(int i) {
			return parts.get(i).getFigure();
		}

		GraphicalEditPart show() {
			if (contents != null) {
				return contents;
			}
			GraphicalViewerImpl viewer = new GraphicalViewerImpl() {
				@Override
				protected LightweightSystem createLightweightSystem() {
					return new LightweightSystem() {
						@Override
						protected void init() {
							// no display in a unit test: figures are validated at once, not later
							setUpdateManager(new DeferredUpdateManager() {
								@Override
								protected void sendUpdateRequest() {
									performUpdate();
								}
							});
							super.init();
						}
					};
				}

				@Override
				protected void createDefaultRoot() {
					// the editor's root has a grid, whose colours need a display
					setRootEditPart(new Root());
				}
			};
			viewer.setProperty(ZoomManager.class.toString(), new ZoomManager(new ScalableLayeredPane(), new Viewport()));
			viewer.setEditPartFactory((context, model) -> {
				EditPart part = model instanceof Cls ? new ClassPart() : model instanceof Link ? new LinkPart() : new DiagramPart();
				part.setModel(model);
				return part;
			});
			viewer.setContents(this);
			for (Cls c : classes) {
				parts.add((GraphicalEditPart) viewer.getEditPartRegistry().get(c));
			}
			contents = (GraphicalEditPart) viewer.getRootEditPart().getContents();
			return contents;
		}
	}

	/**
	 * A root with the connection layer that connection parts look up.
	 */
	private static final class Root extends SimpleRootEditPart implements LayerManager {
		private final ConnectionLayer connections = new ConnectionLayer();

		@Override
		protected IFigure createFigure() {
			IFigure figure = super.createFigure();
			figure.add(connections);
			return figure;
		}

		@Override
		protected void register() {
			super.register();
			getViewer().getEditPartRegistry().put(LayerManager.ID, this);
		}

		public IFigure getLayer(Object key) {
			return LayerConstants.CONNECTION_LAYER.equals(key) ? connections : getFigure();
		}
	}

	private static final class Cls {
		final Rectangle bounds = new Rectangle(0, 0, 80, 40);
		final List<Link> out = new ArrayList<>();
		final List<Link> in = new ArrayList<>();
	}

	private static final class Link {
	}

	private static final class DiagramPart extends AbstractGraphicalEditPart {
		@Override
		protected IFigure createFigure() {
			return new FreeformLayer();
		}

		@Override
		protected void createEditPolicies() {
		}

		@Override
		protected List<?> getModelChildren() {
			return ((Diagram) getModel()).classes;
		}
	}

	private static final class ClassPart extends AbstractGraphicalEditPart {
		@Override
		protected IFigure createFigure() {
			Figure figure = new Figure();
			figure.setBounds(((Cls) getModel()).bounds);
			return figure;
		}

		@Override
		protected void createEditPolicies() {
		}

		@Override
		protected List<?> getModelSourceConnections() {
			return ((Cls) getModel()).out;
		}

		@Override
		protected List<?> getModelTargetConnections() {
			return ((Cls) getModel()).in;
		}
	}

	private static final class LinkPart extends AbstractConnectionEditPart {
		@Override
		protected void createEditPolicies() {
		}

		@Override
		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class key) {
			// an association without labels: no anchors (the platform's adapters aren't running)
			return null;
		}
	}
}
