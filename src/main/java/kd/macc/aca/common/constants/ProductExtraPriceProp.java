package kd.macc.aca.common.constants;

/**
 * PRO_ prefixed constants are header fields and ENTRY_ prefixed ones belong to the entry rows.
 */
public interface ProductExtraPriceProp {

    /**
     * Holds the same value as AcaEntityConstant.ENTITY_ACA_PRO_EXTRA_PRICE, so the two must change
     * together.
     */
    String ENTITY_ID = "aca_proextraprice";
    /**
     * 主体字段
     */
    // 成本组织
    String PRO_ORG = "org";
    // 成本核算体系
    String PRO_COST_ACCOUNT = "costaccount";
    // 币种
    String PRO_CURRENCY = "currency";
    // 说明
    String PRO_REMARK = "remark";
    // 物料
    String PRO_MATERIAL = "material";
    // 物料名称
    String PRO_MAT_NAME = "matname";
    // 规格型号
    String PRO_MODEL_NUM = "modelnum";
    // 基本计量单位
    String PRO_BASE_UNIT = "baseunit";
    // 物料版本
    String PRO_MAT_VERSION = "matversion";
    // 辅助属性
    String PRO_AUXPTY = "auxpty";
    // 金额
    String PRO_AMOUNT = "amount";
    // 生产组织
    String PRO_MANUORG = "manuorg";
    // 成本中心
    String PRO_COSTCENTER = "costcenter";
    // 开始期间
    String PRO_START_PERIOD = "startperiod";
    // 结束期间
    String PRO_END_PERIOD = "endperiod";

    /**
     * 分录字段
     */
    // 费用类型
    String ENTRY_ELEMENT = "element";
    // 费用子项
    String ENTRY_SUBELEMENT = "subelement";
    // 单价
    String ENTRY_PRICE = "price";

    /**
     * 操作
     */
    // 删除分录
    String OP_ENTRY_DEL = "deleteentry";

    /**
     * 按钮
     */
    // 新增行
    String BTN_ENTRY_ADD = "btn_entry_add";
    // 插入行
    String BTN_ENTRY_INSERT = "btn_entry_insert";
    // 删除行
    String BTN_ENTRY_DEL = "btn_entry_del";
    // 变更
    String BAR_CHANGE = "bar_change";

    /**
     * 隐藏字段
     */
    // 数据开始日期
    String HIDDEN_START_DATE = "startdate";
    // 数据结束日期
    String HIDDEN_END_DATE = "enddate";
    // 数据来源
    String HIDDEN_DATA_SRC = "datasrc";

    /**
     * 下游单据字段
     */
    // 项目
    String PROJECT = "project";
    // 项目任务WBS
    String WBS = "wbs";

    /**
     * 其他字段
     */
    String KEYCOL = "calckeycol";

}
