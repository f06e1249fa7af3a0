/*
 * Keeps a single SQLite helper that stores and loads objects by reading DatabaseAnnotation through
 * reflection. Every insert, delete and query is posted to one background HandlerThread, so
 * operations run one at a time in the order they were queued and never on the caller's thread.
 * Table schemas, content values and rebuilt objects all come from the same annotated String
 * fields: the annotation's column name, or the field name when it is empty. Completion and result
 * callbacks are invoked from that background thread.
 */
package net.soldevel.Database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.soldevel.MainApplication;
import net.soldevel.Utils.CallbackUtil;
import net.soldevel.Utils.Logger;
import net.soldevel.presenter.Callback.BaseCallback;
import net.soldevel.presenter.entities.JsonOrderInfo;

/**
 * 內部資料庫
 */
public class DatabaseManager extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "orders";
    private static final int DATABASE_VERSION = 1;
    /**
     * volatile is needed by the double-checked locking in getInstance, so that another thread
     * never sees a reference to a half-built instance.
     */
    private static volatile DatabaseManager sInstance;
    /**
     * Classes whose class-level DatabaseAnnotation drives table creation in onCreate.
     */
    private Class<?>[] mTableClass = {JsonOrderInfo.class};
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    {
        // Instance initializers run before the constructor body, so the thread already exists when
        // the constructor starts it.
        mHandlerThread = new HandlerThread(DatabaseManager.class.getName());
    }

    private DatabaseManager() {
        super(MainApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // The thread must be started before getLooper, which waits until the looper is ready; the
        // Handler then queues work onto that single thread.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Double-checked locking: the first null check skips the lock on every later call, and the
     * second check stops two racing threads from each building an instance.
     */
    public static DatabaseManager getInstance() {
        if (sInstance == null) {
            synchronized (DatabaseManager.class) {
                if (sInstance == null) {
                    sInstance = new DatabaseManager();
                }
            }
        }
        return sInstance;
    }

    private void newDatabase() {
    }

    private void checkVersion() {
    }

    private void updateVersion() {
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls this only when the database file is first created, so later
        // changes to the annotated classes need a version bump handled in onUpgrade.
        createTables(database);
    }

    /**
     * Runs arbitrary work on the database thread, after every operation already queued.
     */
    public void run(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * SQLiteDatabase.replace is INSERT OR REPLACE, so a row whose primary key matches an existing
     * row overwrites it. Each object is written as its own statement, and the callback runs on the
     * database thread after the last one. An empty list only triggers the callback.
     */
    public <T> void replaceData(String tableName, final List<T> objects, @Nullable final EmptyCallback emptyCallback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                for (T object : objects) {
                    sqLiteDatabase.replace(tableName, null, createContentValues(object));
                }

                if (emptyCallback != null) {
                    emptyCallback.onResult();
                }
            }
        });
    }

    /**
     * Wraps one object in a list, so it shares the same queued write path.
     */
    public <T> void replaceData(String tableName, T object, final EmptyCallback callback) {
        List<T> list = new ArrayList<>();
        list.add(object);
        replaceData(tableName, list, callback);
    }

    /**
     * A null where clause removes every row but keeps the table.
     */
    public void deleteData(String tableName, @Nullable EmptyCallback callback) {
        deleteData(tableName, null, null, true, callback);
    }

    /**
     * Removes rows whose column equals foreignKey.
     */
    public void deleteData(String tableName, @Nullable String column, @Nullable String foreignKey, @Nullable EmptyCallback callback) {
        deleteData(tableName, column, foreignKey, false, callback);
    }

    private void deleteData(final String tableName, @Nullable final String column, @Nullable final String foreignKey, final boolean deleteTable, final EmptyCallback emptyCallback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String parameter = null;
                String[] arguments = null;
                if (!deleteTable) {
                    // The column name is concatenated into the SQL, while the value is bound
                    // through a ? placeholder.
                    parameter = column + "=?";
                    // String.valueOf turns a null foreignKey into the text "null", so the match is
                    // against that text, not SQL NULL.
                    arguments = new String[]{String.valueOf(foreignKey)};
                }
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                sqLiteDatabase.delete(tableName, parameter, arguments);

                if (emptyCallback != null) {
                    emptyCallback.onResult();
                }
            }
        });
    }

    /**
     * Reads every row and column of the table on the database thread and builds one new instance
     * of className per row. If getObjectByCursor fails to create an instance, that row's entry is
     * null.
     */
    public <T> void getData(final String tableName, final Class<T> className, final DatabaseCallback<T> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase sqLiteDatabase = getReadableDatabase();
                Cursor cursor = sqLiteDatabase.query(tableName, null, null, null, null, null, null);
                List<T> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    result.add(getObjectByCursor(cursor, className));
                }
                // The cursor is closed before the callback, so the callback only sees the
                // already-built list.
                cursor.close();
                CallbackUtil.createCallback(callback).onResult(result);
            }
        });
    }

    /**
     * All statements run in one try, so the first failing command is logged and the remaining
     * tables are not created.
     */
    private void createTables(SQLiteDatabase database) {
        try {
            for (String sqlCommand : createSqlTableCommands()) {
                database.execSQL(sqlCommand);
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    /**
     * Use annotation to get sql commands
     *
     * @return sql commands
     */
    private List<String> createSqlTableCommands() {
        // For each annotated class, blank table names are dropped and duplicates removed by the
        // set. One column list is then built and shared by every table of that class. Example:
        // tableName {"a","","a"} with String fields id (primary key) and name gives the single
        // command "CREATE TABLE IF NOT EXISTS a(id TEXT PRIMARY KEY,name TEXT)". The default {""}
        // yields an empty set and therefore no command.
        List<String> sqlTableCommands = new ArrayList<>();
        for (Class classType : mTableClass) {
            DatabaseAnnotation databaseAnnotation = (DatabaseAnnotation) classType.getAnnotation(DatabaseAnnotation.class);
            String sqlCommand = "";
            if (databaseAnnotation == null) {
                continue;
            }

            Set<String> tableSet = new HashSet<>();
            for (String tableName : databaseAnnotation.tableName()) {
                if (TextUtils.isEmpty(tableName)) {
                    continue;
                }
                tableSet.add(tableName);
            }

            if (tableSet.size() > 0) {
                sqlCommand = "(" + createSqlColumnCommand(classType) + ")";
                // A class with no annotated String fields would produce "CREATE TABLE x()", so it
                // is skipped.
                if (sqlCommand.equals("()")) {
                    continue;
                }
            }

            for (String tableName : tableSet) {
                sqlTableCommands.add("CREATE TABLE IF NOT EXISTS " + tableName + sqlCommand);
            }
        }
        return sqlTableCommands;
    }

    /**
     * Use annotation to get sql column definitions
     *
     * @return sql column definitions
     */
    private static String createSqlColumnCommand(Class<?> className) {
        // Only annotated fields of type String become columns, each followed by a comma.
        // getDeclaredFields excludes superclass fields.
        String sqlColumnCommand = "";
        for (Field field : className.getDeclaredFields()) {
            DatabaseAnnotation databaseAnnotation = field.getAnnotation(DatabaseAnnotation.class);
            if (databaseAnnotation == null) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            String columnName = databaseAnnotation.columnName();
            if (TextUtils.isEmpty(columnName)) {
                columnName = field.getName();
            }
            if (type == String.class) {
                sqlColumnCommand += columnName + " TEXT" + (databaseAnnotation.isPrimaryKey() ? " PRIMARY KEY" : "") + ",";
            }
        }
        // Drops the trailing comma; "id TEXT PRIMARY KEY,name TEXT," becomes "id TEXT PRIMARY
        // KEY,name TEXT". An empty result is returned as "".
        return sqlColumnCommand.length() > 1 ? sqlColumnCommand.substring(0, sqlColumnCommand.length() - 1) : sqlColumnCommand;
    }

    /**
     * Builds a row from the same fields the schema uses. Each field's failure is logged and only
     * that field is skipped.
     */
    private <T> ContentValues createContentValues(T object) {
        ContentValues contentValues = new ContentValues();
        for (Field field : object.getClass().getDeclaredFields()) {
            try {

                DatabaseAnnotation databaseAnnotation = field.getAnnotation(DatabaseAnnotation.class);
                if (databaseAnnotation == null) {
                    continue;
                }

                field.setAccessible(true);
                Object value = field.get(object);
                String columnName = databaseAnnotation.columnName();
                if (TextUtils.isEmpty(columnName)) {
                    columnName = field.getName();
                }
                // A null value is stored as SQL NULL for any annotated field. A non-null value is
                // stored only when the field is a String.
                if (value == null) {
                    contentValues.putNull(columnName);
                } else {
                    if (field.getType() == String.class) {
                        contentValues.put(columnName, value.toString());
                    }
                }
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return contentValues;
    }

    /**
     * newInstance needs an accessible no-argument constructor. Any exception is logged and returns
     * either null or an object filled only up to the failing field; for example, getColumnIndex
     * returns -1 for a missing column, and getString(-1) throws.
     */
    private <T> T getObjectByCursor(Cursor cursor, Class<T> className) {
        T object = null;
        try {
            object = className.newInstance();
            for (Field field : className.getDeclaredFields()) {
                DatabaseAnnotation databaseAnnotation = field.getAnnotation(DatabaseAnnotation.class);
                if (databaseAnnotation == null) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                String columnName = databaseAnnotation.columnName();
                if (TextUtils.isEmpty(columnName)) {
                    columnName = field.getName();
                }
                if (type == String.class) {
                    field.set(object, cursor.getString(cursor.getColumnIndex(columnName)));
                }
            }
        } catch (Exception e) {
            Logger.debug(e);
        }
        return object;
    }

    /**
     * Empty body: with DATABASE_VERSION 1, schema changes after the first install are never
     * applied.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public interface Callback<T> {
        void onResult(List<T> list);
    }

    public interface EmptyCallback {
        void onResult();
    }

    /**
     * Result callback tied to an Activity or Fragment through BaseCallback. onBackThreadResult
     * does nothing unless a subclass overrides it.
     */
    public static abstract class DatabaseCallback<T> extends BaseCallback {
        public DatabaseCallback(Activity activity) {
            super(activity);
        }

        public DatabaseCallback(Fragment fragment) {
            super(fragment);
        }

        public abstract void onResult(List<T> list);

        public void onBackThreadResult(List<T> list) {

        }
    }
}
