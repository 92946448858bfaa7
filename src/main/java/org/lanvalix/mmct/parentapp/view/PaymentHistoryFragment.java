/*
 * Hosts one PaymentHistoryChildView per child in a pager and lets the user pick a period filter
 * from an action-bar pop-up. The chosen position is kept in mPos, which each child view reads back
 * through its DisplayModeListener. The positions of R.array.title_payment_history therefore line
 * up with the mode indexes 0 to 4 that the child views filter on. When a child view asks for a
 * payment, this fragment builds and shows a detail dialog for that payment.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.PaymentHistory;
import org.lanvalix.mmct.parentapp.ui.WrapWidthListView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class PaymentHistoryFragment extends BasePagerFragment implements AdapterView.OnItemClickListener {
    /**
     * Starts at 0, which the child views treat as "show every record".
     */
    private int mPos = 0; // selected position of the filter pop-up window
    private PopupWindow mPopWindow; // filter pop-up window

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's filter menu item would not be added to the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.payment_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_payment_history_filter:
                popUpWindow();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Pop up the period filter window below the action bar */
    public void popUpWindow() {
        Rect anchorRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(anchorRect);
        int marginTop = anchorRect.top + getActivity().getActionBar().getHeight();

        // parent view for showAtLocation
        View v = getActivity().getWindow().getDecorView();
        // The pop-up is built on first use and reused afterwards, so its list and click listener
        // are set up only once.
        if (mPopWindow == null) {
            WrapWidthListView listView = new WrapWidthListView(getActivity());
            listView.setBackgroundColor(Color.rgb(48, 48, 48));
            listView.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.title_payment_history, R.layout.simple_dropdown_item));
            listView.setOnItemClickListener(this);

            mPopWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // On older Android versions a PopupWindow needs a background drawable before outside
            // touches will dismiss it; a drawable built from a null bitmap meets that need without
            // showing anything.
            mPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            mPopWindow.setOutsideTouchable(true);
            mPopWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        }

        // show window
        mPopWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 0, marginTop);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(R.string.title_payment_history);
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // Each child view gets its own listener, but all of them share this fragment's mPos as
        // their mode index.
        PaymentHistoryChildView view = new PaymentHistoryChildView(getActivity(), child, new PaymentHistoryChildView.PaymentHistoryChildViewListener() {

            @Override
            public void onViewRequest(Child child, PaymentHistory paymentHistory) {
                // A null payment or child means there is nothing to show, so no dialog is opened.
                if (paymentHistory == null || child == null)
                    return;

                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_history_detail, null);
                TextView tvNoticeTitle = (TextView) dialogView.findViewById(R.id.tv_notice_title);
                TextView tvNoticeId = (TextView) dialogView.findViewById(R.id.tv_notice_id);
                TextView tvClass = (TextView) dialogView.findViewById(R.id.tv_class);
                TextView tvStudent = (TextView) dialogView.findViewById(R.id.tv_student_name);
                TextView tvPayBy = (TextView) dialogView.findViewById(R.id.tv_pay_by);
                TextView tvDate = (TextView) dialogView.findViewById(R.id.tv_date);
                TextView tvReference = (TextView) dialogView.findViewById(R.id.tv_reference);
                TextView tvMertradeId = (TextView) dialogView.findViewById(R.id.tv_mertrade_id);
                TextView tvAmount = (TextView) dialogView.findViewById(R.id.tv_amount);

                TableRow rowRefundAmount = (TableRow) dialogView.findViewById(R.id.row_refund_amount);
                TableRow rowRefundDate = (TableRow) dialogView.findViewById(R.id.row_refund_date);
                TextView tvRefundAmount = (TextView) dialogView.findViewById(R.id.tv_refund_amount);
                TextView tvRefundDate = (TextView) dialogView.findViewById(R.id.tv_refund_date);

                tvNoticeTitle.setText(TextUtils.isEmpty(paymentHistory.getTitle()) ? "" : paymentHistory.getTitle());
                // The notice number is concatenated with "" to turn it into text.
                tvNoticeId.setText(paymentHistory.getNoticeNo() + "");
                tvClass.setText(TextUtils.isEmpty(paymentHistory.getClassName()) ? "" : paymentHistory.getClassName());
                tvStudent.setText(child.getName());

                // The payment type is used directly as an index into R.array.payment_type, so it
                // must fall inside that array. A value outside it throws an
                // ArrayIndexOutOfBoundsException.
                int payIndex = paymentHistory.getPaymentType();
                tvPayBy.setText(getActivity().getResources().getStringArray(R.array.payment_type)[payIndex]);

                tvDate.setText(paymentHistory.getPaidTime() == 0 ? "" : CommonUtils.formatDate((paymentHistory.getPaidTime() * 1000), "dd/MM/yyyy"));
                tvReference.setText(TextUtils.isEmpty(paymentHistory.getReferenceId()) ? "" : paymentHistory.getReferenceId());
                tvMertradeId.setText(TextUtils.isEmpty(paymentHistory.getMertradeId()) ? "" : paymentHistory.getMertradeId());

                tvAmount.setText(TextUtils.isEmpty(paymentHistory.getAmount()) ? "" : paymentHistory.getAmount());
                // Only status 2 makes the refund rows visible. The refund amount row shows the
                // same amount field, and the refund date comes from getRefundTime multiplied by
                // 1000.
                if (paymentHistory.getTransactionStatus() == 2) {
                    rowRefundAmount.setVisibility(View.VISIBLE);
                    rowRefundDate.setVisibility(View.VISIBLE);

                    tvRefundAmount.setText(TextUtils.isEmpty(paymentHistory.getAmount()) ? "" : paymentHistory.getAmount());
                    tvRefundDate.setText(CommonUtils.formatDate(paymentHistory.getRefundTime() * 1000, "dd/MM/yyyy"));
                }

                String confirmBtnLabel = getResources().getString(android.R.string.ok);
                // The dialog has one OK button, and that button only dismisses the dialog.
                DialogUtils.getConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.label_payment_history_title), dialogView, new String[]{
                        confirmBtnLabel}, new DialogUtils.OptionClickListener[]{new DialogUtils.OptionClickListener() {

                    @Override
                    public void onOptionButtonClick(Dialog parentDialog, View optionView) {
                        DialogUtils.dismiss(parentDialog);

                    }
                }}).show();

            }

            // Nothing here needs to know when a load finishes.
            @Override
            public void onLoaded() {

            }
        });
        view.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {

            @Override
            public int getModeIndex() {
                return mPos;
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position in the pop-up list becomes the mode index that every child view reads, for
        // example position 2 selects filter mode 2.
        mPos = position;

        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }

        // refresh() comes from the base fragment, and the child views pick up the new mPos when
        // they next read their mode index.
        refresh();
    }
}
