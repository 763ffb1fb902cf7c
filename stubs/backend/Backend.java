// Stand-in for the app's backend server: HTTP API (/api/<name>, /mall/<NAME>, uploaded pictures at /files/<name>) and the TCP link on
// port 20001, with handler registries that area modules fill, pull-message queues and operator commands.
package backend;

import base.Base;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import message.Message;
import pull.Pull;
import report.Report;

public class Backend {

    public static final int TCP_PORT = 20001;
    public static final Gson GSON = new Gson();
    /** Every handler, command and operation runs under this lock. */
    public static final Object LOCK = new Object();
    private static final int PULL_BATCH = 20;

    /** HTTP endpoint: params of the query and form body; returns the JSON reply. */
    public interface Http {
        String handle(Req r) throws Exception;
    }

    /** TCP command: request head and body; the reply's ret and body go back under the request's seq and cmd. */
    public interface Tcp {
        Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception;
    }

    /** Operator command typed on stdin: arguments after the name; returns the text to print. */
    public interface Command {
        String run(String[] args) throws Exception;
    }

    public static final class Rsp {
        public final int ret;
        public final byte[] body;

        public Rsp(int ret) {
            this(ret, (byte[]) null);
        }

        public Rsp(int ret, MessageLite body) {
            this(ret, body == null ? null : body.toByteArray());
        }

        public Rsp(int ret, byte[] body) {
            this.ret = ret;
            this.body = body == null ? new byte[0] : body;
        }
    }

    public static final class Upload {
        public final String filename;
        public final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    public static final class Req {
        public final String name;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
        /** Master of the request's session; null on open endpoints called without one. */
        public Store.Master master;
        private final HttpExchange ex;

        Req(String name, HttpExchange ex) {
            this.name = name;
            this.ex = ex;
        }

        public String p(String key) {
            return params.get(key);
        }

        /** host:port the app used to reach this server (the Host header). */
        public String host() {
            return ex.getRequestHeaders().getFirst("Host");
        }

        /** Starts a session for m: its id goes back as a cookie that later requests carry. */
        public void login(Store.Master m) {
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + store.newSession(m) + "; Path=/");
            master = m;
        }
    }

    private static final Map<String, Http> https = new HashMap<String, Http>();
    private static final Set<String> open = new HashSet<String>();
    private static final Map<Base.gybs_cmd, Tcp> tcps = new HashMap<Base.gybs_cmd, Tcp>();
    private static final Map<String, Command> commands = new LinkedHashMap<String, Command>();

    private static Store store;
    private static HttpServer httpServer;
    private static ServerSocket tcpServer;
    private static final Map<String, List<Conn>> conns = new HashMap<String, List<Conn>>();
    private static final List<Conn> allConns = new ArrayList<Conn>();

    static {
        // Area modules: each registers its handlers here.
        core();
        Account.register();
        Auth.register();
        Orders.register();
        OrderOps.register();
        Shop.register();
        ShopOrders.register();
        Wallet.register();
        Install.register(); // after OrderOps: takes cmd_report_operation, passing repair orders on
        Storage.register();
    }

    /** Endpoint that needs a live session (cookie); without one it answers {"ret":20008}. */
    public static void http(String name, Http h) {
        https.put(name, h);
        open.remove(name);
    }

    /** Endpoint that answers with or without a session. */
    public static void open(String name, Http h) {
        https.put(name, h);
        open.add(name);
    }

    public static void tcp(Base.gybs_cmd cmd, Tcp h) {
        tcps.put(cmd, h);
    }

    public static void command(String name, Command c) {
        commands.put(name, c);
    }

    public static String ret(int ret) {
        return "{\"ret\":" + ret + "}";
    }

    public static Store store() {
        return store;
    }

    // ---- lifecycle ----

    /** Loads the seed (system property backend.seed, default stubs/backend/seed.json) and serves HTTP and TCP. */
    public static void start(int httpPort) throws IOException {
        start(null, httpPort);
    }

