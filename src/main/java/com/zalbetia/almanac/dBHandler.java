package com.zalbetia.almanac;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class dBHandler extends SQLiteOpenHelper {

    /**
     * Table and column names shared with callers. Each value must match the identifier spelled
     * inside the CREATE statements below, because updDB compares live names against these keys
     * when deciding what to add.
     */
    public static final String APPSETTING = "AppSetting";
    public static final String TASKNAME = "TaskName";
    public static final String AUTONO = "AutoNo";
    public static final String TASKVAL = "TaskVal";

    public static final String NOTIFICATION = "Notification";
    public static final String NOTID = "NotID";
    public static final String SCHOOLID = "SchoolID";
    public static final String SECTIONID = "SectionID";
    public static final String NOTDATE = "NotDate";
    public static final String TITLE = "Title";
    public static final String MATTER = "Matter";

    public static final String REPORTCARD = "ReportCard";
    public static final String SNO = "SNo";
    public static final String SRNO = "SRNo";
    public static final String SUBJECTNAME = "SubName";
    public static final String T1 = "Test1";
    public static final String T2 = "Test2";
    public static final String T3 = "Test3";
    public static final String T4 = "Test4";
    public static final String T5 = "Test5";
    public static final String TOTAL = "Total";
    public static final String EXAMNAME = "ExamName";
    public static final String ALLOWVIEWDATA = "AllowViewData";

    public static final String MOBILE = "Mob";
    public static final String RELATIONSHIP = "Relationship";
    public static final String SCHOLARNAME = "ScholarName";

    public static final String SCHOLAR = "Scholar";
    public static final String SCHOLARID = "ScholarID";

    public static final String SECTIONNAME = "SectionName";
    public static final String SCHOOLNAME = "SchoolName";
    public static final String DOB = "DOB";
    public static final String DOA = "DOA";
    public static final String GUARDIAN = "FatherName";
    public static final String GENDER = "Gender";
    public static final String ROLLNO = "RollNo";
    public static final String ADDRESS = "Address";
    public static final String SCHDATE = "SchDate";
    public static final String LOCALLANG1 = "LocalLang1";
    public static final String LOCALLANG2 = "LocalLang2";
    public static final String ALMANACID = "AlmanacID";
    public static final String ALMANAC = "Almanac";


    /**
     * These maps are filled only inside updDB. tn maps each table name to its CREATE statement,
     * and each of the others maps column name to declared type for one table. They are null until
     * updDB first runs and are rebuilt on every call.
     */
    private HashMap<String, String> tn, scholar, almanac, notification, reportcard, tab_AppSet;
    /**
     * Column order here fixes the cursor positions that index-based readers rely on, for example
     * ScholarID at 0 and AllowViewData at 9. Columns added later by ALTER TABLE are appended after
     * these.
     */
    private static final String CREATE_SCHOLAR_TABLE = "CREATE TABLE IF NOT EXISTS Scholar(ScholarID INTEGER, " + "SRNo TEXT, ScholarName TEXT, SectionID INTEGER" +
            ", SectionName TEXT, SchoolID INTEGER, SchoolName TEXT, Mob TEXT, Relationship TEXT, AllowViewData TEXT" + ");";

    private static final String CREATE_ALMANAC_TABLE = "CREATE TABLE IF NOT EXISTS Almanac(AlmanacID INTEGER, SchoolID INTEGER, SectionID INTEGER" +
            ", SchDate TEXT, Matter TEXT, LocalLang1 TEXT, LocalLang2 TEXT" + ");";

    private static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS Notification(NotID INTEGER, " +
            "SchoolID INTEGER, SectionID INTEGER, NotDate " +
            "TEXT, Title TEXT, Matter TEXT" + ");";

    private static final String CREATE_REPORTCARD_TABLE = "CREATE TABLE IF NOT EXISTS ReportCard(SNo INTEGER, " + "SRNo TEXT, SubName TEXT, ExamName TEXT, " +
            "Test1 TEXT, Test2 TEXT, Test3 TEXT, Test4 TEXT, Test5 TEXT, Total TEXT" + ");";

    /**
     * IF NOT EXISTS lets each of these statements run again from updDB or onCreate without failing
     * when the table is already there.
     */
    private static final String CREATE_APPSETTING_TABLE = "CREATE TABLE IF NOT EXISTS AppSetting(AutoNo INTEGER, " + "TaskName TEXT, TaskVal TEXT" + ");";


    /**
     * SQLiteOpenHelper opens the database file under this name. Raising DATABASE_VERSION above the
     * stored value is what makes onUpgrade run.
     */
    private static final String DATABASE_NAME = "Almanac";
    private static final int DATABASE_VERSION = 1;
    /**
     * Lists user tables from sqlite_master, whose name column sits at index 1, which updDB reads.
     * android_metadata is excluded because Android adds it to the databases it opens.
     */
    private static final String GET_TABLENAMES = "SELECT * FROM SQLITE_MASTER WHERE type='table' AND name<>'android_metadata' ORDER BY name";

    /**
     * factory and errorHandler are passed through unchanged; null for either lets SQLiteOpenHelper
     * use its defaults.
     */
    public dBHandler(Context context, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet. All five tables are created in one pass
        // inside the transaction SQLiteOpenHelper opens around onCreate.
        db.execSQL(CREATE_SCHOLAR_TABLE);
        db.execSQL(CREATE_ALMANAC_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_REPORTCARD_TABLE);
        db.execSQL(CREATE_APPSETTING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version rise takes the same path. updDB works out what is missing by inspecting the
        // live schema rather than stepping through versions, so no per-version cases are needed.
        if (oldVersion < newVersion) {
            updDB(db);
        }
    }

    // Creates missing tables, then adds any missing columns to each table.
    public void updDB(SQLiteDatabase db) {
        String strSQL;
        boolean ft = false;
        Cursor c;
        // The table map drives the creation pass. Its keys are compared case-insensitively with
        // sqlite_master names, so a table stored as scholar counts as present.
        tn = new HashMap<>();
        tn.put(SCHOLAR, CREATE_SCHOLAR_TABLE);
        tn.put(ALMANAC, CREATE_ALMANAC_TABLE);
        tn.put(NOTIFICATION, CREATE_NOTIFICATION_TABLE);
        tn.put(REPORTCARD, CREATE_REPORTCARD_TABLE);
        tn.put(APPSETTING, CREATE_APPSETTING_TABLE);


        // Each column map lists one table's expected columns with the type text used in ALTER
        // TABLE. HashMap iteration order decides the order in which missing columns are appended,
        // so new columns may land in any order after the existing ones.
        scholar = new HashMap<>();
        scholar.put(SCHOLARID, "INTEGER");
        scholar.put(SRNO, "TEXT");
        scholar.put(SCHOLARNAME, "TEXT");
        scholar.put(SECTIONID, "INTEGER");
        scholar.put(SECTIONNAME, "TEXT");
        scholar.put(SCHOOLID, "INTEGER");
        scholar.put(SCHOOLNAME, "TEXT");
        scholar.put(MOBILE, "TEXT");
        scholar.put(RELATIONSHIP, "TEXT");
        scholar.put(ALLOWVIEWDATA, "TEXT");

        almanac = new HashMap<>();
        almanac.put(ALMANACID, "INETGER");
        almanac.put(SCHOOLID, "INETGER");
        almanac.put(SECTIONID, "INTEGER");
        almanac.put(SCHDATE, "TEXT");
        almanac.put(MATTER, "TEXT");
        almanac.put(LOCALLANG1, "TEXT");
        almanac.put(LOCALLANG2, "TEXT");

        notification = new HashMap<>();
        notification.put(NOTID, "INETGER");
        notification.put(SCHOOLID, "INETGER");
        notification.put(SECTIONID, "INTEGER");
        notification.put(NOTDATE, "TEXT");
        notification.put(TITLE, "TEXT");
        notification.put(MATTER, "TEXT");

        reportcard = new HashMap<>();
        reportcard.put(SNO, "INETGER");
        reportcard.put(SRNO, "TEXT");
        reportcard.put(SUBJECTNAME, "TEXT");
        reportcard.put(EXAMNAME, "TEXT");
        reportcard.put(T1, "TEXT");
        reportcard.put(T2, "TEXT");
        reportcard.put(T3, "TEXT");
        reportcard.put(T4, "TEXT");
        reportcard.put(T5, "TEXT");
        reportcard.put(TOTAL, "TEXT");

        tab_AppSet = new HashMap<>();
        tab_AppSet.put(AUTONO, "INETGER");
        tab_AppSet.put(TASKNAME, "TEXT");
        tab_AppSet.put(TASKVAL, "TEXT");

        // One cursor over all table names is rescanned from the start for each expected table. If
        // the query returns no rows at all, the whole creation pass is skipped.
        c = db.rawQuery(GET_TABLENAMES, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : tn.entrySet()) {
                String cn = entry.getKey();
                cn = cn.toLowerCase().trim();
                ft = false;
                // Resetting is needed because the previous table's scan left the cursor at a match
                // or past the end.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Index 1 is the name column of sqlite_master. Lowercasing both sides keeps
                    // the match case-insensitive.
                    String tableName = c.getString(1).toLowerCase().trim();
                    if ((cn.equals(tableName))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                // ft stays false only when the full scan found no name equal to the key, for
                // example key almanac against rows notification and scholar. In that case the
                // stored CREATE statement runs.
                if (ft != true) {
                    strSQL = entry.getValue();
                    strSQL = strSQL.trim();
                    db.execSQL(strSQL.trim());
                }
            }
        }
        c.close();

        strSQL = "PRAGMA table_info(" + SCHOLAR + ")";
        c = db.rawQuery(strSQL, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : scholar.entrySet()) {
                String cn = entry.getKey();
                cn = cn.trim();
                ft = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Unlike table names, column names are compared case-sensitively, so a column
                    // stored as srno does not match SRNo and an ADD COLUMN is attempted for it.
                    String colName = c.getString(1).trim();
                    if ((cn.equals(colName.trim()))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                if (ft != true) {
                    String dType = entry.getValue();
                    dType = dType.trim();
                    // Example: if Scholar lacks AllowViewData, this builds ALTER TABLE Scholar ADD
                    // COLUMN AllowViewData TEXT, and the new column is appended after all existing
                    // ones.
                    strSQL = "ALTER TABLE " + SCHOLAR + " ADD COLUMN " + cn.trim() + " " + dType.trim();
                    db.execSQL(strSQL);
                }
            }
        }
        c.close();


        // Same column check for Almanac, driven by the almanac map.
        strSQL = "PRAGMA table_info(" + ALMANAC + ")";
        c = db.rawQuery(strSQL, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : almanac.entrySet()) {
                String cn = entry.getKey();
                cn = cn.trim();
                ft = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String colName = c.getString(1).trim();
                    if ((cn.equals(colName.trim()))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                if (ft != true) {
                    String dType = entry.getValue();
                    dType = dType.trim();
                    strSQL = "ALTER TABLE " + ALMANAC + " ADD COLUMN " + cn.trim() + " " + dType.trim();
                    db.execSQL(strSQL);
                }
            }
        }
        c.close();

        // Same column check for Notification, driven by the notification map.
        strSQL = "PRAGMA table_info(" + NOTIFICATION + ")";
        c = db.rawQuery(strSQL, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : notification.entrySet()) {
                String cn = entry.getKey();
                cn = cn.trim();
                ft = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String colName = c.getString(1).trim();
                    if ((cn.equals(colName.trim()))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                if (ft != true) {
                    String dType = entry.getValue();
                    dType = dType.trim();
                    strSQL = "ALTER TABLE " + NOTIFICATION + " ADD COLUMN " + cn.trim() + " " + dType.trim();
                    db.execSQL(strSQL);
                }
            }
        }
        c.close();

        // Same column check for ReportCard, whose map holds its ten columns, including Test1 to
        // Test5.
        strSQL = "PRAGMA table_info(" + REPORTCARD + ")";
        c = db.rawQuery(strSQL, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : reportcard.entrySet()) {
                String cn = entry.getKey();
                cn = cn.trim();
                ft = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String colName = c.getString(1).trim();
                    if ((cn.equals(colName.trim()))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                if (ft != true) {
                    String dType = entry.getValue();
                    dType = dType.trim();
                    strSQL = "ALTER TABLE " + REPORTCARD + " ADD COLUMN " + cn.trim() + " " + dType.trim();
                    db.execSQL(strSQL);
                }
            }
        }
        c.close();


        // AppSetting is checked last, against the three columns AutoNo, TaskName and TaskVal.
        strSQL = "PRAGMA table_info(" + APPSETTING + ")";
        c = db.rawQuery(strSQL, null);
        if (c.getCount() > 0) {
            for (Map.Entry<String, String> entry : tab_AppSet.entrySet()) {
                String cn = entry.getKey();
                cn = cn.trim();
                ft = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String colName = c.getString(1).trim();
                    if ((cn.equals(colName.trim()))) {
                        ft = true;
                        break;
                    }
                    c.moveToNext();
                }
                if (ft != true) {
                    String dType = entry.getValue();
                    dType = dType.trim();
                    strSQL = "ALTER TABLE " + APPSETTING + " ADD COLUMN " + cn.trim() + " " + dType.trim();
                    db.execSQL(strSQL);
                }
            }
        }
        // updDB opens no transaction of its own. When it is called outside onUpgrade, each CREATE
        // or ALTER commits on its own.
        c.close();
    }
}
