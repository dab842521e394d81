// Stand-in for LitePal 1.x org.litepal.crud.DataSupport: reflective CRUD of model classes over SQLiteDatabase.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table per model class (its simple name), one column per non-static, non-transient field of a
 * simple type, and "id" as autoincrement primary key. All access is serialized on Connector.class,
 * the lock Connector itself uses.
 */
public abstract class DataSupport {

    // Row id once saved or loaded, 0 while unsaved; clone() copies it, like the real library.
    long baseObjId;

    private List<String> fieldsToSetToDefault;

    private static SQLiteDatabase tablesOf;

    private static final Set<Class<?>> tables = new HashSet<Class<?>>();

    public boolean save() {
        try {
            saveThrows();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Inserts every non-null field, or rewrites them all when the object is already saved; the new id is written back.
    public void saveThrows() {
        // Failures surface as SQLException or another RuntimeException, not as LitePal's
        // DataSupportException.
        synchronized (Connector.class) {
            SQLiteDatabase db = database(getClass());
            ContentValues values = values(this, false);
            if (baseObjId > 0) {
                db.update(getClass().getSimpleName(), values, "id = ?", new String[]{String.valueOf(baseObjId)});
            } else {
                long id = db.insertOrThrow(getClass().getSimpleName(), null, values);
                baseObjId = id;
                for (Field field : fields(getClass())) {
                    if (isId(field)) {
                        set(field, this, id);
                    }
                }
            }
        }
    }

    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        synchronized (Connector.class) {
            SQLiteDatabase db = Connector.getDatabase();
            db.beginTransaction();
            try {
                for (T obj : collection) {
                    obj.saveThrows();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // Writes only the fields that differ from a fresh instance's, plus those given to setToDefault.
    public int update(long id) {
        synchronized (Connector.class) {
            SQLiteDatabase db = database(getClass());
            ContentValues values = values(this, true);
            int rows = 0;
            if (values.size() > 0) {
                rows = db.update(getClass().getSimpleName(), values, "id = ?", new String[]{String.valueOf(id)});
            }
            if (fieldsToSetToDefault != null) {
                fieldsToSetToDefault.clear();
            }
            return rows;
        }
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        synchronized (Connector.class) {
            return database(modelClass).update(modelClass.getSimpleName(), values, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public int delete() {
        synchronized (Connector.class) {
            if (baseObjId <= 0) {
                return 0;
            }
            int rows = delete(getClass(), baseObjId);
            baseObjId = 0;
            return rows;
        }
    }

    public static int delete(Class<?> modelClass, long id) {
        synchronized (Connector.class) {
            return database(modelClass).delete(modelClass.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void setToDefault(String fieldName) {
        if (fieldsToSetToDefault == null) {
            fieldsToSetToDefault = new ArrayList<String>();
        }
        fieldsToSetToDefault.add(fieldName);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        List<T> list = query(modelClass, "id = ?", new String[]{String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null, null);
    }

    // conditions[0] is the WHERE clause, the rest are its ? arguments.
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args, String orderBy, String limit) {
        synchronized (Connector.class) {
            List<T> list = new ArrayList<T>();
            Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), null, where, args, null, null, orderBy, limit);
            try {
                List<Field> fields = fields(modelClass);
                while (cursor.moveToNext()) {
                    T obj = newInstance(modelClass);
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index >= 0 && !cursor.isNull(index)) {
                            set(field, obj, read(cursor, index, field.getType()));
                        }
                    }
                    ((DataSupport) obj).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    list.add(obj);
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    // The current database, with the model's table added the first time the class is used on it.
    private static SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = Connector.getDatabase();
        if (tablesOf != db) {
            tables.clear();
            tablesOf = db;
        }
        // Tables are only created, never altered, so a field added to a model gets no column;
        // LitePal upgrades the schema from litepal.xml when its version rises.
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("create table if not exists ")
                    .append(modelClass.getSimpleName()).append(" (id integer primary key autoincrement");
            for (Field field : fields(modelClass)) {
                if (!isId(field)) {
                    sql.append(", ").append(field.getName()).append(' ').append(columnType(field.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    /**
     * Fields of model or collection types are skipped, so associations LitePal would save are
     * never stored or loaded.
     */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && columnType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static boolean isId(Field field) {
        return field.getName().equalsIgnoreCase("id") || field.getName().equalsIgnoreCase("_id");
    }

    /**
     * Only numbers, booleans, chars and strings map to columns; Date fields, which LitePal stores,
     * are left out.
     */
    private static String columnType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "integer";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "real";
        }
        if (type == String.class || type == char.class || type == Character.class) {
            return "text";
        }
        return null;
    }

    private static ContentValues values(DataSupport obj, boolean forUpdate) {
        ContentValues values = new ContentValues();
        DataSupport defaults = forUpdate ? newInstance(obj.getClass()) : null;
        for (Field field : fields(obj.getClass())) {
            if (isId(field)) {
                continue;
            }
            Object value = get(field, obj);
            if (forUpdate) {
                Object defaultValue = get(field, defaults);
                if (obj.isToDefault(field.getName())) {
                    value = defaultValue;
                } else if (value == null ? defaultValue == null : value.equals(defaultValue)) {
                    continue;
                }
            }
            if (value == null) {
                if (forUpdate) {
                    values.putNull(field.getName());
                }
            } else if (value instanceof Boolean) {
                values.put(field.getName(), (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                if (value instanceof Float || value instanceof Double) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else {
                    values.put(field.getName(), ((Number) value).longValue());
                }
            } else {
                values.put(field.getName(), value.toString());
            }
        }
        return values;
    }

    private boolean isToDefault(String fieldName) {
        if (fieldsToSetToDefault != null) {
            for (String name : fieldsToSetToDefault) {
                if (name.equalsIgnoreCase(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == char.class || type == Character.class) {
            return cursor.getString(index).charAt(0);
        }
        return cursor.getString(index);
    }

    // Sets a field; a saved id (long) is narrowed to the field's own number type.
    private static void set(Field field, Object obj, Object value) {
        try {
            Class<?> type = field.getType();
            if (value instanceof Long && (type == int.class || type == Integer.class)) {
                value = ((Long) value).intValue();
            }
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + modelClass.getName() + " without a no-arg constructor", e);
        }
    }
}
