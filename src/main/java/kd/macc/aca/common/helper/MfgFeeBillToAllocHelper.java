package kd.macc.aca.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.enums.AcaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *将实际费用归集单生成相应的分配单
 */
public class MfgFeeBillToAllocHelper {
	
	/**
	 * 将实际费用归集单生成相应的分配单
	 * @param mfgFeeBillIdList 实际费用归集单id集合
	 */
    public static void generateAlloc(List<Object> mfgFeeBillIdList) {
    	if(CadEmptyUtils.isEmpty(mfgFeeBillIdList)) {
    		return;
    	}
    	MainEntityType mfgFeeBillType = EntityMetadataCache.getDataEntityType("aca_mfgfeebill");//实际费用归集单实体类型
    	// Bills are loaded, converted and saved in rounds of at most 5000. A failure in a later
    	// round leaves earlier rounds already saved.
    	List<List<Object>> partArrIds = Lists.partition(mfgFeeBillIdList, 5000);
    	for (List<Object> list : partArrIds) {
    		DynamicObject[] mfgFeeBillArr = BusinessDataServiceHelper.load(list.toArray(), mfgFeeBillType);
    		toAlloc(mfgFeeBillArr);//表单-->分配单
    		// Every loaded bill is stamped and saved, including those toAlloc skipped because
    		// their status is not C.
    		for (DynamicObject bill : mfgFeeBillArr) {
    			bill.set("auditor", RequestContext.get().getCurrUserId());//审核人
    			bill.set("auditdate", new Date());//审核日期
			}
    		SaveServiceHelper.save(mfgFeeBillArr);
		}
    }

