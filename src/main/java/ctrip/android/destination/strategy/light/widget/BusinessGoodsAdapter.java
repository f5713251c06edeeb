/*
 * Binds a list of BusinessGoods entries to one of five card layouts for a list view.
 * getItemViewType maps each entry's GoodsType and FrontShowType to a layout code from 0 to 4.
 * getView switches on that same code to inflate the matching layout, wrap it in a holder of
 * looked-up child views, and fill it from the entry. Every card, whatever its layout, gets the
 * same click behaviour: it logs a trace event built from the entry plus the districtId and
 * twoLevelId given at construction, then opens the entry's Url through GSH5Util when that Url is
 * not empty. setRecReasonText and setPriceText style the hotel reason line and the price line with
 * text spans.
 */
package ctrip.android.destination.strategy.light.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.BusinessGoods;
import ctrip.android.destination.view.gshome.mvp.subviews.RoundImageView;
import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.android.destination.view.support.imageload.ImageLoaderHelper;
import ctrip.android.destination.view.util.TraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * InflateParams is suppressed because getView inflates every layout with a null parent.
 */
@SuppressLint("InflateParams")
class BusinessGoodsAdapter extends BaseAdapter {

    /**
     * District identifier that every click trace carries under the key "districtid"; it is fixed
     * at construction.
     */
    private int districtId;
    /**
     * Second-level identifier that every click trace carries under the key "twoLevelId"; it is
     * fixed at construction.
     */
    private int twoLevelId;
    /**
     * Backs getCount, getGoods and getItemViewType. The constructor replaces this empty default
     * with the caller's list reference, so a null list makes getCount throw.
     */
    private List<BusinessGoods> goodsList = new ArrayList<>();

    /**
     * Serves both as the inflater context and as the context handed to GSH5Util when a card is
     * clicked.
     */
    private Activity activity;

    @Override
    public Object getItem(int position) {
        // Returns the BusinessGoods entry itself, so callers must cast the Object back.
        return getGoods(position);
    }

