/*
 * Shows a two-level table of contents for one district. It asks the "/getnewpocketbooktag" service
 * for the district's book, parses the reply into a StrategyBook and lists its first-level
 * categories in an ExpandableListView, showing the second-level pages two to a row. The network
 * overload of refreshWithData hands the parsed book to the overload that takes a StrategyBook.
 * That overload fills the adapter, expands every group, switches the loading frame to content or
 * to an error view, and tells the OnLoadListener. Selection lives in each OneLevelCategory's
 * isCurrentSelected flag, which the view writes and the adapter reads when it draws a group.
 * Clicks on groups and pages also send trace events that carry the current districtId.
 */
package ctrip.android.destination.strategy.light.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import ctrip.android.destination.business.soa.GsHttpCallBack;
import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.repository.remote.models.http.GetNewPocketBookTagResponse;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.OneLevelCategory;
import ctrip.android.destination.strategy.light.entity.StrategyBook;
import ctrip.android.destination.strategy.light.entity.TwoLevelPage;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;
import ctrip.android.http.BaseHTTPRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GSStrategyLightCatalogueView extends FrameLayout {
	protected FrameLayout4Loading frameLayout4Loading;
	protected ExpandableListView expandableListView;

	protected Context context;
	/**
	 * Set on every refresh, to null as well when the supplied book is null; the selection methods
	 * do nothing while it is null.
	 */
	protected StrategyBook strategyBook;
	protected CatalogueAdapter catalogueAdapter = null;
	private int districtId;
	private OnGroupClickListener groupClickListener;
	private OnChildClickListener childClickListener;
	private OnLoadListener mLoadListener;
	public GSStrategyLightCatalogueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_catalogue_layout, this);
        frameLayout4Loading=(FrameLayout4Loading) findViewById(R.id.frameLayout4Loading);
        expandableListView=(ExpandableListView) findViewById(R.id.expandableListView);
        // At this point childClickListener and groupClickListener are still null, so the adapter
        // starts without listeners until the public setters below install them.
        catalogueAdapter=new CatalogueAdapter(context);
        catalogueAdapter.setChildClickListener(childClickListener);
        catalogueAdapter.setGroupClickListener(groupClickListener);
        expandableListView.setAdapter(catalogueAdapter);
	}

	public GSStrategyLightCatalogueView(Context context) {
		this(context, null);
	}

	public GSStrategyLightCatalogueView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Starts an asynchronous load. It shows the loading mask, sends districtId to the service, and
	 * on success parses the response and calls the overload below. Until the response arrives, the
	 * list keeps whatever it showed before.
	 */
	public void refreshWithData(final Context context, final int districtId, OnLoadListener listener) {
		this.districtId = districtId;
		catalogueAdapter.setDistrictId(districtId);
		this.context = context;
		this.mLoadListener = listener;
		frameLayout4Loading.showLoadingView();
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("districtId", districtId);
		GsSoaManager.sender("/getnewpocketbooktag", parameters, GetNewPocketBookTagResponse.class, new GsHttpCallBack<GetNewPocketBookTagResponse>() {

			@Override
			public void success(Object o) {
				handleResponse((GetNewPocketBookTagResponse)o);
			}

			public void handleResponse(GetNewPocketBookTagResponse r) {
				StrategyBook sb = StrategyBook.parse(r);
				// this.context and mLoadListener are read when the response arrives, so a later
				// refreshWithData call changes which listener an earlier pending response reports
				// to.
				refreshWithData(GSStrategyLightCatalogueView.this.context, districtId, sb, mLoadListener);
			}

			@Override
			public void fail(BaseHTTPRequest request, Exception e) {
				// On failure strategyBook and the adapter keep their old contents; the exception
				// view is shown with code 5 and the retry handler below can reload.
				frameLayout4Loading.showExceptionView(5);
				if (mLoadListener != null) {
					mLoadListener.onLoadFailure();
				}
			}

		});
		// Registered again on every call and replaces the previous handler; a retry reloads the
		// same district with the stored listener.
		frameLayout4Loading.setRefreashClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshWithData(GSStrategyLightCatalogueView.this.context, districtId, mLoadListener);
			}
		});
	}

	/**
	 * Synchronous path, used by the network callback and by callers that already hold a book. A
	 * null book counts as a failure and shows the exception view with code 0.
	 */
	public void refreshWithData(final Context context, final int districtId, final StrategyBook sb, final OnLoadListener listener) {
		this.districtId = districtId;
		catalogueAdapter.setDistrictId(districtId);
		this.mLoadListener = listener;
		this.context = context;
		// Runs before the null check, so a null book still clears strategyBook. The adapter's
		// previous categories stay on screen under the error mask.
		refreshDataAfterDownload(sb);
		if (sb != null) {
			frameLayout4Loading.hideAllMask();
			if (listener != null) {
				listener.onLoadSuccess(sb);
			}
		} else {
			frameLayout4Loading.showExceptionView(0);
			if (listener != null) {
				listener.onLoadFailure();
			}
		}
	}

	/**
	 * Stores the book, copies its categories into the adapter and expands every group. It logs the
	 * elapsed milliseconds under the "devlog" tag.
	 */
	private void refreshDataAfterDownload(StrategyBook sb) {
		long time = System.currentTimeMillis();
		this.strategyBook = sb;
        if (null != this.strategyBook) {
            catalogueAdapter.setCategories(strategyBook.getCategoryList());
            // 默认全部展开
            for (int i = 0, size = catalogueAdapter.getGroupCount(); i < size; i++) {
                this.expandableListView.expandGroup(i);
            }
        }
		Log.e("devlog", "catalogue refreshDataAfterDownload:" + (System.currentTimeMillis() - time) + "ms");
	}

	public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
		this.childClickListener = onChildClickListener;
		if (catalogueAdapter != null) {
            catalogueAdapter.setChildClickListener(onChildClickListener);
        }
	}

	/**
	 * Wraps the caller's listener so that the clicked category is marked selected and redrawn
	 * before the caller is notified. A null listener still gets the highlighting.
	 */
	public void setOnGroupClickListener(final OnGroupClickListener listener) {
		this.groupClickListener = new OnGroupClickListener() {

			@Override
			public void onGroupClick(OneLevelCategory catalog, int position) {
				setItemChecked(catalog);
				if (listener != null) {
					listener.onGroupClick(catalog, position);
				}
			}
		};
		if (catalogueAdapter != null) {
            catalogueAdapter.setGroupClickListener(groupClickListener);
        }
	}

	/**
	 * 选中包含该TwoLevelPage的OneLevelCategory.
	 * 
	 * @param twoLevelPageId
	 */
	public void setItemCheckedByTwoLevelPageId(int twoLevelPageId) {
		// Resolves the category through StrategyBook and then applies the same selection as a
		// group click.
		if (strategyBook != null) {
			OneLevelCategory category = strategyBook.getOneLevelCategoryByTwoLevelPageId(twoLevelPageId);
			setItemChecked(category);
		}
	}

	/**
	 * 更新选中项；注意：这会更新CatalogueAdapter中OneLevelCategory的点选状态
	 * 
	 * @param item
	 */
	public void setItemChecked(OneLevelCategory item) {
		if (strategyBook != null) {
			List<OneLevelCategory> cs = strategyBook.getCategoryList();
			// Rewrites the flag on every category, so a category that was selected earlier loses
			// its flag unless it equals the new item.
			for (OneLevelCategory c : cs) {
				// 若同一对象，则是选中项
				c.isCurrentSelected = c.equals(item);
			}
			// Triggers getGroupView for the visible groups, which reads the flags to choose
			// colours and arrow icons.
			catalogueAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * ExpandableListView数据适配器
	 */
	private static class CatalogueAdapter extends BaseExpandableListAdapter {
		/**
		 * The adapter holds its own list; setCategories replaces its contents and never keeps the
		 * caller's reference.
		 */
		private List<OneLevelCategory> categories = new ArrayList<OneLevelCategory>();
		private OnChildClickListener childClickListener;
		private OnGroupClickListener groupClickListener;
		/**
		 * Title colour for an unselected group; a selected group uses white.
		 */
		private int normalTextColor = Color.parseColor("#333333");
		private Context context;
		/**
		 * Used only in the trace events that click handlers send.
		 */
		private int districtId;

		CatalogueAdapter(Context context) {
			this.context = context;
		}

		public void setChildClickListener(OnChildClickListener childClickListener) {
			this.childClickListener = childClickListener;
		}

		public void setGroupClickListener(OnGroupClickListener groupClickListener) {
			this.groupClickListener = groupClickListener;
		}

        public void setDistrictId(int districtId) {
            this.districtId = districtId;
        }

		public void setCategories(List<OneLevelCategory> categories) {
			// A null list is ignored, so the previous categories stay displayed.
			if (null != categories) {
				this.categories.clear();
				this.categories.addAll(categories);
                notifyDataSetChanged();
			}
		}


        @Override
		public int getGroupCount() {
			return categories.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each child row holds two pages, so the count is rounded up: 4 pages give 2 rows, 5
			// pages give 5/2+1 = 3 rows, and 0 pages give none.
			int count = getCategory(groupPosition).pages.size();
            if (count <= 0) {
                return 0;
            } else if (count % 2 == 0) {
                return count / 2;
            } else {
                return count / 2 + 1;
            }
        }

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildPagePair(groupPosition, childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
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
		public Object getGroup(int groupPosition) {
			return getCategory(groupPosition);
		}

		public OneLevelCategory getCategory(int groupPosition) {
			return categories.get(groupPosition);
		}

		/**
		 * Maps a row to the pages at 2*childPosition and 2*childPosition+1. With 5 pages, row 2
		 * gives offset 4, so slot 0 is page 4 and slot 1 stays null because 5 is not below the
		 * size.
		 */
		public TwoLevelPage[] getChildPagePair(int groupPosition, int childPosition) {
			List<TwoLevelPage> pages = getCategory(groupPosition).pages;
			TwoLevelPage[] twoLevels = new TwoLevelPage[] { null, null };
			int offset = childPosition * 2;
			twoLevels[0] = pages.get(offset);
			if (offset + 1 < pages.size()) {
                twoLevels[1] = pages.get(offset + 1);
            }
			return twoLevels;
		}

        @Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder groupViewHolder;
            // The blank placeholder of an empty group has no tag, so it is not reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_catalogue_parent_layout, null);
                groupViewHolder = new GroupViewHolder(convertView);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
			final OneLevelCategory category = getCategory(groupPosition);
            // A group with no child rows, or with a missing holder or title view, is drawn as an
            // empty FrameLayout. Such a group gets no click handler and no text.
            if (groupViewHolder == null || groupViewHolder.titleView == null || getChildrenCount(groupPosition) == 0 || category == null) {
                convertView = new FrameLayout(context);
            } else {
                // 为每个父item添加OnClickListener
                final int pos = groupPosition;
                // A new listener is installed on each bind, so the captured category and position
                // always match the row currently shown.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //埋点
                        Map<String , Object> map = new HashMap<>();
                        // Group clicks trace the district and the category's category_type. Page
                        // clicks send the same event with an extra twoLevelId.
                        map.put("districtid" , districtId);
                        map.put("oneLevelID" , category.category_type);
                        map.put("actiontype" , "click");
                        map.put("actioncode" , "c_catalog_section");
                        TraceUtil.TraceLog("100088" , map);
                        if (groupClickListener != null) {
                            groupClickListener.onGroupClick(category, pos);
                        }
                    }
                });
                if (groupViewHolder.titleView != null) {
                    groupViewHolder.titleView.setText(category.catalog_name);
                    // Selected groups get white text, the pressed arrow and the pressed
                    // background; the others get normalTextColor and the default resources.
                    groupViewHolder.titleView.setTextColor(category.isCurrentSelected ? Color.WHITE : normalTextColor);
                    groupViewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            category.isCurrentSelected ? R.drawable.gs_strategy_light_catalogue_arrow_right_pressed : R.drawable.gs_strategy_light_catalogue_arrow_right_default, 0);
                }
                convertView.setBackgroundColor(category.isCurrentSelected ? context.getResources().getColor(R.color.gs_strategy_light_catalogue_group_bg_pressed) : context.getResources()
                                .getColor(R.color.gs_strategy_light_catalogue_group_bg_default));
            }
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// convertView is never reused here: every call inflates a new row and builds a new
			// holder.
			View view = LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_catalogue_child_layout, null);
			ChildViewHolder childViewHolder = new ChildViewHolder(view);
			final OneLevelCategory category = getCategory(groupPosition);
			final TwoLevelPage[] pair = getChildPagePair(groupPosition, childPosition);
			if (pair[0] != null) {
				childViewHolder.text1.setText(pair[0].title);
			}
			if (pair[1] != null) {
				childViewHolder.text2.setText(pair[1].title);
			}
			// The page index is counted within its category. Row 1 covers pages 2 and 3, which are
			// reported as pageIndex and pageIndex+1.
			final int pageIndex = 2 * childPosition;
			// INVISIBLE rather than GONE keeps the right half's space, so a lone last page keeps
			// its position.
			childViewHolder.layoutView1.setVisibility(pair[0] != null ? View.VISIBLE : View.INVISIBLE);
			childViewHolder.layoutView2.setVisibility(pair[1] != null ? View.VISIBLE : View.INVISIBLE);

			// 无效的pair，设置点击事件是没有作用的
			childViewHolder.layoutView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Map<String , Object> map = new HashMap<>();
                    map.put("districtid" , districtId);
                    map.put("oneLevelID" , category.category_type);
                    map.put("twoLevelId" ,pair[0].id);
                    map.put("actiontype" , "click");
                    map.put("actioncode" , "c_catalog_section");
                    TraceUtil.TraceLog("100088" , map);
					if (childClickListener != null) {
                        // Reports the left page with its even index inside the category.
                        childClickListener.onChildClick(pair[0], pageIndex);
                    }
				}
			});
			// 无效的pair，设置点击事件是没有作用的
			childViewHolder.layoutView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Map<String , Object> map = new HashMap<>();
                    map.put("districtid" , districtId);
                    map.put("oneLevelID" , category.category_type);
                    map.put("twoLevelId" ,pair[1].id);
                    map.put("actiontype" , "click");
                    map.put("actioncode" , "c_catalog_section");
                    TraceUtil.TraceLog("100088" , map);
                    if (childClickListener != null) {
                        // Reports the right page with the odd index that follows the left page's.
                        childClickListener.onChildClick(pair[1], pageIndex + 1);
                    }
                }
			});
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows themselves are not selectable; only the two halves' own click listeners
			// respond.
			return false;
		}
	}

    public interface OnLoadListener {
        void onLoadSuccess(StrategyBook strategyBook);

        void onLoadFailure();
    }

    public interface OnGroupClickListener {
        void onGroupClick(OneLevelCategory catalog, int position);
    }

    public interface OnChildClickListener {
        void onChildClick(TwoLevelPage t, int pageIndex);
    }

    /**
     * Holds the group title view so that a recycled group row skips the lookup.
     */
    private static class GroupViewHolder{
		public TextView titleView;

		GroupViewHolder(View v){
			this.titleView = (TextView) v.findViewById(R.id.text);
		}
	}

    /**
     * Holds the two halves of a child row and their title views, one half per page of the pair.
     */
    private static class ChildViewHolder{
		public View layoutView1;
		public TextView text1;
		public View layoutView2;
		public TextView text2;
		ChildViewHolder(View v){
			this.layoutView1 = v.findViewById(R.id.layout1);
			this.layoutView2 = v.findViewById(R.id.layout2);
			this.text1 = (TextView) v.findViewById(R.id.text1);
			this.text2 = (TextView) v.findViewById(R.id.text2);
		}
	}
}
