// Stand-in for the platform's SVG icon view: renders a raw SVG with androidsvg.
package ctrip.android.basebusiness.ui.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class SVGImageView extends ImageView {

    public SVGImageView(Context context) {
        super(context);
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the SVG in res/raw/rawId. */
    public void setSvgSrc(int rawId, Context context) {
        try {
            SVG svg = SVG.getFromResource(context, rawId);
            // A PictureDrawable draws only on a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(new PictureDrawable(svg.renderToPicture()));
        } catch (SVGParseException e) {
            Log.w("SVGImageView", "bad svg " + rawId, e);
        }
    }
}
