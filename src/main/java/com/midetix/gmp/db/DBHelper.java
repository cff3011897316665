/*
 * Single place to get the app's database helper; because it returns null when external storage is
 * not mounted, every caller must check the result.
 */
package com.midetix.gmp.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class DBHelper {
	
	//外部存储已挂载时返回存放在SD卡上的数据库帮助类，否则返回null
	public static SQLiteOpenHelper getDBHelper(Context context){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return new DBSDHelper(context);
		}
		else{
			return null;
		}
	}

}
