/*
 * Robolectric tests of MainActivity's launch flow. They cover the EXIT extra, the hand-off to
 * registration on an empty database, the month view's days, event cards and month paging, and the
 * sync against a local server loaded from a SQL script. AsyncTasks are held in a list instead of
 * running, so each test decides whether SyncAlmanac runs. startAndSync runs it and then drains the
 * main looper so onPostExecute refreshes the view. The static list and scholar builders are shared
 * with LocalDatabaseTest.
 */
package com.zalbetia.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalbetia.register.view.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import sqlserver.SqlServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the runnables the AsyncTask executor would have run, in the order they were submitted.
     */
    private final List<Runnable> backgroundTasks = new ArrayList<>();
    private final Calendar today = Calendar.getInstance();
    private SqlServerStandIn server;

    @Before
    public void holdBackgroundTasks() throws Exception {
        // Every AsyncTask goes into backgroundTasks, so SyncAlmanac stays queued unless a test
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // Binding port 0 picks a free port, and the socket closes at the end of the try.
        // almanac.server therefore names a port where nothing listens unless a test starts a
        // server there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("almanac.server", "127.0.0.1:" + socket.getLocalPort());
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void exitExtraFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXIT", true);
        // setup drives onCreate, where the EXIT branch calls finish.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void emptyDatabaseOpensRegistrationOnPhonePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity reads the intent MainActivity started before finishing.
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // Page 0 is the phone page, which holds the number field and the two buttons checked
        // below.
        assertEquals(0, ((ViewPager) register.findViewById(R.id.container)).getCurrentItem());
        assertNotNull(register.findViewById(R.id.etxtPhoneNo));
        assertNotNull(register.findViewById(R.id.btnNext));
        assertNotNull(register.findViewById(R.id.btnClose));
    }

    @Test
    public void monthViewShowsEveryDayWithItsEventsAndMovesByMonth() {
        Calendar nextMonth = monthFromNow(1);
        // Day 5 of next month, which the test later finds at adapter position 4.
        nextMonth.set(Calendar.DAY_OF_MONTH, 5);
        dbManager manager = new dbManager(RuntimeEnvironment.getApplication()).open();
        // Scholar 101 is named ASHA and already approved, which the card's name check below
        // expects.
        manager.importFromServer(list(scholar("101", "10", "Y")));
        manager.saveAlmanac(list(almanacRow("1", "10", today, "Sports day", ""), almanacRow("2", "10", nextMonth, "Exam", "Pariksha")));
        manager.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView days = activity.findViewById(R.id.rvMain);
        // One row per day of the current month, so 31 rows in a 31-day month.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), days.getAdapter().getItemCount());
        // Days are zero-based, so the 15th is at position 14.
        View day = bind(days, today.get(Calendar.DAY_OF_MONTH) - 1);
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(day, R.id.tvDays));
        assertEquals(new SimpleDateFormat("EEEE").format(today.getTime()), text(day, R.id.tvWeek));
        View card = bind(day.findViewById(R.id.rvEvent), 0);
        assertEquals("ASHA", text(card, R.id.tvSchName));
        assertEquals("Sports day", text(card, R.id.tvEvDesc));
        // Row 1 has an empty LocalLang1, so the local-language text is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.tvEvLocalLang).getVisibility());
        // Scrolling away and back makes the RecyclerView recycle and rebind rows. The next check
        // expects rebinding not to stack extra dividers on the inner list.
        days.scrollBy(0, 3000);
        days.scrollBy(0, -3000);
        assertEquals(1, ((RecyclerView) days.getChildAt(0).findViewById(R.id.rvEvent)).getItemDecorationCount());

        activity.findViewById(R.id.imgBtnNxt).performClick();
        // tvMonYear is compared against the "MMMM, yyyy" pattern that monthYear formats.
        assertEquals(monthYear(nextMonth), text(activity.getWindow().getDecorView(), R.id.tvMonYear));
        assertEquals(nextMonth.getActualMaximum(Calendar.DAY_OF_MONTH), days.getAdapter().getItemCount());
        card = bind(bind(days, 4).findViewById(R.id.rvEvent), 0);
        assertEquals("Pariksha", text(card, R.id.tvEvLocalLang));

        // Two steps back from next month land on the month before the current one.
        activity.findViewById(R.id.imgBtnPrev).performClick();
        activity.findViewById(R.id.imgBtnPrev).performClick();
        assertEquals(monthYear(monthFromNow(-1)), text(activity.getWindow().getDecorView(), R.id.tvMonYear));
    }

    @Test
    public void syncApprovesAndBringsNewRowsOfApprovedSectionsOnce() throws Exception {
        server = SqlServerStandIn.start(0, "src/test/resources/almanac-data.sql");
        // Points almanac.server at the started server instead of the closed port from
        // holdBackgroundTasks.
        System.setProperty("almanac.server", "127.0.0.1:" + server.getPort());
        dbManager manager = new dbManager(RuntimeEnvironment.getApplication()).open();
        // Scholar 101 is already approved, while 102 and 103 wait on the server's answer.
        manager.importFromServer(list(scholar("101", "10", "Y"), scholar("102", "11", "N"), scholar("103", "12", "N")));
        manager.saveAlmanac(list(almanacRow("1", "10", today, "Sports day", "")));
        manager.close();

        MainActivity activity = startAndSync();
        RecyclerView days = activity.findViewById(R.id.rvMain);
        RecyclerView events = bind(days, today.get(Calendar.DAY_OF_MONTH) - 1).findViewById(R.id.rvEvent);
        // After one sync, today shows three event cards where one row was stored before.
        assertEquals(3, events.getAdapter().getItemCount());

        // A second sync must add nothing. The AlmanacIDs stay 1, 2 and 4 without repeats because
        // each sync starts above the highest stored ID.
        startAndSync();
        assertEquals(Arrays.asList("1", "2", "4"), localColumn("Select AlmanacID from Almanac order by AlmanacID"));
        // In ScholarID order, 101 stays approved, 102 is now approved and 103 is still not.
        assertEquals(Arrays.asList("Y", "Y", "N"), localColumn("Select AllowViewData from Scholar order by ScholarID"));
    }

    private MainActivity startAndSync() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // remove(0) takes the SyncAlmanac queued by onCreate, and idling the main looper then
        // delivers its onPostExecute.
        backgroundTasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Calendar monthFromNow(int months) {
        Calendar calendar = (Calendar) today.clone();
        // Setting day 1 before adding months gives the first of the target month. From any day of
        // March, -1 gives February 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar;
    }

    private static String monthYear(Calendar calendar) {
        return new SimpleDateFormat("MMMM, yyyy").format(calendar.getTime());
    }

    /** Builds and binds the item view at a position, as the RecyclerView would when it shows it. */
    private static View bind(View recyclerView, int position) {
        RecyclerView.Adapter adapter = ((RecyclerView) recyclerView).getAdapter();
        // Creates a fresh holder on every call, so the returned view is not one of those on
        // screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) recyclerView, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> localColumn(String sql) {
        List<String> values = new ArrayList<>();
        // A new dBHandler opens the same local database the activity wrote to.
        dBHandler handler = new dBHandler(RuntimeEnvironment.getApplication(), null, null);
        Cursor c = handler.getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        handler.close();
        return values;
    }

    @SafeVarargs
    static ArrayList<HashMap<String, String>> list(HashMap<String, String>... maps) {
        // Copies into a new ArrayList, so callers get a list they can change, unlike the
        // fixed-size view from Arrays.asList.
        return new ArrayList<>(Arrays.asList(maps));
    }

    /**
     * Every scholar shares school 1 and one phone number, and only 101 is named ASHA. The delRow
     * test and the card test rely on that.
     */
    static HashMap<String, String> scholar(String scholarID, String sectionID, String allowViewData) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ScholarID", scholarID);
        map.put("SRNo", "SR" + scholarID);
        map.put("ScholarName", scholarID.equals("101") ? "ASHA" : "SCHOLAR " + scholarID);
        map.put("SectionID", sectionID);
        map.put("SectionName", "Section " + sectionID);
        map.put("SchoolID", "1");
        map.put("SchoolName", "Green School");
        map.put("Mob", "9000000001");
        map.put("Relationship", "Father");
        map.put("AllowViewData", allowViewData);
        return map;
    }

    private static HashMap<String, String> almanacRow(String almanacID, String sectionID, Calendar date, String matter, String localLang) {
        HashMap<String, String> map = new HashMap<>();
        map.put("AlmanacID", almanacID);
        map.put("SchoolID", "1");
        map.put("SectionID", sectionID);
        // SchDate text uses yyyy-MM-dd with zero padding, so day 5 is written as 05.
        map.put("SchDate", new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
        map.put("Matter", matter);
        map.put("LocalLang1", localLang);
        return map;
    }
}
