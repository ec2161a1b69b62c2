/*
 * Keeps a persistent download queue in a SQLite database and runs its entries on a thread pool,
 * through a single manager built by getInstance. Parent rows in download_task describe a single
 * file or a group of files; the files of a group are rows in download_task_sub, linked by
 * foreign_id. The add methods insert WAIT rows. checkDownloadTask then picks waiting or
 * interrupted rows for AccountHolder's user id, up to the thread limit, and startDownloadTasks
 * turns each chosen row into a DownloadTask, marks it DOWNLOADING and submits it. Each task
 * streams into its file, writes progress through updateDownloadProgress and ends in onDownloaded,
 * which records completion, rolls item counts up into the group row and runs the check again. The
 * static download map collects progress that a 5-second timer hands to the single static listener,
 * while loadTasks tracks which row ids have a live runnable.
 */
package cn.com.fenvabex.jee.android.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.HttpClientFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.receiver.CustomBroadcastReceiver;
import cn.com.fenvabex.jee.android.util.FileUtils;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * The manager is its own SQLiteOpenHelper, so the schema version and both tables below belong to
 * it, and the constructor opens db before anything else can run.
 */
public class DownloadManager extends SQLiteOpenHelper{

    /**
     * These status values are stored in the status column of both tables. Many queries sort by
     * status DESC, so the numeric order matters: DOWNLOADED (3) comes first, then DOWNLOADING (2),
     * PAUSE (1) and WAIT (0).
     */
    public static final int STATUS_WAIT = 0;

    public static final int STATUS_PAUSE = 1;

    public static final int STATUS_DOWNLOADING = 2;

    public static final int STATUS_DOWNLOADED = 3;

    /**
     * This constant shares the value 1 with STATUS_PAUSE, so a query cannot tell a row stored with
     * one from a row stored with the other.
     */
    public static final int STATUS_LOCAL = STATUS_PAUSE;

    /**
     * This constant shares the value 2 with STATUS_DOWNLOADING. A CC row set to this status is
     * therefore counted by getDownloadingTaskCount and reset by updateStatusDownloadingTOWait,
     * just like a running download.
     */
    public static final int STATUS_CC = STATUS_DOWNLOADING;

    /**
     * This separator splits the url string of a group task into item urls. The whole joined string
     * is still what is stored in the group's url column.
     */
    public static final String SPLIT_FLAG_SEMICOLON=";";

    /**
     * deleteDownloadTask uses this separator to cut a local path back to its folder. authRequest
     * uses it to split category and takes element [1], so a category used there needs at least one
     * slash.
     */
    public static final String SPLIT_FLAG_SLASH="/";

    /**
     * These flag values are stored per row. FLAG_MULTIPLE marks both a group's parent row and each
     * of its sub rows, and wherever a lookup is made by id, this flag decides whether
     * TABLE_NAME_SUB is read instead of TABLE_NAME.
     */
    public static final int FLAG_SINGLE = 2;
    public static final int FLAG_MULTIPLE = 3;

    /**
     * 任意网络
     */
    public static final int ALLOW_NETWORK_MOBILE = 1;
    /**
     * wifi
     */
    public static final int ALLOW_NETWORK_WIFI = 4;

    public static final String TAG = "DownloadManager";

    /**
     * This is the one handle used for every query. openDatabase reopens it only after it has been
     * closed. DownloadTask also writes through manager.db directly from pool threads.
     */
    private SQLiteDatabase db;

    //数据库名及版本号
    public static final String DATABASE_NAME = "Downloads.db";
    /**
     * Raising this number makes onUpgrade drop both tables, which loses every queued and finished
     * record.
     */
    public static final int DATABASE_VERSION = 3;
    //数据库表名及SQL，单级目录下载表
    public static final String TABLE_NAME = "download_task";
    /**
     * Because md5 is UNIQUE and add methods set it from category plus user id, each user can hold
     * at most one parent row per category. In a group row, total_bytes starts as the number of
     * items and download_bytes as the number finished; both become the summed byte size once the
     * group completes. local_filename starts as just an extension and is expanded to a full path
     * when the row first starts.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    "_id"+" INTEGER PRIMARY KEY," +
                    "user_id text," +//用户名
                    "category text," +//文件分类
                    "url text," +//地址
                    "md5 text UNIQUE," +//类别加用户的md5
                    "local_filename text," +//本地文件地址
                    "title text," +//任务名称
                    "last_time INTEGER," +//最后修改
                    "status INTEGER," +//状态
                    "download_bytes INTEGER," +//已下载
                    "total_bytes INTEGER," +//总字节
                    "flag INTEGER," +//是否多文件到一个文件
                    "link_count INTEGER," +//链接次数
                    "auth_type text," +//口令域
                    "download_type INTEGER"+//下载类型
                     ")";


    //数据库表名及SQL，多文件下载表
    public static final String TABLE_NAME_SUB = "download_task_sub";
    /**
     * Here md5 is built from category, the url without its query, and the user id, so the same
     * file can appear only once per category and user. foreign_id holds the parent's _id, and
     * deleteDownloadTask removes these rows explicitly when it deletes the parent.
     */
    public static final String CREATE_TABLE_SQL_SUB =
            "CREATE TABLE " + TABLE_NAME_SUB + "(" +
                    "_id"+" INTEGER PRIMARY KEY," +
                    "user_id text," +//用户名
                    "category text," +//文件分类
                    "url text," +//地址
                    "md5 text UNIQUE," +//类别、地址加用户的md5
                    "local_filename text," +//本地文件地址
                    "title text," +//任务名称
                    "last_time INTEGER," +//最后修改
                    "status INTEGER," +//状态
                    "download_bytes INTEGER," +//已下载
                    "total_bytes INTEGER," +//总字节
                    "flag INTEGER," +//是否多文件到一个文件
                    "link_count INTEGER," +//链接次数
                    "auth_type text," +//口令域
                    "download_type INTEGER,"+//下载类型
                    "foreign_id INTEGER," +//外键id
                    "FOREIGN KEY ("+"foreign_id"+") REFERENCES "+TABLE_NAME+"("+"_id"+")"+
                    ")";



    /**
     * getInstance sets this field and reSetDownloadManager clears it. The next getInstance after a
     * reset builds a new manager with a new executor.
     */
    private static DownloadManager manager;
    /**
     * The field is static and not final, and it is read once when each manager's executor is
     * built. That gives 6 core and 12 maximum threads, and a change affects only managers created
     * afterwards. Task concurrency is actually bounded by DownloadCfg.CFG.maxDownloadThread in
     * checkDownloadTask.
     */
    public static int DEFAULT_THREAD_POOL_SIZE = 12;

    //线程池
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(
            DEFAULT_THREAD_POOL_SIZE / 2,
            DEFAULT_THREAD_POOL_SIZE,
            10,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>());

