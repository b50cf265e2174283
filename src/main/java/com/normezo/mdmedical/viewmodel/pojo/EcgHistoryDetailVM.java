/*
 * Pairs a start time with a list of sample values; the list is stored as passed in.
 */
package com.normezo.mdmedical.viewmodel.pojo;

import android.arch.lifecycle.ViewModel;

import java.util.List;

public class EcgHistoryDetailVM extends ViewModel {
    public List<Double> samples;
    public long startTime;

    public EcgHistoryDetailVM(long startTime, List<Double> samples){
        this.samples = samples;
        this.startTime = startTime;
    }

}
