package com.velmetia.debug.js;

/**
 * The program that JdiClassHandlerTest starts under JDI; it stops in {@link #stop(Debuggee)}.
 */
public class Debuggee {
    int count = 7;
    String label = "first";
    Debuggee next;
    java.util.List<String> names = new java.util.ArrayList<String>();
    java.util.Set<String> tags = new java.util.HashSet<String>();
    java.util.Map<String, java.util.Map<String, Long>> table = new java.util.HashMap<String, java.util.Map<String, Long>>();
    java.util.Map<String, Long> row = new java.util.HashMap<String, Long>();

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
