/* Stand-in for the host platform's resource manager: one language, the text given in the code. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return String.format(text, args == null ? new Object[0] : args);
    }
}
