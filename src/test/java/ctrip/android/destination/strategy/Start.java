/*
 * Runs one bus job under Robolectric from the command line. The system properties job, bundle and
 * ids build the call's arguments, and Bus.callData runs the job against the host activity. If a
 * screen opened, its texts are printed and its decor view is drawn to a PNG; otherwise the
 * returned value is printed.
 */
package ctrip.android.destination.strategy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import ctrip.android.bus.Bus;
import ctrip.android.destination.business.districtEx.model.BaseInt10Model;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;

/**
 * The start example: does the host app's part and calls one bus job.
 * mvn -B test -Dtest=Start -Djob=destinationstrategy/GSStrategyMainFragment -Dbundle="districtId=1;districtName=北京" -Dids=1,2
 * Prints what the opened screen shows (or the job's value) and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void start() throws Exception {
        String job = System.getProperty("job", "destinationstrategy/GSStrategyMainFragment");
        Bundle bundle = new Bundle();
        // Entries are split on ';' and each on its first '=' only, so a value may itself contain
        // '='. A piece without '=' is skipped, the empty default included. For example
        // "districtId=1;districtName=北京" gives the int 1 and a string.
        for (String pair : System.getProperty("bundle", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            // keywords becomes a string list split on commas.
            if (kv[0].equals("keywords")) {
                bundle.putStringArrayList(kv[0], new ArrayList<>(Arrays.asList(kv[1].split(","))));
            } else if (kv[0].equals("districtIdsList")) {
                // Each comma-separated id is trimmed and parsed into a BaseInt10Model; a piece
                // that is not a number throws NumberFormatException.
                ArrayList<BaseInt10Model> ids = new ArrayList<>();
                for (String id : kv[1].split(",")) {
                    BaseInt10Model model = new BaseInt10Model();
                    model.value = Integer.parseInt(id.trim());
                    ids.add(model);
                }
                bundle.putSerializable(kv[0], ids);
            } else if (kv[1].matches("-?\\d+")) {
                bundle.putInt(kv[0], Integer.parseInt(kv[1]));
            } else {
                bundle.putString(kv[0], kv[1]);
            }
        }
        JSONArray ids = new JSONArray();
        // Blank pieces are skipped, so the empty default gives an empty JSONArray.
        for (String id : System.getProperty("ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.put(Integer.parseInt(id.trim()));
            }
        }
        Object result = Bus.callData(host.host, job, bundle, ids);
        GSGenericFragmentActivity screen = host.opened(host.host);
        // A null screen is taken to mean that the job opened nothing, so only its returned value
        // is printed.
        if (screen == null) {
            System.out.println("job " + job + " returned: " + result);
            return;
        }
        final long until = System.currentTimeMillis() + 3000;
        // Waits three seconds of wall-clock time through host.waitFor, giving the screen's loads
        // time to finish before its texts are read.
        host.waitFor(() -> System.currentTimeMillis() > until);
        View root = screen.getWindow().getDecorView();
        System.out.println("job " + job + " shows:");
        for (String text : HostRule.texts(root)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size from the w360dp-h640dp qualifiers;
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the file.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
