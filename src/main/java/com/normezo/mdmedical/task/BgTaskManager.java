/*
 * Keeps a queue of background jobs as BgTaskInfo records in Realm and runs them through registered
 * BgTask handlers. addTask stores a record. drainTasks later runs on a private handler thread and
 * executes each record, oldest first, with every handler of the same type. Handlers report back
 * through this class as BgTaskListener: success deletes the record, failure increments its
 * failCount, and records past three failures are purged at the start of the next drain.
 */
package com.normezo.mdmedical.task;

import android.os.Handler;
import android.os.HandlerThread;

import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.models.BgTaskInfo;
import com.normezo.mdmedical.utils.AppLogger;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BgTaskManager implements BgTaskListener{
    private final static String TAG = BgTaskManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; its constructor sets up the static handler once.
     */
    private static  final BgTaskManager INSTANCE =new BgTaskManager();
    private List<BgTask> tasks;
    private static Handler handler;

    private BgTaskManager(){
        if (handler==null){
            HandlerThread handlerThread=new HandlerThread(this.getClass().getSimpleName());
            handlerThread.start();
            handler=new Handler(handlerThread.getLooper());
        }
    }

    public static BgTaskManager getInstance(){
        return INSTANCE;
    }
    
    /**
     * Looks the record up by id on the caller's realm and increments failCount in a synchronous
     * transaction; an unknown id changes nothing.
     */
    private void addFailCount(String id){
        final Realm realm=RealmManager.getRealm();
        final  BgTaskInfo bgTaskInfo=realm.where(BgTaskInfo.class)
                .equalTo("_id",id).findFirst();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                if (bgTaskInfo!=null){
                    bgTaskInfo.realmSet$failCount(bgTaskInfo.realmGet$failCount()+1);
                    realm.copyToRealmOrUpdate(bgTaskInfo);
                    AppLogger.logDebug(TAG,"addFailCount, "+ bgTaskInfo.toString());
                }
            }
        });
    }

    /**
     * Written asynchronously with a random UUID as the primary key, and updateTime starts equal to
     * createTime.
     */
    public void addTask(final int type,final String foreignKey,final String taskJsonDesc){
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                BgTaskInfo bgTaskInfo=realm.createObject(BgTaskInfo.class, UUID.randomUUID().toString());
                bgTaskInfo.realmSet$foreignKey(foreignKey);
                bgTaskInfo.realmSet$taskJsonDesc(taskJsonDesc);
                bgTaskInfo.realmSet$type(type);
                bgTaskInfo.realmSet$createTime(System.currentTimeMillis());
                bgTaskInfo.realmSet$updateTime(bgTaskInfo.realmGet$createTime());
                AppLogger.logInfo(TAG,"addTask, "+ bgTaskInfo.toString());
            }
        });
    }

    /**
     * Does nothing when no handler exists. It needs registerTasks to have run, because it iterates
     * the task list.
     */
    public void drainTasks(){
        if (handler!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Realm realm=RealmManager.getRealm();
                    final RealmResults<BgTaskInfo> allOrders = realm.where(BgTaskInfo.class).
                            findAllSorted("createTime", Sort.ASCENDING);
                    int beforeDrain=allOrders.size();
                    // Example: a record whose handler fails on every drain fails at failCount 0,
                    // 1, 2 and 3, reaching 4. The next drain sees 4 > 3 and deletes it, so it runs
                    // four times.
                    for (BgTaskInfo bgTaskInfo:allOrders){
                        if (bgTaskInfo.realmGet$failCount()>3){
                            removeTask(bgTaskInfo.realmGet$_id());
                        }
                    }
                    // Queried again so the loop and the logged size reflect the purge.
                    final RealmResults<BgTaskInfo> bgTaskInfos = realm.where(BgTaskInfo.class).
                            findAllSorted("createTime", Sort.ASCENDING);
                    AppLogger.logInfo(TAG,"bgTaskInfos size="+bgTaskInfos.size()+
                            ", before drain size="+beforeDrain);
                    for (BgTaskInfo bgTaskInfo:bgTaskInfos){
                        // A record runs once per matching handler, so with two handlers of one
                        // type it runs twice per drain.
                        for (BgTask bgTask:tasks){
                            if (bgTask.getTaskType()==bgTaskInfo.realmGet$type() &&
                                    bgTaskInfo.realmGet$failCount()<=3){
                                bgTask.execute(bgTaskInfo);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronous delete by id on the caller's realm; an unknown id is ignored.
     */
    public void removeTask(final String id){
        final Realm realm=RealmManager.getRealm();
        final  BgTaskInfo bgTaskInfo=realm.where(BgTaskInfo.class)
                .equalTo("_id",id).findFirst();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (bgTaskInfo!=null){
                    AppLogger.logInfo(TAG,"removeTask, "+ bgTaskInfo.toString());
                    bgTaskInfo.deleteFromRealm();
                }
            }
        });
    }


    /**
     * Replaces any previously registered handlers and makes this manager their listener.
     */
    public void registerTasks(BgTask... tasks){
      this.tasks=new ArrayList<>();
      for (BgTask bgTask:tasks){
          bgTask.setListener(this);
      }
      this.tasks.addAll(Arrays.asList(tasks));
    }


    @Override
    public void onSuccess(String id) {
        AppLogger.logDebug(TAG,"listener onSuccess");
        removeTask(id);
    }

    @Override
    public void onFail(String id) {
        AppLogger.logWarn(TAG,"listener onFail");
       addFailCount(id);
    }
}
