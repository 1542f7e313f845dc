/*
 * Reads single fields of a cost account through getCostAccountField and walks the parent links
 * between cost accounts. The three flag checks differ only in which field they read and what they
 * compare it with.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团成本账簿
 */
public class GroupCostHelper {

    public static Boolean isGroupCostAccount(Long costAccountId) {
        // If the account does not exist the field is null, and the comparison gives false.
        return "group".equals(getCostAccountField(costAccountId, "accounttype"));
    }

    /**
     * 法人组织类集团成本账簿
     */
    public static Boolean isCropGroupCostAccount(Long costAccountId) {
        return "cropgroup".equals(getCostAccountField(costAccountId, "accounttype"));
    }

    /**
     * 是否勾选消除型内交易价格
     */
    public static boolean isEliminPrice(Long costAccountId) {
        // Boolean.parseBoolean returns true only for "true", ignoring case; null and any other
        // text give false.
        return Boolean.parseBoolean(getCostAccountField(costAccountId, "eliminprice"));
    }

    /**
     * 集团成本账簿下级的末级成本账簿
     */
    public static List<Long> getGroupCostAccountLeafList(Long groupCostAccountId) {
        List<Long> leaves = new ArrayList<>(10);
        // The walk is breadth-first: each pass queries the children of every account on the
        // current level.
        List<Long> parents = List.of(groupCostAccountId);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>(10);
            for (Long parent : parents) {
                List<Long> ids = new ArrayList<>(10);
                QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{new QFilter("parent", "=", parent)})
                        .forEach(row -> ids.add(row.getLong("id")));
                // An account with no children is a leaf, but the starting account is not, so a
                // group with no children gives an empty list. Example: if 1 has children 2 and 3,
                // and 2 has child 4, the passes give [2,3], then leaf 3 and [4], then leaf 4, so
                // the result is [3,4].
                if (ids.isEmpty() && !parent.equals(groupCostAccountId)) {
                    leaves.add(parent);
                }
                children.addAll(ids);
            }
            parents = children;
        }
        return leaves;
    }

    private static String getCostAccountField(Long costAccountId, String field) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", field,
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return costAccount == null ? null : costAccount.getString(field);
    }
}
