/*
 * Runs a search screen where each change to the keyword box sends a remote search, and clearing
 * the box brings back the stored search history after a short delay. Results and history both use
 * SearchResultAdapter, each in its own list; tapping a result saves it to history and opens the
 * detail page by district id. When a search finds nothing, the response may carry link
 * suggestions, which LinkAdapter shows with an icon per link type and opens as web pages. The
 * presenter keeps the history and the keyboard; it is created only after every view field is
 * bound, since its callbacks into this fragment use those fields.
 */
package ctrip.android.destination.strategy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.destination.business.districtEx.CyWikiSearchResponse;
import ctrip.android.destination.business.districtEx.model.SimpleCyWikiModelModel;
import ctrip.android.destination.business.districtEx.model.WikiLinkDataModel;
import ctrip.android.destination.sender.destination.core.DataEvent;
import ctrip.android.destination.sender.destination.inter.ModuleManager;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.presenter.StrategySearchPresenterCompl;
import ctrip.android.destination.strategy.view.IStrategySearchView;
import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;
import ctrip.business.util.CheckDoubleClick;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 各种搜索
 */
public class GS_StrategySearchFragment extends GSBaseFragment implements IStrategySearchView, View.OnClickListener{

	public static class ViewHolder{
		public TextView mTitleView;
	}
	
	private StrategySearchPresenterCompl strategySearchPresenterCompl;
	
	/**
	 * Passed as-is for the history list and negated for the result list, so addDataToAdapter can
	 * pick which layout to show.
	 */
	private final boolean isHistoryList =true;
	private ListView mHistoryList,mResultList,mLinkListView;
	
	private LinearLayout mHistoryLayout,mResultLayout;
	private EditText mInput;
	private View mEmptyView,mClearBtn;
	private FrameLayout4Loading mUiLoadingView;
	private TextView mCancelBtn,mLinkToastTV;
	
	/**
	 * Text of the last search, or of the last empty box. afterTextChanged compares against it so
	 * an unchanged text does not search again, and the retry button searches it again.
	 */
	private String mLastInput;
	
	public static void goTo(Activity activity){
		GSGenericFragmentActivity.start(activity, GS_StrategySearchFragment.class,new Bundle());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PageCode="pocketguide_home_search";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Binds every view before the presenter is created, because the presenter gets this
		// fragment as its view and may call back into it during init.
		View view = inflater.inflate(R.layout.gs_strategy_search_layout, null);
		mEmptyView = view.findViewById(R.id.empty_view);
		mHistoryLayout=(LinearLayout)view.findViewById(R.id.history_layout);
		mResultLayout=(LinearLayout)view.findViewById(R.id.result_layout);
		mHistoryList=(ListView)view.findViewById(R.id.history_list);
		mResultList=(ListView)view.findViewById(R.id.result_list);
		mLinkListView = (ListView) view.findViewById(R.id.mLinkListView);
		mLinkToastTV = (TextView) view.findViewById(R.id.mLinkToastTV);
		mCancelBtn=(TextView)view.findViewById(R.id.btnCancel);
		mClearBtn=view.findViewById(R.id.clear_btn);
		mCancelBtn.setOnClickListener(this);
		mClearBtn.setOnClickListener(this);
		mInput=(EditText)view.findViewById(R.id.etKeyword);
		mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mUiLoadingView = (FrameLayout4Loading) view.findViewById(R.id.loading_view);
		
		strategySearchPresenterCompl=new StrategySearchPresenterCompl(this, this);
		strategySearchPresenterCompl.showKeyBoard(mInput);
		strategySearchPresenterCompl.init();
		return view;
	}

