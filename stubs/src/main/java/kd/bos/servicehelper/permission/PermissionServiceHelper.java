/*
 * Stand-in for the host platform's permission service. It answers from the store's perm_userorg
 * records {user, org, entity}: the user holds the permission items of that entity (none given: every
 * entity) in that org (none given: every org). Nothing else is granted.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission in the org, 0 when not. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
        for (DynamicObject grant : grants(userId, entity)) {
            if (grant.get("org") == null || grant.getLong("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgFunc, String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, entity)) {
            if (grant.get("org") == null) {
                return new HasPermOrgResult(true, orgs);
            }
            if (!orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    private static List<DynamicObject> grants(long userId, String entity) {
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject grant : Store.rows("perm_userorg")) {
            String granted = grant.getString("entity");
            if (grant.getLong("user") == userId && (granted == null || granted.isEmpty() || granted.equals(entity))) {
                grants.add(grant);
            }
        }
        return grants;
    }
}
