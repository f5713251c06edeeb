/*
 * Binds a pinned-section list of strategy books. Each GSStrategyModel in wikiList is either a
 * section title showing parentDistrictName or a book row with a cover, names, size, a new marker
 * and a circular download indicator. The indicator picture is chosen from the model's
 * downLoadStatus, progress and update flags, in one of two modes set by isHasDownloadedPage.
 * Tapping the indicator area pauses a running download or starts one through Retroload, asking for
 * confirmation when not on WiFi. injectData supplies the helper used to refresh a row's status and
 * the download permission flag; until it is called, connUtil is null and downloads count as not
 * allowed.
 */
package ctrip.android.destination.strategy;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.destination.strategy.download.GSPicDownLoadService;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.download.GSStrategyModel.GSStrategyDownLoadStatus;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightDownloadView;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.strategy.util.GSStrategyserviceConnUtil;
import ctrip.android.destination.view.support.imageload.ImageLoaderHelper;
import ctrip.android.destination.view.util.DialogUtil;
import ctrip.android.destination.view.util.GSNetworkStateChecker;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.GSCircleLoadingView;
import ctrip.android.destination.view.widget.PinnedSectionAndRefreshListView;
import ctrip.base.ui.list.CtripBottomRefreshListView;
import ctrip.business.util.CheckDoubleClick;

import java.util.ArrayList;

public class GSStrategyBooksAdapter extends BaseAdapter implements PinnedSectionAndRefreshListView.Pinnable {
	private Activity activity;
	/**
	 * Holds the caller's list itself, so changes the caller makes to it show after
	 * notifyDataSetChanged.
	 */
	public ArrayList<GSStrategyModel> wikiList = new ArrayList<GSStrategyModel>();
	/**
	 * When true, rows act as a downloaded-books page: the size text is blanked and
	 * isAllowWikiDownload is not consulted.
	 */
	boolean isHasDownloadedPage;
	private LayoutInflater mInflater;
	private boolean isAllowWikiDownload;
	/**
	 * The two type values must stay 0 and 1, because ListView requires getItemViewType to return
	 * values below getViewTypeCount.
	 */
	public static final int TITLE_TYPE = 0;
	public static final int BOOK_TYPE = 1;

	public GSStrategyBooksAdapter(Activity activity, ArrayList<GSStrategyModel> wikiList, boolean isHasDownloadedPage) {
		this.activity = activity;
		this.wikiList = wikiList;
		this.isHasDownloadedPage = isHasDownloadedPage;

		mInflater = activity.getLayoutInflater();
	}

	public void injectView(CtripBottomRefreshListView view) {

	}

	/**
	 * 注入 下载逻辑
	 */
	private GSStrategyserviceConnUtil connUtil;

	/**
	 * Stores the helper that handleViews asks for live download status and the flag that hides the
	 * indicator on the non-downloaded page. The list must be redrawn for new values to show.
	 */
	public void injectData(GSStrategyserviceConnUtil connUtil, GSPicDownLoadService.DownloadBinder downloadBinder, boolean isAllowWikiDownload) {
		this.connUtil = connUtil;
		this.isAllowWikiDownload = isAllowWikiDownload;
	}

	@Override
	public int getCount() {
		return wikiList.size();
	}

	@Override
	public Object getItem(int position) {
		return wikiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from cyDestinationId, for title rows as well as books.
		return wikiList.get(position).cyDestinationId;
	}

	@Override
	public int getItemViewType(int position) {
		return wikiList.get(position).viewType;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section titles stay pinned at the top.
		return viewType == TITLE_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct viewType values, here TITLE_TYPE and BOOK_TYPE.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return handleViews(position, convertView, parent, wikiList);
	}

