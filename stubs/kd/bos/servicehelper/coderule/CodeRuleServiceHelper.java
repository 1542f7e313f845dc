package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's code rule service. A rule is a bos_coderule row for the entity:
 * prefix, next serial number and its length; each number taken advances it. An entity with no rule
 * gets no numbers.
 */
public class CodeRuleServiceHelper {

    public static synchronized String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id,prefix,serial,length",
                new QFilter[]{new QFilter("bizobject", "=", entity)});
        if (rule == null) {
            return new String[0];
        }
        String[] numbers = new String[count];
        long serial = rule.getLong("serial");
        for (int i = 0; i < count; i++) {
            String digits = String.valueOf(serial + i);
            numbers[i] = rule.getString("prefix") + "0".repeat(Math.max(0, rule.getInt("length") - digits.length())) + digits;
        }
        DB.execute("UPDATE bos_coderule SET serial = ? WHERE id = ?", serial + count, rule.getLong("id"));
        return numbers;
    }
}
