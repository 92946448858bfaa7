/*
 * Drives the payment screens of the app end to end under Robolectric: it logs a parent in, opens a
 * notice from the expandable notice list, fills the item quantities, signs with the password, and
 * pays by clicking a payment radio button. It then checks the dialogs, alerts, toasts and activity
 * results that follow. The static helpers each poll through idleUntil until a view, dialog or
 * alert shows the expected text, so every step waits for the portal's asynchronous replies before
 * the next one acts. Order matters across a test: a card must be paired before a Tap & Go payment
 * can succeed, and retryPayment needs notice 104 to be signed but not yet paid.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.MessageCentreJobsTest.decor;
import static org.lanvalix.mmct.parentapp.MessageCentreJobsTest.drawer;
import static org.lanvalix.mmct.parentapp.MessageCentreJobsTest.followNext;
import static org.lanvalix.mmct.parentapp.MessageCentreJobsTest.text;
import static org.lanvalix.mmct.parentapp.MessageCentreJobsTest.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alipay.sdk.app.PayTask;
import com.hktpayment.tapngosdk.TapNGoPayResult;
import com.hktpayment.tapngosdk.TapNGoPaymentActivity;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Paying a notice's fee and retrying it, the payment history, pairing a Tap & Go card. */
public class PaymentJobsTest extends AppTest {

    /* ---------- helpers, shared with MessageCentreJobsTest ---------- */

