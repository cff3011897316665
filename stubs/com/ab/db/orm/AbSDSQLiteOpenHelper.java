// Stand-in for the AndBase framework's AbSDSQLiteOpenHelper: a SQLiteOpenHelper whose database file lives in the
// folder it is given (created if missing) instead of the app's private databases folder.
package com.ab.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public abstract class AbSDSQLiteOpenHelper extends SQLiteOpenHelper {

	public AbSDSQLiteOpenHelper(Context context, String dir, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbPath(dir, name), factory, version);
	}

	private static String dbPath(String dir, String name) {
		File folder = new File(dir);
		folder.mkdirs();
		return new File(folder, name).getAbsolutePath();
	}
}
