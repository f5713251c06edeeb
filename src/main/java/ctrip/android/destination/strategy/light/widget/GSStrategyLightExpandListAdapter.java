/*
 * Adapts a list of ThreeLevelChildren into an expandable list. Each group shows one entry's title
 * and an expand arrow. Each child renders one PocketSection taken from the group's first
 * FourLevelTotalSection. getChildView fills a recycled ChildViewHolder with several parts: an
 * optional cover image and intro on the first child, a title, an HTML-wrapped description, a
 * horizontal photo strip, place chips, related goods and related pages. Taps on photos open a
 * full-screen picture viewer, and taps on chips open a detail screen or URL chosen by business
 * type. The activity, district id and data list set in the constructor are shared by every view
 * builder.
 */
package ctrip.android.destination.strategy.light.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.basebusiness.ui.svg.SVGImageView;
import ctrip.android.destination.core.location.LocationManager;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.BusinessGoods;
import ctrip.android.destination.strategy.light.entity.FourLevelTotalSection;
import ctrip.android.destination.strategy.light.entity.LinkPoiObj;
import ctrip.android.destination.strategy.light.entity.PageObj;
import ctrip.android.destination.strategy.light.entity.PhotoObj;
import ctrip.android.destination.strategy.light.entity.PocketSection;
import ctrip.android.destination.strategy.light.entity.ThreeLevelChildren;
import ctrip.android.destination.strategy.light.entity.UserObj;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.newdownload.ImageUrlRetriever;
import ctrip.android.destination.strategy.util.GSStrategyHelper;
import ctrip.android.destination.view.comment.subviews.GSListView;
import ctrip.android.destination.view.common.bigpicture.BaseBigPicShowFragment;
import ctrip.android.destination.view.common.bigpicture.ImageInfo;
import ctrip.android.destination.view.common.flow.FlowLayout;
import ctrip.android.destination.view.h5.GSH5Url;
import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.android.destination.view.poi.PoiType;
import ctrip.android.destination.view.poi.detail.PoiDetailActivity;
import ctrip.android.destination.view.poi.list.globalmap.GlobalPoiEntity;
import ctrip.android.destination.view.support.imageload.ImageLoaderHelper;
import ctrip.android.destination.view.util.GSDeviceHelper;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.foundation.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The suppression covers inflating row layouts with a null parent in getGroupView and
 * getChildView.
 */
@SuppressLint({"InflateParams"})
public class GSStrategyLightExpandListAdapter extends BaseExpandableListAdapter {
    // Log tag for the adapter callback logging in getGroupCount, getChildrenCount, getChild and
    // the view builders.
    public static final String TAG = "jsmith";
    // getChildView places a description between this prefix and HTML_END before handing it to the
    // rich text view, so the body has no margin or padding of its own.
    private static final String HTML_START = "<html><head></head><body style=\"margin:0;padding:0;\">";
    private static final String HTML_END = "</body></html>";
    // These pixel sizes are computed once, when the class loads, from the device density at that
    // time. All instances share them for chip padding, margins and icon sizes.
    private static int m10dp = GSDeviceHelper.getPixelFromDip(10.0f);
    private static int m12_5dp = GSDeviceHelper.getPixelFromDip(12.5f);
    private static int m6_5dp = GSDeviceHelper.getPixelFromDip(6.5f);
    private static int m8dp = GSDeviceHelper.getPixelFromDip(8.0f);
    private static int m5dp = GSDeviceHelper.getPixelFromDip(5.0f);
    private static int m21dp = GSDeviceHelper.getPixelFromDip(21.0f);
    private static int m4dp = GSDeviceHelper.getPixelFromDip(4.0f);
    private Activity mActivity = null;
    private int districtId;
    // Defaults to an empty list, so getGroupCount returns 0 when the constructor receives a null
    // or empty list.
    private List<ThreeLevelChildren> mDataList = new ArrayList<>();
    private List<String> mHotSearchWordList = new ArrayList<>();
    // Passed on to each BusinessGoodsAdapter built in initExtraListView.
    private int twoLevelId = 0;
    private GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener onRelatedClickedListener;

