package kd.tmc.tm.formplugin;

import static org.junit.Assert.assertTrue;

import kd.bos.host.FormHost;

/** Runs scenario files of src/test/resources (and examples/) through the runner and checks its transcript. */
public final class Scenario {
    private final String transcript;

    private Scenario(String transcript) {
        this.transcript = transcript;
    }

    /** Plays the files: "examples/..." as they are, others under src/test/resources/. */
    public static Scenario run(String... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].startsWith("examples/") ? files[i] : "src/test/resources/" + files[i];
        }
        return new Scenario(FormHost.run(paths));
    }

    /** Asserts that these lines follow one another in the transcript, other lines between them allowed. */
    public Scenario shows(String... lines) {
        int from = 0;
        for (String line : lines) {
            int at = transcript.indexOf(line, from);
            assertTrue("expected \"" + line + "\" after position " + from + " in:\n" + transcript, at >= 0);
            from = at + line.length();
        }
        return this;
    }

    /** Asserts that the transcript nowhere holds this text. */
    public Scenario lacks(String text) {
        assertTrue("did not expect \"" + text + "\" in:\n" + transcript, !transcript.contains(text));
        return this;
    }
}
