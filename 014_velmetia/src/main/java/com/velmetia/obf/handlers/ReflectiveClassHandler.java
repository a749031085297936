/*
 * Class handler tied to a loaded Class; BytecodeAnalyzer reads bytecode through that class's
 * loader.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;

public interface ReflectiveClassHandler extends ClassHandler {

    void prepare();
    Class<?> getOwnerClass();
}
