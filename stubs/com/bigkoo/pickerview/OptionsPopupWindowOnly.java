// Stand-in for Android-PickerView (com.bigkoo.pickerview) OptionsPopupWindowOnly: a one-column option picker.
// A PopupWindow listing the options; choosing a row hands its index to the listener and dismisses.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Lists the options in a popup and reports the tapped row's index right away, passing 0 for the
 * other two indexes.
 */
public class OptionsPopupWindowOnly extends PopupWindow {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final ListView list;
    private ArrayList<String> items = new ArrayList<String>();
    private String label = "";
    private OnOptionsSelectListener listener;

    public OptionsPopupWindowOnly(Context context) {
        super(context);
        list = OptionsPopupWindow.newList(context);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) listener.onOptionsSelect(position, 0, 0);
            }
        });
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setPicker(ArrayList<String> options) {
        items = options;
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_single_choice, OptionsPopupWindow.labelled(items, label)));
    }

    public void setLabels(String label) {
        this.label = label;
        setPicker(items);
    }

    public void setSelectOptions(int option1) {
        list.setItemChecked(option1, true);
        list.setSelection(option1);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }
}
