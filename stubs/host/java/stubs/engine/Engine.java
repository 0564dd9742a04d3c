/*
 * Stand-in for the game's native library "native-activity" (the engine). It is not the engine: it only
 * records each call that the Java side makes into native code, with its arguments, prints it, and answers
 * getDeploymentNative from the setting "engine.deployment" (default 0, UNSET). The shadows in this package
 * route the project's native methods here.
 */
package stubs.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
    /** One native call as the engine heard it; arrays are copied when heard. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> CALLS = new ArrayList<Call>();

    private Engine() {}

    static void heard(String name, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof byte[]) args[i] = ((byte[]) args[i]).clone();
            if (args[i] instanceof float[]) args[i] = ((float[]) args[i]).clone();
        }
        Call call = new Call(name, args);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        System.out.println("engine heard " + call);
    }

    static int deployment() {
        return Integer.getInteger("engine.deployment", 0);
    }

    /** Every call heard so far, in order. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<Call>(CALLS);
        }
    }

    /** The calls heard with this name, in order. */
    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.name.equals(name)) named.add(call);
        }
        return named;
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
