/*
 * Displays a list of items as rows with two text lines, using the platform's built-in two-line
 * list item layout. Subclasses supply the text of each line through lineText1 and lineText2, and
 * may override the two color hooks. getView calls the hooks for each row it binds and passes black
 * as the default color.
 */
package de.aldavia.emsappmulti.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public abstract class TwoLineArrayAdapter<T> extends ArrayAdapter<T> {
    int col1;
    int col2;

    private int mListItemLayoutResId;

    public TwoLineArrayAdapter(Context context, List<T> objects) {
        super(context, android.R.layout.two_line_list_item, objects);
        mListItemLayoutResId = android.R.layout.two_line_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItemView = convertView;
        // Recycled rows already hold the two-line layout, so a row is inflated only when no view
        // is passed in; attachToRoot is false because the list adds the row itself.
        if (null == convertView) {
            listItemView = inflater.inflate(
                    mListItemLayoutResId,
                    parent,
                    false);
        }

        // Find the two line TextViews
        TextView lineView1 = (TextView) listItemView.findViewById(android.R.id.text1);
        TextView lineView2 = (TextView) listItemView.findViewById(android.R.id.text2);

        // Get the current item (data source) based on its position
        T t = getItem(position);

        // Colors are set on every bind because a recycled row keeps whatever color a previous item
        // gave it.
        lineView1.setTextColor(getTextColor1(t,Color.BLACK));
        lineView2.setTextColor(getTextColor2(t,Color.BLACK));
        // Get the display texts for the current item
        String displayName1 = lineText1(t);
        String displayName2 = lineText2(t);

        // Set the display texts in the UI
        lineView1.setText(displayName1);
        lineView2.setText(displayName2);

        return listItemView;
    }

    public abstract String lineText2(T t);

    public abstract String lineText1(T t) ;

    public int getTextColor1(T t,int defaultColor) {
        return defaultColor;
    }

    public int getTextColor2(T t,int defaultColor) {
        return defaultColor;
    }
}