    /** The dialog shown last, once it shows the text. */
    static Dialog dialogShowing(String text) {
        // The condition holds only when the latest dialog exists, is showing, and its decor view's
        // visible texts include the text. A dialog that is still closed or still loading keeps the
        // wait going.
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text);
        });
        // Fetched again because the lambda's local variable cannot escape it. Once the wait ends,
        // this is the dialog that matched, unless yet another dialog opened in between.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the button of the dialog shown last that shows the label. */
    static void press(String dialogText, String label) {
        Dialog d = dialogShowing(dialogText);
        // Dialog buttons are TextViews, so this clicks the first view that views() returns for the
        // label. If no such view exists, get(0) throws IndexOutOfBoundsException instead of
        // waiting.
        views(d.getWindow().getDecorView(), TextView.class, label).get(0).performClick();
        // An already-true condition serves throughout as a single settling step after a click,
        // before the caller inspects the result.
        idleUntil(() -> true);
    }

    /** Clicks the view under root that shows the label, once it is shown. */
    static void clickWhenShown(View root, String label) {
        // Waits first, because the page may still be filling in when this is called, and an
        // immediate get(0) would then throw.
        idleUntil(() -> !views(root, TextView.class, label).isEmpty());
        views(root, TextView.class, label).get(0).performClick();
        idleUntil(() -> true);
    }

    /**
     * Waits until the latest AlertDialog is showing with exactly this message. String.valueOf
     * turns a null message into the text "null", so equals never sees null and does not throw.
     */
    static AlertDialog alertShows(String message) {
        idleUntil(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && message.equals(String.valueOf(shadowOf(a).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /* ---------- paths through the screens ---------- */

    static Activity loginParent1() {
        Activity main = login("parent1", "Pass1234");
        // The notice list is an ExpandableListView on the main screen. Returning only once it
        // exists lets openNotice search it straight away.
        idleUntil(() -> !views(decor(main), ExpandableListView.class, null).isEmpty());
        return main;
    }

    /** Taps the notice in the first child's notice list and opens the detail screen. */
    static NoticeDetailActivity openNotice(Activity main, int nid) {
        // Single-element arrays let the lambda pass its findings out. A flat position of -1 means
        // the notice has not been found yet.
        int[] flat = {-1};
        ExpandableListView[] list = new ExpandableListView[1];
        idleUntil(() -> {
            for (ExpandableListView l : views(decor(main), ExpandableListView.class, null)) {
                for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++) {
                    for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++) {
                        // Scans every group and child of every notice list on the screen, and the
                        // last match wins. The wait keeps retrying until the list's data has
                        // loaded.
                        if (((Notice) l.getExpandableListAdapter().getChild(g, c)).getId() == nid) {
                            list[0] = l;
                            // performItemClick takes a flat position, which counts group headers
                            // and the visible children. For example, with group 0 expanded over
                            // two children, child 0 of an expanded group 1 sits at flat position
                            // 4: header 0, children 1 and 2, header 3, then the child at 4.
                            flat[0] = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        }
                    }
                }
            }
            return flat[0] >= 0;
        });
        // The click needs no view and no row id. It is the flat position that selects the notice.
        list[0].performItemClick(null, flat[0], 0);
        // The click starts the detail screen, and followNext hands back that newly started
        // activity.
        NoticeDetailActivity detail = followNext(main, NoticeDetailActivity.class);
        return detail;
    }

    /** The page of the notice detail pager that shows the notice title. */
    static View page(NoticeDetailActivity detail, String title) {
        androidx.viewpager.widget.ViewPager pager = detail.findViewById(R.id.pager);
        View[] found = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (visibleTexts(pager.getChildAt(i)).contains(title)) {
                    found[0] = pager.getChildAt(i);
                }
            }
            // A pager keeps several pages as children, so the page is picked by its visible title.
            // It is used only once no view with the id pb_retrypay remains in it.
            return found[0] != null && views(found[0], View.class, null).stream().noneMatch(v -> v.getId() == R.id.pb_retrypay);
        });
        return found[0];
    }

    /** Orders one summer shirt on notice 104, signs it with the password and opens the payment screen. */
    static NoticePaymentActivity signUniformOrder(Activity main) {
        NoticeDetailActivity detail = openNotice(main, 104);
        View page = page(detail, "School Uniform Order");
        List<EditText> quantities = new ArrayList<>();
        // Only the quantity fields count. Other EditTexts on the page are skipped by comparing
        // their ids.
        for (EditText e : views(page, EditText.class, null)) {
            if (e.getId() == R.id.editText_notice_detail_reply_quantity_item) {
                quantities.add(e);
            }
        }
        assertEquals(3, quantities.size());
        // One of the first item and none of the others. With the notice's prices 120, 280 and 65,
        // that gives 1×120 + 0×280 + 0×65 = 120.00, the total that the tests check on the payment
        // screen.
        quantities.get(0).setText("1");
        quantities.get(1).setText("0");
        quantities.get(2).setText("0");
        idleUntil(() -> true);
        clickWhenShown(page, text(R.string.action_sign_and_pay));
        // Signing opens a password dialog, and its first EditText takes the account's password.
        Dialog password = dialogShowing(text(R.string.label_sign_confirm));
        views(password.getWindow().getDecorView(), EditText.class, null).get(0).setText("Pass1234");
        press(text(R.string.label_sign_confirm), text(R.string.action_sign_confirm));
        // The detail screen, not main, starts the payment screen, so the next activity is followed
        // from it.
        return followNext(detail, NoticePaymentActivity.class);
    }

    /** Pairs the first child's Tap & Go card on My Tap & Go Card; the SDK stand-in answers with the token. */
    static void pairCard(Activity main, String token) {
        drawer(main, R.string.title_my_tap_n_go_card);
        MyTapNGoCardActivity card = followNext(main, MyTapNGoCardActivity.class);
        idleUntil(() -> !views(decor(card), TextView.class, text(R.string.action_add_card)).isEmpty());
        // The pairing result must be set before the click that launches TapNGoPaymentActivity.
        // Result code "0" together with the token makes the pairing succeed with that token.
        TapNGoPaymentActivity.setNextResultForTest(new TapNGoPayResult("0", token), true);
        views(decor(card), TextView.class, text(R.string.action_add_card)).get(0).performClick();
        press(text(R.string.action_open_reminder), text(R.string.action_open));
        // The remove-card action appears only once a card is paired, so it serves as the signal
        // that pairing finished.
        idleUntil(() -> !views(decor(card), TextView.class, text(R.string.action_remove_card)).isEmpty());
        // Closes the card screen so that main is in front again for the steps that follow.
        card.finish();
    }

    /**
     * The method argument is the id of a payment radio button. It is selected first, because the
     * pay button acts on the selected method.
     */
    static void pay(NoticePaymentActivity payment, int method) {
        payment.findViewById(method).performClick();
        payment.findViewById(R.id.button_notice_pay).performClick();
        idleUntil(() -> true);
    }

    static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's shadow package manager, so the app's
        // installed-app checks find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /* ---------- jobs ---------- */

    @Test
    public void signAndPayWithPairedTapAndGoCard() throws Exception {
        Activity main = loginParent1();
        pairCard(main, "tng-token-0001");
        NoticePaymentActivity payment = signUniformOrder(main);
        // One summer shirt at 120 makes the total that the screen shows.
        assertTrue(visibleTexts(decor(payment)).contains(text(R.string.label_notice_detail_hkd, "120.00")));
        // the connection lost: the network message, and Pay Now pays once it is back
        pay(payment, R.id.rb_tapngo);
        AlertDialog payNow = alertShows(text(R.string.action_pay_now));
        // The portal goes down after the Pay Now alert has appeared but before it is confirmed, so
        // it is the payment call itself that fails with the network error toast.
        portal.stop();
        payNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(R.string.alert_payment_network_error).equals(ShadowToast.getTextOfLatestToast()));
        // Restarted on the same port as the parentapp.server URL, so the app's unchanged base URL
        // reaches it again.
        portal.start(java.net.URI.create(System.getProperty("parentapp.server")).getPort());
        pay(payment, R.id.rb_tapngo);
        alertShows(text(R.string.action_pay_now)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog success = dialogShowing(text(R.string.hint_pay_confirm_title));
        String reference = ((TextView) success.findViewById(R.id.textView_ref_no)).getText().toString();
        assertTrue(reference, reference.startsWith("TNG-"));
        press(text(R.string.hint_pay_confirm_title), text(R.string.action_pay_ok));
        // Confirming the success dialog closes the payment screen with RESULT_OK, which the detail
        // screen receives.
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        // the portal lists the payment in the child's history
        drawer(main, R.string.title_payment_history);
        idleUntil(() -> visibleTexts(decor(main)).contains("School Uniform Order"));
    }

    @Test
    public void retryAfterLeavingThePaymentAndNoRetryPastThePaymentDeadline() {
        Activity main = loginParent1();
        NoticePaymentActivity payment = signUniformOrder(main);
        // Leaving with the previous-page action cancels the payment, while the signature stays
        // stored.
        payment.findViewById(R.id.textView_form_action_prev).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());

        // signed but unpaid: the notice offers to retry the payment, after the password
        NoticeDetailActivity detail = openNotice(main, 104);
        clickWhenShown(page(detail, "School Uniform Order"), text(R.string.action_retry_pay));
        // Retrying asks for confirmation in an alert before the password dialog opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog password = dialogShowing(text(R.string.label_sign_confirm));
        views(password.getWindow().getDecorView(), EditText.class, null).get(0).setText("wrong");
        press(text(R.string.label_sign_confirm), text(R.string.action_sign_confirm));
        // A wrong password only raises a toast and leaves the same password dialog open, so the
        // next lines reuse it.
        assertEquals(text(R.string.alert_change_password_current_wrong), ShadowToast.getTextOfLatestToast());
        views(password.getWindow().getDecorView(), EditText.class, null).get(0).setText("Pass1234");
        press(text(R.string.label_sign_confirm), text(R.string.action_sign_confirm));
        NoticePaymentActivity retry = followNext(detail, NoticePaymentActivity.class);
        assertTrue(visibleTexts(decor(retry)).contains(text(R.string.label_notice_detail_hkd, "120.00")));

        // notice 117 was signed, not paid, and its payment deadline has passed: no retry
        View overdue = page(openNotice(main, 117), "Art Materials Fee");
        assertTrue(views(overdue, TextView.class, text(R.string.action_retry_pay)).isEmpty());
        assertTrue(views(overdue, TextView.class, text(R.string.action_sign_and_pay)).isEmpty());
    }

    @Test
    public void tapAndGoBranches() {
        Activity main = loginParent1();
        // no card paired for the school: the screen offers to add one
        NoticePaymentActivity payment = signUniformOrder(main);
        // With no card paired, Tap & Go payment opens the add-card dialog instead of the Pay Now
        // alert.
        pay(payment, R.id.rb_tapngo);
        press(text(R.string.hint_add_card_title), text(R.string.action_add_now));
        // The started activity is only checked here, not followed, so the payment screen stays on
        // top.
        assertEquals(MyTapNGoCardActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());

        // a card whose wallet holds too little, then one whose account is invalid
        pairCard(main, "tng-token-0002");
        NoticePaymentActivity retry = retryPayment(main);
        pay(retry, R.id.rb_tapngo);
        alertShows(text(R.string.action_pay_now)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertShows(text(R.string.alert_insufficient_amount));
        // After that failure the payment screen stays open, so the payment can be tried again.
        assertFalse(retry.isFinishing());

        drawer(main, R.string.title_my_tap_n_go_card);
        MyTapNGoCardActivity card = followNext(main, MyTapNGoCardActivity.class);
        // The first card is removed before another one is paired, and the add-card action coming
        // back shows that the removal finished.
        clickWhenShown(decor(card), text(R.string.action_remove_card));
        idleUntil(() -> visibleTexts(decor(card)).contains(text(R.string.action_add_card)));
        card.finish();
        pairCard(main, "tng-token-0003");
        retry = retryPayment(main);
        pay(retry, R.id.rb_tapngo);
        alertShows(text(R.string.action_pay_now)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertShows(text(R.string.alert_payment_account_invalid));
    }

    /** Opens notice 104 again and retries its payment with the password. */
    static NoticePaymentActivity retryPayment(Activity main) {
        // Works only while notice 104 is signed but unpaid, because the retry action is shown only
        // in that state.
        NoticeDetailActivity detail = openNotice(main, 104);
        clickWhenShown(page(detail, "School Uniform Order"), text(R.string.action_retry_pay));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog password = dialogShowing(text(R.string.label_sign_confirm));
        views(password.getWindow().getDecorView(), EditText.class, null).get(0).setText("Pass1234");
        press(text(R.string.label_sign_confirm), text(R.string.action_sign_confirm));
        return followNext(detail, NoticePaymentActivity.class);
    }

    @Test
    public void alipayHkAndPpsComeBackUnpaidUnlessTheStandInSaysPaid() {
        Activity main = loginParent1();
        NoticePaymentActivity payment = signUniformOrder(main);
        // With no Alipay app installed, the app offers to install one, and "not now" abandons the
        // payment screen.
        pay(payment, R.id.rb_alipay);
        press(text(R.string.hint_not_install_alipayhk), text(R.string.action_not_now));
        assertTrue(payment.isFinishing());

        // Both packages are installed so that the app takes its paying path instead of the
        // not-installed prompt.
        installApp("hk.alipay.wallet");
        installApp("com.pps.app");
        NoticePaymentActivity alipay = retryPayment(main);
        pay(alipay, R.id.rb_alipay);
        // The order is still unpaid, so the alert is formatted with 4, the status code that the
        // portal reports for an order with no completed payment.
        alertShows(text(R.string.alert_payment_cannot_complete, 4));

        // Fixes the result string that PayTask returns for the next payment. It carries the order
        // info with success="true", so the app goes on to the success dialog with an ALI-
        // reference.
        PayTask.setNextResultForTest("resultStatus={9000};memo={};result={" + PayTask.ORDER_INFO + "&success=\"true\"}");
        pay(alipay, R.id.rb_alipay);
        Dialog success = dialogShowing(text(R.string.hint_pay_confirm_title));
        assertTrue(((TextView) success.findViewById(R.id.textView_ref_no)).getText().toString().startsWith("ALI-"));
    }

    @Test
    public void ppsGoesToThePpsAppAndComesBackUnpaid() {
        Activity main = loginParent1();
        installApp("com.pps.app");
        NoticePaymentActivity payment = signUniformOrder(main);
        pay(payment, R.id.rb_pps);
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent. It waits for one that has
        // a data URI, because other started activities carry no URI.
        idleUntil(() -> (started[0] = shadowOf(payment).getNextStartedActivity()) != null && started[0].getData() != null);
        Intent pps = started[0];
        // The request URI names the PPS app's scheme and carries a unique token and the callback
        // URL on which the app expects to be reopened.
        assertTrue(pps.getDataString(), pps.getDataString().startsWith("ppsmobilehk://payment/request?uniquetoken="));
        assertTrue(pps.getDataString().endsWith("&callbackurl=smartschoolapp://payment/callback"));
        // the PPS app calls back: the callback screen closes, the payment screen asks the portal
        Intent callback = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("smartschoolapp://payment/callback"));
        // The app's manifest sends the callback scheme to NoticePaymentActivity, so the PPS app's
        // return lands on the payment screen.
        assertEquals(NoticePaymentActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(callback, 0).activityInfo.name);
        // The activity opened by the callback closes at once, leaving the original payment screen
        // to do the checking.
        assertTrue(open(NoticePaymentActivity.class, callback).isFinishing());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and restart replay the return from the PPS app. On restart the payment
        // screen queries the portal, and since the order is unpaid it shows the cancel text as a
        // toast.
        host.callActivityOnPause(payment);
        host.callActivityOnStop(payment);
        host.callActivityOnRestart(payment);
        idleUntil(() -> text(R.string.action_cancel).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paymentHistoryPerChildWithItsFilter() {
        Activity main = loginParent1();
        drawer(main, R.string.title_payment_history);
        // Waits both for the history to arrive and for the refresh indicator to stop, so that the
        // texts read next are final.
        idleUntil(() -> visibleTexts(decor(main)).contains("Textbook Fee") && !refreshing(decor(main)));
        List<String> texts = visibleTexts(decor(main));
        assertTrue(texts.contains("Swimming Course Fee"));
        // The empty-list hint appears alongside the payments as well.
        assertTrue(texts.contains(text(R.string.hint_no_item_found)));

        shadowOf(main).clickMenuItem(R.id.action_payment_history_filter);
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView periods = (ListView) filter.getContentView();
        periods.performItemClick(null, 4, 0); // Past 6 Months
        // The shorter period drops the older Textbook Fee payment and keeps the newer Swimming
        // Course Fee one.
        idleUntil(() -> !visibleTexts(decor(main)).contains("Textbook Fee"));
        assertTrue(visibleTexts(decor(main)).contains("Swimming Course Fee"));
        // Picking a period closes the filter popup by itself.
        assertFalse(filter.isShowing());

        // the refunded payment's details
        ListView list = views(decor(main), ListView.class, "Swimming Course Fee").get(0);
        // Row 1 of that list opens the detail dialog of the refunded payment.
        list.performItemClick(null, 1, 0);
        Dialog details = dialogShowing(text(R.string.label_payment_history_title));
        // The refund row is shown only for a refunded payment.
        assertTrue(details.findViewById(R.id.row_refund_amount).isShown());
        assertTrue(visibleTexts(details.getWindow().getDecorView()).contains("AlipayHK"));

        press(text(R.string.label_payment_history_title), text(android.R.string.ok));
        // The filter menu is clicked again, but the periods list from the first popup is reused
        // for the pick.
        shadowOf(main).clickMenuItem(R.id.action_payment_history_filter);
        periods.performItemClick(null, 1, 0); // Past Week
        // The one-week period also drops the Swimming Course Fee payment.
        idleUntil(() -> !visibleTexts(decor(main)).contains("Swimming Course Fee"));
    }

    @Test
    public void pairAndUnpairATapAndGoCard() {
        Activity main = loginParent1();
        drawer(main, R.string.title_my_tap_n_go_card);
        MyTapNGoCardActivity card = followNext(main, MyTapNGoCardActivity.class);
        // Both lines of the test are awaited separately, because each child's section of the card
        // screen fills in on its own.
        idleUntil(() -> visibleTexts(decor(card)).contains(text(R.string.action_add_card)));
        // the second child's school takes no Tap & Go
        idleUntil(() -> visibleTexts(decor(card)).contains(text(R.string.hint_not_using_tng)));

        // without the Tap & Go app the SDK stand-in answers that pairing failed
        views(decor(card), TextView.class, text(R.string.action_add_card)).get(0).performClick();
        // No pairing result has been set and the Tap & Go app is absent, so opening leads to the
        // not-installed prompt.
        press(text(R.string.action_open_reminder), text(R.string.action_open));
        press(text(R.string.hint_not_install_tng), text(R.string.action_not_now));
        // Declining that prompt leaves the card unpaired, and the add action is still shown.
        assertTrue(visibleTexts(decor(card)).contains(text(R.string.action_add_card)));

        TapNGoPaymentActivity.setNextResultForTest(new TapNGoPayResult("0", "tng-token-0001"), true);
        views(decor(card), TextView.class, text(R.string.action_add_card)).get(0).performClick();
        press(text(R.string.action_open_reminder), text(R.string.action_open));
        idleUntil(() -> visibleTexts(decor(card)).contains(text(R.string.action_remove_card)));
        // After pairing, the success reminder names the child's school.
        assertTrue(visibleTexts(decor(card)).contains(
                text(R.string.hint_add_card_successfully_reminder0, "Harbour View Primary School")));

        // Removing the card brings the add action back.
        views(decor(card), TextView.class, text(R.string.action_remove_card)).get(0).performClick();
        idleUntil(() -> visibleTexts(decor(card)).contains(text(R.string.action_add_card)));
        assertNotNull(card);
    }
}
