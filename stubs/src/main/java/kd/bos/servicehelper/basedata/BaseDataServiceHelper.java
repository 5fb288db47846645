/* Stand-in for the host platform's base data service: an org's accounting base currency (bos_org.basecurrency). */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BaseDataServiceHelper {

    /** "baseCurrencyID" -> the org's base currency id; empty when the org has none. */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            info.put("baseCurrencyID", org.getDynamicObject("basecurrency").getLong("id"));
        }
        return info;
    }
}
