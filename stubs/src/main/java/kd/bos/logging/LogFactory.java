/* Stand-in for the host platform's log factory: the log goes to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return msg -> System.err.println(type.getSimpleName() + ": " + msg);
    }
}
