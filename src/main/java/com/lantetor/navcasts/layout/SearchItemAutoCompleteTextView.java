package com.lantetor.navcasts.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * The search field. Its entries are the maps SearchUtil builds, so a chosen entry shows its "txt"
 * rather than the map's toString().
 */
public class SearchItemAutoCompleteTextView extends AutoCompleteTextView {

    public SearchItemAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return (String) ((Map) selectedItem).get("txt");
    }
}