    //当前下载内容
    private static SparseArray<DownloadTask> download = new SparseArray<DownloadTask>();
    //当前加载状态
    private SparseArray<DownloadTask> loadTasks = new SparseArray<DownloadTask>();
    /**
     * When this is false, a 403 response makes authRequest store the url without its query and
     * pause the task, without asking for a new token.
     */
    private boolean isAllowInitToken = true;
    /**
     * This is the context passed to the first getInstance call. It is used for network checks,
     * HTTP clients, toasts and registering the receiver.
     */
    public Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * listener.updateProgress runs on that thread, not on the Timer thread that posts message 0.
     */
    private static Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //接受消息,0是timer发送的消息0，就是每走5秒钟发送消息0
                case 0:
                    // The listener is only called once at least one task has reported progress. An
                    // empty map is skipped.
                    if (mListener != null && download.size() > 0) {
                        mListener.updateProgress(download);
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * startTimer creates this Timer and resetTimer cancels it and sets the field back to null.
     */
    private Timer timer;

    /**
     * The listener is static, so one listener serves every manager. Pool threads call
     * onTaskFinished directly, sometimes with null after a failed task, while updateProgress
     * arrives through timerHandler.
     */
    public static DownloadListener mListener;
    /**
     * This callback runs at the start of every DownloadTask.run with the task's flag, url and
     * category. Its return value replaces the task's url for that attempt. If the result is not an
     * http url, run returns without downloading.
     */
    public static interface OnResumeURLListener{
        public String onResume(int type, String url, String category);
    }
    /**
     * 下载任务配置
     * @开发者注意事项 CFG.maxDownloadThread最小建议为3，低于3使用需防止下载任务堵塞,CFG.urlListener可以应用设定下载地址重构，
     * 适配原有平台。
     */
    public static class DownloadCfg{

        /**
         * 下载策略配置
         */
        public static DownloadCfg CFG = new DownloadCfg();

        /**
         * 下载使用的网络方式
         */
        public int useNetwork = 7;

        /**
         * 配置目标目录,默认为null
         */
        public String targetDirectory = null;

        /**
         * 最大下载线程数
         */
        public int maxDownloadThread = 3;
        /**
         * URL变更回调监听器
         */
        public OnResumeURLListener urlListener;

        /**
         * 计算获取当前用户下类别的所在路径
         * @param category 类别
         * @param userid 用户id
         * @return 计算后的路径 eq.目标目录/userid MD5/category MD5/
         */
        public static String getFilePath(String category, String userid){
            // Each part is passed through MD5Utils.encodeMD5String and the result ends with a
            // separator, so callers append the file name directly. startDownloadTasks appends the
            // encoded url plus the extension.
            return CFG.targetDirectory+File.separator+
                    MD5Utils.encodeMD5String(userid)+File.separator+
                    MD5Utils.encodeMD5String(category)+File.separator;
        }
    }

    /**
     * Checks the queue again whenever the network comes back. Registered on the application
     * context when the manager is built, because a manifest receiver no longer gets
     * CONNECTIVITY_ACTION (API 24 and later).
     */
    private static class NetworkReceiver extends CustomBroadcastReceiver {
    }

    /**
     * The constructor opens the database, which runs onCreate or onUpgrade when needed. It
     * registers the connectivity receiver on the application context, then starts a thread that
     * runs checkDownloadTask, so rows left waiting or interrupted resume as soon as the manager
     * exists.
     */
    private DownloadManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        db = getWritableDatabase();
        // The application context is used so the receiver stays registered however long the
        // calling component lives.
        context.getApplicationContext().registerReceiver(new NetworkReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The check runs off the calling thread because it does database reads and may submit
        // work. It still synchronizes on this manager, as checkDownloadTask is synchronized.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkDownloadTask();
            }
        }).start();

    }
    /**
     * The method is synchronized on the class, so only one manager is built. The ctx of the first
     * call is kept, and ctx on later calls is ignored.
     */
    public synchronized static DownloadManager getInstance(Context ctx) {
        if (manager == null) {
            manager = new DownloadManager(ctx);
        }
        return manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together, because group rows in TABLE_NAME_SUB refer to
        // TABLE_NAME ids.
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL_SUB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any old version, drops both tables and rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SUB);
        onCreate(db);
    }

    /**
     * 初始化CC点播视频
     * @param category id
     * @param url 下载的url
     * @param title 视频标题
     * @param userid 用户id
     * @return boolean 无法添加会返回false,如果已经有ID和类别一致的返回false
     */
    public boolean addCCDownloadTask(String category,String url,String title,String userid){
        boolean isExecute = false;

        // Both category and url must be non-empty. Otherwise the method returns false without
        // touching the database.
        if(!StringUtils.isEmpty(category)&&!StringUtils.isEmpty(url)){

            if(StringUtils.isEmpty(userid)){
                Log.d("DownloadManager", "use default userid:__default__");
                userid = "__default__";
            }

            openDatabase(true);
            // This is the same md5 key that addDownloadTask uses, so a CC task and an ordinary
            // task can never share a category for the same user.
            String md5 = MD5Utils.encodeMD5String(category+userid);

            Cursor c = db.query(TABLE_NAME, new String[]{"md5"}, "md5 = ?", new String[]{md5}, null, null, null);
            // A cursor with no rows means the key is free, so a new row is inserted. An existing
            // row is left unchanged and the method returns false.
            if(c.isClosed()||c==null||c.getCount()<=0){
                if (c != null) c.close();

                // The folder comes from AccountHolder's user id, not from the userid argument, and
                // the url string itself becomes the file name before .mp4. The url therefore has
                // to be usable as a path segment.
                String targetFile = DownloadCfg.getFilePath(category,AccountHolder.getAccountUserId())+url+".mp4";

                //查询不存在，则初始化值集合
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("md5", md5);
                values.put("title", title);
                values.put("last_time", System.currentTimeMillis());
                values.put("status", STATUS_WAIT);//下载状态：添加时为等待字段
                values.put("total_bytes", 0);//总字节：添加时为0
                values.put("flag", FLAG_SINGLE);//单文件2 多文件3
                values.put("user_id", userid);
                values.put("category", category);
                values.put("download_bytes", 0);//已下载字节
                values.put("link_count", 0);//重试次数
                values.put("auth_type", "");//域
                values.put("local_filename", targetFile);//保存本地路径
                // Type 2 marks a CC row. updateCCDownloadStatus and updateCCDownloadProgress keep
                // writing 2 back on each update.
                values.put("download_type", 2);
                //_id为主键，是自增字段，所以不需要显示指定
                if(db.insert(TABLE_NAME, null, values)>0){
                    isExecute = true;
                }
            }else{
                if(c!=null)c.close();
                Log.d(TAG, "add task has exists:"+url);
            }
        }
        return isExecute;
    }

    /**
     * 获取当前下载的CC视频信息
     * @param url 视频信息网络请求路径
     * @param userid 用户标识
     * @return DownloadTask的下载数据模型
     */
    public DownloadTask getCurrentDownloadTask(String url,String userid){
        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }
        openDatabase(true);
        DownloadTask task = null;
        // url is not unique across categories, so the rows are ordered by status DESC and the
        // first is taken. For example, a DOWNLOADED (3) row wins over a PAUSE (1) row.
        // download_type is not read, so task.type stays 0, and null is returned when nothing
        // matches.
        Cursor c = db.query(TABLE_NAME,
                new String[]{"_id", "status", "title", "flag", "url", "local_filename", "md5", "download_bytes",
               "total_bytes", "category", "user_id" ,"last_time"},
                "user_id = ? AND url = ?",new String[]{userid,url},
                null, null, "status DESC");
        if(c.isClosed()||!c.moveToFirst()){
            if(c!=null)
                c.close();
        }else{
            task = new DownloadTask();
            task.id = c.getInt(0);
            task.category = c.getString(9);
            task.downloadBytes = c.getInt(7);
            task.file = c.getString(5);
            task.flag = c.getInt(3);
            task.md5 = c.getString(6);
            task.status = c.getInt(1);
            task.title = c.getString(2);
            task.totalBytes = c.getInt(8);
            task.url = c.getString(4);
            task.userid = c.getString(10);
            task.lastTime = c.getLong(11);
            c.close();
        }
        return task;
    }

    /**
     * 更新下载状况
     * @param category id
     * @param userid 用户id
     * @param status 状态
     */
    public void updateCCDownloadStatus(String category,String userid,int status){
        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }

        openDatabase(true);
        // The row is located by the same category plus userid key used by addCCDownloadTask. If no
        // such row exists, nothing is written.
        String md5 = MD5Utils.encodeMD5String(category+userid);
        Cursor c = db.query(TABLE_NAME, new String[]{"md5"}, "md5 = ?", new String[]{md5}, null, null, null);
        if(c.isClosed()||!c.moveToFirst()){
            if(c!=null)c.close();
        }else{
            ContentValues values = new ContentValues();
            values.put("last_time", System.currentTimeMillis());
            values.put("status", status);
            values.put("download_type",2);
           // Besides status, the update refreshes last_time and forces download_type back to 2. It
           // neither notifies the listener nor runs a queue check.
           db.update(TABLE_NAME, values, "md5 = ?", new String[]{md5});
        }
        if(c!=null)c.close();
    }

    /**
     * 下载进度回调
     * 每个DownloadTask实例维护自己的totalBytes/downloadBytes
     * 更新数据库及下载map中的值
     * @param task
     */
    public void updateCCDownloadProgress(DownloadTask task){
        File f = new File(task.file);
        ContentValues values = new ContentValues();
        // Zero counts are not written, so an update made before the length is known does not wipe
        // values already stored.
        if(task.downloadBytes>0){
            values.put("download_bytes", task.downloadBytes);
        }
        // File.lastModified returns 0 when the file does not exist yet, so last_time can be stored
        // as 0.
        values.put("last_time", f.lastModified());
        if(task.totalBytes>0){
            values.put("total_bytes", task.totalBytes);
        }
        values.put("status", task.status);
        values.put("download_type",2);
        // Putting the task in the shared map is what lets the 5-second timer pass it to the
        // listener.
        download.put(task.id, task);
        db.update(TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(task.id)});
    }

    //------------------------------------------以下为应用内部逻辑-------------------------------------------------------

    /**
     * 添加批量文件到数据库，同时更新数据库队列
     * @param fileName 类别到链接（或链接列表）的映射
     * @param titles 类别到文件title的映射
     * @param userid 用户名
     * @param isGroup 是否为多文件组
     * @param auth 链接到口令域的映射
     * @return 是否至少添加了一个任务
     */
    public boolean addDownloadTask(Map<String, String> fileName,
                                   Map<String, String> titles, String userid, boolean isGroup,Map<String,String> auth){

        boolean isExecute;
        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }

        // Both maps are required. When either is null, a toast is queued and false is returned
        // without any insert.
        if (fileName != null&&titles!=null) {
            isExecute = false;
            // Each category becomes its own task. A category that is missing from titles gets a
            // null title.
            for (String category : fileName.keySet()) {
                if(!StringUtils.isEmpty(category)){
                    String url = fileName.get(category);
                    if(!StringUtils.isEmpty(url)){
                        String title = titles.get(category);
                        // A single file takes its extension from its own url, while a group passes
                        // an empty one because each item finds its own. isLoad is false, so no
                        // check runs per task; a single check runs after the loop.
                        boolean added = addDownloadTask(category, url, title, userid, isGroup ? "" : getExtension(url), isGroup,false,auth);
                        // isExecute becomes true after the first successful add and then stays
                        // true, so the result means that at least one task was added.
                        if(!isExecute)
                            isExecute = added;
                    }
                }
            }
            // One background check starts the tasks just added, without blocking the caller.
            if (isExecute) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkDownloadTask();
                    }
                }).start();
            }
        }else{
            ToastUtils.showToastInUIQueue(context,R.string.url_title_empty);
            isExecute = false;
        }
        return isExecute;

    }

    /**
     * 单个更新、批量更新调用
     * 实现功能：更新数据库任务队列
     * @param category 类别
     * @param fileName  下载的链接，多文件时以分号分隔
     * @param title  下载的标题
     * @param userid  用户标识
     * @param extension  扩展名
     * @param isGroup  是否为多文件组
     * @param isLoad 添加后是否检查下载队列
     * @return 是否添加成功
     */
    public boolean addDownloadTask(String category, String fileName,
                                   String title, String userid, String extension, boolean isGroup,
                                   boolean isLoad,Map<String,String> auth) {
        boolean isExecute = false;
        if (!StringUtils.isEmpty(category) && !StringUtils.isEmpty(fileName)) {
            if (StringUtils.isEmpty(userid)) {
                Log.d("DownloadManager", "use default userid:__default__");
                userid = "__default__";
            }

            openDatabase(true);
            // Only single-file urls get the http prefix here. A group string is a semicolon list,
            // and addDownloadTaskItem prefixes each item.
            if (!isGroup) {
                if (!StringUtils.isHttpUrl(fileName))//补全http前缀
                    fileName = "http://" + fileName;
            }
            // The key ignores the url, so a second task in the same category for the same user is
            // logged and refused, even when its url is different.
            String md5 = MD5Utils.encodeMD5String(category + userid);

            Cursor c = db.query(TABLE_NAME, new String[]{"md5"},"md5 = ?", new String[]{md5}, null, null, null);

            if (c!=null&&c.getCount() > 0) {
                if (c != null) c.close();
                Log.d(TAG, "add task has exists:" + fileName);
            } else {
                if (c != null)c.close();

                // Duplicates and empty entries are removed by exact text. For example, "a;b;a"
                // gives [a, b]. The same file with two different queries stays twice here, but the
                // item md5 ignores the query, so the second item insert is refused.
                String[] fileNames = fileName.split(SPLIT_FLAG_SEMICOLON);
                List<String> fileNameList = new ArrayList<String>();
                //去重
                for(String name:fileNames)
                    if(!fileNameList.contains(name)&&!StringUtils.isEmpty(name))
                         fileNameList.add(name);

                ContentValues values = new ContentValues();
                // A group stores its whole semicolon string here. The individual urls live only in
                // the sub rows.
                values.put("url", fileName);
                values.put("md5", md5);
                values.put("title", title);
                values.put("last_time", System.currentTimeMillis());

                values.put("status", STATUS_WAIT);

                // A group's total_bytes starts as its item count, for example 3. It is lowered
                // below if some items fail to insert, so that onDownloaded's completion test can
                // match.
                if (isGroup){
                    values.put("total_bytes", fileNameList.size());
                    values.put("flag", FLAG_MULTIPLE);
                }else {
                    values.put("total_bytes", 0);//如果为单文件则设置为0
                    values.put("flag", FLAG_SINGLE);
                }

                values.put("user_id", userid);
                values.put("category", category);
                values.put("download_bytes", 0);
                values.put("local_filename", extension);//扩展名，开始下载时补全为保存路径
                values.put("link_count", 0);

                String authType = "";
                // For a single file, the auth map is keyed by the url without its query. Groups
                // leave authType empty here, and each item looks up its own.
                String url = getUrlNOArgs(fileName);
                if(!isGroup&&auth!=null&&auth.containsKey(url))
                    authType = auth.get(url);

                values.put("auth_type", authType);
                // Type 1 marks rows that checkDownloadTask may start.
                values.put("download_type", 1);

                // The new row id becomes foreign_id for every item inserted below.
                long lineId = db.insert(TABLE_NAME, null, values);
                isExecute = (lineId > 0);
                if (isExecute) {
                    Log.d(TAG, "Task has insert to download database:" + fileName);
                    int successCount = 0;
                    //创建子任务
                    if (isGroup) {
                        for (int i = 0; i < fileNameList.size(); i++) {
                            String itemExtension = getExtension(fileNameList.get(i));
                            if (addDownloadTaskItem(category, fileNameList.get(i),
                                    (int) lineId, userid, itemExtension, auth)) {
                                successCount++;
                            }
                        }
                        // If no item was inserted, the parent row is deleted and false is
                        // returned. If only some were, for example 2 of 3, total_bytes is set to
                        // 2.
                        if (successCount <= 0) {
                            db.delete(TABLE_NAME, "_id = ?", new String[]{String.valueOf(lineId)});
                            return false;
                        } else if (successCount < fileNameList.size()) {
                            ContentValues v = new ContentValues();
                            v.put("total_bytes", successCount);
                            db.update(TABLE_NAME, v, "_id = ?", new String[]{String.valueOf(lineId)});
                        }
                    }
                    // This check runs only when the caller asked for it. The map-based
                    // addDownloadTask passes false and runs one check itself.
                    if (isLoad) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownloadTask();
                            }
                        }).start();
                    }
                }
            }
        }
        return isExecute;
    }

    /**
     * 实现功能：根据foreignId（批量下载任务集合）添加子任务
     */
    private boolean addDownloadTaskItem(String category, String fileName,int foreignid,String userid,
                                        String extension, Map<String,String> auth) {
        boolean isExecute;
        if (!StringUtils.isHttpUrl(fileName))//补全http前缀
            fileName = "http://" + fileName;
        // 判断重复只获取不带参数的url
        String url = getUrlNOArgs(fileName);
        String md5 = MD5Utils.encodeMD5String(category + url + userid);

        Cursor c = db.query(TABLE_NAME_SUB, new String[]{"md5"}, "md5 = ?",
                new String[]{md5}, null, null, null);
        if (c != null && c.getCount() > 0) {
            if (c != null) c.close();
            Log.d(TAG,"add task url has exists:" + fileName);
            isExecute = false;
        } else {
            if (c != null) c.close();
            ContentValues values = new ContentValues();
            values.put("total_bytes", 0);//多文件总大小默认设置为0
            values.put("url", fileName);//链接包含参数
            values.put("md5", md5);//类别、链接加用户的MD5
            values.put("foreign_id", foreignid);//多文件任务集合的id
            values.put("last_time", System.currentTimeMillis());
            values.put("status", STATUS_WAIT);//状态为下载等待
            values.put("user_id", userid);//用户id
            values.put("category", category);//类别
            values.put("flag", FLAG_MULTIPLE);//是否为多文件
            values.put("download_bytes", 0);
            values.put("local_filename", extension);//扩展名，开始下载时补全为保存路径
            values.put("link_count", 0);

            // Auth lookups use the same query-less url as the duplicate key.
            String authType= "";
            if(auth!=null&&auth.containsKey(url))
                authType = auth.get(url);

            values.put("auth_type", authType);
            values.put("download_type", 1);

            // The database is used without openDatabase, relying on addDownloadTask having opened
            // it just before.
            long lineId = db.insert(TABLE_NAME_SUB, null, values);
            isExecute = (lineId > 0);
            if (isExecute) {
                Log.d(TAG,"Item Task has insert to download database:" + fileName);
            }
        }
        return isExecute;
    }

    /**
     * 根据数据库中任务id删除任务队列
     * @param id 根据任务id
     */
    public void deleteDownloadTask(int id) {
        openDatabase(true);
        Cursor c = db.query(TABLE_NAME,
                new String[]{"_id", "status", "local_filename", "category", "flag", "user_id"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        // An unknown id is only logged. The method returns before touching files or running a
        // check.
        if (c == null||c.getCount()==0) {
            Log.d(TAG, "Request download task id not exists:" + id);
            if (c != null) c.close();
            return ;
        }
        c.moveToFirst();
        int status = c.getInt(1);
        int flag = c.getInt(4);
        //如果正在下载
        if (status == STATUS_DOWNLOADING&&flag!=FLAG_MULTIPLE) {
            download.remove(id);
            if(flag!=FLAG_MULTIPLE){
                DownloadTask f = loadTasks.get(id);
                if(f!= null){
                    f.cancel();
                    loadTasks.remove(id);
                }
            }
        }

        if (flag == FLAG_MULTIPLE) {//如果为多文件的保存方式则需要计算文件夹路径
            Cursor c1 = db.query(TABLE_NAME_SUB, new String[]{"_id", "user_id", "status","local_filename"},
                    "foreign_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if(c1!=null&&c1.getCount()>0){
                String lfn = null;
                while(c1.moveToNext()){
                    int s = c1.getInt(2);
                    lfn = c1.getString(3);
                    if((s == STATUS_DOWNLOADING)||(s == STATUS_WAIT)){
                        // loadTasks holds parent-table ids for single tasks and sub-table ids for
                        // group items, in one key space. The sub row _id is the key looked up
                        // here.
                        DownloadTask t1 = loadTasks.get(c1.getInt(0));
                        if(t1!= null){
                            t1.cancel();
                            loadTasks.remove(t1.id);
                        }
                    }
                }
                // The folder comes from the last item's path. For example, "/d/u/c/x.pdf" becomes
                // "/d/u/c/", and the whole category folder is removed. An item that never started
                // still holds only an extension such as ".pdf", which has no slash, so the result
                // is "" and nothing exists to delete.
                if(!StringUtils.isEmpty(lfn)){
                    lfn = lfn.substring(0,lfn.lastIndexOf(SPLIT_FLAG_SLASH)+1);
                    File file = new File(lfn);
                    if (file.exists()) {
                        // File.delete only removes an empty directory. The FileUtils.delete call
                        // that follows handles a folder that still holds files.
                        file.delete();
                        try {
                            FileUtils.delete(file, true);
                        } catch (IOException e) {
                            Log.d(TAG, "e.getStackTrace(); " + e.getStackTrace());
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Delete downloaded small file:" + file.getAbsolutePath());
                    }
                }
            }
            if(c1!=null)
                c1.close();
        } else {
            String lfn = c.getString(2);
            if (!StringUtils.isEmpty(lfn)) {
                File file = new File(lfn);
                if (file.exists()) {
                    file.delete();
                    Log.d(TAG, "Delete downloaded file:" + file.getAbsolutePath());
                }
            }
        }

        c.close();

        // The parent and its sub rows are deleted in one transaction, so a group never loses only
        // part of its rows.
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, "_id = ?", new String[]{String.valueOf(id)});
            if (flag == FLAG_MULTIPLE) {//如果为多文件则删除子任务
                db.delete(TABLE_NAME_SUB, "foreign_id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Log.d(TAG, "Delete the task successful:" + id);
        // The check runs on the caller's thread so the freed slot can go to the next waiting row.
        checkDownloadTask();
    }

    /**
     * 实现功能：根据ID暂停下载
     */
    public void pauseDownloadTask(int id) {
        openDatabase(true);
        Cursor c = db.query(TABLE_NAME,
                new String[]{"_id", "status", "local_filename", "category", "flag", "user_id"},
                "_id = ?",new String[]{String.valueOf(id)}, null, null, null);
        if (c == null||c.getCount()==0) {
            Log.d(TAG, "delete target not exists:" + id);
            if (c != null) c.close();
            return;
        }

        c.moveToFirst();
        int status = c.getInt(1);
        int flag = c.getInt(4);
        c.close();
        // Only a row that is DOWNLOADING leaves the progress map. Single tasks are also cancelled
        // here, and group items are handled below.
        if (status == STATUS_DOWNLOADING) {
            download.remove(id);
            if(flag!=FLAG_MULTIPLE){
                DownloadTask t = loadTasks.get(id);
                if(t!= null){

                    t.cancel();
                    loadTasks.remove(id);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("status", STATUS_PAUSE);

        if(flag == FLAG_MULTIPLE){
            Cursor c1 = db.query(TABLE_NAME_SUB, new String[]{"_id","user_id"},
                    "(status = ? OR status = ?) and foreign_id = ?",
                    new String[]{String.valueOf(STATUS_DOWNLOADING), String.valueOf(STATUS_WAIT),
                            String.valueOf(id)}, null, null, null);
            if(c1!=null&&c1.getCount()>0){
                while(c1.moveToNext()){
                    DownloadTask t1 = loadTasks.get(c1.getInt(0));
                    Log.e("DownloadManager", "c1.getInt(0); " + c1.getInt(0));
                    if(t1!= null){
                        Log.e("DownloadManager", "t1.cancel(); " + getUrlNOArgs(t1.url));
                        t1.cancel();
                        loadTasks.remove(t1.id);
                    }
                }
            }
            c1.close();
        }

        // The parent is set to PAUSE whatever its status was. Sub rows change only from WAIT or
        // DOWNLOADING, so finished items keep DOWNLOADED and are not fetched again after a resume.
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(id)});
            if (flag == FLAG_MULTIPLE) {
                db.update(TABLE_NAME_SUB, values, "(status = ? or status = ?) and foreign_id = ?",
                        new String[]{String.valueOf(STATUS_WAIT), String.valueOf(STATUS_DOWNLOADING), String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "Pause task successful:" + id);
        // The check lets another waiting task take the slot this one released.
        checkDownloadTask();
    }

    /**
     * 实现功能：根据ID恢复下载
     */
    public void resumeDownloadTask(int id) {
        openDatabase(true);
        Cursor c = db.query(TABLE_NAME,
                new String[]{"_id", "status", "local_filename", "flag"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c == null||c.getCount()==0) {
            if (c != null) c.close();
            return;
        }

        c.moveToFirst();
        int status = c.getInt(1);
        int flag = c.getInt(3);
        c.close();
        // Only a PAUSE row moves back to WAIT, and any other status returns with no change and no
        // check. Within a group, only paused items become WAIT, so finished items stay finished.
        if (status == STATUS_PAUSE) {
            ContentValues values = new ContentValues();
            values.put("status", STATUS_WAIT);
            db.beginTransaction();
            try {
                db.update(TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(id)});
                if(flag == FLAG_MULTIPLE){
                    db.update(TABLE_NAME_SUB, values, "status = ? and foreign_id = ?"
                            , new String[]{String.valueOf(STATUS_PAUSE),String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            Log.d(TAG, "Resume the task successful:" + id);
            checkDownloadTask();
        }
    }


    /**
     * The method interleaves the ids column by column, so every group gets a turn before any group
     * gets a second. For example, {A:[a1,a2,a3], B:[b1]} becomes [a1], [b1], [a2], [a3], each
     * entry a one-pair id-to-flag array. Groups are visited in SparseArray key order, which is
     * ascending parent id, not cursor order.
     */
    private List<SparseIntArray> parseSparseArraysToList(SparseArray<SparseIntArray> downArray) {
        List<SparseIntArray> list = new ArrayList<SparseIntArray>();
        //由于SparseArray存取SparseIntArray,按列交替取出各SparseIntArray中的项
        //每项单独放入一个SparseIntArray后加入list中
        int maxColumns=0;//列数
        for(int i = 0; i < downArray.size(); i++){//得到最大列数
            if(downArray.valueAt(i).size() > maxColumns){
                maxColumns=downArray.valueAt(i).size();
            }
        }
        for(int j = 0; j < maxColumns; j++){
            for(int i = 0; i < downArray.size(); i++){//取出每个SparseIntArray的第j项
                SparseIntArray idList = downArray.valueAt(i);
                if(idList.size() > j){
                    SparseIntArray idArray = new SparseIntArray();
                    idArray.put(idList.keyAt(j),
                            idList.valueAt(j));

                    list.add(idArray);
                }

            }
        }
        return list;
    }


    /**
     * Only parent rows are counted, so a group with several running items takes one slot.
     * download_type is not filtered, so CC rows with status 2 count too. db is used as is; callers
     * open it first.
     */
    public int getDownloadingTaskCount(){
        Cursor c1 = db.query(TABLE_NAME, new String[]{"_id", "download_bytes"},
                "user_id = ? and status = ?",
                new String[]{AccountHolder.getAccountUserId(), String.valueOf(STATUS_DOWNLOADING)}, null, null, null);

        int loadingCount = 0;
        if (c1 != null) {
            loadingCount = c1.getCount();
            c1.close();
        }
        return loadingCount;
    }


    /**
     * 检查数据库中是否有需要下载却未满足的下载任务
     */
    public synchronized void checkDownloadTask() {
        // 移除所有已经被取消的任务
        executor.purge();
        Log.e(TAG, "Check the download task.");
        openDatabase(true);
        //先判断是否达到最大下载线程数
        int loadingCount = getDownloadingTaskCount();
        // For example, a limit of 3 with 1 running row gives 2 free slots. The value can be
        // negative when more rows are marked DOWNLOADING than the limit.
        int canDownload = (DownloadCfg.CFG.maxDownloadThread - loadingCount);
        // When the database says every slot is taken but no pool thread is working, the
        // DOWNLOADING marks are stale. They are reset to WAIT and recounted, and the method
        // returns only if there is still no free slot.
        if (canDownload == 0 && executor.getActiveCount() == 0) {//LoadingCount 未释放
            updateStatusDownloadingTOWait();
            loadingCount = getDownloadingTaskCount();
            //重新得到可下载数
            canDownload = (DownloadCfg.CFG.maxDownloadThread - loadingCount);
            if (canDownload == 0) return;
            // No pool thread is active, so the entries in loadTasks no longer match running work.
            // Clearing them lets the query below start those rows again.
            loadTasks.clear();
        }


        int netType = NetworkUtils.checkNetworkState(context);
        boolean networkAllow = false;
        //按当前网络类型与配置判断是否允许下载
        if ((netType == 6 && DownloadCfg.CFG.useNetwork >= ALLOW_NETWORK_MOBILE) || netType == 7) {
            networkAllow = true;
        }

        if (!networkAllow) {
            Log.d(TAG, "Current network is not allowed to download:" + netType);
        }

        Log.d(TAG, "canDownload; " + canDownload+"networkAllow; "+networkAllow+" executor.getActiveCount(); "+executor.getActiveCount());
        // When the network is blocked, rows stay as they are until a later check.
        if (canDownload > 0 && networkAllow) {
            // Ordering by status descending puts DOWNLOADING (2) rows before WAIT (0), so
            // interrupted tasks resume before new ones take the free slots. Only rows of the
            // signed-in account are read; rows saved under any other user id are never started
            // here. CC rows (download_type 2) are left to CCDownloadService.
            Cursor c = db.query(TABLE_NAME,
                    new String[]{"_id", "status", "local_filename", "flag", "category"},
                    "user_id = ? and download_type = ? and (status = ? OR status = ?)",
                    new String[]{AccountHolder.getAccountUserId(), "1", String.valueOf(STATUS_WAIT), String.valueOf(STATUS_DOWNLOADING)},
                    null, null, "status DESC");
            if (c != null && c.getCount() > 0) {
                int count = c.getCount();
                Log.d(TAG, "Found required download tasks count:" + count);
                boolean isAdd = false;
                int down = 0;
                SparseArray<SparseIntArray> downArray = new SparseArray<SparseIntArray>();
                // down counts parent rows, not runnables. With 2 free slots, a first row that is a
                // group with 4 waiting items and a second single row together start 5 runnables.
                for (int i = 0; i < count; i++) {
                    if(down >= canDownload){
                        break;
                    }
                    SparseIntArray downloads = new SparseIntArray();
                    c.moveToPosition(i);
                    int status = c.getInt(1);
                    int id = c.getInt(0);
                    int flag = c.getInt(3);

                    // A group takes all of its waiting or interrupted items at once. The parent's
                    // own status is not checked again here.
                    if (flag == FLAG_MULTIPLE) {
                        Cursor c2 = db.query(TABLE_NAME_SUB,
                                new String[]{"_id", "status", "flag"}, "(status = ? OR status = ?) and foreign_id= ?",
                                new String[]{String.valueOf(STATUS_WAIT), String.valueOf(STATUS_DOWNLOADING), String.valueOf(id)},
                                null, null, "status DESC");
                        if (c2 != null && c2.getCount() > 0) {
                            isAdd = false;
                            while (c2.moveToNext()) {
                                int tId = c2.getInt(0);
                                int subStatus = c2.getInt(1);
                                int subFlag = c2.getInt(2);
                                // A DOWNLOADING item that already has a live DownloadTask is
                                // skipped. Without one, it was interrupted and is queued again.
                                if (subStatus == STATUS_DOWNLOADING) {
                                    DownloadTask t = loadTasks.get(tId);
                                    if (t == null) {
                                        isAdd = true;
                                        downloads.put(tId, subFlag);
                                    }
                                } else {
                                    isAdd = true;
                                    downloads.put(tId, subFlag);
                                }
                            }
                            // A group uses a slot only if at least one of its items was queued.
                            if (isAdd) {
                                down++;
                            }
                        }
                        if (c2 != null) {
                            c2.close();
                        }
                    } else {
                        // Single rows follow the same rule: start WAIT rows and orphaned
                        // DOWNLOADING rows, and skip those already running.
                        if (status == STATUS_DOWNLOADING) {
                            DownloadTask t = loadTasks.get(id);
                            if (t == null) {
                                down++;
                                downloads.put(id, flag);
                            }
                        } else {
                            down++;
                            downloads.put(id, flag);
                        }

                    }
                    if (downloads.size() > 0) {
                        downArray.put(id, downloads);
                    }
                }
                // The interleaved list lets groups and single files start in turns rather than one
                // group at a time.
                startDownloadTasks(parseSparseArraysToList(downArray));
            }else{
                // The empty-queue callback fires only when no row is DOWNLOADING, that is, when
                // every slot is free.
                if(canDownload==DownloadCfg.CFG.maxDownloadThread&&mListener!=null){
                    Log.d(TAG, "Current download queue is empty.");
                    mListener.onTasksQueueEmpty();
                }
            }
            if(c!=null)
                c.close();
        }
    }

    /**
     * 根据类别和用户标识查询数据库所有信息
     * @param category 类别
     * @param userid 用户标识
     * @return 任务列表，无结果时为null
     */
    public List<DownloadTask> listAllTasks(String userid,String category) {
        String selection;
        String[] params = null;

        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }

        // A null category means all categories. An empty string is matched literally as a
        // category.
        if(category==null){
            selection = "user_id = ?";
        }else{
            selection = "user_id = ? and category = ?";
        }

        if(category==null)
            params = new String[]{userid};
        else
            params = new String[]{userid,category};

        openDatabase(true);
        // CC rows are included, with type carrying download_type. Ordering by status DESC lists
        // finished rows first.
        Cursor c = db.query(TABLE_NAME, new String[]{"_id", "status", "title", "flag", "url",
                        "local_filename", "md5", "download_bytes",
                        "total_bytes", "category", "user_id", "last_time", "download_type"}, selection, params
                , null, null, "status DESC");
        // No match returns null, not an empty list.
        if (c == null || c.getCount() <= 0) {
            if (c != null) {
                c.close();
            }
            return null;
        }

        int count = c.getCount();
        List<DownloadTask> list = new ArrayList<DownloadTask>();

        for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            DownloadTask task = new DownloadTask();
            task.id = c.getInt(0);
            task.category = c.getString(9);
            task.downloadBytes = c.getInt(7);
            task.file = c.getString(5);
            task.flag = c.getInt(3);
            task.md5 = c.getString(6);
            task.status = c.getInt(1);
            task.title = c.getString(2);
            task.totalBytes = c.getInt(8);
            task.url = c.getString(4);
            task.userid = c.getString(10);
            task.lastTime = c.getLong(11);
            task.type = c.getInt(12);

            list.add(task);
        }
        c.close();
        return list;
    }


    /**
     * 根据userid按下载状态查询任务信息
     * @param userid 帐号名
     * @param category 类别
     * @param status 状态，为STATUS_DOWNLOADED时查询已下载的，否则查询未下载完成的
     * @return list<DownloadTask> 资源数据，无结果时为null
     */
    public List<DownloadTask> listAllTasksByStatus(String userid,String category,int status) {
        String selection;
        String[] params = null;

        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }
        // Only STATUS_DOWNLOADED is treated specially. Any other value selects every unfinished
        // row, so passing STATUS_PAUSE returns WAIT, PAUSE and DOWNLOADING rows alike.
        if(status == STATUS_DOWNLOADED){
            if(category==null){
                selection = "user_id = ? and status = ?";
            }else{
                selection = "user_id = ? and category = ? and status = ?";
            }
        }else{
            // The parameter is reused as the value to exclude in the status != ? filter.
            status = STATUS_DOWNLOADED;
            if(category==null){
                selection = "user_id = ? and status != ?";
            }else{
                selection = "user_id = ? and category = ? and status != ?";
            }
        }

        if(category==null)
            params = new String[]{userid,String.valueOf(status)};
        else
            params = new String[]{userid,category,String.valueOf(status)};

        openDatabase(true);
        Cursor c = db.query(TABLE_NAME, new String[]{"_id", "status", "title", "flag", "url",
                        "local_filename", "md5", "download_bytes",
                        "total_bytes", "category", "user_id", "last_time", "download_type"}, selection, params
                , null, null, "status DESC");
        if (c == null || c.getCount() <= 0) {
            if (c != null) {
                c.close();
            }
            return null;
        }

        int count = c.getCount();
        List<DownloadTask> list = new ArrayList<DownloadTask>();

        for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            DownloadTask task = new DownloadTask();
            task.id = c.getInt(0);
            task.category = c.getString(9);
            task.downloadBytes = c.getInt(7);
            task.file = c.getString(5);
            task.flag = c.getInt(3);
            task.md5 = c.getString(6);
            task.status = c.getInt(1);
            task.title = c.getString(2);
            task.totalBytes = c.getInt(8);
            task.url = c.getString(4);
            task.userid = c.getString(10);
            task.lastTime = c.getLong(11);
            task.type = c.getInt(12);

            list.add(task);
        }
        c.close();
        return list;
    }

    public List<DownloadTask> listTasksByStatusANDCategoryLikeStr(String userid,String categoryLike,int status) {
        String selection;
        String[] params = null;
        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }
        // An empty or null prefix drops the category filter, leaving only user and status.
        if(StringUtils.isEmpty(categoryLike)){
            selection = "user_id = ? and status = ?";
        }else{
            selection = "user_id = ? and status = ? and category LIKE ?";
        }

        if(StringUtils.isEmpty(categoryLike))
            params = new String[]{userid,String.valueOf(status)};
        else
            params = new String[]{userid,String.valueOf(status),categoryLike+"%"};

        openDatabase(true);
        Cursor c = db.query(TABLE_NAME, new String[]{"_id", "status", "title", "flag", "url",
                        "local_filename", "md5", "download_bytes",
                        "total_bytes", "category", "user_id", "last_time", "download_type"}, selection, params
                , null, null, "status DESC");
        if (c == null || c.getCount() <= 0) {
            if (c != null) {
                c.close();
            }
            return null;
        }

        int count = c.getCount();
        List<DownloadTask> list = new ArrayList<DownloadTask>();

        for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            DownloadTask task = new DownloadTask();
            task.id = c.getInt(0);
            task.category = c.getString(9);
            task.downloadBytes = c.getInt(7);
            task.file = c.getString(5);
            task.flag = c.getInt(3);
            task.md5 = c.getString(6);
            task.status = c.getInt(1);
            task.title = c.getString(2);
            task.totalBytes = c.getInt(8);
            task.url = c.getString(4);
            task.userid = c.getString(10);
            task.lastTime = c.getLong(11);
            task.type = c.getInt(12);
            list.add(task);
        }
        c.close();
        return list;
    }

    private void startDownloadTasks( List<SparseIntArray> ids) {
        if (ids != null) {
            // isModified is set by the first group item whose row gets updated in this call, so at
            // most one parent row per call is set to DOWNLOADING here.
            boolean isModified = false;
            for (SparseIntArray array:ids) {

                if(array.size()>0){
                    int id = array.keyAt(0);
                    int flag = array.valueAt(0);
                    String table = TABLE_NAME;
                    String[] params = new String[]{"_id", "status", "title", "flag", "url",
                            "local_filename", "md5", "download_bytes",
                            "total_bytes", "category", "user_id", "last_time", "link_count", "auth_type", "download_type"};
                    // The flag paired with each id picks the table. Group items come from the sub
                    // table and also bring back foreign_id.
                    if(flag == FLAG_MULTIPLE){
                        table = TABLE_NAME_SUB;
                        params = new String[]{"_id", "status", "title", "flag", "url",
                                "local_filename", "md5", "download_bytes",
                                "total_bytes", "category", "user_id", "last_time", "link_count", "auth_type", "download_type","foreign_id"};
                    }
                    // A row deleted since the check ran is simply skipped.
                    Cursor c = db.query(table, params, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
                    if (c == null || c.getCount() == 0) {
                        if (c != null) {
                            c.close();
                        }
                        continue;
                    }
                    // Id,Category,DownloadBytes,File,Flag,Md5,Status,Title,TotalBytes,url
                    c.moveToFirst();
                    DownloadTask task = new DownloadTask();
                    task.id = c.getInt(0);
                    task.category = c.getString(9);
                    task.downloadBytes = c.getInt(7);
                    task.file = c.getString(5);
                    task.flag = c.getInt(3);
                    task.md5 = c.getString(6);
                    task.status = c.getInt(1);
                    task.title = c.getString(2);
                    task.totalBytes = c.getInt(8);
                    task.url = c.getString(4);
                    task.userid = c.getString(10);
                    task.lastTime = c.getLong(11);


                    task.rLinkCount = c.getInt(12);
                    task.authType = c.getString(13);

                    task.type = c.getInt(14);
                    if(flag == FLAG_MULTIPLE)
                        task.foreignid = c.getInt(15);
                    if(c!=null)
                        c.close();
                    boolean update = false;

                    // An entry shorter than 10 characters is taken to be just an extension and is
                    // expanded to a full path. For example, ".pdf" becomes getFilePath(...) +
                    // encoded query-less url + ".pdf". An empty extension gives a file name with
                    // no suffix.
                    if (StringUtils.isEmpty(task.file) || task.file.length() < 10) {//如果文件路径为空或未规范，则需要计算md5
                        update = true;
                        task.file = DownloadCfg.getFilePath(task.category, task.userid) + MD5Utils.encodeMD5String(
                                getUrlNOArgs(task.url))
                                + task.file;
                    }
                    // Rows not yet DOWNLOADING need the status write. An interrupted DOWNLOADING
                    // row that already has a full path is submitted without one.
                    if (task.status != STATUS_DOWNLOADING) {
                        update = true;
                    }
                    // The back reference lets run call updateDownloadProgress, onDownloaded,
                    // pauseDownloadTask and reStartDownloadTasks.
                    task.manager = this;
                    Log.d(TAG, "Start download tasks:" + id);
                    try {
                        // The task goes into loadTasks before submission so a concurrent check
                        // sees it as running and a task that ends at once removes it again. It is
                        // submitted before its row is marked DOWNLOADING; if that update throws,
                        // the submitted future is cancelled.
                        loadTasks.put(task.id, task);
                        Future<?> f = executor.submit(task);
                        if (update) {
                            ContentValues values = new ContentValues();
                            values.put("status", STATUS_DOWNLOADING);
                            values.put("local_filename", task.file);
                            db.beginTransaction();
                            try {
                                db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});
                                // The parent row is switched within the same transaction as the
                                // item, so a check never sees a running item under a group that is
                                // still WAIT.
                                if (!isModified&&flag == FLAG_MULTIPLE){
                                    isModified = true;
                                    ContentValues v = new ContentValues();
                                    v.put("status", STATUS_DOWNLOADING);
                                    db.update(TABLE_NAME, v, "_id = ?", new String[]{String.valueOf(task.foreignid)});
                                }
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                Log.d(TAG, "submit update db status exception; " + e.getMessage());
                                if (f != null) {
                                    f.cancel(true);
                                }
                            } finally {
                                db.endTransaction();
                            }
                        }
                        // future stays null until this assignment. A cancel before it only sets
                        // the flag, which the read loop checks after each chunk.
                        if (f != null) {
                            task.future = f;
                        }
                    } catch (Exception e) {//提交任务失败时记录日志
                        Log.e(TAG, "submit exception; " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 当任务完成时，更新数据库状态，同时从executer移除当前task
     * @param task
     */
    public void onDownloaded(DownloadTask task) {
        // executor.remove only succeeds for a task still waiting in the queue. Clearing loadTasks
        // is what lets later checks treat the id as free.
        executor.remove(task);
        loadTasks.remove(task.id);
        File f = new File(task.file);
        ContentValues values = new ContentValues();
        values.put("status", STATUS_DOWNLOADED);
        values.put("download_bytes", task.downloadBytes);
        values.put("last_time", f.lastModified());
        if (task.totalBytes > 0) {
            values.put("total_bytes", task.totalBytes);
        }
        // For a group item, the item row is finished first, then the parent's counts are rebuilt
        // from the sub table.
        if(task.flag == FLAG_MULTIPLE){
            DownloadTask t;
            int total = 0;
            int loadedCount = 0;
            // The parent row is read before it is updated below, so the task given to
            // onTaskFinished carries its values from before completion.
            t = find(task.category,task.userid,task.flag);
            Cursor c1;
            // The lock is the interned TABLE_NAME_SUB literal, shared by every pool thread. Items
            // finishing together therefore update and count one after another, and each sees the
            // others' DOWNLOADED rows.
            synchronized (TABLE_NAME_SUB){
                db.update(TABLE_NAME_SUB, values, "_id = ?", new String[]{String.valueOf(task.id)});

                // count(total_bytes) counts rows where the column is not null. Every item is
                // inserted with 0, so total equals the number of items in the group.
                Cursor c2 = db.query(TABLE_NAME_SUB
                        , new String[]{"count(total_bytes)"}
                        ,"foreign_id = ?",new String[]{String.valueOf(task.foreignid)}
                        , null, null, null);

                if(c2!=null&&c2.moveToFirst()){
                    total = c2.getInt(0);
                }
                if(c2!=null)
                    c2.close();

                c1 = db.query(TABLE_NAME_SUB
                        , new String[]{"count(download_bytes)", "sum(download_bytes)"}
                        ,"foreign_id = ?and status = ?",new String[]{String.valueOf(task.foreignid), String.valueOf(STATUS_DOWNLOADED)}
                        , null, null, null);
            }

            ContentValues v = new ContentValues();
            if(c1!=null&&c1.moveToFirst()){
                loadedCount = c1.getInt(0);
                // This sets how often parent progress is written. For 4 items every finished item
                // is written (divisor 1); for 12 the divisor is 2; for 30 it is 3; and for 80 it
                // is 5.
                int dividCount = 1;
                if(total <= 5){
                    dividCount = 1;
                }else if(total <= 20){
                    dividCount = total/5;
                }else if(total <=50){
                    dividCount = total/10;
                }else{
                    dividCount = 5;
                }
                // When every item is done, the parent becomes DOWNLOADED. Its item counts are
                // replaced by the summed byte size, for example 3 items of 1000 bytes give 3000 in
                // both columns.
                if(loadedCount == total){
                    int downloadBytes = c1.getInt(1);
                    v.put("status", STATUS_DOWNLOADED);
                    v.put("total_bytes", downloadBytes);
                    v.put("download_bytes", downloadBytes);
                    db.update(TABLE_NAME, v, "_id = ?", new String[]{String.valueOf(task.foreignid)});
                    download.remove(task.foreignid);
                    if (mListener != null) {
                        mListener.onTaskFinished(t);
                    }
                }else{
                    // Otherwise the parent's download_bytes holds the number of finished items.
                    // The status guard keeps a parent that was already completed from being
                    // overwritten.
                    if(loadedCount % dividCount == 0){
                        v.put("download_bytes", loadedCount);
                        db.update(TABLE_NAME, v, "_id = ? and status !=?",
                                new String[]{String.valueOf(task.foreignid), String.valueOf(STATUS_DOWNLOADED)});
                        t.downloadBytes = loadedCount;
                        download.put(t.id, t);
                    }
                }
            }
            if(c1!=null)
                c1.close();

            // A new check runs only after the whole group is done, because the group held one slot
            // until then.
            if(loadedCount == total){
                checkDownloadTask();
            }
        }else if(task.flag == FLAG_SINGLE){
            // A single file is completed in place: its row is updated, it leaves the progress map,
            // the listener is told, and the queue is checked for the next task.
            db.update(TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(task.id)});
            download.remove(task.id);
            if (mListener != null) {
                mListener.onTaskFinished(task);
            }
            checkDownloadTask();
        }
    }

    /**
     * Callers must accept onTaskFinished(null), which is sent after a task gives up, and calls
     * from pool threads rather than the UI thread.
     */
    public interface DownloadListener {
        void onTaskFinished(DownloadManager.DownloadTask task);
        void updateProgress(SparseArray<DownloadTask> download);
        void onTasksQueueEmpty();
    }

    /**
     * run calls this every 128 reads, about 512 KiB with its 4096-byte buffer.
     */
    public void updateDownloadProgress(DownloadTask task) {
        File f = new File(task.file);
        ContentValues values = new ContentValues();
        values.put("download_bytes", task.downloadBytes);
        values.put("last_time", f.lastModified());
        if (task.totalBytes > 0) {
            values.put("total_bytes", task.totalBytes);
        }
        String table = TABLE_NAME;
        // Only single files go into the progress map. Group items update just their sub row, and
        // the group's visible progress comes from onDownloaded.
        if (task.flag != FLAG_MULTIPLE) {
            download.put(task.id, task);
        }else{
            table = TABLE_NAME_SUB;
        }
        Log.d("DownloadManager", task.title + "updateDownloadProgress task.downloadBytes--"+task.downloadBytes);
        db.update(table, values, "_id = ?", new String[]{String.valueOf(task.id)});
    }

    public DownloadTask findFile(String fileName,String userid,int flag) {

        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }

        String table = TABLE_NAME;
        if(flag ==FLAG_MULTIPLE){
            table = TABLE_NAME_SUB;
        }
        Cursor c = db.query(table,
                new String[]{"_id", "status", "title", "flag", "url",
                        "local_filename", "md5", "download_bytes",
                        "total_bytes", "category", "user_id", "last_time", "download_type"},
                "url LIKE ? and user_id = ?", new String[]{getUrlNOArgs(fileName)+"%",userid}, null, null, null);
        if (c != null) {
            try {
                if (!c.moveToFirst()) {
                    return null;
                }

                DownloadTask task = new DownloadTask();
                task.id = c.getInt(0);
                task.category = c.getString(9);
                task.downloadBytes = c.getInt(7);
                task.file = c.getString(5);
                task.flag = c.getInt(3);
                task.md5 = c.getString(6);
                task.status = c.getInt(1);
                task.title = c.getString(2);
                task.totalBytes = c.getInt(8);
                task.url = c.getString(4);
                task.userid = c.getString(10);
                task.lastTime = c.getLong(11);
                task.type = c.getInt(12);
                return task;
            } finally {
                c.close();
            }
        }
        return null;
    }

    public DownloadTask find(String category,String userid,int flag) {

        if(StringUtils.isEmpty(userid)){
            Log.d("DownloadManager", "use default userid:__default__");
            userid = "__default__";
        }

        // This always reads the parent table; flag only filters rows. onDownloaded uses it to
        // fetch a group's parent. Since md5 allows one parent per category and user, at most one
        // row matches.
        Cursor c = db.query(TABLE_NAME,
                new String[]{"_id", "status", "title", "flag", "url",
                        "local_filename", "md5", "download_bytes",
                        "total_bytes", "category", "user_id", "last_time", "download_type"},
                "category = ? and user_id = ? and flag = ?", new String[]{category,userid,String.valueOf(flag)}, null, null, null);
        if (c != null) {
            try {
                if (!c.moveToFirst()) {
                    return null;
                }

                DownloadTask task = new DownloadTask();
                task.id = c.getInt(0);
                task.category = c.getString(9);
                task.downloadBytes = c.getInt(7);
                task.file = c.getString(5);
                task.flag = c.getInt(3);
                task.md5 = c.getString(6);
                task.status = c.getInt(1);
                task.title = c.getString(2);
                task.totalBytes = c.getInt(8);
                task.url = c.getString(4);
                task.userid = c.getString(10);
                task.lastTime = c.getLong(11);
                task.type = c.getInt(12);
                return task;
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * 打开数据库
     *
     * @param isWriten
     */
    public void openDatabase(boolean isWriten) {
        // Nothing happens while the handle is open, whatever isWriten says. A reopen happens only
        // after closeDatabase or some other close.
        if (db != null && !db.isOpen()) {
            if (isWriten) {
                db = getWritableDatabase();
            } else {
                db = getReadableDatabase();
            }
        }
    }

    /**
     * 关闭数据库
     *
     */
    public void closeDatabase(){
        // Methods that start with openDatabase reopen the handle afterwards. The others, such as
        // find, findFile and the progress updates, use db as it is.
        if(db!=null&&db.isOpen()){
            db.close();
        }
    }

    public void startTimer() {
        // The TimerTask runs on the Timer's own thread and only posts message 0. The listener call
        // happens on timerHandler's Looper thread.
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // 需要做的事:发送消息
                Message msg = timerHandler.obtainMessage();
                msg.what = 0;
                timerHandler.sendMessage(msg);
            }
        };

        // Each call creates a new Timer whose first tick comes after 5 seconds and then every 5
        // seconds. resetTimer cancels only the one held in the field.
        timer = new Timer();
        timer.schedule(task, 5 * 1000, 5 * 1000);// 每5秒执行一次
    }

    /**
     * Tasks are cancelled, but their rows keep DOWNLOADING. Because loadTasks is now empty, a
     * later check treats those rows as interrupted and starts them again.
     */
    public void cancelTasks() {
        for (int i = 0; i < loadTasks.size(); i++) {
            DownloadTask t = loadTasks.valueAt(i);
            if (t != null)
                t.cancel();
        }
        loadTasks.clear();
        download.clear();
    }

    /**
     * Only rows of AccountHolder's user id are reset, in both tables, within one transaction.
     * download_type is not filtered, so CC rows at status 2 are also set back to WAIT.
     */
    public void updateStatusDownloadingTOWait(){
        openDatabase(true);
        ContentValues values = new ContentValues();
        values.put("status", STATUS_WAIT);
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "status = ? and user_id = ?",
                    new String[]{String.valueOf(STATUS_DOWNLOADING),AccountHolder.getAccountUserId()});

            db.update(TABLE_NAME_SUB, values, "status = ? and user_id = ?",
                    new String[]{String.valueOf(STATUS_DOWNLOADING),AccountHolder.getAccountUserId()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A DownloadTask holds a copy of one row. Its id refers to TABLE_NAME for a single file and to
     * TABLE_NAME_SUB for a group item.
     */
    public static class DownloadTask implements Runnable {
        /**
         * The id is boxed and null until it is filled in. run and authRequest overwrite it with
         * foreignid before pausing a failed group item.
         */
        public Integer id = null;
        public String category;
        /**
         * Byte counts are ints. A Content-Length above Integer.MAX_VALUE makes Integer.valueOf
         * throw, and run counts that as a failed attempt.
         */
        public int downloadBytes;
        public int foreignid = 0;
        public String file;
        public int flag;
        public String md5;
        public String url;//单个文件时为Url，当多文件为批量标识
        public int status = 0;
        public String title;//单个为标题，多个为系列标题
        public int totalBytes;
        public long lastTime;
        public String authType;
        public String userid;
        /**
         * The counter starts from the stored link_count and is written back modulo 4. After a
         * fourth failure it is 4 in memory and 0 in the row, and the task is paused.
         */
        public int rLinkCount = 0;
        public int type;
        public Future<?> future;
        private final AtomicBoolean mCancelled = new AtomicBoolean(false);//任务停止
        DownloadManager manager;
        /**
         * cancel sets the flag, interrupts through the future, and removes the task from the
         * executor's queue if it has not started yet. Any exception from that is ignored.
         */
        public void cancel() {
            if (!mCancelled.get()) {
                mCancelled.set(true);
            }
            if (future != null) {
                try {
                    boolean cancelled = future.cancel(true);
                    boolean removed = this.manager.executor.remove(this);
                    if (removed || cancelled)
                        this.manager.executor.purge();
                } catch (Exception e) {
                }
            }
        }

        public void run() {
            InputStream in = null;
            try {
                HttpClient client;
                HttpGet get;
                if(DownloadCfg.CFG.urlListener!=null)
                    url = DownloadCfg.CFG.urlListener.onResume(flag,url,category);

                // A url that is not http ends the attempt quietly, without touching the row or
                // loadTasks.
                if(!StringUtils.isHttpUrl(url))
                    return;
                client = HttpClientFactory.newInstance(manager.context);

                get = new HttpGet();
                    Log.d(TAG, "title "+title+"url; "+manager.getUrlNOArgs(url));
                    get.setURI(URI.create(url));


                File targetFile = new File(file);
                // A known total with at least 512 KiB on disk resumes from the stored
                // downloadBytes, not from the file length. For example, 3000000 stored bytes send
                // "bytes=3000000-". An unknown total or a smaller file starts over.
                if (targetFile.exists()) {
                    if (totalBytes == 0)
                        targetFile.delete();
                    else {
                        if (targetFile.length() < 512 * 1024) {//512K以内的文件不使用断点下载，直接重新下载
                            targetFile.delete();
                            downloadBytes = 0;
                        } else
                            get.setHeader("Range", "bytes=" + downloadBytes + "-");
                    }
                } else if (downloadBytes > 0) {
                    downloadBytes = 0;
                }

                HttpResponse resp = client.execute(get);
                if (resp != null) {
                    int status = resp.getStatusLine().getStatusCode();
                    Log.d(TAG, "title "+title+"download http response status:" + status);
                    // Missing folders and the file are created before the body is read, so
                    // RandomAccessFile can open it.
                    if (!targetFile.getParentFile().exists())
                        targetFile.getParentFile().mkdirs();

                    if (!targetFile.exists())
                        targetFile.createNewFile();

                    if (status < 300 && status >= 200) {//正常
                        // Only a 206 continues the file. A 200 carries the whole body (a server
                        // that ignores Range, or no Range sent), so writing starts at 0 again.
                        if (status == HttpStatus.SC_OK)
                            downloadBytes = 0;
                        // The header is used only while the total is unknown. In that case no
                        // Range was sent, because the file was deleted above, so Content-Length is
                        // the full size.
                        Header lengthHeader = resp.getFirstHeader("Content-Length");
                        if (lengthHeader != null && totalBytes == 0) {
                            totalBytes = Integer.valueOf(lengthHeader.getValue());
                        }
                        Log.d(TAG, "title "+title+" totalBytes; " + totalBytes);

                        in = resp.getEntity().getContent();
                        byte[] b = new byte[4096];
                        int len;
                        int count = 0;
                        RandomAccessFile raf = null;
                        try {
                            // "rwd" makes each write of file content reach the storage device
                            // before returning. Writing starts at downloadBytes, so a resumed body
                            // lands after the bytes already on disk; anything past it is cut off.
                            raf = new RandomAccessFile(targetFile, "rwd");
                            raf.setLength(downloadBytes);
                            raf.seek(downloadBytes);
                            // The loop ends at end of stream or, after the current chunk, when
                            // cancelled. A cancelled file keeps what was written so far.
                            while (((len = in.read(b)) != -1) && !mCancelled.get()) {
                                downloadBytes += len;
                                raf.write(b, 0, len);
                                count++;
                                // Every 128 reads the file is closed, progress is written to the
                                // database, and the file is reopened at downloadBytes. Reads may
                                // return fewer than 4096 bytes, so each interval covers at most
                                // 512 KiB.
                                if (count == 128) {
                                    if (raf != null) {
                                        raf.close();
                                        manager.updateDownloadProgress(this);
                                    }
                                    // 重新定位
                                    raf = new RandomAccessFile(targetFile, "rwd");
                                    raf.seek(downloadBytes);
                                    count = 0;
                                }
                            }
                        } finally {
                            if (raf != null) {
                                raf.close();
                            }
                        }

                        // A cancelled task does not report completion, so pause or delete alone
                        // decides what its row holds.
                        if(!mCancelled.get()){
                            manager.onDownloaded(this);
                        }
                    }else if(status == HttpStatus.SC_NOT_FOUND||status == HttpStatus.SC_SERVICE_UNAVAILABLE){
                        Log.d(TAG, "this file is not exist on service.");
                        manager.onDownloaded(this);
                    }else if(status == HttpStatus.SC_FORBIDDEN){//重新获取授权地址
                        authRequest();
                    }else{
                        // Any other status (500, 416, ...) is a failed attempt, counted below.
                        throw new IOException("download http response status:" + status);
                    }
                }
            } catch (java.lang.Exception e) {
                Log.e(TAG, "e.getMessage()---" + e.getMessage(), e);
                // A row stored with link_count 2 fails, reaches 3 and is restarted. The restarted
                // task reads 3, fails, reaches 4, stores 0 and pauses. Group items pause their
                // parent through foreignid.
                rLinkCount++;
                ContentValues values = new ContentValues();
                values.put("link_count",rLinkCount%4);
                String table = TABLE_NAME;
                if(flag == FLAG_MULTIPLE){
                    table = TABLE_NAME_SUB;
                }
                manager.db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});
                if(rLinkCount > 3){
                    if(flag == FLAG_MULTIPLE){
                        id = foreignid;
                    }
                    manager.pauseDownloadTask(id);
                    if(mListener!=null)
                        mListener.onTaskFinished(null);
                    ToastUtils.showToastInUIQueue(manager.context, R.string.network_poor);
                }else if(rLinkCount > 0){
                    // The restart happens right away on this pool thread, before run returns.
                    manager.reStartDownloadTasks(id,flag);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void authRequest() {
            rLinkCount++;
            final ContentValues values = new ContentValues();
            values.put("link_count",rLinkCount%4);
            // newUrl is the stored url without its query. It is saved back whenever no new token
            // can be attached.
            final String newUrl = manager.getUrlNOArgs(url);

            // Without permission to fetch tokens, the task stops after one 403: the bare url is
            // saved and the task or its group is paused.
            if(!manager.isAllowInitToken){
                values.put("url",newUrl);

                String table = TABLE_NAME;
                if(flag == FLAG_MULTIPLE){
                    table = TABLE_NAME_SUB;
                }
                manager.db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});

                if(flag == FLAG_MULTIPLE){
                    id = foreignid;
                }
                manager.pauseDownloadTask(id);
                if(mListener!=null)
                    mListener.onTaskFinished(null);

                ToastUtils.showToastInUIQueue(manager.context, R.string.network_poor);
            }else{
                // The courseware id is the second slash-separated part of category, so "x/42/y"
                // gives "42".
                final String coursewareId = category.split(SPLIT_FLAG_SLASH)[1];

                String initUrl = AppConfig.DEFAULT_APP_CFG.appBaseUrl+
                        "home/couresware/play/json/"+coursewareId+"?credit=true";

                HttpRequestFactory.HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(initUrl,
                        AppConfig.DEFAULT_APP_CFG.appId,"init_play_json_"+coursewareId,manager.context);
                req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
                req.syncRequest(false, new HttpRequestFactory.HttpAsyncRequestListener() {
                    @Override
                    public void onRequestFail(int statusCode, HttpResponse response, HttpRequestFactory.HttpRequest req) {
                        // If the init request fails, the bare url is saved and the task or its
                        // group is paused. The task is not retried.
                        values.put("url",newUrl);
                        String table = TABLE_NAME;
                        if(flag == FLAG_MULTIPLE){
                            table = TABLE_NAME_SUB;
                        }
                        manager.db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});
                        if(flag == FLAG_MULTIPLE){
                            id = foreignid;
                        }
                        manager.pauseDownloadTask(id);
                        if(mListener!=null)
                            mListener.onTaskFinished(null);
                        ToastUtils.showToastInUIQueue(manager.context, R.string.network_poor);
                    }

                    @Override
                    public void onRequestSuccess(InputStream input, HttpRequestFactory.HttpRequest req, boolean isFromCache) {
                        // The url starts out bare and gains a query only when a token entry's
                        // domain equals authType. For example, uid 7, dur 60, base b and token t
                        // give "?uid=7&due=60&base=b&token=t", with the dur value sent as due.
                        String url = newUrl;
                        boolean isAuth = false;
                        if (input != null) {
                            Map<String, Object> initMap = JsonUtils.parseMap(input);
                            if (initMap != null&&Boolean.parseBoolean(""+initMap.get("success"))) {
                                //如果授权成功则获取token
                                String tokenUrl = AppConfig.DEFAULT_APP_CFG.appBaseUrl
                                        + "home/couresware/runtime/auth/token";
                                HttpRequestFactory.HttpRequest tokenRequest = HttpRequestFactory.requestNoCacheWithUrl(tokenUrl,
                                        AppConfig.DEFAULT_APP_CFG.appId,"init_token_"+coursewareId,manager.context);
                                tokenRequest.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
                                InputStream tokenStream = tokenRequest.syncRequest(false);
                                if (tokenStream != null) {
                                    Map<String, Object> tokenMap = JsonUtils.parseMap(tokenStream);
                                    if (tokenMap != null&&Boolean.parseBoolean(""+tokenMap.get("success"))) {
                                        String uid = ( tokenMap.get("uid"))+"";
                                        Object token = tokenMap.get("token");
                                        if (token != null) {
                                            List<Map<String, Object>> tokenList = (List<Map<String, Object>>) token;
                                            for (Map<String, Object> map : tokenList) {
                                                Object domain = map.get("domain");
                                                // An empty authType never matches, so isAuth stays
                                                // false and the task is paused below.
                                                if(!StringUtils.isEmpty(authType)&&authType.equals(domain)){
                                                    url = url + "?uid=" + uid + "&due="
                                                            + map.get("dur") + "&base=" + map.get("base")
                                                            + "&token=" + map.get("token");
                                                    isAuth = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The url is saved whether or not a token was attached, together with the
                        // incremented link_count.
                        values.put("url",url);
                        String table = TABLE_NAME;
                        if(flag == FLAG_MULTIPLE){
                            table = TABLE_NAME_SUB;
                        }
                        manager.db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});

                        // The task is paused when the attempts are used up or no token matched.
                        // Otherwise reStartDownloadTasks reads the updated url back from the row.
                        if(rLinkCount > 3||!isAuth){
                            if(flag == FLAG_MULTIPLE){
                                id = foreignid;
                            }
                            manager.pauseDownloadTask(id);
                            if(mListener!=null)
                                mListener.onTaskFinished(null);

                            ToastUtils.showToastInUIQueue(manager.context, R.string.network_poor);
                        }else{
                            manager.reStartDownloadTasks(id,flag);
                        }
                    }
                });
            }
        }
    }

    /**
     * Restarts one file or group item by id. It is read again from the database, so status, url
     * and link_count reflect the updates made just before. It holds the manager's lock, as
     * checkDownloadTask does, so no check finds the task between its removal and its new start.
     */
    private synchronized void reStartDownloadTasks(int id,int flag){
        Log.d(TAG, "reStart id: "+id);
        // Only an id still held in loadTasks is restarted. A task that pause or delete already
        // removed stays stopped.
        if(loadTasks.get(id)!=null){
            loadTasks.remove(id);
            List<SparseIntArray> ids = new ArrayList<SparseIntArray>();
            SparseIntArray idArray = new SparseIntArray();
            idArray.put(id,flag);
            ids.add(idArray);
            startDownloadTasks(ids);
        }
    }

    public void resetTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * mListener is static, so this replaces the listener for every manager.
     */
    public void setOnDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    public String getExtension(String url) {
        String extension = "";
        if (url != null) {
            // Only the last path segment, without the query, can hold the extension.
            url = getUrlNOArgs(url);
            int idx = url.lastIndexOf(".");
            if (idx > url.lastIndexOf("/")) {
                extension = url.substring(idx);
            }
        }
        return extension;
    }

    /**
     * The order matters: tasks are cancelled, this manager's executor is shut down, the timer
     * stops, and rows for the current user go from DOWNLOADING back to WAIT. Clearing manager then
     * makes the next getInstance build a fresh manager, which runs its own startup check.
     */
    public void reSetDownloadManager(){
        if (manager != null) {
            manager.cancelTasks();
            executor.shutdownNow();
            manager.resetTimer();
            //更新运行状态，以便恢复
            manager.updateStatusDownloadingTOWait();
            manager = null;
        }
    }
    /**
     * The url is cut at the last "?", so "a?b?c" gives "a?b". A url without "?" is returned
     * unchanged, and a null url throws.
     */
    public String getUrlNOArgs(String url){
        int index = url.lastIndexOf("?");
        return index!=-1?url.substring(0,index):url;
    }
    /**
     * Setting this to false makes a later 403 pause the task instead of requesting a new token in
     * authRequest.
     */
    public void setAllowInitToken(boolean isAllowInitToken) {
        this.isAllowInitToken = isAllowInitToken;
    }
}
