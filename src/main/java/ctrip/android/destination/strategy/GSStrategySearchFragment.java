/*
 * Runs an in-page keyword search over one district's content and lists the hits. Text changes, the
 * Enter key and the search button all feed `searching`. When `GSStrategyUtil.hasAllDownLoad` is
 * true, `searching` goes straight to `localSearch`; otherwise it sends a remote request, and an
 * empty or failed reply falls back to `localSearch`. Both paths share one `ListView` and one
 * loading mask, `booksLayout`. Each refresh installs its own adapter and item click listener.
 * Local hits open a page in `GSStrategyLightFragment`, and remote hits open a URL through
 * `GSH5Util`.
 */
package ctrip.android.destination.strategy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.basebusiness.ui.svg.SVGImageView;
import ctrip.android.destination.business.districtEx.PocketBookSearchResponse;
import ctrip.android.destination.business.districtEx.model.PocketBookSearchInfoModel;
import ctrip.android.destination.sender.destination.core.DataEvent;
import ctrip.android.destination.sender.destination.inter.ModuleManager;
import ctrip.android.destination.sender.destination.inter.StrategySender;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.model.entity.OnePageItemParentEntity;
import ctrip.android.destination.strategy.util.GSStrategyBus;
import ctrip.android.destination.strategy.util.GSStrategySearchUtil;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.util.KeyboardUtil;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;
import ctrip.foundation.imm.CtripInputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * 页内搜索
 * 
 *
 */
public class GSStrategySearchFragment extends GSBaseFragment {

	/**
	 * Stores the district id under the "DistrictId" key that `onCreateView` reads back, then hosts
	 * this fragment in the generic fragment activity.
	 */
	public static void goTo(Activity act, int districtId) {
		Bundle bundle = new Bundle();
		bundle.putInt("DistrictId", districtId);
		GSGenericFragmentActivity.start(act, GSStrategySearchFragment.class, bundle);
	}

	/**
	 * Stays 0 when the fragment is created without arguments.
	 */
	int mDistrictId = 0;
	private Activity mActivity;


