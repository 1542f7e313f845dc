package kd.macc.aca.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 在产品调整单常量
 */
public interface WipAdjustConstants {

    /**
     * 涉及物料的子要素类型：1 原材料、2 外协加工、3 采购原材料
     */
    List<String> MAT_SUBELE_TYPES = Collections.unmodifiableList(Arrays.asList("1", "2", "3"));
}
