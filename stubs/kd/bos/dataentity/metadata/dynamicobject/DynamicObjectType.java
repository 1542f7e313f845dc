package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's type of an entity or entry: its properties and the table that holds
 * it. An entry's table is named after the entity and the entry and has a parentid column.
 */
public class DynamicObjectType {

    private final String name;
    private final String tableName;
    private final boolean entry;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String tableName, boolean entry) {
        this.name = name;
        this.tableName = tableName;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isEntry() {
        return entry;
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    /** The property of that name, any case, or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName().toLowerCase(), property);
    }
}
