/*
 * Wraps the dBHandler database for reading and writing scholar and almanac rows. A caller
 * constructs it with a Context, calls open to get a writable database, uses the query and insert
 * methods, and then calls close. Every other method uses the database field, so open must run
 * first. Scholar rows read by isDataPresent are copied into InfoData as a list of string maps, and
 * setAVD refreshes that copy after its update. Several methods run SQL text supplied by the caller
 * and map result columns by position.
 */
package com.zalbetia.almanac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalbetia.register.util.InfoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class dbManager {
    private dBHandler handler;
    private SQLiteDatabase database;
    private Context context;


    public dbManager(Context c) {
        context = c;
    }

    /**
     * Each call makes a new helper. getWritableDatabase creates or upgrades the database on first
     * use, which runs dBHandler.onCreate or onUpgrade. Returning this lets a caller chain new
     * dbManager(ctx).open().
     */
    public dbManager open() throws SQLException {
        handler = new dBHandler(context, null, null);
        database = handler.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database it opened. Calling close before open throws
     * NullPointerException, because handler is still null.
     */
    public void close() {
        handler.close();
    }

    /**
     * Reads all Scholar rows by position in CREATE_SCHOLAR_TABLE order, index 0 ScholarID through
     * index 9 AllowViewData. The rows are published to InfoData only when at least one exists;
     * with an empty table, InfoData is left untouched and the result is false.
     */
    public boolean isDataPresent() {
        boolean ft;
        HashMap<String, String> scholarList_map;
        ArrayList<HashMap<String, String>> scholarList = new ArrayList<>();
        // A null column list selects every column, so columns appended later by updDB come after
        // index 9 and are not read.
        Cursor c = database.query(dBHandler.SCHOLAR, null, null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    scholarList_map = new HashMap<>();
                    scholarList_map.put("ScholarID", c.getString(0).trim());
                    scholarList_map.put("SRNo", c.getString(1).trim());
                    scholarList_map.put("ScholarName", c.getString(2).trim());
                    scholarList_map.put("SectionID", c.getString(3).trim());
                    scholarList_map.put("SectionName", c.getString(4).trim());
                    scholarList_map.put("SchoolID", c.getString(5).trim());
                    scholarList_map.put("SchoolName", c.getString(6).trim());
                    scholarList_map.put("Mob", c.getString(7).trim());
                    scholarList_map.put("Relationship", c.getString(8).trim());
                    scholarList_map.put("AllowViewData", c.getString(9).trim());
                    scholarList.add(scholarList_map);
                }
                c.close();
                InfoData.setScholarList(scholarList);
                ft = true;
            } else {
                c.close();
                ft = false;
            }
        } else {
            ft = false;
        }
        return ft;
    }

    /**
     * Inserts one Scholar row per map. Each map must hold all ten keys, and SectionID and SchoolID
     * must parse as integers; otherwise the call throws, and only the rows inserted before that
     * point remain.
     */
    public boolean importFromServer(ArrayList<HashMap<String, String>> s_list) {
        boolean ft;
        int i, rows_affected = 0;
        if (s_list != null) {
            if (s_list.size() > 0) {
                for (i = 0; i < s_list.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put(dBHandler.SCHOLARID, s_list.get(i).get("ScholarID").toString());
                    cv.put(dBHandler.SRNO, s_list.get(i).get("SRNo").toString());
                    cv.put(dBHandler.SCHOLARNAME, s_list.get(i).get("ScholarName").toString());
                    cv.put(dBHandler.SECTIONID, Integer.parseInt(s_list.get(i).get("SectionID").toString()));
                    cv.put(dBHandler.SECTIONNAME, s_list.get(i).get("SectionName").toString());
                    cv.put(dBHandler.SCHOOLID, Integer.parseInt(s_list.get(i).get("SchoolID").toString()));
                    cv.put(dBHandler.SCHOOLNAME, s_list.get(i).get("SchoolName").toString());
                    cv.put(dBHandler.MOBILE, s_list.get(i).get("Mob").toString());
                    cv.put(dBHandler.RELATIONSHIP, s_list.get(i).get("Relationship").toString());
                    cv.put(dBHandler.ALLOWVIEWDATA, s_list.get(i).get("AllowViewData").toString());
                    // insert returns the new row ID, or -1 on failure, and these IDs are summed.
                    // Rows given IDs 4 and 5 sum to 9 and give true; a single failed insert gives
                    // -1 and false.
                    long id = database.insert(dBHandler.SCHOLAR, null, cv);
                    rows_affected += (int) id;
                }
            }
        }
        if (rows_affected > 0) {
            ft = true;
        } else {
            ft = false;
        }
        return ft;
    }

    /**
     * Both values must match. String.valueOf turns a null argument into the text null, so a null
     * argument matches only rows holding that literal.
     */
    public void delRow(String mob, String SchName) {
        database.delete(dBHandler.SCHOLAR, "Mob=? and ScholarName=?",
                new String[]{String.valueOf(mob), String.valueOf(SchName)});
    }

    /**
     * Inserts Almanac rows, reparsing and reformatting SchDate as yyyy-MM-dd. Any parse or number
     * failure is caught, which ends the loop. The rows already inserted are kept, and the result
     * still comes from their summed row IDs.
     */
    public boolean saveAlmanac(ArrayList<HashMap<String, String>> almanacList) {
        boolean ft;
        Date dt = null;
        int i, rows_affected = 0;
        String dt2 = null;
        SimpleDateFormat srcFdt = new SimpleDateFormat("yyyy-MM-dd");
        if (almanacList != null) {
            if (almanacList.size() > 0) {
                try {
                    for (i = 0; i < almanacList.size(); i++) {
                        ContentValues cv = new ContentValues();
                        cv.put(dBHandler.ALMANACID, Integer.parseInt(almanacList.get(i).get("AlmanacID").toString()));
                        cv.put(dBHandler.SCHOOLID, Integer.parseInt(almanacList.get(i).get("SchoolID").toString()));
                        // Parsing and then formatting rewrites the date in the pattern's form,
                        // padding a single-digit month or day to two digits and dropping any text
                        // after the date.
                        dt = srcFdt.parse(almanacList.get(i).get("SchDate").toString());
                        dt2 = srcFdt.format(dt);
                        dt2 = dt2.trim();
                        cv.put(dBHandler.SCHDATE, dt2);
                        cv.put(dBHandler.MATTER, almanacList.get(i).get("Matter").toString());
                        cv.put(dBHandler.LOCALLANG1, almanacList.get(i).get("LocalLang1").toString());
                        cv.put(dBHandler.SECTIONID, Integer.parseInt(almanacList.get(i).get("SectionID").toString()));
                        long id = database.insert(dBHandler.ALMANAC, null, cv);
                        rows_affected += (int) id;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (rows_affected > 0) {
            ft = true;
        } else {
            ft = false;
        }
        return ft;
    }

    /**
     * Runs the caller's query and expects each row to carry a section ID in column 0 and a maximum
     * almanac ID in column 1, both as integer text. A row of 3 and 17 becomes SectionID=3,
     * MaxAlmanacID=17. A NULL or non-numeric value makes parseInt throw.
     */
    public ArrayList<HashMap<String, Integer>> getMaxAlmanacId(String sql) {
        ArrayList<HashMap<String, Integer>> MaxList = new ArrayList<>();
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int sctn = Integer.parseInt(c.getString(0));
                    int max_id = Integer.parseInt(c.getString(1));
                    HashMap<String, Integer> mp = new HashMap<>();
                    mp.put("SectionID", sctn);
                    mp.put("MaxAlmanacID", max_id);
                    MaxList.add(mp);
                }
            }
            c.close();
        }
        return MaxList;
    }

    /**
     * Maps the first nine result columns of the caller's query to fixed keys by position. The
     * SELECT must therefore list ScholarName, SectionName, SchoolName, AlmanacID, SchoolID,
     * SectionID, SchDate, Matter and LocalLang1 in that order. Values are kept as returned,
     * including null.
     */
    public ArrayList<HashMap<String, String>> getAlmanacList(String sql) {
        ArrayList<HashMap<String, String>> lst_almanac = new ArrayList<>();
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    HashMap<String, String> mp = new HashMap<>();
                    mp.put("ScholarName", c.getString(0));
                    mp.put("SectionName", c.getString(1));
                    mp.put("SchoolName", c.getString(2));
                    mp.put("AlmanacID", c.getString(3));
                    mp.put("SchoolID", c.getString(4));
                    mp.put("SectionID", c.getString(5));
                    mp.put("SchDate", c.getString(6));
                    mp.put("Matter", c.getString(7));
                    mp.put("LocalLang1", c.getString(8));
                    lst_almanac.add(mp);
                }
            }
            c.close();
        }
        return lst_almanac;
    }

    /**
     * Returns true when the caller's query yields at least one row; either way, the cursor is
     * closed before returning.
     */
    public Boolean chkDuplicacy(String s) {
        Cursor c = database.rawQuery(s, null);
        Boolean ft;
        ft = c != null && c.getCount() > 0;
        if (c != null) c.close();
        return ft;
    }

    /**
     * Marks the scholar with the given ID as allowed to view data, then rereads Scholar so
     * InfoData reflects the change. The ID is trimmed and parsed into the WHERE clause, so " 42"
     * gives ScholarID=42. A non-numeric value throws before the update runs, and the exception is
     * only printed.
     */
    public void setAVD(String str) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ScholarID", str);
            cv.put("AllowViewData", "Y");
            String cn = "ScholarID=" + Integer.parseInt(str.trim());
            database.update(dBHandler.SCHOLAR, cv, cn, null);
            isDataPresent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
