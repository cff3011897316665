// Stand-in for the AndBase framework's AbTableHelper: creates tables from entity classes annotated with
// @Table, @Column and @Id (CREATE TABLE IF NOT EXISTS, so it can run again on upgrade).
package com.ab.db.orm;

import android.database.sqlite.SQLiteDatabase;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;

public class AbTableHelper {

	public static void createTablesByClasses(SQLiteDatabase db, Class<?>[] clazzs) {
		for (Class<?> clazz : clazzs) {
			db.execSQL(createTableSql(clazz));
		}
	}

	private static String createTableSql(Class<?> clazz) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(clazz.getAnnotation(Table.class).name()).append(" (");
		boolean first = true;
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				if (!first) {
					sb.append(", ");
				}
				first = false;
				String type = column.type().length() > 0 ? column.type() : sqlType(field.getType());
				sb.append(column.name().trim()).append(' ').append(type);
				if (field.isAnnotationPresent(Id.class)) {
					sb.append(" PRIMARY KEY");
				}
			}
		}
		return sb.append(")").toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		return "TEXT";
	}
}
