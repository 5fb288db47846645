/* Stand-in for the host platform's message box answers: OK comes back as Yes. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
