/*
 * Defines the field keys common to bill entities, and the operation keys save, submit, unsubmit,
 * audit and unaudit, as public static final strings. MatAllcoProp extends this class and
 * redeclares several of these names with the same values, so a key reached through either class
 * gives the same string.
 */
package kd.macc.aca.common.constants;

public class BaseBillProp {

    /**
     * Header keys every bill shares; as compile-time constants their values are copied into
     * calling classes, so changing a value means rebuilding those callers.
     */
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String ORG  = "org";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String BILLSTATUS = "billstatus";
    public static final String AUDITDATE = "auditdate";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    public static final String ENTRYENTITY = "entryentity";
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String AMOUNT = "amount";

    //生产组织
    public static final String MANUORG = "manuorg";
    //成本中心
    public static final String COSTCENTER = "costcenter";
    public static final String COSTOBJECT = "costobject";
    public static final String COSTACCOUNT = "costaccount";
    public static final String CURRENCY = "currency";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";

    //物料版本
    public static final String MATVERSION = "matversion";
    //辅助属性
    public static final String AUXPTY = "auxpty";
    //批号规则
    public static final String LOTCODERULE = "lotcoderule";

    //成本驱动类型
    public static final String COSTDRIVER = "costdriver";
    // 工序费用动因
    public static final String PROCESS_COST_DRIVER = "processcostdriver";
    //费用项目
    public static final String EXPENSEIMTEM = "expenseitem";

    /**
     * Field key kept separate from COSTCENTER above, so the two cost center references on a bill
     * are read by different keys.
     */
    public static final String BENEFCOSTCENTER = "benefcostcenter";

    //操作项
    public static final String SAVE = "save";
    /**
     * Operation keys come in pairs with their reversal: unsubmit for submit and unaudit for audit.
     */
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
}
