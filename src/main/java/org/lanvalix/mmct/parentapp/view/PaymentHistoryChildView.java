/*
 * Shows one child's payment history as a list that can be filtered by period and refreshed with a
 * swipe. The full history is fetched from the portal adapter once and cached in
 * allPaymentHistoryList. Later refreshes re-filter that cache by the mode index the parent
 * supplies through getModeIndex, unless the cache is empty. A tap on a row is passed out through
 * PaymentHistoryChildViewListener.onViewRequest, and onLoaded is signalled after each successful
 * fetch. The list, its header and its empty-state footer are built in onCreateEmbeddedView, which
 * must run before the first filtering pass because that pass writes to the footer and the adapter.
 */
package org.lanvalix.mmct.parentapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.PaymentHistory;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class PaymentHistoryChildView extends SwipeRefreshChildView {


    /**
     * Callbacks to the owner of the view: one asks for a payment's details, the other reports that
     * a fetch has finished.
     */
    public interface PaymentHistoryChildViewListener {

        void onViewRequest(Child child, PaymentHistory paymentHistory);

        void onLoaded();

    }

    private PaymentHistoryChildViewListener listener;

    private ListView listView;
    private TextView footerTextView;
    /**
     * Unfiltered result of the last successful fetch; it starts empty, and refresh() treats an
     * empty list as "not loaded yet".
     */
    private ArrayList<PaymentHistory> allPaymentHistoryList;
    private PaymentHistoryListAdapter listAdapter;

    public PaymentHistoryChildView(Context context, Child child, PaymentHistoryChildViewListener listener) {
        super(context, child);
        this.listener = listener;

        allPaymentHistoryList = new ArrayList<PaymentHistory>();
        // A swipe always fetches again from the server, unlike refresh(), which may only re-filter
        // the cached list.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadAllPaymentHistory();
            }
        });
        // Starts the first fetch, because the cache is still empty at this point.
        refresh();
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateEmbeddedView() {
        listAdapter = new PaymentHistoryListAdapter();

        listView = new ListView(getContext());
        // The footer holds the "no records" text; refreshLayout shows it only when the filtered
        // list is empty.
        final View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_history_footer, null);
        footerTextView = ((TextView) footerView.findViewById(R.id.textView_payment_footer));
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(listAdapter);

        View headerview = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_head, null);
        listView.addHeaderView(headerview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the footer row is ignored, and taps on other rows are mapped back to
                // adapter indexes.
                if (view != footerView) {
                    // skip the header row
                    int pos = position - 1;
                    // The header sits at position 0, so pos becomes -1 for it and the tap is
                    // dropped; for example, list position 3 opens adapter item 2.
                    if (pos >= 0) {
                        PaymentHistory ph = listAdapter.getItem(pos);
                        listener.onViewRequest(getChild(), ph);
                    }
                }
            }
        });

        return listView;
    }

    @Override
    public void refresh() {
        // If the list is empty, including when the server returned no records, each call goes back
        // to the server instead of re-filtering.
        if (allPaymentHistoryList.isEmpty()) {
            loadAllPaymentHistory();
        } else {
            refreshLayout();
        }
    }

    /**
     * Rebuilds the visible list from the cache using the current mode index. Index 0 keeps every
     * record. Indexes 1 to 4 keep a record only when CommonUtils.isPeriodOfTime accepts its paid
     * time, multiplied by 1000, with the argument pairs (-1,1), (-1,2), (-3,2) and (-6,2)
     * respectively. Any other index keeps nothing.
     */
    private void refreshLayout() {
        ArrayList<PaymentHistory> list = new ArrayList<PaymentHistory>();
        for (PaymentHistory paymentHistory : allPaymentHistoryList) {
            if (getModeIndex() == 0) {
                list.add(paymentHistory);

            } else if (getModeIndex() == 1 && CommonUtils.isPeriodOfTime(paymentHistory.getPaidTime() * 1000, -1, 1)) {
                list.add(paymentHistory);

            } else if (getModeIndex() == 2 && CommonUtils.isPeriodOfTime(paymentHistory.getPaidTime() * 1000, -1, 2)) {
                list.add(paymentHistory);

            } else if (getModeIndex() == 3 && CommonUtils.isPeriodOfTime(paymentHistory.getPaidTime() * 1000, -3, 2)) {
                list.add(paymentHistory);

            } else if (getModeIndex() == 4 && CommonUtils.isPeriodOfTime(paymentHistory.getPaidTime() * 1000, -6, 2)) {
                list.add(paymentHistory);
            }
        }

        // The footer is shown when the filter leaves nothing, for example when mode 4 matches no
        // record.
        footerTextView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        listAdapter.updateList(list);
        listAdapter.notifyDataSetChanged();

        // Tells the base view that the layout has been rebuilt, after the adapter already has the
        // new data.
        onLayoutRefreshed();
    }

    private void loadAllPaymentHistory() {
        // The spinner stays on until one of the callbacks below turns it off.
        this.setRefreshing(true);
        Logger.d(">>> getAllPaymentHistory");
        ParentApp.getPortalAdapter().getPaymentHistory(getChild().getUserId(), new PortalAdapter.PortalCallback<ArrayList<PaymentHistory>>() {
            @Override
            public void onSuccess(ArrayList<PaymentHistory> list) {
                synchronized (this) {
                    // The server's list replaces the cache outright, and then the layout is
                    // re-filtered from it.
                    allPaymentHistoryList = list;
                    refreshLayout();
                    setRefreshing(false);
                    listener.onLoaded();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Logger.d("onFailure:" + message);
                setRefreshing(false);
                // Codes -2 and -1 and 1003 get their own alert strings, and every other code goes
                // to the general alert together with the server's message.
                if (code == -2) {
                    ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
                } else if (code == -1) {
                    ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
                } else if (code == 1003) {
                    ParentApp.showAlert(getContext(), R.string.alert_no_tng_card, false);
                } else {
                    ParentApp.showGeneralAlert(getContext(), code, message, false);
                }
            }
        });

        Logger.d("<<< getAllPaymentHistory");
    }

    /**
     * Backs the ListView with the filtered list. The list is null until the first updateList call,
     * so the count is then 0.
     */
    private class PaymentHistoryListAdapter extends BaseAdapter {

        private ArrayList<PaymentHistory> paymentHistoryList;

        public void updateList(ArrayList<PaymentHistory> list) {
            paymentHistoryList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (paymentHistoryList != null ? paymentHistoryList.size() : 0);
        }

        @Override
        public PaymentHistory getItem(int position) {
            return (paymentHistoryList != null ? paymentHistoryList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so nothing should rely on row ids.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so each field below is set on every call to
            // clear values left from an earlier row.
            View view = convertView;

            // inflate layout
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_paymemnt, null);
            }

            // get view
            TextView titleTextView = (TextView) view.findViewById(R.id.textView_notice_title);
            TextView traxDateTextView = (TextView) view.findViewById(R.id.textView_date);
            TextView prodDescTextView = (TextView) view.findViewById(R.id.textView_amount);
            TextView refNoTextView = (TextView) view.findViewById(R.id.textView_ref_no);

            // set data
            PaymentHistory paymentHistory = (PaymentHistory) getItem(position);

            titleTextView.setText(TextUtils.isEmpty(paymentHistory.getTitle()) ? "" : paymentHistory.getTitle());
            // A paid time of 0 shows as "---". Otherwise the time is multiplied by 1000 and
            // formatted as day/month/two-digit year.
            traxDateTextView.setText(paymentHistory.getPaidTime() == 0 ? "---" : CommonUtils.formatDate((paymentHistory.getPaidTime() * 1000), "dd/MM/yy"));
            prodDescTextView.setText(TextUtils.isEmpty(paymentHistory.getAmount()) ? "---" : paymentHistory.getAmount());
            // A transaction status of 2 adds the refunded icon after the amount. Other statuses
            // clear it so that a recycled row does not keep the icon.
            if (paymentHistory.getTransactionStatus() == 2) {
                prodDescTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_refunded, 0);
            } else {
                prodDescTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            refNoTextView.setText(TextUtils.isEmpty(paymentHistory.getMertradeId()) ? "---" : paymentHistory.getMertradeId());

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, including the header and the footer, reports itself as clickable; the
            // item click listener does the filtering.
            return true;
        }
    }

}
