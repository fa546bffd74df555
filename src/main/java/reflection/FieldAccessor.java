package reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes an object's fields by name: public and private ones, inherited ones included,
 * static and transient ones left out.
 */
public class FieldAccessor {
    private final Object target;

    public FieldAccessor(Object target) {
        this.target = target;
    }

    public Iterable<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        for (Field field : fields()) {
            names.add(field.getName());
        }
        return names;
    }

    /**
     * Primitive values come back boxed.
     */
    public Object getField(String name) throws Exception {
        return find(name).get(target);
    }

    /**
     * Throws when there is no such field or the value does not fit its type.
     */
    public void setField(String name, Object value) throws Exception {
        find(name).set(target, value);
    }

    /**
     * A subclass field is listed first, so it wins over a superclass field of the same name.
     */
    private Field find(String name) throws NoSuchFieldException {
        for (Field field : fields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Collected anew on each call, from the runtime class up to Object but not including it.
     */
    private List<Field> fields() {
        List<Field> result = new ArrayList<>();
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped too.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }
}
