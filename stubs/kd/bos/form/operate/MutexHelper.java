package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the platform's network locks. A lock is entity + operation + String.valueOf(key),
 * held by the current user: taking it, or checking it, succeeds when it is free or already the
 * current user's; release frees the current user's lock.
 */
public class MutexHelper {

    private static final Map<String, Long> LOCKS = new HashMap<>();

    public static synchronized boolean require(String entity, Object key, String operation, boolean isStrict, StringBuilder errMsg) {
        if (!enableReentrant(entity, key, operation)) {
            errMsg.append(ResManager.loadKDString("数据已被其他用户锁定。", "MutexHelper_0", "bos-form-business"));
            return false;
        }
        LOCKS.put(lockKey(entity, operation, key), RequestContext.get().getCurrUserId());
        return true;
    }

    public static synchronized boolean enableReentrant(String entity, Object key, String operation) {
        Long holder = LOCKS.get(lockKey(entity, operation, key));
        return holder == null || holder == RequestContext.get().getCurrUserId();
    }

    public static synchronized boolean release(String entity, String operation, String key) {
        String lockKey = lockKey(entity, operation, key);
        Long holder = LOCKS.get(lockKey);
        return holder != null && holder == RequestContext.get().getCurrUserId() && LOCKS.remove(lockKey) != null;
    }

    private static String lockKey(String entity, String operation, Object key) {
        return entity + "|" + operation + "|" + key;
    }
}
