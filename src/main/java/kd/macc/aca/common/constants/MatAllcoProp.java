/*
 * Lists field keys grouped by the sections its comments name: entry, material info, standard cost
 * and allocated products. Many names, such as MATVERSION, AUXPTY, WAREHOUSE, COSTOBJECT and
 * AMOUNT, redeclare fields of BaseBillProp with equal values. In Java these hide the parent
 * fields, so MatAllcoProp.AMOUNT and BaseBillProp.AMOUNT give the same string.
 */
package kd.macc.aca.common.constants;

/**
 * Extends BaseBillProp only to reuse its keys; it has no methods, so the class serves as a
 * namespace for constants.
 */
public class MatAllcoProp  extends BaseBillProp{
    /*
     * 分录
     */
    //材料消耗日期
    public static final String BIZDATE = "bizdate";
    //期间
    public static final String PERIOD = "period";
    //业务类型
    public static final String BIZTYPE = "biztype";
    //材料集合
    public static final String MATCOLLECT = "matcollect";
    //实耗数量
    public static final String USEQTY = "useqty";
    //实耗金额
    public static final String USEAMOUNT = "useamount";
    //分配状态
    public static final String ALLOCSTATUS = "allocstatus";
    //分配类型
    public static final String ALLOCTYPE = "alloctype";
    //分配人
    public static final String ALLOCTOR = "alloctor";
    //分配日期
    public static final String ALLOCATEDATE = "allocatedate";
    //共耗类型
    public static final String USETYPE = "usetype";
    /*
     * 材料信息
     */
    //材料
    public static final String MATCOSTINFO = "matcostinfo";
    //审核日期
    public static final String AUDIT_DATE = "auditdate";
    //凭证号
    public static final String VOUCHERNUM = "vouchernum";
    //物料
    public static final String MATERIAL = "material";
    //物料版本
    public static final String MATVERSION = "matversion";
    //辅助属性
    public static final String AUXPTY = "auxpty";
    //仓库
    public static final String WAREHOUSE = "warehouse";
    //仓位
    public static final String LOCATION = "location";
    //物料成本对象
    public static final String COSTOBJECT = "costobject";
    //批号规则
    public static final String LOTCODERULE = "lotcoderule";
    //计量单位
    public static final String UNIT = "unit";

    /**
     * 标准成本
     */
    //单位原始材料成本
    public static final String STANDARDCOST = "standardcost";
    //标准金额
    public static final String STANDARDAMT = "standardamt";

    /*
     * 被分配产品
     */
    //生产订单单据编号
    public static final String APPNUM = "appnum";
    //源单类型
    public static final String SRCBILLTYPE = "srcbilltype";
    //工序费用动因
    public static final String PROCESS_COST_DRIVER= "processcostdriver";
    /**
     * ENTRY_ENTITY holds the same value as the inherited ENTRYENTITY, so either name selects the
     * same entry grid.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String SUBMAT = "submat";
    public static final String COSTOBEJCTENTRY = "costobejctentry";
    public static final String QTY = "qty";
    public static final String PRICE = "price";
    public static final String AMOUNT = "amount";
    /**
     * Its value is "subcostobejct" with no entry suffix, unlike COSTOBEJCTENTRY above, so lookups
     * must use the string exactly as written.
     */
    public static final String SUBCOSTOBEJCTENTRY = "subcostobejct";
    //生产订单
    public static final String PROBILL = "probill";
    //生产订单行
    public static final String PROBILLROW = "probillrow";

    //分配金额
    public static final String ALLOCVALUE = "allocvalue";

    /**
     * Redeclared with the parent's value, so code reading it through either class gets the same
     * key.
     */
    public static final String SUBENTRYENTITY = "subentryentity";

    //费用类型
    public static final String ELEMENT = "element";
    //费用子项
    public static final String SUBELEMENT = "subelement";
}