    /**
     * Nothing is null-checked; the list and the activity are stored exactly as given.
     */
    BusinessGoodsAdapter(List<BusinessGoods> goodsList, Activity activity, int districtId, int twoLevelId) {
        this.goodsList = goodsList;
        this.activity = activity;
        this.districtId = districtId;
        this.twoLevelId = twoLevelId;
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size - 1, as List.get does.
     */
    public BusinessGoods getGoods(int position) {
        return goodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot rather than the entry when
        // the list changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BusinessGoods goods = getGoods(position);
        // Each call inflates a new view and ignores convertView, so nothing from an earlier
        // binding carries over and every visibility set below starts from the layout's defaults.
        View view;
        // This must switch on the same code that getItemViewType reports, so the inflated layout
        // matches the row's declared type. Code 0, and any unlisted value, falls to the title
        // layout.
        switch (getItemViewType(position)) {
            // 特价酒店
            case 1:
                // Type 1 is a GoodsType 1 entry whose FrontShowType is 0, drawn as the large hotel
                // card.
                view = LayoutInflater.from(activity).inflate(R.layout.gs_strategy_light_page_child_extra_item_hotel_big, null);
                HotelViewHolder hotelViewHolder = new HotelViewHolder(view);
                {
                    hotelViewHolder.extraTitleView.setText(goods.Name);
                    hotelViewHolder.extraScoreView.setText(goods.ScoreDesc);
                    hotelViewHolder.extraCommentView.setText(goods.CommentCountDesc);
                    // The reason line appears only when RecReason is non-empty, and its fixed
                    // prefix is coloured by setRecReasonText.
                    setRecReasonText(hotelViewHolder.extraDescriptionView, goods.RecReason);

                    // On this card the collect icon and the price are always hidden, and the
                    // image, score and comment count are always shown, whatever the layout file
                    // sets.
                    hotelViewHolder.extraCollectIcon.setVisibility(View.GONE);
                    hotelViewHolder.extraPriceView.setVisibility(View.GONE);

                    hotelViewHolder.extraImage.setVisibility(View.VISIBLE);
                    hotelViewHolder.extraScoreView.setVisibility(View.VISIBLE);
                    hotelViewHolder.extraCommentView.setVisibility(View.VISIBLE);

                    // 酒店大图
                    ImageLoaderHelper.displayImage(hotelViewHolder.extraImage, GSStrategyLightExpandListAdapter.getImageUrlForImageLoader(goods.CoverImageUrl));

                    // The click handler captures the final goods reference, so its fields are read
                    // when the click happens, not when the row is bound.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The trace map is rebuilt on each click. It carries the adapter's two
                            // ids, the entry's GoodsId, GoodsType and FrontShowType, and the fixed
                            // action keys, all under trace code "100088".
                            Map<String, Object> map = new HashMap<>();
                            map.put("districtid", districtId);
                            map.put("commodityID", goods.GoodsId);
                            map.put("twoLevelId", twoLevelId);
                            map.put("actiontype", "click");
                            map.put("actioncode", "c_commodity_card");
                            map.put("GoodsType", goods.GoodsType);
                            map.put("FrontShowType", goods.FrontShowType);

                            TraceUtil.TraceLog("100088", map);

                            // With a null or empty Url only the trace is logged and no page opens.
                            // Any exception thrown while opening the Url is printed and swallowed,
                            // so the click never propagates it.
                            if (!TextUtils.isEmpty(goods.Url)) {
                                try {
                                    // This card passes null as the third argument, while every
                                    // other card type passes an empty string.
                                    GSH5Util.goByUrl(activity, goods.Url, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            // 门票、代金券、行程
            case 2:
                // Type 2 covers GoodsType 5 and 6 always, and 7, 10, 11, 12 and 13 only when
                // FrontShowType is 0. They share one layout, and only the description differs.
                view = LayoutInflater.from(activity).inflate(R.layout.gs_strategy_light_page_child_extra_item_normal_big, null);
                NormalViewHolder normalViewHolder = new NormalViewHolder(view);
                {
                    normalViewHolder.titleView.setText(goods.Name);
                    normalViewHolder.scoreView.setText(goods.ScoreDesc);
                    // The travel-type label starts hidden for every entry and is shown again below
                    // only for the trip types.
                    normalViewHolder.travelTypeView.setVisibility(View.GONE);

                    // The description depends on GoodsType. Type 5 joins DistrictName and
                    // SightLevelDesc with a space, and by Java string concatenation a null part
                    // appears as "null". Type 6 uses GoodsSaleDesc, the trip types use
                    // TravelPersonCountDesc, and any other type clears the text.
                    if (goods.GoodsType == 5) {
                        // 门票
                        normalViewHolder.descriptionView.setText(goods.DistrictName + " " + goods.SightLevelDesc);
                    } else if (goods.GoodsType == 6) {
                        // 代金券
                        normalViewHolder.descriptionView.setText(goods.GoodsSaleDesc);
                    } else if (goods.GoodsType == 7
                            || goods.GoodsType == 10
                            || goods.GoodsType == 11
                            || goods.GoodsType == 12
                            || goods.GoodsType == 13) {
                        // 行程
                        normalViewHolder.descriptionView.setText(goods.TravelPersonCountDesc);
                        // The label is re-shown here because it was hidden above, and the inner
                        // switch then picks its text from GoodsType.
                        normalViewHolder.travelTypeView.setVisibility(View.VISIBLE);
                        switch (goods.GoodsType) {
                            // 团队游
                            case 7:
                                normalViewHolder.travelTypeView.setText("团队游");
                                break;
                            // 自由行
                            case 10:
                                normalViewHolder.travelTypeView.setText("自由行");
                                break;
                            // 一日游
                            case 11:
                                normalViewHolder.travelTypeView.setText("一日游");
                                break;
                            // 自驾游
                            case 12:
                                normalViewHolder.travelTypeView.setText("自驾游");
                                break;
                            // 邮轮
                            case 13:
                                normalViewHolder.travelTypeView.setText("邮轮");
                                break;
                            default:
                                normalViewHolder.travelTypeView.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        normalViewHolder.descriptionView.setText("");
                    }

                    // Unlike the hotel card, this card sets the prefix and reason as plain
                    // unstyled text. The view is hidden when RecReason is null or empty.
                    if (!TextUtils.isEmpty(goods.RecReason)) {
                        normalViewHolder.recommendReasonView.setVisibility(View.VISIBLE);
                        normalViewHolder.recommendReasonView.setText("推荐理由：" + goods.RecReason);
                    } else {
                        normalViewHolder.recommendReasonView.setVisibility(View.GONE);
                    }

                    // Each image card passes CoverImageUrl through
                    // GSStrategyLightExpandListAdapter.getImageUrlForImageLoader before handing it
                    // to ImageLoaderHelper.
                    ImageLoaderHelper.displayImage(normalViewHolder.imageView, GSStrategyLightExpandListAdapter.getImageUrlForImageLoader(goods.CoverImageUrl));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("districtid", districtId);
                            map.put("commodityID", goods.GoodsId);
                            map.put("twoLevelId", twoLevelId);
                            map.put("actiontype", "click");
                            map.put("actioncode", "c_commodity_card");
                            map.put("GoodsType", goods.GoodsType);
                            map.put("FrontShowType", goods.FrontShowType);

                            TraceUtil.TraceLog("100088", map);

                            if (!TextUtils.isEmpty(goods.Url)) {
                                try {
                                    GSH5Util.goByUrl(activity, goods.Url, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            // 美食林
            case 3:
                // Type 3 is GoodsType 14, whatever its FrontShowType.
                view = LayoutInflater.from(activity).inflate(R.layout.gs_strategy_light_page_child_extra_item_mei_shi_lin, null);
                MeiShiViewHolder meiShiViewHolder = new MeiShiViewHolder(view);
                {
                    // These four labels are set without emptiness checks, so their views stay
                    // visible even when a field is empty or null; TextView shows null as empty
                    // text.
                    meiShiViewHolder.titleView.setText(goods.Name);
                    meiShiViewHolder.levelView.setText(goods.MslLabel);
                    meiShiViewHolder.tagView.setText(goods.FoodLabel);
                    meiShiViewHolder.locationView.setText(goods.LandmarkName);

                    if (!TextUtils.isEmpty(goods.RecReason)) {
                        meiShiViewHolder.recommendReasonView.setVisibility(View.VISIBLE);
                        meiShiViewHolder.recommendReasonView.setText("推荐理由：" + goods.RecReason);
                    } else {
                        meiShiViewHolder.recommendReasonView.setVisibility(View.GONE);
                    }

                    ImageLoaderHelper.displayImage(meiShiViewHolder.imageView, GSStrategyLightExpandListAdapter.getImageUrlForImageLoader(goods.CoverImageUrl));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("districtid", districtId);
                            map.put("commodityID", goods.GoodsId);
                            map.put("twoLevelId", twoLevelId);
                            map.put("actiontype", "click");
                            map.put("actioncode", "c_commodity_card");
                            map.put("GoodsType", goods.GoodsType);
                            map.put("FrontShowType", goods.FrontShowType);

                            TraceUtil.TraceLog("100088", map);

                            if (!TextUtils.isEmpty(goods.Url)) {
                                try {
                                    GSH5Util.goByUrl(activity, goods.Url, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            // 景酒
            case 4:
                // Type 4 is GoodsType 15, whatever its FrontShowType.
                view = LayoutInflater.from(activity).inflate(R.layout.gs_strategy_light_page_child_extra_item_jing_jiu, null);
                PriceViewHolder priceViewHolder = new PriceViewHolder(view);
                {
                    priceViewHolder.titleView.setText(goods.Name);
                    priceViewHolder.scoreView.setText(goods.ScoreDesc);
                    // The score line is hidden when ScoreDesc is null or empty.
                    priceViewHolder.scoreView.setVisibility(TextUtils.isEmpty(goods.ScoreDesc) ? View.GONE : View.VISIBLE);
                    // setPriceText styles PriceDesc and also hides the price line when it is
                    // empty.
                    setPriceText(priceViewHolder.priceView, goods.PriceDesc);

                    ImageLoaderHelper.displayImage(priceViewHolder.imageView, GSStrategyLightExpandListAdapter.getImageUrlForImageLoader(goods.CoverImageUrl));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("districtid", districtId);
                            map.put("commodityID", goods.GoodsId);
                            map.put("twoLevelId", twoLevelId);
                            map.put("actiontype", "click");
                            map.put("actioncode", "c_commodity_card");
                            map.put("GoodsType", goods.GoodsType);
                            map.put("FrontShowType", goods.FrontShowType);

                            TraceUtil.TraceLog("100088", map);

                            if (!TextUtils.isEmpty(goods.Url)) {
                                try {
                                    GSH5Util.goByUrl(activity, goods.Url, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            // Type 0 is the compact title row with an icon. It covers every entry that matched no
            // other case, including GoodsType 1 or a trip type whose FrontShowType is not 0, and
            // also GoodsType 2, 3, 4, 8 and 9.
            default: {
                view = LayoutInflater.from(activity).inflate(R.layout.gs_strategy_light_page_child_extra_item_type_title, null);
                TitleViewHolder titleViewHolder = new TitleViewHolder(view);
                {
                    titleViewHolder.titleView.setText(goods.Name);

                    // The icon and the type label are picked by GoodsType. Types 2, 3 and 4 show a
                    // text label, types 1 and 7 hide the label with GONE, and types 8 and 9 use
                    // INVISIBLE, which keeps the label's space. Any other type sets nothing, so
                    // the icon and label keep their inflated state.
                    switch (goods.GoodsType) {
                        case 1:
                            // 酒店
                            titleViewHolder.typeView.setVisibility(View.GONE);
                            // Case 1 leaves the image's visibility as the freshly inflated layout
                            // sets it.
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_hotel);
                            break;
                        case 2:
                            // 机票
                            titleViewHolder.typeView.setVisibility(View.VISIBLE);

                            titleViewHolder.imageView.setVisibility(View.VISIBLE);
                            titleViewHolder.typeView.setText("机票");
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_flight);
                            break;
                        case 3:
                            // 火车票
                            titleViewHolder.typeView.setVisibility(View.VISIBLE);

                            titleViewHolder.imageView.setVisibility(View.VISIBLE);
                            titleViewHolder.typeView.setText("火车票");
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_train);
                            break;
                        case 4:
                            // 汽车票
                            titleViewHolder.typeView.setVisibility(View.VISIBLE);

                            titleViewHolder.imageView.setVisibility(View.VISIBLE);
                            titleViewHolder.typeView.setText("汽车票");
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_bus);
                            break;
                        case 7:
                            // 跟团
                            titleViewHolder.imageView.setVisibility(View.VISIBLE);

                            titleViewHolder.typeView.setVisibility(View.GONE);
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_travel);
                            break;
                        case 8:
                            titleViewHolder.typeView.setVisibility(View.INVISIBLE);
                            titleViewHolder.imageView.setVisibility(View.VISIBLE);
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_bus);
                            break;
                        case 9:
                            titleViewHolder.typeView.setVisibility(View.INVISIBLE);
                            titleViewHolder.imageView.setVisibility(View.VISIBLE);
                            titleViewHolder.imageView.setImageResource(R.drawable.gs_strategy_light_extra_bus);
                            break;
                        default:
                            break;
                    }

                    // Same trace and navigation as the other cards, with an empty string as the
                    // third argument.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("districtid", districtId);
                            map.put("commodityID", goods.GoodsId);
                            map.put("twoLevelId", twoLevelId);
                            map.put("actiontype", "click");
                            map.put("actioncode", "c_commodity_card");
                            map.put("GoodsType", goods.GoodsType);
                            map.put("FrontShowType", goods.FrontShowType);

                            TraceUtil.TraceLog("100088", map);

                            if (!TextUtils.isEmpty(goods.Url)) {
                                try {
                                    GSH5Util.goByUrl(activity, goods.Url, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            }
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires each getItemViewType result to lie in 0 to getViewTypeCount() - 1. The
        // codes used are 0 to 4, so this count must grow whenever a new code is added.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        final BusinessGoods goods = goodsList.get(position);
        // Starts at 0, the title row, which any entry not matched below keeps.
        int type = 0;
        switch (goods.GoodsType) {
            case 1:
                // A GoodsType 1 entry becomes the hotel card only with FrontShowType 0. For
                // example, FrontShowType 0 gives 1, and FrontShowType 1 stays 0.
                if (goods.FrontShowType == 0) {
                    // 特价酒店
                    type = 1;
                }
                break;
            case 5:
            case 6:
                // 门票
                // 代金券
                type = 2;
                break;
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
                // The trip types follow the same rule. For example, GoodsType 11 with
                // FrontShowType 0 gives 2, and with FrontShowType 2 it stays 0 and renders as a
                // title row.
                if (goods.FrontShowType == 0) {
                    // 游玩
                    type = 2;
                }
                break;
            case 14:
                // 美食林
                type = 3;
                break;
            case 15:
                // GoodsType 15 selects the price card.
                type = 4;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * A null view is ignored. Empty text hides the view but leaves its earlier text in place;
     * non-empty text shows it.
     */
    private static void setRecReasonText(TextView view, String text) {
        if (view != null) {
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(text)) {
                String recommend = "推荐理由：" + text;
                SpannableStringBuilder builder = new SpannableStringBuilder(recommend);
                int start = 0;
                // The span runs from index 0 up to index 5, exactly the five characters of the
                // "推荐理由：" prefix, so the reason itself keeps the default colour. For example,
                // reason "abc" gives an 8-character string with characters 0 to 4 coloured.
                int end = 5;
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#ffdce0"));
                builder.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(builder);
            }
        }
    }

    /**
     * A null view is ignored, and empty text only hides the view. Otherwise the text is shown with
     * the first "￥" and the first "起" restyled and the rest left as it is.
     */
    private static void setPriceText(TextView view, String text) {
        if (view != null) {
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(text)) {

                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                // 设置￥符号属性
                int rmbIndex = text.indexOf("￥");
                if (rmbIndex != -1) {
                    // With the second argument true, the size is 12 dp rather than pixels. Each
                    // span covers one character. For example, in "￥199起" the symbol spans 0 to 1
                    // and "起" spans 4 to 5.
                    AbsoluteSizeSpan rmbSizeSpan = new AbsoluteSizeSpan(12, true);
                    builder.setSpan(rmbSizeSpan, rmbIndex, rmbIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new StyleSpan(Typeface.NORMAL), rmbIndex, rmbIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // 设置“起”属性
                int startIndex = text.indexOf("起");
                if (startIndex != -1) {
                    // "起" gets a smaller 10 dp size and its own foreground colour, separate from
                    // the number.
                    AbsoluteSizeSpan startSizeSpan = new AbsoluteSizeSpan(10, true);
                    builder.setSpan(startSizeSpan, startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new StyleSpan(Typeface.NORMAL), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                view.setText(builder);
            }
        }
    }

    /**
     * Holder for the type 4 price card. findViewById returns null for an id the layout lacks, and
     * each cast assumes the id names a view of the stated class.
     */
    private static class PriceViewHolder {

        TextView titleView;
        public RoundImageView imageView;
        TextView scoreView;
        TextView priceView;

        PriceViewHolder(View v) {
            imageView = (RoundImageView) v.findViewById(R.id.image);
            titleView = (TextView) v.findViewById(R.id.textTitle);
            scoreView = (TextView) v.findViewById(R.id.textScore);
            priceView = (TextView) v.findViewById(R.id.textPrice);
        }
    }

    /**
     * Holder for the type 0 title row, built once per inflated row.
     */
    private static class TitleViewHolder {

        public ImageView imageView;
        public TextView typeView;
        TextView titleView;
        TextView scoreView;

        TitleViewHolder(View v) {
            imageView = (ImageView) v.findViewById(R.id.image);
            titleView = (TextView) v.findViewById(R.id.textTitle);
            typeView = (TextView) v.findViewById(R.id.type);
            scoreView = (TextView) v.findViewById(R.id.textScore);
        }
    }

    /**
     * Holder for the type 3 card, whose labels getView fills straight from the entry.
     */
    private static class MeiShiViewHolder {
        public RoundImageView imageView;
        TextView titleView;
        TextView recommendReasonView;
        TextView levelView;
        TextView tagView;
        TextView locationView;

        MeiShiViewHolder(View v) {
            imageView = (RoundImageView) v.findViewById(R.id.image);
            titleView = (TextView) v.findViewById(R.id.textTitle);
            recommendReasonView = (TextView) v.findViewById(R.id.textRecommendReason);
            levelView = (TextView) v.findViewById(R.id.textMeiShiLevel);
            tagView = (TextView) v.findViewById(R.id.textMeiShiTag);
            locationView = (TextView) v.findViewById(R.id.textMeiShiLocation);
        }
    }

    /**
     * Holder for the shared type 2 layout used by tickets, vouchers and trips.
     */
    private static class NormalViewHolder {
        public RoundImageView imageView;
        TextView titleView;
        TextView descriptionView;
        TextView travelTypeView;
        TextView scoreView;
        TextView priceView;
        TextView recommendReasonView;

        NormalViewHolder(View v) {
            imageView = (RoundImageView) v.findViewById(R.id.image);
            titleView = (TextView) v.findViewById(R.id.textTitle);
            descriptionView = (TextView) v.findViewById(R.id.textDescription);
            travelTypeView = (TextView) v.findViewById(R.id.travelTypeTextView);
            scoreView = (TextView) v.findViewById(R.id.textScore);
            priceView = (TextView) v.findViewById(R.id.textPrice);
            recommendReasonView = (TextView) v.findViewById(R.id.textRecommendReason);
        }
    }

    /**
     * 特价酒店
     */
    private static class HotelViewHolder {

        public FrameLayout extraLayout;
        public RoundImageView extraImage;
        public ImageView extraCollectIcon;
        public TextView extraTitleView;
        public TextView extraScoreView;
        public TextView extraCommentView;
        public TextView extraPriceView;
        public TextView extraDescriptionView;

        /**
         * Each id must exist in the large hotel layout, or the matching field is null and getView
         * throws when it sets that field.
         */
        HotelViewHolder(View v) {
            extraLayout = (FrameLayout) v.findViewById(R.id.extraLayout);
            extraImage = (RoundImageView) v.findViewById(R.id.extraImage);
            extraCollectIcon = (ImageView) v.findViewById(R.id.extraCollectIV);
            extraTitleView = (TextView) v.findViewById(R.id.extraTitleTV);
            extraScoreView = (TextView) v.findViewById(R.id.extraScoreTV);
            extraCommentView = (TextView) v.findViewById(R.id.extraCommentTV);
            extraPriceView = (TextView) v.findViewById(R.id.extraPriceTV);
            extraDescriptionView = (TextView) v.findViewById(R.id.extraDescriptionTV);

        }
    }

}
