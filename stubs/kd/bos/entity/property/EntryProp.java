package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's entry property: the rows of an entry or sub-entry.
 */
public class EntryProp implements IDataEntityProperty {

    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
