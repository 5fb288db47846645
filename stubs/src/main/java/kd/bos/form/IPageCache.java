/* Stand-in for the host platform's page cache: strings kept per open form. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    Map<String, String> getAll();
}