	private View handleViews(int position, View convertView, ViewGroup parent, ArrayList<GSStrategyModel> saveModels) {
		ViewHolder holder = null;
		TitleViewHolder titleHolder = null;
		GSStrategyModel model = saveModels.get(position);
		final GSStrategyModel tModel = model;
		// ListView recycles views per view type, so a non-null convertView carries the holder
		// matching this model's type.
		if (convertView == null) {
			switch (model.viewType) {
				case BOOK_TYPE:
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gs_strategy_book, parent, false);
					findViews(holder, convertView);
					convertView.setTag(holder);
					break;
				case TITLE_TYPE:
					titleHolder = new TitleViewHolder();
					convertView = mInflater.inflate(R.layout.gs_strategy_title, parent, false);
					titleHolder.title_name = (TextView) convertView.findViewById(R.id.title_name);
					convertView.setTag(titleHolder);
					break;
			}
		} else {
			switch (model.viewType) {
				case BOOK_TYPE:
					holder = (ViewHolder) convertView.getTag();
					break;
				case TITLE_TYPE:
					titleHolder = (TitleViewHolder) convertView.getTag();
					break;
			}
		}
		switch (model.viewType) {
			case BOOK_TYPE:
				ImageLoaderHelper.displayImage(holder.bookcor, model.ImageUrl);
				holder.book_name.setText(model.NameZhCn);
				holder.book_ename.setText(model.NameEn);

				// Progress is set first for every book row. The branches below then pick the
				// picture, and some of them set the progress again.
				holder.downloadProgressView.setProgress(model.progress);
				if (isHasDownloadedPage) {
					holder.book_size.setText("");
					holder.downloadProgressView.setVisibility(View.VISIBLE);

					// Order matters here. A fully downloaded book that needs an update shows the
					// update picture even at progress 100; otherwise a finished book at progress
					// 100 hides the indicator entirely.
					if (model.isNeedUpdate && model.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad) {
						holder.downloadProgressView.setUpdatePic();
					} else if (model.progress == 100) {
						holder.downloadProgressView.setVisibility(View.GONE);
					} else if (model.downLoadStatus == GSStrategyDownLoadStatus.isDownLoading) {
						if (model.progress == 100) {
							holder.downloadProgressView.setAllDownPic();
						}

						holder.downloadProgressView.setLoadingPic();
						holder.downloadProgressView.setProgress(model.progress);
					} else if (model.downLoadStatus == GSStrategyDownLoadStatus.Pause) {
						holder.downloadProgressView.setpausePic();
						holder.downloadProgressView.setProgress(model.progress);
					} else {
						holder.downloadProgressView.setReadyLodingPic();
					}
				} else {
					holder.book_size.setVisibility(View.VISIBLE);
					holder.book_size.setText(model.wikiSize);
					holder.downloadProgressView.setVisibility(View.VISIBLE);
					//判断下载进度，和进度模块
					if (connUtil != null & GSPicDownLoadService.mTaskMap.containsKey(model.cyDestinationId)) {
						model.downLoadStatus = connUtil.getDownLoadStatus(model.cyDestinationId);
					}
					// A book already on the device shows the pause picture for any state other
					// than update, complete or downloading.
					if (model.hasAlreadyDownLoad) {
						if (model.isNeedUpdate && model.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad) {
							holder.downloadProgressView.setUpdatePic();
							holder.book_size.setVisibility(View.GONE);
						} else if (model.progress == 100) {
							holder.downloadProgressView.setAllDownPic();
						} else if (model.downLoadStatus == GSStrategyDownLoadStatus.isDownLoading) {
							holder.downloadProgressView.setLoadingPic();
							holder.downloadProgressView.setProgress(model.progress);
						} else {
							holder.downloadProgressView.setpausePic();
							holder.downloadProgressView.setProgress(model.progress);
						}
					} else {
						if (model.downLoadStatus == GSStrategyDownLoadStatus.isDownLoading) {
							if (model.progress == 100) {
								holder.downloadProgressView.setAllDownPic();
							}

							holder.downloadProgressView.setLoadingPic();
							holder.downloadProgressView.setProgress(model.progress);
						} else if (model.downLoadStatus == GSStrategyDownLoadStatus.Pause) {
							holder.downloadProgressView.setpausePic();
							holder.downloadProgressView.setProgress(model.progress);
						} else {
							holder.downloadProgressView.setReadyLodingPic();
						}
					}

					// Being offline overrides whatever picture was chosen above with the pause
					// picture.
					if (!GSNetworkStateChecker.checkNetworkState()) {
						holder.downloadProgressView.setpausePic();
						holder.downloadProgressView.setProgress(model.progress);
					}

					// When downloads are not allowed, the indicator is hidden even though its
					// picture was already set.
					if (!isAllowWikiDownload)
						holder.downloadProgressView.setVisibility(View.GONE);
				}
				if (model.isNew) {
					holder.newicn.setVisibility(View.VISIBLE);
				} else {
					holder.newicn.setVisibility(View.GONE);
				}
				// The listener is replaced on every bind and captures tModel, so a recycled row
				// always acts on the model it currently shows.
				holder.downloadProgressViewLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fast repeated taps and finished books are ignored.
						if (CheckDoubleClick.isFastDoubleClick() || tModel.progress == 100)
						{
							return;
						}
						// The toast does not stop the handler. The memory check still runs, and a
						// running download can still be paused while offline.
						if (!GSNetworkStateChecker.checkNetworkState()) {
							CommonUtil.showToast("网络异常，请稍后再尝试下载吧");
						}

						if (!GSStrategyLightDownloadView.isSDCardMemoryEnough(activity)) {
							Toast.makeText(activity, "内存不足200M，请清理手机内存后重新下载", Toast.LENGTH_SHORT).show();
						}	else if (tModel.downLoadStatus == GSStrategyDownLoadStatus.isDownLoading) {
							Retroload.getInstance().pauseDownload(String.valueOf(tModel.cyDestinationId));
						} else {
							if (GSNetworkStateChecker.checkNetworkState()) {
								// A progress of -1 is traced as c_update and any other value as
								// c_download. The same -1 also lets an AllDownLoad book start
								// again below.
								if (tModel.progress == -1) {
									TraceUtil.write("c_update");
								} else
									TraceUtil.write("c_download");
								// A download starts only from Pause, Canceled or ReadyToLoad, or
								// from AllDownLoad with progress -1. Any other status does nothing
								// here.
								if (tModel.downLoadStatus == GSStrategyDownLoadStatus.Pause ||
										tModel.downLoadStatus == GSStrategyDownLoadStatus.Canceled ||
										tModel.downLoadStatus == GSStrategyDownLoadStatus.ReadyToLoad ||

										(tModel.downLoadStatus ==
												GSStrategyDownLoadStatus.AllDownLoad &&
												tModel.progress == -1
										)) {
									// On WiFi the download starts at once. On other networks a
									// two-button dialog must be confirmed first, and cancelling
									// only records c_no.
									if (GSNetworkStateChecker.getNetType().equals("WIFI") || tModel.downLoadStatus == GSStrategyDownLoadStatus.isDownLoading) {
										try {
											Retroload.getInstance().startDownload(String.valueOf(tModel.cyDestinationId));
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else {
										DialogUtil.createTwoButtonDialog(activity, "非WiFi网络下载攻略会消耗较多流量,确定要继续么？", "是的,继续", "取消下载", false, new DialogUtil.TwoButtonListener() {
											@Override
											public void onYes() {
												TraceUtil.write("c_yes");
												try {
													Retroload.getInstance().startDownload(String.valueOf(tModel.cyDestinationId));

												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onCancel() {
												TraceUtil.write("c_no");
											}
										}).show();
									}
								}
							}
						}
					}
				});
				break;
			case TITLE_TYPE:
				titleHolder.title_name.setText(model.parentDistrictName);
				break;
		}
		return convertView;
	}

	/**
	 * Looks up each book-row child view once, so later binds reuse them through the tag.
	 */
	private ViewHolder findViews(ViewHolder holder, View myView) {
		holder.bookcor = (ImageView) myView.findViewById(R.id.gs_book_cor);
		holder.book_name = (TextView) myView.findViewById(R.id.book_name);
		holder.book_ename = (TextView) myView.findViewById(R.id.book_ename);
		holder.book_size = (TextView) myView.findViewById(R.id.book_size);
		holder.newicn = (ImageView) myView.findViewById(R.id.gs_book_new);
		holder.downloadProgressView = (GSCircleLoadingView) myView.findViewById(R.id.loading_circle);
		holder.downloadProgressViewLayout = myView.findViewById(R.id.loading_circle_layout);
		return holder;
	}

	public class ViewHolder {
		public ImageView bookcor;
		public TextView book_name;
		public TextView book_ename;
		public TextView book_size;
		public ImageView newicn;
		public GSCircleLoadingView downloadProgressView;
		public View downloadProgressViewLayout;
	}

	public class TitleViewHolder {
		public TextView title_name;
	}
}
