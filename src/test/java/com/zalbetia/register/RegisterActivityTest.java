/*
 * Drives the real RegisterActivity under Robolectric against a SqlServerStandIn loaded with
 * register-data.sql, with AsyncTask work run on the calling thread and results delivered once the
 * paused main looper is idled. The ViewPager's current item tracks the flow: 0 phone, 1 state, 2
 * city, 3 school, 4 the scholar form. Tests check the phone page's refusals, the import of a known
 * phone's scholars into the local dbManager database and InfoData, the Close button, the filtered
 * state, city and school lists, and the scholar request form. Helpers read list adapters, tap
 * rows, poll for filter results and read rows straight from the server over jTDS.
 */
package com.zalbetia.register;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbetia.almanac.dbManager;
import com.zalbetia.register.util.InfoData;
import com.zalbetia.register.util.SimpleListAdapter;
import com.zalbetia.register.view.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sqlserver.SqlServerStandIn;

/** Registration, run through the real RegisterActivity against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * No scholar is registered under this number: checking it moves to the state page rather than
     * opening MainActivity.
     */
    private static final String NEW_PHONE = "9999999999";

    private SqlServerStandIn server;
    private RegisterActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        server = SqlServerStandIn.start(0, "src/test/resources/register-data.sql");
        System.setProperty("almanac.server", "127.0.0.1:" + server.getPort());
        // AsyncTask background work then runs synchronously inside execute, so tests only need to
        // idle the main looper to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Its current item is the page being shown.
        pager = activity.findViewById(R.id.container);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void phonePageRefusesBlankAndReportsNoServer() throws Exception {
        // A blank number is refused with a toast before any server call.
        checkPhone("");
        assertEquals("Please enter Phone Number", ShadowToast.getTextOfLatestToast());

        // Points the activity at a port nothing listens on, after it was built against the live
        // server, so the next check fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("almanac.server", "127.0.0.1:" + socket.getLocalPort());
        }
        View loader = activity.findViewById(R.id.Loader);
        type(R.id.etxtPhoneNo, NEW_PHONE);
        activity.findViewById(R.id.btnNext).performClick();
        // The loader shows from the click until the check's result is delivered on the main
        // looper.
        assertEquals(View.VISIBLE, loader.getVisibility());
        // idleFor advances the paused clock by 2 seconds, running delayed main-looper work as well
        // as what is already queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, loader.getVisibility());
        assertEquals("Check Your Internet Access!", ShadowToast.getTextOfLatestToast());
        // A failed check leaves the pager on the phone page.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void knownPhoneImportsItsScholarsAndOpensMain() {
        // 9000000001 is registered, so the check skips the selection pages and starts
        // MainActivity.
        checkPhone("9000000001");

        assertEquals("com.zalbetia.almanac.MainActivity", nextStarted().getComponent().getClassName());
        // Opening dbManager on the activity reads the local database the import filled.
        dbManager local = new dbManager(activity).open();
        assertTrue(local.isDataPresent());
        local.close();
        // InfoData holds the imported scholar with section and school names alongside the
        // scholar's own fields.
        assertEquals(1, InfoData.getScholarList().size());
        assertEquals("RAVI KUMAR", InfoData.getScholarList().get(0).get("ScholarName"));
        assertEquals("II-B", InfoData.getScholarList().get(0).get("SectionName"));
        assertEquals("Green Valley School", InfoData.getScholarList().get(0).get("SchoolName"));
        assertEquals("Y", InfoData.getScholarList().get(0).get("AllowViewData"));
    }

    @Test
    public void closeOpensMainWithExit() {
        activity.findViewById(R.id.btnClose).performClick();

        Intent intent = nextStarted();
        assertEquals("com.zalbetia.almanac.MainActivity", intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("EXIT", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statesCitiesAndSchoolsListFilterAndMoveOn() {
        checkPhone(NEW_PHONE);
        assertEquals(1, pager.getCurrentItem());
        // The state page heading echoes the checked number.
        assertEquals("Phone: " + NEW_PHONE, text(R.id.txtStateHead));
        // Lists are compared sorted, since these tests fix their contents, not their order.
        assertEquals(Arrays.asList("Gujarat", "Rajasthan"), sorted(R.id.rvState));
        // Searches match regardless of case: RAJ, jai and hill each leave one row.
        type(R.id.etxtSearchState, "RAJ");
        // The adapter filters off the main thread, so the list is polled until it shows only the
        // match.
        waitFor(() -> items(R.id.rvState).equals(Collections.singletonList("Rajasthan")));
        // Tapping a row stores the choice in InfoData and moves the pager one page on.
        tap(R.id.rvState, "Rajasthan");

        assertEquals("Rajasthan", InfoData.getStrSt());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("State: Rajasthan", text(R.id.txtCitySubHead));
        assertEquals(Arrays.asList("Jaipur", "Udaipur"), sorted(R.id.rvCity));
        type(R.id.etxtSearchCity, "jai");
        waitFor(() -> items(R.id.rvCity).equals(Collections.singletonList("Jaipur")));
        tap(R.id.rvCity, "Jaipur");

        assertEquals("Jaipur", InfoData.getStrCt());
        assertEquals(3, pager.getCurrentItem());
        // The school page heading joins both choices, separated by three spaces.
        assertEquals("State: Rajasthan   City: Jaipur", text(R.id.txtSchoolSubHead));
        assertEquals(Arrays.asList("Green Valley School", "Hill Top School"), sorted(R.id.rvSchool));
        type(R.id.etxtSearchSchool, "hill");
        waitFor(() -> items(R.id.rvSchool).equals(Collections.singletonList("Hill Top School")));
        tap(R.id.rvSchool, "Hill Top School");

        assertEquals("Hill Top School", InfoData.getStrSchool());
        assertEquals(4, pager.getCurrentItem());
        // Hill Top School lists a single section, I-A.
        assertEquals(Collections.singletonList("I-A"), items(R.id.rvSection));
    }

    @Test
    public void scholarRequestRefusesBlanksThenWritesRowsAndOffersAnother() throws Exception {
        checkPhone(NEW_PHONE);
        tap(R.id.rvState, "Rajasthan");
        tap(R.id.rvCity, "Jaipur");
        tap(R.id.rvSchool, "Green Valley School");
        // Green Valley School has two sections; II-B is picked below.
        assertEquals(Arrays.asList("I-A", "II-B"), sorted(R.id.rvSection));

        type(R.id.etxtScholarName, "Kiran Rao");
        type(R.id.etxtRollNo, "12");
        type(R.id.etxtGuardianName, "Sita Rao");
        // Everything but SR No is filled, so the first send stops at that field.
        tap(R.id.rvSection, "II-B");
        activity.findViewById(R.id.btnSend).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Please enter SR No", ShadowToast.getTextOfLatestToast());
        // Scholar still holds 2 rows after the refusal, so nothing reached the server.
        assertEquals(2, count("Select COUNT(*) from Almanac.dbo.Scholar"));

        // With SR No filled and both spinners moved to position 1 the form is complete; position 1
        // gives Female and Mother, as the stored rows show.
        type(R.id.etxtSRNo, "sr12");
        ((Spinner) activity.findViewById(R.id.spGender)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spRelationship)).setSelection(1);
        activity.findViewById(R.id.btnSend).performClick();
        shadowOf(getMainLooper()).idle();

        // The new scholar gets ScholarID 8; names and SR No are upper-cased, II-B maps to
        // SectionId 11, and since the relationship is Mother the guardian's name fills MotherName
        // while FatherName stays empty.
        assertEquals(Arrays.asList("KIRAN RAO", "SR12", "11", "1", "Female", "12", "", "SITA RAO"),
                row("Select ScholarName, SRNo, SectionId, SchoolID, Gender, RollNo, FatherName, MotherName " +
                        "from Almanac.dbo.Scholar where ScholarID=8"));
        assertEquals(Arrays.asList("1", NEW_PHONE, "Mother", "N"),
                row("Select SchoolID, Mob, Relationship, AllowViewData from Almanac.dbo.ScholarsInfo where ScholarID=8"));

        // After a successful send, a dialog offers to register another scholar.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnAnotherScholar).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Another scholar returns to the state page with the phone kept, the heading and state
        // list refilled, and the activity still open.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(NEW_PHONE, text(R.id.etxtPhoneNo));
        assertEquals("Phone: " + NEW_PHONE, text(R.id.txtStateHead));
        assertEquals(Arrays.asList("Gujarat", "Rajasthan"), sorted(R.id.rvState));
        assertFalse(activity.isFinishing());
    }

    /**
     * Types the number, taps Next and runs two seconds of main-looper work so the check's result
     * and any page change are applied.
     */
    private void checkPhone(String phone) {
        type(R.id.etxtPhoneNo, phone);
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads every item the list's adapter currently holds, in adapter order, which after filtering
     * is what the list shows.
     */
    private List<String> items(int id) {
        SimpleListAdapter adapter = (SimpleListAdapter) ((RecyclerView) activity.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private List<String> sorted(int id) {
        List<String> items = items(id);
        Collections.sort(items);
        return items;
    }

    /** Clicks the list row that shows the text, as a user taps it. */
    private void tap(int id, String item) {
        RecyclerView list = activity.findViewById(id);
        // The item must be in the list; otherwise indexOf gives -1, no view holder is found and
        // the click fails.
        int position = items(id).indexOf(item);
        // Scrolling and idling lay the row out first, since findViewHolderForAdapterPosition only
        // returns rows that are bound.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The filter works on its own thread and publishes on the main one. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of idling plus a 10 ms sleep give the filter about 5 seconds; the
        // condition is checked once more before failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) fail("condition not met");
    }

    /**
     * Queries the server directly over jTDS, bypassing the app, and returns the first row's
     * columns as strings, or an empty list when no row matches.
     */
    private List<String> row(String sql) throws Exception {
        // Loading the jTDS class registers its driver so DriverManager accepts the jdbc:jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        try (Connection con = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + server.getPort()
                + ";databaseName=Almanac;user=test;password=test;");
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            List<String> row = new ArrayList<>();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
            }
            return row;
        }
    }

    private int count(String sql) throws Exception {
        // Takes the first column of the first row, so the SQL must return a number there.
        return Integer.parseInt(row(sql).get(0));
    }
}
