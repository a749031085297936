package com.velmetia.obf.py;

public interface NodePlacer {
}
