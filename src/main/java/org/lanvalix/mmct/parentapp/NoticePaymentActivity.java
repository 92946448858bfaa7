/*
 * Lets a parent pay a notice by one of up to three methods the child's permissions allow, and
 * reports the outcome through the activity result and the shared notice pool. The pay button
 * routes to a per-method path. The tapngo path checks pairing and calls payEnotice. The alipay
 * path fetches an order string and runs PayTask on a worker thread, whose result reaches the main
 * thread through mHandler. The pps path fetches order info and opens an external app by URI. Two
 * atomic flags mark an external hand-off, so onRestart can fetch the result on return. A sign
 * timestamp under a minute old skips the password prompt.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.pccw.hktedu.parentapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.model.PPSOrderInfo;
import org.lanvalix.mmct.parentapp.model.PayResult;
import org.lanvalix.mmct.parentapp.model.TransactionData;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils.OptionClickListener;

/**
 * Registered as a ParentApp listener in onCreate and removed in onDestroy, so session, relation
 * and upgrade events from the app object reach it while it lives.
 */
public class NoticePaymentActivity extends Activity implements View.OnClickListener, ParentApp.ParentAppListener  {
    public static final String KEY_NOTICE_ID = "key.notice.id";
    /**
     * These extras are read in initView. The user id defaults to 0 when missing, and both amounts
     * are passed to the portal as strings, unchanged.
     */
    public static final String KEY_USER_ID = "key.user.id";
    public static final String KEY_AMOUNT = "key.amount";
    public static final String KEY_AMOUNT_WITHOUT_EXTRA_SUBSIDY = "key.amount.without.extra.subsidy";
    /**
     * Toast text shown, followed by an immediate finish, whenever an order, status or payment
     * request fails with error code 1 or 2.
     */
    private static final String PAYMENT_TRADE_SUCCESSFUL_MSG = "訂單已支付，請勿重複支付";
    private final static String TAG = "NoticePaymentActivity";
    /**
     * Window in milliseconds (60,000) within which a recent sign timestamp lets a payment skip the
     * password prompt. For example, a timestamp 45,000 ms old passes and one 61,000 ms old does
     * not.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private Notice mNotice;
    private String mSchoolCode;
    private RadioGroup radioGroupPaymentMethod;
    private Button buttonPay;
    private int userId;
    private Child child;
    private String amount;
    private String amountWithoutExtraSubsidy;
    private String referenceno; // for PPS referenceno
    /**
     * Guard for callTapAndGoPayApi. It is cleared while a request is in flight and set again in
     * both the success and failure callbacks, so repeated taps send only one request.
     */
    private boolean allowPay = true;
    /**
     * Set just before PayTask.pay runs on the worker thread. Whichever of the worker or onRestart
     * first swaps it back to false gets to post the result, so the handler sees one message per
     * payment.
     */
    private AtomicBoolean isAlipayPaymentProcess = new AtomicBoolean(false);
    /**
     * Set when the pps app is launched and cleared by getPPSPaymentStatus, so onRestart queries
     * the server only once per hand-off.
     */
    private AtomicBoolean isPPSPaymentProcess = new AtomicBoolean(false);
    /**
     * A Handler built with no looper argument binds to the looper of the thread constructing the
     * activity, which is the main thread. handleMessage can therefore show dialogs even though
     * messages come from the alipay worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the raw string returned by PayTask.pay. It is an empty string when
            // onRestart posts before the worker returns.
            PayResult payResult = new PayResult((String) msg.obj);
            JSONObject clientClosetResult = payResult.result2JsonFormat();

            // The spinner covers the round trip that confirms the client result with the server.
            // It is not cancelable, so the user waits for a response.
            final ProgressDialog pDialog = ProgressDialog.show(NoticePaymentActivity.this,
                    null, null, true, false);
            pDialog.setContentView(R.layout.progressdialog);

            // An empty JSON object is sent to the server as an empty string rather than in its
            // serialized form.
            String tempResult = clientClosetResult.isEmpty() ?
                    "" : clientClosetResult.toJSONString();
            // The server, not the client-side result, decides the outcome: the switch below acts
            // on the server's status code only.
            ParentApp.getPortalAdapter().getAlipayResult(mNotice.getId(), userId, tempResult ,
                    new PortalAdapter.PortalCallback<PayResult>() {
                @Override
                public void onSuccess(PayResult response) {
                    int serverStatusCode = response.getServerStatusCode();
                    // Status 1 or 2 counts as paid and shows the receipt with the total fee parsed
                    // from the client result and the server's reference id. Status 5 means
                    // pending. Any other code sets a canceled result and puts the code in the
                    // alert message.
                    switch (serverStatusCode) {
                        case 1:
                        case 2:
                            showPaySuccessDialog(payResult.getTotalFee(),
                                    response.getReferenceId());
                            break;

                        case 5:
                            new AlertDialog.Builder(NoticePaymentActivity.this)
                                    .setMessage(R.string.label_payment_trade_pending)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;

                        default:
                            // Sets the canceled result but leaves the activity open, so the user
                            // can read the alert and choose another action.
                            setResult(RESULT_CANCELED);
                            new AlertDialog.Builder(NoticePaymentActivity.this)
                                    .setMessage(String.format(getResString(R.string.alert_payment_cannot_complete),
                                            response.getServerStatusCode()))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create().show();
                            break;
                    }
                    // Runs after every branch, so the spinner never outlives the response.
                    DialogUtils.dismiss(pDialog);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    // Codes -1 and -2 show the network-error and no-response alerts, 4 and 8 show
                    // the cancel string, and 5 shows the pending message. Anything else goes to
                    // the general alert with the server's message text.
                    switch (errorCode) {
                        case 4:
                        case 8:
                            ParentApp.showAlert(NoticePaymentActivity.this, R.string.action_cancel, false);
                            break;
                        case -2:
                            ParentApp.showAlert(NoticePaymentActivity.this, R.string.alert_server_no_response, false);
                            break;
                        case 5:
                            new AlertDialog.Builder(NoticePaymentActivity.this)
                                    .setMessage(R.string.label_payment_trade_pending)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                        case -1:
                            ParentApp.showAlert(NoticePaymentActivity.this, R.string.alert_network_error, false);
                            break;
                        default:
                            ParentApp.showGeneralAlert(NoticePaymentActivity.this, errorCode, errorMessage, false);
                    }
                    DialogUtils.dismiss(pDialog);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that carries a data URI finishes at once, before the listener is registered or
        // any view is built.
        if (getIntent().getData() != null) {
            finish();
            return;
        }

        // Paired with removeListener in onDestroy.
        ParentApp.getInstance().addListener(this);

        initActionBar();
        initView();
    }

    private void initActionBar() {
        // The shared form layout supplies the title bar and an empty content frame, which initView
        // fills later.
        setContentView(R.layout.activity_form);

        TextView textViewTitle = (TextView) findViewById(R.id.textView_form_title);
        Button buttonPrev = (Button) findViewById(R.id.textView_form_action_prev);
        Button buttonNext = (Button) findViewById(R.id.textView_form_action_next);

        // Only the back button is used. The next button stays laid out but hidden, and the back
        // arrow cancels the payment.
        buttonNext.setVisibility(View.INVISIBLE);
        textViewTitle.setText("");
        buttonPrev.setText("");
        buttonPrev.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_left, 0, 0, 0);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null because no dialog is open here; the caller receives RESULT_CANCELED.
                setCanceledAndFinish(null);
            }
        });
    }

    /**
     * Reads the payment inputs from the intent, shows the amount and payee, and shows only the
     * payment methods the child is permitted to use.
     */
    private void initView() {
        FrameLayout frameLayoutContent = (FrameLayout) findViewById(R.id.frameLayout_form_content);
        View viewContent = getLayoutInflater().inflate(
                R.layout.activity_notice_payment, null);

        TextView textViewPayTo =
                (TextView) viewContent.findViewById(R.id.textView_pay_to);
        TextView textViewAmount =
                (TextView) viewContent.findViewById(R.id.textView_payment_amount);

        radioGroupPaymentMethod =
                (RadioGroup) viewContent.findViewById(R.id.rg_payment_method);
        RadioButton radioButtonTapNGo =
                (RadioButton) radioGroupPaymentMethod.findViewById(R.id.rb_tapngo);
        RadioButton radioButtonAlipay =
                (RadioButton) radioGroupPaymentMethod.findViewById(R.id.rb_alipay);
        RadioButton radioButtonPPS =
                (RadioButton) radioGroupPaymentMethod.findViewById(R.id.rb_pps);
        buttonPay =
                (Button) viewContent.findViewById(R.id.button_notice_pay);
        buttonPay.setOnClickListener(this);

        // The child and notice extras use literal keys rather than the public constants. The child
        // must be present, since its school URL is read a few lines below.
        child = getIntent().getExtras().getParcelable("key.child");
        mNotice = getIntent().getExtras().getParcelable("key.notice");
        userId = getIntent().getIntExtra(KEY_USER_ID, 0);
        amount = getIntent().getStringExtra(KEY_AMOUNT);
        amountWithoutExtraSubsidy = getIntent().getStringExtra(KEY_AMOUNT_WITHOUT_EXTRA_SUBSIDY);
        // mSchoolCode is matched later against the pairing status in the tapngo path.
        mSchoolCode = CommonUtils.subSchoolCode(child.getSchoolUrl());

        // The amount string goes into the formatted label as received, without any parsing.
        textViewAmount.setText(String.format(getString(R.string.label_notice_detail_hkd), amount));

        // The school name follows the app language: the Chinese name when CommonUtils.isZh() is
        // true, the English name otherwise. An empty name leaves the payee view unchanged.
        String schoolName;
        if (CommonUtils.isZh())
            schoolName = child.getSchoolCname();
        else
            schoolName = child.getSchoolEname();
        if (child != null && !TextUtils.isEmpty(schoolName))
            textViewPayTo.setText(schoolName);

        // Each method's radio follows the child permission with the same short name.
        boolean isTapnGoSupported = child.hasPermission("tapngo");
        boolean isAlipaySupported = child.hasPermission("alipay");
        boolean isPPSSupported = child.hasPermission("pps");
        // Counts the permitted methods. For example, with only tapngo and pps allowed the count is
        // 1 + 0 + 1 = 2, so both radios show and neither is pre-checked. A count of 1 pre-checks
        // the single method.
        int totalNoOfType = (isTapnGoSupported ? 1 : 0) + (isAlipaySupported ? 1 : 0) + (isPPSSupported ? 1 : 0);

        setPayButtonStatus(radioButtonTapNGo, isTapnGoSupported, totalNoOfType);
        setPayButtonStatus(radioButtonAlipay, isAlipaySupported, totalNoOfType);
        setPayButtonStatus(radioButtonPPS, isPPSSupported, totalNoOfType);

        // With no permitted method the pay button is removed, so onClick cannot be reached.
        if (totalNoOfType > 0)
            buttonPay.setVisibility(View.VISIBLE);
        else
            buttonPay.setVisibility(View.GONE);

        frameLayoutContent.addView(viewContent);
    }