    /** As start(httpPort), on one local address only (null: all), so test JVMs on 127.x.y.z can share port 20001. */
    public static void start(String host, int httpPort) throws IOException {
        synchronized (LOCK) {
            store = Store.load(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        }
        httpServer = HttpServer.create(host == null ? new InetSocketAddress(httpPort) : new InetSocketAddress(host, httpPort), 0);
        httpServer.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(daemon()));
        httpServer.start();
        tcpServer = new ServerSocket();
        tcpServer.setReuseAddress(true);
        tcpServer.bind(host == null ? new InetSocketAddress(TCP_PORT) : new InetSocketAddress(host, TCP_PORT));
        final ServerSocket server = tcpServer;
        daemon().newThread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Conn c = new Conn(server.accept());
                        daemon().newThread(new Runnable() {
                            public void run() {
                                c.loop();
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // server socket closed by stop()
                }
            }
        }).start();
    }

    public static void stop() {
        if (httpServer != null) httpServer.stop(0);
        httpServer = null;
        try {
            if (tcpServer != null) tcpServer.close();
        } catch (IOException e) {
        }
        tcpServer = null;
        List<Conn> list;
        synchronized (conns) {
            list = new ArrayList<Conn>(allConns);
        }
        for (Conn c : list) c.close();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ---- HTTP ----

    private static void serve(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        String[] path = ex.getRequestURI().getPath().split("/");
        boolean files = path.length == 3 && path[1].equals("files"); // pictures stored by mst_uploadicon
        if (files || path.length > 1 && path[1].equals("app")) { // or on the pictures host (Constant.pic_url)
            byte[] f = files ? Auth.file(path[2]) : Auth.picture(ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(f == null ? 404 : 200, f == null ? -1 : f.length);
            if (f != null) ex.getResponseBody().write(f);
            ex.close();
            return;
        }
        String name = path.length == 3 && (path[1].equals("api") || path[1].equals("mall")) ? path[2] : null;
        Http h = name == null ? null : https.get(name);
        if (h == null) {
            code = 404;
            reply = ret(-1);
        } else {
            Req r = new Req(name, ex);
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else if (body.length > 0) {
                parseForm(new String(body, "ISO-8859-1"), r.params);
            }
            synchronized (LOCK) {
                r.master = store.sessionMaster(cookie(ex, "sid"));
                if (r.master == null && !open.contains(name)) {
                    reply = ret(20008);
                } else {
                    try {
                        reply = h.handle(r);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = ret(-1);
                    }
                }
            }
        }
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String cookie(HttpExchange ex, String key) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        String found = null;
        if (headers != null) {
            for (String h : headers) {
                for (String part : h.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(key)) found = kv[1];
                }
            }
        }
        return found;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                    URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // skip CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0 || start > body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            String heads = new String(body, start, headEnd - start, "UTF-8");
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2); // part ends with CRLF
            String name = attr(heads, "name"), filename = attr(heads, "filename");
            if (filename != null) r.files.put(name, new Upload(filename, data));
            else if (name != null) r.params.put(name, new String(data, "UTF-8"));
            pos = next;
        }
    }

    private static String attr(String heads, String key) {
        int i = heads.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        i += key.length() + 4;
        return heads.substring(i, heads.indexOf('"', i));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- TCP ----

    /** One app connection. Frames: type byte, head length, body length (big-endian int32), head, body. */
    private static final class Conn {
        final Socket socket;
        OutputStream out;
        String mstid;

        Conn(Socket socket) {
            this.socket = socket;
            synchronized (conns) {
                allConns.add(this);
            }
        }

        void loop() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte type = in.readByte();
                    byte[] head = new byte[in.readInt()];
                    byte[] body = new byte[in.readInt()];
                    in.readFully(head);
                    in.readFully(body);
                    if (type != 1) continue;
                    Base.gybs_req_head h = Base.gybs_req_head.parseFrom(head);
                    Rsp rsp;
                    synchronized (LOCK) {
                        if (h.getCmd() == Base.gybs_cmd.cmd_push_info_inform) online(h.getObj().getId());
                        Tcp t = tcps.get(h.getCmd());
                        try {
                            rsp = t == null ? new Rsp(-1) : t.handle(h, body);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rsp = new Rsp(-1);
                        }
                    }
                    send((byte) 0, Base.gybs_rsp_head.newBuilder().setSeq(h.getSeq()).setCmd(h.getCmd())
                            .setRet(rsp.ret).build().toByteArray(), rsp.body);
                }
            } catch (IOException e) {
                // closed by the app or by stop()
            }
            close();
        }

        /** push_info_inform: this connection now belongs to master id. */
        void online(int id) {
            synchronized (conns) {
                if (mstid != null) conns.get(mstid).remove(this);
                mstid = String.valueOf(id);
                List<Conn> list = conns.get(mstid);
                if (list == null) conns.put(mstid, list = new ArrayList<Conn>());
                list.add(this);
            }
        }

        void send(byte type, byte[] head, byte[] body) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(9 + head.length + body.length);
            b.put(type).putInt(head.length).putInt(body.length).put(head).put(body);
            synchronized (this) {
                out.write(b.array());
                out.flush();
            }
        }

        void close() {
            synchronized (conns) {
                allConns.remove(this);
                if (mstid != null && conns.containsKey(mstid)) conns.get(mstid).remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Sends a notify frame (0xFF + gybs_notify_head) to every open connection of the master; returns how many got it. */
    public static int notify(String mstid, Base.gybs_notify_type type) {
        List<Conn> list;
        synchronized (conns) {
            list = conns.containsKey(mstid) ? new ArrayList<Conn>(conns.get(mstid)) : new ArrayList<Conn>();
        }
        byte[] head = Base.gybs_notify_head.newBuilder().setDataType(type).build().toByteArray();
        int n = 0;
        for (Conn c : list) {
            try {
                c.send((byte) 0xFF, head, new byte[0]);
                n++;
            } catch (IOException e) {
                c.close();
            }
        }
        return n;
    }

    /**
     * Queues a pull message for the master and notifies its connections. msg is a
     * Report.report_notify_msg, Message.T_MST_CERTIFICATION_MSG or Message.T_SET_ACCOUNT_STATUS_MSG.
     * The message waits for the master's next pull if no connection is open.
     */
    public static int notifyMaster(String mstid, com.google.protobuf.Message msg) {
        Base.gybs_notify_type type;
        synchronized (LOCK) {
            Store.Master m = store.master(mstid);
            if (m == null) throw new IllegalArgumentException("no master " + mstid);
            if (msg instanceof Message.T_SET_ACCOUNT_STATUS_MSG) {
                m.statusMsgs.add((Message.T_SET_ACCOUNT_STATUS_MSG) msg);
                type = Base.gybs_notify_type.t_auth_ctrl_msg;
            } else if (msg instanceof Message.T_MST_CERTIFICATION_MSG) {
                m.msgs.add(msg);
                type = Base.gybs_notify_type.t_mst_certifcation_msg;
            } else if (msg instanceof Report.report_notify_msg) {
                m.msgs.add(msg);
                type = Base.gybs_notify_type.t_rpt_msg;
            } else {
                throw new IllegalArgumentException(msg.getClass().getName());
            }
        }
        return notify(mstid, type);
    }

    /**
     * pull_msg: per requested type, messages from msgidx on (msgidx 0 = after the last one handed
     * out), with maxidx = last index and usr_maxidx = last handed out before this answer;
     * endflag 0 while more remain. Only type 1 holds messages here.
     */
    private static Rsp pull(Base.gybs_req_head head, byte[] body) throws Exception {
        Store.Master m = store.master(String.valueOf(head.getObj().getId()));
        Pull.pull_msg_rsp.Builder b = Pull.pull_msg_rsp.newBuilder();
        int end = 1;
        for (Pull.pull_msg_req_unit u : Pull.pull_msg_req.parseFrom(body).getReqsList()) {
            if (u.getType() == 0) {
                b.setMaxidxOf0(0).setUsrMaxidxOf0(0);
            } else if (u.getType() == 1 && m != null) {
                int from = u.getMsgidx() == 0 ? m.usrIdx + 1 : u.getMsgidx();
                int last = Math.min(m.msgs.size(), from + PULL_BATCH - 1);
                for (int i = from; i <= last; i++) {
                    com.google.protobuf.Message msg = m.msgs.get(i - 1);
                    if (msg instanceof Report.report_notify_msg) b.addRptMsg((Report.report_notify_msg) msg);
                    else b.addMstCertificateMsg((Message.T_MST_CERTIFICATION_MSG) msg);
                }
                b.setMaxidxOf1(m.msgs.size()).setUsrMaxidxOf1(m.usrIdx);
                m.usrIdx = Math.max(m.usrIdx, last);
                if (last < m.msgs.size()) end = 0;
                b.addAllSetAccountStatusMsg(m.statusMsgs);
                m.statusMsgs.clear();
            }
        }
        return new Rsp(0, b.setEndflag(end).build());
    }

    // ---- operations (for tests and the stdin console) ----

    /** Ends every session of the master: its later requests answer {"ret":20008}. */
    public static void endSession(String mstid) {
        synchronized (LOCK) {
            for (Map.Entry<String, String> e : store.sessions.entrySet()) {
                if (e.getValue().equals(mstid)) store.endedSessions.add(e.getKey());
            }
        }
    }

    public static String lastSmsCode(String phone) {
        synchronized (LOCK) {
            return store.smsCodes.get(phone);
        }
    }

    private static void core() {
        open("mst_get_conf", new Http() {
            public String handle(Req r) {
                JsonObject o = store.conf.deepCopy();
                o.addProperty("ret", 0);
                return o.toString();
            }
        });
        open("get_app_version", new Http() { // the newest app version (seed "version"); its download under /files/
            public String handle(Req r) {
                JsonObject o = store.seed.getAsJsonObject("version").deepCopy();
                o.addProperty("ret", 0);
                o.addProperty("url", "http://" + r.host() + "/files/master_" + o.get("ver_name").getAsString() + ".apk");
                return o.toString();
            }
        });
        http("upload_cord", new Http() {
            public String handle(Req r) {
                r.master.longitude = Double.parseDouble(r.p("longitude"));
                r.master.latitude = Double.parseDouble(r.p("latitude"));
                return ret(0);
            }
        });
        Tcp ok = new Tcp() {
            public Rsp handle(Base.gybs_req_head head, byte[] body) {
                return new Rsp(0);
            }
        };
        tcp(Base.gybs_cmd.cmd_push_info_inform, ok);
        tcp(Base.gybs_cmd.cmd_push_info_heartbeat, ok);
        tcp(Base.gybs_cmd.cmd_pull_msg, new Tcp() {
            public Rsp handle(Base.gybs_req_head head, byte[] body) throws Exception {
                return pull(head, body);
            }
        });

        command("help", new Command() {
            public String run(String[] a) {
                return "commands: " + commands.keySet();
            }
        });
        command("masters", new Command() {
            public String run(String[] a) {
                StringBuilder s = new StringBuilder();
                synchronized (conns) {
                    for (Store.Master m : store.masters.values()) {
                        boolean tcp = conns.containsKey(m.mstid) && !conns.get(m.mstid).isEmpty();
                        s.append(m.toJson()).append(tcp ? " (tcp)" : "").append('\n');
                    }
                }
                return s.toString().trim();
            }
        });
        command("version", new Command() { // version <code> <name>: publishes a newer app version
            public String run(String[] a) {
                JsonObject v = store.seed.getAsJsonObject("version");
                v.addProperty("ver_code", Integer.parseInt(a[0]));
                v.addProperty("ver_name", a[1]);
                return "published V" + a[1] + " (code " + a[0] + ")";
            }
        });
        command("sms", new Command() { // sms <phone>
            public String run(String[] a) {
                return "last code for " + a[0] + ": " + store.smsCodes.get(a[0]);
            }
        });
        command("end", new Command() { // end <mstid>
            public String run(String[] a) {
                endSession(a[0]);
                return "sessions of " + a[0] + " ended";
            }
        });
        command("cert", new Command() { // cert <mstid> [title]: certification message
            public String run(String[] a) {
                return "notified " + notifyMaster(a[0], Message.T_MST_CERTIFICATION_MSG.newBuilder()
                        .setTitle(join(a, 1)).setTimestamp(System.currentTimeMillis() / 1000).build()) + " connection(s)";
            }
        });
        command("status", new Command() { // status <mstid> <title> <content...>: account status (frozen) message
            public String run(String[] a) {
                return "notified " + notifyMaster(a[0], Message.T_SET_ACCOUNT_STATUS_MSG.newBuilder()
                        .setTitle(a[1]).setContent(join(a, 2)).build()) + " connection(s)";
            }
        });
    }

    private static String join(String[] a, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < a.length; i++) s.append(i > from ? " " : "").append(a[i]);
        return s.toString();
    }

    /** java backend.Backend [httpPort]: serves HTTP (default 18080) and TCP 20001; reads commands from stdin. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("backend: http " + port + ", tcp " + TCP_PORT + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].equals("quit")) {
                stop();
                return;
            }
            Command c = commands.get(w[0]);
            try {
                String out;
                synchronized (LOCK) {
                    out = c == null ? "unknown command; type help" : c.run(Arrays.copyOfRange(w, 1, w.length));
                }
                System.out.println(out);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