	/**
	 * Used only to post the delayed history reload from outside the UI thread.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	
	/**
	 * Bound to the thread that creates the fragment, so any message it gets reloads the history
	 * list on that thread whatever its what value.
	 */
	Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			loadSearchHistory();
		}
	};
	
	/**
	 * Hides history and the empty view and shows the loading view before the request, so only one
	 * state is visible while waiting. Success then fills the result list or the empty state, and
	 * failure swaps in a retry view.
	 */
	private void doSearch(String input){
		if (mHistoryLayout.getVisibility()==View.VISIBLE) {
			mHistoryLayout.setVisibility(View.GONE);
		}
		hidEmptyView();
		mUiLoadingView.showLoadingView(View.GONE);
		//网络请求
		ModuleManager.getCyWiki().doCyWikiSearch(new DataEvent<CyWikiSearchResponse>() {
			
			@Override
			public void onSuccess(CyWikiSearchResponse searchResponse) {
				showResult(searchResponse);
			}
			
			@Override
			public void onFail(int errCode, ResponseModel responseModel) {
				if (mHistoryLayout.getVisibility()==View.VISIBLE) {
					mHistoryLayout.setVisibility(View.GONE);
				}
				mUiLoadingView.doShowDIYView(98,R.layout.gs_strategy_noload_layout,"网络不给力，请再试试吧",true,FrameLayout4Loading.Emoji.MU);
			}

			// An empty cyWikiList shows the empty view and hides results; link suggestions appear
			// only when needShowLink is set and the link list is non-null and non-empty, otherwise
			// both link views are hidden.
			private void showResult(CyWikiSearchResponse searchResponse) {
				if (searchResponse.cyWikiList.isEmpty()) {//空了
					mUiLoadingView.hideLoadingView(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					if(searchResponse.needShowLink  && searchResponse.wikiLinkDataList!=null && searchResponse.wikiLinkDataList.size()>0){
						mLinkToastTV.setVisibility(View.VISIBLE);
						mLinkListView.setVisibility(View.VISIBLE);
						mLinkListView.setAdapter(new LinkAdapter(getActivity(), searchResponse.wikiLinkDataList));
					}else{
						mLinkToastTV.setVisibility(View.GONE);
						mLinkListView.setVisibility(View.GONE);
					}
				} else {
					mEmptyView.setVisibility(View.GONE);
					// The negated flag selects the result branch, which hides history and shows
					// the result layout.
					addDataToAdapter(!isHistoryList, mResultList,searchResponse.cyWikiList);
					mUiLoadingView.hideLoadingView(View.GONE);
				}
			}
		},input);
	}
	
	/**
	 * isSearchAdapter true means the history list: a clear-history footer is added once, checked
	 * by footer count so repeated reloads do not stack footers, and the history layout shows only
	 * when the list has items. False shows the result layout instead.
	 */
	private void addDataToAdapter(boolean isSearchAdapter,ListView listView,ArrayList<SimpleCyWikiModelModel> list){
		SearchResultAdapter adapter = new SearchResultAdapter(list);
		if (isSearchAdapter) {
			mResultLayout.setVisibility(View.GONE);
			if (listView.getFooterViewsCount()<=0) {
				View footerView=LayoutInflater.from(getActivity()).inflate(R.layout.gs_strategy_search_list_footer_view, null);
				TextView clearHistoryBtn=(TextView) footerView.findViewById(R.id.clearHistoryBtn);
				clearHistoryBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TraceUtil.write("c_clearhistory");
						mHistoryLayout.setVisibility(View.GONE);
						// The history layout is hidden right away; the stored entries themselves
						// are cleared by the presenter.
						strategySearchPresenterCompl.clearSearchHistoryData();
					}
				});
				listView.addFooterView(footerView);
			}
			if (list.size()>0) {
				mHistoryLayout.setVisibility(View.VISIBLE);
			}else {
				mHistoryLayout.setVisibility(View.GONE);
			}
			listView.setAdapter(adapter);
		}else {
			mHistoryLayout.setVisibility(View.GONE);
			mResultLayout.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void loadSearchHistory() {
		// Always goes through the history branch of addDataToAdapter, so an empty history hides
		// the history layout but keeps the footer attached.
		ArrayList<SimpleCyWikiModelModel> list = strategySearchPresenterCompl.getDataFromSearchedHistory();
		addDataToAdapter(isHistoryList, mHistoryList,list);
	}
	
	@Override
	public void initListener() {
		// The retry view repeats the last search text; a fast double tap is ignored.
		mUiLoadingView.setRefreashClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!CheckDoubleClick.isFastDoubleClick()){
					doSearch(mLastInput);
				}
			}
		});
		
		mInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs before afterTextChanged. When the box becomes empty, mLastInput is set to a
				// single space so the empty text always differs from it and afterTextChanged goes
				// on to reload history.
				if (s.length()>0) {
					mClearBtn.setVisibility(View.VISIBLE);
				}else {
					mClearBtn.setVisibility(View.GONE);
					mLastInput=" ";
					hidEmptyView();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clears any loading or error mask first, so typing after a failed search removes
				// the retry view.
				mUiLoadingView.hideAllMask();
				// Example: typing "a" after an empty box sets mLastInput to "a" and searches;
				// deleting it makes onTextChanged store " ", then here "" differs, mLastInput
				// becomes "", and history reloads after 200 ms.
				if (mLastInput==null||!mLastInput.equals(s.toString())) {
					mLastInput=s.toString();
					if (TextUtils.isEmpty(mLastInput)) {
						cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								uiHandler.sendEmptyMessageDelayed(1, 200);
							}
						});
					}else {
						doSearch(mLastInput);
					}
				}
			}
		});
		
		// Returning false leaves the done action to the default handling after the keyboard is
		// hidden.
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// 回车按键绑定
				if(EditorInfo.IME_ACTION_DONE == actionId) {
					strategySearchPresenterCompl.hidKeyBoard(mInput);
				}
				
				return false;
			}
		});
		
		// Logs the one-based row, so the first result writes "c_pocketguide_1"; the chosen item is
		// saved to history before the detail page opens.
		mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if(!CheckDoubleClick.isFastDoubleClick()){
		        	TraceUtil.write("c_pocketguide_" + (position + 1));
					SimpleCyWikiModelModel simpleCyWikiModel = (SimpleCyWikiModelModel) parent.getItemAtPosition(position);
					if (simpleCyWikiModel!=null) {
						strategySearchPresenterCompl.putDataToSearchedHistory(simpleCyWikiModel);
						GSStrategyLightFragment.goTo(getActivity(), simpleCyWikiModel.districtId);
					}
				}
			}
		});
		
		// History taps open the detail page without writing history again.
		mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if(!CheckDoubleClick.isFastDoubleClick()){
		        	TraceUtil.write("c_" + "history");
					SimpleCyWikiModelModel simpleCyWikiModel = (SimpleCyWikiModelModel) parent.getItemAtPosition(position);
					// the footer row has no item
					if (simpleCyWikiModel!=null) {
						GSStrategyLightFragment.goTo(getActivity(), simpleCyWikiModel.districtId);
					}
				}
			}
		});
	}
	
	private void hidEmptyView(){
		mEmptyView.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons share the fast double-click guard; clearing the text also fires the text
		// watcher, which reloads history.
		if(!CheckDoubleClick.isFastDoubleClick()){
			if (R.id.clear_btn==v.getId()) {
				mInput.setText("");
				hidEmptyView();
			}else if(R.id.btnCancel==v.getId()){
				TraceUtil.write("c_cancel");
				strategySearchPresenterCompl.hidKeyBoard(mInput);
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Shows each entry as its wiki name and district name joined by a comma, e.g. "X,Y", reusing
	 * rows through the ViewHolder tag.
	 */
	private class SearchResultAdapter extends BaseAdapter{

		public ArrayList<SimpleCyWikiModelModel> items;
		
		public SearchResultAdapter(ArrayList<SimpleCyWikiModelModel> items){
			this.items=items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleCyWikiModelModel itemModel=(SimpleCyWikiModelModel) getItem(position);
			ViewHolder viewHolder;
			if (convertView==null) {
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.gs_strategy_search_item_layout, null);
				viewHolder=new ViewHolder();
				viewHolder.mTitleView=(TextView)convertView.findViewById(R.id.mTitleView);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder)convertView.getTag();
			}

			StringBuilder builder = new StringBuilder();
			builder.append(itemModel.cyWikiName).append(",").append(itemModel.districtName);
			viewHolder.mTitleView.setText(builder.toString());
			return convertView;
		}
		
	}
	
	/**
	 * Holds the four subviews of a link row so a recycled row skips the findViewById lookups.
	 */
	private static class LinkViewHolder {
		public TextView titleView;
		public ImageView iconView;
		public View clickView;
		public View dividerView;
	}

	/**
	 * Lists link suggestions from an empty search. The context must be an Activity, because the
	 * click handler casts it to open the web page.
	 */
	private static class LinkAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<WikiLinkDataModel> links = new ArrayList<>();

		public LinkAdapter(Context context, ArrayList<WikiLinkDataModel> links) {
			this.context = context;
			this.links = links;
		}

		@Override
		public int getCount() {
			return this.links.size();
		}

		@Override
		public Object getItem(int position) {
			return getLink(position);
		}

		public WikiLinkDataModel getLink(int position) {
			return this.links.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the tagged holder. The divider is hidden only on the last row, e.g.
		 * with three links only position 2 has none. Link types 3, 6 and 7 each set an icon, and
		 * other values set none.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinkViewHolder holder = new LinkViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.gs_strategy_search_link_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.textView);
				holder.clickView = convertView.findViewById(R.id.clickLayout);
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.dividerView = convertView.findViewById(R.id.lineView);
				convertView.setTag(holder);
			} else {
				holder = (LinkViewHolder) convertView.getTag();
			}
			
			// 隐藏分割线
			holder.dividerView.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			
			final WikiLinkDataModel link = getLink(position);
			holder.titleView.setText(link.title);
			
			if(link.linkType == 3){//目的地
				holder.iconView.setImageResource(R.drawable.gs_strategy_search_link_dest);
			}else if(link.linkType == 6){//行程
				holder.iconView.setImageResource(R.drawable.gs_strategy_search_link_xingcheng);
			}else if(link.linkType == 7){//游记
				holder.iconView.setImageResource(R.drawable.gs_strategy_search_link_youji);
			}
			
			//详情
			holder.clickView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Types 3, 6 and 7 each write their own trace event before opening; other
					// types write none.
					if(link.linkType == 3){
						TraceUtil.write("c_destination");
					}else if(link.linkType == 6){
						TraceUtil.write("c_schedule");
					}else if(link.linkType == 7){
						TraceUtil.write("c_travelnotes");
					}
					String url = link.linkUrl;
					// Adds hideBrandTip=1 as a new query: ".../a" becomes ".../a?hideBrandTip=1",
					// while ".../a?x=1" becomes ".../a?x=1&hideBrandTip=1".
					if(url.contains("?")){
						url += "&hideBrandTip=1";
					}else{
						url += "?hideBrandTip=1";
					}
					GSH5Util.goByUrl((Activity)context, url, "");
				}
			});
			return convertView;
		}
	}
}
