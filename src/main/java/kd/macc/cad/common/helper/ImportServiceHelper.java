/*
 * Finds which production orgs the current user may use under an accounting org, from the user-org
 * permission rows.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入公用方法
 */
public class ImportServiceHelper {

    /**
     * 当前用户在应用下有权限的、属于该核算组织的生产组织
     *
     * @param accOrgId 核算组织
     * @param entityId 业务实体（权限按应用授予）
     * @param appNum   应用
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appNum) {
        // The user comes from RequestContext, so the result depends on whoever is set as the
        // current user.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("appnum", "=", appNum);
        filter.and("org.accountorg", "=", accOrgId);
        return QueryServiceHelper.query("perm_userorg", "org", filter.toArray()).stream()
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
