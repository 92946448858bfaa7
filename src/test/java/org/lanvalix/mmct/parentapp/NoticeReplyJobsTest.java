/*
 * Exercises signing or replying to notices of each reply form through the detail screen and checks
 * what the portal stores. A test starts from parentNotices, opens a notice, and fills options or
 * text found by walking the view tree with all and option. It presses Sign and confirms with
 * signAndConfirm, waits for the detail screen to finish, then reads the reply JSON from the portal
 * receipt for the notice id and child. Alerts are told apart by comparing each with the one shown
 * before. Results reach opener screens through receiveResult.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.CHILD;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.alertAfter;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.detailPage;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.nextScreen;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.noticePage;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.openNotice;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.parentNotices;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.portalState;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.pressAlert;
import static org.lanvalix.mmct.parentapp.NoticeJobsTest.tapNotice;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portalstub.PortalState;

/** Signing or replying to each reply type, its errors, and ECA choices and favourites. */
public class NoticeReplyJobsTest extends AppTest {

    /** The views of that class under the root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: a matching ViewGroup is added and also descended into, so nested matches
        // are included in layout order.
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The radio button or check box whose text starts with the option. */
    static CompoundButton option(View root, String text) {
        // Matches by prefix, and the first button in layout order wins. A short prefix such as "M"
        // can therefore hit an unintended button unless the root is narrowed to one question's
        // view.
        for (CompoundButton button : all(root, CompoundButton.class)) {
            if (button.getText().toString().startsWith(text)) {
                return button;
            }
        }
        throw new AssertionError("no option " + text);
    }

    static Button signButton(View page) {
        return page.findViewById(R.id.button_notice_detail_sign);
    }

    /** Presses Sign and OK in the app's confirmation; returns that confirmation. */
    static AlertDialog signAndConfirm(NoticeDetailActivity detail, String confirmation) {
        // The alert shown before is captured so that alertAfter waits for the new confirmation
        // rather than an older one. Callers get the confirmation back so they can wait for
        // whatever alert follows it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View page = detailPage(detail);
        // performClick runs the click listener even on a disabled view, so the enabled check is
        // what proves the form is complete.
        assertTrue(signButton(page).isEnabled());
        signButton(page).performClick();
        assertEquals(confirmation, alertAfter(before));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        return confirm;
    }

    static JSONObject reply(int nid) {
        // Stays null until the app's reply for this notice and the first child has reached the
        // portal.
        return portalState().receipt(nid, CHILD).reply;
    }

