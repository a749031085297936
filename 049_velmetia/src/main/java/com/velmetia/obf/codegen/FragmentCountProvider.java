package com.velmetia.obf.codegen;

import com.velmetia.features.ClassHandler;

/**
 * Tells how many fragments code generation writes for an element of a code style: counts are kept
 * per counter id, for the class handler of the styled element and the class handler of the
 * related element.
 */
public interface FragmentCountProvider
{
    int getFragmentCount(String counterId, ClassHandler bodyTarget, ClassHandler related);

    void setCount(String counterId, ClassHandler bodyTarget, ClassHandler related, int count);
}
