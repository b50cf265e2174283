/*
 * Shows stored data-collection records in an expandable list, grouped by file directory, and lets
 * the user delete a whole group by long-pressing its header. onCreate first removes records with
 * no tester, then loads records (filtered by a tester id from the intent when one is passed) and
 * collects the distinct fileDir values in newest-first order. It then queries each directory again
 * to build one child list per group. The adapter and the delete dialog share these grouped lists,
 * so a group's index in groupedCollections must match its position in the list view. The Realm
 * instance opened in onCreate is closed in onDestroy.
 */
package com.normezo.mdmedical.ui;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.adapter.CollectionExpandableAdapter;
import com.normezo.mdmedical.binding.HelpListBinding;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.utils.AppLogger;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

@Deprecated()
public class DataCollectionListActivity extends BaseActivity {
    private static String TAG = "DataCollectionListActivity";
    private Realm realm;
    private HelpListBinding binding;
    private CollectionExpandableAdapter adapter;
    /**
     * The outer index is the group position shown by the adapter; each inner list holds one
     * directory's records, newest first.
     */
    private List<List<DataCollection>> groupedCollections;

    private static int groupType = 1;
    private static int childType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_data_collection);
        // The Realm handle is kept in a field so the delete dialog can run transactions on it and
        // onDestroy can close it.
        realm = RealmManager.getRealm();

        RealmResults< DataCollection> collections;
        // Records whose tester link is null are deleted, each in its own transaction, before the
        // queries below run, so they never appear in any group.
        for (DataCollection collection : realm.where(DataCollection.class).findAll().sort("createdAt", Sort.DESCENDING)) {
            if(collection.realmGet$tester() == null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        collection.deleteFromRealm();
                        AppLogger.logInfo(TAG,"---- deleteFromRealm : ");
                    }
                });
            }
        }
        // With a tester id, only that tester's records are listed; without one, every remaining
        // record is listed.
        String testerId = getIntent().getStringExtra("extra_tester_id");
        if(testerId != null){
            collections = realm.where(DataCollection.class).equalTo("tester.localId", testerId).findAll().sort("createdAt", Sort.DESCENDING);
        } else {
            collections = realm.where(DataCollection.class).findAll().sort("createdAt", Sort.DESCENDING);
        }

        groupedCollections = new ArrayList<List<DataCollection>>();

        // dirs keeps first-appearance order from the newest-first results, so groups are ordered
        // by each directory's newest record. For example, records in directories A, B, A (newest
        // first) give the groups [A, B].
        List<String> dirs = new ArrayList<String>();
        if(collections != null && collections.size() > 0) {
            for (DataCollection collection : collections) {
                AppLogger.logInfo(TAG, "dir : " + collection.realmGet$fileDir() + ", file:" + collection.realmGet$fileName());
                String dir = collection.realmGet$fileDir();
                if(!dirs.contains(dir)){
                    dirs.add(dir );
                }
            }
        }
        for (String dir : dirs){
            AppLogger.logInfo(TAG, "---- dir : " + dir );
            // Each group is queried again by fileDir, limited to the given tester when one is set.
            RealmQuery<DataCollection> groupQuery = realm.where(DataCollection.class).equalTo("fileDir", dir);
            if(testerId != null){
                groupQuery = groupQuery.equalTo("tester.localId", testerId);
            }
            RealmResults<DataCollection> collects =  groupQuery.findAll().sort("createdAt", Sort.DESCENDING);
            groupedCollections.add(collects);
            AppLogger.logInfo(TAG, "---- child : " + collects.size() );
        }

        // The adapter receives the same groupedCollections list, so later removals in the delete
        // dialog are seen by it after notifyDataSetChanged.
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setGroupIndicator(null);
        listView.setChildDivider(null);
        adapter = new CollectionExpandableAdapter(this,groupedCollections);
        AppLogger.logInfo(TAG,"---- MyExpandableListAdapter : ");
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.logDebug(TAG,"setOnItemLongClickListener");

                ExpandableListView elv=(ExpandableListView)parent;
                //获取其中组和子项的位置
                long pos = elv.getExpandableListPosition(position);
                //通过pos获取组位置
                long groupPos = ExpandableListView.getPackedPositionGroup(pos);
                //通过pos获取子项位置
                long childPos = ExpandableListView.getPackedPositionChild(pos);

                // getPackedPositionChild returns -1 when the pressed row is a group header, so
                // only a header long-press offers deletion; a long-press on a child row only logs.
                if(childPos == -1){
                    showDeleteDialog((int) groupPos);
                }

                AppLogger.logDebug(TAG,pos+" ");
                AppLogger.logDebug(TAG," 长按的组群位置："+groupPos);
                AppLogger.logDebug(TAG,"长按的子项位置:"+childPos);

                // Returning true consumes the long press, so no ordinary item click is also
                // delivered.
                return true;
            }

        });
    }

    /**
     * position is the group index in groupedCollections, and confirming deletes every record in
     * that group.
     */
    private void showDeleteDialog(int position){
        new AlertDialog.Builder(this).setMessage("删除该条数据")
                .setNegativeButton(R.string.cancle, null).setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    List<DataCollection> childList = groupedCollections.get(position);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // All records of the group are deleted inside one transaction, so a
                            // failure partway through cancels the whole deletion.
                            for (DataCollection collection : childList) {
                                collection.deleteFromRealm();
                            }

                        }
                    });
                    // The group is dropped from the list after the transaction, so later groups
                    // shift down one index and notifyDataSetChanged redraws the list from the
                    // remaining groups.
                    groupedCollections.remove(position);
                    adapter.notifyDataSetChanged();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate; the results held by the adapter can no longer be
        // read after this.
        realm.close();
    }

}
