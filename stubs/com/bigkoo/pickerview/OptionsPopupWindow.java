// Stand-in for Android-PickerView (com.bigkoo.pickerview) OptionsPopupWindow: a two-column (linked) option picker.
// A PopupWindow with two lists: choosing a first-level row shows its second-level options (when linked);
// choosing a second-level row hands both indexes to the listener and dismisses.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Shows two plain single-choice lists in a popup and reports a choice as soon as a second-column
 * row is tapped, with the third index always 0. Android-PickerView's OptionsPopupWindow instead
 * scrolls wheels and reports the wheel positions only when its confirm button is pressed.
 */
public class OptionsPopupWindow extends PopupWindow {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final ListView list1, list2;
    private ArrayList<String> items1 = new ArrayList<String>();
    private ArrayList<ArrayList<String>> items2 = new ArrayList<ArrayList<String>>();
    private boolean linkage;
    private String label = "";
    private int option1;
    private OnOptionsSelectListener listener;

    public OptionsPopupWindow(Context context) {
        super(context);
        list1 = newList(context);
        list2 = newList(context);
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                option1 = position;
                showSecond();
            }
        });
        list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) listener.onOptionsSelect(option1, position, 0);
            }
        });
        LinearLayout box = new LinearLayout(context);
        box.addView(list1, new LinearLayout.LayoutParams(0, list1.getLayoutParams().height, 1));
        box.addView(list2, new LinearLayout.LayoutParams(0, list2.getLayoutParams().height, 1));
        setContentView(box);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    static ListView newList(Context context) {
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (250 * context.getResources().getDisplayMetrics().density)));
        return list;
    }

    static ArrayList<String> labelled(ArrayList<String> items, String label) {
        ArrayList<String> out = new ArrayList<String>();
        for (String s : items) out.add(s + label);
        return out;
    }

    public void setPicker(ArrayList<String> options1, ArrayList<ArrayList<String>> options2, boolean linkage) {
        items1 = options1;
        items2 = options2;
        this.linkage = linkage;
        list1.setAdapter(new ArrayAdapter<String>(list1.getContext(), android.R.layout.simple_list_item_single_choice, labelled(items1, label)));
        showSecond();
    }

    private void showSecond() {
        list1.setItemChecked(option1, true);
        int i = linkage ? option1 : 0;
        ArrayList<String> second = i < items2.size() ? items2.get(i) : new ArrayList<String>();
        list2.setAdapter(new ArrayAdapter<String>(list2.getContext(), android.R.layout.simple_list_item_single_choice, labelled(second, label)));
    }

    public void setLabels(String label) {
        this.label = label;
        setPicker(items1, items2, linkage);
    }

    public void setSelectOptions(int option1, int option2) {
        this.option1 = option1;
        showSecond();
        list1.setSelection(option1);
        list2.setItemChecked(option2, true);
        list2.setSelection(option2);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }
}
