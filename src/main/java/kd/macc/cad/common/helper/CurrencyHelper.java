/*
 * Reads currency data from the cost account record.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿币别
 */
public class CurrencyHelper {

    /**
     * 成本账簿的币别及金额精度（currency、amtprecision），未设币别时为 null
     */
    public static DynamicObject getCurrencyDyn(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        // Only the given object's primary key is used; its currency fields are read from the
        // database again.
        DynamicObject currency = QueryServiceHelper.queryOne("cal_bd_costaccount", "currency,currency.amtprecision amtprecision",
                new QFilter[]{new QFilter("id", "=", costAccount.getPkValue())});
        // A currency id of 0 is treated as no currency, so callers get null instead of a row that
        // holds 0.
        return currency == null || currency.getLong("currency") == 0L ? null : currency;
    }

    /**
     * 成本账簿的币别 id，账簿不存在时为 null
     */
    public static Long getCurrency(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "currency",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return costAccount == null ? null : costAccount.getLong("currency");
    }
}
