/*
 * Runs a background thread that buffers batches of sensor samples and writes them to files.
 * Producers call enqueue; the run loop drains the queue about once a second, merges all pending
 * batches into one list and passes it to the FileUtils saver matching its first element's type.
 * Each flush uses the name and path from setFileNames at that moment, so they should be set before
 * data arrives. stopTask ends the loop, and a final flush writes whatever is left.
 */
package com.normezo.mdmedical.sensor;

import android.util.Log;

import app.ble.data.AccelerometerData;
import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import com.normezo.mdmedical.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class SensorDataDealTask<T> extends Thread {


    /**
     * An unbounded queue, so offer never rejects; each entry is a whole batch.
     */
    private final LinkedBlockingQueue<List<T>> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private String fileName = null;
    private String filePath = null;

    SensorDataDealTask() {
    }

    void stopTask() {
        running = false;
        // The interrupt cuts short the one-second sleep, so the final flush runs promptly.
        interrupt();
    }

    public void setFileNames(String fullFileName, String path) {
        fileName = fullFileName;
        filePath = path;
    }

    public void enqueue(List<T> list) {
        // Null or empty batches are dropped, as is anything arriving after stopTask.
        if (list != null && list.size() > 0) {
            if (running) {
                queue.offer(list);
            }
        }
    }

    /**
     * Polls every 200 ms until the loop has drained the queue; draining comes before writing, so a
     * file write may still be in progress on return, and an interrupt also returns early.
     */
    public void waitUntilEmpty() {
        try {
            while (!queue.isEmpty())
                Thread.sleep(200);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        Log.i("SensorDataDealTask", "in SensorDataDealTask");
        //任务未停止时循环处理队列
        while (running) {
            try {
                flushQueue();
                Thread.sleep(1000);
            } catch (Exception e) {
                Log.e("SensorDataDealTask", "InterruptedException:" + e.getMessage());
            }
        }

        flushQueue();
        Log.i("SensorDataDealTask", "out SensorDataDealTask");

    }

    private void flushQueue() {
        List<T> dataList = new ArrayList<>();
        ArrayList<List<T>> temp = new ArrayList<>();
        // drainTo moves every batch queued right now in one step; they are concatenated in arrival
        // order.
        queue.drainTo(temp);
        for (List<T> item : temp) {
            dataList.addAll(item);
        }

        dispatchBatch(dataList);
    }


    //对传入的进行归类
    private void dispatchBatch(List<T> dataList) {
        if (dataList == null || dataList.size() == 0)
            return;

        // The merged list is routed by its first element alone; types matching none of the three
        // savers, such as ActivityData, are not written.
        T target = dataList.get(0);
        boolean isActivity = target instanceof ActivityData;

        if (target instanceof AccelerometerData)
            FileUtils.saveAccSamples((List<AccelerometerData>) dataList, fileName, filePath);
        else if (target instanceof PpgData)
            FileUtils.savePpgValues((List<PpgData>) dataList, fileName, filePath);
        else if (target instanceof EcgData)
            FileUtils.saveEcgSamples((List<EcgData>) dataList, fileName, filePath);
    }
}
