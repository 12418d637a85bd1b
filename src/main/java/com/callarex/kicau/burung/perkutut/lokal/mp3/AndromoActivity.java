package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content view, puts the layout's toolbar in place as the
 * action bar and offers up navigation only when a parent screen can be reached. Subclasses say
 * through the hooks below what kind of screen they are.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows the detail of an item rather than a list. */
    protected abstract boolean isDetailActivity();

    /** Whether the layout has a toolbar (R.id.toolbar) to use as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** The kind of screen, as analytics would name it. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, as analytics would name it. */
    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /** Whether up navigation leads anywhere. */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that can be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar's colours are known. swatchColor is -1 when no swatch colour was
     * found; toolbarColor is the colour drawn on the toolbar.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The subclass's onCreate has built its views by now. The screen has no header image to take
     * a swatch from, so the swatch is -1 and the toolbar colour is the toolbar theme's primary
     * colour (-1 when there is no toolbar theme).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int toolbarColor = -1;
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
            }
            onToolbarSwatchReady(-1, toolbarColor);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Called when a deferred ad may be loaded; subclasses attach their banner. */
    public void onDelayedAdLoad() {
    }

    /** Shows the string as the action bar's title, or as the window's title without one. */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its own items. addCommonItems
     * asks for the app's shared items; this app has none, so the menu shows as inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether any of a screen's parent classes exists in the app. */
    static class ParentChecker {

        /**
         * True when one of the activity's getParentClassNamesArray() names a class that loads. A
         * name starting with '.' is taken in the app's package, as in the manifest. style names
         * the look the parent would open in; the app has one look, so it does not change the
         * answer.
         */
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            for (String className : classNames) {
                if (className == null || className.length() == 0) {
                    continue;
                }
                String fullName = className.startsWith(".") ? activity.getPackageName() + className : className;
                try {
                    Class.forName(fullName);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next one.
                }
            }
            return false;
        }
    }
}
