// Stand-in for the host platform's metadata service: reads /metadata/<name>.json from the class path with Gson.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class Metadata {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    /** The type of a form or entity, read once from its metadata file. */
    public static synchronized DynamicObjectType type(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    static String readResource(String path) {
        try (InputStream in = Metadata.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + path);
            }
            byte[] buf = new byte[1 << 16];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType read(String name) {
        JsonObject json = JsonParser.parseString(readResource("/metadata/" + name + ".json")).getAsJsonObject();
        DynamicObjectType type = newType(name, json.getAsJsonObject("fields"));
        if (json.has("entries")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entries").entrySet()) {
                type.getProperties().add(new EntryProp(e.getKey(), e.getKey(), newType(e.getKey(), e.getValue().getAsJsonObject())));
            }
        }
        if (json.has("plugins")) {
            json.getAsJsonArray("plugins").forEach(p -> type.plugins.add(p.getAsString()));
        }
        for (String part : new String[]{"controls", "operations"}) {
            if (json.has(part)) {
                Map<String, String> target = "controls".equals(part) ? type.controls : type.operations;
                json.getAsJsonObject(part).entrySet().forEach(e -> target.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        return type;
    }

    private static DynamicObjectType newType(String name, JsonObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.getProperties().add(new FieldProp("id", "ID", "long", null, null));
        if (fields != null) {
            for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
                type.getProperties().add(field(e.getKey(), e.getValue().getAsString()));
            }
        }
        return type;
    }

    /** A field from its spec "kind[:arg]|caption". */
    private static FieldProp field(String name, String spec) {
        String[] parts = spec.split("\\|", 2);
        String caption = parts.length > 1 ? parts[1] : name;
        String[] kindArg = parts[0].split(":", 2);
        String kind = kindArg[0];
        String arg = kindArg.length > 1 ? kindArg[1] : null;
        if ("combo".equals(kind) || "mulcombo".equals(kind)) {
            List<ValueMapItem> items = new ArrayList<>();
            for (String item : arg.split(",")) {
                String[] valueName = item.split("=", 2);
                items.add(new ValueMapItem(valueName[0], new LocaleString(valueName[1])));
            }
            return new ComboProp(name, caption, kind, items);
        }
        DynamicObjectType rowType = null;
        if ("mulbasedata".equals(kind)) {
            rowType = new DynamicObjectType(name);
            rowType.getProperties().add(new FieldProp("id", "ID", "long", null, null));
            rowType.getProperties().add(new FieldProp("fbasedataid", caption, "basedata", arg, null));
        }
        return new FieldProp(name, caption, kind, arg, rowType);
    }
}