	EditText mInput;
	ImageView mClearBtn;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host context to be an `Activity`; any other `Context` throws
		// `ClassCastException` here.
		this.mActivity = (Activity) context;
	}

	LinearLayout mResultLayout;
	ListView mResultList;
	TextView mBtnSearch;
	
	/**
	 * Set only from a non-empty remote reply, and read live by `SearchResultAdapter`.
	 */
	ArrayList<PocketBookSearchInfoModel> searchResultList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		this.PageCode = "pocketguide_catalog_search";
		Bundle bundle = getArguments();
		if (bundle != null) {
			mDistrictId = bundle.getInt("DistrictId");
		}
		View contentView = inflater.inflate(R.layout.gs_fragment_strategy_search, null);

		mResultLayout = (LinearLayout) contentView.findViewById(R.id.result_layout);
		mResultList = (ListView) contentView.findViewById(R.id.result_list);
		mBtnSearch = (TextView) contentView.findViewById(R.id.btnSearch);

		mInput = (EditText) contentView.findViewById(R.id.etKeyword);
		mClearBtn = (ImageView) contentView.findViewById(R.id.clear_btn);
		mClearBtn.setOnClickListener(mOnClearBtnClickListener);
		// `mLastInput` starts null, so the first text change always triggers a search.
		mInput.addTextChangedListener(mTextWatcher);
		
		booksLayout = (FrameLayout4Loading) contentView.findViewById(R.id.bookslayout);

		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CtripInputMethodManager.hideSoftInput(mInput);
				searching(mInput.getText().toString());
			}
		});

		mInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// 点击搜索(确定)后处理
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					CtripInputMethodManager.hideSoftInput(mInput);
					searching(mInput.getText().toString());
				}

				// Returning false leaves the key event unconsumed, so the `EditText` still handles
				// Enter itself.
				return false;
			}
		});

		mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					// The keyboard is hidden on every scroll-state change unless
					// `Checker.needBreak` returns true; any exception from this is swallowed so
					// scrolling is not interrupted.
					if (!Checker.needBreak(mActivity)) {
						KeyboardUtil.keyboardOff(mActivity, mInput);
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// Opens the soft keyboard on the input as soon as the view is built.
		KeyboardUtil.keyboardOn(this, mInput);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		CtripInputMethodManager.hideSoftInput(mInput);
		super.onDestroyView();
	}

	/**
	 * Empty input returns before touching the list, so the previous results stay on screen.
	 */
	private void searching(String search) {

		if (search.length() == 0) {
			return;
		}

		StrategySender sender = ModuleManager.getCyWiki();
		// The loading mask is shown before choosing the local or remote path, so both paths start
		// from the same state.
		booksLayout.doShowDIYView(200,
				R.layout.gs_strategy_noload_layout, "游游努力加载中...", false,
				FrameLayout4Loading.Emoji.GO);
		// Captured so the callbacks can compare the reply's keyword with whatever the input holds
		// when the reply arrives.
		final String keyword = search;
		DataEvent<PocketBookSearchResponse> searchEvent = new DataEvent<PocketBookSearchResponse>() {
			public void onSuccess(PocketBookSearchResponse response) {
				// A reply for a keyword that is no longer the input is dropped.
				if (keyword.equals(mInput.getText().toString()))
					handleResult(response);
			}

			public void handleResult(PocketBookSearchResponse res) {
				// A non-empty remote list is stored in the field that `SearchResultAdapter` reads
				// and then shown; an empty list retries the same keyword locally.
				if (res.searchResultList.size() > 0) {
					searchResultList = res.searchResultList;
					booksLayout.hideAllMask();
					refreshOnLine(res.searchResultList);
				}else{
					localSearch(keyword);
				}
			}

			// A failed request also falls back to local search, but only while the keyword still
			// matches the input.
			public void onFail(int code, ResponseModel response) {
				if (keyword.equals(mInput.getText().toString()))
					localSearch(keyword);
			}
		};
		// When this is true the remote request is never sent and `searchEvent` goes unused.
		if(GSStrategyUtil.hasAllDownLoad(mDistrictId)){
			localSearch(keyword); //下载完成了就正常搜索
		}else {
			sender.PocketBookSearch(
					searchEvent,
					mDistrictId, search);
		}
		
	}

	
	/**
	 * Logs a "c_search" trace event, shows the result area with the loading mask, then asks the
	 * `GSStrategySearchUtil` singleton for matching pages.
	 */
	void localSearch(String keyword){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("c_search_keyword", keyword);
		TraceUtil.write("c_search", params);

		mResultLayout.setVisibility(View.VISIBLE);
		booksLayout.doShowDIYView(200,
				R.layout.gs_strategy_noload_layout, "游游努力加载中...", false,
				FrameLayout4Loading.Emoji.GO);
		try {
			GSStrategySearchUtil.getInstance().doSearch(mDistrictId, keyword,
					new GSStrategySearchUtil.GSSearchCallback() {
						// The mask is hidden and the list rebuilt first; an empty result then puts
						// the no-data mask back over the cleared list.
						public void onSuccess(ArrayList<OnePageItemParentEntity> result, ArrayList<String> words) {
							booksLayout.hideAllMask();
							GSStrategySearchFragment.this.result = result;
							GSStrategySearchFragment.this.words = words;
							refresh();
							if(GSStrategySearchFragment.this.result.size()==0){
								 booksLayout.doShowDIYView(100,
										R.layout.gs_strategy_noload_layout, "没有找到符合条件的结果", false,
										FrameLayout4Loading.Emoji.NODATA);
							}
						}
					});
		} catch (JSONException e) {
			 // A `JSONException` thrown by `doSearch` shows the same no-data mask as an empty
			 // result.
			 booksLayout.doShowDIYView(100,
					R.layout.gs_strategy_noload_layout, "没有找到符合条件的结果", false,
					FrameLayout4Loading.Emoji.NODATA);
		}

		
	}
	FrameLayout4Loading booksLayout;
	
	/**
	 * Both fields are filled only by local search; `words` is forwarded unchanged to the light
	 * fragment when an item is tapped.
	 */
	ArrayList<OnePageItemParentEntity> result;
	ArrayList<String> words;
	ResultAdapter resultAdapter;

	/**
	 * A new adapter is built on each call, and the click listener is replaced so taps no longer
	 * follow any earlier remote list. Tapping position 2 reads `result.get(2)` for its page index
	 * and section id and passes 0 with `words`, then logs "c_search_item" with the position.
	 */
	private void refresh() {

		if (result.size() > 0) {
			resultAdapter = new ResultAdapter();
			mResultList.setAdapter(resultAdapter);
		} else {
			mResultList.setAdapter(null);
		}
		mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GSStrategyLightFragment.goTo(mActivity, mDistrictId, result.get(position).parentPageIndex,
						result.get(position).onePageItemParentSectionId, 0, words);
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("c_search_keyword", mInput.getText().toString());
				params.put("c_search_wikiname", GSStrategyBus.getInstance().getDistrictName());
				params.put("c_search_position", position);
				TraceUtil.write("c_search_item", params);
			}
		});
	}

	/**
	 * Reads the `result` field at call time rather than a copy taken at construction.
	 */
	private class ResultAdapter extends BaseAdapter {

		public ResultAdapter() {
		}

		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public Object getItem(int position) {
			return result.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are plain positions: position 3 has id 3.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {

			ViewHolder viewHolder;

			// A new row inflates the layout and caches its views in a tag; a recycled row reuses
			// them. Only the title is filled, so `icon` and `arrow` keep their layout defaults.
			if (view == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.gs_fragment_strategy_search_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mTitleView = (TextView) view.findViewById(R.id.mTitleView);
				viewHolder.icon = (SVGImageView) view.findViewById(R.id.icon);
				viewHolder.arrow = (SVGImageView) view.findViewById(R.id.mImgArrow);
				view.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) view.getTag();
			}

			OnePageItemParentEntity entity = result.get(position);
			viewHolder.mTitleView.setText(entity.title);
			
			return view;
		}

	}

	/**
	 * Both adapters use this holder because they inflate the same item layout.
	 */
	public static class ViewHolder {

		public TextView mTitleView;
		public SVGImageView icon;
		public SVGImageView arrow;
	}

	/**
	 * `handleResult` sets `searchResultList` to this same list before calling here, so the adapter
	 * and the click listener index one list. The shown callers pass only non-empty lists.
	 */
	private void refreshOnLine(final ArrayList<PocketBookSearchInfoModel> searchResult) {
		if (searchResult.size() > 0) {
			mResultLayout.setVisibility(View.VISIBLE);
			SearchResultAdapter searchResultAdapter = new SearchResultAdapter();
			mResultList.setAdapter(searchResultAdapter);
		} else {
			mResultList.setAdapter(null);
		}
		mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the hit's URL with an empty second argument, then logs the same
				// "c_search_item" event as local hits.
				GSH5Util.goByUrl(getActivity(), searchResult.get(position).url,"");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("c_search_keyword", mInput.getText().toString());
				params.put("c_search_wikiname", GSStrategyBus.getInstance().getDistrictName());
				params.put("c_search_position", position);
				TraceUtil.write("c_search_item", params);
			}
		});
	}

	private class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the field live, as `ResultAdapter` does with `result`.
			return searchResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {

			ViewHolder viewHolder;

			if (view == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.gs_fragment_strategy_search_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mTitleView = (TextView) view.findViewById(R.id.mTitleView);
				viewHolder.icon = (SVGImageView) view.findViewById(R.id.icon);
				viewHolder.arrow = (SVGImageView) view.findViewById(R.id.mImgArrow);
				view.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) view.getTag();
			}

			PocketBookSearchInfoModel entity = searchResultList.get(position);
			// Remote hits display `showText`, whereas local hits display `title`.
			viewHolder.mTitleView.setText(entity.showText);
			
			return view;
		}

	}
	/**
	 * `setText("")` fires the text watcher first: it hides the button and calls `searching("")`,
	 * which returns at once. `mLastInput` is then reset, and the second `hideClearBtn` is a no-op.
	 */
	private final View.OnClickListener mOnClearBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mInput.setText("");
			mLastInput = "";
			hideClearBtn();
		}
	};

	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The clear button is visible only while the input holds text.
			if (TextUtils.isEmpty(editable.toString())) {
				hideClearBtn();
			} else {
				showClearBtn();
			}
			// A search runs only when the text differs from the last one searched. Typing "a" then
			// "ab" runs two searches, while setting the same text again runs none.
			if (mLastInput == null || !mLastInput.equals(editable.toString())) {
				mLastInput = editable.toString();
				searching(mInput.getText().toString());// 输入变化时重新搜索
			}
		}
	};
	/**
	 * The last text handed to `searching`; null until the first change.
	 */
	String mLastInput;

	public void showClearBtn() {

		// The null check covers calls before `onCreateView` has found the button, and the
		// visibility check skips redundant updates.
		if (mClearBtn != null && mClearBtn.getVisibility() != View.VISIBLE) {
			mClearBtn.setVisibility(View.VISIBLE);
		}
	}

	public void hideClearBtn() {

		// Same guards as `showClearBtn`; GONE also frees the button's space in the layout.
		if (mClearBtn != null && mClearBtn.getVisibility() != View.GONE) {
			mClearBtn.setVisibility(View.GONE);
		}
	}
}
