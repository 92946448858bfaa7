/*
 * Lists the parent's linked children, with pull-to-refresh, an add action and a multi-select
 * removal mode. The list is fetched again from the portal on resume, on pull and after each
 * unlink; the listener is told the children changed when a fetch differs from the app's stored
 * list, after a successful add and after an unlink. Tapping a row starts a contextual action mode
 * whose remove action queues the checked children and confirms them one at a time. Each confirmed
 * child is unlinked before the next one is offered, until the queue is empty and the mode
 * finishes.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.LinkedList;

import org.lanvalix.mmct.parentapp.AddChildActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;

public class ChildrenSettingFragment extends SwipeRefreshListFragment implements ActionMode.Callback {
    private static final String TAG = ChildrenSettingFragment.class.getSimpleName();

    /**
     * Non-null while the contextual mode is open; onListItemClick checks it so only one mode
     * starts, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode = null;
    /**
     * Receives change notifications; set through setChildrenSettingFragmentListener.
     */
    private ChildrenSettingFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Set in onCreate, before any fetch, so the later casts of getListAdapter to
        // ChildrenListAdapter hold.
        setListAdapter(new ChildrenListAdapter());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null list leaves the check marks as they are after the reload.
                updateChildren(null);
            }
        });

        setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_bright, android.R.color.holo_blue_dark, android.R.color.holo_blue_bright);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(R.string.title_children);

        try {
            // Multiple choice lets several rows stay checked at once for the remove action; the
            // list view may not exist yet, hence the catch.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reloading on every resume also picks up a child added in AddChildActivity.
        updateChildren(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.children_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // Request code 1000 is matched in onActivityResult.
            startActivityForResult(new Intent(getActivity(), AddChildActivity.class), 1000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add notifies the listener; the list itself is reloaded by onResume
        // when this fragment comes back.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "requestCode : " + requestCode);
            Log.e(TAG, "resultCode : " + resultCode);
            Log.e(TAG, listener == null ? "listener is null" : "listener is not null");
            if (listener != null) {
                listener.onChildrenSettingsChanged();
            }
        }
    }

    /**
     * Fetches the children asynchronously and shows the spinner until either callback runs. When
     * checkedItemList is not null, the rows of those children are checked again afterwards, since
     * ListView keeps check marks by position, not by child.
     */
    private void updateChildren(final LinkedList<Child> checkedItemList) {
        setRefreshing(true);

        ParentApp.getPortalAdapter().getChildren(new PortalAdapter.PortalCallback<ArrayList<Child>>() {
            @Override
            public void onSuccess(ArrayList<Child> result) {
                // ArrayList.equals compares elements in order with Child.equals, so a reordering
                // alone also counts as a change.
                if (!result.equals(ParentApp.getInstance().getChildren())) {
                    if (listener != null) {
                        listener.onChildrenSettingsChanged();
                    }
                }

                ((ChildrenListAdapter) getListAdapter()).updateList(result);
                updateItemCheckingState(checkedItemList);
                setRefreshing(false);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // On failure the old list stays, but check marks are still restored.
                updateItemCheckingState(checkedItemList);
                setRefreshing(false);

                // Codes -2 and -1 get their own alert texts; any other code goes to the general
                // alert with the server's message.
                if (errorCode == -2) {
                    ParentApp.showAlert(getActivity(), R.string.alert_get_children_server_no_response, false);
                } else if (errorCode == -1) {
                    ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                } else {
                    ParentApp.showGeneralAlert(getActivity(), errorCode, errorMsg, false);
                }
            }
        });
    }

    /**
     * Sets every row's check mark from membership in the list, which also unchecks rows not in it;
     * a null list changes nothing.
     */
    private void updateItemCheckingState(LinkedList<Child> checkedItemList) {
        if (checkedItemList != null) {
            try {
                int count = getListAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    getListView().setItemChecked(i, checkedItemList.contains(((ChildrenListAdapter) getListAdapter()).getItem(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // In multiple-choice mode the tap itself toggles the row's check; the first tap also opens
        // the contextual bar.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(this);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.children_setting_context, menu);

        return true;
    }

    /**
     * Returning false reports that the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Here you can perform updates to the CAB due to an invalidate() request

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so the next tap starts a new mode; clearing choices and redrawing removes
        // the check marks shown on screen.
        actionMode = null;

        try {
            getListView().clearChoices();
            getListView().invalidateViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_remove) {
            LinkedList<Child> selectedChildList = new LinkedList<>();

            try {
                // The positions array can keep entries whose value is false after a row was
                // unchecked, so only true entries are queued, in position order.
                SparseBooleanArray selected = getListView().getCheckedItemPositions();
                for (int i = 0; i < selected.size(); i++) {
                    Log.d(TAG, "i=" + selected.keyAt(i) + "child=" + ((ChildrenListAdapter) getListAdapter()).getItem(selected.keyAt(i)).getName() + " valueAt=" + selected.valueAt(i));
                    if (selected.valueAt(i)) {
                        selectedChildList.offer(((ChildrenListAdapter) getListAdapter()).getItem(selected.keyAt(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Called even with an empty queue, in which case the helper just finishes the action
            // mode.
            showRemoveChildDialog(selectedChildList);

            return true;
        }

        return false;
    }

    /**
     * Takes the head of the queue and asks about that child only; both buttons call this method
     * again with the shorter queue, so it drains one child per dialog. Example: with A and B
     * checked, confirming A unlinks A, reloads with B still checked, then asks about B; an empty
     * queue ends the mode.
     */
    private void showRemoveChildDialog(final LinkedList<Child> selectedChildList) {
        if (selectedChildList != null && selectedChildList.size() > 0) {
            final Child childToRemove = selectedChildList.poll();

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(getString(R.string.dialog_children_removal, childToRemove.getName()));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
                        progressDialog.setContentView(R.layout.progressdialog);

                        ParentApp.getPortalAdapter().unlinkChild(childToRemove.getUserId(), new PortalAdapter.PortalCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                // A copy is passed because the reload's callback runs later, while
                                // the next dialog polls the original queue right away.
                                updateChildren(new LinkedList<Child>(selectedChildList));
                                listener.onChildrenSettingsChanged();
                                showRemoveChildDialog(selectedChildList);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                //  some error occurs, finish editing and return to normal mode
                                if (actionMode != null) {
                                    // A failed unlink ends the whole mode, dropping any children
                                    // still queued.
                                    actionMode.finish();
                                }

                                if (errorCode == -2) {
                                    ParentApp.showAlert(getActivity(), R.string.alert_children_unlink_server_no_response, true);
                                } else if (errorCode == -1) {
                                    ParentApp.showAlert(getActivity(), R.string.alert_network_error, true);
                                } else {
                                    ParentApp.showGeneralAlert(getActivity(), errorCode, errorMsg, true);
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //  user cancels the removal, so restore the checking state of remaining items
                        updateItemCheckingState(selectedChildList);

                        // Cancelling skips only this child; the others still in the queue are
                        // offered next.
                        showRemoveChildDialog(selectedChildList);
                    }
                });
                // Not cancellable, so one of the two buttons must be chosen and the queue always
                // moves on.
                builder.setCancelable(false);
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //  no more items pending for removal, finish editing and return to normal mode
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public void setChildrenSettingFragmentListener(ChildrenSettingFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the list from the last successful fetch; before that it is null, so the count is 0 and
     * getItem returns null.
     */
    private class ChildrenListAdapter extends BaseAdapter {
        private ArrayList<Child> childList;

        public void updateList(ArrayList<Child> childList) {
            this.childList = childList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (childList != null) ? childList.size() : 0;
        }

        @Override
        public Child getItem(int position) {
            return (childList != null) ? childList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; removal works from checked positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles rows: a new row is inflated only when none is passed in, and both text
            // views are refilled each time.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.list_item_children, null);
            }

            ImageView imageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageView_children_thumbnail);
            TextView textViewChildRen = (TextView) convertView.findViewById(R.id.textView_children_name);
            TextView textViewSchoolName = (TextView) convertView.findViewById(R.id.textView_children_school_name);

            Child child = getItem(position);
            textViewChildRen.setText(child.getName());
            textViewSchoolName.setText(child.getSchoolName());

            return convertView;
        }
    }

    /**
     * Called after a successful add, after an unlink, and after a fetch that differs from the
     * app's stored children.
     */
    public interface ChildrenSettingFragmentListener {
        public abstract void onChildrenSettingsChanged();
    }
}
