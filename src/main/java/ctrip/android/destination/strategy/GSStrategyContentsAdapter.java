/*
 * Builds every row of the contents list as a plain TextView in code, reusing a recycled TextView
 * when one is given. Group rows take their style and behaviour from the category's category_type.
 * The history row reads the saved page for the current district and reopens it, the end row shows
 * a closing line, and other groups show the category names. Child rows show page titles, and a tap
 * stores the page as history before opening the reader. The district id is read from GSStrategyBus
 * at bind and tap time, never stored.
 */
package ctrip.android.destination.strategy;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;
import ctrip.android.destination.strategy.model.entity.OnePageEntity;
import ctrip.android.destination.strategy.util.GSStrategyBus;
import ctrip.android.destination.strategy.util.GSStrategyReadHistoryUtil;

/**
 * The contents screen's folding list: groups are the guide's categories, children their pages.
 * The group of type -7777 is the "continue reading" row, -7778 the end-of-guide row. A page tap
 * saves the reading history and opens the reader at that page.
 */
public class GSStrategyContentsAdapter extends BaseExpandableListAdapter {

    /**
     * Sentinel values of category_type that mark the two special group rows; real categories must
     * not use them.
     */
    static final int TYPE_HISTORY = -7777;
    static final int TYPE_END = -7778;

    private final FragmentActivity activity;
    /**
     * Held as given, not copied, so the caller's later changes to it change what the list shows.
     */
    private final ArrayList<OneCategoryEntity> categories;
    private final String districtDetailName;
    /**
     * When false, the end row is still present but left blank.
     */
    private final boolean withEndRow;

    public GSStrategyContentsAdapter(FragmentActivity activity, ArrayList<OneCategoryEntity> categories,
                                     String districtDetailName, boolean withEndRow) {
        this.activity = activity;
        this.categories = categories;
        this.districtDetailName = districtDetailName;
        this.withEndRow = withEndRow;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group, the special ones included, must carry a non-null pages list.
        return getGroup(groupPosition).pages.size();
    }

    @Override
    public OneCategoryEntity getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public OnePageEntity getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).pages.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and child ids repeat across groups, which is why hasStableIds reports
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        OneCategoryEntity category = getGroup(groupPosition);
        // A recycled view may come from another row type, so every branch below resets the text,
        // listener and clickability.
        TextView row = row(convertView);
        if (category.category_type == TYPE_HISTORY) {
            // History is looked up on every bind, so the row shows the latest saved page when the
            // list is redrawn.
            final OnePageEntity history = GSStrategyReadHistoryUtil.getHistory(activity, districtId());
            style(row, 15, Color.parseColor("#009EE1"), Typeface.NORMAL, Gravity.CENTER_VERTICAL);
            // Without history the row is blank, and below it loses any listener.
            row.setText(history == null ? "" : "继续阅读：" + join(history.catalog_name, history.title));
            row.setOnClickListener(history == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopens the saved page without saving history again.
                    GSStrategyLightFragment.goTo(activity, districtId(), history.onePageId);
                }
            });
        } else if (category.category_type == TYPE_END) {
            style(row, 13, Color.parseColor("#999999"), Typeface.NORMAL, Gravity.CENTER);
            // Shows the district name joined to a fixed phrase between dashes, or nothing when
            // withEndRow is false.
            row.setText(withEndRow ? "— " + join(districtDetailName, "口袋攻略全文完") + " —" : "");
            row.setOnClickListener(null);
            // Clickable with no listener, so taps on the end row are taken by the row itself
            // instead of toggling the group.
            row.setClickable(true);
        } else {
            style(row, 17, Color.parseColor("#333333"), Typeface.BOLD, Gravity.CENTER_VERTICAL);
            row.setText(join(category.catalog_name, category.catalog_ename));
            row.setOnClickListener(null);
            // Must follow setOnClickListener, which leaves the view clickable; category rows
            // become non-clickable so taps reach the list and toggle the group.
            row.setClickable(false);
        }
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final OnePageEntity page = getChild(groupPosition, childPosition);
        TextView row = row(convertView);
        style(row, 15, Color.parseColor("#666666"), Typeface.NORMAL, Gravity.CENTER_VERTICAL);
        // Replaces the padding that style just set with a deeper left inset, so it must come after
        // style.
        row.setPadding(dp(32), dp(12), dp(16), dp(12));
        row.setText(page.title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The district is read at tap time, and history is saved before the reader opens,
                // so the history row points at this page on its next bind.
                int districtId = districtId();
                GSStrategyReadHistoryUtil.saveHistory(activity, districtId, page);
                GSStrategyLightFragment.goTo(activity, districtId, page.onePageId);
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private int districtId() {
        return GSStrategyBus.getInstance().getDistrictId();
    }

    /**
     * Any recycled TextView is accepted, whether it came from a group row or a child row, which is
     * why style and padding are applied on every bind.
     */
    private TextView row(View convertView) {
        if (convertView instanceof TextView) {
            return (TextView) convertView;
        }
        TextView row = new TextView(activity);
        // AbsListView.LayoutParams because a list is the parent: full width, and tall enough for
        // the text.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void style(TextView row, int sp, int color, int typeface, int gravity) {
        row.setTextSize(sp);
        row.setTextColor(color);
        row.setTypeface(Typeface.DEFAULT, typeface);
        row.setGravity(gravity);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, e.g. 15 dp at density 1.5 gives 22.5 + 0.5 = 23
        // pixels.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Joins two names with a space and drops empty parts: ("A", "B") gives "A B", ("", "B") gives
     * "B", ("A", null) gives "A", and (null, null) gives empty text; it never returns null.
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second == null ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + " " + second;
    }
}
