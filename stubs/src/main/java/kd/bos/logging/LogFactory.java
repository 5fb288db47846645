/* Stand-in for the host platform's log factory: info messages are not kept. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return msg -> {
        };
    }
}
