// A small SQL Server stand-in for tests and local runs: it speaks the TDS that jTDS 1.3.1 sends and hands every statement to H2 in MSSQLServer mode.
package sqlserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's Microsoft SQL Server, for tests and local runs.
 *
 * <p>It understands what the app's use of the jTDS 1.3.1 driver sends with its default settings
 * (TDS 7.1, no SSL, prepareSQL=3): login, SQL batches, and the RPCs sp_prepare and sp_execute with
 * int and nvarchar parameters. Results carry int, bigint and text columns (dates as text). Every
 * statement runs in an in-memory H2 database named Almanac (MSSQLServer mode, case-insensitive
 * identifiers, default schema dbo) that all connections share while the server runs. Schema and
 * data come from {@code src/main/sql/Almanac.sql} and then the SQL files given to {@link #start}.
 */
public final class SqlServerStandIn implements AutoCloseable {

    private static final String SCHEMA_FILE = "src/main/sql/Almanac.sql";
    private static final String DATABASE = "Almanac";
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private static final int PACKET_SIZE = 4096;
    private static final int PKT_BATCH = 0x01;
    private static final int PKT_RPC = 0x03;
    private static final int PKT_REPLY = 0x04;
    private static final int PKT_LOGIN7 = 0x10;

    private static final int COLMETADATA = 0x81;
    private static final int ERROR = 0xAA;
    private static final int RETURNVALUE = 0xAC;
    private static final int LOGINACK = 0xAD;
    private static final int ROW = 0xD1;
    private static final int ENVCHANGE = 0xE3;
    private static final int DONE = 0xFD;
    private static final int DONEPROC = 0xFE;
    private static final int DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x01;
    private static final int DONE_ERROR = 0x02;
    private static final int DONE_COUNT = 0x10;

    private static final int INTN = 0x26;
    private static final int NVARCHAR = 0xE7;
    private static final int NVARCHAR_MAX_CHARS = 4000;

    /** SQL_Latin1_General_CP1_CI_AS. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    /** TDS 7.1 short id of sp_prepare; the only other procedure the driver calls is sp_execute. */
    private static final int SP_PREPARE = 11;

    /** The batch the driver sends on connecting begins with this line. */
    private static final String CONNECTION_BATCH = "SELECT @@MAX_PRECISION";

    /** The driver's setAutoCommit(false) and commit() batches, in H2's words. */
    private static final Map<String, String> TRANSACTION_BATCHES = Map.of(
            "SET IMPLICIT_TRANSACTIONS ON", "SET AUTOCOMMIT FALSE",
            "IF @@TRANCOUNT > 0 COMMIT TRAN", "COMMIT");

    private final ServerSocket serverSocket;
    private final String h2Url;
    private final Connection keeper;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private SqlServerStandIn(ServerSocket serverSocket, String h2Url, Connection keeper) {
        this.serverSocket = serverSocket;
        this.h2Url = h2Url;
        this.keeper = keeper;
    }

    /**
     * Creates a fresh Almanac database, loads the schema and then {@code sqlFiles} in order, and
     * starts listening on 127.0.0.1:{@code port} (0 picks a free port) in a daemon thread.
     */
    public static SqlServerStandIn start(int port, String... sqlFiles) throws Exception {
        // The catalog is named after the last path element, so every instance gets its own Almanac.
        String h2Url = "jdbc:h2:mem:sqlserver-stand-in-" + INSTANCES.incrementAndGet() + "/" + DATABASE
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        Connection keeper = DriverManager.getConnection(h2Url);
        try {
            List<String> scripts = new ArrayList<>();
            scripts.add(SCHEMA_FILE);
            scripts.addAll(Arrays.asList(sqlFiles));
            try (Statement statement = keeper.createStatement()) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS dbo");
                statement.execute("SET SCHEMA dbo");
                for (String script : scripts) {
                    Path path = Path.of(script).toAbsolutePath();
                    if (!Files.isRegularFile(path)) {
                        throw new FileNotFoundException("SQL file not found: " + path);
                    }
                    statement.execute("RUNSCRIPT FROM '" + path.toString().replace("'", "''")
                            + "' CHARSET 'UTF-8'");
                }
            }
            ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            SqlServerStandIn server = new SqlServerStandIn(serverSocket, h2Url, keeper);
            Thread acceptor = new Thread(server::acceptConnections, "sqlserver-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
            return server;
        } catch (Exception e) {
            keeper.close();
            throw e;
        }
    }

    /** The port the server listens on. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening, drops open connections and closes the H2 database. */
    @Override
    public void close() {
        closeQuietly(serverSocket);
        clients.forEach(SqlServerStandIn::closeQuietly);
        try (Statement statement = keeper.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException alreadyClosed) {
            // nothing left to shut down
        }
        closeQuietly(keeper);
    }

    /** Runs the stand-in until the process is stopped: {@code PORT [FILE.sql ...]}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: sqlserver.SqlServerStandIn PORT [FILE.sql ...]");
            System.exit(2);
        }
        SqlServerStandIn server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                clients.add(socket);
                Thread session = new Thread(() -> serve(socket), "sqlserver-stand-in-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("SQL Server stand-in: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; Session session = new Session(socket)) {
            session.run();
        } catch (IOException | SQLException e) {
            // The client went away or the server is closing.
        } catch (RuntimeException e) {
            System.err.println("SQL Server stand-in: dropped a connection: " + e);
        } finally {
            clients.remove(socket);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // closing anyway
        }
    }

    private record Message(int type, ByteBuffer body) {
    }

    /** One client connection with its own H2 session. */
    private final class Session implements AutoCloseable {
        private final DataInputStream in;
        private final OutputStream out;
        private final Connection h2;
        private final ByteArrayOutputStream tokens = new ByteArrayOutputStream();
        /**
         * The H2 SQL of each prepared handle. H2 compiles it at sp_execute, so an error comes back from
         * there and the driver never falls back to sp_executesql.
         */
        private final Map<Integer, String> prepared = new HashMap<>();
        private int nextHandle = 1;

        Session(Socket socket) throws IOException, SQLException {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            h2 = DriverManager.getConnection(h2Url);
            h2.setSchema("dbo");
        }

        void run() throws IOException, SQLException {
            for (Message message = read(); message != null; message = read()) {
                ByteBuffer body = message.body();
                switch (message.type()) {
                    case PKT_LOGIN7 -> login();
                    case PKT_BATCH -> batch(StandardCharsets.UTF_16LE.decode(body).toString());
                    case PKT_RPC -> rpc(body);
                    default -> throw new IOException("unexpected TDS packet type " + message.type());
                }
                send();
            }
        }

        @Override
        public void close() throws SQLException {
            h2.close();
        }

        /** Reads one client message, joining its packets; null when the client has closed. */
        private Message read() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            boolean last;
            do {
                int first = in.read();
                if (first < 0) {
                    return null;
                }
                header[0] = (byte) first;
                in.readFully(header, 1, 7);
                last = (header[1] & 0x01) != 0;
                int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                byte[] packet = new byte[length - 8];
                in.readFully(packet);
                body.write(packet);
            } while (!last);
            ByteBuffer data = ByteBuffer.wrap(body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return new Message(header[0] & 0xFF, data);
        }

        /** Sends the collected tokens as one reply, split into packets. */
        private void send() throws IOException {
            byte[] data = tokens.toByteArray();
            tokens.reset();
            int position = 0;
            int packetId = 1;
            do {
                int length = Math.min(PACKET_SIZE - 8, data.length - position);
                boolean last = position + length == data.length;
                out.write(new byte[] {PKT_REPLY, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8),
                        (byte) (length + 8), 0, 0, (byte) packetId++, 0});
                out.write(data, position, length);
                position += length;
            } while (position < data.length);
            out.flush();
        }

        /** Accepts any login into Almanac. */
        private void login() {
            envChange(1, DATABASE, "master"); // database
            u8(ENVCHANGE);
            u16(8);
            u8(7); // collation
            u8(COLLATION.length);
            tokens.writeBytes(COLLATION);
            u8(0);
            String product = "Microsoft SQL Server";
            u8(LOGINACK);
            u16(10 + 2 * product.length());
            u8(1);
            tokens.writeBytes(new byte[] {0x71, 0, 0, 1}); // TDS 7.1
            bVarchar(product);
            tokens.writeBytes(new byte[] {10, 0, 0x06, 0x40}); // version 10.0.1600
            done(DONE, 0, 0);
        }

        /**
         * Runs a batch of the app's SQL. Of the driver's connection batch only its first line, the
         * query of the maximum decimal precision, needs an answer; its SET options need nothing in H2.
         */
        private void batch(String sql) {
            try (Statement statement = h2.createStatement()) {
                boolean connecting = sql.startsWith(CONNECTION_BATCH);
                String h2Sql = connecting ? "SELECT 38" : TRANSACTION_BATCHES.getOrDefault(sql, sql);
                results(statement, statement.execute(h2Sql), DONE, 0);
            } catch (SQLException e) {
                error(e);
                done(DONE, DONE_ERROR, 0);
            }
        }

        /**
         * Answers one RPC call: sp_prepare (@handle OUTPUT, @params, @stmt, @options) or sp_execute
         * (@handle, values...).
         */
        private void rpc(ByteBuffer body) {
            body.getShort(); // 0xFFFF: a procedure id follows instead of a name
            boolean isPrepare = body.getShort() == SP_PREPARE;
            body.getShort(); // option flags
            List<Object> parameters = new ArrayList<>();
            while (body.hasRemaining()) {
                int parameterNameLength = body.get() & 0xFF;
                body.position(body.position() + 2 * parameterNameLength + 1); // name, status
                parameters.add(readValue(body));
            }
            try {
                if (isPrepare) {
                    int handle = nextHandle++;
                    // The driver writes @P0, @P1 ... in order for the '?'s.
                    prepared.put(handle, ((String) parameters.get(2)).replaceAll("@P\\d+\\b", "?"));
                    u8(RETURNVALUE);
                    u16(0);
                    bVarchar("");
                    u8(1); // output parameter
                    u32(0); // user type and flags
                    u8(INTN);
                    u8(4);
                    u8(4);
                    u32(handle);
                } else {
                    String sql = prepared.get((Integer) parameters.get(0));
                    execute(sql, parameters.subList(1, parameters.size()));
                }
                done(DONEPROC, 0, 0);
            } catch (SQLException e) {
                error(e);
                done(DONEPROC, DONE_ERROR, 0);
            }
        }

        private void execute(String sql, List<Object> values) throws SQLException {
            try (PreparedStatement statement = h2.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) {
                    statement.setObject(i + 1, values.get(i));
                }
                results(statement, statement.execute(), DONEINPROC, DONE_MORE);
            }
        }

        /** Writes a statement's rows or update count, ending with a DONE-type token. */
        private void results(Statement statement, boolean isResultSet, int doneToken, int more)
                throws SQLException {
            if (!isResultSet) {
                done(doneToken, DONE_COUNT | more, statement.getUpdateCount());
                return;
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                int[] types = new int[meta.getColumnCount()];
                u8(COLMETADATA);
                u16(types.length);
                for (int c = 0; c < types.length; c++) {
                    types[c] = meta.getColumnType(c + 1);
                    u16(0); // user type
                    u16(0x0001); // nullable
                    if (types[c] == Types.INTEGER || types[c] == Types.BIGINT) {
                        u8(INTN);
                        u8(types[c] == Types.INTEGER ? 4 : 8);
                    } else {
                        u8(NVARCHAR); // DATE too, as text, which is how the server sends it over TDS 7.1
                        u16(2 * NVARCHAR_MAX_CHARS);
                        tokens.writeBytes(COLLATION);
                    }
                    bVarchar(meta.getColumnLabel(c + 1));
                }
                int rows = 0;
                while (rs.next()) {
                    u8(ROW);
                    for (int c = 0; c < types.length; c++) {
                        value(rs, c + 1, types[c]);
                    }
                    rows++;
                }
                done(doneToken, DONE_COUNT | more, rows);
            }
        }

        private void value(ResultSet rs, int column, int sqlType) throws SQLException {
            if (sqlType == Types.INTEGER || sqlType == Types.BIGINT) {
                long number = rs.getLong(column);
                if (rs.wasNull()) {
                    u8(0);
                } else if (sqlType == Types.BIGINT) {
                    u8(8);
                    u32((int) number);
                    u32((int) (number >>> 32));
                } else {
                    u8(4);
                    u32((int) number);
                }
            } else {
                String text = rs.getString(column);
                if (text == null) {
                    u16(0xFFFF);
                } else {
                    u16(2 * text.length());
                    tokens.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
                }
            }
        }

        /** Reads one RPC parameter value: an int or an nvarchar, as jTDS writes them. */
        private Object readValue(ByteBuffer in) {
            int type = in.get() & 0xFF;
            if (type == INTN) {
                in.get(); // maximum length
                return in.get() == 0 ? null : in.getInt(); // null only for sp_prepare's output handle
            } else if (type == NVARCHAR) {
                in.getShort(); // maximum length
                in.position(in.position() + COLLATION.length);
                byte[] text = new byte[in.getShort() & 0xFFFF];
                in.get(text);
                return new String(text, StandardCharsets.UTF_16LE);
            }
            throw new IllegalArgumentException("no parameters of TDS type 0x" + Integer.toHexString(type));
        }

        private void error(SQLException e) {
            String message = e.getMessage();
            String server = "SqlServerStandIn";
            u8(ERROR);
            u16(12 + 2 * (message.length() + server.length()));
            u32(e.getErrorCode());
            u8(1); // state
            u8(16); // severity: error the user can correct
            u16(message.length());
            tokens.writeBytes(message.getBytes(StandardCharsets.UTF_16LE));
            bVarchar(server);
            bVarchar(""); // procedure
            u16(1); // line
        }

        private void done(int token, int status, long count) {
            u8(token);
            u16(status);
            u16(0); // current command
            u32((int) count);
        }

        private void envChange(int type, String newValue, String oldValue) {
            u8(ENVCHANGE);
            u16(3 + 2 * (newValue.length() + oldValue.length()));
            u8(type);
            bVarchar(newValue);
            bVarchar(oldValue);
        }

        private void bVarchar(String text) {
            u8(text.length());
            tokens.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
        }

        private void u8(int value) {
            tokens.write(value);
        }

        private void u16(int value) {
            tokens.write(value);
            tokens.write(value >>> 8);
        }

        private void u32(int value) {
            u16(value);
            u16(value >>> 16);
        }
    }
}
