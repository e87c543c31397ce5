// A small SQL Server stand-in for tests and local runs: it speaks the TDS that jTDS 1.3.1 sends and hands every statement to H2 in MSSQLServer mode.
package sqlserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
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
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's Microsoft SQL Server, for tests and local runs.
 *
 * <p>It understands what the jTDS 1.3.1 driver sends with its default settings (TDS 7.1, no SSL,
 * prepareSQL=3): pre-login, login, SQL batches, attention, and the RPCs sp_prepare, sp_execute,
 * sp_executesql and sp_unprepare. Every statement runs in an in-memory H2 database named Almanac
 * (MSSQLServer mode, case-insensitive identifiers, default schema dbo) that all connections share
 * while the server runs. Schema and data come from {@code src/main/sql/Almanac.sql} (or the file
 * named by the system property {@code sqlserver.schema}) and then the SQL files given to
 * {@link #start}.
 */
public final class SqlServerStandIn implements AutoCloseable {

    private static final String SCHEMA_FILE = "src/main/sql/Almanac.sql";
    private static final String DATABASE = "Almanac";
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private static final int PACKET_SIZE = 4096;
    private static final int PKT_BATCH = 0x01;
    private static final int PKT_RPC = 0x03;
    private static final int PKT_REPLY = 0x04;
    private static final int PKT_ATTENTION = 0x06;
    private static final int PKT_LOGIN7 = 0x10;
    private static final int PKT_PRELOGIN = 0x12;

    private static final int RETURNSTATUS = 0x79;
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
    private static final int DONE_ATTN = 0x20;

    private static final int TEXT = 0x23;
    private static final int INTN = 0x26;
    private static final int NTEXT = 0x63;
    private static final int BITN = 0x68;
    private static final int DECIMALN = 0x6A;
    private static final int NUMERICN = 0x6C;
    private static final int FLTN = 0x6D;
    private static final int DATETIMN = 0x6F;
    private static final int BIGVARCHAR = 0xA7;
    private static final int NVARCHAR = 0xE7;
    private static final int NVARCHAR_MAX_CHARS = 4000;

    /** SQL_Latin1_General_CP1_CI_AS, so single-byte text is windows-1252. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Charset SINGLE_BYTE = Charset.forName("windows-1252");
    private static final LocalDateTime DATETIME_EPOCH = LocalDateTime.of(1900, 1, 1, 0, 0);

    /** TDS 7.1 short ids for the system procedures the driver calls. */
    private static final Map<Integer, String> PROCEDURE_IDS =
            Map.of(10, "sp_executesql", 11, "sp_prepare", 12, "sp_execute", 15, "sp_unprepare");

    /**
     * Lines of the batches the driver sends on its own: on connecting, for setMaxRows, on
     * setAutoCommit/commit/rollback and when a prepared statement leaves its cache.
     */
    private static final Pattern DRIVER_LINE = Pattern.compile(
            "SELECT (?<precision>@@MAX_PRECISION)"
                    + "|SET ROWCOUNT (?<rowCount>\\d+)(?: SET TEXTSIZE \\d+)?"
                    + "|SET IMPLICIT_TRANSACTIONS (?<implicit>ON|OFF)"
                    + "|IF @@TRANCOUNT > 0 (?<endTran>COMMIT|ROLLBACK) TRAN"
                    + "|EXEC sp_unprepare (?<unprepare>\\d+)"
                    + "|(?<isolation>SET TRANSACTION ISOLATION LEVEL .+)"
                    + "|SET (?:QUOTED_IDENTIFIER|TEXTSIZE) .+",
            Pattern.CASE_INSENSITIVE);

    /** A string literal (skipped) or one of the @P0, @P1 ... markers the driver puts for '?'. */
    private static final Pattern PARAMETER_MARKER = Pattern.compile("'[^']*'|@P(\\d+)\\b");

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
            scripts.add(System.getProperty("sqlserver.schema", SCHEMA_FILE));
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

    /** A statement compiled in H2; markers[i] is the RPC parameter bound to the (i+1)th '?'. */
    private record Prepared(PreparedStatement statement, int[] markers) {
    }

    /** One client connection with its own H2 session. */
    private final class Session implements AutoCloseable {
        private final DataInputStream in;
        private final OutputStream out;
        private final Connection h2;
        private final ByteArrayOutputStream tokens = new ByteArrayOutputStream();
        private final Map<Integer, Prepared> prepared = new HashMap<>();
        private int nextHandle = 1;
        private int maxRows;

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
                    case PKT_PRELOGIN -> preLogin();
                    case PKT_LOGIN7 -> login();
                    case PKT_BATCH -> batch(StandardCharsets.UTF_16LE.decode(body).toString());
                    case PKT_RPC -> rpc(body);
                    case PKT_ATTENTION -> done(DONE, DONE_ATTN, 0);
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

        private void preLogin() {
            // VERSION (6 bytes at offset 11), ENCRYPTION (1 byte at 17) = not supported, terminator.
            tokens.writeBytes(new byte[] {0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 10, 0, 0, 0, 0, 0, 2});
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
            envChange(4, String.valueOf(PACKET_SIZE), String.valueOf(PACKET_SIZE)); // packet size
            String product = "Microsoft SQL Server";
            u8(LOGINACK);
            u16(10 + 2 * product.length());
            u8(1);
            tokens.writeBytes(new byte[] {0x71, 0, 0, 1}); // TDS 7.1
            bVarchar(product);
            tokens.writeBytes(new byte[] {10, 0, 0x06, 0x40}); // version 10.0.1600
            done(DONE, 0, 0);
        }

        private void batch(String sql) {
            List<String> lines = sql.lines().map(String::strip).filter(line -> !line.isEmpty()).toList();
            boolean fromDriver = !lines.isEmpty()
                    && lines.stream().allMatch(line -> DRIVER_LINE.matcher(line).matches());
            List<String> statements = fromDriver ? lines : List.of(sql.strip());
            for (int i = 0; i < statements.size(); i++) {
                int more = i < statements.size() - 1 ? DONE_MORE : 0;
                try {
                    statement(statements.get(i), more);
                } catch (SQLException e) {
                    error(e);
                    done(DONE, DONE_ERROR | more, 0);
                }
            }
        }

        private void statement(String sql, int more) throws SQLException {
            Matcher driver = DRIVER_LINE.matcher(sql);
            if (sql.isEmpty()) {
                done(DONE, more, 0);
            } else if (!driver.matches()) {
                execute(sql, more);
            } else if (driver.group("precision") != null) {
                execute("SELECT CAST(38 AS TINYINT)", more); // SQL Server's maximum decimal precision
            } else if (driver.group("isolation") != null) {
                execute(sql, more);
            } else {
                if (driver.group("rowCount") != null) {
                    maxRows = Integer.parseInt(driver.group("rowCount"));
                } else if (driver.group("implicit") != null) {
                    h2.setAutoCommit(driver.group("implicit").equalsIgnoreCase("OFF"));
                } else if (driver.group("endTran") != null && !h2.getAutoCommit()) {
                    if (driver.group("endTran").equalsIgnoreCase("COMMIT")) {
                        h2.commit();
                    } else {
                        h2.rollback();
                    }
                } else if (driver.group("unprepare") != null) {
                    unprepare(Integer.parseInt(driver.group("unprepare")));
                }
                done(DONE, more, 0); // SET QUOTED_IDENTIFIER and SET TEXTSIZE need nothing in H2
            }
        }

        private void execute(String sql, int more) throws SQLException {
            try (Statement statement = h2.createStatement()) {
                statement.setMaxRows(maxRows);
                results(statement, statement.execute(sql), DONE, more);
            }
        }

        /** Answers one or more RPC calls; jTDS separates batched calls with a 0x80 byte. */
        private void rpc(ByteBuffer body) {
            while (body.hasRemaining()) {
                int nameLength = body.getShort() & 0xFFFF;
                String procedure = nameLength == 0xFFFF
                        ? PROCEDURE_IDS.getOrDefault(body.getShort() & 0xFFFF, "system procedure")
                        : text(body, 2 * nameLength, true).toLowerCase(Locale.ROOT);
                body.getShort(); // option flags
                List<Object> parameters = new ArrayList<>();
                try {
                    while (body.hasRemaining() && !isCallSeparator(body)) {
                        int parameterNameLength = body.get() & 0xFF;
                        body.position(body.position() + 2 * parameterNameLength + 1); // name, status
                        parameters.add(readValue(body));
                    }
                } catch (SQLException e) {
                    error(e);
                    done(DONEPROC, DONE_ERROR, 0);
                    return;
                }
                if (body.hasRemaining()) {
                    body.get();
                }
                call(procedure, parameters, body.hasRemaining() ? DONE_MORE : 0);
            }
        }

        private boolean isCallSeparator(ByteBuffer body) {
            int next = body.get(body.position()) & 0xFF;
            return next == 0x80 || next == 0xFF;
        }

        private void call(String procedure, List<Object> parameters, int more) {
            try {
                Integer outputHandle = null;
                switch (procedure) {
                    case "sp_prepare" -> { // @handle OUTPUT, @params, @stmt, @options
                        outputHandle = nextHandle++;
                        prepared.put(outputHandle, compile((String) parameters.get(2)));
                    }
                    case "sp_execute" -> { // @handle, values...
                        Prepared statement = prepared.get(((Number) parameters.get(0)).intValue());
                        if (statement == null) {
                            throw new SQLException("Could not find prepared statement with handle "
                                    + parameters.get(0) + ".", "S1000", 8179);
                        }
                        execute(statement, parameters.subList(1, parameters.size()));
                    }
                    case "sp_executesql" -> { // @stmt, @params, values...
                        Prepared statement = compile((String) parameters.get(0));
                        int first = Math.min(2, parameters.size());
                        try {
                            execute(statement, parameters.subList(first, parameters.size()));
                        } finally {
                            statement.statement().close();
                        }
                    }
                    case "sp_unprepare" -> unprepare(((Number) parameters.get(0)).intValue());
                    default -> throw new SQLException(
                            "Could not find stored procedure '" + procedure + "'.", "42000", 2812);
                }
                u8(RETURNSTATUS);
                u32(0);
                if (outputHandle != null) {
                    u8(RETURNVALUE);
                    u16(0);
                    bVarchar("");
                    u8(1); // output parameter
                    u32(0); // user type and flags
                    u8(INTN);
                    u8(4);
                    u8(4);
                    u32(outputHandle);
                }
                done(DONEPROC, more, 0);
            } catch (SQLException e) {
                error(e);
                done(DONEPROC, DONE_ERROR | more, 0);
            }
        }

        /** Compiles T-SQL with @Pn markers in H2, turning the markers back into '?'. */
        private Prepared compile(String tsql) throws SQLException {
            StringBuilder sql = new StringBuilder();
            List<Integer> markers = new ArrayList<>();
            Matcher matcher = PARAMETER_MARKER.matcher(tsql);
            int copied = 0;
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    sql.append(tsql, copied, matcher.start()).append('?');
                    markers.add(Integer.parseInt(matcher.group(1)));
                    copied = matcher.end();
                }
            }
            sql.append(tsql, copied, tsql.length());
            int[] order = markers.stream().mapToInt(Integer::intValue).toArray();
            return new Prepared(h2.prepareStatement(sql.toString()), order);
        }

        private void execute(Prepared prepared, List<Object> values) throws SQLException {
            PreparedStatement statement = prepared.statement();
            for (int i = 0; i < prepared.markers().length; i++) {
                int marker = prepared.markers()[i];
                if (marker >= values.size()) {
                    throw new SQLException("No value given for parameter @P" + marker + ".", "07000");
                }
                statement.setObject(i + 1, values.get(marker));
            }
            statement.setMaxRows(maxRows);
            results(statement, statement.execute(), DONEINPROC, DONE_MORE);
        }

        private void unprepare(int handle) throws SQLException {
            Prepared statement = prepared.remove(handle);
            if (statement != null) {
                statement.statement().close();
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
                    types[c] = wireType(meta.getColumnType(c + 1));
                    u16(0); // user type
                    u16(0x0001); // nullable
                    u8(types[c]);
                    if (types[c] == NVARCHAR) {
                        u16(2 * NVARCHAR_MAX_CHARS);
                        tokens.writeBytes(COLLATION);
                    } else {
                        u8(types[c] == INTN && meta.getColumnType(c + 1) != Types.BIGINT ? 4 : 8);
                    }
                    String label = meta.getColumnLabel(c + 1);
                    bVarchar(label.length() > 128 ? label.substring(0, 128) : label);
                }
                int rows = 0;
                while (rs.next()) {
                    u8(ROW);
                    for (int c = 0; c < types.length; c++) {
                        value(rs, c + 1, types[c], meta.getColumnType(c + 1));
                    }
                    rows++;
                }
                done(doneToken, DONE_COUNT | more, rows);
            }
        }

        private int wireType(int sqlType) {
            return switch (sqlType) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> INTN;
                case Types.TIMESTAMP -> DATETIMN;
                default -> NVARCHAR; // DATE too, as text, which is how SQL Server sends it over TDS 7.1
            };
        }

        private void value(ResultSet rs, int column, int wireType, int sqlType) throws SQLException {
            if (wireType == INTN) {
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
            } else if (wireType == DATETIMN) {
                LocalDateTime time = rs.getObject(column, LocalDateTime.class);
                if (time == null) {
                    u8(0);
                } else {
                    LocalDateTime midnight = time.truncatedTo(ChronoUnit.DAYS);
                    long ticks = Math.round(ChronoUnit.NANOS.between(midnight, time) * 300 / 1e9);
                    u8(8);
                    u32((int) ChronoUnit.DAYS.between(DATETIME_EPOCH, midnight));
                    u32((int) Math.min(ticks, 300L * 86_400 - 1)); // 1/300 s since midnight
                }
            } else {
                String text = rs.getString(column);
                if (text == null) {
                    u16(0xFFFF);
                } else {
                    text = text.length() > NVARCHAR_MAX_CHARS ? text.substring(0, NVARCHAR_MAX_CHARS) : text;
                    u16(2 * text.length());
                    tokens.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
                }
            }
        }

        /** Reads one RPC parameter value in the forms jTDS writes them. */
        private Object readValue(ByteBuffer in) throws SQLException {
            int type = in.get() & 0xFF;
            switch (type) {
                case INTN, BITN, FLTN, DATETIMN -> {
                    in.get(); // maximum length
                    int length = in.get();
                    if (length == 0) {
                        return null;
                    } else if (type == BITN) {
                        return in.get() != 0;
                    } else if (type == FLTN) {
                        return length == 4 ? (Object) in.getFloat() : (Object) in.getDouble();
                    } else if (type == DATETIMN) {
                        int days = in.getInt();
                        return DATETIME_EPOCH.plusDays(days).plusNanos(Math.round(in.getInt() * 1e9 / 300));
                    }
                    return switch (length) {
                        case 1 -> in.get() & 0xFF;
                        case 2 -> (int) in.getShort();
                        case 4 -> in.getInt();
                        default -> in.getLong();
                    };
                }
                case DECIMALN, NUMERICN -> {
                    in.get(); // maximum length
                    in.get(); // precision
                    int scale = in.get();
                    int length = in.get() & 0xFF;
                    if (length == 0) {
                        return null;
                    }
                    boolean positive = in.get() == 1;
                    byte[] magnitude = new byte[length - 1];
                    for (int i = magnitude.length - 1; i >= 0; i--) {
                        magnitude[i] = in.get();
                    }
                    BigDecimal number = new BigDecimal(new BigInteger(1, magnitude), scale);
                    return positive ? number : number.negate();
                }
                case NVARCHAR, BIGVARCHAR -> {
                    in.getShort(); // maximum length
                    in.position(in.position() + COLLATION.length);
                    int length = in.getShort() & 0xFFFF;
                    return length == 0xFFFF ? null : text(in, length, type == NVARCHAR);
                }
                case NTEXT, TEXT -> {
                    in.getInt(); // maximum length
                    in.position(in.position() + COLLATION.length);
                    return text(in, in.getInt(), type == NTEXT);
                }
                default -> throw new SQLException("The SQL Server stand-in takes no parameters of TDS type 0x"
                        + Integer.toHexString(type) + ".", "HY004");
            }
        }

        private String text(ByteBuffer in, int byteLength, boolean unicode) {
            byte[] bytes = new byte[byteLength];
            in.get(bytes);
            return new String(bytes, unicode ? StandardCharsets.UTF_16LE : SINGLE_BYTE);
        }

        private void error(SQLException e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            message = message.length() > 4000 ? message.substring(0, 4000) : message;
            String server = "SqlServerStandIn";
            u8(ERROR);
            u16(12 + 2 * (message.length() + server.length()));
            u32(e.getErrorCode() != 0 ? e.getErrorCode() : 50000);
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
