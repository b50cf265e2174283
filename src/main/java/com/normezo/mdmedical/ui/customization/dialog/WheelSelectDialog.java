/*
 * Shows a bottom dialog holding a LoopView wheel over a list of strings and reports the chosen
 * index to an OnSelectListener. The static show helpers all lead to showDialog, which creates the
 * dialog, copies the options into fields and shows it with the title as the fragment tag.
 * setupContent, called by the base class while the view is built, passes those fields to the wheel
 * and wires the confirm button. In select mode 2 the confirm button is hidden and the choice is
 * reported on dismiss; in any other mode the confirm click reports it.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;

import java.util.Arrays;
import java.util.List;

public class WheelSelectDialog extends BaseBottomDialog                implements  View.OnClickListener{

    private LoopView wheelView;

    private OnSelectListener listener;

    private String unitText;

    private List<String> items;

    private int initPosition;

    private boolean firstUnit = true;

    private int selectMode;

    public WheelSelectDialog(){
        super(R.layout.health_archive_select_dialog);
    }

    /**
     * Loads the string array resource and passes it on with no unit text.
     */
    public static WheelSelectDialog showFromArray(Context context, FragmentManager manager, String title,  int stringArrayId, int initPosition, OnSelectListener listener, int selectMode) {
        String[] array = context.getResources().getStringArray(stringArrayId);

        return showWithItems(manager, title, Arrays.asList(array), initPosition, listener, selectMode);

    }


    public static WheelSelectDialog showWithItems(FragmentManager manager, String title,  List<String> items, int initPosition, OnSelectListener listener, int selectMode) {
        // Passes an empty unit text on, and showWithUnit then sets firstUnit to true.
        return showWithUnit(manager, title, items, initPosition, "", listener, selectMode);
    }

    public static WheelSelectDialog showWithUnit(FragmentManager manager, String title,  List<String> items, int initPosition, String unit, OnSelectListener listener, int selectMode) {
        return showDialog(manager, title, items, initPosition, unit, true, listener, selectMode);
    }

    public static WheelSelectDialog showDialog(FragmentManager manager, String title,  List<String> items, int initPosition, String unit, boolean firstUnit, OnSelectListener listener, int selectMode) {
        WheelSelectDialog selectDialog  = new WheelSelectDialog();
        selectDialog.setItems(items);
        // -1 leaves initPosition at its default of 0, so the wheel starts at the first item; any
        // other value is passed on unchanged.
        if(initPosition != -1){
            selectDialog.setInitPosition(initPosition);
        }
        selectDialog.setUnitText(unit);
        selectDialog.setFirstUnit(firstUnit);
        selectDialog.setListener(listener);
        selectDialog.setSelectMode(selectMode);
        // The title is used only as the fragment tag here, not shown as text.
        selectDialog.show(manager, title);
        return selectDialog;
    }

    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
    }


    /**
     * Runs inside onCreateView, so items, unit, firstUnit, initPosition and selectMode must be set
     * before the view is created.
     */
    @Override
    protected void setupContent(View view) {
        view.findViewById(R.id.confirm).setOnClickListener(this);
        wheelView = (LoopView)view.findViewById(R.id.wheel_select);
        wheelView.setItems(items);
        wheelView.setFirstUnit(firstUnit);
        wheelView.setUnitText(unitText);
        wheelView.setInitPosition(initPosition);
        // in mode 2 there is no confirm button; the selection is reported on dismiss
        if(selectMode == 2){
            view.findViewById(R.id.confirm).setVisibility(View.INVISIBLE);
            // This replaces any dismiss listener set earlier, and it fires on every dismissal,
            // whether from the backdrop touch or otherwise.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A negative selected index is not reported.
                    if(listener != null  && wheelView.getSelectedItem() >= 0){
                        listener.onSelect(WheelSelectDialog.this, wheelView.getSelectedItem());
                    }
                }
            });
        }
    }


    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setFirstUnit(boolean firstUnit) {
        this.firstUnit = firstUnit;
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public void onClick(View view) {
        // Without a listener the click does nothing, not even closing the dialog; with one, a
        // non-negative index is reported and the dialog is then dismissed.
        if(listener != null){
            if(wheelView.getSelectedItem() >= 0)
                listener.onSelect(WheelSelectDialog.this, wheelView.getSelectedItem());
            dismissAllowingStateLoss();
        }
    }

    public interface OnSelectListener {
        void onSelect(WheelSelectDialog dialog, int result);
    }

}
