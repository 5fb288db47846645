/*
 * Stand-in for the host platform's code-rule service. A rule is a record of bos_coderule in the store:
 * "entity", "prefix", "length" (digits of the sequence) and "seq" (the last number given).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {

    /** The next number of the entity's rule, e.g. "JT-0001"; null when the entity has no rule. Orgs are not told apart. */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        for (DynamicObject rule : Store.rows("bos_coderule")) {
            if (entity.equalsIgnoreCase(rule.getString("entity"))) {
                DynamicObject next = Store.load("bos_coderule", rule.getPkValue());
                next.set("seq", next.getLong("seq") + 1);
                Store.save("bos_coderule", next);
                return next.getString("prefix") + String.format("%0" + Math.max(1, next.getInt("length")) + "d", next.getLong("seq"));
            }
        }
        return null;
    }
}