    /**
     * 将对应实际费用归集单转换为相应的分配单
     * @param mfgFeeBillArr 实际费用归集单数组
     */
	public static void toAlloc(DynamicObject[] mfgFeeBillArr) {
		List<DynamicObject> allocBillList = new ArrayList<>();//分配单集合，最终需要保存的单据
		for (DynamicObject bizBill : mfgFeeBillArr) {//实际费用归集单循环
			if("C".equals(bizBill.getString("billstatus"))) {//已审核的单据才需要进行转换
				String allocMold = bizBill.getString("allocmold");//单据类型
				// Any allocmold other than "C", including null, takes the CC->CC path.
				if("C".equals(allocMold)) {//单据类型为归集CC->CO
					toAllocForCCO(bizBill,allocBillList);//将实际费用归集单转换为实际费用分配单（CC->CO）
				}else {
					toAllocForCCC(bizBill,allocBillList);//将实际费用归集单转换为实际费用归集/分配单（CC->CC）
				}
			}
		}
		// Allocation bills are saved in two calls, one per entity, CC->CC first. A bill of any
		// other entity would not be saved here.
		if(!CadEmptyUtils.isEmpty(allocBillList)) {
			List<DynamicObject> ccList = new ArrayList<>();//CC->CC
			List<DynamicObject> coList = new ArrayList<>();//CC->CO
			for (DynamicObject allocBill : allocBillList) {
				String entityName = allocBill.getDynamicObjectType().getName();
				if("aca_mfgfeealloccc".equals(entityName)) {
					ccList.add(allocBill);
				}else if("aca_mfgfeeallocco".equals(entityName)){
					coList.add(allocBill);
				}
			}
			if(!CadEmptyUtils.isEmpty(ccList)) {
				SaveServiceHelper.save(ccList.toArray(new DynamicObject[0]));
			}
			if(!CadEmptyUtils.isEmpty(coList)) {
				SaveServiceHelper.save(coList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 将实际费用归集单转换为实际费用归集/分配单（CC->CC）
	 * @param bizBill 实际费用归集单
	 * @param allocBillList 分配单集合（最终用来保存的）
	 */
	private static void toAllocForCCC(DynamicObject bizBill, List<DynamicObject> allocBillList) {
		DynamicObjectCollection mfgFeeBillEntryRows = bizBill.getDynamicObjectCollection("mfgfeebillentry");//表单分录行集合
		DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject("aca_mfgfeealloccc");//实际费用归集/分配单
		fillEntity(bizBill, alloc);//字段赋值
		alloc.set("costcenter", bizBill.getDynamicObject("costcenter"));//成本中心=归集单成本中心
		
    	if(mfgFeeBillEntryRows != null && !mfgFeeBillEntryRows.isEmpty()) {
    		// With several entries every row is copied, and the use type stays public as set in
    		// fillEntity.
    		if(mfgFeeBillEntryRows.size() > 1) {//多分录分配
        		for (int i = 0; i < mfgFeeBillEntryRows.size(); i++) {//业务单据分录循环
        			DynamicObject mfgFeeBillEntryRow = mfgFeeBillEntryRows.get(i);//业务单据分录行
            		fillEntryEntityForCCC(alloc,mfgFeeBillEntryRow);//填充分配单分录行
				}
			}else if(mfgFeeBillEntryRows.size() == 1) {//单条分录
				DynamicObject mfgFeeBillEntryRow = mfgFeeBillEntryRows.get(0);//业务单据分录行
				String benefCostCenterType = mfgFeeBillEntryRow.getString("benefcostcenter.orgduty.number");//受益成本中心职责编码
				// With a single entry whose benefiting cost center has duty number 4, a CC->CO
				// bill is added instead of the CC->CC bill.
				if("4".equals(benefCostCenterType)) {//职责编码为4时另行生成CC->CO分配单
					toAllocForCCO(bizBill, allocBillList);
					return;
				}else {//专项分配/预提待摊
					alloc.set("usetype", AcaAllocEnum.USETYPE_DRIECT.getValue());//使用类型：专项分配/预提待摊
					fillEntryEntityForCCC(alloc,mfgFeeBillEntryRow);//填充分配单分录行
					if(mfgFeeBillEntryRow.getString("benefcostcenter") != null) {//有受益成本中心
						fillDirectUse(bizBill, alloc);//直接使用
					}
				}
			}
			// Added once its entries are filled; a fee bill with no entries returns below without
			// a bill.
			allocBillList.add(alloc);//将已赋值的分配单放入allocBillList中
    	}else {//无分录
    		 return;
    	}
	}

	/**
	 * 将实际费用归集单转换为实际费用分配单（CC-->CO）
	 * @param bizBill 实际费用归集单
	 * @param allocBillList 分配单集合（最终用来保存的）
	 */
	private static void toAllocForCCO(DynamicObject bizBill, List<DynamicObject> allocBillList) {
		DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject("aca_mfgfeeallocco");//实际费用分配单
		fillEntity(bizBill, alloc);//字段赋值
		alloc.set("source", "A");//来源：A
		alloc.set("productgroup", bizBill.getString("productgroup.id"));//产品组=归集单产品组
		alloc.set("benefcostcenter", bizBill.getDynamicObject("costcenter"));//受益成本中心=归集单成本中心
		DynamicObjectCollection mfgFeeBillEntryRows = bizBill.getDynamicObjectCollection("mfgfeebillentry");//表单分录行集合
		for (int i = 0; i < mfgFeeBillEntryRows.size(); i++) {//业务单据分录循环
			DynamicObject mfgFeeBillEntryRow = mfgFeeBillEntryRows.get(i);//业务单据分录行
			fillEntryEntityForCCO(alloc, mfgFeeBillEntryRow);//填充分配单分录（成本对象）
		}
		// Direct use applies only to a single entry with a cost object. More rows, or none, leave
		// the bill unallocated with public use.
		if(mfgFeeBillEntryRows.size() == 1 && mfgFeeBillEntryRows.get(0).get("costobject") != null) {//单条分录自动赋值
			fillDirectUse(bizBill, alloc);//直接使用
		}
		allocBillList.add(alloc);
	}

	/**
	 * 直接使用
	 * @param bizBill 业务单据(费用归集单)
	 * @param alloc 分配单
	 */
	private static void fillDirectUse(DynamicObject bizBill, DynamicObject alloc) {
		alloc.set("allocstatus", AcaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());//分配状态：已确认
		alloc.set("alloctype", AcaAllocEnum.ALLOCTYP_AUTO.getValue());//分配类别：自动
		alloc.set("usetype", AcaAllocEnum.USETYPE_DRIECT.getValue());//使用类型：专项分配/预提待摊
		alloc.set("allocor", RequestContext.get().getCurrUserId());//分配人
		// The audit date is written onto the source bill and read back, so alloctime equals it at
		// this point. generateAlloc later overwrites that auditdate with its own timestamp before
		// saving.
		bizBill.set("auditdate", new Date());//审核日期
		alloc.set("alloctime", bizBill.getDate("auditdate"));//分配时间
		DynamicObjectCollection allocEntry = alloc.getDynamicObjectCollection("entryentity");//分录行集合
		// The whole total goes on the first entry row. Callers reach this only right after exactly
		// one row was added; with no rows, get(0) would fail.
		allocEntry.get(0).set("allocamt", bizBill.get("totalamount"));//分配金额
	}

	/**
	 * 填充实际费用分配单分录行（CC-->CO）
	 * @param alloc 实际费用分配单
	 * @param mfgFeeBillEntryRow 实际费用归集单分录行
	 */
	private static void fillEntryEntityForCCO(DynamicObject alloc, DynamicObject mfgFeeBillEntryRow) {
		DynamicObjectCollection allocEntry = alloc.getDynamicObjectCollection("entryentity");//分录行集合
		DynamicObject allocEntryRow = allocEntry.addNew();//新增分录行
		// The row number is taken from the source entry, so rows keep the source numbering.
		allocEntryRow.set("seq", mfgFeeBillEntryRow.get("seq"));//序号
		allocEntryRow.set("element", mfgFeeBillEntryRow.getDynamicObject("element"));//要素
		allocEntryRow.set("subelement", mfgFeeBillEntryRow.getDynamicObject("subelement"));//子要素
		allocEntryRow.set("material", mfgFeeBillEntryRow.get("costobject.material"));//物料=归集单成本对象.物料
		allocEntryRow.set("auxpty", mfgFeeBillEntryRow.get("costobject.auxpty"));//辅助属性=归集单成本对象.辅助属性
		allocEntryRow.set("costobject", mfgFeeBillEntryRow.get("costobject"));//成本对象=归集单成本对象
	}
	
	/**
	 * 填充实际费用分配单分录行（CC-->CC）
	 * @param alloc 实际费用分配单
	 * @param mfgFeeBillEntryRow 实际费用归集单分录行
	 */
	private static void fillEntryEntityForCCC(DynamicObject alloc, DynamicObject mfgFeeBillEntryRow) {
		DynamicObjectCollection allocEntry = alloc.getDynamicObjectCollection("entryentity");//分录行集合
		DynamicObject allocEntryRow = allocEntry.addNew();//新增分录行
		allocEntryRow.set("seq", mfgFeeBillEntryRow.get("seq"));//序号
		allocEntryRow.set("element", mfgFeeBillEntryRow.getDynamicObject("element"));//要素
		allocEntryRow.set("subelement", mfgFeeBillEntryRow.getDynamicObject("subelement"));//子要素
		allocEntryRow.set("benefcostcenter", mfgFeeBillEntryRow.get("benefcostcenter"));//受益成本中心=归集单分录.受益成本中心
	}

	/**
	 * 填充实际费用分配单单头
	 * @param bizBill 实际费用归集单
	 * @param alloc 实际费用分配单
	 */
	private static void fillEntity(DynamicObject bizBill, DynamicObject alloc) {
		// For example, billno FB001 gives FB001_1.
		String billno = bizBill.getString("billno") + "_1";
		alloc.set("billno", billno);//单据编号=归集单编号+"_1"
		alloc.set("allocmold", bizBill.getString("allocmold"));//单据类型
		alloc.set("org", bizBill.getDynamicObject("org"));//核算组织
		alloc.set("costaccount", bizBill.getDynamicObject("costaccount"));//成本账簿=归集单成本账簿
		alloc.set("period", bizBill.getDynamicObject("period"));//成本会计期间=归集单会计期间
		alloc.set("expenseitem", bizBill.getDynamicObject("expenseitem"));//费用项目=归集单费用项目
		alloc.set("currency", bizBill.getDynamicObject("currency"));//币别=归集单币别
		alloc.set("bizdate", bizBill.getDate("bizdate"));//业务日期=归集单业务日期
		alloc.set("amount", bizBill.getBigDecimal("totalamount"));//分配/归集金额=归集单合计金额
		alloc.set("creator", bizBill.getDynamicObject("creator"));//创建人
		alloc.set("createtime", bizBill.getDate("createtime"));//创建时间
		// Generated bills start audited and unallocated. fillDirectUse may then mark them
		// confirmed.
		alloc.set("billstatus", "C");//单据状态：C-已审核
		alloc.set("allocstatus", AcaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());//分配状态：未分配
		alloc.set("srcbillid", bizBill.getLong("id"));//来源单据 = 归集单id
		alloc.set("usetype", AcaAllocEnum.USETYPE_PUBLIC.getValue());//使用类型：公有分配/预提
		alloc.set("remark", ResManager.loadKDString("由实际费用归集单生成", "MfgFeeBillToAllocHelper_1", "macc-aca-common"));//备注
	}
}
