/*
 * Keeps a learner's offline course progress in a local SQLite database of five tables: play time
 * per item, last play position per courseware, SCO learning duration and completion,
 * objective-question score and mastery, and HTML item start and finish times. Save methods look a
 * row up by user, courseware and item columns, then update it or insert a new one. List methods
 * turn cursor rows into Object[] or String[] tuples in a fixed column order. SCO and objective
 * rows carry has_sync: saves that write a row set it to 0 and updateScoHasSync sets it to 1, so a
 * sync pass lists the 0 rows and deleteHasSyncData later removes the 1 rows. Each data method
 * opens the database through the shared db field and closes it before returning.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.jee.android.cas.AccountHolder;

import java.util.ArrayList;
import java.util.List;

public class LearnRecordDBHelper extends SQLiteOpenHelper {

	public static final String TAG = "LearnRecordDBHelper";

	public static final String DATABASE_NAME = "LearningRecords.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
	 * drops and recreates all five tables.
	 */
	public static final int DATABASE_VERSION = 3;

	/**
	 * Holds the handle from the latest getWritableDatabase call; every data method overwrites it
	 * and closes it, so closeDatabase only finds it open when a method did not reach its own
	 * close.
	 */
	private SQLiteDatabase db = null;

	public LearnRecordDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static final String TB_SCO_REC = "cw_sco_record";

	/**
	 * learn_duration is declared TEXT, yet saveScoLearnDuration writes ints into it and reads it
	 * back with getInt, relying on SQLite's loose column typing.
	 */
	public static final String CREATE_SCO_REC = "CREATE TABLE "
			+ TB_SCO_REC
			+ "(_id INTEGER PRIMARY KEY,user_id TEXT,mu_id INTEGER,courseware_id INTEGER,sco_id TEXT,has_sync INTEGER,"
			+ "complete_status INTEGER,learn_duration TEXT,last_access_time INTEGER)";

	public static final String DEL_SCO_REC = "DROP TABLE IF EXISTS "
			+ TB_SCO_REC;

	public static final String TB_OBJ_REC = "cw_obj_record";

	public static final String CREATE_OBJ_REC = "CREATE TABLE "
			+ TB_OBJ_REC
			+ "(_id INTEGER PRIMARY KEY,user_id TEXT,mu_id INTEGER,courseware_id INTEGER,sco_id TEXT,obj_id TEXT,"
			+ "has_sync INTEGER,score INTEGER,master_status INTEGER)";

	public static final String DEL_OBJ_REC = "DROP TABLE IF EXISTS "
			+ TB_OBJ_REC;

	public static final String TB_PLAY_RECORD = "cw_play_record";

	public static final String CREATE_PLAY_RECORDING = "CREATE TABLE "
			+ TB_PLAY_RECORD
			+ "(_id  INTEGER PRIMARY KEY,user_id TEXT,mu_id INTEGER,courseware_id INTEGER, courseware_name TEXT,courseware_type INTEGER,"
			+ "playingItemId TEXT,last_playing_time INTEGER,last_access_time INTEGER,module_flag INTEGER)";
	
	public static final String TB_HTML_RECORD = "cw_html_record";
	
	public static final String CREATE_HTML_REC = "CREATE TABLE "
		+TB_HTML_RECORD + "(_id  INTEGER PRIMARY KEY,user_id TEXT,courseware_id INTEGER,"
	+ "sco_id TEXT,start_time INTEGER,finish_time INTEGER)";
	
	public static final String DEL_HTML_RECORD = "DROP TABLE IF EXISTS "
		+ TB_HTML_RECORD;

	public static final String DEL_PLAY_RECORD = "DROP TABLE IF EXISTS "
			+ TB_PLAY_RECORD;

	public static final String TB_TIME_RECORD = "cw_time_record";

	public static final String CREATE_TIME_REC = "CREATE TABLE "
			+ TB_TIME_RECORD
			+ "(_id  INTEGER PRIMARY KEY,user_id TEXT,courseware_id INTEGER,"
			+ "sco_id TEXT,time_span TEXT,last_playing_time INTEGER,total_time INTEGER,module_flag INTEGER)";

	public static final String DEL_TIME_RECORD = "DROP TABLE IF EXISTS "
			+ TB_TIME_RECORD;
 
	// 当前类可以用于存储前面多个表
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all five tables on first open; each CREATE statement lacks IF NOT EXISTS, so
		// this must only run on an empty database, which SQLiteOpenHelper ensures.
		db.execSQL(CREATE_OBJ_REC);
		db.execSQL(CREATE_SCO_REC);
		db.execSQL(CREATE_PLAY_RECORDING);
		db.execSQL(CREATE_TIME_REC);
		db.execSQL(CREATE_HTML_REC);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores oldVersion and newVersion: any version change drops every table, with all stored
		// records, and then recreates them from the same statements onCreate uses.
		db.execSQL(DEL_OBJ_REC);
		db.execSQL(DEL_SCO_REC);
		db.execSQL(DEL_PLAY_RECORD);
		db.execSQL(DEL_TIME_RECORD);
		db.execSQL(DEL_HTML_RECORD);
		db.execSQL(CREATE_PLAY_RECORDING);
		db.execSQL(CREATE_OBJ_REC);
		db.execSQL(CREATE_SCO_REC);
		db.execSQL(CREATE_TIME_REC);
		db.execSQL(CREATE_HTML_REC);
	}

	/**
	 * 存储课件scorm 列表项的播放时长，针对不同模式
	 * 
	 * @param cw_id
	 *            courseware id
	 * @param sco_id
	 *            sco id
	 * @param time
	 *            time
	 */
	public void saveTimeRecord(String user_id, long cw_id, String sco_id,
			String time_span, int total_time, int time, int module_flag) {
		// A row is identified by user, courseware, sco and module_flag, so the same item played
		// under two module_flag values keeps two separate time rows.
		db = getWritableDatabase();
		Cursor c = db
				.query(TB_TIME_RECORD,
						new String[] { "_id" },
						"user_id = ? AND courseware_id = ? AND sco_id = ? AND module_flag = ?",
						new String[] { user_id, String.valueOf(cw_id), sco_id,
								module_flag + "" }, null, null, null);
		// On a match only time_span, last_playing_time and module_flag are rewritten; total_time
		// keeps the value from the first insert.
		if (c.moveToFirst()) {
			// 已经存在该条数据，进行更新

			int id = c.getInt(0);

			ContentValues cv = new ContentValues();
			cv.put("time_span", time_span);
			cv.put("last_playing_time", time);
			cv.put("module_flag", module_flag);

			db.update(TB_TIME_RECORD, cv, "_id = ?",
					new String[] { String.valueOf(id) });
		} else {
			// 不存在，进行插入操作
			ContentValues cv = new ContentValues();

			cv.put("user_id", user_id);
			cv.put("courseware_id", cw_id);
			cv.put("sco_id", sco_id);
			cv.put("time_span", time_span);
			cv.put("total_time", total_time);
			cv.put("last_playing_time", time);
			cv.put("module_flag", module_flag);

			db.insert(TB_TIME_RECORD, null, cv);
		}
		// Runs after either branch, so the cursor is closed whether the row was updated or
		// inserted.
		if (c!=null) {
			c.close();
		}
		db.close();
	}

	/**
	 * Returns {_id, courseware_id, sco_id, time_span, total_time, last_playing_time} or null when
	 * nothing matches. The user comes from AccountHolder.getAccountUserId() and the flag from
	 * Constants.moduleFlag.
	 */
	public Object[] getItemTimeRecord(long cwId, String scoId, int modulFlag) {
		Object[] result = null;
		db = getWritableDatabase();
		Cursor c = db
				.query(TB_TIME_RECORD,
						new String[] { "_id", "courseware_id", "sco_id",
								"time_span", "total_time", "last_playing_time" },
						"user_id = ? AND courseware_id = ? AND sco_id = ? AND module_flag = ?",
						new String[] {AccountHolder.getAccountUserId(),String.valueOf(cwId),
								scoId,Constants.moduleFlag + "" }, null, null, null);

		if (c.moveToFirst()) {
			// Only the first matching row is read; because saveTimeRecord updates instead of
			// inserting for the same key, there is normally just one.
			result = new Object[] { c.getInt(0), c.getLong(1),
					c.getString(2), c.getString(3), c.getInt(4), c.getInt(5) };
		}
		if (c!=null) {
			c.close();
		}
		db.close();

		return result;
	}

	/**
	 * Reads the same single row shape as getItemTimeRecord, matching on the account user from
	 * AccountHolder and on Constants.moduleFlag together with the given courseware and sco.
	 */
	public Object[] listNotSyncTimeRecord(String userId, long courseId,
			String scoId) {
		Object[] result = null;
		db = getWritableDatabase();
		Cursor c = db
				.query(TB_TIME_RECORD,
						new String[] { "_id", "courseware_id", "sco_id",
								"time_span", "total_time", "last_playing_time" },
						"user_id = ? AND courseware_id = ? AND module_flag = ? AND sco_id = ?",
						new String[] {AccountHolder.getAccountUserId(), String.valueOf(courseId),
								Constants.moduleFlag + "",scoId}, null, null, null);

		if (c.moveToFirst()) {
			result = new Object[] { c.getInt(0), c.getLong(1),
					c.getString(2), c.getString(3), c.getInt(4), c.getInt(5) };
		}
		if (c!=null) {
			c.close();
		}
		db.close();

		return result;
	}

	/**
	 * Collects every time row of the current account user regardless of module_flag, each as the
	 * same six-field tuple that getItemTimeRecord returns.
	 */
	public List<Object[]> listAllTimeRecord() {
		List<Object[]> list = new ArrayList<Object[]>();

		db = getWritableDatabase();
		Cursor c = db.query(TB_TIME_RECORD, new String[] { "_id",
				"courseware_id", "sco_id", "time_span", "total_time",
				"last_playing_time" }, "user_id = ?",
				new String[] { AccountHolder.getAccountUserId() }, null, null, null);
		while (c.moveToNext()) {
			list.add(new Object[] { c.getInt(0), c.getLong(1),
					c.getString(2), c.getString(3), c.getInt(4), c.getInt(5) });
		}
		if (c!=null) {
			c.close();
		}
		db.close();
		return list;
	}

	/**
	 * 删除记录
	 * 
	 * @param id
	 *            item id
	 */
	public void deleteItemTimeRecord(int id) {
		db = getWritableDatabase();
		// Removes a single time row by its _id, as read from position 0 of the tuples above.
		db.delete(TB_TIME_RECORD, "_id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	// 存储播放记录
	public void savePlayRecord(String user_id, long coursewareId,
			String playingItemId, int time, String courseware_name,
			int courseware_type, long mu_id,int module_flag) {
		// One play row is kept per user and courseware, so the latest playingItemId and position
		// replace the earlier ones rather than adding history.
		db = getWritableDatabase();
		Cursor c = db.query(TB_PLAY_RECORD, new String[] { "_id" },
				"user_id = ? AND courseware_id = ? ", new String[] { user_id,
						String.valueOf(coursewareId) }, null, null, null);
		// Wall-clock milliseconds; latestUpdateTime sorts on this column to find the most recently
		// used courseware.
		long last_access_time = System.currentTimeMillis();
		if (c.moveToFirst()) {
			int id = c.getInt(0);

			// The update path leaves user_id, courseware_name, courseware_type and mu_id as stored
			// by the first insert.
			ContentValues cv = new ContentValues();
			cv.put("courseware_id", coursewareId);
			cv.put("playingItemId", playingItemId);
			cv.put("last_playing_time", time);
			cv.put("last_access_time", last_access_time);
			cv.put("module_flag", module_flag);
			db.update(TB_PLAY_RECORD, cv, "_id = ?", new String[] { String
					.valueOf(id) });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("user_id", user_id);
			cv.put("courseware_id", coursewareId);
			cv.put("playingItemId", playingItemId);
			cv.put("last_playing_time", time);
			cv.put("last_access_time", last_access_time);
			cv.put("courseware_name", courseware_name);
			cv.put("courseware_type", courseware_type);
			cv.put("mu_id", mu_id);
			cv.put("module_flag", module_flag);

			db.insert(TB_PLAY_RECORD, null, cv);
		}
		if (c!=null) {
			c.close();
		}
		db.close();
	}

	/**
	 * 保存客观题成绩
	 * 
	 * @param muid
	 * @param user_id
	 * @param cw_id
	 * @param obj_id
	 * @param score
	 */
	public void saveObjectiveScore(long muid, String user_id, long cw_id,
			String obj_id, int score) {
		// Objective rows are keyed here on user, courseware and obj_id only, without sco_id.
		db = getWritableDatabase();

		Cursor c = db
				.query(TB_OBJ_REC,
						new String[] { "_id" },
						"user_id = ? AND courseware_id = ? AND obj_id = ?",
						new String[] { user_id, String.valueOf(cw_id), obj_id },
						null, null, null);

		if (c.moveToFirst()) {
			int id = c.getInt(0);
			c.close();

			// Resetting has_sync to 0 makes a changed score show up again in
			// listNotSyncObjectiveRecords.
			ContentValues cv = new ContentValues();
			cv.put("has_sync", 0);
			cv.put("score", score);
			db.update(TB_OBJ_REC, cv, "_id = ?",
					new String[] { String.valueOf(id) });
		} else {
			// The inserted row stores no sco_id; a sco_id = ? condition does not match a NULL
			// column, so saveObjectiveMasterStatus and listObjectiveComplete will not find this
			// row.
			ContentValues cv = new ContentValues();
			cv.put("mu_id", muid);
			cv.put("user_id", user_id);
			cv.put("courseware_id", cw_id);
			cv.put("obj_id", obj_id);
			cv.put("score", score);
			cv.put("has_sync", 0);
			cv.put("master_status", 0);

			db.insert(TB_OBJ_REC, null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * 保存客观题是否掌握(试卷)
	 * 
	 * @param muid
	 * @param user_id
	 * @param cw_id
	 * @param sco_id
	 * @param obj_id
	 * @param master_status
	 */
	public void saveObjectiveMasterStatus(long muid, String user_id,
			long cw_id, String sco_id, String obj_id, int master_status) {
		db = getWritableDatabase();

		// Unlike saveObjectiveScore, the key includes sco_id, and master_status is read so an
		// already set status can be kept.
		Cursor c = db.query(TB_OBJ_REC, new String[] { "_id", "master_status" },
				"user_id = ? AND courseware_id = ? AND sco_id = ? AND obj_id = ?",
				new String[] { user_id, String.valueOf(cw_id), sco_id, obj_id },
				null, null, null);

		if (c.moveToFirst()) {
			int id = c.getInt(0);
			int masterStatus = c.getInt(1);
			c.close();

			// Mastery only moves away from 0: with stored 0 and argument 1 the row becomes 1 and
			// unsynced, while with stored 1 any new argument is ignored and nothing is written.
			if (masterStatus == 0) {
				ContentValues cv = new ContentValues();
				cv.put("has_sync", 0);
				cv.put("master_status", master_status);

				db.update(TB_OBJ_REC, cv, "_id = ?",
						new String[] { String.valueOf(id) });
			}
		} else {
			// A new row starts with score 0, which saveObjectiveScore can overwrite later only if
			// it is called with the same user, courseware and obj_id.
			ContentValues cv = new ContentValues();
			cv.put("mu_id", muid);
			cv.put("user_id", user_id);
			cv.put("courseware_id", cw_id);
			cv.put("obj_id", obj_id);
			cv.put("sco_id", sco_id);
			cv.put("score", 0);
			cv.put("has_sync", 0);
			cv.put("master_status", master_status);

			db.insert(TB_OBJ_REC, null, cv);
		}
		c.close();
		db.close();
	}

	// 保存用户学习时长，完成状态
	public void saveScoLearnDuration(long muid, String user_id, long cw_id,
			String sco_id, int duration, int complete_status) {
		db = getWritableDatabase();
		// Only unsynced rows (has_sync 0) are matched, so once a row is marked synced the next
		// call inserts a fresh row for the same sco.
		Cursor c = db
				.query(TB_SCO_REC,
						new String[] { "_id", "has_sync", "learn_duration" },
						"user_id = ? AND courseware_id = ? AND sco_id = ? AND has_sync = ?",
						new String[] { user_id, String.valueOf(cw_id), sco_id,
								String.valueOf(0) }, null, null, null);

		// Since the query only returns rows with has_sync 0, the found row is unsynced and the
		// else branch adds the new duration to the stored one: 120 stored plus 45 reported gives
		// 165.
		if (c.moveToFirst()) {
			int id = c.getInt(0);
			int has_sync = c.getInt(1);
			int record_duration = c.getInt(2);
			// complete_status is not part of this update, so an existing row keeps its completion;
			// saveScoCompleteStatus handles that change.
			ContentValues cv = new ContentValues();
			cv.put("has_sync", 0);
			cv.put("last_access_time", System.currentTimeMillis());
			if (has_sync == 1) {// 数据已经同步，进行覆盖数据的操作
				cv.put("learn_duration", duration);
			} else {
				cv.put("learn_duration", duration + record_duration);
			}

			db.update(TB_SCO_REC, cv, "_id = ?",
					new String[] { String.valueOf(id) });
		} else {
			// Creates the unsynced row that later calls accumulate into until updateScoHasSync
			// marks it.
			ContentValues cv = new ContentValues();
			cv.put("mu_id", muid);
			cv.put("user_id", user_id);
			cv.put("courseware_id", cw_id);
			cv.put("sco_id", sco_id);
			cv.put("complete_status", complete_status);
			cv.put("has_sync", 0);
			cv.put("learn_duration", duration);
			cv.put("last_access_time", System.currentTimeMillis());

			db.insert(TB_SCO_REC, null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * 完成同步学习时长数据组
	 * 
	 * @param id
	 */
	public void updateScoHasSync(int id) {
		// Called after a SCO record has been sent; setting has_sync to 1 makes the row a target
		// for deleteHasSyncData and delHasSyncScoRecord, and stops later duration saves from
		// adding to it.
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("has_sync", 1);

		db.update(TB_SCO_REC, cv, "_id=?", new String[] { String.valueOf(id) });

		db.close();
	}

	// 完成状态改变时，只有当完成状态大于原始状态，才会保存到数据库
	public void saveScoCompleteStatus(long muid, String user_id, long cw_id,
			String sco_id, int complete_status) {

		// A status of 0 or below changes nothing and does not even open the database.
		if (complete_status > 0) {
			db = getWritableDatabase();
			// Unlike saveScoLearnDuration this query ignores has_sync, so it can match a row that
			// was already synced.
			Cursor c = db.query(TB_SCO_REC, new String[] { "_id", "has_sync",
					"complete_status" },
					"user_id = ? AND courseware_id = ? AND sco_id = ?",
					new String[] { user_id, String.valueOf(cw_id), sco_id },
					null, null, null);
			if (c.moveToFirst()) {
				int id = c.getInt(0);
				int has_sync = c.getInt(1);
				int completeStatus = c.getInt(2);
				c.close();

				// Completion is written only once: stored 0 with argument 2 is saved, while a row
				// already at 1 or 2 is left untouched.
				if (completeStatus == 0) {
					ContentValues cv = new ContentValues();
					cv.put("has_sync", 0);
					cv.put("last_access_time", System.currentTimeMillis());
					cv.put("complete_status", complete_status);
					// A synced row goes back to has_sync 0 here and will be sent again, so its
					// duration is reset to 0 to carry only the status change.
					if (has_sync == 1) {// 覆盖使用时长，此处learn_duration = 0
						cv.put("learn_duration", 0);
					}

					db.update(TB_SCO_REC, cv, "_id LIKE ?",
							new String[] { String.valueOf(id) });
				}

			} else {
				// A new completion-only row starts with learn_duration 0; saveScoLearnDuration
				// adds to it later while it stays unsynced.
				ContentValues cv = new ContentValues();
				cv.put("mu_id", muid);
				cv.put("user_id", user_id);
				cv.put("courseware_id", cw_id);
				cv.put("sco_id", sco_id);
				cv.put("complete_status", complete_status);
				cv.put("has_sync", 0);
				cv.put("learn_duration", 0);
				cv.put("last_access_time", System.currentTimeMillis());

				db.insert(TB_SCO_REC, null, cv);
			}
			c.close();
			db.close();
		}

	}

	// 删除已同步的数据
	public void deleteHasSyncData() {
		db = getWritableDatabase();

		// Clears synced rows from both the objective and SCO tables for all users; the time, play
		// and HTML tables are not touched.
		db.delete(TB_OBJ_REC, "has_sync = ?", new String[] { String.valueOf(1) });
		db.delete(TB_SCO_REC, "has_sync = ?", new String[] { String.valueOf(1) });

		db.close();
	}

	// 查询有未同步客观题记录的课件
	public long[] listNotSyncObjectiveCoursewares(String user_id) {
		db = getWritableDatabase();
		// DISTINCT is placed in the column list, so each courseware with unsynced objectives
		// appears once.
		Cursor c = db.query(TB_OBJ_REC, new String[] { "DISTINCT courseware_id" },
				"user_id = ? AND has_sync = ?", new String[] { user_id,
						String.valueOf(0) }, null, null, null);
		// getCount gives the number of distinct rows, so the array is sized to hold every
		// courseware id exactly.
		long[] result = new long[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			result[i] = c.getLong(0);
			i++;
		}
		c.close();
		db.close();
		return result;
	}

	// 查询未同步到服务器的所有客观题记录
	public List<Object[]> listNotSyncObjectiveRecords(long courseware_id,
			String user_id) {
		db = getWritableDatabase();
		// Rows come back as {_id, courseware_id, mu_id, score, master_status, obj_id}; _id feeds
		// delObjectiveRecord after the upload.
		Cursor c = db
				.query(TB_OBJ_REC, new String[] { "_id", "courseware_id",
						"mu_id", "score", "master_status", "obj_id" },
						"courseware_id = ? AND user_id = ? AND has_sync = ?",
						new String[] { String.valueOf(courseware_id), user_id,
								String.valueOf(0) }, null, null, null);

		List<Object[]> list = new ArrayList<Object[]>();
		while (c.moveToNext()) {
			list.add(new Object[] { c.getInt(0), c.getLong(1),
					c.getLong(2), c.getInt(3), c.getInt(4), c.getString(5) });
		}
		c.close();
		db.close();

		return list;
	}

	// 提交试卷所需数据（用户已掌握的客观题）
	public ArrayList<Object[]> listObjectiveComplete(long courseware_id,
			String user_id, String sco_id) {
		db = getWritableDatabase();
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		// Only rows whose master_status is 1 and whose sco_id matches are returned, each as {_id,
		// obj_id}.
		Cursor c = db
				.query(TB_OBJ_REC, new String[] { "_id", "obj_id" },
						"courseware_id = ? AND user_id = ? AND master_status = ? AND sco_id = ?",
						new String[] { String.valueOf(courseware_id),
								user_id, String.valueOf(1), sco_id }, null,
						null, null);

		while (c != null && !c.isClosed() && c.moveToNext()) {
			list.add(new Object[] { c.getInt(0), c.getString(1) });
		}
		if (c!=null) {
			c.close();
		}
		db.close();

		return list;
	}

	// 删除记录
	public void delObjectiveRecord(int id) {
		db = getWritableDatabase();

		db.delete(TB_OBJ_REC, "_id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	// 查询已有记录的scorm
	public long[] listNotSyncScoCoursewares(String user_id) {

		db = getWritableDatabase();
		// Same DISTINCT technique as listNotSyncObjectiveCoursewares, applied to unsynced SCO
		// rows.
		Cursor c = db
				.query(TB_SCO_REC, new String[] { "DISTINCT courseware_id" },
						"user_id = ? AND has_sync = ?", new String[] { user_id,
								String.valueOf(0) }, null, null, null);
		long[] result = new long[c.getCount()];

		int i = 0;
		while (c.moveToNext()) {
			result[i] = c.getLong(0);
			i++;
		}

		c.close();
		db.close();
		return result;
	}

	// 查询未完成同步数据
	public List<Object[]> listNotSyncScoRecords(String user_id) {
		db = getWritableDatabase();
		// Rows come back as {_id, courseware_id, mu_id, learn_duration, complete_status, sco_id}
		// across all coursewares of the user; _id feeds updateScoHasSync.
		Cursor c = db
				.query(TB_SCO_REC, new String[] { "_id", "courseware_id",
						"mu_id", "learn_duration", "complete_status", "sco_id" },
						"user_id = ? AND has_sync = ?", new String[] { user_id,
								String.valueOf(0) }, null, null, null);

		List<Object[]> list = new ArrayList<Object[]>();
		while (c.moveToNext()) {
			list.add(new Object[] { c.getInt(0), c.getLong(1),
					c.getLong(2), c.getInt(3), c.getInt(4), c.getString(5) });
		}
		c.close();
		db.close();

		return list;
	}

	// 查询未完成同步数据
	public Object[] listNotSyncScoRecord(String user_id, long courseId,
			String scoId) {
		db = getWritableDatabase();
		Cursor c = db
				.query(TB_SCO_REC,
						new String[] { "_id", "courseware_id", "mu_id",
								"learn_duration", "complete_status", "sco_id" },
						"user_id = ? AND has_sync = ? AND courseware_id = ? AND sco_id = ?",
						new String[] { user_id, String.valueOf(0),
								String.valueOf(courseId), scoId }, null, null,
						null);

		Object[] result = null;
		// Only the first matching row is returned; saveScoLearnDuration keeps just one unsynced
		// row per user, courseware and sco.
		if (c.moveToFirst()) {
			result = new Object[] { c.getInt(0), c.getLong(1),
					c.getLong(2), c.getInt(3), c.getInt(4), c.getString(5) };
		}

		if (c!=null) {
			c.close();
		}
		db.close();
		return result;
	}

	// 查询该用户某课件所有学习记录的时长及scoid
	public List<String[]> listAllSyncScoRecords(String user_id, long courseId) {

		db = getWritableDatabase();
		// Includes synced and unsynced rows, so one sco may appear several times, once per row;
		// durations are read as strings.
		Cursor c = db
				.query(TB_SCO_REC, new String[] { "learn_duration", "sco_id" },
						"user_id=? and courseware_id=?", new String[] {
								user_id, String.valueOf(courseId) }, null,
						null, null);

		List<String[]> result = new ArrayList<String[]>();
		while (c.moveToNext()) {
			result.add(new String[] { c.getString(0), c.getString(1) });
		}

		c.close();
		db.close();

		return result;
	}

	// 查询未提交数据
	public List<String[]> listNotSyncScoRecords(String user_id, long courseId) {
		db = getWritableDatabase();
		// Same two-column shape as listAllSyncScoRecords, restricted to rows with has_sync 0.
		Cursor c = db
				.query(TB_SCO_REC,
						new String[] { "learn_duration", "sco_id" },
						"user_id=? and courseware_id=? and has_sync=?",
						new String[] { user_id, String.valueOf(courseId),
								String.valueOf(0) }, null, null, null);

		List<String[]> result = new ArrayList<String[]>();
		while (c.moveToNext()) {
			result.add(new String[] { c.getString(0), c.getString(1) });
		}

		c.close();
		db.close();

		return result;
	}

	public List<Object[]> listHtmlItemTime(String userId, long courseware_id) {
		db = getWritableDatabase();
		// Reads from the play table, which savePlayRecord keeps at one row per user and
		// courseware, so at most one tuple {_id, playingItemId, last_playing_time} is expected.
		Cursor c = db.query(TB_PLAY_RECORD, new String[] { "_id",
				"playingItemId", "last_playing_time" },
				"user_id = ? AND courseware_id = ?", new String[] { userId,
						String.valueOf(courseware_id) }, null, null, null);

		List<Object[]> result = new ArrayList<Object[]>();
		while (c.moveToNext()) {
			result.add(new Object[] { c.getInt(0), c.getString(1),
					c.getInt(2) });
		}

		c.close();
		db.close();

		return result;
	}

	// 返回最近学习使用数据：_id, playingItemId, last_playing_time, courseware_name,
	// courseware_id, last_access_time, courseware_type, mu_id, module_flag
	public Object[] latestUpdateTime(String user_id) {
		Object[] result = null;

		db = getWritableDatabase();
		// The descending sort on last_access_time together with limit "1" picks the courseware
		// touched most recently by this user.
		Cursor c = db.query(TB_PLAY_RECORD, new String[] { "_id",
				"playingItemId", "last_playing_time", "courseware_name",
				"courseware_id", "last_access_time", "courseware_type",
				"mu_id", "module_flag" }, "user_id = ?",
				new String[] { user_id }, null, null, "last_access_time desc",
				"1");

		if (c.moveToFirst()) {
			// The tuple order here differs from the two-argument overload: courseware_id sits at
			// index 4, shifting the later fields by one.
			result = new Object[] { c.getInt(0), c.getString(1),
					c.getInt(2), c.getString(3), c.getLong(4), c.getLong(5),
					c.getInt(6), c.getLong(7), c.getInt(8) };
		}
		c.close();
		db.close();

		return result;
	}

	// 查询最近学习使用，返回数据_id, playingItemId, last_playing_time, courseware_name,
	// last_access_time, courseware_type, mu_id, module_flag
	public Object[] latestUpdateTime(String user_id, long courseware_id) {
		Object[] result = null;

		db = getWritableDatabase();
		// This tuple has no courseware_id, so last_access_time is at index 4 and module_flag at
		// index 7.
		Cursor c = db.query(TB_PLAY_RECORD, new String[] { "_id",
				"playingItemId", "last_playing_time", "courseware_name",
				"last_access_time", "courseware_type", "mu_id", "module_flag" },
				"user_id = ? AND courseware_id = ? ", new String[] { user_id,
						courseware_id + "" }, null, null,
				"last_access_time desc", "1");

		if (c.moveToFirst()) {
			result = new Object[] { c.getInt(0), c.getString(1),
					c.getInt(2), c.getString(3), c.getLong(4), c.getInt(5),
					c.getLong(6), c.getInt(7) };
		}
		c.close();
		db.close();

		return result;
	}

	// 删除当前用户某个课件已同步的学习记录
	public void delHasSyncScoRecord(String userId, long coursewareId) {
		db = getWritableDatabase();
		// Only synced rows of the given courseware are removed; unsynced rows of the same
		// courseware stay for the next sync.
		db.delete(TB_SCO_REC,
				"user_id=? and courseware_id=? and has_sync=?", new String[] {
						userId, String.valueOf(coursewareId), String.valueOf(1) });
		Log.d(TAG, "delHasSyncScoRecord");
		db.close();
	}

	public void delHasSyncScoRecord(int recordId) {
		db = getWritableDatabase();
		// Deletes by _id without checking has_sync, so an unsynced row passed here is removed as
		// well.
		db.delete(TB_SCO_REC, "_id = ?",
				new String[] { String.valueOf(recordId) });
		db.close();
	}
	
	public void saveHtmlReacordStatus(long cwId, String codeItemId,
			long startTime, long finishTime) {
		db = getWritableDatabase();
		// HTML records are keyed on the account user, courseware and the item id stored in sco_id.
		Cursor c = db.query(TB_HTML_RECORD, new String[] { "_id" },
				"user_id = ? AND courseware_id = ? AND sco_id = ?", new String[] {
						AccountHolder.getAccountUserId(), cwId+"",codeItemId}, null, null, null);
		
		if(c.moveToFirst()){
			int id = c.getInt(0);
			c.close();
			
			// Repeat calls change only finish_time, so start_time keeps the value from the first
			// visit.
			ContentValues cv = new ContentValues();
			cv.put("finish_time", finishTime);
			
			db.update(TB_HTML_RECORD, cv, "_id LIKE ?", new String[]{String.valueOf(id)});
		}else{
			ContentValues cv = new ContentValues();
			cv.put("user_id", AccountHolder.getAccountUserId());
			cv.put("courseware_id", cwId);
			cv.put("sco_id", codeItemId);
			cv.put("start_time", startTime);
			cv.put("finish_time", finishTime);
			
			db.insert(TB_HTML_RECORD, null, cv);
		}
		
		c.close();
		db.close();
	}
	
	public List<Object[]> listHtmlRecords(){
		List<Object[]> list = new ArrayList<Object[]>();
		
		db = getWritableDatabase();
		// Returns the current account user's HTML records as {_id, courseware_id, sco_id,
		// start_time, finish_time}; _id feeds deleteHtmlItemRecord.
		Cursor c = db.query(TB_HTML_RECORD, new String[] { "_id",
				"courseware_id", "sco_id", "start_time", "finish_time" }, "user_id = ?",
				new String[] { AccountHolder.getAccountUserId() }, null, null, null);
		while(c.moveToNext()){
			list.add(new Object[]  {c.getInt(0), c.getLong(1),
					c.getString(2), c.getLong(3),c.getLong(4)});
		}
		
		c.close();
		db.close();
		return list;
	}

	
	public void deleteHtmlItemRecord(int id){
		db = getWritableDatabase();
		// Removes one HTML record by _id, as read from position 0 of the listHtmlRecords tuples.
		db.delete(TB_HTML_RECORD, "_id = ?", new String[]{String.valueOf(id)});
		db.close();
	}
	
	
	public void closeDatabase() {
		// The isOpen check keeps this a no-op after a data method has already closed the handle.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
