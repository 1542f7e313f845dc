/*
 * The constant names are compared with a cost account's processcostmode string.
 */
package kd.macc.cad.common.enums;

/**
 * 加工成本核算方式：按工序、按工序成本中心，或不核算加工成本
 */
public enum ProcessCostModeEnum {
    process, costcenter, none
}
