/*
 * Runs SQLHandler against a SqlServerStandIn loaded with almanac-data.sql, which each test gets
 * fresh on a free port. The port reaches SQLHandler through the almanac.server system property,
 * and every SQLHandler here is built after that property names the current server. Tests cover
 * bound query parameters, the Scholar and ScholarsInfo rows written by sendReqtoServer, that a
 * failed ScholarsInfo insert leaves no Scholar row, AutoID numbering on an empty database,
 * allowViewData, and behavior when nothing listens on the port.
 */
package com.zalbetia.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import sqlserver.SqlServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SQLHandlerTest {
    private SqlServerStandIn server;
    private SQLHandler sqlHandler;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so runs never collide on a fixed one; the schema
        // loads first, then the given data file.
        server = SqlServerStandIn.start(0, "src/test/resources/almanac-data.sql");
        System.setProperty("almanac.server", "127.0.0.1:" + server.getPort());
        sqlHandler = new SQLHandler();
    }

    @After
    public void stopServer() {
        // Closing shuts down the in-memory H2 database, so no rows carry over to the next test.
        server.close();
    }

    @Test
    public void queriesBindTheirValues() throws Exception {
        // Without trailing arguments the SQL runs as written; with them, each value binds to the
        // matching ?, as the next query shows with an int and a string.
        assertEquals(Arrays.asList("MP"), sqlHandler.getDataList("Select DISTINCT(State) from Almanac.dbo.Comp"));
        assertEquals(Arrays.asList("V-A", "VI-B"), sqlHandler.getDataList(
                "Select SectionTitle from Almanac.dbo.Sections where SchoolID=? and SectionTitle<>? order by SectionId", 1, "VII-C"));
        // getIDs yields a single value as a String, here the SectionId of VI-B.
        assertEquals("11", sqlHandler.getIDs("Select SectionId from Almanac.dbo.Sections where SectionTitle=?", "VI-B"));

        ArrayList<HashMap<String, String>> rows = sqlHandler.getAlmanacList("Select AlmanacID, SchoolID, SchDate, Matter, LocalLang1, SectionID " +
                "from Almanac.dbo.Almanac where SectionID=? order by AlmanacID", 10);
        assertEquals(2, rows.size());
        assertEquals("Sports day", rows.get(0).get("Matter"));
        // LocalLang1 comes back as an empty string in the first row, not as null.
        assertEquals("", rows.get(0).get("LocalLang1"));
        assertEquals("10", rows.get(1).get("SectionID"));
    }

    @Test
    public void sendReqtoServerWritesScholarAndInfo() throws Exception {
        sqlHandler.sendReqtoServer(request("201", "Mother"));
        sqlHandler.sendReqtoServer(request("202", "Guardian"));

        // With Relationship Mother, the name sent under FatherName lands in MotherName,
        // upper-cased, and FatherName stays empty; with Guardian it goes to FatherName.
        assertEquals("", sqlHandler.getIDs("Select FatherName from Almanac.dbo.Scholar where ScholarID=201"));
        assertEquals("SITA", sqlHandler.getIDs("Select MotherName from Almanac.dbo.Scholar where ScholarID=201"));
        assertEquals("SITA", sqlHandler.getIDs("Select FatherName from Almanac.dbo.Scholar where ScholarID=202"));
        assertEquals("KIRAN", sqlHandler.getIDs("Select ScholarName from Almanac.dbo.Scholar where ScholarID=202"));
        // Both requests share the phone number, so both ScholarsInfo rows match, in AutoID order;
        // the lower-case n sent for AllowViewData is stored as N.
        assertEquals(Arrays.asList("4", "5"), sqlHandler.getDataList("Select AutoID from Almanac.dbo.ScholarsInfo where Mob=? order by AutoID", "9111111111"));
        assertEquals("N", sqlHandler.getIDs("Select AllowViewData from Almanac.dbo.ScholarsInfo where ScholarID=202"));
    }

    @Test
    public void failedInfoRowLeavesNoScholarRow() throws Exception {
        ArrayList<HashMap<String, String>> request = request("203", "Father");
        // This Mob value makes the ScholarsInfo insert fail; the unchanged Scholar ID list below
        // shows the Scholar insert does not persist either.
        request.get(0).put("Mob", "0141-2345678, 9111111111");
        assertThrows(SQLException.class, () -> sqlHandler.sendReqtoServer(request));
        assertEquals(Arrays.asList("101", "102", "103"), sqlHandler.getDataList("Select ScholarID from Almanac.dbo.Scholar order by ScholarID"));
    }

    @Test
    public void firstRequestOnAnEmptyServerGetsAutoIdOne() throws Exception {
        // The field is reassigned so the @After method closes the new server; started without data
        // files, it holds only the schema.
        server.close();
        server = SqlServerStandIn.start(0);
        System.setProperty("almanac.server", "127.0.0.1:" + server.getPort());
        new SQLHandler().sendReqtoServer(request("1", "Father"));
        assertEquals("1", new SQLHandler().getIDs("Select AutoID from Almanac.dbo.ScholarsInfo"));
    }

    @Test
    public void allowViewDataFollowsTheServer() throws Exception {
        assertTrue(sqlHandler.allowViewData("102"));
        assertFalse(sqlHandler.allowViewData("103"));
    }

    @Test
    public void noServerGivesEmptyListsAndRefusesRequests() throws Exception {
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("almanac.server", "127.0.0.1:" + socket.getLocalPort());
        }
        assertTrue(new SQLHandler().getDataList("Select DISTINCT(State) from Almanac.dbo.Comp").isEmpty());
        assertThrows(SQLException.class, () -> new SQLHandler().sendReqtoServer(request("203", "Father")));
    }

    /**
     * Builds a one-map request in a mutable list so a test can change a field, as the Mob override
     * does; mixed-case and lower-case values let tests see upper-casing.
     */
    private static ArrayList<HashMap<String, String>> request(String scholarID, String relationship) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ScholarID", scholarID);
        map.put("ScholarName", "kiran");
        map.put("SRNo", "sr9");
        map.put("SectionID", "10");
        map.put("SchoolID", "1");
        map.put("Gender", "F");
        map.put("RollNo", "9");
        map.put("Relationship", relationship);
        map.put("FatherName", "sita");
        map.put("Mob", "9111111111");
        map.put("AllowViewData", "n");
        return new ArrayList<>(Arrays.asList(map));
    }
}
