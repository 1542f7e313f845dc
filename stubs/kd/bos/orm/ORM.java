package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in part of the platform's ORM: loads, saves and deletes data objects with their entry
 * rows. Only the properties of the object's type are read and written, so an object loaded with
 * a field list writes only those fields back.
 */
public class ORM {

    public static DynamicObject[] load(DynamicObjectType type, Object[] ids) {
        List<Long> idList = Arrays.stream(ids).filter(Objects::nonNull)
                .map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
        if (idList.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : DB.query("SELECT * FROM " + type.getTableName() + " WHERE id IN ("
                + DB.marks(idList.size()) + ")", idList)) {
            byId.put(((Number) row.get("id")).longValue(), fill(new DynamicObject(type), row));
        }
        loadEntries(type, byId);
        return idList.stream().map(byId::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    private static DynamicObject fill(DynamicObject obj, Map<String, Object> row) {
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof FieldProp) {
                obj.set(property.getName(), row.get(property.getName()));
            }
        }
        return obj;
    }

    private static void loadEntries(DynamicObjectType type, Map<Long, DynamicObject> parents) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) || parents.isEmpty()) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) property).getItemType();
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map<String, Object> row : DB.query("SELECT * FROM " + item.getTableName() + " WHERE parentid IN ("
                    + DB.marks(parents.size()) + ") ORDER BY seq, id", new ArrayList<>(parents.keySet()))) {
                DynamicObject obj = fill(new DynamicObject(item), row);
                parents.get(((Number) row.get("parentid")).longValue()).getDynamicObjectCollection(property.getName()).add(obj);
                rows.put(obj.getLong("id"), obj);
            }
            loadEntries(item, rows);
        }
    }

    /** Inserts a new object under a fresh id, or updates a stored one; entry rows are written anew. */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        long id = obj.getLong("id");
        boolean stored = id != 0 && !DB.query("SELECT id FROM " + type.getTableName() + " WHERE id = ?", List.of(id)).isEmpty();
        if (id == 0) {
            obj.set("id", DB.genLongId());
        }
        write(type, obj, stored, null);
    }

    private static void write(DynamicObjectType type, DynamicObject obj, boolean update, Long parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !"id".equals(property.getName())) {
                Object value = obj.get(property.getName());
                columns.add(property.getName());
                values.add(property instanceof BasedataProp ? (value == null ? 0L : ((DynamicObject) value).getPkValue())
                        : value == null && ((FieldProp) property).getType() == 's' ? "" : value);
            }
        }
        if (parentId != null) {
            columns.add("parentid");
            values.add(parentId);
        }
        long id = obj.getLong("id");
        if (!update) {
            columns.add(0, "id");
            values.add(0, id);
            DB.execute("INSERT INTO " + type.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                    + DB.marks(columns.size()) + ")", values);
        } else if (!columns.isEmpty()) {
            values.add(id);
            DB.execute("UPDATE " + type.getTableName() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE id = ?", values);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) property).getItemType();
                deleteEntries(item, List.of(id));
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    if (row.getLong("id") == 0) {
                        row.set("id", DB.genLongId());
                    }
                    write(item, row, false, id);
                }
            }
        }
    }

    /** Deletes the objects of those ids with their entry rows. */
    public static void delete(DynamicObjectType type, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                deleteEntries(((EntryProp) property).getItemType(), ids);
            }
        }
        DB.execute("DELETE FROM " + type.getTableName() + " WHERE id IN (" + DB.marks(ids.size()) + ")", ids);
    }

    private static void deleteEntries(DynamicObjectType item, List<Long> parentIds) {
        List<Long> ids = DB.query("SELECT id FROM " + item.getTableName() + " WHERE parentid IN (" + DB.marks(parentIds.size())
                + ")", parentIds).stream().map(row -> ((Number) row.get("id")).longValue()).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : item.getProperties()) {
            if (property instanceof EntryProp) {
                deleteEntries(((EntryProp) property).getItemType(), ids);
            }
        }
        DB.execute("DELETE FROM " + item.getTableName() + " WHERE id IN (" + DB.marks(ids.size()) + ")", ids);
    }
}
