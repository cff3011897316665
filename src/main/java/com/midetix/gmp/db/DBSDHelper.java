/*
 * Opens the SQLite database gmp.db under the client directory from AbFileUtil and keeps its schema
 * current. A new database gets its tables from the entity classes in clazz through AbTableHelper.
 * On a version change, onUpgrade reruns that creation and then applies, in version order, the
 * schema changes for each step between the old and new versions.
 */
package com.midetix.gmp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ab.db.orm.AbSDSQLiteOpenHelper;
import com.ab.db.orm.AbTableHelper;
import com.ab.util.AbFileUtil;
import com.midetix.gmp.entity.Account;
import com.midetix.gmp.entity.NBRY;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.SignRecord;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.entity.TemplateItem;
import com.midetix.gmp.entity.UnitWB;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;

public class DBSDHelper extends AbSDSQLiteOpenHelper {

	private static final String DBNAME = "gmp.db";
	/**
	 * Passed to the superclass as the schema version; raising it needs a case below keyed by the
	 * version being left, or the new schema step never runs.
	 */
	private static final int DBVERSION = 16;

	/**
	 * Entity classes whose tables onCreate asks for; Time is absent, matching the drop of gmp_Time
	 * in step 10.
	 */
	private static final Class<?>[] clazz = { Account.class, UnitWB.class,YSJLTask.class,
			NBRY.class,Template.class,TemplateItem.class,YSJL.class,SceneSign.class,SignRecord.class};

	public DBSDHelper(Context context) {
		super(context, AbFileUtil.getClientDirPath(context), DBNAME, null,
				DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AbTableHelper.createTablesByClasses(db, clazz);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creation runs before the alter steps so a table listed in clazz but missing from the old
		// file can exist before any step alters it.
		onCreate(db);
		// i is the version being left: from 3 to 6 the loop runs cases 3, 4 and 5; versions 2, 7,
		// 11, 12 and 14 have no case and change nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
			case 1:
				String sql = "alter table gmp_YSJLTask add column UPDATETIME text ";
				db.execSQL(sql);
				break;
			case 3:
				String sql3 = "alter table gmp_SceneSign add column SYSID text";
				db.execSQL(sql3);
				String sql3_1 = "alter table gmp_SceneSign add column COLUMN text";
				db.execSQL(sql3_1);
				String sql3_2 = "alter table gmp_YSJLTask add column QMSTATE text";
				db.execSQL(sql3_2);
				break;
			case 4:
				String sql4 = "alter table gmp_YSJLTask add column LONGITUDE text";
				db.execSQL(sql4);
				String sql4_1 = "alter table gmp_YSJLTask add column LATITUDE text";
				db.execSQL(sql4_1);
				String sql4_2 = "alter table gmp_YSJLTask add column UPLOADLSTATE text";
				db.execSQL(sql4_2);
				break;
			case 5:
				String sql5 = "alter table gmp_YSJLTask add column ADDRESS text";
				db.execSQL(sql5);
				break;
			case 6:
				String sql6 = "alter table gmp_YSJLTask add column PERSONUNICODE text";
				db.execSQL(sql6);
				break;
			// From this step on, failures are swallowed so a column already present does not abort
			// the upgrade; steps 1 to 6 let an exception escape onUpgrade.
			case 8:
				try{
					String sql8 = "alter table gmp_YSJLTask add column REMOTESIGNSTATE text";
					db.execSQL(sql8);
				}
				catch (Exception e){
				}
				break;
			case 9:
				try{
					String sql9 = "alter table gmp_SignRecord add column STATE text";
					db.execSQL(sql9);
				}
				catch (Exception e){
				}
				break;
			case 10:
				try{
					db.execSQL("drop table gmp_Time");
				}
				catch (Exception e){
				}
				break;
			case 13:
				try{
					String sql13 = "alter table gmp_YSJLTask add column TAG text";
					db.execSQL(sql13);
				}
				catch (Exception e){
				}
				break;
			case 15:
				try{
					String sql15 = "alter table gmp_SignRecord add column NOTE text";
					db.execSQL(sql15);
				}
				catch (Exception e){
				}
				break;
			}
		}
	}
}
