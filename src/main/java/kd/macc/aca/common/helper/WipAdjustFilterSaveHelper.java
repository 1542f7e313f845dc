/*
 * Stores one filter-configuration string per user and adjustment type in records of the
 * aca_wipadjustfiltersave form. saveFilterConfig finds an existing record through
 * queryFilterRecord and either updates it or creates a new one. loadFilterConfig reads the stored
 * string back, and loadFilterCondition turns that string into a FilterCondition. Each public
 * method catches and logs exceptions rather than throwing them.
 */
package kd.macc.aca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品调整单 - 过滤条件配置持久化
 * 使用表单 aca_wipadjustfiltersave 存储
 */
public class WipAdjustFilterSaveHelper {

    private static final Log logger = LogFactory.getLog(WipAdjustFilterSaveHelper.class);

    /**
     * 保存过滤配置（存在则更新，不存在则插入）
     * @param userId 当前用户ID
     * @param adjustType 调整方式
     * @param filterTag JSON 格式过滤配置字符串
     */
    public static void saveFilterConfig(Long userId, String adjustType,
        String filterTag) {
        // An empty user or adjustment type cannot identify a record, so nothing is saved and only
        // a warning is logged; the caller gets no failure signal.
        if (CadEmptyUtils.isEmpty(userId) || CadEmptyUtils.isEmpty(adjustType)) {
            logger.warn("保存过滤配置失败：userId或adjustType为空");
            return;
        }

        try {
            // 查询是否已存在记录
            DynamicObject existing = queryFilterRecord(userId, adjustType);
            // The loaded record holds only filter_tag and modifytime, and only those two fields
            // are changed before the update.
            if (existing != null) {
                existing.set("filter_tag", filterTag);
                existing.set("modifytime", new Date());
                SaveServiceHelper.update(existing);
            } else {
                // user and adjusttype are set only on insert because together they form the key
                // that queryFilterRecord matches on.
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(
                    "aca_wipadjustfiltersave");
                entity.set("user", userId);
                entity.set("adjusttype", adjustType);
                entity.set("filter_tag", filterTag);
                entity.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[] { entity });
            }
        } catch (Exception e) {
            logger.error("保存过滤配置异常，userId={}, adjustType={}", userId, adjustType, e);
        }
    }

    /**
     * 读取过滤配置（返回JSON字符串）
     */
    public static String loadFilterConfig(Long userId, String adjustType) {
        // A null result here can mean an empty key, no saved record or a read error; callers
        // cannot tell these apart.
        if (CadEmptyUtils.isEmpty(userId) || CadEmptyUtils.isEmpty(adjustType)) {
            return null;
        }

        try {
            DynamicObject entity = queryFilterRecord(userId, adjustType);
            if (entity == null) {
                return null;
            }
            return entity.getString("filter_tag");
        } catch (Exception e) {
            logger.error("读取过滤配置异常，userId={}, adjustType={}", userId, adjustType, e);
            return null;
        }
    }

    /**
     * 读取并反序列化过滤配置为FilterCondition
     */
    public static FilterCondition loadFilterCondition(Long userId, String adjustType) {
        String configStr = loadFilterConfig(userId, adjustType);
        // A missing or empty string gives null rather than an empty condition.
        if (CadEmptyUtils.isEmpty(configStr)) {
            return null;
        }

        try {
            // Malformed JSON is logged and mapped to null, the same result as having no saved
            // configuration.
            return SerializationUtils.fromJsonString(configStr, FilterCondition.class);
        } catch (Exception e) {
            logger.error("解析过滤配置JSON异常，userId={}, adjustType={}", userId, adjustType, e);
            return null;
        }
    }

    /**
     * 按用户和调整方式查询过滤配置记录，只加载过滤配置和修改时间
     */
    private static DynamicObject queryFilterRecord(Long userId, String adjustType) {
        // Both conditions must match, so the (user, adjusttype) pair selects the record;
        // loadSingle is used to return a single object, or null when nothing matches.
        QFilter filterUser = new QFilter("user", "=", userId);
        QFilter filterAdjustType = new QFilter("adjusttype", "=", adjustType);
        return BusinessDataServiceHelper.loadSingle(
                "aca_wipadjustfiltersave",
                "filter_tag,modifytime",
                new QFilter[] {filterUser, filterAdjustType});
    }
}
