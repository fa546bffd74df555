/*
 * Converts between JSON text and Java values, and keeps a model's JSON text in app preferences.
 * readValue guesses each value's type by trying null, array, object, boolean, int, long, double
 * and finally text, which becomes a Calendar or Date when it matches one of the two shared
 * formats. readObject builds an instance of the class named by object-type and fills its fields,
 * or builds a map when no type is given. writeValue works the other way and emits object-type
 * before any field. A registry map, new for each parse, holds entries that registry-ref keys and
 * unknown object-type names are looked up in.
 */
package remote.model;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.Logger;
import app.core.Prefs;
import reflection.FieldAccessor;

public class RemoteJsonModel extends RemoteModel {

    /**
     * Both formats are shared across threads, so every use below locks on the format object,
     * because SimpleDateFormat keeps parse state in each instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** The packages whose classes a model may name in its object-type; any other is refused. */
    public static final String[] MODEL_PACKAGES = {"com.lorvezo.", "com.meltetro.", "remote.model."};

    public RemoteJsonModel(String group, String modelId) throws IOException {
        super(group, modelId);
    }

    /**
     * Class.forName runs only for names that start with one of the listed prefixes; any other name
     * throws ClassNotFoundException without loading a class, and readObject treats that like an
     * unknown type.
     */
    public static Class<?> modelClass(String type) throws ClassNotFoundException {
        for (String modelPackage : MODEL_PACKAGES) {
            if (type.startsWith(modelPackage)) {
                return Class.forName(type);
            }
        }
        throw new ClassNotFoundException(type);
    }

    /**
     * Any exception while reading, such as malformed JSON or an object-type that cannot be
     * created, yields null instead of propagating.
     */
    public static <T> T parseJson(String json) {
        try {
            return (T) readValue(new JsonReader(new StringReader(json)), new LinkedHashMap<>());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keys are handled in document order, so object-type must come before the fields it owns:
     * fields seen earlier land in a map that is dropped once an object exists. The result is the
     * typed object when one was created or found through registry-ref, and otherwise the map.
     */
    public static Object readObject(JsonReader reader, Map<String, Object> registry) throws IOException {
        reader.beginObject();
        Object object = null;
        Map<String, Object> map = null;
        FieldAccessor accessor = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("object-type")) {
                // Find out object type
                String type = reader.nextString();
                try {
                    object = modelClass(type).newInstance();
                    accessor = new FieldAccessor(object);
                } catch (Exception e) {
                    // The refused or unloadable name is looked up as a registry key whose value
                    // names the class to use instead; when that entry is missing or also refused,
                    // the read fails with IllegalArgumentException.
                    String altType = (String) registry.get(type);
                    try {
                        object = modelClass(altType).newInstance();
                        accessor = new FieldAccessor(object);
                    } catch (Exception e1) {
                        throw new IllegalArgumentException("Cannot create instance for " + type + " neither " + altType);
                    }
                }
                // nextString has already consumed the type string, so skipping readValue keeps the
                // reader on the next key.
                continue;
            } else if (name.equals("enum-value")) {
                // The nested EnumValue is read, the outer object is closed at once and the
                // constant is returned, so this branch expects enum-value to be the object's only
                // key.
                EnumValue enumValue = (EnumValue) readObject(reader, registry);
                reader.endObject();
                try {
                    return Enum.valueOf((Class) Class.forName(enumValue.className), enumValue.constantName);
                } catch (ClassNotFoundException e) {
                    Logger.error("JsonModelManager", "Cannot load field " + name + " with enum value " + enumValue.className + ". " + e.getMessage());
                    return null;
                }
            } else if (!name.equals("registry")) {
                // Plain objects are read into a map
                if (object == null && map == null) {
                    // Created on the first ordinary key while no typed object exists, so an object
                    // whose only key is registry builds no map.
                    map = new LinkedHashMap<>();
                }
            }
            Object value = readValue(reader, registry);
            if (name.equals("registry")) {
                // The registry value must itself be a JSON object; its entries are merged into the
                // shared registry, so values read after it can resolve against them.
                registry.putAll((Map<? extends String, ?>) value);
            } else if (name.equals("registry-ref")) {
                // The object stands for the registry entry named by the key; when that entry is
                // unknown and no other keys follow, an empty map is returned.
                object = registry.get(value);
            } else {
                if (value instanceof Map) {
                    Map map2 = (Map) value;
                    if (map2.get("registry-ref") != null) {
                        value = registry.get((String) map2.get("registry-ref"));
                    }
                }
                if (accessor != null) {
                    try {
                        accessor.setField(name, value);
                    } catch (Exception e1) {
                        // When setting the raw value fails, its toString form is tried next; if
                        // that also fails, the error is logged and the field keeps whatever it
                        // held.
                        try {
                            accessor.setField(name, value.toString());
                        } catch (Exception e) {
                            Logger.error("JsonModelManager", "Cannot set field " + name + " with value " + value + ". " + e1.getMessage());
                        }
                    }
                } else {
                    map.put(name, value);
                }
            }
        }
        reader.endObject();
        return object == null ? map : object;
    }

