/*
 * Keeps the three arguments needed for ResManager.loadKDString, so an enum constant can provide
 * localized text.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：默认文本、资源 key 和资源项目
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Nothing is cached; each call passes the three stored values to ResManager.loadKDString.
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
