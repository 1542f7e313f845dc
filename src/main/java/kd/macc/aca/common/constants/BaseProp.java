package kd.macc.aca.common.constants;

/**
 * Field keys shared by the bill property interfaces such as WipCostInitProp.
 */
public interface BaseProp {
}
