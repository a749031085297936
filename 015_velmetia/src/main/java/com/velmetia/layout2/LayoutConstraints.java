package com.velmetia.layout2;

/**
 * Order constraints of a layered layout (the sequence constraints its layers keep).
 */
interface LayoutConstraints {
}
