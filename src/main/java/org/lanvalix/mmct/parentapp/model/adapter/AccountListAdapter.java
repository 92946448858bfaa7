/*
 * Lists Parent accounts as rows that show the login email for Google accounts and the login name
 * otherwise. Only the first row shows its check box and is enabled. In edit mode every row also
 * shows a remove button that passes its Parent to the listener given to setOnClickListener.
 * setMode switches the mode and redraws, and getView reads the mode each time a row is built.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.model.Parent;

public class AccountListAdapter extends ArrayAdapter<Parent> {
    private OnClickListener listener;
    private boolean isEditMode;
    private Context context;

    public AccountListAdapter(Context context, List<Parent> parents) {
        // The stock layout id only satisfies the superclass constructor; getView inflates its own
        // row layout and never uses it.
        super(context, android.R.layout.simple_list_item_1, parents);
        this.context = context;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call and the recycled view is ignored, so nothing from
        // a previous row carries over.
        View bottomLayout = inflater.inflate(R.layout.item_account, null);
        TextView textView = bottomLayout.findViewById(R.id.tv_account_name);
        CheckBox checkBox = bottomLayout.findViewById(R.id.checkBox);
        Button remove = bottomLayout.findViewById(R.id.btn_remove);
        if (position == 0) {
            checkBox.setVisibility(View.VISIBLE);
            bottomLayout.setEnabled(true);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            bottomLayout.setEnabled(false);
        }
        if (isEditMode) {
            remove.setVisibility(View.VISIBLE);
            // The position is captured when the row is built, and the listener is checked for null
            // at click time because it may not have been set yet.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onRemoveClick(getItem(position));
                }
            });
        } else {
            remove.setVisibility(View.GONE);
        }

        boolean isGoogle = getItem(position).isGoogleAccount();
        Parent parent1 = getItem(position);
        String text = isGoogle ? parent1.getLoginEmail() : parent1.getLoginName();
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(R.color.black));
        return bottomLayout;
    }

    public void setOnClickListener(OnClickListener l) {
        listener = l;
    }

    public void setMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public interface OnClickListener {
        void onRemoveClick(Parent parent);
    }
}
