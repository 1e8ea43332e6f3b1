/*
 * Replacement for the courier company's server, for local runs and tests: the mobile agent
 * (JSON, one "action" per operation), the mobileAPI statistics service (XML T027/T028 with an MD5
 * MAC) and the address geocoder, all on one JDK HttpServer bound to 127.0.0.1. It does the work
 * for real on the data in server-data.json (loaded at start, kept in memory, reloaded by reset()).
 *
 * System properties: dhjt.agent.url, dhjt.xml.url, dhjt.geo.url (paths served; the port is the
 * one of dhjt.agent.url) and dhjt.server.data (the data file).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import stubs.server.CourierData.Merge;
import stubs.server.CourierData.Payment;
import stubs.server.CourierData.Waybill;

public final class CourierServer {

    static final String DEFAULT_AGENT_URL = "http://127.0.0.1:18421/expy_mobile_agent/agent";
    static final String DEFAULT_DATA_FILE = "stubs/host/server-data.json";

    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final String XML_TYPE = "text/xml; charset=UTF-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Pattern XML_DECL = Pattern.compile("^\\s*<\\?xml.*?\\?>", Pattern.DOTALL);
    private static final Pattern MAC_ELEMENT = Pattern.compile("<mac>(.*?)</mac>", Pattern.DOTALL);

    /** Guards the state; handlers run on several threads. */
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static ExecutorService executor;
    private static CourierData data;
    private static String dataFile;
    private static String agentPath, xmlPath, geoPath;
    private static String baseUrl;

    private CourierServer() {
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Starts the server once per class loader. If the port is already bound (another class loader
     * in this JVM runs it) this returns quietly.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        URI agent = URI.create(System.getProperty("dhjt.agent.url", DEFAULT_AGENT_URL));
        String host = agent.getHost() == null ? "127.0.0.1" : agent.getHost();
        int port = agent.getPort() < 0 ? 80 : agent.getPort();
        String origin = "http://" + host + ":" + port;
        agentPath = path(agent);
        xmlPath = path(URI.create(System.getProperty("dhjt.xml.url", origin + "/bizerp/mobileAPI")));
        geoPath = path(URI.create(System.getProperty("dhjt.geo.url",
                origin + "/LbsWebService/addressToCoorAction")));
        dataFile = System.getProperty("dhjt.server.data", DEFAULT_DATA_FILE);
        reload();

        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (BindException e) {
            return; // already served, by another class loader of this JVM
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start courier server on port " + port, e);
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "courier-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", CourierServer::handle);
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + port;
    }

    /** Reloads the state from the data file. */
    public static synchronized void reset() {
        if (dataFile == null) {
            dataFile = System.getProperty("dhjt.server.data", DEFAULT_DATA_FILE);
        }
        reload();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) {
            System.err.println("courier server: port of " + System.getProperty("dhjt.agent.url",
                    DEFAULT_AGENT_URL) + " is already in use");
            System.exit(1);
        }
        System.out.println("courier server running at " + baseUrl);
        System.out.println("  agent:     " + baseUrl + agentPath);
        System.out.println("  mobileAPI: " + baseUrl + xmlPath);
        System.out.println("  geocoder:  " + baseUrl + geoPath);
        Thread.currentThread().join();
    }

    private static void reload() {
        try {
            CourierData d = CourierData.load(Paths.get(dataFile));
            synchronized (LOCK) {
                data = d;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot load courier server data " + dataFile, e);
        }
    }

    private static String path(URI uri) {
        String p = uri.getPath();
        return p == null || p.isEmpty() ? "/" : p;
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(agentPath)) {
                Map<String, String> p = params(ex);
                JSONObject reply;
                synchronized (LOCK) {
                    try {
                        reply = agent(p);
                    } catch (JSONException e) {
                        reply = fail(9, "服务器内部错误");
                    }
                }
                send(ex, 200, JSON_TYPE, reply.toString());
            } else if (path.equals(xmlPath)) {
                Map<String, String> p = params(ex);
                String reply;
                synchronized (LOCK) {
                    reply = mobileApi(p);
                }
                send(ex, 200, XML_TYPE, reply);
            } else if (path.equals(geoPath)) {
                Map<String, String> p = params(ex);
                String reply;
                synchronized (LOCK) {
                    reply = geocode(p);
                }
                send(ex, 200, JSON_TYPE, reply);
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "server error");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query string and form body (UTF-8); the first value of a name wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                into.putIfAbsent(k, v);
            }
        }
    }

    // ------------------------------------------------------------------ agent (JSON)

    private static JSONObject agent(Map<String, String> p) throws JSONException {
        String action = get(p, "action");
        switch (action) {
            case "login": return login(p);
            case "sync": return sync(p);
            case "query": return query(p);
            case "quickquery": return quickQuery(p);
            case "mergequery": return mergeQuery(p);
            case "problem": return problem(p);
            case "signfor":
            case "quicksignfor": return signFor(p, action);
            case "mergesignfor": return mergeSignFor(p);
            case "cancel":
            case "quickcancel": return cancel(p);
            case "mergecancel": return mergeCancel(p);
            default: return fail(1, "不支持的操作");
        }
    }

    private static JSONObject login(Map<String, String> p) throws JSONException {
        if (!data.shopname.equals(get(p, "shopname"))) {
            return fail(1, "商户名不存在");
        }
        CourierData.Employee e = data.employeeByAccount(get(p, "account"));
        if (e == null || !e.password.equalsIgnoreCase(get(p, "password"))) {
            return fail(1, "账号或密码错误");
        }
        JSONObject r = ok();
        r.put("name", e.name);
        r.put("employeeid", e.employeeid);
        r.put("mobile", e.mobile);
        r.put("siteid", data.siteid);
        r.put("sitename", data.sitename);
        r.put("shopid", data.shopid);
        r.put("termid", data.termid);
        r.put("dataversion", data.dataversion);
        return r;
    }

    private static JSONObject sync(Map<String, String> p) throws JSONException {
        int pageno = Math.max(1, intOr(get(p, "pageno"), 1));
        int per = intOr(get(p, "countperpage"), 999);
        if (per < 1) {
            per = 999;
        }
        int total = data.problemTypes.size();
        long from = Math.min((long) (pageno - 1) * per, total);
        int to = (int) Math.min(from + per, total);
        JSONArray records = new JSONArray();
        for (int i = (int) from; i < to; i++) {
            CourierData.ProblemType t = data.problemTypes.get(i);
            records.put(t.id);
            records.put(t.pcode);
            records.put(t.name);
        }
        JSONObject r = ok();
        r.put("version", data.problemVersion);
        r.put("totalcount", String.valueOf(total));
        r.put("pageno", String.valueOf(pageno));
        r.put("count", String.valueOf(to - from));
        r.put("recordarray", records);
        return r;
    }

    private static JSONObject query(Map<String, String> p) throws JSONException {
        Waybill w = data.waybills.get(get(p, "itemid"));
        if (w == null) {
            return fail(1, "运单不存在");
        }
        JSONObject r = ok();
        putWaybill(r, w);
        return r;
    }

    private static JSONObject quickQuery(Map<String, String> p) throws JSONException {
        String itemid = get(p, "itemid");
        if (itemid.isEmpty()) {
            return fail(1, "请输入运单号");
        }
        BigDecimal money = decimal(get(p, "money"));
        if (money == null || money.signum() < 0) {
            return fail(1, "金额格式错误");
        }
        if (data.merges.containsKey(itemid)) {
            return fail(1, "该运单号已存在");
        }
        Waybill w = data.waybills.get(itemid);
        if (w != null && !w.quick) {
            return fail(1, "该运单号已存在,请使用普通签收");
        }
        if (w != null) {
            if (!"02".equals(w.status)) {
                return fail(1, signRefusal(w.status));
            }
            w.money = money;
        } else {
            w = new Waybill();
            w.itemid = itemid;
            w.quick = true;
            w.status = "02";
            w.employeeid = data.employeeId(get(p, "employeeid"));
            w.addressee = "收件人";
            w.mobile = "";
            w.address = "";
            w.memo = "无";
            w.money = money;
            w.carriage = BigDecimal.ZERO.setScale(2);
            w.seqno = data.newSeqno();
            w.tenantno = "";
            w.tenantname = "";
            w.tenantorderid = "";
            w.date = today();
            data.waybills.put(itemid, w);
        }
        JSONObject r = ok();
        r.put("itemid", w.itemid);
        r.put("status", w.status);
        r.put("money", fmt(w.money));
        r.put("carriage", fmt(w.carriage));
        r.put("seqno", w.seqno);
        r.put("addressee", w.addressee);
        r.put("mobile", w.mobile);
        r.put("address", w.address);
        r.put("memo", w.memo);
        return r;
    }

    private static JSONObject mergeQuery(Map<String, String> p) throws JSONException {
        String flag = get(p, "flag");
        String itemid = get(p, "itemid");
        if (!flag.equals("0") && !flag.equals("1") && !flag.equals("2")) {
            return fail(1, "合单标志错误");
        }
        Merge m = null;
        if (!flag.equals("0")) {
            m = data.merges.get(get(p, "vitemid"));
            if (m == null) {
                return fail(1, "合单号不存在");
            }
            if (m.payment != null) {
                return fail(1, "该合单已签收,不能再加入运单");
            }
        }
        Waybill w = data.waybills.get(itemid);
        if (w == null) {
            return fail(1, "运单" + itemid + "不存在");
        }
        if (!"02".equals(w.status)) {
            return fail(1, "运单" + itemid + "不能合单:" + statusName(w.status));
        }
        if (m == null) {
            m = new Merge();
            m.vitemid = data.newMergeId();
            m.employeeid = data.employeeId(get(p, "employeeid"));
            m.seqno = data.newSeqno();
            m.date = today();
            data.merges.put(m.vitemid, m);
        }
        if (!m.members.contains(w)) {
            m.members.add(w);
        }
        JSONObject r = ok();
        if (flag.equals("2")) {
            putMerge(r, m);
        } else {
            putWaybill(r, w);
        }
        r.put("vitemid", m.vitemid);
        return r;
    }

    private static JSONObject problem(Map<String, String> p) throws JSONException {
        Waybill w = data.waybills.get(get(p, "itemid"));
        if (w == null) {
            return fail(1, "运单不存在");
        }
        if ("03".equals(w.status)) {
            return fail(1, "此运单已签收,不能报问题件");
        }
        boolean knownType = false;
        for (CourierData.ProblemType t : data.problemTypes) {
            knownType |= t.pcode.equals(get(p, "code"));
        }
        if (!knownType) {
            return fail(1, "问题件类型不存在");
        }
        w.status = "04";
        w.problemCode = get(p, "code");
        w.problemMemo = get(p, "memo");
        w.problemEmergent = get(p, "emergent");
        JSONObject r = ok();
        r.put("itemid", w.itemid);
        r.put("status", w.status);
        return r;
    }

    private static JSONObject signFor(Map<String, String> p, String action) throws JSONException {
        Waybill w = data.waybills.get(get(p, "itemid"));
        if (w == null) {
            return fail(1, "运单不存在");
        }
        if (!"02".equals(w.status)) {
            return fail(1, signRefusal(w.status));
        }
        Payment pay = payment(p, action, w.money.add(w.carriage));
        pay.members.add(w);
        w.status = "03";
        w.payment = pay;
        w.share = pay.amount;
        data.payments.add(pay);
        JSONObject r = ok();
        r.put("itemid", w.itemid);
        r.put("status", w.status);
        return r;
    }

    private static JSONObject mergeSignFor(Map<String, String> p) throws JSONException {
        Merge m = data.merges.get(get(p, "itemid"));
        if (m == null) {
            return fail(1, "合单号不存在");
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Waybill w : m.members) {
            if (!"02".equals(w.status)) {
                return fail(1, signRefusal(w.status));
            }
            total = total.add(w.money).add(w.carriage);
        }
        Payment pay = payment(p, "mergesignfor", total);
        pay.merge = m;
        for (Waybill w : m.members) {
            pay.members.add(w);
            w.status = "03";
            w.payment = pay;
            w.share = w.money.add(w.carriage);
        }
        m.payment = pay;
        data.payments.add(pay);
        JSONObject r = ok();
        r.put("itemid", m.vitemid);
        r.put("status", "03");
        return r;
    }

    private static Payment payment(Map<String, String> p, String action, BigDecimal due) {
        Payment pay = new Payment();
        pay.action = action;
        pay.itemid = get(p, "itemid");
        pay.employeeid = data.employeeId(get(p, "employeeid"));
        pay.paytype = get(p, "paytype");
        pay.cardno = get(p, "cardno");
        pay.refno = get(p, "refno");
        pay.posno = get(p, "posno");
        pay.seqno = get(p, "seqno");
        pay.signfor = get(p, "signfor");
        BigDecimal amount = decimal(get(p, "actualmoney"));
        if (amount == null) {
            BigDecimal money = decimal(get(p, "money"));
            BigDecimal carriage = decimal(get(p, "carriage"));
            amount = money != null ? money.add(carriage != null ? carriage : BigDecimal.ZERO) : due;
        }
        pay.amount = amount.setScale(2, RoundingMode.HALF_UP);
        LocalDateTime now = LocalDateTime.now();
        pay.signDate = now.format(CourierData.DAY);
        pay.payDateTime = get(p, "paydatetime");
        pay.traceTime = pay.payDateTime.matches("\\d{14}") ? pay.payDateTime : now.format(TIME);
        return pay;
    }

    private static JSONObject cancel(Map<String, String> p) throws JSONException {
        Waybill w = data.waybills.get(get(p, "itemid"));
        if (w == null) {
            return fail(1, "运单不存在");
        }
        if (!"03".equals(w.status)) {
            return fail(1, "该运单未签收,不能撤销");
        }
        if (w.payment != null && w.payment.merge != null) {
            return fail(1, "该运单为合单签收,请使用合单撤销(" + w.payment.merge.vitemid + ")");
        }
        if (w.payment != null && !w.payment.payDateTime.equals(get(p, "paydatetime"))) {
            return fail(1, "原交易时间不符");
        }
        if (w.payment != null) {
            data.payments.remove(w.payment);
        }
        w.payment = null;
        w.share = null;
        w.status = "02";
        JSONObject r = ok();
        r.put("itemid", w.itemid);
        r.put("status", w.status);
        return r;
    }

    private static JSONObject mergeCancel(Map<String, String> p) throws JSONException {
        Merge m = data.merges.get(get(p, "itemid"));
        if (m == null) {
            return fail(1, "合单号不存在");
        }
        if (m.payment == null) {
            return fail(1, "该运单未签收,不能撤销");
        }
        for (Waybill w : m.members) {
            if (!"03".equals(w.status) || w.payment != m.payment) {
                return fail(1, "该运单未签收,不能撤销");
            }
        }
        data.payments.remove(m.payment);
        for (Waybill w : m.members) {
            w.payment = null;
            w.share = null;
            w.status = "02";
        }
        m.payment = null;
        JSONObject r = ok();
        r.put("itemid", m.vitemid);
        r.put("status", "02");
        return r;
    }

    private static void putWaybill(JSONObject r, Waybill w) throws JSONException {
        r.put("itemid", w.itemid);
        r.put("status", w.status);
        r.put("addressee", w.addressee);
        r.put("mobile", w.mobile);
        r.put("address", w.address);
        r.put("memo", w.memo);
        r.put("money", fmt(w.money));
        r.put("carriage", fmt(w.carriage));
        r.put("seqno", w.seqno);
        r.put("tenantno", w.tenantno);
        r.put("tenantname", w.tenantname);
        r.put("tenantorderid", w.tenantorderid);
        if (w.liquidateTenantno != null) {
            r.put("liquidate_tenantno", w.liquidateTenantno);
        }
        if (w.liquidatePosno != null) {
            r.put("liquidate_posno", w.liquidatePosno);
        }
    }

    /** The whole of a merged waybill, as query gives it for one. */
    private static void putMerge(JSONObject r, Merge m) throws JSONException {
        Waybill first = m.members.get(0);
        BigDecimal money = BigDecimal.ZERO;
        BigDecimal carriage = BigDecimal.ZERO;
        String status = "02";
        for (Waybill w : m.members) {
            money = money.add(w.money);
            carriage = carriage.add(w.carriage);
            if ("02".equals(status) && !"02".equals(w.status)) {
                status = w.status;
            }
        }
        r.put("itemid", m.vitemid);
        r.put("status", status);
        r.put("addressee", first.addressee);
        r.put("mobile", first.mobile);
        r.put("address", first.address);
        r.put("memo", first.memo);
        r.put("money", fmt(money));
        r.put("carriage", fmt(carriage));
        r.put("seqno", m.seqno);
        r.put("tenantno", first.tenantno);
        r.put("tenantname", first.tenantname);
        r.put("tenantorderid", first.tenantorderid);
        if (first.liquidateTenantno != null) {
            r.put("liquidate_tenantno", first.liquidateTenantno);
        }
        if (first.liquidatePosno != null) {
            r.put("liquidate_posno", first.liquidatePosno);
        }
    }

    private static JSONObject ok() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("code", 0);
        r.put("msg", "成功");
        return r;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject r = new JSONObject();
        try {
            r.put("code", code);
            r.put("msg", msg);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return r;
    }

    private static String statusName(String status) {
        switch (status == null ? "" : status) {
            case "01": return "在途";
            case "02": return "派件中";
            case "03": return "已签收";
            case "04": return "问题件";
            case "05": return "退回";
            case "06": return "在站点";
            default: return "状态未知";
        }
    }

    private static String signRefusal(String status) {
        return "03".equals(status) ? "此运单已签收,不能重复签收"
                : "该运单状态为" + statusName(status) + ",不能签收";
    }

    // ------------------------------------------------------------------ mobileAPI (XML)

    private static String mobileApi(Map<String, String> p) {
        String context = p.getOrDefault("context", "");
        Document doc;
        try {
            doc = parseXml(context);
        } catch (Exception e) {
            doc = null;
        }
        String transtype = doc == null ? "" : text(doc, "transtype");
        if (transtype.isEmpty()) {
            transtype = "-";
        }
        java.util.regex.Matcher mac = MAC_ELEMENT.matcher(context);
        String sentMac = mac.find() ? mac.group(1).trim() : "";
        String signed = MAC_ELEMENT.matcher(XML_DECL.matcher(context).replaceFirst("")).replaceAll("");
        if (sentMac.isEmpty() || !sentMac.equalsIgnoreCase(md5(signed))) {
            return xmlReply(transtype, "A0", "MAC校验失败", null);
        }
        if (doc == null) {
            return xmlReply(transtype, "A2", "报文格式错误", null);
        }
        String employee = data.employeeId(text(doc, "employno"));
        String signdate = text(doc, "signdate");
        if (signdate.isEmpty()) {
            signdate = today();
        }
        switch (transtype) {
            case "T027": return xmlReply(transtype, "00", "成功", t027(employee, signdate));
            case "T028": return xmlReply(transtype, "00", "成功", t028(employee, signdate, doc));
            default: return xmlReply(transtype, "A1", "不支持的交易", null);
        }
    }

    private static String t027(String employee, String signdate) {
        int all = 0, card = 0, cash = 0;
        BigDecimal allAmt = BigDecimal.ZERO, cardAmt = BigDecimal.ZERO, cashAmt = BigDecimal.ZERO;
        for (Payment pay : data.payments) {
            if (!pay.employeeid.equals(employee) || !pay.signDate.equals(signdate)) {
                continue;
            }
            all++;
            allAmt = allAmt.add(pay.amount);
            if ("02".equals(pay.paytype)) {
                card++;
                cardAmt = cardAmt.add(pay.amount);
            } else if ("01".equals(pay.paytype)) {
                cash++;
                cashAmt = cashAmt.add(pay.amount);
            }
        }
        StringBuilder b = new StringBuilder();
        element(b, "signnum", String.valueOf(all));
        element(b, "signamt", fmt(allAmt));
        element(b, "cardpaynum", String.valueOf(card));
        element(b, "cardpayamt", fmt(cardAmt));
        element(b, "cashpaynum", String.valueOf(cash));
        element(b, "cashpayamt", fmt(cashAmt));
        return b.toString();
    }

    private static String t028(String employee, String signdate, Document doc) {
        String status = text(doc, "status");
        if (status.isEmpty()) {
            status = "-1";
        }
        int page = Math.max(1, intOr(text(doc, "page"), 1));
        int size = Math.max(0, intOr(text(doc, "record"), 999));
        List<Waybill> matching = new ArrayList<>();
        for (Waybill w : data.waybills.values()) {
            String day = w.payment != null ? w.payment.signDate : w.date;
            if (employee.equals(w.employeeid) && signdate.equals(day)
                    && ("-1".equals(status) || status.equals(w.status))) {
                matching.add(w);
            }
        }
        long from = Math.min((long) (page - 1) * size, matching.size());
        List<Waybill> list = matching.subList((int) from, (int) Math.min(from + size, matching.size()));

        StringBuilder b = new StringBuilder();
        element(b, "record", String.valueOf(list.size()));
        element(b, "ordernum", String.valueOf(list.size()));
        if (list.isEmpty()) {
            return b.toString();
        }
        List<String> orderno = new ArrayList<>(), st = new ArrayList<>(), trace = new ArrayList<>(),
                payway = new ArrayList<>(), coddtl = new ArrayList<>(), cardid = new ArrayList<>(),
                address = new ArrayList<>(), people = new ArrayList<>(), tel = new ArrayList<>();
        for (Waybill w : list) {
            Payment pay = w.payment;
            orderno.add(w.itemid);
            st.add(w.status);
            if (pay == null) {
                trace.add(w.date + "000000");
                payway.add("00");
                coddtl.add(fmt(w.money.add(w.carriage)));
                cardid.add("-");
            } else {
                trace.add(pay.traceTime);
                payway.add(pay.paytype);
                coddtl.add(fmt(w.share != null ? w.share : pay.amount));
                cardid.add(pay.cardno);
            }
            address.add(w.address);
            people.add(w.addressee);
            tel.add(w.mobile);
        }
        element(b, "orderno", joined(orderno));
        element(b, "status", joined(st));
        element(b, "tracetime", joined(trace));
        element(b, "payway", joined(payway));
        element(b, "coddtl", joined(coddtl));
        element(b, "cardid", joined(cardid));
        element(b, "address", joined(address));
        element(b, "people", joined(people));
        element(b, "peopletel", joined(tel));
        return b.toString();
    }

    /** ';'-joined list; an empty value becomes "-" (the app's split would drop trailing ones). */
    private static String joined(List<String> values) {
        StringBuilder b = new StringBuilder();
        for (String v : values) {
            if (b.length() > 0) {
                b.append(';');
            }
            String s = v == null ? "" : v.trim().replace(';', '；');
            b.append(s.isEmpty() ? "-" : s);
        }
        return b.toString();
    }

    private static String xmlReply(String transtype, String code, String msg, String body) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        b.append("<transaction><transaction_header>");
        element(b, "version", "1.0");
        element(b, "transtype", transtype);
        element(b, "response_code", code);
        element(b, "response_msg", msg);
        b.append("</transaction_header>");
        if (body != null && !body.isEmpty()) {
            b.append("<transaction_body>").append(body).append("</transaction_body>");
        }
        return b.append("</transaction>").toString();
    }

    /** Appends an element; never an empty one (the app reads the first child text). */
    private static void element(StringBuilder b, String name, String value) {
        String v = value == null || value.isEmpty() ? "-" : value;
        b.append('<').append(name).append('>').append(escape(v)).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // parser without that feature
        }
        f.setExpandEntityReferences(false);
        DocumentBuilder db = f.newDocumentBuilder();
        db.setErrorHandler(null);
        return db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document doc, String name) {
        NodeList nl = doc.getElementsByTagName(name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
    }

    // ------------------------------------------------------------------ geocoder

    private static String geocode(Map<String, String> p) {
        String[] at = data.addresses.get(p.getOrDefault("src.address", "").trim());
        JSONObject r = new JSONObject();
        try {
            r.put("code", 0);
            r.put("latitude", at == null ? "" : at[0]);
            r.put("longitude", at == null ? "" : at[1]);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return r.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static String get(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static BigDecimal decimal(String s) {
        try {
            return s == null || s.isBlank() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fmt(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String today() {
        return LocalDate.now().format(CourierData.DAY);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