    /**
     * Shows or hides one method radio. When it is the only method, it is checked up front so the
     * user only needs to tap pay.
     */
    private void setPayButtonStatus(RadioButton radioButton, boolean isSupported, int totalNoOfType) {
        if (isSupported) {
            radioButton.setVisibility(View.VISIBLE);
            if (totalNoOfType == 1) {
                radioButton.setChecked(true);
                radioButton.setButtonDrawable(new BitmapDrawable()); // hide the radio indicator for a single method
            }
        } else {
            radioButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the pairing first, then opens one of three dialogs. A sign timestamp under a minute
     * old gets a direct confirm, an older one gets a password prompt, and an unpaired school gets
     * an offer to add a card.
     */
    private void payWithTapAndGo() {
        final ProgressDialog pDialogCheckToken = ProgressDialog.show(NoticePaymentActivity.this,
                null, null, true, false);
        pDialogCheckToken.setContentView(R.layout.progressdialog);
        ParentApp.getPortalAdapter().checkTokenStatus(
                new PortalAdapter.PortalCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // Stores the server response so getPairingStatus below reflects it. The
                        // check then looks for this child's school code in that status.
                        ParentApp.getInstance().updatePairingStatus(response);

                        // Shared cancel option for both confirm dialogs: it dismisses the dialog
                        // and finishes with RESULT_CANCELED.
                        OptionClickListener l1 = new OptionClickListener() {
                            @Override
                            public void onOptionButtonClick(Dialog dialog, View view) {
                                setCanceledAndFinish(dialog);
                            }
                        };
                        OptionClickListener l2;

                        if (ParentApp.getInstance().getPairingStatus().contains(mSchoolCode)) {
                            // Within ONE_MINUTE of the stored sign timestamp the password is not
                            // asked again. Unlike the alipay and pps paths, this branch does not
                            // write a new timestamp.
                            if (System.currentTimeMillis() -
                                    ParentApp.getSignTimestamp(mNotice.getId(), userId) <= ONE_MINUTE) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(NoticePaymentActivity.this);
                                builder.setMessage(R.string.action_pay_now);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        callTapAndGoPayApi();
                                    }
                                });
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        setCanceledAndFinish(null);
                                    }
                                });

                                AlertDialog alert = builder.create();
                                // Not cancelable, so the user must choose pay or cancel; cancel
                                // ends the activity.
                                alert.setCancelable(false);
                                alert.show();
                            } else {
                                l2 = new OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        // The confirm dialog is handed the inflated edittext
                                        // layout and passes that view to the listener, so this
                                        // cast relies on the layout's root being an EditText.
                                        EditText editTextPassword = (EditText) view;
                                        // Compares the typed text with the logged-in user's stored
                                        // password. On a mismatch the field is cleared and the
                                        // dialog stays open for another try.
                                        if (ParentApp.getInstance().getMyself().getPassword()
                                                .equals(editTextPassword.getText().toString())) {
                                            DialogUtils.dismiss(dialog);
                                            callTapAndGoPayApi();
                                        } else {
                                            ParentApp.showAlert(NoticePaymentActivity.this,
                                                    R.string.alert_change_password_current_wrong, false);
                                            editTextPassword.setText("");
                                        }
                                    }
                                };

                                // Options map by position: the first listener cancels and the
                                // second pays.
                                DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                                        getResString(R.string.hint_pay_title),
                                        getLayoutInflater().inflate(R.layout.edittext, null),
                                        new String[]{
                                                getResString(R.string.action_pay_cancel),
                                                getResString(R.string.action_pay_now)
                                        },
                                        new OptionClickListener[]{l1, l2}).show();

                            }
                        } else {
                            // When the school is not paired, the add-now option ends this activity
                            // with RESULT_CANCELED and opens the card screen. The payment must
                            // then be started again afterwards.
                            l2 = new OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    setCanceledAndFinish(null);
                                    startActivity(new Intent(NoticePaymentActivity.this,
                                            MyTapNGoCardActivity.class));
                                }
                            };

                            DialogUtils.getConfirmDialog(
                                    NoticePaymentActivity.this,
                                    getResString(R.string.hint_add_card_title),
                                    null,
                                    new String[] {getResString(R.string.action_add_later), getResString(R.string.action_add_now)},
                                    new OptionClickListener[] {l1, l2}).show();
                        }
                        // Dismissed only after the next dialog has been shown, so there is no gap
                        // without a visible dialog.
                        DialogUtils.dismiss(pDialogCheckToken);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessageId) {
                        if (errorCode == -2)
                            ParentApp.showAlert(NoticePaymentActivity.this,
                                    R.string.alert_server_no_response, false);
                        else if (errorCode == -1)
                            ParentApp.showAlert(NoticePaymentActivity.this,
                                    R.string.alert_network_error, false);
                        else
                            ParentApp.showGeneralAlert(NoticePaymentActivity.this,
                                    errorCode, errorMessageId, false);
                        setCanceledAndFinish(pDialogCheckToken);
                    }
                });
    }

    /**
     * Asks the portal for a signed order string, then runs the blocking PayTask on a new thread.
     * The result travels back through checkAlipayPaymentResult and mHandler.
     */
    private void payWithAlipay() {
        final ProgressDialog pDialog = ProgressDialog.show(NoticePaymentActivity.this,
                null, null, true, false);

        pDialog.setContentView(R.layout.progressdialog);
        // The body text is the alipay body string formatted with the notice's sequence number.
        ParentApp.getPortalAdapter().getAlipayOrderInfo(mNotice.getId(), userId, amount,
                getResString(R.string.label_alipay_subject_content),
                String.format(getResString(R.string.label_alipay_body_content),
                mNotice.getSequence()),
                new PortalAdapter.PortalCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissed before the worker starts, because PayTask brings up its own
                        // screens.
                        DialogUtils.dismiss(pDialog);
                        // An empty order string cannot be paid, so an alert is shown instead of
                        // starting the SDK.
                        if (!TextUtils.isEmpty(response)) {
                            final String payInfo = response;
                            Runnable payRunnable = () -> {
                                // The flag is raised on the worker just before pay, so onRestart
                                // can tell that a hand-off is pending.
                                isAlipayPaymentProcess.set(true);
                                PayTask alipay = new PayTask(NoticePaymentActivity.this);
                                String result = alipay.pay(payInfo, true);
                                checkAlipayPaymentResult(result);
                            };

                            // A separate thread is used because PayTask.pay blocks until the SDK
                            // returns, and the main thread must not block.
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else {
                            ParentApp.showAlert(NoticePaymentActivity.this,
                                    R.string.alert_payment_other_error, true);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String messageId) {
                        // Codes 1 and 2 mean the order is already paid. A toast is shown and the
                        // activity finishes with the default canceled result, since setResult is
                        // not called.
                        switch (errorCode) {
                            case 1:
                            case 2:
                                Toast.makeText(NoticePaymentActivity.this, PAYMENT_TRADE_SUCCESSFUL_MSG,
                                        Toast.LENGTH_LONG).show();
                                finish();
                                break;
                            case -2:
                                ParentApp.showAlert(NoticePaymentActivity.this,
                                        R.string.alert_server_no_response, false);
                                break;
                            case 5:
                                new AlertDialog.Builder(NoticePaymentActivity.this)
                                        .setMessage(R.string.label_payment_trade_pending)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                            case -1:
                                ParentApp.showAlert(NoticePaymentActivity.this,
                                        R.string.alert_network_error, false);
                                break;
                            // Any unlisted code fills the placeholder in the cannot-complete
                            // message; for example, code 7 is shown as 7.
                            default:
                                new AlertDialog.Builder(NoticePaymentActivity.this)
                                        .setMessage(String.format(getResString(R.string.alert_payment_cannot_complete),
                                                errorCode))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create().show();
                        }
                        // Runs after every failure branch.
                        DialogUtils.dismiss(pDialog);
                    }
                });
    }

    /**
     * Posts the result to mHandler only if this call flips the flag from true to false. The worker
     * thread and onRestart may both call it, and only the first one wins. For example, if
     * onRestart posts an empty result first, the worker's later call is dropped.
     */
    private void checkAlipayPaymentResult(String result) {
        if (isAlipayPaymentProcess.compareAndSet(true, false)) {
            // The handler reads only obj, so no other field of the message is filled.
            Message msg = new Message();
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Gates the alipay path. If the wallet app is missing, the user is offered the store page.
     * Otherwise a fresh sign timestamp lets the payment start at once, and an older one asks for
     * the password first.
     */
    private void preparePayWithAlipay() {
        if (CommonUtils.isAppExist(getApplicationContext(), "hk.alipay.wallet")) {
            // A timestamp within ONE_MINUTE is renewed to now before paying, so each direct
            // payment restarts the password-free minute from that moment.
            if (System.currentTimeMillis() -
                    ParentApp.getSignTimestamp(mNotice.getId(), userId) <= ONE_MINUTE) {
                ParentApp.putSignTimestamp(mNotice.getId(),
                        child.getUserId(), System.currentTimeMillis());
                payWithAlipay();
            } else {
                // The password prompt uses the same layout and options as the tapngo path. A
                // correct password pays without writing a new timestamp.
                DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                        getResString(R.string.hint_pay_title),
                        getLayoutInflater().inflate(R.layout.edittext, null),
                        new String[]{
                                getResString(R.string.action_pay_cancel),
                                getResString(R.string.action_pay_now)
                        },
                        new OptionClickListener[]{
                                new OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        setCanceledAndFinish(dialog);
                                    }
                                },
                                new OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        EditText editTextPassword = (EditText) view;
                                        if (ParentApp.getInstance().getMyself().getPassword()
                                                .equals(editTextPassword.getText().toString())) {
                                            DialogUtils.dismiss(dialog);
                                            payWithAlipay();
                                        } else {
                                            ParentApp.showAlert(NoticePaymentActivity.this,
                                                    R.string.alert_change_password_current_wrong, false);
                                            editTextPassword.setText("");
                                        }
                                    }
                                }}).show();
            }
        } else {
            // When the app is not installed, continue opens the store page and closes the dialog
            // but keeps this activity open; not now cancels and finishes.
            DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                    getResources().getString(R.string.hint_not_install_alipayhk),
                    null,
                    new String[] {getString(R.string.action_not_now), getString(R.string.action_continue)},
                    new OptionClickListener[] {
                            new OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    setCanceledAndFinish(dialog);
                                }
                            },
                            new OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=hk.alipay.wallet")));
                                    } catch (ActivityNotFoundException anf) {
                                        anf.printStackTrace();
                                    }

                                    DialogUtils.dismiss(dialog);
                                }
                            }}).show();
        }
    }

    /**
     * Creates a pps order through the portal and opens the pps app by URI. The outcome is fetched
     * from the server later, in getPPSPaymentStatus, once onRestart sees isPPSPaymentProcess.
     */
    private void payWithPPS() {
        final ProgressDialog pDialog = ProgressDialog.show(NoticePaymentActivity.this,
                null, null, true, false);

        pDialog.setContentView(R.layout.progressdialog);

        // define data[transaction_key]
        PPSOrderInfo.setTransactionKey(userId + "_" + mNotice.getId());
        // The key set just above joins userId and the notice id with an underscore; for example,
        // user 12 and notice 345 give 12_345. It is static state on PPSOrderInfo, and this debug
        // line logs it together with the amount.
        Log.d(TAG, "data[transaction_key]: " + PPSOrderInfo.getTransactionKey() + " "  + "data[amount]: " + amount);

        ParentApp.getPortalAdapter().getPPSOrderInfo(mNotice.getId(), userId, amount,
        getResString(R.string.label_alipay_subject_content),
        String.format(getResString(R.string.label_alipay_body_content),
        mNotice.getSequence()),
        new PortalAdapter.PortalCallback<PPSOrderInfo>() {
            @Override
            public void onSuccess(PPSOrderInfo response) {
                DialogUtils.dismiss(pDialog);
                // An empty order response cannot be paid, so an alert is shown instead of
                // launching the app.
                if (!response.isEmpty()) {
                    // Raised before startActivity, so onRestart fetches the status when the user
                    // returns from the pps app.
                    isPPSPaymentProcess.set(true);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // for PPS
                    referenceno = response.getReferenceno();

                    intent.setData(Uri.parse(generatePayUri(response.getMerchantid(),
                            response.getReferenceno(), response.getUniquetoken())));

                    startActivity(intent);
                } else {
                    ParentApp.showAlert(NoticePaymentActivity.this,
                            R.string.alert_payment_other_error, true);
                }
            }

            @Override
            public void onFailure(int errorCode, String messageId) {
                // Uses the same code mapping as the alipay order failure: 1 or 2 toast and finish,
                // -1 and -2 are network alerts, 5 is pending, and any other code is shown in the
                // cannot-complete message.
                switch (errorCode) {
                    case 1:
                    case 2:
                        Toast.makeText(NoticePaymentActivity.this, PAYMENT_TRADE_SUCCESSFUL_MSG,
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case -2:
                        ParentApp.showAlert(NoticePaymentActivity.this,
                                R.string.alert_server_no_response, false);
                        break;
                    case 5:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(R.string.label_payment_trade_pending)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        break;
                    case -1:
                        ParentApp.showAlert(NoticePaymentActivity.this,
                                R.string.alert_network_error, false);
                        break;
                    default:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(String.format(getResString(R.string.alert_payment_cannot_complete),
                                        errorCode))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                }
                DialogUtils.dismiss(pDialog);
            }
        });
    }

    /**
     * Decides whether a pps app is installed for the current environment, then follows the same
     * timestamp and password steps as the alipay path.
     */
    private void preparePayWithPPS() {
        boolean isPPSInstalled;
        // UAT and dev builds look only for the UAT package.
        if (ParentApp.getInstance().isUatEnvironment() || ParentApp.getInstance().isDevEnvironment()) {
            isPPSInstalled = CommonUtils.isAppExist(getApplicationContext(), "com.pps.app.uat");
        } else {
            // not a UAT env, the production app is checked below
            isPPSInstalled = false;
        }

        // Production and staging look for the production package unless an earlier check already
        // found one. A production build skips the first check, starts from false and tests only
        // the production package.
        if (ParentApp.getInstance().isProductionEnvironment() || ParentApp.getInstance().isStagingEnvironment()) {
            if (!isPPSInstalled) {
                isPPSInstalled = CommonUtils.isAppExist(getApplicationContext(), "com.pps.app");
            }
        }

        if (isPPSInstalled) {
            if (System.currentTimeMillis() - ParentApp.getSignTimestamp(mNotice.getId(), userId) <= ONE_MINUTE) {
                ParentApp.putSignTimestamp(mNotice.getId(), child.getUserId(), System.currentTimeMillis());

                payWithPPS();
            } else {
                DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                        getResString(R.string.hint_pay_title),
                        getLayoutInflater().inflate(R.layout.edittext, null),
                        new String[]{
                                getResString(R.string.action_pay_cancel),
                                getResString(R.string.action_pay_now)
                        },
                        new OptionClickListener[]{
                                new OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        setCanceledAndFinish(dialog);
                                    }
                                },
                                new OptionClickListener() {
                                    @Override
                                    public void onOptionButtonClick(Dialog dialog, View view) {
                                        EditText editTextPassword = (EditText) view;
                                        if (ParentApp.getInstance().getMyself().getPassword()
                                                .equals(editTextPassword.getText().toString())) {
                                            DialogUtils.dismiss(dialog);

                                            payWithPPS();
                                        } else {
                                            ParentApp.showAlert(NoticePaymentActivity.this,
                                                    R.string.alert_change_password_current_wrong, false);
                                            editTextPassword.setText("");
                                        }
                                    }
                                }}).show();
            }
        } else {
            // When the app is not installed, continue opens the store page while keeping this
            // activity open; not now cancels and finishes.
            DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                    getResources().getString(R.string.hint_not_install_pps),
                    null,
                    new String[] {getString(R.string.action_not_now), getString(R.string.action_continue)},
                    new OptionClickListener[] {
                            new OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    setCanceledAndFinish(dialog);
                                }
                            },
                            new OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog dialog, View view) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.pps.app")));
                                    } catch (ActivityNotFoundException anf) {
                                        anf.printStackTrace();
                                    }

                                    DialogUtils.dismiss(dialog);
                                }
                            }}).show();
        }
    }

    /**
     * Queries the server for the result of the last pps hand-off. The flag is cleared first, so
     * later restarts do not query again.
     */
    private void getPPSPaymentStatus() {
        final ProgressDialog pDialog = ProgressDialog.show(NoticePaymentActivity.this,
                null, null, true, false);
        pDialog.setContentView(R.layout.progressdialog);

        isPPSPaymentProcess.set(false);

        ParentApp.getPortalAdapter()
                .getPPSResult(mNotice.getId(), userId, new PortalAdapter.PortalCallback<PayResult>() {

            @Override
            public void onSuccess(PayResult response) {
                Log.d(TAG, "onResponse: OK");
                int serverStatusCode = response.getServerStatusCode();
                // Status 1 shows the receipt using the amount and the referenceno saved when the
                // app was launched. Status 4 or 8 shows the cancel string, 6 shows the
                // cannot-complete message with -1 as the code, and 5 is pending. Any other status
                // shows nothing and leaves the screen open.
                switch (serverStatusCode) {
                    case 1:
                        showPaySuccessDialog(amount, referenceno);
                        break;

                    case 4:
                    case 8:
                        ParentApp.showAlert(NoticePaymentActivity.this, R.string.action_cancel, false);
                        break;

                    case 6:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(String.format(getResString(R.string.alert_payment_cannot_complete),
                                        -1))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                        break;
                    case 5:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(R.string.label_payment_trade_pending)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        break;
                    default:
                        break;
                }

                DialogUtils.dismiss(pDialog);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Follows the same failure mapping as the order requests. Codes 1 and 2 toast and
                // finish with the default canceled result.
                switch (errorCode) {
                    case -2:
                        ParentApp.showAlert(NoticePaymentActivity.this, R.string.alert_server_no_response, false);
                        break;
                    case 1:
                    case 2:
                        Toast.makeText(NoticePaymentActivity.this, PAYMENT_TRADE_SUCCESSFUL_MSG,
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 5:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(R.string.label_payment_trade_pending)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        break;
                    case -1:
                        ParentApp.showAlert(NoticePaymentActivity.this, R.string.alert_network_error, false);
                        break;
                    default:
                        new AlertDialog.Builder(NoticePaymentActivity.this)
                                .setMessage(String.format(getResString(R.string.alert_payment_cannot_complete),
                                        errorCode))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                        break;
                }
                DialogUtils.dismiss(pDialog);
            }
        });
    }

    /**
     * Builds the pps launch URI by plain concatenation, so the values go in unencoded. For
     * example, merchant M1, reference R9 and token T3 give the base followed by
     * uniquetoken=T3&merchantid=M1&referenceno=R9&callbackurl= and then the fixed callback.
     */
    private String generatePayUri(String merchantid, String referenceno, String uniquetoken) {
        String payUriBase;
        // Production and staging use the production scheme; every other environment uses the UAT
        // scheme.
        if (ParentApp.getInstance().isProductionEnvironment() || ParentApp.getInstance().isStagingEnvironment()) {
            payUriBase = "ppsmobilehk://payment/request?";
        } else {
            payUriBase = "ppsmobilehkuat://payment/request?";
        }

        StringBuilder paramBody = new StringBuilder(payUriBase)
                .append("uniquetoken=")
                .append(uniquetoken)
                .append("&")
                .append("merchantid=")
                .append(merchantid)
                .append("&")
                .append("referenceno=")
                .append(referenceno)
                .append("&")
                .append("callbackurl=")
                .append("smartschoolapp://payment/callback");

        return paramBody.toString();
    }

    /**
     * synchronized together with allowPay keeps a second tap from sending another request while
     * one is in flight.
     */
    private synchronized void callTapAndGoPayApi() {
        if (allowPay) {
            allowPay = false;
            final ProgressDialog pDialog = ProgressDialog.show(NoticePaymentActivity.this,
                    null,
                    null,
                    true,
                    false);
            pDialog.setContentView(R.layout.progressdialog);

            // The arguments are the notice id, the user id, the fixed type value 2, the amount and
            // the amount without extra subsidy.
            ParentApp.getPortalAdapter().payEnotice(
                    mNotice.getId(),
                    userId,
                    2,
                    amount,
                    amountWithoutExtraSubsidy,
                    new PortalAdapter.PortalCallbackExtension<String>() {
                        @Override
                        public void onSuccess(String referenceId) {
                            DialogUtils.dismiss(pDialog);
                            showPaySuccessDialog(amount, referenceId);
                            // Reset after the receipt dialog is shown; that dialog's OK button
                            // finishes the activity.
                            allowPay = true;
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            // The two-argument failure delegates with null data, so a code 5
                            // arriving here falls to the general pending alert rather than the
                            // detailed dialog.
                            onFailure(errorCode, errorMessage, null);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, org.json.JSONObject failureData) {
                            DialogUtils.dismiss(pDialog);
                            // Reset before the switch, so every failure, including those that
                            // finish, allows another attempt.
                            allowPay = true;
                            switch (errorCode) {
                                case -2:
                                    ParentApp.showAlert(NoticePaymentActivity.this,
                                            R.string.alert_server_no_response, false);
                                    break;
                                case -1:
                                    ParentApp.showAlert(NoticePaymentActivity.this,
                                            R.string.alert_payment_network_error, false);
                                    break;
                                case 1:
                                case 2:
                                    Toast.makeText(NoticePaymentActivity.this, PAYMENT_TRADE_SUCCESSFUL_MSG,
                                            Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                                case 2002:
                                    ParentApp.showAlert(NoticePaymentActivity.this,
                                            R.string.alert_insufficient_amount, true);
                                    break;
                                case 2003:
                                    ParentApp.showAlert(NoticePaymentActivity.this,
                                            R.string.alert_payment_account_invalid, true);
                                    break;
                                case 2999:
                                    ParentApp.showAlert(NoticePaymentActivity.this,
                                            R.string.alert_payment_other_error, true);
                                    break;
                                // For a pending result with transaction data, the org.json object
                                // is converted to a string and parsed by fastjson into
                                // TransactionData for the pending dialog.
                                case 5:
                                    if (failureData != null) {
                                        TransactionData data = JSONObject.parseObject(
                                                failureData.toString(), TransactionData.class);
                                        showPayPendingDialog(data);
                                    } else {
                                        ParentApp.showGeneralAlert(NoticePaymentActivity.this,
                                                errorCode, getResString(R.string.label_payment_trade_pending), true);
                                    }
                                    break;
                                default:
                                    AlertDialog.Builder builder = null;
                                    builder = new AlertDialog.Builder(NoticePaymentActivity.this);
                                    // Code 2001 gets the cannot-complete message with its code;
                                    // any other code shows the server's message through
                                    // showGeneralAlert.
                                    switch (errorCode) {
                                        case 2001:
                                            builder.setMessage(getString(R.string.alert_payment_cannot_complete, errorCode));
                                            builder.setPositiveButton(android.R.string.ok, null);
                                            builder.create().show();
                                            break;
                                        default:
                                            ParentApp.showGeneralAlert(NoticePaymentActivity.this,
                                                    errorCode, errorMessage, false);
                                            break;
                                    }
                            }
                        }
                    });
        }
    }

    /**
     * Shows the receipt: the total formatted with the HKD label, the device's current time and the
     * reference. Its OK button marks the notice paid in the shared pool and returns RESULT_OK.
     */
    private void showPaySuccessDialog(String total, String refNo) {
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_payment_success_content, null);
        TextView textViewTotal = (TextView) dialogContent.findViewById(R.id.textView_total);
        TextView textViewDate = (TextView) dialogContent.findViewById(R.id.textView_date);
        TextView textViewRefNo = (TextView) dialogContent.findViewById(R.id.textView_ref_no);

        textViewTotal.setText(String.format(getString(R.string.label_notice_detail_hkd),
                total));
        // Locale.US keeps the digits ASCII whatever the device language. The time is when the
        // dialog opens, not a time from the server.
        textViewDate.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis())));
        textViewRefNo.setText(refNo);

        DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                getResString(R.string.hint_pay_confirm_title),
                dialogContent,
                new String[] {getResString(R.string.action_pay_ok)},
                new OptionClickListener[] {new OptionClickListener() {
                    @Override
                    public void onOptionButtonClick(Dialog dialog, View view) {
                        DialogUtils.dismiss(dialog);
                        if (child != null) {
                            // Every notice in the child's pool with the paid notice's id is set to
                            // status 1, so screens reading the pool see it as paid without
                            // reloading. When child is null, the pool is not touched.
                            for (Notice notice : ParentApp.getNoticePool(child).getList(NoticePool.NoticeFilter.ALL)) {
                                if (notice.getId() == mNotice.getId()) {
                                    notice.setTransactionStatus(1);
                                }
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }}).show();
    }

    /**
     * Builds a pending receipt from the server's transaction data. Its OK button sets matching
     * pool notices to status 6 and returns RESULT_OK.
     */
    private void showPayPendingDialog(TransactionData data) {
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_payment_pending_content, null);
        TextView textViewSchoolCode = (TextView) dialogContent.findViewById(R.id.textView_school_code);
        TextView textViewParentAccount = (TextView) dialogContent.findViewById(R.id.textView_parent_account);
        TextView textViewPaymentMethod = (TextView) dialogContent.findViewById(R.id.textView_payment_method);
        TextView textViewTotal = (TextView) dialogContent.findViewById(R.id.textView_total);
        TextView textViewDate = (TextView) dialogContent.findViewById(R.id.textView_date);
        TextView textViewRefNo = (TextView) dialogContent.findViewById(R.id.textView_ref_no);

        // A null or empty string is shown as empty text.
        textViewSchoolCode.setText(TextUtils.isEmpty(data.getScode()) ?
                "" : data.getScode());
        textViewParentAccount.setText(TextUtils.isEmpty(data.getParentaccount()) ?
                "" : data.getParentaccount());
        // Type 2 shows the tap n go label; every other type shows the alipay label.
        textViewPaymentMethod.setText(data.getType() == 2 ?
                R.string.label_tap_n_go :
                R.string.label_alipay);
        textViewTotal.setText(String.format(getString(R.string.label_notice_detail_hkd),
                data.getAmount()));
        textViewDate.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                .format(new Date(data.getPaid_time() * 1000L)));
        textViewRefNo.setText(TextUtils.isEmpty(data.getReference_id()) ?
                "" : data.getReference_id());

        DialogUtils.getConfirmDialog(NoticePaymentActivity.this,
                "",
                dialogContent,
                new String[] {getResString(android.R.string.ok)},
                new OptionClickListener[] {new OptionClickListener() {
                    @Override
                    public void onOptionButtonClick(Dialog dialog, View view) {
                        DialogUtils.dismiss(dialog);
                        if (child != null) {
                            for (Notice notice : ParentApp.getNoticePool(child).getList(NoticePool.NoticeFilter.ALL)) {
                                if (notice.getId() == mNotice.getId()) {
                                    notice.setTransactionStatus(6);
                                }
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }}).show();
    }

    /**
     * Dispatches on the checked method. With none checked, as when several methods are shown and
     * the user has not picked one, a tap does nothing.
     */
    @Override
    public void onClick(View v) {
        if (radioGroupPaymentMethod.getCheckedRadioButtonId() == R.id.rb_tapngo) {
            payWithTapAndGo();
        } else if (radioGroupPaymentMethod.getCheckedRadioButtonId() == R.id.rb_alipay) {
            preparePayWithAlipay();
        } else if (radioGroupPaymentMethod.getCheckedRadioButtonId() == R.id.rb_pps) {
            preparePayWithPPS();
        }
    }

    private String getResString(int id) {
        return getResources().getString(id);
    }

    /**
     * Callers pass null when no dialog is open.
     */
    private void setCanceledAndFinish(Dialog dialog) {
        DialogUtils.dismiss(dialog);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs when the user comes back from an external app. Alipay is checked first, and it posts an
     * empty result only if the worker has not already posted one.
     */
    @Override
    protected void onRestart() {
        if (isAlipayPaymentProcess.get()) {
            checkAlipayPaymentResult("");
        } else if (isPPSPaymentProcess.get()) {
            getPPSPaymentStatus();
        }
        super.onRestart();
    }

    /**
     * Unregisters the listener added in onCreate.
     */
    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        if (!success) {
            setCanceledAndFinish(null);
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(NoticePaymentActivity.this, isForceUpgrade);
    }
}
