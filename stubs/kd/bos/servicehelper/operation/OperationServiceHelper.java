/*
 * Runs save, audit and unaudit by writing rows directly through ORM, and throws KDBizException for
 * any other operation key, whereas the platform runs whatever operation the entity's form defines,
 * with its validators and operation plugins; save here checks only the unique-field combination.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's operation service, for the operations save, audit and unaudit of a
 * bill. save refuses an object whose unique field combination another bill already has, and saves
 * the rest; audit needs status B and sets C, auditor and audit date; unaudit needs C and sets A.
 */
public class OperationServiceHelper {

    /**
     * The OperateOption argument is ignored in this stub, in both overloads, while the platform
     * reads its variables during the operation.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(operation)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
            return executeOperate(operation, entity, ids.toArray(), option);
        }
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<List<Object>> batch = new HashSet<>();
        for (DynamicObject obj : objs) {
            List<Object> key = uniqueKey(type, obj);
            if (key != null && (!batch.add(key) || isStored(type, key, obj.getLong("id")))) {
                StringJoiner captions = new StringJoiner("、");
                type.getUniqueFields().forEach(field -> captions.add("“" + field[1] + "”"));
                result.addError(obj.getPkValue(), ResManager.loadKDString("%s 的组合值重复，请至少修改一项。",
                        "OperationServiceHelper_0", "bos-servicehelper", captions.toString()));
                continue;
            }
            ORM.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        boolean audit = "audit".equals(operation);
        if (!audit && !"unaudit".equals(operation)) {
            throw new KDBizException("operation not available: " + operation);
        }
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Object id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, type);
            if (bill == null || !(audit ? "B" : "C").equals(bill.getString("billstatus"))) {
                result.addError(id, audit ? ResManager.loadKDString("单据不是已提交状态，不能审核。", "OperationServiceHelper_1", "bos-servicehelper")
                        : ResManager.loadKDString("单据不是已审核状态，不能反审核。", "OperationServiceHelper_2", "bos-servicehelper"));
                continue;
            }
            bill.set("billstatus", audit ? "C" : "A");
            bill.set("auditor", audit ? RequestContext.get().getCurrUserId() : null);
            bill.set("auditdate", audit ? new Date() : null);
            ORM.save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static List<Object> uniqueKey(MainEntityType type, DynamicObject obj) {
        if (type.getUniqueFields().isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String[] field : type.getUniqueFields()) {
            Object value = obj.get(field[0]);
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : ((FieldProp) type.getProperty(field[0])).convert(value);
            key.add(value == null ? "" : value);
        }
        return key;
    }

    private static boolean isStored(MainEntityType type, List<Object> key, long id) {
        StringBuilder sql = new StringBuilder("SELECT id FROM ").append(type.getTableName()).append(" WHERE id <> ?");
        List<Object> params = new ArrayList<>();
        params.add(id);
        for (int i = 0; i < key.size(); i++) {
            sql.append(" AND ").append(type.getUniqueFields().get(i)[0]).append(" = ?");
            params.add(key.get(i));
        }
        return !DB.query(sql.toString(), params).isEmpty();
    }
}
