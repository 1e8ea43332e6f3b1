/*
 * State of the courier server replacement (see CourierServer): the shop, employees, problem
 * types, geocoder addresses and waybills read from server-data.json, plus what changes while it
 * runs (quick waybills, merged waybills, sign-for payments). Not thread-safe: CourierServer
 * guards every access with one lock.
 */
package stubs.server;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CourierData {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    static final class Employee {
        String account, password, name, employeeid, mobile;
    }

    static final class ProblemType {
        String id, pcode, name;
    }

    /** One sign-for (normal, quick or merged); what the statistics (T027/T028) count. */
    static final class Payment {
        String action, itemid, employeeid, paytype, cardno, refno, posno, seqno, signfor;
        String signDate;     // yyyyMMdd, server day of the sign-for
        String payDateTime;  // as sent by the app
        String traceTime;    // yyyyMMddHHmmss
        BigDecimal amount;
        Merge merge;         // set for a merged sign-for
        final List<Waybill> members = new ArrayList<>();
    }

    static final class Waybill {
        String itemid, status, employeeid, addressee, mobile, address, memo, seqno;
        String tenantno, tenantname, tenantorderid, liquidateTenantno, liquidatePosno;
        String date; // yyyyMMdd: the day it was handed to the courier
        BigDecimal money, carriage;
        boolean quick;
        String problemCode, problemMemo, problemEmergent;
        Payment payment;     // while signed through this server
        BigDecimal share;    // this waybill's part of the payment
    }

    /** A merged waybill ("HD" + yyyyMMdd + counter) collecting several waybills. */
    static final class Merge {
        String vitemid, employeeid, seqno, date;
        final List<Waybill> members = new ArrayList<>();
        Payment payment;
    }

    String shopname, shopid, termid, siteid, sitename, dataversion;
    String problemVersion;
    final List<Employee> employees = new ArrayList<>();
    final List<ProblemType> problemTypes = new ArrayList<>();
    final Map<String, String[]> addresses = new LinkedHashMap<>(); // address -> {lat, lng}
    final Map<String, Waybill> waybills = new LinkedHashMap<>();
    final Map<String, Merge> merges = new LinkedHashMap<>();
    final List<Payment> payments = new ArrayList<>();
    int mergeCounter;
    int seqCounter;

    static CourierData load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        try {
            return parse(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad server data file " + file + ": " + e.getMessage(), e);
        }
    }

    private static CourierData parse(JSONObject root) throws JSONException {
        CourierData d = new CourierData();
        JSONObject shop = root.getJSONObject("shop");
        d.shopname = shop.getString("shopname");
        d.shopid = shop.getString("shopid");
        d.termid = shop.getString("termid");
        d.siteid = shop.getString("siteid");
        d.sitename = shop.getString("sitename");
        d.dataversion = shop.optString("dataversion", "1.00");

        JSONArray emps = root.getJSONArray("employees");
        for (int i = 0; i < emps.length(); i++) {
            JSONObject o = emps.getJSONObject(i);
            Employee e = new Employee();
            e.account = o.getString("account");
            e.password = o.getString("password").toLowerCase();
            e.name = o.getString("name");
            e.employeeid = o.getString("employeeid");
            e.mobile = o.getString("mobile");
            d.employees.add(e);
        }

        JSONObject pt = root.getJSONObject("problemtypes");
        d.problemVersion = pt.getString("version");
        JSONArray types = pt.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            JSONObject o = types.getJSONObject(i);
            ProblemType t = new ProblemType();
            t.id = o.getString("id");
            t.pcode = o.getString("pcode");
            t.name = o.getString("name");
            d.problemTypes.add(t);
        }

        JSONArray addrs = root.optJSONArray("addresses");
        for (int i = 0; addrs != null && i < addrs.length(); i++) {
            JSONObject o = addrs.getJSONObject(i);
            d.addresses.put(o.getString("address").trim(),
                    new String[] {o.getString("latitude"), o.getString("longitude")});
        }

        String today = LocalDate.now().format(DAY);
        JSONArray wbs = root.getJSONArray("waybills");
        for (int i = 0; i < wbs.length(); i++) {
            JSONObject o = wbs.getJSONObject(i);
            Waybill w = new Waybill();
            w.itemid = o.getString("itemid");
            w.status = o.getString("status");
            w.employeeid = o.getString("employeeid");
            w.addressee = o.getString("addressee");
            w.mobile = o.getString("mobile");
            w.address = o.getString("address");
            w.memo = o.getString("memo");
            w.money = money(o.getString("money"));
            w.carriage = money(o.getString("carriage"));
            w.seqno = o.getString("seqno");
            w.tenantno = o.getString("tenantno");
            w.tenantname = o.getString("tenantname");
            w.tenantorderid = o.getString("tenantorderid");
            w.liquidateTenantno = o.has("liquidate_tenantno") ? o.getString("liquidate_tenantno") : null;
            w.liquidatePosno = o.has("liquidate_posno") ? o.getString("liquidate_posno") : null;
            w.date = o.has("date") && !o.getString("date").isEmpty() ? o.getString("date") : today;
            d.waybills.put(w.itemid, w);
        }
        return d;
    }

    private static BigDecimal money(String s) {
        return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    Employee employeeByAccount(String account) {
        for (Employee e : employees) {
            if (e.account.equals(account)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The employeeid for what the app sent as employeeid/employno: an employeeid, or (after the
     * app's auto-login, which keeps the account name) an account. Anything else is kept as sent.
     */
    String employeeId(String sent) {
        String s = sent == null ? "" : sent.trim();
        for (Employee e : employees) {
            if (e.employeeid.equals(s)) {
                return s;
            }
        }
        Employee e = employeeByAccount(s);
        return e != null ? e.employeeid : s;
    }

    String newMergeId() {
        return "HD" + LocalDate.now().format(DAY) + String.format("%04d", ++mergeCounter);
    }

    String newSeqno() {
        return "SQ" + LocalDate.now().format(DAY) + String.format("%04d", ++seqCounter);
    }
}
