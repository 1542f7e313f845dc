package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's main entity type: an entity with its fields, entries and the unique
 * field combination its save operation checks.
 */
public class MainEntityType extends DynamicObjectType {

    /** [field, caption] of the unique combination, in order. */
    private final List<String[]> uniqueFields = new ArrayList<>();

    public MainEntityType(String name) {
        super(name, name, false);
    }

    public List<String[]> getUniqueFields() {
        return uniqueFields;
    }

    /** A type of the same entity that holds only the id and the top fields of the given paths. */
    public MainEntityType subType(Collection<String> fields) {
        MainEntityType sub = new MainEntityType(getName());
        sub.addProperty(getProperty("id"));
        for (String field : fields) {
            IDataEntityProperty property = getProperty(field.trim().split("\\.")[0]);
            if (property != null) {
                sub.addProperty(property);
            }
        }
        return sub;
    }
}
