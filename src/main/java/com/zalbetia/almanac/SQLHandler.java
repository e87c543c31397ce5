/*
 * Reads and writes a SQL Server database through the jTDS JDBC driver for scholar and almanac
 * data. Each public method opens a fresh connection through openConnection, binds positional
 * parameters with bind where it takes them, and reads or writes rows. On the normal path it then
 * closes that connection, so no connection is held between calls. If no connection can be opened,
 * the read methods return an empty list, an empty string or false. sendReqtoServer inserts a
 * Scholar row and a linked ScholarsInfo row, numbering the info row one past the highest stored
 * AutoID.
 */
package com.zalbetia.almanac;

import android.os.Build;
import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLHandler {
    private String user = "YOUR_DB_USER";
    /**
     * The host and port come from the system property almanac.server when it is set, otherwise
     * from the default. The value is pasted verbatim into the connection URL.
     */
    private String server = System.getProperty("almanac.server", "203.0.113.10:1433");
    private String database = "Almanac";
    private String password = "YOUR_DB_PASSWORD";

    /**
     * Builds a jTDS URL from the four fields and returns a new connection. It returns null if the
     * driver class is missing or connecting fails, because errors are only printed, so every
     * caller must check for null. The thread policy is set to permitAll first, which lets the
     * network connect run on whichever thread calls this.
     */
    private Connection openConnection() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection connection = null;
        String ConnectionURL;
        try {
            // Loading the driver class registers it with DriverManager, so getConnection below can
            // resolve a jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            ConnectionURL = "jdbc:jtds:sqlserver://" + server + ";databaseName=" + database + ";user=" + user + ";password=" + password + ";";
            connection = DriverManager.getConnection(ConnectionURL);
        } catch (SQLException se) {
            se.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * Sets each value at the 1-based JDBC index matching its position, so the first extra argument
     * fills the first ? in the query. It returns the same statement, so callers can chain straight
     * into executeQuery. With no params the statement is returned untouched.
     */
    private static PreparedStatement bind(PreparedStatement stmt, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    /**
     * Runs the query and collects the trimmed first column of each row. Values that are empty
     * after trimming are dropped, so rows " A ", "" and "B" yield [A, B].
     */
    public List<String> getDataList(String query, Object... params) throws SQLException {
        List<String> list = new ArrayList<>();
        Connection con = openConnection();
        if (con != null) {
            ResultSet rs = bind(con.prepareStatement(query), params).executeQuery();
            String str = "";
            while (rs.next()) {
                str = rs.getString(1).trim();
                if (!str.isEmpty()) {
                    list.add(str);
                }
            }
            rs.close();
            con.close();
        }
        return list;
    }

    /**
     * Returns the trimmed first column of the last row read, because each row overwrites id. A SQL
     * NULL, or no rows at all, gives "". For an aggregate such as MAX over an empty table the
     * single row is NULL, so the caller sees "".
     */
    public String getIDs(String query, Object... params) throws SQLException {
        String id = "";
        Connection con = openConnection();
        if (con != null) {
            ResultSet rs = bind(con.prepareStatement(query), params).executeQuery();
            while (rs.next()) {
                id = rs.getObject(1) != null ? rs.getString(1).trim() : "";
            }
            rs.close();
            con.close();
        }
        return id;
    }
    /**
     * Inserts one Scholar row and one ScholarsInfo row from the first map in arrayList and ignores
     * any later maps. Numeric fields go through Integer.parseInt, so a missing key or non-numeric
     * text throws partway through the call. It returns true whenever it finishes without throwing.
     */
    public boolean sendReqtoServer(ArrayList<HashMap<String, String>> arrayList) throws SQLException {
        String query = "Insert into Almanac.dbo.Scholar (ScholarID, ScholarName, SRNo, SectionId, SchoolID, Gender, RollNo, FatherName, MotherName) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String query_2 = "Insert into Almanac.dbo.ScholarsInfo (AutoID, ScholarID, SchoolID, Mob, Relationship, AllowViewData) " +
                "VALUES (?, ?, ?, ?, ?, ?)";
        String fatherName = "";
        String motherName = "";
        int autoID = 0;
        String maxAutoID = "";
        // From KITKAT on, try-with-resources closes the connection and statements, and both
        // inserts share one transaction. Older versions take the else branch, where each insert
        // autocommits on its own and statements are closed by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try (Connection con = openConnection()) {
                // A null connection throws here. The older-version branch instead skips both
                // inserts and still returns true.
                if (con == null) throw new SQLException("Check Your Internet Access!");
                // Both rows go in one transaction, so a failed second insert leaves no Scholar row.
                con.setAutoCommit(false);
                try (PreparedStatement preparedStatement = con.prepareStatement(query)) {
                    preparedStatement.setInt(1, Integer.parseInt(arrayList.get(0).get("ScholarID").trim()));
                    preparedStatement.setString(2, arrayList.get(0).get("ScholarName").toUpperCase().trim());
                    preparedStatement.setString(3, arrayList.get(0).get("SRNo").toUpperCase().trim());
                    preparedStatement.setInt(4, Integer.parseInt(arrayList.get(0).get("SectionID").trim()));
                    preparedStatement.setInt(5, Integer.parseInt(arrayList.get(0).get("SchoolID").trim()));
                    preparedStatement.setString(6, arrayList.get(0).get("Gender").trim());
                    preparedStatement.setInt(7, Integer.parseInt(arrayList.get(0).get("RollNo").trim()));
                    // The single FatherName value is routed by relationship, compared
                    // case-insensitively. For "mother" it fills MotherName, and for "father",
                    // "self" or "guardian" it fills FatherName. Any other relationship leaves both
                    // name columns as empty strings.
                    String relationship = arrayList.get(0).get("Relationship").trim();
                    if (relationship.toLowerCase().trim().equals("mother")) {
                        motherName = arrayList.get(0).get("FatherName").trim();
                    } else if (relationship.toLowerCase().trim().equals("father") ||
                            relationship.toLowerCase().trim().equals("self") ||
                            relationship.toLowerCase().trim().equals("guardian")) {
                        fatherName = arrayList.get(0).get("FatherName").trim();
                    }
                    preparedStatement.setString(8, fatherName.toUpperCase().trim());
                    preparedStatement.setString(9, motherName.toUpperCase().trim());
                    preparedStatement.executeUpdate();
                }
                // Retrieve AutoID and Increment by 1;
                maxAutoID = getIDs("Select MAX(AutoID) from Almanac.dbo.ScholarsInfo");
                if (maxAutoID.equals("")) {
                    autoID = 1;
                } else {
                    autoID = Integer.parseInt(maxAutoID)+1;
                }
                try (PreparedStatement preparedStatement2 = con.prepareStatement(query_2)){
                    preparedStatement2.setInt(1, autoID);
                    preparedStatement2.setInt(2, Integer.parseInt(arrayList.get(0).get("ScholarID").trim()));
                    preparedStatement2.setInt(3, Integer.parseInt(arrayList.get(0).get("SchoolID").trim()));
                    preparedStatement2.setString(4, arrayList.get(0).get("Mob").trim());
                    preparedStatement2.setString(5, arrayList.get(0).get("Relationship").trim());
                    preparedStatement2.setString(6, arrayList.get(0).get("AllowViewData").toUpperCase().trim());
                    preparedStatement2.executeUpdate();
                }
                con.commit();
            }
        } else {
            // If no connection opens here, nothing is inserted and the method still returns true.
            Connection con = openConnection();
            if (con != null) {
                PreparedStatement preparedStatement = con.prepareStatement(query);
                preparedStatement.setInt(1, Integer.parseInt(arrayList.get(0).get("ScholarID").trim()));
                preparedStatement.setString(2, arrayList.get(0).get("ScholarName").toUpperCase().trim());
                preparedStatement.setString(3, arrayList.get(0).get("SRNo").toUpperCase().trim());
                preparedStatement.setInt(4, Integer.parseInt(arrayList.get(0).get("SectionID").trim()));
                preparedStatement.setInt(5, Integer.parseInt(arrayList.get(0).get("SchoolID").trim()));
                preparedStatement.setString(6, arrayList.get(0).get("Gender").trim());
                preparedStatement.setInt(7, Integer.parseInt(arrayList.get(0).get("RollNo").trim()));
                String relationship = arrayList.get(0).get("Relationship").trim();
                if (relationship.toLowerCase().trim().equals("mother")) {
                    motherName = arrayList.get(0).get("FatherName").trim();
                } else if (relationship.toLowerCase().trim().equals("father") ||
                        relationship.toLowerCase().trim().equals("self") ||
                        relationship.toLowerCase().trim().equals("guardian")) {
                    fatherName = arrayList.get(0).get("FatherName").trim();
                }
                preparedStatement.setString(8, fatherName.toUpperCase().trim());
                preparedStatement.setString(9, motherName.toUpperCase().trim());
                preparedStatement.executeUpdate();
                preparedStatement.close();
                // Retrieve AutoID and Increment by 1;
                maxAutoID = getIDs("Select MAX(AutoID) from Almanac.dbo.ScholarsInfo");
                if (maxAutoID.equals("")) {
                    autoID = 1;
                } else {
                    autoID = Integer.parseInt(maxAutoID)+1;
                }
                preparedStatement = con.prepareStatement(query_2);
                preparedStatement.setInt(1, autoID);
                preparedStatement.setInt(2, Integer.parseInt(arrayList.get(0).get("ScholarID").trim()));
                preparedStatement.setInt(3, Integer.parseInt(arrayList.get(0).get("SchoolID").trim()));
                preparedStatement.setString(4, arrayList.get(0).get("Mob").trim());
                preparedStatement.setString(5, arrayList.get(0).get("Relationship").trim());
                preparedStatement.setString(6, arrayList.get(0).get("AllowViewData").toUpperCase().trim());
                preparedStatement.executeUpdate();
                preparedStatement.close();
                con.close();
            }
        }
        return true;
    }

    /**
     * Maps each row to six named keys by column position 1 to 6. The query must therefore select
     * AlmanacID, SchoolID, SchDate, Matter, LocalLang1 and SectionID in that order. NULL columns
     * become "". A query that is blank after trimming skips the database and returns an empty
     * list.
     */
    public ArrayList<HashMap<String, String>> getAlmanacList(String query, Object... params) throws SQLException {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (!query.trim().equals("")) {
            Connection con = openConnection();
            if (con != null) {
                ResultSet rs = bind(con.prepareStatement(query), params).executeQuery();
                while (rs.next()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("AlmanacID", rs.getObject(1) != null ? rs.getString(1).trim() : "");
                    map.put("SchoolID", rs.getObject(2) != null ? rs.getString(2).trim() : "");
                    map.put("SchDate", rs.getObject(3) != null ? rs.getString(3).trim() : "");
                    map.put("Matter", rs.getObject(4) != null ? rs.getString(4).trim() : "");
                    map.put("LocalLang1", rs.getObject(5) != null ? rs.getString(5).trim() : "");
                    map.put("SectionID", rs.getObject(6) != null ? rs.getString(6).trim() : "");
                    list.add(map);
                }
                rs.close();
                con.close();
            }
        }
        return list;
    }

    /**
     * Parses scholarID as an int before any connection is opened, so non-numeric input throws
     * NumberFormatException. The parsed number is written into the query text.
     */
    public boolean allowViewData(String scholarID) throws SQLException {
        String dataAvailableFlag = "";
        boolean exitFlag;
        int sid = Integer.parseInt(scholarID.trim());
        String query = "Select AllowViewData from Almanac.dbo.ScholarsInfo where ScholarID="+sid;
        Connection con = openConnection();
        if (con != null) {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            // If several rows match, the flag from the last one read is kept.
            while (rs.next()) {
                dataAvailableFlag = rs.getString(1).trim();
            }
            rs.close();
            con.close();
        }
        // The result is true only when the trimmed flag is "Y" in either case. No matching row, no
        // connection or any other value gives false.
        if (dataAvailableFlag.toUpperCase().equals("Y")) {
            exitFlag = true;
        } else {
            exitFlag = false;
        }
        return exitFlag;
    }
}