    public static List<Object> readArray(JsonReader reader, Map<String, Object> registry) throws IOException {
        reader.beginArray();
        List<Object> list = new ArrayList<>();
        while (reader.hasNext()) {
            list.add(readValue(reader, registry));
        }
        reader.endArray();
        return list;
    }

    /**
     * Tries each JSON kind in turn and relies on JsonReader to throw without consuming the token
     * when it is of another kind, so each failed attempt leaves the same value for the next. For
     * example, an unquoted 42 becomes Integer, 3000000000 overflows int and becomes Long, and 1.5
     * becomes Double, while a quoted "42" falls through to text.
     */
    public static Object readValue(JsonReader reader, Map<String, Object> registry) throws IOException {
        try {
            reader.nextNull();
            return null;
        } catch (IllegalStateException e) {
        }
        try {
            return readArray(reader, registry);
        } catch (IllegalStateException e) {
            Logger.debug("JsonModelManager", "Could not read as objects array");
        }
        try {
            return readObject(reader, registry);
        } catch (IllegalStateException e) {
            Logger.debug("JsonModelManager", "Could not read as object");
        }
        // A quoted value stays text, even when it looks like a number.
        boolean quoted = reader.peek() == JsonToken.STRING;
        try {
            // Booleans are tried even for quoted tokens, but nextBoolean accepts only a literal
            // true or false, so a quoted "true" stays text.
            return reader.nextBoolean();
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as boolean");
        }
        if (!quoted) try {
            return reader.nextInt();
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as int");
        }
        if (!quoted) try {
            return reader.nextLong();
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as long");
        }
        if (!quoted) try {
            return reader.nextDouble();
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as double");
        }
        String value = reader.nextString();
        try {
            Calendar cal = Calendar.getInstance();
            synchronized (dateTimeFormat) {
                // Given a ParsePosition, parse returns null on a mismatch instead of throwing, and
                // setTime(null) then throws, which sends the string on to the date-only attempt.
                // Only a matching prefix is read, so text after the seconds is ignored, and a
                // yyyy-MM-dd string without a time becomes a Date below.
                cal.setTime(dateTimeFormat.parse(value, new ParsePosition(0)));
            }
            return cal;
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as Date and Time");
        }
        try {
            Date date;
            synchronized (dateFormat) {
                date = dateFormat.parse(value, new ParsePosition(0));
            }
            if (date != null) {
                return date;
            }
        } catch (Exception e) {
            Logger.debug("JsonModelManager", "Could not read as Date");
        }
        return value;
    }