    /** The body's page has loaded, as the WebView reports it to its client. */
    static void pageLoaded(View page) {
        android.webkit.WebView body = page.findViewById(R.id.webView_notice_detail_body);
        // The shadow WebView records loads without running pages, so the client's onPageFinished
        // is called by hand with a null URL.
        shadowOf(body).getWebViewClient().onPageFinished(body, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, which presses the view while it clicks. */
    static void tap(View view) {
        // The view stays pressed during the click, so code that reads isPressed while handling it
        // sees a press.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signChoiceThenTheReplyReadsBack() {
        Activity main = parentNotices();
        NoticeDetailActivity detail = openNotice(main, "Parent-Teacher Meeting Attendance");
        View page = detailPage(detail);
        // Nothing chosen yet: the form is incomplete and Sign stays off.
        assertTrue(signButton(page).isShown());
        // A choice notice keeps Sign disabled until an option is picked.
        assertFalse(signButton(page).isEnabled());
        option(page, "Will attend").performClick();
        signAndConfirm(detail, detail.getString(R.string.dialog_sign_notice));
        idleUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // A choice reply is stored as a JSON array of the chosen option indexes; "Will attend" is
        // index 0.
        assertEquals("[0]", JSON.toJSONString(reply(102).get("reply")));

        // Back on the list, the change comes in and the notice shows the reply.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        idleUntil(() -> NoticeJobsTest.listed(noticePage(main, CHILD), "Parent-Teacher Meeting Attendance").isReplied()
                && !refreshing(noticePage(main, CHILD)));
        NoticeDetailActivity again = openNotice(main, "Parent-Teacher Meeting Attendance");
        idleUntil(() -> visibleTexts(detailPage(again)).contains(again.getString(R.string.label_notice_detail_signed))
                && NoticeJobsTest.loaded(detailPage(again)));
        View shown = detailPage(again);
        // Reopened after signing, the notice shows the stored choice as checked and hides Sign.
        assertTrue(option(shown, "Will attend").isChecked());
        assertFalse(signButton(shown).isShown());
    }

    @Test
    public void readOnlyChoicesCommentAndAllocationReplies() {
        Activity main = parentNotices();
        // Read-only without auto-sign: signed with the button, the page then shows when it was read.
        NoticeDetailActivity readOnly = openNotice(main, "Road Safety Talk");
        signAndConfirm(readOnly, readOnly.getString(R.string.dialog_sign_notice));
        idleUntil(() -> visibleTexts(detailPage(readOnly)).contains(readOnly.getString(R.string.label_notice_detail_read)));
        // Signing a read-only notice stores an empty string as the reply.
        assertEquals("", reply(116).getString("reply"));

        NoticeDetailActivity comment = openNotice(main, "Suggestions for the Sports Day");
        EditText text = all(detailPage(comment), EditText.class).get(0);
        assertFalse(signButton(detailPage(comment)).isEnabled());
        // Sign enables once the comment field has text, and the text is stored verbatim as the
        // reply.
        text.setText("More relay races, please.");
        signAndConfirm(comment, comment.getString(R.string.dialog_sign_notice));
        idleUntil(comment::isFinishing);
        assertEquals("More relay races, please.", reply(105).getString("reply"));

        NoticeDetailActivity allocation = openNotice(main, "Activity Allocation Result");
        option(detailPage(allocation), "Accept the allocation").performClick();
        signAndConfirm(allocation, allocation.getString(R.string.dialog_sign_notice));
        idleUntil(allocation::isFinishing);
        assertEquals("[0]", JSON.toJSONString(reply(110).get("reply")));

        // The second child's page: several choices.
        tapNotice(noticePage(main, 2002), "Lunch Menu Preferences");
        NoticeDetailActivity choices = nextScreen(NoticeDetailActivity.class);
        option(detailPage(choices), "Menu A").performClick();
        option(detailPage(choices), "Vegetarian").performClick();
        signAndConfirm(choices, choices.getString(R.string.dialog_sign_notice));
        idleUntil(choices::isFinishing);
        // Both ticked indexes are kept in option order: Menu A is 0 and Vegetarian is 2.
        assertEquals("[0,2]", JSON.toJSONString(portalState().receipt(202, 2002).reply.get("reply")));
    }

    @Test
    public void subNoticesAndSectionQuestions() {
        Activity main = parentNotices();
        NoticeDetailActivity visit = openNotice(main, "Visit to the Science Museum");
        View page = detailPage(visit);
        option(page, "Join").performClick();
        // The sub-notice "how to get home" must be answered; the comment and the photo are optional.
        assertFalse(signButton(page).isEnabled());
        // The first EditText holds the sub-notice comment (sub_notices[0]), and "School bus"
        // answers sub_notices[1] with index 0.
        all(page, EditText.class).get(0).setText("No nuts");
        option(page, "School bus").performClick();
        signAndConfirm(visit, visit.getString(R.string.dialog_sign_notice));
        idleUntil(visit::isFinishing);
        JSONObject visitReply = reply(108);
        assertEquals("[0]", JSON.toJSONString(visitReply.get("reply")));
        assertEquals("No nuts", visitReply.getJSONArray("sub_notices").getJSONObject(0).getString("reply"));
        assertEquals("[0]", JSON.toJSONString(visitReply.getJSONArray("sub_notices").getJSONObject(1).get("reply")));

        // Joining the camp brings its section's questions; the required ones hold Sign back.
        NoticeDetailActivity camp = openNotice(main, "Summer Camp Registration");
        View form = detailPage(camp);
        option(form, "Join").performClick();
        // Question views are tagged with their question id as an Integer, which findViewWithTag
        // compares with equals.
        View size = form.findViewWithTag(602);
        View interests = form.findViewWithTag(603);
        assertNotNull(size);
        assertNotNull(interests);
        assertFalse(signButton(form).isEnabled());
        // Each option lookup is scoped to its question's view, so the prefix "M" reaches the size
        // answer and not another question's option.
        option(size, "M").performClick();
        option(interests, "Hiking").performClick();
        option(interests, "Camp fire").performClick();
        all(form.findViewWithTag(601), EditText.class).get(0).setText("Peanut allergy");
        // The optional lunch-box count is left empty: the code asks before signing.
        signAndConfirm(camp, camp.getString(R.string.alert_quantity_no_enter));
        // alertAfter(null) works here because the dismissed quantity warning is no longer showing,
        // so only the new sign confirmation satisfies the wait.
        assertEquals(camp.getString(R.string.dialog_sign_notice), alertAfter(null));
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        idleUntil(camp::isFinishing);
        JSONObject campReply = reply(109);
        assertEquals("[0]", JSON.toJSONString(campReply.get("reply")));
        String sections = campReply.getJSONArray("sectionReplies").toJSONString();
        // Each section reply holds qid, sectionid and reply: text answers stay strings, and choice
        // answers are index arrays, "M" as [1] and Hiking with Camp fire as [0,2].
        assertTrue(sections, sections.contains("{\"qid\":601,\"sectionid\":501,\"reply\":\"Peanut allergy\"}"));
        assertTrue(sections, sections.contains("{\"qid\":602,\"sectionid\":501,\"reply\":[1]}"));
        assertTrue(sections, sections.contains("{\"qid\":603,\"sectionid\":501,\"reply\":[0,2]}"));
    }

    @Test
    public void attachmentUploadAndQuantitiesWithPassword() throws Exception {
        Activity main = parentNotices();
        NoticeDetailActivity health = openNotice(main, "Return the Signed Health Form");
        View page = detailPage(health);
        assertFalse(signButton(page).isEnabled());
        Button choose = null;
        // Keeps the last button whose text is the choose-file label; choose stays null if none
        // matches.
        for (Button button : all(page, Button.class)) {
            if (button.getText().toString().equals(health.getString(R.string.label_choose_file))) {
                choose = button;
            }
        }
        choose.performClick();
        // getNextStartedActivity consumes the picker intent, which is reused below as the request
        // that receives the result.
        Intent pick = shadowOf(health).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The document picker hands back a photo of the signed form.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "signed-form.png");
        Files.write(shared.toPath(), photo);
        Uri picked = Uri.fromFile(shared);
        // Returns the file URI as the picker's result data, the way a document picker would hand
        // back its choice.
        shadowOf(health).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idleUntil(() -> signButton(detailPage(health)).isEnabled());
        signAndConfirm(health, health.getString(R.string.dialog_sign_notice));
        idleUntil(health::isFinishing);
        // An upload reply is an array whose first entry is a URL. The item id is taken as
        // everything after "itemid=" (7 characters), so it assumes that parameter comes last.
        String url = reply(106).getJSONArray("reply").getString(0);
        String itemId = url.substring(url.indexOf("itemid=") + 7);
        // ISO-8859-1 maps each byte to one character, so comparing the two strings compares the
        // stored bytes exactly.
        assertEquals(new String(photo, "ISO-8859-1"), new String(portalState().file(itemId).bytes, "ISO-8859-1"));

        // Quantities with a price: the password is asked before signing.
        NoticeDetailActivity uniform = openNotice(main, "School Uniform Order");
        View order = detailPage(uniform);
        List<EditText> counts = all(order, EditText.class);
        // With 5 for the first item, Sign raises label_out_of_range; lowering it to 2 passes.
        counts.get(0).setText("5");
        counts.get(1).setText("1");
        counts.get(2).setText("0");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        signButton(order).performClick();
        assertEquals(uniform.getString(R.string.label_out_of_range), alertAfter(before));
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        counts.get(0).setText("2");
        shadowOf(Looper.getMainLooper()).idle();
        // The total shown after the change carries two decimals, and the same "520.00" later
        // reaches the payment screen.
        assertEquals(uniform.getString(R.string.label_notice_detail_hkd, "520.00"),
                ((TextView) order.findViewById(R.id.textview_payment_amount)).getText().toString());
        assertEquals(uniform.getString(R.string.action_sign_and_pay), signButton(order).getText().toString());
        signButton(order).performClick();
        // The password prompt is a plain Dialog rather than an AlertDialog, so it comes from
        // ShadowDialog. Submission goes through btn_negative.
        Dialog password = ShadowDialog.getLatestDialog();
        EditText field = all(password.findViewById(R.id.frameLayout_content_view), EditText.class).get(0);
        field.setText("wrong");
        password.findViewById(R.id.btn_negative).performClick();
        // A wrong password shows a toast and keeps the dialog open; the login password then goes
        // through.
        assertEquals(uniform.getString(R.string.alert_change_password_current_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        field.setText("Pass1234");
        password.findViewById(R.id.btn_negative).performClick();
        NoticePaymentActivity payment = nextScreen(NoticePaymentActivity.class);
        // The quantities are stored in item order as the reply [2,1,0].
        assertEquals("[2,1,0]", JSON.toJSONString(reply(104).get("reply")));
        assertEquals("520.00", payment.getIntent().getStringExtra("key.amount"));
        // Signed just now: the payment screen does not ask for the password again.
        assertTrue(System.currentTimeMillis() - ParentApp.getSignTimestamp(104, CHILD) <= 60000);
    }

    @Test
    public void pastDeadlineRepeatAndOverdueGetTheirMessages() {
        Activity main = parentNotices();
        // Past its deadline: no Sign button.
        NoticeDetailActivity overdue = openNotice(main, "Book Fair Order");
        // isShown is false because Sign is hidden, not merely disabled.
        assertFalse(signButton(detailPage(overdue)).isShown());

        // The deadline passes while the notice is open.
        NoticeDetailActivity lost = openNotice(main, "Lost Property Collection");
        PortalState state = portalState();
        // The deadline moves before the portal's current time while the screen is open, so the
        // sign request meets a notice that is now past its deadline.
        state.notice(112).put("deadline", state.now() - 60);
        option(detailPage(lost), "It is ours").performClick();
        AlertDialog sure = signAndConfirm(lost, lost.getString(R.string.dialog_sign_notice));
        assertEquals(lost.getString(R.string.dialog_notice_overdue), alertAfter(sure));
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        // OK on the overdue message finishes the detail screen.
        assertTrue(lost.isFinishing());

        // Replied meanwhile from another phone: the repeat gets the code's message.
        NoticeDetailActivity comment = openNotice(main, "Suggestions for the Sports Day");
        JSONObject other = new JSONObject();
        other.put("replytime", state.now());
        other.put("reply", "From the other phone");
        // A reply is written straight into the receipt. The app's later sign gets
        // alert_already_reply, and the portal keeps the first reply.
        state.receipt(105, CHILD).reply = other;
        all(detailPage(comment), EditText.class).get(0).setText("Again");
        AlertDialog confirm = signAndConfirm(comment, comment.getString(R.string.dialog_sign_notice));
        assertEquals(comment.getString(R.string.alert_already_reply), alertAfter(confirm));
        assertEquals("From the other phone", reply(105).getString("reply"));
    }

    @Test
    public void chooseAndFavouriteActivities() {
        Activity main = parentNotices();
        NoticeDetailActivity eca = openNotice(main, "After-school Activities Enrolment");
        // The activity list appears only after the body reports that its page has finished
        // loading.
        pageLoaded(detailPage(eca));
        idleUntil(() -> visibleTexts(detailPage(eca)).contains("Robotics Club"));
        View page = detailPage(eca);
        List<CheckBox> favourites = favourites(page);
        assertEquals(3, favourites.size());
        // A tap on Robotics Club's star saves it at the stand-in.
        tap(favourites.get(2));
        // Favourites are saved in the portal's "eca_favorites" data, and the first entry's
        // selection holds the starred indexes, here [2].
        idleUntil(() -> portalState().data.getJSONArray("eca_favorites") != null
                && !portalState().data.getJSONArray("eca_favorites").isEmpty());
        assertEquals("[2]", JSON.toJSONString(portalState().data.getJSONArray("eca_favorites").getJSONObject(0).get("selection")));

        // The activity's own screen, and its favourite toggle coming back to the list.
        View footballRow = null;
        // Finds the Football Team name label, then climbs its parents until it reaches the view
        // with a click listener, which is treated as that activity's row.
        for (TextView name : all(page, TextView.class)) {
            if (name.getId() == R.id.tv_activity_name && name.getText().toString().equals("Football Team")) {
                footballRow = (View) name.getParent();
                while (!footballRow.hasOnClickListeners()) {
                    footballRow = (View) footballRow.getParent();
                }
            }
        }
        footballRow.performClick();
        ExtraCurriculumActivityDetailActivity detail = nextScreen(ExtraCurriculumActivityDetailActivity.class);
        List<String> shown = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Football Team") && shown.contains("Playground"));
        ((CheckBox) detail.findViewById(R.id.cb_activity_favorite)).performClick();
        assertTrue(detail.isFinishing());
        // The detail screen finishes with operation 1 in its result intent, and that result is
        // handed back to the enrolment screen.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("key.operation", 0));
        shadowOf(eca).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The returned toggle stars the first entry, so Football Team is index 0; the saved
        // selection then becomes [0,2].
        assertTrue(favourites.get(0).isChecked());
        // Not ticked for enrolment, and saved as a pressed star is.
        assertFalse(((CheckBox) footballRow.findViewById(R.id.cb_activity_apply)).isChecked());
        idleUntil(() -> "[0,2]".equals(JSON.toJSONString(portalState().data.getJSONArray("eca_favorites").getJSONObject(0).get("selection"))));

        // Nothing chosen: the code's own message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        signButton(page).performClick();
        // Signing with no activity chosen shows this message instead of a confirmation.
        assertEquals(eca.getString(R.string.hint_extra_activity_activity_no_selected), alertAfter(before));
        pressAlert(AlertDialog.BUTTON_POSITIVE);

        // Choose by priority: Chinese Calligraphy first, Football Team second.
        choosePriority(page, 0, "Chinese Calligraphy");
        choosePriority(page, 1, "Football Team");
        // The confirmation lists each chosen name on its own "- " line in priority order.
        signAndConfirm(eca, String.format(eca.getString(R.string.hint_extra_activity_selected_reminder),
                "- Chinese Calligraphy\n- Football Team\n"));
        idleUntil(eca::isFinishing);
        com.alibaba.fastjson.JSONArray choices = reply(107).getJSONArray("reply");
        assertEquals(2, choices.size());
        assertEquals(7002, choices.getJSONObject(0).getIntValue("activityid"));
        assertEquals(1, choices.getJSONObject(0).getIntValue("priority"));
        assertEquals(7001, choices.getJSONObject(1).getIntValue("activityid"));
        assertEquals(2, choices.getJSONObject(1).getIntValue("priority"));

        // The favourites come back the next time.
        shadowOf(main).receiveResult(eca.getIntent(), Activity.RESULT_OK, null);
        NoticeDetailActivity again = openNotice(main, "After-school Activities Enrolment");
        pageLoaded(detailPage(again));
        idleUntil(() -> favourites(detailPage(again)).get(2).isChecked() && favourites(detailPage(again)).get(0).isChecked());
    }

    /** The activities' favourite stars, in list order. */
    static List<CheckBox> favourites(View page) {
        List<CheckBox> boxes = new ArrayList<>();
        // Only check boxes with the favourite id count, so the enrolment boxes in the same rows
        // are left out.
        for (CheckBox box : all(page, CheckBox.class)) {
            if (box.getId() == R.id.cb_activity_favorite) {
                boxes.add(box);
            }
        }
        return boxes;
    }

    /** Opens the priority slot's list and picks the activity. */
    static void choosePriority(View page, int slot, String activity) {
        List<TextView> slots = new ArrayList<>();
        for (TextView view : all(page, TextView.class)) {
            if (view.getId() == R.id.tv_priority_options) {
                slots.add(view);
            }
        }
        // Clicking a slot opens a popup list. The latest popup window is taken as that list, and
        // items are matched by their toString, with the position also passed as the row id.
        slots.get(slot).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(activity)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + activity);
    }
}
