/*
 * Backs a list of related pages: each row shows a PageObj title and, when tapped, reports that
 * page's district id, page id and id to the listener passed in at construction. Rows are recycled
 * through a ViewHolder stored as the row's tag.
 */
package ctrip.android.destination.strategy.light.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.PageObj;

import java.util.List;

public class GSStrategyLightExpandListRelatedAdapter extends BaseAdapter {

    private Activity mActivity = null;
    private List<PageObj> mJsonArray;
    private OnRelatedClickedListener onRelatedClickedListener;
    private int districtId;


    public GSStrategyLightExpandListRelatedAdapter(Activity activity, int districtId, List<PageObj> list, OnRelatedClickedListener onRelatedClickedListener) {
        this.mActivity = activity;
        this.districtId = districtId;
        this.mJsonArray = list;
        this.onRelatedClickedListener = onRelatedClickedListener;
    }

    @Override
    public int getCount() {
        // The list is held by reference and must be non-null; changes to it show after
        // notifyDataSetChanged().
        return mJsonArray.size();
    }


    @Override
    public PageObj getItem(int i) {
        return mJsonArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id follows the position, not the page, when the list
        // changes.
        return i;
    }

    @SuppressLint({"InflateParams", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated and its views looked up once; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.gs_strategy_detail_listview_related_item, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.relatedText);
            holder.clickLayout = (LinearLayout) convertView.findViewById(R.id.relatedClickLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PageObj pageObj = getItem(position);

        // A null entry binds nothing, so a recycled row keeps the title and click handler it had
        // before.
        if (pageObj != null) {
            // The ids are copied into finals so the click listener reports this row's values even
            // after the holder is rebound to another position.
            final int id = pageObj.id;
            final int pageId = pageObj.pageid;
            final int gsDistrictId = pageObj.gs_districtid;
            String title = pageObj.title;
            holder.titleText.setText(title);

            /** 绑定Holder的ItemView点击事件*/
            holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRelatedClickedListener != null) {
                        onRelatedClickedListener.onClick(gsDistrictId, pageId, id);
                    }
                }
            });

        }
        return convertView;
    }

    static class ViewHolder {
        /**标题*/
        public TextView titleText;
        /**点击布局*/
        public LinearLayout clickLayout;

    }

    public interface OnRelatedClickedListener {

        /**
         * Arguments come in the order district id, page id, item id, taken from the PageObj fields
         * gs_districtid, pageid and id.
         */
        public void onClick(int gsDistrictId, int pageId, int id);
    }


}
