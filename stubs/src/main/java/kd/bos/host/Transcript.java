/* Part of the stand-in host: the plain transcript of what a user would see, line by line. */
package kd.bos.host;

public final class Transcript {
    private static final StringBuilder OUT = new StringBuilder();

    private Transcript() {
    }

    public static void reset() {
        OUT.setLength(0);
    }

    /** A step the user takes, flush left. */
    public static void step(String text) {
        OUT.append("> ").append(text).append('\n');
    }

    /** What the user sees, indented under its step. */
    public static void line(String text) {
        OUT.append("  ").append(text).append('\n');
    }

    public static String text() {
        return OUT.toString();
    }
}
