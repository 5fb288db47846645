/* Stand-in for the host platform's database id generator. */
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genLongId(String name) {
        return Store.newId();
    }
}
