/*
 * Maps short codes to multilingual display names for allocation status, allocation type,
 * consumption type and collection type, all in one enum. getName asks the bridge for the text on
 * each call. getEnumByValue walks values() to turn a code back into a constant. Codes repeat
 * across groups, so a lookup by code alone returns the first constant declared with that code.
 */
package kd.macc.aca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 材料归集单分配类型
 */
public enum AcaAllocEnum {
    //分配状态
    ALLOCSTATUS_UNALLOC("0", new MultiLangEnumBridge("未分配","AcaAllocEnum_0","macc-aca-common")),
    ALLOCSTATUS_ALLOC("1", new MultiLangEnumBridge("已分配","AcaAllocEnum_1","macc-aca-common")),
    ALLOCSTATUS_CONFIRM("2", new MultiLangEnumBridge("已确认","AcaAllocEnum_2","macc-aca-common")),

    //分配类型
    ALLOCTYP_AUTO("1", new MultiLangEnumBridge("自动分配","AcaAllocEnum_3","macc-aca-common")),
    ALLOCTYPE_MANUAL("2", new MultiLangEnumBridge("手工分配","AcaAllocEnum_4","macc-aca-common")),

    //共耗类型
    USETYPE_PUBLIC("1", new MultiLangEnumBridge("共耗","AcaAllocEnum_5","macc-aca-common")),
    USETYPE_DRIECT("2", new MultiLangEnumBridge("直接","AcaAllocEnum_6","macc-aca-common")),

    //归集类型
    NON_PRODUCT_ALLOC("A",new MultiLangEnumBridge("非生产分配","AcaAllocEnum_7","macc-aca-common")),
    ASSIST_PRODUCT_ALLOC("B",new MultiLangEnumBridge("辅助生产分配","AcaAllocEnum_8","macc-aca-common")),
    BASIC_PRODUCT_ALLOC("C",new MultiLangEnumBridge("基本生产分配","AcaAllocEnum_9","macc-aca-common")),

    /**
     * These reuse the codes "A" and "B" from the group above, so getEnumByValue("A") returns
     * NON_PRODUCT_ALLOC and never MFG_FEE_BILL.
     */
    MFG_FEE_BILL("A",new MultiLangEnumBridge("实际费用归集","AcaAllocEnum_12","macc-aca-common")),
    MFG_FEE_BILL_ALLOC_COST_CENTER("B",new MultiLangEnumBridge("制造费用分配（成本中心间）","AcaAllocEnum_11","macc-aca-common"));

    private String value;
    private MultiLangEnumBridge bridge = null;

    AcaAllocEnum(String value, MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 根据值获取对应枚举值，找不到时抛出异常
     */
    public static AcaAllocEnum getEnumByValue(String value) {
        // values() follows declaration order, so the code "1" yields ALLOCSTATUS_ALLOC before
        // ALLOCTYP_AUTO is ever checked.
        for (AcaAllocEnum allocEnum : AcaAllocEnum.values()) {
            if (allocEnum.getValue().equals(value)) {
                return allocEnum;
            }
        }
        // A null or unknown code matches no constant, since every getValue() here is non-null, and
        // the lookup ends in KDBizException.
        throw new KDBizException("get aca common enum property error: " + value);
    }
}
