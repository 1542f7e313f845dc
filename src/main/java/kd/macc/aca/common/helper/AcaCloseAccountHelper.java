/*
 * Finds which manufacturing organisations have already closed their accounts for a given
 * accounting org, cost account and period, by reading the close-account table. Both overloads
 * build a single AND filter and return the manuorg ids of the matching rows. When nothing matches
 * they return null rather than an empty list, so callers must null-check.
 */
package kd.macc.aca.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AcaCloseAccountHelper {
    
    /**
     * 判断当前核算组织、成本核算体系、生产组织在该期间是否已关账
     * 
     * @param calOrgId
     * @param costAccountId
     * @param manuOrgId
     * @param periodId
     * @param entityId
     * @return List<已关账的生产组织ID>
     */
    @SdkDeprecated
    public static List<Long> isCloseAccount(Long calOrgId, Long costAccountId, Long manuOrgId, Long periodId, String entityId) {
        QFilter qFilter = new QFilter("calorg", "=", calOrgId);
        // An empty manuOrgId widens the check to the manufacturing orgs the current user may
        // access under calOrgId for entityId in the aca app.
        if (CadEmptyUtils.isEmpty(manuOrgId)) {
            List<Long> manuIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(calOrgId, entityId, "aca");
            qFilter.and(new QFilter("manuorg", "in", manuIds));
        } else {
            qFilter.and(new QFilter("manuorg", "=", manuOrgId));
        }
        qFilter.and(new QFilter("costaccount", "=", costAccountId));
        qFilter.and(new QFilter("closeperiod", "=", periodId));
        DynamicObjectCollection closeAccountCollection =
            QueryServiceHelper.query("aca_closeaccounttable", "manuorg", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(closeAccountCollection)) {
            return null;
        }
        // No distinct step is applied, so a manufacturing org with several close rows appears once
        // per row.
        return closeAccountCollection.stream().map(closeAccount -> closeAccount.getLong("manuorg"))
            .collect(Collectors.toList());
    }

    /**
     * 判断当前核算组织、成本核算体系、生产组织在该期间是否已关账
     *
     * @param calOrgId
     * @param costAccountId
     * @param manuOrgIdSet
     * @param periodId
     * @return List<已关账的生产组织ID>
     */
    @SdkDeprecated
    public static List<Long> isCloseAccount(Long calOrgId, Long costAccountId, Set<Long> manuOrgIdSet, Long periodId) {
        QFilter qFilter = new QFilter("calorg", "=", calOrgId);
        // Unlike the overload above, an empty set adds no manuorg condition, so every
        // manufacturing org under calOrgId is considered.
        if (!CadEmptyUtils.isEmpty(manuOrgIdSet)) {
            qFilter.and(new QFilter("manuorg", "in", manuOrgIdSet));
        }
        qFilter.and(new QFilter("costaccount", "=", costAccountId));
        qFilter.and(new QFilter("closeperiod", "=", periodId));
        DynamicObjectCollection closeAccountCollection =
                QueryServiceHelper.query("aca_closeaccounttable", "manuorg", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(closeAccountCollection)) {
            return null;
        }
        return closeAccountCollection.stream().map(closeAccount -> closeAccount.getLong("manuorg"))
                .collect(Collectors.toList());
    }
}
