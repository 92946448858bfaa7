/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal's
 * payment side and the payment providers behind it): paying a replied notice with a paired
 * Tap & Go card (PayEnotice), AlipayHK and PPS orders and results (getAlipayOrderInfo,
 * getAlipayResult, getPPSOrderInfo, getPPSResult), PaymentHistory, the card pairing calls
 * (QuerySchoolTngAuth, CheckTokenStatus, GetMerTradeID, RecurrentTokenRegistration,
 * RecurrentTokenUnregistration) and the ECA favourites (SaveEcaFavorite, GetEcaFavorite), from
 * the data file's "payment" section. No payment is made here on its own: a card pays only when
 * a pairing registered its token and the data file's wallet of that token covers the amount,
 * an Alipay order only when the app hands back the Alipay SDK's result of a completed payment
 * for it, and a PPS order never (nothing here can complete one).
 */
package portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Payment handlers. Cards (tokens) belong to a parent and a school. */
final class PaymentHandlers {

    /** payment_type values, indexes into the app's payment type names. */
    private static final int TYPE_ALIPAY = 1;
    private static final int TYPE_TAPNGO = 2;
    private static final int TYPE_PPS = 3;

    /** Transaction status of a paid notice. */
    private static final int PAID = 1;

    private PaymentHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "PayEnotice", true, PaymentHandlers::payEnotice);
        stub.register(PortalStub.PARENT3 + "getAlipayOrderInfo", true, PaymentHandlers::getAlipayOrderInfo);
        stub.register(PortalStub.PARENT3 + "getAlipayResult", true, PaymentHandlers::getAlipayResult);
        stub.register(PortalStub.PARENT3 + "getPPSOrderInfo", true, PaymentHandlers::getPPSOrderInfo);
        stub.register(PortalStub.PARENT3 + "getPPSResult", true, PaymentHandlers::getPPSResult);
        stub.register(PortalStub.PARENT3 + "PaymentHistory", true, PaymentHandlers::paymentHistory);
        stub.register(PortalStub.PARENT3 + "QuerySchoolTngAuth", true, PaymentHandlers::querySchoolTngAuth);
        stub.register(PortalStub.PARENT3 + "CheckTokenStatus", true, PaymentHandlers::checkTokenStatus);
        stub.register(PortalStub.PARENT3 + "GetMerTradeID", true, PaymentHandlers::getMerTradeId);
        stub.register(PortalStub.PARENT3 + "RecurrentTokenRegistration", true, PaymentHandlers::registerToken);
        stub.register(PortalStub.PARENT3 + "RecurrentTokenUnregistration", true, PaymentHandlers::unregisterToken);
        stub.register(PortalStub.PARENT3 + "SaveEcaFavorite", true, PaymentHandlers::saveEcaFavorite);
        stub.register(PortalStub.PARENT3 + "GetEcaFavorite", true, PaymentHandlers::getEcaFavorite);
    }

    /* ---------- paying notices ---------- */

    /**
     * {nid, user_id, type (2), amount, amount_without_extra_subsidy} → {tng_reference_id}:
     * charges the session parent's card of the notice's school. Errors: 1007 not a payable
     * notice of the student or not replied, 1 already paid, 5 payment in progress (with
     * transaction_data), 2999 payment deadline passed, 1013 amount differs from the reply's,
     * 1003 no card, 2003 card's account invalid, 2002 insufficient balance.
     */
    static Object payEnotice(Call c) throws PortalError {
        JSONObject parent = c.user();
        JSONObject student = c.student(c.intArg("user_id"));
        if (c.intArg("type") != TYPE_TAPNGO) {
            throw new PortalError(22, "Invalid argument: type");
        }
        JSONObject notice = payableNotice(c, student, c.intArg("nid"), c.strArg("amount"));
        JSONObject token = token(c, parent.getIntValue("user_id"), notice.getString("school"));
        if (token == null) {
            throw new PortalError(1003, "No Tap & Go card is paired for this school");
        }
        JSONObject wallet = null;
        for (JSONObject candidate : PortalState.objects(payment(c).getJSONArray("wallets"))) {
            if (candidate.getString("token").equals(token.getString("token"))) {
                wallet = candidate;
            }
        }
        if (wallet == null || (wallet.containsKey("valid") && !wallet.getBooleanValue("valid"))) {
            throw new PortalError(2003, "The Tap & Go account is invalid");
        }
        BigDecimal amount = new BigDecimal(c.strArg("amount"));
        BigDecimal balance = new BigDecimal(wallet.getString("balance"));
        if (balance.compareTo(amount) < 0) {
            throw new PortalError(2002, "Insufficient amount");
        }
        wallet.put("balance", balance.subtract(amount).toPlainString());
        String reference = reference("TNG");
        paid(c, parent, student, notice, TYPE_TAPNGO, amount, reference, reference("TX"));
        JSONObject result = new JSONObject(true);
        result.put("tng_reference_id", reference);
        return result;
    }

    /**
     * {user_id, nid, amount, subject, body} → {order_info}: a new Alipay order for the notice
     * (errors as PayEnotice; 1009 when the school takes no Alipay).
     */
    static Object getAlipayOrderInfo(Call c) throws PortalError {
        JSONObject parent = c.user();
        JSONObject student = c.student(c.intArg("user_id"));
        JSONObject notice = payableNotice(c, student, c.intArg("nid"), c.strArg("amount"));
        JSONObject alipay = schoolSettings(c, notice.getString("school")).getJSONObject("alipay");
        if (alipay == null) {
            throw new PortalError(1009, "The school does not take AlipayHK");
        }
        JSONObject order = order(c, TYPE_ALIPAY, parent, student, notice, c.strArg("amount"));
        String info = "partner=\"" + alipay.getString("partner") + "\"&seller_id=\"" + alipay.getString("seller_id")
                + "\"&out_trade_no=\"" + order.getString("order_no") + "\"&subject=\"" + c.strArg("subject")
                + "\"&body=\"" + c.strArg("body") + "\"&total_fee=\"" + order.getString("amount")
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        JSONObject result = new JSONObject(true);
        result.put("order_info", info);
        return result;
    }

    /**
     * {nid, user_id, trade_info} → {status_code, status_msg, reference_id}. trade_info is the
     * Alipay SDK's result as key → "quoted value" (empty when the user paid nothing); it pays
     * the student's latest order of the notice when it names that order with success="true" and
     * the order's total_fee. status_code 1 paid now, 2 already paid, 4 not paid.
     */
    static Object getAlipayResult(Call c) throws PortalError {
        JSONObject parent = c.user();
        JSONObject student = c.student(c.intArg("user_id"));
        int nid = c.intArg("nid");
        JSONObject order = latestOrder(c, TYPE_ALIPAY, student.getIntValue("user_id"), nid);
        if (order == null) {
            throw new PortalError(22, "Invalid argument: no order for this notice");
        }
        JSONObject trade = null;
        try {
            trade = c.strArg("trade_info").isEmpty() ? null : JSON.parseObject(c.strArg("trade_info"));
        } catch (JSONException e) {
            // an unreadable result pays nothing
        }
        if (!order.getBooleanValue("paid") && trade != null && "true".equals(unquote(trade.getString("success")))
                && order.getString("order_no").equals(unquote(trade.getString("out_trade_no")))
                && order.getString("amount").equals(unquote(trade.getString("total_fee")))) {
            if (c.state.receipt(nid, student.getIntValue("user_id")).transactionStatus == PAID) {
                return payResult(2, "The notice has already been paid", "");
            }
            order.put("paid", true);
            order.put("reference_id", reference("ALI"));
            paid(c, parent, student, c.state.notice(nid), TYPE_ALIPAY, new BigDecimal(order.getString("amount")),
                    order.getString("reference_id"), unquote(trade.getString("trade_no")));
            return payResult(1, "Trade successful", order.getString("reference_id"));
        }
        if (order.getBooleanValue("paid")) {
            return payResult(2, "Trade successful", order.getString("reference_id"));
        }
        return payResult(4, "Trade not paid", "");
    }

    /**
     * form data[transaction_key] (<student id>_<nid>), data[amount] → {merchantid, referenceno,
     * uniquetoken}: a new PPS order for the notice (errors as PayEnotice; 1009 when the school
     * takes no PPS).
     */
    static Object getPPSOrderInfo(Call c) throws PortalError {
        JSONObject parent = c.user();
        String[] key = transactionKey(c);
        JSONObject student = c.student(Integer.parseInt(key[0]));
        JSONObject notice = payableNotice(c, student, Integer.parseInt(key[1]), c.strArg("amount"));
        JSONObject pps = schoolSettings(c, notice.getString("school")).getJSONObject("pps");
        if (pps == null) {
            throw new PortalError(1009, "The school does not take PPS");
        }
        JSONObject order = order(c, TYPE_PPS, parent, student, notice, c.strArg("amount"));
        order.put("uniquetoken", UUID.randomUUID().toString().replace("-", ""));
        JSONObject result = new JSONObject(true);
        result.put("merchantid", pps.getString("merchantid"));
        result.put("referenceno", order.getString("order_no"));
        result.put("uniquetoken", order.getString("uniquetoken"));
        return result;
    }

    /**
     * form data[transaction_key] → {status_code, status_msg, reference_id} of the latest PPS
     * order of that key: 1 paid, 4 not paid.
     */
    static Object getPPSResult(Call c) throws PortalError {
        String[] key = transactionKey(c);
        JSONObject student = c.student(Integer.parseInt(key[0]));
        JSONObject order = latestOrder(c, TYPE_PPS, student.getIntValue("user_id"), Integer.parseInt(key[1]));
        if (order == null) {
            throw new PortalError(22, "Invalid argument: no order for this transaction key");
        }
        if (order.getBooleanValue("paid")) {
            return payResult(1, "Payment successful", order.getString("order_no"));
        }
        return payResult(4, "Payment not completed", "");
    }

    /**
     * {user_id} → {transaction_records:[…]}: the student's payments, newest first, with the
     * notice's title and number, the class and the school.
     */
    static Object paymentHistory(Call c) throws PortalError {
        JSONObject student = c.student(c.intArg("user_id"));
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : PortalState.objects(records(c))) {
            if (record.getIntValue("user_id") == student.getIntValue("user_id")) {
                records.add(record);
            }
        }
        records.sort((a, b) -> Long.compare(b.getLongValue("paid_time"), a.getLongValue("paid_time")));
        JSONArray list = new JSONArray();
        for (JSONObject record : records) {
            JSONObject notice = c.state.notice(record.getIntValue("nid"));
            JSONObject school = c.state.school(notice != null ? notice.getString("school") : student.getString("school"));
            JSONObject entry = new JSONObject(true);
            entry.put("nid", record.getIntValue("nid"));
            entry.put("title", notice != null ? notice.getString("title") : record.getString("title"));
            entry.put("payment_type", record.getIntValue("payment_type"));
            entry.put("transaction_status", record.getIntValue("transaction_status"));
            entry.put("remark", record.getString("remark"));
            entry.put("amount", record.getString("amount"));
            entry.put("tng_reference_id", record.getString("tng_reference_id"));
            entry.put("tng_transaction_id", record.getString("tng_transaction_id"));
            entry.put("paid_time", record.getLongValue("paid_time"));
            entry.put("refund_time", record.getLongValue("refund_time"));
            entry.put("notice_no", notice != null ? notice.getIntValue("sequence") : record.getIntValue("notice_no"));
            entry.put("class_name", student.getString("class_name"));
            if (school != null) {
                JSONObject schoolName = new JSONObject(true);
                schoolName.put("cname", school.getString("cname"));
                schoolName.put("ename", school.getString("ename"));
                entry.put("school_name", schoolName);
            }
            list.add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("transaction_records", list);
        return result;
    }

    /* ---------- card pairing ---------- */

    /**
     * {user_id, apiusername, apipassword} → {merchant_id, app_id, public_key, app_key} of the
     * student's school. 1008 wrong API credentials, 1009 the school takes no Tap & Go.
     */
    static Object querySchoolTngAuth(Call c) throws PortalError {
        JSONObject student = c.student(c.intArg("user_id"));
        boolean known = false;
        for (JSONObject account : PortalState.objects(payment(c).getJSONArray("api_accounts"))) {
            known |= account.getString("apiusername").equals(c.strArg("apiusername"))
                    && account.getString("apipassword").equals(c.strArg("apipassword"));
        }
        if (!known) {
            throw new PortalError(1008, "API username or password incorrect");
        }
        JSONObject tng = schoolSettings(c, student.getString("school")).getJSONObject("tng");
        if (tng == null) {
            throw new PortalError(1009, "The school is not registered for Tap & Go");
        }
        JSONObject result = new JSONObject(true);
        result.put("merchant_id", tng.getString("merchant_id"));
        result.put("app_id", tng.getString("app_id"));
        result.put("public_key", tng.getString("public_key"));
        result.put("app_key", tng.getString("app_key"));
        return result;
    }

    /** {} → {scodes:[school code]}: the schools for which the session parent has paired a card. */
    static Object checkTokenStatus(Call c) throws PortalError {
        int parentId = c.user().getIntValue("user_id");
        JSONArray codes = new JSONArray();
        for (JSONObject token : PortalState.objects(tokens(c))) {
            if (token.getIntValue("parent_id") == parentId) {
                codes.add(token.getString("school"));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("scodes", codes);
        return result;
    }

    /** {user_id} → {tng_mertrade_id}: a new merchant trade id for a pairing request. */
    static Object getMerTradeId(Call c) throws PortalError {
        c.user();
        JSONObject result = new JSONObject(true);
        result.put("tng_mertrade_id", reference("MT"));
        return result;
    }

    /**
     * {tng_token, user_id}: pairs the card with the session parent for the student's school.
     * 1009 the school takes no Tap & Go, 1001 a card is already paired for that school, 1002 the
     * token belongs to another parent.
     */
    static Object registerToken(Call c) throws PortalError {
        JSONObject parent = c.user();
        JSONObject student = c.student(c.intArg("user_id"));
        String value = c.strArg("tng_token");
        if (value.isEmpty()) {
            throw new PortalError(22, "Invalid argument: tng_token");
        }
        String school = student.getString("school");
        if (schoolSettings(c, school).getJSONObject("tng") == null) {
            throw new PortalError(1009, "The school is not registered for Tap & Go");
        }
        if (token(c, parent.getIntValue("user_id"), school) != null) {
            throw new PortalError(1001, "A card is already registered for this school");
        }
        for (JSONObject token : PortalState.objects(tokens(c))) {
            if (token.getString("token").equals(value) && token.getIntValue("parent_id") != parent.getIntValue("user_id")) {
                throw new PortalError(1002, "The card is associated with another account");
            }
        }
        JSONObject token = new JSONObject(true);
        token.put("parent_id", parent.getIntValue("user_id"));
        token.put("school", school);
        token.put("token", value);
        tokens(c).add(token);
        return null;
    }

    /** {user_id}: removes the session parent's card of the student's school; 1003 without one. */
    static Object unregisterToken(Call c) throws PortalError {
        JSONObject parent = c.user();
        JSONObject student = c.student(c.intArg("user_id"));
        JSONObject token = token(c, parent.getIntValue("user_id"), student.getString("school"));
        if (token == null) {
            throw new PortalError(1003, "No token associated");
        }
        tokens(c).remove(token);
        return null;
    }

    /* ---------- ECA favourites ---------- */

    /**
     * {noticeid, user_id, selection:[position]} → {version}: stores the student's favourite
     * activities of the notice, as the app sends and reads them back: positions in the notice's
     * ECA_activities; 22 for a position outside that list.
     */
    static Object saveEcaFavorite(Call c) throws PortalError {
        JSONObject student = c.student(c.intArg("user_id"));
        JSONObject notice = NoticeHandlers.visibleNotice(c, c.intArg("noticeid"), student);
        int activities = PortalState.objects(notice.getJSONArray("ECA_activities")).size();
        JSONArray selection = c.data.getJSONArray("selection");
        JSONArray stored = new JSONArray();
        for (int i = 0; selection != null && i < selection.size(); i++) {
            if (selection.getIntValue(i) < 0 || selection.getIntValue(i) >= activities) {
                throw new PortalError(22, "Invalid argument: not an activity of this notice");
            }
            stored.add(selection.getIntValue(i));
        }
        JSONObject favorite = favorite(c, student.getIntValue("user_id"), notice.getIntValue("nid"));
        if (favorite == null) {
            favorite = new JSONObject(true);
            favorite.put("user_id", student.getIntValue("user_id"));
            favorite.put("noticeid", notice.getIntValue("nid"));
            favorite.put("version", 0);
            list(c.state.data, "eca_favorites").add(favorite);
        }
        favorite.put("selection", stored);
        favorite.put("version", favorite.getIntValue("version") + 1);
        JSONObject result = new JSONObject(true);
        result.put("version", String.valueOf(favorite.getIntValue("version")));
        return result;
    }

    /** {noticeid, user_id} → {selection:[position]} as last saved ([] when never). */
    static Object getEcaFavorite(Call c) throws PortalError {
        JSONObject student = c.student(c.intArg("user_id"));
        JSONObject notice = NoticeHandlers.visibleNotice(c, c.intArg("noticeid"), student);
        JSONObject favorite = favorite(c, student.getIntValue("user_id"), notice.getIntValue("nid"));
        JSONObject result = new JSONObject(true);
        result.put("selection", favorite == null ? new JSONArray() : favorite.getJSONArray("selection"));
        return result;
    }

    private static JSONObject favorite(Call c, int userId, int nid) {
        for (JSONObject favorite : PortalState.objects(list(c.state.data, "eca_favorites"))) {
            if (favorite.getIntValue("user_id") == userId && favorite.getIntValue("noticeid") == nid) {
                return favorite;
            }
        }
        return null;
    }

    /* ---------- helpers ---------- */

    /**
     * The student's notice nid when it is a payment notice the student has replied to and not
     * paid, for the amount of the reply (see PayEnotice for the errors).
     */
    private static JSONObject payableNotice(Call c, JSONObject student, int nid, String amount) throws PortalError {
        JSONObject notice = c.state.notice(nid);
        if (notice == null || !NoticeHandlers.visibleTo(notice, student, c.now) || NoticeHandlers.isTeacher(student)
                || notice.getIntValue("has_payment") != 1) {
            throw new PortalError(1007, "Invalid notice id");
        }
        PortalState.Receipt receipt = c.state.receipt(nid, student.getIntValue("user_id"));
        if (receipt.reply == null) {
            throw new PortalError(1007, "The notice has not been replied");
        }
        if (receipt.transactionStatus == PAID) {
            throw new PortalError(1, "The notice has already been paid");
        }
        if (receipt.transactionStatus >= 6 && receipt.transactionStatus <= 8) {
            throw new PortalError(5, "The payment is being processed", receipt.transactionData);
        }
        long deadline = notice.getLongValue("payment_deadline");
        if (deadline > 0 && deadline < c.now) {
            throw new PortalError(2999, "The payment deadline has passed");
        }
        Object replied = receipt.reply.get("amount");
        try {
            if (replied == null || new BigDecimal(amount).compareTo(new BigDecimal(replied.toString())) != 0) {
                throw new PortalError(1013, "The amount is not equal to the reply's");
            }
        } catch (NumberFormatException e) {
            throw new PortalError(1013, "The amount is not equal to the reply's");
        }
        return notice;
    }

    /** Records a completed payment: the notice paid for the student, in the change log and the history. */
    private static void paid(Call c, JSONObject parent, JSONObject student, JSONObject notice, int type,
                             BigDecimal amount, String reference, String transactionId) {
        int nid = notice.getIntValue("nid");
        int studentId = student.getIntValue("user_id");
        String money = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        PortalState.Receipt receipt = c.state.receipt(nid, studentId);
        receipt.transactionStatus = PAID;
        JSONObject data = new JSONObject(true);
        data.put("scode", notice.getString("school"));
        data.put("parentaccount", parent.getString("loginname"));
        data.put("type", type);
        data.put("amount", money);
        data.put("paid_time", c.now);
        data.put("reference_id", reference);
        receipt.transactionData = data;
        c.state.log(c.now, studentId, nid, PortalState.EVENT_SIGNED);

        JSONObject record = new JSONObject(true);
        record.put("user_id", studentId);
        record.put("parent_id", parent.getIntValue("user_id"));
        record.put("nid", nid);
        record.put("payment_type", type);
        record.put("transaction_status", PAID);
        record.put("amount", money);
        record.put("tng_reference_id", reference);
        record.put("tng_transaction_id", transactionId);
        record.put("paid_time", c.now);
        record.put("refund_time", 0);
        records(c).add(record);
    }

    private static JSONObject order(Call c, int type, JSONObject parent, JSONObject student, JSONObject notice, String amount) {
        JSONObject order = new JSONObject(true);
        order.put("order_no", reference(type == TYPE_ALIPAY ? "ALIORD" : "PPSORD"));
        order.put("type", type);
        order.put("parent_id", parent.getIntValue("user_id"));
        order.put("user_id", student.getIntValue("user_id"));
        order.put("nid", notice.getIntValue("nid"));
        order.put("amount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
        order.put("paid", false);
        list(payment(c), "orders").add(order);
        return order;
    }

    private static JSONObject latestOrder(Call c, int type, int studentId, int nid) {
        JSONObject latest = null;
        for (JSONObject order : PortalState.objects(list(payment(c), "orders"))) {
            if (order.getIntValue("type") == type && order.getIntValue("user_id") == studentId && order.getIntValue("nid") == nid) {
                latest = order;
            }
        }
        return latest;
    }

    /** data[transaction_key] as {student id, nid}; 22 when malformed. */
    private static String[] transactionKey(Call c) throws PortalError {
        String[] key = c.strArg("transaction_key").split("_");
        if (key.length != 2 || !key[0].matches("\\d+") || !key[1].matches("\\d+")) {
            throw new PortalError(22, "Invalid argument: transaction_key");
        }
        return key;
    }

    private static JSONObject payResult(int code, String message, String reference) {
        JSONObject result = new JSONObject(true);
        result.put("status_code", code);
        result.put("status_msg", message);
        result.put("reference_id", reference);
        return result;
    }

    private static JSONObject token(Call c, int parentId, String school) {
        for (JSONObject token : PortalState.objects(tokens(c))) {
            if (token.getIntValue("parent_id") == parentId && token.getString("school").equals(school)) {
                return token;
            }
        }
        return null;
    }

    /** The payment settings of a school ({} when none). */
    private static JSONObject schoolSettings(Call c, String school) {
        for (JSONObject settings : PortalState.objects(payment(c).getJSONArray("schools"))) {
            if (settings.getString("school").equals(school)) {
                return settings;
            }
        }
        return new JSONObject();
    }

    private static JSONObject payment(Call c) {
        JSONObject payment = c.state.data.getJSONObject("payment");
        if (payment == null) {
            payment = new JSONObject(true);
            c.state.data.put("payment", payment);
        }
        return payment;
    }

    private static JSONArray tokens(Call c) {
        return list(payment(c), "tokens");
    }

    private static JSONArray records(Call c) {
        return list(payment(c), "records");
    }

    /** The array under key, made empty on first use. */
    private static JSONArray list(JSONObject parent, String key) {
        JSONArray list = parent.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            parent.put(key, list);
        }
        return list;
    }

    /** A new reference such as TNG-<16 hex digits>. */
    private static String reference(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }

    /** A value of the SDK result without its surrounding quotes. */
    private static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
