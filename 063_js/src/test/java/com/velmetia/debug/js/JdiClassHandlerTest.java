package com.velmetia.debug.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.Visibility;
import com.velmetia.features.error.InvocationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIThread;
import org.eclipse.jdt.internal.debug.core.model.JDIValue;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * Starts {@link Debuggee} under JDI, stops it at a breakpoint and inspects its object through the
 * class handlers that the feature access module finds by the ClassHandlerFactories extension
 * point, as this part's plugin.xml fills it.
 */
public class JdiClassHandlerTest {

    private static VirtualMachine vm;
    private static JDIDebugTarget target;
    private static IJavaObject debuggee;
    private static final IPreferenceStore uiPreferences = new PreferenceStore();

    @BeforeAll
    static void startDebuggee() throws Exception {
        LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("main").setValue(Debuggee.class.getName());
        arguments.get("options").setValue("-cp " + Paths.get(Debuggee.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        vm = connector.launch(arguments);
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter(Debuggee.class.getName());
        prepare.enable();
        // the debuggee waits at its start until the start event's set is resumed below
        ThreadReference thread = null;
        ObjectReference object = null;
        while (thread == null) {
            EventSet events = vm.eventQueue().remove(60000);
            assertNotNull(events, "the debuggee did not stop");
            for (Event event : events) {
                if (event instanceof ClassPrepareEvent) {
                    BreakpointRequest stop = vm.eventRequestManager().createBreakpointRequest(
                            ((ClassPrepareEvent) event).referenceType().methodsByName("stop").get(0).location());
                    stop.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    stop.enable();
                } else if (event instanceof BreakpointEvent) {
                    thread = ((BreakpointEvent) event).thread();
                    object = (ObjectReference) thread.frame(0).getArgumentValues().get(0);
                }
            }
            if (thread == null) {
                events.resume();
            }
        }

        // The workbench's debug model is not at hand: the target is made without its constructor,
        // which registers with the launch and breakpoint managers, and is given the VM and the
        // suspended thread.
        target = (JDIDebugTarget) ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(JDIDebugTarget.class, Object.class.getDeclaredConstructor())
                .newInstance();
        List<Object> threads = new ArrayList<Object>();
        set("fVirtualMachine", vm);
        set("fGroups", new ArrayList<Object>());
        set("fThreads", threads);
        threads.add(new JDIThread(target, thread));
        debuggee = (IJavaObject) JDIValue.createValue(target, object);
        // the registry listens for debug events; invocations switch the JDT debug UI's suspend
        // preferences
        new DebugPlugin();
        new JDIDebugUIPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return uiPreferences;
            }
        };

        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
        contribute(registry, token, FeaturesPlugin.PLUGIN_ID, Files.newInputStream(Paths.get("063_js/plugin/plugin.xml")));
        contribute(registry, token, "other", new ByteArrayInputStream(("<plugin><extension point=\"de.uni_kassel.edobs.ClassHandlerFactories\">"
                + "<factoryModule class=\"" + ClassHandlerFactoryRegistry.class.getName() + "\"/>"
                + "</extension></plugin>").getBytes(StandardCharsets.UTF_8)));
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    private static void set(String fieldName, Object value) throws Exception {
        Field field = JDIDebugTarget.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void contribute(IExtensionRegistry registry, Object token, String contributor, InputStream xml) {
        assertTrue(registry.addContribution(xml, ContributorFactorySimple.createContributor(contributor), false,
                contributor, null, token));
    }

    @AfterAll
    static void stopDebuggee() {
        if (vm != null) {
            vm.exit(0);
        }
    }

    @Test
    public void readsFieldsAndReferencesOfADebuggedObject() throws Exception {
        FeatureAccessModule module = new ExtensionHandlerLoader();
        ClassHandler handler = module.getClassHandler(debuggee);

        assertInstanceOf(JdiClassHandler.class, handler);
        assertEquals(Debuggee.class.getName(), handler.getName());
        assertEquals(7, handler.getField("count").read(debuggee));
        assertEquals("first", handler.getField("label").read(debuggee));
        Object next = handler.getField("next").read(debuggee);
        assertInstanceOf(IJavaObject.class, next);
        assertEquals(8, module.getClassHandler(next).getField("count").read(next));
        assertEquals(14, handler.getMethod("twice").invoke(debuggee));
    }

    @Test
    public void unknownFieldAndFailingInvocation() throws Exception {
        ClassHandler handler = new ExtensionHandlerLoader().getClassHandler(debuggee);

        assertThrows(NoSuchFieldException.class, () -> handler.getField("missing"));

        // the invocation turns the suspend preferences off and sets them back afterwards
        uiPreferences.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS, true);
        InvocationException failure = assertThrows(InvocationException.class,
                () -> handler.getMethod("fail").invoke(debuggee));
        assertInstanceOf(com.sun.jdi.InvocationException.class, failure.getCause().getCause());
        assertTrue(uiPreferences.getBoolean(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS));
    }

    @Test
    public void registrationAndTypeRules() throws Exception {
        // the loader takes only debug target modules, any other module every contribution
        ExtensionHandlerLoader loader = new ExtensionHandlerLoader();
        assertEquals(1, loader.getFactoryModules().size());
        assertInstanceOf(DebugTargetFactory.class, loader.getFactoryModules().get(0));
        DefaultFeatureAccessModule plain = new DefaultFeatureAccessModule();
        ExtensionHandlerLoader.registerExtensions(plain);
        assertEquals(2, plain.getFactoryModules().size());

        // one factory per debug target, dropped when the target terminates; the module is set once
        ClassHandlerFactoryRegistry registry = new ClassHandlerFactoryRegistry();
        registry.setAccessModule(plain);
        assertThrows(IllegalStateException.class, () -> registry.setAccessModule(loader));
        ClassHandlerFactory factory = registry.getClassHandlerFactory(debuggee);
        assertSame(factory, registry.getClassHandlerFactory(debuggee));
        registry.handleDebugEvents(new DebugEvent[] {new DebugEvent(debuggee, DebugEvent.TERMINATE)});
        assertNotSame(factory, registry.getClassHandlerFactory(debuggee));

        // strings of the debuggee are plain values of their own handler; modifiers come from JDI
        ClassHandler handler = loader.getClassHandler(debuggee);
        ClassHandler strings = handler.getField("label").getType();
        assertInstanceOf(StringClassHandler.class, strings);
        assertTrue(strings.isInstance(target.newValue("text")));
        assertFalse(strings.isInstance(debuggee));
        assertEquals(Visibility.PACKAGE, handler.getMethod("twice").getVisibility());
    }

    @Test
    public void writesCollectionAndMapFields() throws Exception {
        ClassHandler handler = new ExtensionHandlerLoader().getClassHandler(debuggee);

        CollectionFieldHandler names = (CollectionFieldHandler) handler.getField("names");
        names.alter(debuggee, null, null, "Ada");
        assertEquals(1, names.size(debuggee));

        // replacing an element of a set with an equal one keeps it
        CollectionFieldHandler tags = (CollectionFieldHandler) handler.getField("tags");
        tags.alter(debuggee, null, null, "Ada");
        tags.alter(debuggee, null, "Ada", "Ada");
        assertEquals(1, tags.size(debuggee));

        MapFieldHandler table = (MapFieldHandler) handler.getField("table");
        table.alter(debuggee, "first", null, handler.getField("row").read(debuggee));
        assertTrue(table.containsKey(table.read(debuggee), "first"));
        assertFalse(table.containsKey(table.read(debuggee), "second"));
    }

    @Test
    public void splitsNestedTypeArguments() {
        Map.Entry<String, String> pair = TypeNames.splitTypeArguments(
                "java.util.Map<java.lang.Integer,java.util.Map<java.lang.String,java.lang.Long>>");
        assertEquals("java.lang.Integer", pair.getKey());
        assertEquals("java.util.Map<java.lang.String,java.lang.Long>", pair.getValue());
    }
}