    // A non-empty dataList is kept by reference, not copied, so the caller's later edits show
    // after a data-change notification. A null or empty one leaves the empty default in place.
    public GSStrategyLightExpandListAdapter(Activity activity, int districtId, int twoLevelId, List<ThreeLevelChildren> dataList, List<String> hotSearchWordList, GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener onRelatedClickedListener) {
        this.districtId = districtId;
        this.twoLevelId = twoLevelId;
        this.onRelatedClickedListener = onRelatedClickedListener;
        this.mActivity = activity;
        this.mHotSearchWordList = hotSearchWordList;
        if (dataList != null && dataList.size() > 0) {
            this.mDataList = dataList;
        }
    }

    // Rebuilds the photo strip from scratch. removeAllViews comes first because the layout belongs
    // to a recycled holder and may still hold another row's images. Each photo with a non-empty
    // URL becomes a 200dp-tall ImageView whose width comes from getImgWidth. Null photos and
    // photos with empty URLs are skipped.
    private void initImgList(LinearLayout layout, final List<PhotoObj> sPhotos) {
        layout.removeAllViews();
        int imageMargin = GSDeviceHelper.getPixelFromDip(15.0f);
        final int imgHeight = GSDeviceHelper.getPixelFromDip(200.0f);
        // total is the full list size, including photos that end up skipped.
        int total = sPhotos.size();
        for (int i = 0; i < sPhotos.size(); i++) {
            ImageView imageview = new ImageView(this.mActivity);
            PhotoObj photoObj = sPhotos.get(i);
            if (photoObj != null) {
                String imgUrl = photoObj.image_url;
                if (!TextUtils.isEmpty(imgUrl)) {
                    int w = photoObj.image_width;
                    int h = photoObj.image_height;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getImgWidth(imgHeight, w, h), imgHeight);
                    // The index is compared with the full list size, so the 15dp right margin is
                    // dropped only when the final list entry itself is shown.
                    lp.setMargins(0, 0, i == total - 1 ? 0 : imageMargin, 0);
                    imageview.setLayoutParams(lp);
                    imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Captured so the viewer opens at the tapped photo's index in sPhotos.
                    final int imgPosition = i;
                    GSStrategyHelper.displayImage(imageview, getImageUrlForImageLoader(imgUrl));
                    imageview.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The viewer list is built at tap time, so it reflects whether the
                            // strategy is downloaded at the moment of the tap rather than at bind
                            // time.
                            ArrayList<ImageInfo> imageInfoList = new ArrayList<>();
                            for (int i = 0; i < sPhotos.size(); i++) {
                                PhotoObj photoObj = sPhotos.get(i);
                                if (photoObj != null) {
                                    ImageInfo imageInfo = new ImageInfo();
                                    imageInfo.desp = photoObj.description;
                                    // When the strategy is downloaded, the path goes through
                                    // getImageUrlForImageLoader and becomes a file URI if a local
                                    // copy exists. Otherwise the viewer gets origin_image_url.
                                    if (GSStrategyLightUtil.isStrategyAlreadyDownload(GSStrategyLightExpandListAdapter.this.districtId)) {
                                        imageInfo.allPath = GSStrategyLightExpandListAdapter.getImageUrlForImageLoader(photoObj.image_url);
                                    } else {
                                        imageInfo.allPath = photoObj.origin_image_url;
                                    }
                                    imageInfoList.add(imageInfo);
                                }
                            }
                            // The trace event is written before the viewer opens.
                            TraceUtil.write("c_image");
                            BaseBigPicShowFragment.goWithActivity(GSStrategyLightExpandListAdapter.this.mActivity, imgPosition, imageInfoList);
                        }
                    });
                    layout.addView(imageview);
                }
            }
        }
    }

    public static String getImageUrlForImageLoader(String onlineUrl) {
        String localUrl = "";
        try {
            localUrl = ImageUrlRetriever.getInstance().retrieveLocalUrl(onlineUrl);
            if (new File(localUrl).exists()) {
                localUrl = "file:///" + localUrl;
            }
            return localUrl;
        } catch (Exception e) {
            return onlineUrl;
        }
    }

    // Does nothing for a null holder. A non-null goods list, even an empty one, shows the list
    // with a fresh BusinessGoodsAdapter. A null list hides it.
    private void initExtraListView(final ChildViewHolder holder, List<BusinessGoods> goodsList) {
        if (holder != null) {
            if (goodsList != null) {
                holder.extraListView.setVisibility(View.VISIBLE);
                BusinessGoodsAdapter extraListAdapter = new BusinessGoodsAdapter(goodsList, this.mActivity, this.districtId, this.twoLevelId);
                holder.extraListView.setAdapter(extraListAdapter);
                return;
            }
            holder.extraListView.setVisibility(View.GONE);
        }
    }

    // Clears the chips left by a recycled row, then hides the flow view when there are no links.
    // Otherwise it adds one chip for each link whose businessType is one of the codes clickToDes
    // handles. Links with other types are skipped silently.
    private void initPoiLayout(List<LinkPoiObj> linkPois, ChildViewHolder holder, boolean poiMap, ArrayList<GlobalPoiEntity> allPois) {
        holder.poiFlowView.removeAllViews();
        if (linkPois == null || linkPois.size() <= 0) {
            holder.poiFlowView.setVisibility(View.GONE);
            return;
        }
        holder.poiFlowView.setVisibility(View.VISIBLE);
        for (int i = 0; i < linkPois.size(); i++) {
            LinkPoiObj linkPoiObj = linkPois.get(i);
            int businessId = linkPoiObj.businessId;
            long poiId = linkPoiObj.poiId;
            int businessType = linkPoiObj.businessType;
            String name = linkPoiObj.name;
            // A null name becomes empty, so the chip text and the later Uri.encode in clickToDes
            // always receive a string.
            if (name == null) {
                name = "";
            }
            // These codes are exactly the non-default cases of clickToDes, so every chip that is
            // added has a destination.
            if (businessType == 2 || businessType == 3 || businessType == 5 || businessType == 6 || businessType == 7 || businessType == 8 || businessType == 9 || businessType == 50 || businessType == 10 || businessType == 4) {
                View poiView = getPoiItemView(businessType, businessId, name, poiId, allPois);
                // Orientation and direction are set again for every chip. setLayoutDirection
                // exists only from API 17, hence the version check.
                holder.poiFlowView.setOrientation(FlowLayout.HORIZONTAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    holder.poiFlowView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                // Chip width follows the name. Chip height is fixed at 21dp.
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, m21dp);
                // Chips get 5dp of space on the top and right only, so they wrap with gaps and
                // start flush at the left edge.
                lp.setMargins(0, m5dp, m5dp, 0);
                holder.poiFlowView.addView(poiView, lp);
            }
        }
        // getChildView also hides the map view, so it stays hidden after this runs.
        holder.mapView.setVisibility(View.GONE);
    }

    // Writes the trace event, then dispatches on businessType. Restaurant, sight, shopping and fun
    // types open PoiDetailActivity with businessId. Type 4 builds a destination deep link, and
    // types 7 to 10 and 50 format H5 URLs. Type 7 formats with poiId, while 8, 9 and 10 use
    // businessId. An unknown type still writes the trace but opens nothing.
    private void clickToDes(int businessType, int businessId, String name, long poiId) {
        TraceUtil.write("c_POI");
        switch (businessType) {
            case 2:
                PoiDetailActivity.go(this.mActivity, businessId, name, PoiType.RESTAURANT, "0");
                return;
            case 3:
                PoiDetailActivity.go(this.mActivity, businessId, name, PoiType.SIGHT, "0");
                return;
            case 4:
                // Uri.encode keeps names with spaces or '&' from breaking the query; for example
                // "A&B" becomes "A%26B".
                GSH5Util.goByUrl(this.mActivity, "ctrip://wireless/destination/toDestMain?districtId=" + businessId + "&districtName=" + Uri.encode(name) + "&hideBrandTip=0", "");
                return;
            case 5:
                PoiDetailActivity.go(this.mActivity, businessId, name, PoiType.SHOPPING, "0");
                return;
            case 6:
                PoiDetailActivity.go(this.mActivity, businessId, name, PoiType.FUNNY, "0");
                return;
            case 7:
                GSH5Util.goByUrl(this.mActivity, String.format(GSH5Url.H5_FLIGHT_DETAIL, poiId), "");
                return;
            case 8:
                GSH5Util.goByUrl(this.mActivity, String.format(GSH5Url.H5_HARBOUR_DETAIL, businessId), "");
                return;
            case 9:
                GSH5Util.goByUrl(this.mActivity, String.format(GSH5Url.H5_TRAIN_DETAIL, businessId), "");
                return;
            case 10:
                GSH5Util.goByUrl(this.mActivity, String.format(GSH5Url.H5_BUS_STATION_DETAIL, businessId), "");
                return;
            case 50:
                // The hotel URL takes three inputs: the adapter's district, the business id and
                // the district reported by LocationManager for the current location.
                GSH5Util.goByUrl(this.mActivity, GSH5Url.getHotHotelDetailUrl(this.districtId, businessId, LocationManager.getLocalDistrictId()), "");
                return;
            default:
                return;
        }
    }

    // Maps the strategy business codes to PoiType, so 2 gives RESTAURANT and 50 gives HOTEL. Any
    // unlisted code, such as 99, falls back to SIGHT.
    private static PoiType parsePoiTypeFromStrategyDetail(int bType) {
        switch (bType) {
            case 2:
                return PoiType.RESTAURANT;
            case 3:
                return PoiType.SIGHT;
            case 4:
                return PoiType.DEST;
            case 5:
                return PoiType.SHOPPING;
            case 6:
                return PoiType.FUNNY;
            case 7:
                return PoiType.AIRPORT;
            case 8:
                return PoiType.SHIP;
            case 9:
                return PoiType.TRAIN;
            case 10:
                return PoiType.BUS;
            case 50:
                return PoiType.HOTEL;
            default:
                return PoiType.SIGHT;
        }
    }

    // Builds one chip: a centered horizontal layout with the selector background and a white 12sp
    // name. Tapping the name calls clickToDes with the values captured here. The chip's 21dp
    // height comes from the layout params in initPoiLayout.
    private View getPoiItemView(final int businessType, final int businessId, final String name, final long poiId, final ArrayList<GlobalPoiEntity> allPois) {
        LinearLayout layout = new LinearLayout(this.mActivity);
        // Only the name view is added to this layout.
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.gs_strategy_poi_selector);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Horizontal padding only, 8dp left and 6.5dp right. Vertical centering comes from the
        // gravity set above.
        layout.setPadding(m8dp, 0, m6_5dp, 0);
        TextView nameView = new TextView(this.mActivity);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameView.setTextSize(12.0f);
        nameView.setTextColor(Color.parseColor("#ffffff"));
        nameView.setText(name);
        // One line with an end ellipsis keeps long names inside the fixed chip height.
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GSStrategyLightExpandListAdapter.this.clickToDes(businessType, businessId, name, poiId);
            }
        });
        View divider = new View(this.mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DeviceUtil.getPixelFromDip(1.0f), m10dp);
        lp.setMargins(m10dp, 0, m10dp, 0);
        divider.setBackgroundColor(Color.WHITE);
        divider.setLayoutParams(lp);
        SVGImageView mapImgView = new SVGImageView(this.mActivity);
        mapImgView.setSvgSrc(R.raw.gs_strategy_poi_svg, this.mActivity);
        mapImgView.setLayoutParams(new LinearLayout.LayoutParams(m10dp, m12_5dp));
        // Runs only when allPois is non-empty. It fills a parameter map, taking isOversea from the
        // first entity. It turns every entity into a marker map and opens a map deep link carrying
        // the whole map as JSON.
        mapImgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(GSStrategyLightExpandListAdapter.this.mActivity, "跳到地图页面", Toast.LENGTH_SHORT).show();
                if (allPois.size() > 0) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("bootomPluginState", "HIDE");
                    params.put("from", "Strategy");
                    params.put("enableRoutePlanning", "false");
                    params.put("isOversea", allPois.get(0).isOversea());
                    params.put("mapType", "OLD");
                    params.put("rightPluginState", "HIDE");
                    List<Map<String, Object>> allPoiPara = new ArrayList<>();
                    // Counts entities from 1, in iteration order, for the item names.
                    int count = 0;
                    Iterator<GlobalPoiEntity> it = allPois.iterator();
                    while (it.hasNext()) {
                        GlobalPoiEntity en = it.next();
                        Map<String, Object> map = new HashMap<>();
                        map.put("itemId", en.getItemID());
                        map.put("marsLat", en.getMarsLat());
                        count++;
                        map.put("itemName", "哈哈哈" + count);
                        map.put("marsLon", en.getMarsLon());
                        map.put("googleLat", en.getGoogleLat());
                        map.put("googleLon", en.getGoogleLon());
                        map.put("showButtonToCenter", true);
                        // Both ids are compared because getChildView stores poiId as the item id
                        // for hotels and airports. The matching entry goes to the front and the
                        // rest keep their order. For example, ids 5, 7, 9 with businessId 7 give
                        // 7, 5, 9. If several entries match, the last one ends up first.
                        if (en.getItemID() == businessId || en.getItemID() == poiId) {
                            map.put("isMainPoi", true);
                            allPoiPara.add(0, map);
                        } else {
                            map.put("isMainPoi", false);
                            allPoiPara.add(map);
                        }
                    }
                    params.put("initialDataList", allPoiPara);
                    // JSONObject serializes the map, including the nested marker list, into the
                    // allDataJson query parameter.
                    GSH5Util.goByUrlByContext(GSStrategyLightExpandListAdapter.this.mActivity, String.format(Locale.getDefault(), "ctrip://wireless/destination/newMap?allDataJson=%s", new JSONObject(params).toString()));
                }
            }
        });
        layout.addView(nameView);
        return layout;
    }

    // Scales the photo's width to the fixed height so its aspect ratio is kept. For example,
    // 400x300 at height 600 gives 800. If either dimension is 0, a 4:3 width is used, so height
    // 600 again gives 800. A result of 0, for example when fixHeight is 0, becomes 160dp.
    public int getImgWidth(int fixHeight, int width, int height) {
        int w = 0;
        if (!(width == 0 || height == 0)) {
            w = (int) (((float) (width * fixHeight)) / ((float) height));
        } else {
            w = (int) (((double) fixHeight) / 3.0d * 4.0d);
        }
        return w == 0 ? GSDeviceHelper.getPixelFromDip(160.0f) : w;
    }

    // One group per ThreeLevelChildren entry.
    public int getGroupCount() {
        Log.i(TAG, "getGroupCount: " + this.mDataList.size());
        return this.mDataList.size();
    }

    // Only the first FourLevelTotalSection supplies children, and later sections are never shown.
    // A null or empty section list, a null first section or null subsections all give 0.
    public int getChildrenCount(int groupPosition) {
        FourLevelTotalSection threeLevelTotalSection;
        Log.i(TAG, "getChildrenCount: " + groupPosition);
        List<FourLevelTotalSection> sections = this.mDataList.get(groupPosition).sections;
        // The assignment inside the condition reads the first section only after the list checks
        // pass.
        if (sections == null || sections.size() <= 0 || (threeLevelTotalSection = this.mDataList.get(groupPosition).sections.get(0)) == null || threeLevelTotalSection.subsections == null) {
            return 0;
        }
        return threeLevelTotalSection.subsections.size();
    }

    @Override
    public ThreeLevelChildren getGroup(int groupPosition) {
        Log.w("kjones", "getGroup:groupPosition:" + groupPosition + ",totalsize:" + this.mDataList.size() + "," + this.mDataList.toString());
        return this.mDataList.get(groupPosition);
    }

    @Override
    public PocketSection getChild(int groupPosition, int childPosition) {
        Log.i(TAG, "getChild: " + groupPosition + "," + childPosition);
        List<FourLevelTotalSection> sections = this.mDataList.get(groupPosition).sections;
        if (sections == null || sections.size() <= 0) {
            return null;
        }
        return this.mDataList.get(groupPosition).sections.get(0).subsections.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        Log.i(TAG, "getGroupId: " + groupPosition);
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Log.i(TAG, "getChildId: " + groupPosition + "," + childPosition);
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    // A null group, or one with needHideGroup set, gets an empty FrameLayout placeholder instead
    // of a header.
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder gHolder;
        Log.i(TAG, "getGroupView: " + groupPosition + " , " + isExpanded);
        final ThreeLevelChildren group = getGroup(groupPosition);
        if (group == null || group.needHideGroup) {
            return new FrameLayout(this.mActivity);
        }
        View groupView = convertView;
        // A FrameLayout convert view is one of those placeholders and has no holder tag, so it is
        // reinflated instead of reused.
        if (groupView == null || (groupView instanceof FrameLayout)) {
            groupView = LayoutInflater.from(this.mActivity).inflate(R.layout.gs_strategy_detail_exlistview_group, null);
            gHolder = new GroupViewHolder();
            gHolder.titleLayout = (LinearLayout) groupView.findViewById(R.id.mTitleLayout);
            gHolder.titleView = (TextView) groupView.findViewById(R.id.mTitleView);
            gHolder.arrowView = (SVGImageView) groupView.findViewById(R.id.mImgArrow);
            gHolder.topDivider = groupView.findViewById(R.id.mTopDivider);
            groupView.setTag(gHolder);
        } else {
            gHolder = (GroupViewHolder) groupView.getTag();
        }
        if (gHolder != null) {
            // The arrow icon is set on every bind so it follows the current expanded state.
            gHolder.arrowView.setSvgSrc(isExpanded ? R.raw.gs_strategy_arrow_up : R.raw.gs_strategy_arrow_down, this.mActivity);
            gHolder.titleView.setText(group.title);
            // The first group has no divider above it.
            gHolder.topDivider.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
        }
        return groupView;
    }

    // Binds one child row. The view is recycled through its tag. The cover image and intro are
    // hidden at the start of each bind, because a recycled view may still show them from a
    // first-child row.
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;
        Log.i(TAG, "getChildView: " + groupPosition + " , " + childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(this.mActivity).inflate(R.layout.gs_strategy_light_page_child, null);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        PocketSection subsections = getChild(groupPosition, childPosition);
        ThreeLevelChildren twoLevelSection = getGroup(groupPosition);
        holder.thirdImageView.setVisibility(View.GONE);
        holder.thirdDescView.setVisibility(View.GONE);
        // The cover image and intro come from the group's first section and appear only above the
        // first child.
        if (childPosition == 0 && twoLevelSection != null && twoLevelSection.sections != null && twoLevelSection.sections.size() > 0) {
            String picUrl = twoLevelSection.sections.get(0).CoverImageUrl;
            String desc = twoLevelSection.sections.get(0).Introduce;
            if (!TextUtils.isEmpty(picUrl)) {
                holder.thirdImageView.setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayImage(holder.thirdImageView, picUrl);
                ViewGroup.LayoutParams lp = holder.thirdImageView.getLayoutParams();
                // The height is a fixed fraction of the screen width; a 1080-pixel screen gives
                // 538 pixels.
                lp.height = (int) (GSDeviceHelper.getScreenWidth() * 0.49866666666666665d);
                holder.thirdImageView.setLayoutParams(lp);
            }
            if (!TextUtils.isEmpty(desc)) {
                holder.thirdDescView.setVisibility(View.VISIBLE);
                holder.thirdDescView.setText(desc);
            }
        }
        String title = subsections.title;
        holder.titleView.setText(title);
        // An empty title hides the whole title layout, not just the text.
        holder.titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        holder.mapView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(subsections.description)) {
            holder.descView.setVisibility(View.GONE);
        } else {
            holder.descView.setVisibility(View.VISIBLE);
            // The description is wrapped in the HTML shell so the rich text view parses it as
            // markup.
            holder.descView.setText(HTML_START + subsections.description + HTML_END);
        }
        if (subsections.photos != null && subsections.photos.size() > 0) {
            holder.imagesHolder.rootScrollView.setVisibility(View.VISIBLE);
            // Asks parents not to intercept this row's touches so horizontal swipes reach the
            // strip. scrollTo resets a scroll position left by a recycled row.
            holder.imagesHolder.rootScrollView.requestDisallowInterceptTouchEvent(true);
            holder.imagesHolder.rootScrollView.scrollTo(0, 0);
            initImgList(holder.imagesHolder.imagesLayout, subsections.photos);
        } else {
            holder.imagesHolder.rootScrollView.setVisibility(View.GONE);
        }
        List<LinkPoiObj> poiList = subsections.attractions;
        // Gathers the attractions of every subsection in the group's first section, not just this
        // child's. The map opened from any chip therefore shows all places in the group.
        List<FourLevelTotalSection> threeLevelSection = this.mDataList.get(groupPosition).sections;
        ArrayList<GlobalPoiEntity> allPois = new ArrayList<>();
        if (threeLevelSection != null && threeLevelSection.size() > 0) {
            List<PocketSection> fourLevelSection = threeLevelSection.get(0).subsections;
            if (fourLevelSection != null && fourLevelSection.size() > 0) {
                for (PocketSection fls : fourLevelSection) {
                    List<LinkPoiObj> linkPois = fls.attractions;
                    if (linkPois != null && linkPois.size() > 0) {
                        for (LinkPoiObj lP : linkPois) {
                            GlobalPoiEntity globalPoiEntity = new GlobalPoiEntity();
                            int bType = lP.businessType;
                            int bId = lP.businessId;
                            String bName = lP.name;
                            if (lP.name == null) {
                                bName = "";
                            }
                            long bPoiId = lP.poiId;
                            double lat = lP.lat;
                            double lon = lP.lng;
                            double bRating = lP.rating;
                            int bCommentCount = lP.comment_count;
                            boolean bRecommend = lP.recommend;
                            String bPriceShow = lP.price_show;
                            boolean inChina = lP.inchina;
                            String bImageUrl = lP.image_url;
                            PoiType poiType = parsePoiTypeFromStrategyDetail(bType);
                            // For hotels and airports the entity id is poiId narrowed to int,
                            // which the map listener compares against.
                            if (poiType == PoiType.HOTEL || poiType == PoiType.AIRPORT) {
                                bId = (int) bPoiId;
                            }
                            allPois.add(new GlobalPoiEntity(bId, bName, parsePoiTypeFromStrategyDetail(bType), (float) bRating, bCommentCount, bRecommend ? 1 : 0, bPriceShow, bImageUrl, false, inChina, !inChina, lat, lon, lat, lon));
                        }
                    }
                }
            }
        }
        // The chips themselves come only from this child's own attractions.
        initPoiLayout(poiList, holder, subsections.poi_map, allPois);
        initExtraListView(holder, subsections.RelatedGoodsList);
        UserObj user = subsections.user;
        String name = user == null ? "" : user.name;
        // A non-empty user name, other than the literal string "null", replaces the title with a
        // quoted traveler-says form.
        if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
            holder.titleView.setText("旅行者说：“" + title + "”");
        }
        // The user layout is hidden only when there are no attractions and no usable name. When
        // attractions exist but the name is missing, the layout shows with the name view hidden.
        if ((poiList == null || poiList.size() <= 0) && (TextUtils.isEmpty(name) || "null".equals(name))) {
            holder.userHolder.userLayout.setVisibility(View.GONE);
        } else {
            holder.userHolder.userLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(name) || "null".equals(name)) {
                holder.userHolder.userNameView.setVisibility(View.GONE);
            } else {
                holder.userHolder.userNameView.setVisibility(View.VISIBLE);
                holder.userHolder.userNameView.setText(name);
            }
        }
        // A fresh related adapter is built on every bind, carrying the adapter's district and the
        // listener from the constructor.
        List<PageObj> pages = subsections.pages;
        if (pages == null || pages.size() <= 0) {
            holder.relatedLayout.setVisibility(View.GONE);
        } else {
            holder.relatedLayout.setVisibility(View.VISIBLE);
            holder.relatedListView.setAdapter(new GSStrategyLightExpandListRelatedAdapter(this.mActivity, this.districtId, pages, this.onRelatedClickedListener));
        }
        // The last child keeps the divider's space without drawing it.
        holder.bottomDivider.setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    // Every child can be selected.
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Looks up all of a child row's views once per inflation. getChildView stores it in the row's
    // tag for reuse.
    private static class ChildViewHolder {
        public View mapView;
        public TextView titleView;
        public GSRichTextView descView;
        public LinearLayout titleLayout;
        public ImagesViewHolder imagesHolder;
        public UserViewHolder userHolder;
        public FlowLayout poiFlowView;
        public LinearLayout relatedLayout;
        public GSListView relatedListView;
        public View bottomDivider;
        public GSListView extraListView;
        public ImageView thirdImageView;
        public TextView thirdDescView;

        public ChildViewHolder(View childView) {
            this.mapView = childView.findViewById(R.id.mMapView);
            this.titleView = (TextView) childView.findViewById(R.id.mChildTitleTV);
            this.descView = (GSRichTextView) childView.findViewById(R.id.mChildDescTV);
            this.titleLayout = (LinearLayout) childView.findViewById(R.id.mChildTitleLayout);
            // The nested holders search the same child view, so their ids must exist in the child
            // layout.
            this.imagesHolder = new ImagesViewHolder(childView);
            this.userHolder = new UserViewHolder(childView);
            this.poiFlowView = (FlowLayout) childView.findViewById(R.id.mChildFlowView);
            this.relatedLayout = (LinearLayout) childView.findViewById(R.id.mChildRelatedLayout);
            this.relatedListView = (GSListView) childView.findViewById(R.id.mChildRelatedListView);
            this.bottomDivider = childView.findViewById(R.id.mBottomDivider);
            this.extraListView = (GSListView) childView.findViewById(R.id.extraListView);
            this.thirdImageView = (ImageView) childView.findViewById(R.id.thirdImageView);
            this.thirdDescView = (TextView) childView.findViewById(R.id.thirdDescTV);
        }
    }

    // Filled in getGroupView right after inflation and stored in the group view's tag.
    private static class GroupViewHolder {
        public LinearLayout titleLayout;
        public TextView titleView;
        public SVGImageView arrowView;
        public View topDivider;

        private GroupViewHolder() {
        }
    }

    // The horizontal scroll view and the inner layout that initImgList refills on each bind.
    private static class ImagesViewHolder {
        public HorizontalScrollView rootScrollView;
        public LinearLayout imagesLayout;

        public ImagesViewHolder(View childView) {
            this.rootScrollView = (HorizontalScrollView) childView.findViewById(R.id.mChildImagesRootLayout);
            this.imagesLayout = (LinearLayout) childView.findViewById(R.id.mImagesLayout);
        }
    }

    // The user layout and the name view whose visibility getChildView sets from the attractions
    // and user name.
    private static class UserViewHolder {
        public LinearLayout userLayout;
        public TextView userNameView;

        public UserViewHolder(View childView) {
            this.userLayout = (LinearLayout) childView.findViewById(R.id.mChildUserLayout);
            this.userNameView = (TextView) childView.findViewById(R.id.mUserNameTV);
        }
    }
}
