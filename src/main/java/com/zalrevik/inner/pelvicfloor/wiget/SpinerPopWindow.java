/*
 * A focusable popup sized to its content, listing one row per element of the caller's list. Each
 * row shows the element's toString(). The list reference is kept as given, and the adapter reads
 * it on every getCount and getView call. The caller's click listener is set directly on the
 * ListView, so its position argument indexes that list.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;

import java.util.List;

public class SpinerPopWindow<T> extends PopupWindow {
    private LayoutInflater inflater;
    private List<T> list;
    private MyAdapter mAdapter;
    private ListView mListView;

    public SpinerPopWindow(Context context, List<T> list, AdapterView.OnItemClickListener clickListener) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.list = list;
        init(clickListener);
    }

    private void init(AdapterView.OnItemClickListener clickListener) {
        // Inflated with no parent, so the root's layout_ attributes are not applied; the popup's
        // size comes from the WRAP_CONTENT calls below.
        View view = inflater.inflate(R.layout.spiner_window_layout, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus lets the list take key input and lets the popup intercept the back key.
        setFocusable(true);
        // A non-null background lets the focusable popup dismiss on outside touch and back on
        // older platform versions.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setBackgroundDrawable(dw);
        mListView = view.findViewById(R.id.listview);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(clickListener);
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates the item layout and caches its TextView in the tag. A recycled
            // row reuses the cached view, skipping findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spiner_item_layout, null);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each element must be non-null, since toString() is called on it.
            holder.tvName.setText(getItem(position).toString());

            return convertView;
        }

    }

    private class ViewHolder {
        private TextView tvName;
    }

}
