package com.velmetia.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.io.PositionTrackingInputStream;
import com.velmetia.features.io.PositionTrackingOutputStream;
import com.velmetia.features.io.StringMapping;
import com.velmetia.lookup.MethodFinder;
import com.velmetia.obf.handlers.ClassLoaderHandlerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules the feature lookups rest on: how values are written and read by their handlers, how a
 * factory is chosen for a class name, and how a method is matched to argument types.
 */
public class HandlerRulesTest {

    public static class Counter {
        private int count;

        public void setCount(int count) {
            this.count = count;
        }

        public void addTo(CharSequence name, int amount) {
            count += amount;
        }
    }

    private final DefaultFeatureAccessModule module = new DefaultFeatureAccessModule();

    @Test
    public void valuesRoundTripThroughTheirHandlers() throws Exception {
        StringBuilder text = new StringBuilder();
        module.getClassHandler("int").serialize(42, text);
        assertEquals("42", text.toString());
        assertEquals(42, module.getClassHandler("java.lang.Integer").deserialize("42"));
        assertEquals(2.5, module.getClassHandler("double").deserialize("2.5"));
        assertEquals('x', module.getClassHandler("char").deserialize("x"));
        assertNull(module.getClassHandler("java.lang.Double").deserialize("null"));

        ClassHandler doubleHandler = module.getClassHandler("java.lang.Double");
        ClassHandler intHandler = module.getClassHandler("java.lang.Integer");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PositionTrackingOutputStream out = new PositionTrackingOutputStream(bytes, 0, StandardCharsets.UTF_8,
                new StringMapping());
        doubleHandler.serialize(2.5, out);
        doubleHandler.serialize(-1.0, out);
        intHandler.serialize(7, out);
        out.flush();
        PositionTrackingInputStream in = new PositionTrackingInputStream(new ByteArrayInputStream(bytes.toByteArray()),
                0, module, StandardCharsets.UTF_8, new StringMapping());
        assertEquals(2.5, doubleHandler.deserialize(in));
        assertEquals(-1.0, doubleHandler.deserialize(in));
        assertEquals(7, intHandler.deserialize(in));
    }

    @Test
    public void factoryIsChosenByLongestPrefix() {
        ClassHandlerFactoryRegistry registry = new ClassHandlerFactoryRegistry();
        ClassHandlerFactory general = new ClassLoaderHandlerFactory();
        ClassHandlerFactory special = new ClassLoaderHandlerFactory();
        ClassHandlerFactory fallback = new ClassLoaderHandlerFactory();
        registry.setClassHandlerFactory("a", general);
        registry.setClassHandlerFactory("a.b", special);
        registry.setDefaultClassHandlerFactory(fallback);
        assertSame(special, registry.getClassHandlerFactory("a.b.C"));
        assertSame(general, registry.getClassHandlerFactory("a.bc.D"));
        assertSame(fallback, registry.getClassHandlerFactory("x.Y"));
    }

    @Test
    public void wrapperArgumentMatchesPrimitiveParameter() throws Exception {
        ClassHandler counter = module.getClassHandler(new Counter());
        MethodHandler setter = MethodFinder.findMethodByTypes(counter, "setCount",
                Arrays.asList(module.getClassHandler("java.lang.Integer")));
        assertEquals("setCount", setter.getName());
        assertEquals(Arrays.asList("int"), Arrays.asList(setter.getParameterTypes()));
    }

    @Test
    public void argumentAfterAnInterfaceParameterMatchesItsOwnParameter() throws Exception {
        ClassHandler counter = module.getClassHandler(new Counter());
        MethodHandler adder = MethodFinder.findMethodByTypes(counter, "addTo",
                Arrays.asList(module.getClassHandler("java.lang.String"), module.getClassHandler("java.lang.Integer")));
        assertEquals("addTo", adder.getName());
    }

    @Test
    public void protectedMethodOfASuperClassIsAccessibleFromTheSubclass() throws Exception {
        AbstractClassHandler counter = (AbstractClassHandler) module.getClassHandler(new Counter());
        assertTrue(counter.isAccessibleFrom(module.getClassHandler("java.lang.Object").getMethod("clone")));
    }
}
