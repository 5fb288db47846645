/* Stand-in for the shared treasury library's org permission helper, over the host's permission service. */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** Throws when the user lacks the permission on the entity in the org. */
    public static void checkFunctionPermission(String appId, long userId, Long orgId, String entity, String permItemId) {
        if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItemId) == 0) {
            DynamicObject org = Store.load("bos_org", orgId);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            throw new KDBizException(ResManager.loadKDString("您没有组织“%1$s”下“%2$s”的权限。", "TmcOrgDataHelper_0", "tmc-fbp-common",
                    org == null ? orgId : org.getString("name"), type.getDisplayName().getLocaleValue()));
        }
    }

    /** The ids of the orgs the user holds the permission in; null when the user holds it in every org. */
    public static List<Long> getNewAuthorizedBankOrgId(long userId, String appId, String entity, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, appId, entity, permItemId);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /** A filter on the entity's main org (org when it has none named) to the orgs the user holds the permission in. */
    public static QFilter getAuthMainOrgFilter(long userId, String appId, String entity, String permItemId) {
        List<Long> ids = getNewAuthorizedBankOrgId(userId, appId, entity, permItemId);
        String mainOrg = EntityMetadataCache.getDataEntityType(entity).getMainOrg();
        return ids == null ? new QFilter("1", "=", 1) : new QFilter(mainOrg == null ? "org" : mainOrg, "in", ids);
    }
}
