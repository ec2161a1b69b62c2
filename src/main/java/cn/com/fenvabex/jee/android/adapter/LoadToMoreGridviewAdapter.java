/*
 * Packs several grid cells into each list row. Each row is a LinearLayout inflated from
 * getItemLayoutId() that holds `columns` cell views, stored as tags keyed by that layout id plus
 * the column index. getView reuses or builds a row, then passes each of the row's items to
 * processView with its cell view. Subclasses override getItemLayoutId and getSubItemLayoutId,
 * which throw unless overridden, and supply initItemSubView, processView and BaseAdapter's
 * counting methods.
 */
package cn.com.fenvabex.jee.android.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class LoadToMoreGridviewAdapter extends BaseAdapter {

    public Activity ctx;

    public int columns = 1;

    public LoadToMoreGridviewAdapter(Activity ctx, int columns) {
        this.ctx = ctx;
        this.columns = columns;
    }

    public View initItemView(int resourceId) {
        // The cast requires the root view of the row layout to be a LinearLayout.
        LinearLayout vg = (LinearLayout) getItemView(resourceId);
        for (int i = 0; i < columns; i++) {
            View subView = initItemSubView(i);
            // The tag key is the row layout id plus the column, so getView must read the tags back
            // with the same id that built the row.
            vg.setTag(resourceId + i, subView);
            vg.addView(subView);
        }
        return vg;
    }

    public abstract View initItemSubView(int i);

    public View getItemSubView() {
        return getView(getSubItemLayoutId());
    }

    public View getItemView(int resourceId) {
        return getView(resourceId);
    }

    public View getView(int resourceId) {
        return ctx.getLayoutInflater().inflate(resourceId, null);
    }

    public int getItemLayoutId() {
        throw new RuntimeException("getItemLayoutId方法必须实现来返回指定的布局id");
    }

    public int getSubItemLayoutId() {
        throw new RuntimeException("getSubItemLayoutId方法必须实现来返回指定的布局id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = initItemView(getItemLayoutId());
        }

        // The first item of a row is the row position times the column count. For example, with 3
        // columns, row 2 shows items 6, 7 and 8.
        int p = position * columns;
        for (int i = 0; i < columns; i++) {
            processView(getItem(p + i), (View) convertView.getTag(getItemLayoutId() + i), i);
        }

        return convertView;
    }

    /**
     * @param item 当前元素
     * @param v 当前要显示的view项
     * @param index 当前项的索引
     */
    public abstract void processView(Object item, View v, int index);
}
