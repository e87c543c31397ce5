/*
 * Robolectric checks of the local SQLite layer. The first test breaks the schema by hand and
 * expects dBHandler.onUpgrade to recreate the dropped table and add the missing columns. The
 * second loads two scholars with MainActivityTest's builders and expects delRow to remove only the
 * row matching both phone and name.
 */
package com.zalbetia.almanac;

import static com.zalbetia.almanac.MainActivityTest.list;
import static com.zalbetia.almanac.MainActivityTest.scholar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void upgradeAddsMissingTablesAndColumns() {
        dBHandler handler = new dBHandler(RuntimeEnvironment.getApplication(), null, null);
        SQLiteDatabase db = handler.getWritableDatabase();
        // Dropping ReportCard and reducing Almanac to a single column gives the upgrade from 1 to
        // 2 an older layout to repair.
        db.execSQL("DROP TABLE ReportCard");
        db.execSQL("DROP TABLE Almanac");
        db.execSQL("CREATE TABLE Almanac(AlmanacID INTEGER)");

        handler.onUpgrade(db, 1, 2);

        assertTrue(columns(db, "ReportCard").containsAll(Arrays.asList("SNo", "Total")));
        assertTrue(columns(db, "Almanac").containsAll(Arrays.asList("SectionID", "SchDate", "LocalLang2")));
        handler.close();
    }

    @Test
    public void delRowRemovesOnlyTheMatchingScholar() {
        dbManager manager = new dbManager(RuntimeEnvironment.getApplication()).open();
        // Both scholars share one phone number, so only the name passed to delRow tells them
        // apart.
        manager.importFromServer(list(scholar("101", "10", "Y"), scholar("102", "11", "N")));
        String asha = "Select * from Scholar where Mob='9000000001' and ScholarName='ASHA'";
        assertTrue(manager.chkDuplicacy(asha));

        manager.delRow("9000000001", "ASHA");

        assertFalse(manager.chkDuplicacy(asha));
        assertTrue(manager.chkDuplicacy("Select * from Scholar where ScholarID=102"));
        manager.close();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }
}
