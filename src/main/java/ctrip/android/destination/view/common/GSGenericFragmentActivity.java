/*
 * Hosts any fragment by class name. start puts the class name and an argument Bundle into the
 * intent. onCreate builds a bare container in code, instantiates the fragment with those arguments
 * and adds it. A BACK key-down is turned into a back press.
 */
package ctrip.android.destination.view.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * A plain host activity that shows one fragment, given by its class, with a Bundle as its
 * arguments.
 */
public class GSGenericFragmentActivity extends FragmentActivity {

    private static final String KEY_FRAGMENT_CLASS = "gs_fragment_class";
    private static final String KEY_FRAGMENT_ARGS = "gs_fragment_args";
    /**
     * A fixed id on the code-built container lets the fragment manager find it again when it
     * restores fragments after recreation.
     */
    private static final int CONTAINER_ID = 0x7f0a7e01;

    public static void start(Activity activity, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(activity, GSGenericFragmentActivity.class);
        intent.putExtra(KEY_FRAGMENT_CLASS, fragmentClass.getName());
        // A null args becomes an empty Bundle, so the hosted fragment always receives a non-null
        // argument Bundle.
        intent.putExtra(KEY_FRAGMENT_ARGS, args == null ? new Bundle() : args);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        String className = getIntent().getStringExtra(KEY_FRAGMENT_CLASS);
        // After recreation the fragment manager restores the fragment by itself, so adding another
        // would show two. A missing class name leaves the screen empty.
        if (savedInstanceState == null && className != null) {
            Fragment fragment = Fragment.instantiate(this, className, getIntent().getBundleExtra(KEY_FRAGMENT_ARGS));
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commit();
        }
    }

    /** The screens' back buttons replay a BACK key-down only, so the key-down itself goes back. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Acting on key-down means BACK works without waiting for a key-up. Returning true
            // stops the default key handling as well.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
