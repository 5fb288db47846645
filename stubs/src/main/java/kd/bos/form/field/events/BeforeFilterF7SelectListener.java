/* Stand-in for the host platform's listener called before a filter field's lookup list opens. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
