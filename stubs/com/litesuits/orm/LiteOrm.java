// Stand-in for the LiteOrm library (com.litesuits.orm.LiteOrm): a small ORM on Android's SQLite.
// One table per saved class (named after its simple name), one column per non-static field
// (long, int, double, float, boolean, String); a long field named "id" is the auto-increment
// primary key and is set back on the object after save. Tables are created on first use.
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiteOrm {
    private static final String ID = "id";
    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> createdTables = new HashSet<>();

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    /** Inserts the object as a new row; returns its id. */
    public synchronized long save(Object entity) {
        // This always inserts a new row, even when the id field is already set, because that field
        // is skipped. LiteOrm's save instead replaces a row that has the same key.
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field f : fields(entity.getClass())) {
                if (f.getName().equals(ID)) {
                    idField = f;
                    continue;
                }
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof String) {
                    values.put(f.getName(), (String) v);
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else {
                    values.put(f.getName(), ((Number) v).longValue());
                }
            }
            long id = database(entity.getClass()).insertOrThrow(entity.getClass().getSimpleName(), null, values);
            if (idField != null) {
                idField.setLong(entity, id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> type = builder.getQueryClass();
        ArrayList<T> list = new ArrayList<>();
        try (Cursor c = database(type).query(type.getSimpleName(), null, null, null, null, null,
                builder.getOrderBy(), builder.getLimit())) {
            List<Field> fields = fields(type);
            while (c.moveToNext()) {
                Constructor<T> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                T t = ctor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndexOrThrow(f.getName());
                    Class<?> ft = f.getType();
                    if (ft == String.class) f.set(t, c.getString(i));
                    else if (ft == long.class) f.setLong(t, c.getLong(i));
                    else if (ft == int.class) f.setInt(t, c.getInt(i));
                    else if (ft == double.class) f.setDouble(t, c.getDouble(i));
                    else if (ft == float.class) f.setFloat(t, c.getFloat(i));
                    else if (ft == boolean.class) f.setBoolean(t, c.getInt(i) != 0);
                }
                list.add(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private SQLiteDatabase database(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getSimpleName()).append(" (");
            String sep = "";
            for (Field f : fields(type)) {
                Class<?> ft = f.getType();
                sql.append(sep).append(f.getName()).append(f.getName().equals(ID) ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                        : ft == String.class ? " TEXT" : ft == double.class || ft == float.class ? " REAL" : " INTEGER");
                sep = ", ";
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }
}
