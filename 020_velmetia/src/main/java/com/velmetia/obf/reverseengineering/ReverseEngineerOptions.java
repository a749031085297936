package com.velmetia.obf.reverseengineering;

/**
 * The options of a model import. The reverse engineer command imports with the defaults: the
 * files of the model's code generation folders, parsed as the round trip parses them.
 */
public class ReverseEngineerOptions {
}
