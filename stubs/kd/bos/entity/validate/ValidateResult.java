package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the platform's result of one validator: its error messages.
 */
public class ValidateResult {

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
