package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine: the shadows in this folder take each call that the
 * Java code makes to a native method and record it here, with its arguments, in order.
 * Examples and tests read the calls back. It decides nothing.
 */
public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();

    private Engine() {
    }

    public static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
        Engine.class.notifyAll();
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    /** Every call so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(sCalls);
    }

    /** The calls of one native, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The latest call of one native, or null. */
    public static synchronized Call last(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits up to the given time for a call of one native that comes from another thread. */
    public static synchronized Call await(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Call call;
        while ((call = last(name)) == null && System.currentTimeMillis() < end) {
            Engine.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return call;
    }
}
