package com.pritafen.arabicmusic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of the nine player screens. It sets the screen's content through the setContentView() hook,
 * installs the toolbar and offers the screens of R.array.activity_000_classes in a navigation
 * drawer. After the screen's own onCreate it hands on the toolbar colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.appContext = getApplicationContext();
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        // Top-level screens reach each other through the drawer; detail screens have none.
        if (!isDetailActivity() && isParentReachable()) setUpNavigationDrawer();

        Log.d(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) drawerToggle.syncState();

        // The screen's own onCreate has run, so its views exist now.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    private void setUpNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.navigation_list);
        if (drawerLayout == null || list == null) return;

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        PackageManager pm = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                titles[i] = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(Arrays.asList(classNames).indexOf(getClass().getName()), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                if (!classNames[position].equals(AndromoActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
                }
            }
        });

        if (getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called after onCreate with the toolbar colour (-1 = none) and the text colour (-1 = theme's). */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** Called after onCreate; screens load their banner here. */
    public void onDelayedAdLoad() {
    }

    /** Common options-menu items; there are none besides the drawer toggle. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /** Tells whether a screen's parent screens are reachable in the given navigation style. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity) || !"material".equals(navigationStyle)) return false;
            return Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }
}
