/*
 * Reads and writes one SQLite table for entity class T through reflection. The constructor takes
 * the table name from @Table, collects every @Column field and remembers the @Id one. toValues and
 * toEntity then convert between those fields and ContentValues or Cursor rows. All operations
 * share one writable handle that getDb opens lazily and closeDatabase commits and closes. A caller
 * can therefore start a transaction with startWritableDatabase(true), run many writes and end with
 * closeDatabase. Failures are logged and turned into empty lists, null, zero counts or -1 instead
 * of being thrown.
 */
package com.midetix.gmp.entity.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用数据访问：按实体的@Table/@Column/@Id注解读写表。update为按主键插入或更新；SQL出错只记日志。
 */
public class CommonDao<T> {

	private static final String TAG = "CommonDao";
	private SQLiteOpenHelper mHelper;
	private Class<T> mClazz;
	private String mTableName;
	private String mIdColumn;
	private Field mIdField;
	/**
	 * Column fields come in getDeclaredFields order; fields inherited from a superclass are not
	 * included.
	 */
	private List<Field> mFields = new ArrayList<Field>();
	/**
	 * One handle is reused by every call until closeDatabase closes it and clears it.
	 */
	private SQLiteDatabase db;
	/**
	 * True while a transaction begun here is open, so a second startWritableDatabase(true) does
	 * not begin another.
	 */
	private boolean mTransaction = false;

	public CommonDao(SQLiteOpenHelper helper, Class<T> clazz) {
		mHelper = helper;
		mClazz = clazz;
		// Throws NullPointerException if the class has no @Table, since getAnnotation returns
		// null.
		mTableName = clazz.getAnnotation(Table.class).name();
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				// Needed so private entity fields can be read and written by field.get and
				// field.set.
				field.setAccessible(true);
				mFields.add(field);
				if (field.isAnnotationPresent(Id.class)) {
					mIdField = field;
					// If several fields carry @Id, the last one found wins.
					mIdColumn = columnName(field);
				}
			}
		}
	}

	private static String columnName(Field field) {
		// Trimmed so stray spaces in the annotation value do not break cursor lookups or the
		// generated SQL.
		return field.getAnnotation(Column.class).name().trim();
	}

	private SQLiteDatabase getDb() {
		// Opens again after closeDatabase, or if the handle was closed elsewhere.
		if (db == null || !db.isOpen()) {
			db = mHelper.getWritableDatabase();
		}
		return db;
	}

	/** 读取后常接着update，所以同样打开可写句柄 */
	public void startReadableDatabase() {
		getDb();
	}

	/**
	 * When transaction is true, begins one unless one is already open; it ends only in
	 * closeDatabase.
	 */
	public void startWritableDatabase(boolean transaction) {
		getDb();
		if (transaction && !mTransaction) {
			db.beginTransaction();
			mTransaction = true;
		}
	}

	/** 提交已开启的事务并关闭数据库 */
	public void closeDatabase() {
		if (db == null || !db.isOpen()) {
			return;
		}
		// The transaction is always marked successful, so every write since
		// startWritableDatabase(true) is committed. An error here is logged and the database is
		// still closed.
		try {
			if (mTransaction) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mTransaction = false;
		db.close();
		db = null;
	}

	public T queryOne(String id) {
		// Matches on the @Id column with the id bound as an argument. Returns the first row, or
		// null when there is none or on error.
		List<T> list = queryList(mIdColumn + "=?", new String[] { id });
		return list.size() > 0 ? list.get(0) : null;
	}

	public List<T> queryList() {
		// Seven nulls select every column of every row, in no set order.
		return queryList(null, null, null, null, null, null, null);
	}

	public List<T> queryList(String selection, String[] selectionArgs) {
		return queryList(null, selection, selectionArgs, null, null, null, null);
	}

	/**
	 * Each row becomes a new T through toEntity. On an error the rows read so far are returned,
	 * and the cursor is always closed.
	 */
	public List<T> queryList(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = getDb().query(mTableName, columns, selection, selectionArgs, groupBy, having,
					orderBy, limit);
			while (cursor.moveToNext()) {
				list.add(toEntity(cursor));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public int queryCount(String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// The selection is appended as raw SQL, and selectionArgs are bound to its ? marks.
			// For example, selection "a=?" with args {"1"} runs "select count(*) from <table>
			// where a=?".
			String sql = "select count(*) from " + mTableName;
			if (selection != null) {
				sql += " where " + selection;
			}
			cursor = getDb().rawQuery(sql, selectionArgs);
			// Gives 0 for an empty result, and the catch below gives 0 on any error.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** 按主键更新，没有该行时插入 */
	public long update(T entity) {
		try {
			ContentValues values = toValues(entity);
			// A null id skips the update and goes straight to insert. Otherwise the row with that
			// id is updated and 1 is returned however many rows matched. Only when no row matched
			// is the entity inserted, returning the new row id or -1.
			Object id = mIdField.get(entity);
			if (id != null && getDb().update(mTableName, values, mIdColumn + "=?",
					new String[] { id.toString() }) > 0) {
				return 1;
			}
			return getDb().insert(mTableName, null, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return -1;
		}
	}

	/**
	 * Each entity is written on its own, and a failure is logged without stopping the loop. No
	 * transaction is opened here.
	 */
	public void updateList(List<T> entityList) {
		for (T entity : entityList) {
			update(entity);
		}
	}

	/** 逐条插入；flag 不使用（没有关联表） */
	public void insertList(List<T> entityList, boolean flag) {
		// Unlike updateList, this never checks for an existing row. An entity that fails is logged
		// and skipped.
		for (T entity : entityList) {
			try {
				getDb().insert(mTableName, null, toValues(entity));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public int delete(String id) {
		return delete(mIdColumn + "=?", new String[] { id });
	}

	/**
	 * A null whereClause deletes every row, which is how deleteAll works. Returns the number of
	 * rows deleted, or 0 on error.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		try {
			return getDb().delete(mTableName, whereClause, whereArgs);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return 0;
		}
	}

	public int deleteAll() {
		return delete(null, null);
	}

	/**
	 * Booleans, Integers and Longs keep their types, and null becomes SQL NULL. Any other value,
	 * such as a Double, is stored as its toString text.
	 */
	private ContentValues toValues(T entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : mFields) {
			Object value = field.get(entity);
			String name = columnName(field);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, (Boolean) value);
			} else if (value instanceof Integer) {
				values.put(name, (Integer) value);
			} else if (value instanceof Long) {
				values.put(name, (Long) value);
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	/**
	 * Needs a no-argument constructor on T. A column missing from the cursor, for example when a
	 * column list was passed to queryList, leaves its field at its default. Fields of types other
	 * than String, int, long and boolean are left unset. Booleans are read as nonzero integers.
	 */
	private T toEntity(Cursor cursor) throws Exception {
		T entity = mClazz.newInstance();
		for (Field field : mFields) {
			int index = cursor.getColumnIndex(columnName(field));
			if (index < 0) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == String.class) {
				field.set(entity, cursor.getString(index));
			} else if (type == int.class || type == Integer.class) {
				field.set(entity, cursor.getInt(index));
			} else if (type == long.class || type == Long.class) {
				field.set(entity, cursor.getLong(index));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(entity, cursor.getInt(index) != 0);
			}
		}
		return entity;
	}

}
