/*
 * Drives a RecyclerView over a flat list of EcgHistoryDataVM rows. Type 0 rows are day headers;
 * other rows are measurement records. Records tagged HEART open a detail screen directly. Probe
 * records can expand to show their children's start times as clickable tags, and expansion is
 * tracked by startTime in expandedIds. Tapping a collapsed probe-group record first fetches its
 * detail metadata on a background thread and upserts it into Realm. Back on the main thread it
 * marks the row expanded and asks the hosting EcgHistoryActivity to reload. Loading UI, delete
 * confirmation and reload are delegated to the host only when it is an EcgHistoryActivity.
 */
package com.normezo.mdmedical.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.EcgHistoryActivity;
import com.normezo.mdmedical.ui.EcgHistoryDetailActivity;
import com.normezo.mdmedical.ui.customization.view.TagGroup;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.SchedulerProvider;
import com.normezo.mdmedical.viewmodel.EcgHistoryViewModel;
import com.normezo.mdmedical.viewmodel.pojo.EcgHistoryDataVM;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.web.model.ECGHealthMetaData;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EcgHistoryAdapter extends BaseRecyclerAdapter<EcgHistoryDataVM> {

    private static final String LOG_TAG = "d";
    /**
     * Starts detail screens for a result and is cast to EcgHistoryActivity for host callbacks. Any
     * other Activity makes those callbacks silently do nothing.
     */
    private final Activity activity;
    /**
     * headerLayoutRes is inflated for view type 0 and itemLayoutRes for every other type.
     * itemLayoutRes is also handed to the superclass.
     */
    private int headerLayoutRes, itemLayoutRes;
    /**
     * Keyed by startTime rather than position, so expansion survives rebinds and a full reload as
     * long as the record keeps its startTime. Records that share a startTime also share this
     * state.
     */
    private HashSet<Long> expandedIds;   //展开的item的startTime

    public EcgHistoryAdapter(Activity activity, @LayoutRes int groupLayoutRes, @LayoutRes int itemLayoutRes,
                             List<EcgHistoryDataVM> data) {
        super(itemLayoutRes, data);
        this.headerLayoutRes = groupLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
        this.activity = activity;
        expandedIds = new HashSet<>();
    }

    /**
     * Builds one "HH:mm:ss" string per child, in child order, so a tag's index matches its child's
     * index. Null children give an empty list.
     */
    private List<String> formatChildTimes(EcgHistoryDataVM datum) {
        List<String> tags = new ArrayList<>();
        List<EcgHistoryDataVM> children = datum.getChildren();
        if (children != null) {
            for (EcgHistoryDataVM child : children) {
                String format = DateUtils.formatDate(child.startTime, "HH:mm:ss");
                tags.add(format);
            }
        }
        return tags;
    }

    private void toggleExpanded(long timestamp) {
        if (expandedIds.contains(timestamp)) {
            expandedIds.remove(timestamp);
        } else {
            expandedIds.add(timestamp);
        }
    }


    /**
     * The filenames array goes to param_filenames and the labels array to param_raw_data_urls.
     * Request code 100 routes the result back to the hosting activity.
     */
    private void openDetail(String day, String[] filenames, long start, long end, String[] labels, String type) {
        Intent intent = new Intent(activity, EcgHistoryDetailActivity.class);
        intent.putExtra("param_title", day);
        intent.putExtra("param_filenames", filenames);
        intent.putExtra("param_timestamp", start);
        intent.putExtra("param_end_time", end);
        intent.putExtra("param_raw_data_urls", labels);
        intent.putExtra("param_type", type);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Despite the name, this asks the host to confirm deletion of the record identified by
     * measureType and startTime.
     */
    private void showRecord(EcgHistoryDataVM data) {
        if (activity != null && activity instanceof EcgHistoryActivity) {
            ((EcgHistoryActivity) activity).confirmDelete(data.measureType, data.startTime);
        }
    }

    private int getItemType(EcgHistoryDataVM data) {
        return data.type;
    }

    private void showLoading() {
        if (activity != null && activity instanceof EcgHistoryActivity) {
            ((EcgHistoryActivity) activity).showLoading(activity.getString(R.string.loading));
        }
    }

    private void hideLoading() {
        if (activity != null && activity instanceof EcgHistoryActivity) {
            ((EcgHistoryActivity) activity).dismissLoading();
        }
    }

    /**
     * Asks the host to rebuild the list. Row expansion is preserved only through expandedIds.
     */
    private void reloadData() {
        AppLogger.logDebug(LOG_TAG, "reloadData");
        if (activity != null && activity instanceof EcgHistoryActivity) {
            ((EcgHistoryActivity) activity).loadData(1);
        }
    }

    @Override
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so 0 selects the header layout and any other value
        // selects the record layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutRes, parent, false);
            return new RecyclerViewHolder(view, true);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new RecyclerViewHolder(view, true);
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, final EcgHistoryDataVM datum) {
        final Context context = holder.getItemView().getContext();
        if (getItemType(datum) == 0) {// 1st level item 标题
            holder.setText(R.id.tv_date, DateUtils.formatDate(datum.startTime, context.getString(R.string.day_format)));

        } else {// 第二级item 测量记录
            final TextView tv_tag = (TextView) holder.findView(R.id.tv_tag);
            final TextView tv_start_time = (TextView) holder.findView(R.id.tv_start_time);
            final TextView tv_duration = (TextView) holder.findView(R.id.tv_measure_duration);
            final ImageView right_arrow = (ImageView) holder.findView(R.id.iv_right_arrow);
            final TagGroup tag_view = (TagGroup) holder.findView(R.id.tag_view);
            final TextView tv_delete = (TextView) holder.findView(R.id.tv_delete);
            // HEART records get the wrist badge and have their arrow, tags and delete button
            // hidden. All other records get the chest badge and a visible arrow.
            if ("HEART".equalsIgnoreCase(datum.measureType)) {
                tv_tag.setText(R.string.device_wrist);
                tv_tag.setBackgroundResource(R.drawable.shape_wrist_circle_bg);

                right_arrow.setVisibility(View.GONE);
                tag_view.setVisibility(View.GONE);
                tv_delete.setVisibility(View.GONE);

            } else {
                tv_tag.setText(R.string.device_chest);
                tv_tag.setBackgroundResource(R.drawable.shape_chest_circle_bg);
                right_arrow.setVisibility(View.VISIBLE);
            }
            tv_start_time.setText(context.getString(R.string.start_measure_time, DateUtils.formatDate(datum.startTime, "HH:mm:ss")));
            tv_duration.setText(context.getString(R.string.measure_duration, DateUtils.formatDuration(datum.duration, context.getString(R.string.duration_hh_mm_ss))));
            // Only probe types build the tag list, and it is rebuilt on every bind so recycled
            // holders never show another record's times.
            if (MeasureContentType.isProbe(datum.measureType)) {
                final List<String> tags = formatChildTimes(datum);
                tag_view.setTags(tags);
                tag_view.setTagGravity(Gravity.CENTER);
                tag_view.refreshTags();
                tag_view.requestLayout();
                tag_view.invalidate();
                tag_view.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                    @Override
                    public void onTagClick(String tag) {
                        // The tag is looked up by its text, so the index is that of the first
                        // child with the same time string.
                        int tagIndex = tags.indexOf(tag);
                        if (tagIndex != -1) {
                            EcgHistoryDataVM child = datum.getChildren().get(tagIndex);
                            String[] labels = child.getTags();
                            // A child without tags falls back to a one-element array holding its
                            // device MAC.
                            if (labels == null) {
                                labels = new String[]{child.deviceMac};
                            }
                            // Day of month of the parent record, e.g. a record on the 5th yields
                            // "05" for the var_day title.
                            String day = DateUtils.formatDate(datum.startTime, "dd");
                            openDetail(context.getString(R.string.var_day, day), labels, child.startTime, child.endTime, child.labels, child.measureType);
                            AppLogger.logDebug(LOG_TAG, "onItemClick, tag=" + tag);
                        }
                    }
                });

                // One expansion flag drives three views: tag visibility, the open/close arrow icon
                // and the delete button.
                boolean expanded = expandedIds.contains(datum.startTime);
                tag_view.setVisibility(expanded ? View.VISIBLE : View.GONE);
                right_arrow.setImageResource(expanded ? R.drawable.icon_close : R.drawable.icon_open);
                tv_delete.setVisibility(expanded ? View.VISIBLE : View.GONE);

                tv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRecord(datum);
                    }
                });
            }

            // The divider is shown only when the next row is another record, so the last record
            // before a header has none. The final row of the list has none either.
            int curPosition = indexOf(datum);
            // indexOf gives -1 when the datum is not in the list, and the divider is then left as
            // it was.
            if (curPosition != -1) {
                int nextPosition = curPosition + 1;
                if (nextPosition < getItemCount()) {
                    // Example list [header, A, B, header, C]: A shows a divider because B is a
                    // record, B hides it because a header follows, and C hides it because it is
                    // last.
                    if (getItem(nextPosition) != null && getItem(nextPosition).type == 1) {
                        holder.setVisibility(R.id.divider, View.VISIBLE);
                    } else {
                        holder.setVisibility(R.id.divider, View.GONE);
                    }

                } else {
                    holder.setVisibility(R.id.divider, View.GONE);
                }

            }
        }
    }

    /**
     * Tapping a probe-group record toggles its expansion and tapping a HEART record opens its
     * detail. The two checks are independent.
     */
    @Override
    public void onItemClick(final EcgHistoryDataVM data, final int position) {
        AppLogger.logDebug(LOG_TAG, "onItemClick, pos=" + position);
        // 展开/收起 record

        if (getItemType(data) == 1 && MeasureContentType.isProbeGroup(data.measureType)) {
            // 已展开，收起
            if (expandedIds.contains(data.startTime)) {
                // Collapsing needs no network call, so only this row is refreshed.
                toggleExpanded(data.startTime);
                notifyItemChanged(position);
            } else {
                // 没展开，下载数据
                showLoading();
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) {
                        // The Realm instance is obtained on the background thread and closed in
                        // the finally block on that same thread, since Realm instances are
                        // thread-confined.
                        Realm realm = RealmManager.getRealm();
                        try {
                        EcgRepository ecg = new EcgRepository();
                        String userId = Keeper2.getUserId();
                        String type = "DETAIL";
                        String start = String.valueOf(data.groupId);
                        String key = "CHEST_HEART_SUBTYPE";
                        // blockingFirst holds the background thread until the first emission. An
                        // exception thrown here is caught by Observable.create and delivered to
                        // onError.
                        Flowable<List<ECGHealthMetaData>> res = ecg.queryEcgHealthData(userId, type, start, key);
                        List<ECGHealthMetaData> result = res.blockingFirst();
                        if (result != null && result.size() > 0) {

                            for (ECGHealthMetaData metaData : result) {
                                DataCollection dataCollection = EcgHistoryViewModel.toDataCollection(metaData);
                                // Rows are matched on createdAt. A new row is copied in, while an
                                // existing row only gets its rawDataUrlWithExpire refreshed and
                                // keeps its other fields.
                                DataCollection old = realm.where(DataCollection.class).equalTo("createdAt", dataCollection.realmGet$createdAt()).findFirst();
                                if (old == null) {
                                    // Each item is written in its own transaction, so rows
                                    // committed before a later failure stay saved.
                                    realm.beginTransaction();
                                    realm.copyToRealm(dataCollection);
                                    realm.commitTransaction();
                                    AppLogger.logInfo(LOG_TAG, "save dataCollection chest_sub to db =" + dataCollection);
                                } else {
                                    realm.beginTransaction();
                                    old.realmSet$rawDataUrlWithExpire(dataCollection.realmGet$rawDataUrlWithExpire());
                                    realm.commitTransaction();
                                    AppLogger.logDebug(LOG_TAG, "update dataCollection chest_sub to db =" + dataCollection);

                                }
                            }

                        }
                        // The emitted string only signals that the writes are done, and onNext
                        // merely logs it.
                        String result2 = "notify after load chest_sub";
                        emitter.onNext(result2);
                        } finally {
                            // An exception thrown mid-write would leave the transaction open, so
                            // it is cancelled before the instance is closed.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.close();
                        }
                    }
                }).subscribeOn(SchedulerProvider.getInstance().backgroundScheduler())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<Object>() {

                    // Even on failure the row is marked expanded and the list redrawn, showing
                    // whatever child data Realm already holds.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideLoading();
                        toggleExpanded(data.startTime);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(Object o) {
                        AppLogger.logDebug(LOG_TAG, "onNext, msg=" + o);
                        hideLoading();
                        // Expansion is recorded before the reload, so the rebuilt rows that have
                        // this startTime come back expanded.
                        toggleExpanded(data.startTime);
                        reloadData();
                    }
                });

            }

        }

        // 查看详情
        if (getItemType(data) == 1 && "HEART".equalsIgnoreCase(data.measureType)) {
            // A HEART record opens its detail directly, with its device MAC as the only filename.
            String day = DateUtils.formatDate(data.startTime, "dd");
            openDetail(activity.getString(R.string.var_day, day), new String[]{data.deviceMac}, data.startTime, data.endTime, data.labels, data.measureType);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Feeds createHolder, which gives type 0 a header layout and every other type a record
        // layout.
        return getItemType(getItem(position));
    }

}
