package kd.macc.cad.common.constants;

/**
 * 成本核算公共实体常量，各应用的实体常量接口继承它
 */
public interface CadEntityConstant {
}
