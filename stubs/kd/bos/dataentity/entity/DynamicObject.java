package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's data object. A typed object holds the properties of its type with
 * their defaults (decimals and longs 0, booleans false, entries empty); a basedata property holds
 * the referenced object, loaded when a property other than its id is first read; "x_id" reads and
 * sets the id of basedata x, and a plain id set on a basedata property is taken as its id. A path
 * such as costobject.material reads through references. A query row has no type and holds the
 * selected columns.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                values.put(property.getName(), property instanceof EntryProp
                        ? new DynamicObjectCollection(((EntryProp) property).getItemType())
                        : property instanceof BasedataProp ? null : ((FieldProp) property).getDefaultValue());
            }
        }
    }

    /** The object of that id, loaded from the database when more than its id is read. */
    public static DynamicObject reference(DynamicObjectType type, long id) {
        DynamicObject reference = new DynamicObject(type);
        reference.values.put("id", id);
        reference.lazy = true;
        return reference;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        load(key);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        IDataEntityProperty property = basedataOfId(key);
        if (property != null) {
            DynamicObject reference = (DynamicObject) values.get(property.getName());
            return reference == null ? 0L : reference.getPkValue();
        }
        if (type != null) {
            throw new KDBizException("no property " + name + " in " + type.getName());
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (type == null) {
            values.put(key, value);
            return;
        }
        IDataEntityProperty property = type.getProperty(key);
        if (property == null) {
            property = basedataOfId(key);
        }
        if (property == null) {
            throw new KDBizException("no property " + name + " in " + type.getName());
        }
        load(key);
        if (property instanceof BasedataProp) {
            values.put(property.getName(), toReference((BasedataProp) property, value));
        } else {
            values.put(property.getName(), property instanceof FieldProp ? ((FieldProp) property).convert(value) : value);
        }
    }

    private IDataEntityProperty basedataOfId(String key) {
        IDataEntityProperty property = type == null || !key.endsWith("_id") ? null
                : type.getProperty(key.substring(0, key.length() - 3));
        return property instanceof BasedataProp ? property : null;
    }

    private static DynamicObject toReference(BasedataProp property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = (Long) property.convert(value);
        return id == 0 ? null : reference(EntityMetadataCache.getDataEntityType(property.getBaseEntityId()), id);
    }

    /**
     * Unlike the platform's data object, which holds only what was loaded into it, a reference
     * made by reference() goes to the database through BusinessDataServiceHelper.loadSingle the
     * first time anything but its id is read or set, and does so once only; if no row is found, it
     * keeps just its id and its defaults.
     */
    private void load(String key) {
        if (lazy && !"id".equals(key)) {
            lazy = false;
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(getPkValue(), type);
            if (loaded != null) {
                values.putAll(loaded.values);
            }
        }
    }

    public long getLong(String name) {
        Object value = get(name);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue()
                : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + (lazy ? "#" + getPkValue() : values.toString());
    }
}
