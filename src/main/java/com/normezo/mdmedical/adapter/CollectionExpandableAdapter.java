/*
 * Binds history records into an expandable list in which every group is a list of DataCollection
 * records. The group header shows its group's last record with an upload control, and each child
 * row shows a numbered capture time and opens the detail screen. Tapping upload checks
 * connectivity, uploads the tester's profile first if it is not yet synced, and then uploads the
 * ECG file. Each success is written back to Realm as an isSynced flag. One lazily created
 * ProgressDialog is shared by both upload steps and is reused across uploads.
 */
package com.normezo.mdmedical.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.ui.HistoryDataActivity;
import com.normezo.mdmedical.utils.AdcConverter;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.EcgUploadWebApi;
import com.normezo.mdmedical.web.SyncUserInfoWebApi;
import com.normezo.mdmedical.web.UploadCallback;

import io.realm.Realm;

import java.util.List;

/**
 * 用于历史数据列表的ExpandableListAdapter
 */
public class CollectionExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Outer index is the group position and inner index is the child position. Each inner list
     * must be non-empty, because getGroupView reads its last element.
     */
    private List<List<DataCollection>> groups;
    /**
     * Created on the first upload and never cleared, so later uploads show the same dialog again.
     */
    private ProgressDialog progressDialog;

    public CollectionExpandableAdapter(Context context, List<List<DataCollection>> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * The first call builds a non-cancelable dialog. Later calls only reset the message and
     * re-show it, so calling it twice in one upload chain is harmless.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progressDialog.setMessage(context.getString(R.string.uploading));
        progressDialog.show();
    }

    /**
     * Fills a group header from the record that getGroupView picked. The upload control is wired
     * to a click handler only while the record is unsynced; a synced record shows the synced label
     * with the control disabled.
     */
    private void bindRow(BaseListAdapter.ViewHolder holder, final DataCollection collection, boolean expanded) {
        ((TextView) holder.findView(R.id.name)).setText(collection.getName());
        ((TextView) holder.findView(R.id.time)).setText(collection.getDisFile());
        if (!collection.realmGet$isSynced()) {
            ((TextView) holder.findView(R.id.upload)).setText(R.string.upload_data);
            ((TextView) holder.findView(R.id.upload)).setEnabled(true);
            holder.findView(R.id.upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, the tap only shows a toast and starts no upload.
                    if (isNetworkAvailable(context)) {
                        uploadData(collection);
                    } else {
                        Toast.makeText(context, R.string.network_unable, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            ((TextView) holder.findView(R.id.upload)).setText(R.string.data_synced);
            ((TextView) holder.findView(R.id.upload)).setEnabled(false);

        }

        // Arrow points up while the group is expanded and down while it is collapsed.
        if (expanded) {
            ((ImageView) holder.findView(R.id.image)).setImageResource(R.drawable.ic_keyboard_arrow_up_grey_600_24dp);

        } else {
            ((ImageView) holder.findView(R.id.image)).setImageResource(R.drawable.ic_keyboard_arrow_down_grey_600_24dp);

        }


    }

    /**
     * The tester's profile must be on the server before the ECG file is sent. If the tester is
     * unsynced, the profile upload runs first and the file upload is chained from its success
     * callback.
     */
    private void uploadData(final DataCollection collection) {

        AppLogger.logDebug("MyExpandableListAdapter", "load data");
        showProgress();
        if (collection.realmGet$tester().realmGet$isSynced()) {

            uploadCollection(collection);
        } else {
            SyncUserInfoWebApi.uploadUserInfo(collection.realmGet$tester(), new UploadCallback() {
                @Override
                public void onSuccess() {
                    // Managed Realm objects can only be modified inside a write transaction, so
                    // the tester flag is set there before the file upload starts.
                    RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            collection.realmGet$tester().realmSet$isSynced(true);
                        }
                    });
                    uploadCollection(collection);
                }

                @Override
                public void onFailure(String errorMsg) {
                    // A profile failure stops the chain, so no file is sent. The tester flag stays
                    // false, so the next tap retries the profile upload.
                    dismissProgress();
                    Toast.makeText(context, context.getString(R.string.uploading_failed) + ": " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns true only when the connectivity service exists and its active network reports
     * connected. A null service or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if no upload ever showed the dialog. The instance is kept so that showProgress
     * can reuse it.
     */
    private void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();

    }


    /**
     * 点击某个item，进入详情页查看当前collection的全部数据
     */
    private void openCollectionDetail(int g, int c) {
        final DataCollection collection = getCollection(g, c);
        Intent intent = new Intent(context, HistoryDataActivity.class);
        // Only the record's local id is passed, under this key, to the detail screen.
        intent.putExtra("extra_data_collection_id", collection.realmGet$localId());

        context.startActivity(intent);
    }

    /**
     * 上传数据
     */
    private void uploadCollection(final DataCollection collection) {

        AppLogger.logDebug("MyExpandableListAdapter", "load data");
        showProgress();

        // On success the record is flagged synced inside a transaction. notifyDataSetChanged then
        // rebinds the headers, so bindRow shows the synced label and disables the button.
        EcgUploadWebApi.uploadEcgFile(collection, new UploadCallback() {
            @Override
            public void onSuccess() {
                RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        collection.realmSet$isSynced(true);
                    }
                });
                notifyDataSetChanged();
                dismissProgress();
                Toast.makeText(context, R.string.uploading_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errorMsg) {
                // isSynced stays false on failure, so the upload button remains enabled for a
                // retry.
                dismissProgress();
                Toast.makeText(context, context.getString(R.string.uploading_failed) + ": " + errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取某一个子条目的对象
     */
    public DataCollection getCollection(int g, int c) {
        // Throws for any group or child position out of range.
        return groups.get(g).get(c);
    }

    /**
     * 获取某一组下面的子条目的列表
     */
    public List<DataCollection> getGroupItems(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getCollection(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions within the group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean
            isLastChild, View convertView, ViewGroup parent) {
        BaseListAdapter.ViewHolder holder;
        // Inflates the row once and stores a ViewHolder in the tag. Reused rows take the holder
        // back instead of looking up their views again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_child, null);
            holder = new BaseListAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseListAdapter.ViewHolder) convertView.getTag();
        }

        final DataCollection collection = getCollection(groupPosition, childPosition);
        AppLogger.logDebug("MyExpandableListAdapter", "filter:" + collection.realmGet$withFilter() + ", value:" + (float) AdcConverter.defaultMillivolts(collection.realmGet$withFilter()));

        // Numbering runs backwards. With 3 children, position 0 is labelled "3." and position 2 is
        // labelled "1.", followed by the record's short time.
        String child = getChildrenCount(groupPosition) - childPosition + ". 采集时间 " + getCollection(groupPosition, childPosition).getShortTime();
        ((TextView) holder.findView(R.id.time)).setText(child);

        // The listener is set again on every bind because convertView may be recycled from another
        // position. Each listener keeps the positions of its current bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openCollectionDetail(groupPosition, childPosition);

            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItems(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, like the child ids.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BaseListAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_group, null);
            holder = new BaseListAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseListAdapter.ViewHolder) convertView.getTag();
        }

        List<DataCollection> items = getGroupItems(groupPosition);
        // The header represents its group by the last record. For an empty group this index is -1
        // and the get fails.
        DataCollection collection = items.get(items.size() - 1);
        bindRow(holder, collection, isExpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
