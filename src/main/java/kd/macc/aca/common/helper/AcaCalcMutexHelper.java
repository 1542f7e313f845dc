/*
 * Guards the period-end work-in-process calculation with platform mutexes keyed by cost account
 * ids, by the hash codes of their decimal text and by factory lock strings. The single type key
 * PDEND resolves through typeMap to the entity and operation pair that every MutexHelper call
 * passes. Acquiring methods first ask whether each key can be taken and then require it, returning
 * a localized message rather than throwing when either step fails. Keys taken by checkMutexAndLock
 * must later be given back by releaseMuteInFinally, called with the same multi-factory flag so
 * that it frees the same keys.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostTypeHelper;

public class AcaCalcMutexHelper {

	public static final String ENTITY_ACA_TERMINALCALCWIZARDS = "aca_TerminalCalcWizards";
	/**
	 * Maps a lock type to a two-item list, with the entity number at index 0 and the operation key
	 * at index 1, both handed to MutexHelper. Only the static block below fills it, so an unknown
	 * type makes typeMap.get return null.
	 */
	private static final Map<String, List<String>> typeMap = new HashMap<>();
	/**
	 * 期末在产品计算，锁类型
	 */
	public static final String PDEND = "pdend";
	static {
		// 期末在产品计算，标准单据
		typeMap.put(PDEND, Arrays.asList(ENTITY_ACA_TERMINALCALCWIZARDS, "calculate"));
	}

	/**
	 * 释放锁，finally里面调用
	 * 
	 * @param type
	 *            锁类型
	 * @param enableMulFactory
	 *            是否启用多工厂
	 * @param acctId
	 *            核算体系ID
	 * @param lockStr
	 *            锁标识
	 */
	public static void releaseMuteInFinally(String type, boolean enableMulFactory, Long acctId, String lockStr) {
		// Mirrors checkMutexAndLock: in multi-factory mode the held keys are the hash of the
		// account id's text and the hash of lockStr, otherwise the plain account id. For acctId
		// 100 the first key is "100".hashCode(), which is 48625.
		if (enableMulFactory) {
			releaseXMutex(type, String.valueOf(acctId).hashCode());
			releaseXMutex(type, lockStr.hashCode());
		} else {
			releaseXMutex(type, acctId);
		}
	}

	/**
	 * 先检查后加锁
	 * 
	 * @param type
	 *            锁类型
	 * @param lockStr
	 *            唯一标识
	 * @return
	 */
	public static String checkAndRequireXMutex(String type, Object lockStr) {
		String checkErr = null;
		// typeMap holds only PDEND, so the loop makes one reentrancy check, always under PDEND
		// whatever type was passed. The first non-empty message ends the method before any lock is
		// requested.
		for (String typeKey : typeMap.keySet()) {
			switch (typeKey) {
			case PDEND:
				checkErr = enableReentrant(PDEND, lockStr);
				break;
			default:
				break;
			}
			if (StringUtils.isNotEmpty(checkErr)) {
				return checkErr;
			}
		}
		if (!requireXMutex(type, lockStr)) {
			return getErrTips(type);
		} else {
			return null;
		}
	}

	/**
	 * 释放锁
	 * 
	 * @param type
	 *            锁类型
	 * @param uniqueKey
	 *            唯一标识
	 * @return
	 */
	public static synchronized boolean releaseXMutex(String type, Object uniqueKey) {
		// The entity and operation must match those used when the key was required, and the key is
		// passed in its String form.
		return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), String.valueOf(uniqueKey));
	}

	/**
	 * 检查锁
	 * 
	 * @param type
	 *            锁类型
	 * @param uniqueKey
	 *            唯一标识
	 * @return
	 */
	public static synchronized String enableReentrant(String type, Object uniqueKey) {
		// A false result from the platform means the key cannot be taken now, and the type's
		// message template is returned; null means the key is free.
		if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), uniqueKey, typeMap.get(type).get(1))) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 检查锁
	 *
	 * @param type
	 *            锁类型
	 * @param costTypeIds
	 *            唯一标识(成本中心)
	 * @return
	 */
	public static synchronized String enableReentrant(String type, Set<Long> costTypeIds) {
		// Stops at the first refused id and fills the template's %s with that id's name, so only
		// one blocked account is reported.
		for (Object costTypeId : costTypeIds) {
			if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1))) {
				String tips = getErrTips(type);
				return String.format(tips,getName(Long.valueOf(costTypeId.toString())));
			}
		}
		return null;
	}

	protected static String getName(Long id) {
		// The id is looked up as a cost type first; when that yields null, the cost account entity
		// with the same id is read from cache.
		DynamicObject dy = CostTypeHelper.getCostType(id, "name");
		if (dy == null) {
			QFilter filter = new QFilter("id", "=", id);
			dy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name", new QFilter[] { filter });
		}
		return dy.getLocaleString("name").getLocaleValue();
	}

	public static String getErrTips(String type) {
		// Returns a template with one %s for a name; any type other than PDEND falls to default
		// and yields null.
		switch (type) {
		default:
			break;
		case PDEND:
			return ResManager.loadKDString("“%s”正在进行期末在产品计算，请稍后执行。", "AcaCalcMutexHelper_0", "macc-aca-common");
		}
		return null;
	}

	public static String getCostTypeIdBy(Object acctId) {
		QFilter filter = new QFilter("id", "=", acctId);
		// Reads the costobject field of the cost account whose id matches.
		DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "costobject", new QFilter[] { filter });
		return acct.getString("costobject");
	}

	/**
	 * 先检查后加锁
	 * 
	 * @param type
	 *            锁类型
	 * @param costAcctIds
	 *            核算体系ID集合
	 * @return
	 */
	public static String checkAndRequireXMutexAll(String type, Set<Long> costAcctIds) {
		String checkErr = null;
		// Same single PDEND check as checkAndRequireXMutex, but enableReentrantAll covers every id
		// in the set.
		for (String typeKey : typeMap.keySet()) {
			switch (typeKey) {
			case PDEND:
				checkErr = enableReentrantAll(PDEND, costAcctIds);
				break;
			default:
				break;
			}
			if (StringUtils.isNotEmpty(checkErr)) {
				return checkErr;
			}
		}
		// costAcctIds is a Set<Long>, so the Set overload is chosen and the ids are locked
		// all-or-nothing.
		if (!requireXMutex(type, costAcctIds)) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 申请锁
	 * 
	 * @param type
	 *            锁类型
	 * @param uniqueKey
	 *            唯一标识
	 * @return
	 */
	private static synchronized boolean requireXMutex(String type, Object uniqueKey) {
		StringBuilder errMsg = new StringBuilder();
		return MutexHelper.require(typeMap.get(type).get(0), uniqueKey, typeMap.get(type).get(1), true, errMsg);
	}

	/**
	 * 申请锁
	 * 
	 * @param type
	 *            锁类型
	 * @param uniqueKeys
	 *            唯一标识集合
	 * @return
	 */
	protected static synchronized boolean requireXMutex(String type, Set<Long> uniqueKeys) {
		StringBuilder errMsg = new StringBuilder();
		boolean allLock = true;
		List<Object> lockedIds = new ArrayList<>();
		// Keys are required one at a time in the set's iteration order; lockedIds records only
		// successes, so a refusal undoes exactly those. An empty set requires nothing and returns
		// true.
		for (Object uniqueKey : uniqueKeys) {
			allLock = MutexHelper.require(typeMap.get(type).get(0), uniqueKey, typeMap.get(type).get(1), true, errMsg);
			if (!allLock) {
				break;
			}
			lockedIds.add(uniqueKey);
		}
		if (!allLock) {
			// 未能全部加锁时，释放已申请到的锁
			for (Object lockedId : lockedIds) {
				releaseXMutex(type, lockedId);
			}
		}
		return allLock;
	}

	/**
	 * 校验锁
	 * 
	 * @param type
	 *            锁类型
	 * @param costAcctIds
	 *            唯一标识集合
	 * @return
	 */
	public static synchronized String enableReentrantAll(String type, Set<Long> costAcctIds) {
		// Each id is checked twice, as the raw Long and as the hash of its decimal text, because
		// checkMutexAndLock locks one or the other depending on the multi-factory flag. Either one
		// being held blocks the id.
		for (Long costAcctId : costAcctIds) {
			if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costAcctId, typeMap.get(type).get(1))) {
				String tips = getErrTips(type);
				return String.format(tips,getName(costAcctId));
			}
			if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), String.valueOf(costAcctId).hashCode(),
					typeMap.get(type).get(1))) {
				String tips = getErrTips(type);
				return String.format(tips,getName(costAcctId));
			}
		}
		return null;
	}

	/**
	 * 检查并加锁
	 * 
	 * @param type
	 *            锁类型
	 * @param enableMulFactory
	 *            是否启用多工厂
	 * @param acctId
	 *            核算体系ID
	 * @param lockStr
	 *            锁标识
	 * @return
	 */
	public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId, String lockStr) {
		// releaseFlag stays true unless the first lock fails, so the finally block frees the plain
		// acctId key only after it was actually taken.
		boolean releaseFlag = true;
		String lockErr = checkAndRequireXMutex(type, acctId);
		try {
			if (StringUtils.isNotEmpty(lockErr)) {
				releaseFlag = false;
				return lockErr;
			}

			// Without multi-factory mode the plain acctId key stays held, and the else branch of
			// releaseMuteInFinally must free it.
			if (!enableMulFactory) {
				return null;
			}
			// In multi-factory mode the plain key only serializes this acquisition; the keys that
			// stay held are the hashed account id and the hashed lockStr.
			lockErr = checkAndRequireXMutex(type, String.valueOf(acctId).hashCode());
			if (!StringUtils.isNotEmpty(lockErr)) {
				// A factory key held by another run refuses the lock, and the hashed account key
				// just taken is given back.
				lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
				if (StringUtils.isNotEmpty(lockErr)) {
					releaseXMutex(type, String.valueOf(acctId).hashCode());
				}
				return lockErr;
			}
			// Reached when the hashed account key was refused; the factory key is still tried, and
			// its result alone decides the return value.
			lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
			if (!StringUtils.isNotEmpty(lockErr)) {
				return null;
			}

			return lockErr;
		} finally {
			// In multi-factory mode this frees the plain acctId key on every path once it was
			// taken, including a successful one.
			if (enableMulFactory && releaseFlag) {
				releaseXMutex(type, acctId);
			}
		}
	}
}
