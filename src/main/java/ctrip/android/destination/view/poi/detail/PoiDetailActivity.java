/*
 * Shows one point of interest from intent extras. go packs the id, name, kind and a source string.
 * onCreate builds a padded white vertical layout in code, with the name in large text and the
 * kind's label below it, and uses the name as the window title.
 */
package ctrip.android.destination.view.poi.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctrip.android.destination.view.poi.PoiType;

/**
 * The screen of one point of interest: its name and kind.
 */
public class PoiDetailActivity extends Activity {

    private static final String KEY_ID = "poiId";
    private static final String KEY_NAME = "poiName";
    private static final String KEY_TYPE = "poiType";
    private static final String KEY_SOURCE = "source";

    /**
     * The PoiType is passed as a Serializable extra and read back the same way in onCreate.
     */
    public static void go(Activity activity, int id, String name, PoiType type, String source) {
        Intent intent = new Intent(activity, PoiDetailActivity.class);
        intent.putExtra(KEY_ID, id);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_SOURCE, source);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra yields null, which the label step below handles.
        PoiType type = (PoiType) intent.getSerializableExtra(KEY_TYPE);
        // 16 dp converted to pixels; at density 2.0 the padding is 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);
        TextView nameView = new TextView(this);
        // setTextSize takes scaled pixels, so this size follows the user's font setting.
        nameView.setTextSize(20);
        nameView.setTextColor(Color.parseColor("#333333"));
        nameView.setText(intent.getStringExtra(KEY_NAME));
        layout.addView(nameView);
        TextView typeView = new TextView(this);
        typeView.setTextSize(14);
        typeView.setTextColor(Color.parseColor("#666666"));
        // Without a kind the second line is left empty instead of failing.
        typeView.setText(type == null ? "" : type.getLabel());
        layout.addView(typeView);
        setContentView(layout);
        setTitle(intent.getStringExtra(KEY_NAME));
    }
}
