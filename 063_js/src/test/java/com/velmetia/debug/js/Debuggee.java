package com.velmetia.debug.js;

/**
 * The program that JdiClassHandlerTest starts under JDI; it stops in {@link #stop(Debuggee)}.
 */
public class Debuggee {
    int count = 7;
    String label = "first";
    Debuggee next;

    int twice() {
        return count * 2;
    }

    int fail() {
        throw new IllegalStateException("fails in the debuggee");
    }

    static void stop(Debuggee debuggee) {
    }

    public static void main(String[] args) {
        Debuggee debuggee = new Debuggee();
        debuggee.next = new Debuggee();
        debuggee.next.count = 8;
        stop(debuggee);
    }
}
