/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): what a Model class stores,
 * read once by reflection. The table name comes from @Table (the simple class name without it),
 * the columns from the @Column fields of the class and its superclasses, plus the "Id" key.
 * int, long, boolean (as 1/0) and Model references (as the referenced row's Id) are INTEGER
 * columns, String is TEXT.
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TableInfo {

    private static final int INT = 0, LONG = 1, BOOL = 2, TEXT = 3, MODEL = 4;
    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<>();

    final String name;
    /** Lower-case name, the key of this table in the object cache. */
    final String key;
    final boolean hasTable;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final List<Integer> kinds = new ArrayList<>();
    private final Class<?> type;
    private Constructor<?> constructor;

    static TableInfo of(Class<?> type) {
        return INFOS.computeIfAbsent(type, TableInfo::new);
    }

    private TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        hasTable = table != null;
        name = hasTable ? table.name() : type.getSimpleName();
        key = name.toLowerCase(Locale.ROOT);
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                columns.add(column.name().isEmpty() ? field.getName() : column.name());
                kinds.add(kindOf(field));
            }
        }
    }

    private static int kindOf(Field field) {
        Class<?> t = field.getType();
        if (t == int.class || t == Integer.class) return INT;
        if (t == long.class || t == Long.class) return LONG;
        if (t == boolean.class || t == Boolean.class) return BOOL;
        if (t == String.class) return TEXT;
        if (Model.class.isAssignableFrom(t)) return MODEL;
        // Byte, short, float, double, char, byte-array and enum fields are refused here, while
        // ActiveAndroid stores them in INTEGER, REAL, TEXT or BLOB columns.
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of " + field);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(", \"").append(columns.get(i)).append("\" ")
                    .append(kinds.get(i) == TEXT ? "TEXT" : "INTEGER");
        }
        return sql.append(')').toString();
    }

    String insertSql() {
        if (columns.isEmpty()) {
            return "INSERT INTO \"" + name + "\" DEFAULT VALUES";
        }
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        for (String column : columns) {
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(column).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        return "INSERT INTO \"" + name + "\" (" + cols + ") VALUES (" + marks + ")";
    }

    /** Null when there is nothing to update. The Id is the last parameter. */
    String updateSql() {
        if (columns.isEmpty()) {
            return null;
        }
        StringBuilder sets = new StringBuilder();
        for (String column : columns) {
            sets.append(sets.length() == 0 ? "" : ", ").append('"').append(column).append("\" = ?");
        }
        return "UPDATE \"" + name + "\" SET " + sets + " WHERE Id = ?";
    }

    /** Binds the stored fields of the model as parameters 1..n. */
    void bind(SQLiteStatement statement, Model model) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = get(fields.get(i), model);
            if (value instanceof Model) {
                value = ((Model) value).getId();
            }
            if (value == null) {
                statement.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                statement.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                statement.bindLong(i + 1, ((Number) value).longValue());
            } else {
                statement.bindString(i + 1, value.toString());
            }
        }
    }

    int columnCount() {
        return columns.size();
    }

    /** The cursor index of each stored column, -1 for those the query did not select. */
    int[] indexes(Cursor cursor) {
        int[] indexes = new int[columns.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = columnIndex(cursor, columns.get(i));
        }
        return indexes;
    }

    static int columnIndex(Cursor cursor, String column) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    /** The current row's values: Long or null for INTEGER columns, String or null for TEXT. */
    Object[] read(Cursor cursor, int[] indexes) {
        Object[] values = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            values[i] = kinds.get(i) == TEXT ? cursor.getString(index) : (Object) cursor.getLong(index);
        }
        return values;
    }

    /** Sets the stored fields from read() values; references resolve through the cache. */
    @SuppressWarnings("unchecked")
    void fill(Model model, Object[] values, int[] indexes) {
        for (int i = 0; i < fields.size(); i++) {
            if (indexes[i] < 0) {
                continue;
            }
            Field field = fields.get(i);
            Object value = values[i];
            Long number = value instanceof Long ? (Long) value : null;
            boolean primitive = field.getType().isPrimitive();
            switch (kinds.get(i)) {
                case INT:
                    value = number == null ? (primitive ? 0 : null) : (Object) number.intValue();
                    break;
                case LONG:
                    value = number == null ? (primitive ? 0L : null) : number;
                    break;
                case BOOL:
                    value = number == null ? (primitive ? false : null) : (Object) (number != 0);
                    break;
                case MODEL:
                    value = Cache.resolve((Class<? extends Model>) field.getType(), number);
                    break;
                default:
                    break;
            }
            set(field, model, value);
        }
    }

    Model newInstance() {
        try {
            if (constructor == null) {
                Constructor<?> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                constructor = c;
            }
            return (Model) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
