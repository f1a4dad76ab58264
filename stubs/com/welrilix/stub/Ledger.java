// Stands in for the app's server: its data (read from stubs/server-data.txt) and its in-memory
// state (sessions, orders, payments, tickets), and the answer each .ashx call computes from them.
// Request fields are read in the order the app's callers send them.
package com.welrilix.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Ledger {

    static class Customer {
        String email, password, cid, first, last, mobile, stateId, city;
    }

    static class Promo {
        int serv;
        String operator, code, message;
        BigDecimal amount, lowest;
    }

    static class Bill {
        String amount, dueDate;
    }

    static class Order {
        String cid, orderNo, date, service, operator, number, amount, opproduct;
        String promoCode = "empty", promoAmount = "0.00", payAmount, servCharge = "0.00";
        String billingUnit = "", processingCycle = "", billSession = "", status = "Pending";
        int serv;
    }

    static final String[] SERVICES = {"", "Mobile", "Dth", "Bill Pay", "Electricity Bill Pay", "Gas Bill Pay", "Landline Bill Pay"};

    final String baseUrl;
    private final String sessionCode, upgradeCode;
    private final SecureRandom random = new SecureRandom();

    // data
    private String lowestVersion = "0";
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, Set<Integer>> operators = new HashMap<>();   // lower-case label -> services
    private final Map<String, Integer> billerServ = new HashMap<>();
    private final Map<String, String> billerName = new HashMap<>();
    private final Map<Integer, BigDecimal[]> limits = new HashMap<>();
    private final Map<Integer, BigDecimal> charges = new HashMap<>();
    private final List<Promo> promos = new ArrayList<>();
    private final Map<String, Bill> bills = new HashMap<>();               // biller + "|" + consumer no.

    // state
    private final Map<String, String> sessions = new HashMap<>();          // sid -> cid
    private final Map<String, Order> orders = new LinkedHashMap<>();       // in the order they were opened
    private final Set<String> paid = new HashSet<>();
    private final List<String> reports = new ArrayList<>();
    private final List<String> tickets = new ArrayList<>();
    private int orderCount = 0, billSessionCount = 0;

    Ledger(File data, String baseUrl, String sessionCode, String upgradeCode) {
        this.baseUrl = baseUrl;
        this.sessionCode = sessionCode;
        this.upgradeCode = upgradeCode;
        List<String> lines;
        try {
            lines = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] d = line.split("\\|", -1);
            switch (d[0]) {
                case "version":
                    lowestVersion = d[1];
                    break;
                case "customer":
                    Customer c = new Customer();
                    c.email = d[1]; c.password = d[2]; c.cid = d[3]; c.first = d[4]; c.last = d[5];
                    c.mobile = d[6]; c.stateId = d[7]; c.city = d[8];
                    customers.add(c);
                    break;
                case "operator":
                    Set<Integer> servs = new HashSet<>();
                    for (String s : d[1].split(",")) servs.add(Integer.parseInt(s.trim()));
                    operators.put(d[2].toLowerCase(), servs);
                    break;
                case "biller":
                    billerServ.put(d[1], Integer.parseInt(d[2]));
                    billerName.put(d[1], d[3]);
                    break;
                case "limit":
                    limits.put(Integer.parseInt(d[1]), new BigDecimal[]{new BigDecimal(d[2]), new BigDecimal(d[3])});
                    break;
                case "charge":
                    charges.put(Integer.parseInt(d[1]), new BigDecimal(d[2]));
                    break;
                case "promo":
                    Promo p = new Promo();
                    p.serv = Integer.parseInt(d[1]); p.operator = d[2]; p.code = d[3];
                    p.amount = new BigDecimal(d[4]); p.lowest = new BigDecimal(d[5]); p.message = d[6];
                    promos.add(p);
                    break;
                case "bill":
                    Bill b = new Bill();
                    b.amount = d[3]; b.dueDate = d[4];
                    bills.put(d[1] + "|" + d[2], b);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line in " + data + ": " + line);
            }
        }
    }

    synchronized void markPaid(String orderNo) {
        paid.add(orderNo);
    }

    /** The plain answer of an .ashx call, or null for a name the server does not have. */
    synchronized String answer(String name, String[] f) {
        switch (name) {
            case "DownloadNotify": return downloadNotify(f);
            case "AuthUser": return authUser(f);
            case "ForgotPassword": return forgotPassword(f);
            case "CheckService": return checkService(f);
            case "GetOrderNo": return getOrderNo(f);
            case "ElectricityCheck":
            case "GasCheck":
            case "LandlineCheck": return billCheck(f);
            case "ReadPayment": return readPayment(f);
            case "Transactions": return transactions(f);
            case "CustomerProfile": return customerProfile(f);
            case "UpdateProfile": return updateProfile(f);
            case "UpdatePassword": return updatePassword(f);
            case "Support": return support(f);
            case "MyOrders": return myOrders(f);
            default: return null;
        }
    }

    // ---- calls without a session ----

    // f: version, identifier, os release, sdk, board, brand, device, manufacturer, model, phone no.
    private String downloadNotify(String[] f) {
        reports.add(String.join("~", f));
        System.out.println("[stand-in] device report " + reports.size() + ": " + String.join(" ", f));
        return "0~Device report received";
    }

    // f: version, e-mail, password, then the device's details (the calls made after login check the version)
    private String authUser(String[] f) {
        Customer c = customerByEmail(at(f, 1));
        if (c == null || !c.password.equals(at(f, 2))) return "0~Invalid e-mail id or password";
        String sid = token(16);
        sessions.put(sid, c.cid);
        return "1~" + c.cid + "~" + sid + "~" + c.first;
    }

    // f: version, e-mail
    private String forgotPassword(String[] f) {
        if (older(at(f, 0))) return upgradeAnswer();
        Customer c = customerByEmail(at(f, 1).trim());
        if (c == null) return "0~This e-mail id is not registered with us";
        c.password = token(8);
        System.out.println("[stand-in] new password for " + c.email + ": " + c.password);
        return "1~A new password has been sent to " + c.email;
    }

    // ---- calls with cid~sid~version first ----

    /** Upgrade_Code or Session_Code answer when the call may not go on, else null. */
    private String refusal(String[] f) {
        if (older(at(f, 2))) return upgradeAnswer();
        if (!at(f, 0).equals(sessions.get(at(f, 1)))) return sessionCode + "~Your session has expired. Please login again.";
        return null;
    }

    // 1-3: cid, sid, version, serv, amount, number, operator label, opproduct
    // 4-6: cid, sid, version, serv, amount (0.00), consumer no., biller code, service name
    private String checkService(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        int serv = serv(at(f, 3));
        String operator = at(f, 6);
        BigDecimal amount = number(at(f, 4));
        if (serv >= 1 && serv <= 3) {
            Set<Integer> servs = operators.get(operator.toLowerCase());
            if (servs == null || !servs.contains(serv)) return "0~Sorry, " + operator + " is not served at present";
            BigDecimal[] limit = limits.get(serv);
            if (amount == null || amount.compareTo(limit[0]) < 0 || amount.compareTo(limit[1]) > 0)
                return "0~Amount should be between Rs. " + limit[0] + " and Rs. " + limit[1];
        } else if (serv >= 4 && serv <= 6) {
            Integer billerFor = billerServ.get(operator);
            if (billerFor == null || billerFor != serv) return "0~Sorry, this biller is not served at present";
            if (amount == null) amount = BigDecimal.ZERO;
        } else {
            return "0~Unknown service";
        }
        Promo p = promo(serv, operator, amount, null);
        String message = "Service available for " + (serv <= 3 ? operator : billerName.get(operator));
        return "1~" + message + "~" + charge(serv, amount) + "~" + (p == null ? "0~0~No offer at present"
                : p.code + "~" + p.amount + "~" + p.message);
    }

    // 1-3 (OrderSummaryActivity): cid, sid, version, serv, number, amount, operator label, opproduct, promo code, promo amount
    // 4-6 (the bill screens, Login): cid, sid, version, serv, consumer no., 0.00, biller code, "", "", ""
    private String getOrderNo(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        int serv = serv(at(f, 3));
        if (serv < 1 || serv > 6) return "0~Unknown service";
        BigDecimal amount = number(at(f, 5));
        if (amount == null) return "0~Invalid amount";
        Order o = new Order();
        o.cid = at(f, 0);
        o.orderNo = "WX" + (100001 + orderCount++);
        o.date = now();
        o.serv = serv;
        o.service = SERVICES[serv];
        o.number = at(f, 4);
        o.amount = money(amount);
        BigDecimal pay = amount;
        if (serv <= 3) {
            o.operator = at(f, 6);
            o.opproduct = at(f, 7);
            Promo p = promo(serv, o.operator, amount, at(f, 8));
            if (p != null) {
                o.promoCode = p.code;
                o.promoAmount = money(p.amount);
                pay = amount.subtract(p.amount);
            }
        } else {
            String name = billerName.get(at(f, 6));
            o.operator = name == null ? at(f, 6) : name;
            o.opproduct = at(f, 6);
        }
        o.servCharge = charge(serv, amount);
        o.payAmount = money(pay.add(new BigDecimal(o.servCharge)));
        orders.put(o.orderNo, o);
        return "1~" + o.orderNo;
    }

    // cid, sid, version, biller, consumer no., billing unit, processing cycle, amount, "test", order no., ip, device, identifier
    private String billCheck(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        Bill b = bills.get(at(f, 3) + "|" + at(f, 4));
        if (b == null) return "1~E01~Either no bill pending or the consumer number is incorrect~0";
        String session = "BS" + (50001 + billSessionCount++);
        Order o = order(at(f, 9), at(f, 0));
        if (o != null) {
            BigDecimal amount = new BigDecimal(b.amount);
            o.amount = money(amount);
            o.billingUnit = plain(at(f, 5));
            o.processingCycle = plain(at(f, 6));
            o.billSession = session;
            o.servCharge = charge(o.serv, amount);
            o.payAmount = money(amount.add(new BigDecimal(o.servCharge)));
        }
        // OrderSummaryActivity shows the due date by turning characters 2-4 ("Q+E") into "-".
        return "0~0~Bill found for consumer no. " + at(f, 4) + "~" + b.amount + "~" + session + "~" + b.dueDate.replace("-", "Q+E");
    }

    // cid, sid, version, order no., amount, net amount, promo code, first name, e-mail, number, serv,
    // ip / biller, device / billing unit, operator / processing cycle, opproduct, identifier, service charge
    synchronized String postPayment(String[] f) {
        String refused = refusal(f);
        if (refused != null) return pageOf("Payment", "<p>" + html(refused.substring(refused.indexOf('~') + 1)) + "</p>" + cancelLink(at(f, 3)));
        Order o = order(at(f, 3), at(f, 0));
        if (o == null) return pageOf("Payment", "<p>No such order: " + html(at(f, 3)) + "</p>" + cancelLink(at(f, 3)));
        if (number(at(f, 4)) != null) o.amount = money(number(at(f, 4))); // IGL: the amount typed on the summary
        if (number(at(f, 5)) != null) o.payAmount = money(number(at(f, 5)));
        if (number(at(f, 16)) != null) o.servCharge = money(number(at(f, 16)));
        return pageOf("Payment", "<h3>Billing service</h3>"
                + "<p>Order no.: " + html(o.orderNo) + "<br>Customer: " + html(at(f, 7)) + " (" + html(at(f, 8)) + ")"
                + "<br>" + html(o.service) + ", " + html(o.operator) + ", " + html(o.number)
                + "<br>Amount to pay: Rs. " + html(o.payAmount) + "</p>"
                + "<form method=\"get\" action=\"" + baseUrl + "GetPayment.ashx\">"
                + "<input type=\"hidden\" name=\"ono\" value=\"" + html(o.orderNo) + "\">"
                + "<input type=\"submit\" value=\"Pay\"></form>" + cancelLink(o.orderNo));
    }

    /** The gateway's return page: what it holds for the order. */
    synchronized String getPayment(String orderNo) {
        Order o = orderNo == null ? null : orders.get(orderNo);
        if (o == null) return pageOf("Payment", "<p>No such order: " + html(orderNo) + "</p>");
        return pageOf("Payment", "<p>Order no. " + html(o.orderNo) + ": payment "
                + (paid.contains(o.orderNo) ? "received" : "not received") + ".</p><p>Returning to the app...</p>");
    }

    // cid, sid, version, order no.
    private String readPayment(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        Order o = order(at(f, 3), at(f, 0));
        if (o == null) return "0~No such order: " + at(f, 3);
        if (paid.contains(o.orderNo)) return "1~Payment received for order no. " + o.orderNo;
        o.status = "Failed";
        return "0~Payment not received for order no. " + o.orderNo;
    }

    // cid, sid, version, order no., serv, amount, net amount, promo code, operator, number, opproduct,
    // ip, device, identifier[, biller, billing unit, processing cycle, bill session]
    private String transactions(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        int serv = serv(at(f, 4));
        Order o = order(at(f, 3), at(f, 0));
        boolean done = o != null && paid.contains(o.orderNo);
        if (o != null) {
            o.status = done ? "Success" : "Failed";
            if (number(at(f, 6)) != null) o.payAmount = money(number(at(f, 6)));
        }
        String date = now();
        if (serv >= 4 && serv <= 6) {
            String amount = o == null ? "0" : o.amount;
            String ref = "TX" + at(f, 3);
            if (done) return "0~0~Bill payment successful~" + amount + "~" + ref + "~successful";
            return "1~E02~" + (o == null ? "No such order" : "Payment not received") + "~" + amount + "~" + ref + "~unsuccessful";
        }
        // TxnSummaryActivity: "0" unsuccessful; paid: "4" with the promo deducted, "2" a bill payment, "1" a recharge
        String status = !done ? "0" : !o.promoCode.equals("empty") ? "4" : o.serv == 3 ? "2" : "1";
        return status + "~" + date + "~" + (o != null ? o.service : serv >= 1 && serv <= 3 ? SERVICES[serv] : "");
    }

    // cid, sid, version (Refresh may send UpdateProfile's fields; only the first three are read)
    private String customerProfile(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        Customer c = customerByCid(at(f, 0));
        return "1~" + c.first + "~" + c.last + "~" + c.mobile + "~" + c.stateId + "~" + (c.city.isEmpty() ? "empty" : c.city);
    }

    // cid, sid, version, first name, last name, mobile, state id, city
    private String updateProfile(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        Customer c = customerByCid(at(f, 0));
        c.first = at(f, 3);
        c.last = at(f, 4);
        c.mobile = at(f, 5);
        c.stateId = at(f, 6).matches("\\d+") ? at(f, 6) : "";
        c.city = at(f, 7).trim();
        return "1~Your profile has been updated";
    }

    // cid, sid, version, old password, new password
    private String updatePassword(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        Customer c = customerByCid(at(f, 0));
        if (!c.password.equals(at(f, 3))) return "0~Old password is incorrect";
        c.password = at(f, 4);
        return "1~Your password has been changed";
    }

    // cid, sid, version, query type id, name, contact no., feedback, order no.
    private String support(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        String ticket = "T" + (1001 + tickets.size());
        tickets.add(ticket + "~" + String.join("~", f));
        System.out.println("[stand-in] support ticket " + ticket + " (type " + at(f, 3) + ", order " + at(f, 7) + "): " + at(f, 6));
        return "1~Thank you, your query has been recorded. Ticket no. " + ticket;
    }

    // cid, sid, version
    private String myOrders(String[] f) {
        String refused = refusal(f);
        if (refused != null) return refused;
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) if (o.cid.equals(at(f, 0))) mine.add(0, o);
        StringBuilder sb = new StringBuilder("1~" + mine.size());
        for (Order o : mine) {
            String[] row = {o.date, o.service, o.orderNo, o.operator, o.status, o.number, o.amount, o.promoCode,
                    o.promoAmount, o.payAmount, o.servCharge, o.billingUnit, o.processingCycle};
            for (String v : row) sb.append('~').append(v);
        }
        return sb.toString();
    }

    // ---- plain pages ----

    synchronized String page(String name, String orderNo) {
        switch (name) {
            case "MApp_Terms.htm":
                return pageOf("Terms and conditions", "<h3>Terms and conditions</h3>"
                        + "<p>Recharges and bill payments are passed on to the operator or biller once the payment is received.</p>"
                        + "<p>A payment that fails is refunded to the account it came from.</p>"
                        + "<p>Promo offers apply once per order, to the operator and amounts shown with the offer.</p>");
            case "MApp_Offers.htm":
                StringBuilder sb = new StringBuilder("<h3>Offers</h3><ul>");
                for (Promo p : promos) {
                    sb.append("<li>").append(html(p.serv <= 3 ? p.operator : billerName.get(p.operator))).append(": ")
                            .append(html(p.message)).append(" (code ").append(html(p.code)).append(")</li>");
                }
                return pageOf("Offers", sb.append("</ul>").toString());
            case "CancelPayment.htm":
                // A gateway returns a cancelled payment through the response url too.
                return pageOf("Payment cancelled", "<meta http-equiv=\"refresh\" content=\"0; url=" + baseUrl
                        + "GetPayment.ashx?ono=" + html(orderNo) + "\"><p>The payment has been cancelled.</p>");
            default:
                return null;
        }
    }

    // ---- helpers ----

    private Customer customerByEmail(String email) {
        for (Customer c : customers) if (c.email.equalsIgnoreCase(email)) return c;
        return null;
    }

    private Customer customerByCid(String cid) {
        for (Customer c : customers) if (c.cid.equals(cid)) return c;
        return null;
    }

    private Order order(String orderNo, String cid) {
        Order o = orders.get(orderNo);
        return o != null && o.cid.equals(cid) ? o : null;
    }

    /** The offer for this service and operator (or biller code) and amount; with a code, only that offer. */
    private Promo promo(int serv, String operator, BigDecimal amount, String code) {
        for (Promo p : promos) {
            if (p.serv == serv && p.operator.equalsIgnoreCase(operator) && amount.compareTo(p.lowest) >= 0
                    && (code == null || p.code.equalsIgnoreCase(code))) return p;
        }
        return null;
    }

    private String charge(int serv, BigDecimal amount) {
        BigDecimal percent = charges.get(serv);
        return money(percent == null ? BigDecimal.ZERO : amount.multiply(percent).divide(new BigDecimal(100)));
    }

    private boolean older(String version) {
        String[] have = version.split("\\.");
        String[] low = lowestVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, low.length); i++) {
            int a = i < have.length ? digits(have[i]) : 0;
            int b = i < low.length ? digits(low[i]) : 0;
            if (a != b) return a < b;
        }
        return false;
    }

    private String upgradeAnswer() {
        return upgradeCode + "~A newer version of the app is available. Please upgrade to continue.";
    }

    private String token(int length) {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String pageOf(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private String cancelLink(String orderNo) {
        return "<p><a href=\"" + baseUrl + "CancelPayment.htm?ono=" + html(orderNo) + "\">Cancel</a></p>";
    }

    static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static int serv(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A field the app sends as the word "null" when it had no value. */
    private static String plain(String s) {
        return s.equals("null") ? "" : s;
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}
