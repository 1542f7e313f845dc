package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the platform's operation result: the ids that went through and the errors of the
 * rest.
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isSuccess() {
        return getAllErrorInfo().isEmpty();
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    /** Records a refused bill under a validator of its own. */
    public void addError(Object pkValue, String message) {
        ValidateResult result = new ValidateResult();
        result.getAllErrorInfo().add(new OperateErrorInfo(pkValue, message));
        validateResult.getValidateErrors().add(result);
    }
}