    /**
     * The checks run in this order, so Long, Integer and Double keep their numeric form, while any
     * other Number, such as a Float, is written as quoted text and therefore reads back as a
     * String.
     */
    public static void writeValue(JsonWriter writer, Object what) throws IOException {
        if (what == null) {
            writer.nullValue();
            return;
        }
        if (what instanceof Boolean) {
            writer.value(((Boolean) what).booleanValue());
            return;
        }
        if (what instanceof Long) {
            writer.value(((Long) what).longValue());
            return;
        }
        if (what instanceof Integer) {
            writer.value(((Integer) what).intValue());
            return;
        }
        if (what instanceof Double) {
            writer.value(((Double) what).doubleValue());
            return;
        }
        if (what instanceof Number) {
            writer.value(what.toString());
            return;
        }
        if (what instanceof String) {
            writer.value(what.toString());
            return;
        }
        if (what instanceof Calendar) {
            synchronized (dateTimeFormat) {
                writer.value(dateTimeFormat.format(((Calendar) what).getTime()));
            }
            return;
        }
        // Calendars keep their time of day but Dates are written date-only, so a Date loses its
        // time and reads back at the start of that day.
        if (what instanceof Date) {
            synchronized (dateFormat) {
                writer.value(dateFormat.format(what));
            }
            return;
        }
        // Everything else becomes a JSON object, and entries and fields with null values are left
        // out because writeNamedValue skips nulls.
        writer.beginObject();
        if (what instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) what;
            for (String key : map.keySet()) {
                writeNamedValue(writer, map.get(key), key);
            }
        } else if (what.getClass().isEnum()) {
            // Produces an enum-value key whose value is an EnumValue object carrying its own
            // object-type, the shape that readObject's enum-value branch expects; constantName
            // comes from toString.
            EnumValue enumValue = new EnumValue();
            enumValue.className = what.getClass().getName();
            enumValue.constantName = what.toString();
            writeNamedValue(writer, enumValue, "enum-value");
        } else {
            // A field whose value cannot be fetched is logged and left out instead of aborting the
            // whole object.
            writer.name("object-type").value(what.getClass().getName());
            FieldAccessor accessor = new FieldAccessor(what);
            for (String fieldName : accessor.getFieldNames()) {
                try {
                    Object value = accessor.getField(fieldName);
                    writeNamedValue(writer, value, fieldName);
                } catch (Exception e) {
                    Logger.warn("JsonModelManager", "Error saving field " + fieldName + ". " + e.getMessage());
                }
            }
        }
        writer.endObject();
    }

    public static void writeArray(JsonWriter writer, List<Object> objects, String name) throws IOException {
        writer.beginArray();
        for (Object object : objects) {
            writeValue(writer, object);
        }
        writer.endArray();
    }

    /**
     * Null values write neither name nor value, so absent keys read back as field defaults; a null
     * name is used for a top-level value, and Lists are routed to writeArray here because
     * writeValue has no List case.
     */
    public static void writeNamedValue(JsonWriter writer, Object what, String name) throws IOException {
        if (what == null) {
            return;
        }
        if (name != null) {
            writer.name(name);
        }
        if (what instanceof List) {
            writeArray(writer, (List<Object>) what, name);
        } else {
            writeValue(writer, what);
        }
    }

    public static String toJson(Object value) throws IOException {
        StringWriter s = new StringWriter();
        JsonWriter writer = new JsonWriter(s);
        try {
            writeNamedValue(writer, value, null);
        } finally {
            writer.close();
        }
        return s.toString();
    }

    @Override
    public void saveBytes(byte[] bytes) {
        // The model text goes into preferences rather than a file, and it is encoded and decoded
        // with the platform default charset both here and in loadBytes.
        getStore().writeModel(new String(bytes));
    }

    @Override
    public byte[] loadBytes() {
        // Null means nothing has been saved yet, which makes the RemoteModel constructor open the
        // bundled asset instead.
        String model = getStore().readModel(group, name);
        if (model == null) {
            return null;
        } else {
            return model.getBytes();
        }
    }

    @Override
    public Object parseStream(InputStream stream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(stream));
        try {
            return readValue(reader, new LinkedHashMap<>());
        } finally {
            reader.close();
        }
    }

    public PrefsStore store;

    /**
     * Created on first use because loadBytes runs inside RemoteModel's constructor, before this
     * class could assign its own field.
     */
    public final PrefsStore getStore() {
        if (store == null) {
            store = new PrefsStore();
        }
        return store;
    }

    public static class EnumValue {
        public String className;
        public String constantName;
    }

    /**
     * Reads take the group and model id as arguments, while writes always use the enclosing
     * model's group and name, so both reach the same key only when called with this model's own
     * values.
     */
    public class PrefsStore {
        public String readModel(String prefId, String modelId) {
            return Prefs.getInstance().getString(prefId + "." + modelId + ".json.model", null);
        }

        public void writeModel(String data) {
            Prefs.getInstance().putString(
                    group + "." + name + ".json.model",
                    data);
        }
    }
}
