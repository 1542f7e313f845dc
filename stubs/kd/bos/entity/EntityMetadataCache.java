package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's metadata cache. The entities are read from the schema resource
 * kd-schema.txt: a line "name: fields" is an entity, indented two more spaces it is an entry of
 * the line above it; a field is "name", "name:type" or "name:type=default" with type one of s l i
 * d b t (text when left out) or the entity it refers to; "unique: field=caption ..." is the
 * entity's unique field combination.
 */
public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static synchronized Map<String, MainEntityType> getAll() {
        if (types == null) {
            types = parse();
        }
        return types;
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = getAll().get(number.toLowerCase());
        if (type == null) {
            throw new KDBizException("entity not in the schema: " + number);
        }
        return type;
    }

    public static MainEntityType getSubDataEntityType(String number, Collection<String> fields) {
        return getDataEntityType(number).subType(fields);
    }

    /**
     * Unlike the platform's cache, which serves the metadata of the entities designed on the
     * platform, this stub knows only the entities that parse reads once from kd-schema.txt on the
     * classpath, and a read failure ends in KDBizException.
     */
    private static Map<String, MainEntityType> parse() {
        Map<String, MainEntityType> all = new LinkedHashMap<>();
        List<DynamicObjectType> levels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/kd-schema.txt"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                int level = (line.length() - line.stripLeading().length()) / 2;
                String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                if ("unique".equals(name)) {
                    for (String field : fields) {
                        ((MainEntityType) levels.get(0)).getUniqueFields().add(field.split("="));
                    }
                    continue;
                }
                DynamicObjectType type;
                if (level == 0) {
                    type = new MainEntityType(name);
                    all.put(name, (MainEntityType) type);
                } else {
                    type = new DynamicObjectType(name, levels.get(0).getName() + "_" + name, true);
                    levels.get(level - 1).addProperty(new EntryProp(type));
                    type.addProperty(new FieldProp("seq", 'i', null));
                }
                type.addProperty(new FieldProp("id", 'l', null));
                levels.subList(level, levels.size()).clear();
                levels.add(type);
                for (String field : fields) {
                    addField(type, field);
                }
            }
        } catch (IOException e) {
            throw new KDBizException("schema not readable: " + e.getMessage());
        }
        return all;
    }

    private static void addField(DynamicObjectType type, String field) {
        if (field.isEmpty()) {
            return;
        }
        String[] nameAndDefault = field.split("=", 2);
        String[] nameAndType = nameAndDefault[0].split(":");
        String kind = nameAndType.length > 1 ? nameAndType[1] : "s";
        String defaultValue = nameAndDefault.length > 1 ? nameAndDefault[1] : null;
        if (kind.length() == 1 && "slidbt".contains(kind)) {
            type.addProperty(new FieldProp(nameAndType[0].toLowerCase(), kind.charAt(0), defaultValue));
        } else {
            type.addProperty(new BasedataProp(nameAndType[0].toLowerCase(), kind.toLowerCase()));
        }
    }
}
