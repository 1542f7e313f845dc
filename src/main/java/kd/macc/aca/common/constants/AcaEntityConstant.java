/*
 * Gathers the entity keys the aca module uses as string constants, one per bill, report or
 * settings form, each with a comment naming the form. Because it is an interface extending
 * CadEntityConstant, every key here and every inherited key can be reached through
 * AcaEntityConstant alone. The values are the keys the platform looks entities up by. Changing a
 * string changes which form or table the calling code opens or queries, while renaming a constant
 * only touches Java references.
 */
package kd.macc.aca.common.constants;

import kd.macc.cad.common.constants.CadEntityConstant;

/**
 * 常量
 */
public interface AcaEntityConstant extends CadEntityConstant {

	// 制造费用分配单（成本对象）
	String ENTITY_ACA_MFGFEEALLOCCO = "aca_mfgfeeallocco";
	// 制造费用分配单（成本中心）
	String ENTITY_ACA_MFGFEEALLOCCC = "aca_mfgfeealloccc";
	// 制造费用分配标准
	String ENTITY_MFGFEEALLOCSTD = "aca_mfgfeeallocstd";
	// 制造费用单据
	String ENTITY_ACA_MFGFEEBILL = "aca_mfgfeebill";
	// 材料归集
	String ENTITY_ACA_MATALLOC = "aca_matalloc";
	// 产量报表
	String ENTITY_ACA_CALCREPORT = "aca_calcreport";
	// 产量报表-生产订单子报表
	String ENTITY_ACA_CALCREPORTDETAIL = "aca_calcreportdetail";
	// 期初在产品初始化
	String ENTITY_ACA_WIPCOSTINIT = "aca_wipcostinit";
	// 计算结果报表
	String ENTITY_ACA_CALCRESULT = "aca_calcresult";
	// 直接分配报表
	String ENTITY_ACA_PROALLOCSTD = "aca_proallocstd";
	// 联产品/副产品分配结果
	String ENTITY_ACA_PROJOINALLOCSTD = "aca_projoinallocstd";
	// 计算结果成品出库成本报表
	String ENTITY_ACA_CALCRESULTRPT = "aca_calcresultrpt";
	// 完工入库成本报表
	String ACA_FINISHSTOCKCOSTRPT = "aca_finishstockcostrpt";
	// 初始化单据
	String ENTITY_ACA_STARTSTDCOST = "sca_startstdcost";
	// 控制单据
	String ENTITY_CAL_SYSCTRLENTITY = "cal_sysctrlentity";

	/** 终结期向导 */
	String ENTITY_ACA_TERMINALCALCWIZARDS = "aca_terminalcalwizards";
	/** 期末执行过程检查 */
	String ENTITY_ACA_TERMINALWIPMATCHECK = "aca_terminalwipmatcheck";
	/** 按订单分配补充结果价格设置 */
	String ENTITY_ACA_PRO_EXTRA_PRICE = "aca_proextraprice";
	/** 结账主单 */
	String ENTITY_ACA_CLOSE_ACCOUNT = "aca_closeaccount";
	/**
	 * Key of the table entity that pairs with the close-account master bill just above; its value
	 * is the master key plus a table suffix, so the two are kept together.
	 */
	String ENTITY_ACA_CLOSE_ACCOUNT_TABLE = "aca_closeaccounttable";

	/** 核算会计调整数传出记录 */
	String ENTITY_CAL_CALCULATEOUTRPT = "cal_calculateoutrpt";
	/** 子单据体要素材料映射明细 */
	String ENTITY_ACA_SUBELEMENTANDMAT = "aca_subelementandmat";
	/** 在产品调整单 */
	String ACA_WIPADJUST = "aca_wipadjustbill";
	/** 调整成本 */
	String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
	/** 产品成本行为分析 */
	String PRO_COST_BEHAVIOR_ANAL = "aca_procostbehavioranal";
	/** 产品明细信息查询-按期间内成本比较 */
	String PRO_PERIOD_CMP_ANAL = "aca_properiodcostcmpanal";
	/** 材料计算分析报表 */
	String MAT_CAL_CALC_ANAL = "aca_matcalcanalrpt";
	/** 制造单元成本计算分析报表 */
	String MFGCO_CAL_CALC_ANAL = "aca_mfgcocalcanalrpt";
	/** 产品成本比较分析 */
	String PRO_SUM_COST_CMP = "aca_procostcmpanlrpt";
	/** 总账到明细账及工序核对报表 */
	String ACA_COST_SUM_QUERY = "aca_costsumquerynew";
	/** 产品单位成本综合查询 */
	String PRO_UNIT_COST_COM = "aca_prounitcostcomquery";
	/** 产品成本汇总表查询 */
	String PRO_SUM_COST_QUERY = "aca_prosumcostquery";
	/** 生产成本表（按订单） */
	String ACA_ORDER_QUERY_RPT = "aca_orderquery";
	/** 期末批量入库间接分配报表 */
	String ACA_END_PRODCEN = "aca_ewipenter";

	/**
	 * Key of the in-process adjustment scheme setting form; it sits with the filter-save model
	 * below, which stores the filter entry settings for the same adjustment.
	 */
	String ACA_WIPADJUSTSCHEMESET = "aca_wipadjustschemeset";
	/**过滤分录设置bos模型*/
	String ENTITY_ACA_WIPADJUSTFILTERSAVE = "aca_wipadjustfiltersave";
}
