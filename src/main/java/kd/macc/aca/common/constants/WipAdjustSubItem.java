/*
 * Holds one sub-element row of a WIP adjustment as plain fields, read and written through
 * accessors. calcAfterAdjustAmt derives the after-adjustment amount from the other two amounts.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * 在产品调整单子要素明细，保存在 subitemjson_tag 的 JSON 中
 */
public class WipAdjustSubItem {

    // 要素
    private Long selement;
    // 子要素
    private Long ssubelement;
    // 在产品金额
    private BigDecimal swipamt;
    // 调整金额
    private BigDecimal sadjustamt;
    // 调整后金额
    private BigDecimal safteradjustamt;
    // 分摊比例
    private BigDecimal radio;
    // 数据来源
    private String datatype;

    /**
     * 调整后金额 = 在产品金额 + 调整金额
     */
    public void calcAfterAdjustAmt() {
        // A missing amount counts as zero, so WIP 100 with no adjustment gives 100, and WIP 100
        // with adjustment -30 gives 70. The result is only current if this is called after both
        // amounts are set; setSafteradjustamt can overwrite it afterwards.
        safteradjustamt = (swipamt == null ? BigDecimal.ZERO : swipamt).add(sadjustamt == null ? BigDecimal.ZERO : sadjustamt);
    }

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSwipamt() {
        return swipamt;
    }

    public void setSwipamt(BigDecimal swipamt) {
        this.swipamt = swipamt;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt;
    }

    public BigDecimal getSafteradjustamt() {
        return safteradjustamt;
    }

    public void setSafteradjustamt(BigDecimal safteradjustamt) {
        this.safteradjustamt = safteradjustamt;
    }

    public BigDecimal getRadio() {
        return radio;
    }

    public void setRadio(BigDecimal radio) {
        this.radio = radio;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
