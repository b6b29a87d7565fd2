/*
 * Provides a base activity with a left navigation drawer whose layout, views, adapter and items
 * come from the subclass's NavDrawerActivityConfiguration. initDrawer, run from onCreate, must
 * finish before any other method runs, since they all use navConf and the drawer views. Selecting
 * an item updates the list check mark, the title and a LIFO history of item ids, then hands the id
 * to onNavItemSelected; Back pops that history. While firstDrawerUse is true, each resume opens
 * the drawer after 1 s and closes it after 3 s as a hint. That flag is read in initDrawer and
 * saved in onStop.
 */
package it.norsatix.mobile.lov017.navdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.R;

import java.util.Stack;

/**
 * Navigation Drawer
 */

public abstract class AbstractNavDrawerActivity extends AppCompatActivity {


    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private int current_page_id;

    /**
     * Back history of item ids, kept free of duplicates by selectItem.
     */
    private Stack<Integer> lifoScreenHistory = new Stack<Integer>();

    /**
     * Not persisted, so each new activity instance starts with false.
     */
    private boolean manualNavOpen = false;
    private boolean firstDrawerUse;
    private static final String PREFS_NAME = "AbstractNavDrawerPrefsFile";

    private NavDrawerActivityConfiguration navConf;

    protected abstract NavDrawerActivityConfiguration getNavDrawerConfiguration();

    protected abstract void onNavItemSelected(int id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDrawer();
    }

    protected void initDrawer() {
        navConf = getNavDrawerConfiguration();

        setContentView(navConf.getMainLayout());

        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(navConf.getDrawerLayoutId());
        mDrawerList = (ListView) findViewById(navConf.getLeftDrawerId());

        initDrawerShadow();

        final Toolbar toolbar = (Toolbar) findViewById(navConf.getToolbarId());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Both content-description resources for the toggle are app_name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.app_name,
                R.string.app_name
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                // The first close, normally the end of the automatic hint, only sets
                // manualNavOpen. A later close clears firstDrawerUse, so the hint stops once
                // onStop has saved the flag.
                if ((firstDrawerUse) && (!manualNavOpen)) {
                    manualNavOpen = true;
                } else {
                    if (firstDrawerUse) {
                        firstDrawerUse = false;
                    }
                }
            }

            /** Called when a drawer has settled in a completely open state.*/
            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.navdrawerheader, mDrawerList, false);

        // The header takes list position 0, which DrawerItemClickListener skips and offsets by
        // one.
        mDrawerList.addHeaderView(header, null, true);

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
        int width = calculateDrawerWidth();
        params.width = width;
        mDrawerList.setLayoutParams(params);

        mDrawerList.setAdapter(navConf.getBaseAdapter());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true when nothing is saved yet, so the drawer hint is shown.
        this.firstDrawerUse = settings.getBoolean("firstDrawerUse", true);
    }

    @Override
    protected void onStop() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstDrawerUse", this.firstDrawerUse);
        // apply writes asynchronously; the next initDrawer reads the value back.
        editor.apply();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(firstDrawerUse){
            // Both runnables are posted on every resume while the flag is still true.
            mDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }, 1000);
            mDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }, 3000);
        }
        // Shows the current page again without touching history; ids whose index is 0 or below are
        // not selected again.
        if (current_page_id > 0) {
            if(navConf.getNavItemIndex(current_page_id)>0) {
                selectItem(current_page_id,false);
            }
        }
    }

    protected void initDrawerShadow() {
        mDrawerLayout.setDrawerShadow(navConf.getDrawerShadow(), GravityCompat.START);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each listed id is expected in this menu; findItem returns null for an absent id.
        if(navConf.getActionMenuItemsToHideWhenDrawerOpen()!=null){
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
            for(int i : navConf.getActionMenuItemsToHideWhenDrawerOpen()){
                menu.findItem(i).setVisible(!drawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Pass the event to ActionBarDrawerToggle, if it returns
            // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) // menu key toggles the drawer
        {
            if(mDrawerLayout.isDrawerOpen(mDrawerList))
                mDrawerLayout.closeDrawer(mDrawerList);
            else
                mDrawerLayout.openDrawer(mDrawerList);

         return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    protected DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stores the title; the action bar shows it when selectItem or onDrawerClosed applies
        // mTitle.
        mTitle = title;
    }


    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            // Back with the drawer closed and an empty history ends the activity; otherwise the
            // popped page is shown without being recorded again.
            if (lifoScreenHistory.size()<1) {
                this.finish();
            } else {
                int id = lifoScreenHistory.pop();
                selectItem(id,false);
            }
        }
    }

    public int calculateDrawerWidth()
    {
        TypedValue tv = new TypedValue();
        // Fallback in pixels when the theme has no actionBarSize. Example: a 1080 px wide display
        // with a 168 px action bar gives a 912 px drawer.
        int actionBarHeight = 128;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

        Display display =getWindowManager().getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return point.x - actionBarHeight;
    }

    protected int getDrawerIcon() {
        return R.drawable.ic_navigation_drawer;
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position > 0) {
                NavDrawerItem item = navConf.getNavItems().get(position - 1);
                selectItem(item.getId(),true);
            }
        }
    }

    public void selectItem(int id,boolean saveBackHistory) {
        if (saveBackHistory) {
            // Example: with [HOME] on the stack and page 5 showing, selecting 7 gives [HOME, 5].
            // Selecting 5 from 7 then pushes 7 and removes 5, leaving [HOME, 7], so Back returns
            // to 7.
            if (lifoScreenHistory.size()==0) {
                lifoScreenHistory.push(Constants.NAV_HOME);
            }
            // The current page is moved to the top rather than duplicated, and pages whose index
            // is 0 or below are never recorded.
            if (lifoScreenHistory.contains(current_page_id)) {
                lifoScreenHistory.removeElement(current_page_id);
            }
            if (current_page_id > 0) {
                if(navConf.getNavItemIndex(current_page_id)>0) {
                    lifoScreenHistory.push(current_page_id);
                }
            }
            if (lifoScreenHistory.contains(id)) {
                lifoScreenHistory.removeElement(id);
            }
        }
        NavDrawerItem selectedItem = navConf.getNavItem(id);
        // Items that update the title are cast to NavMenuItem, so those entries must be of that
        // type.
        if (selectedItem.updateActionBarTitle()) {
            setNavDrawerItemNormal();
            ((NavMenuItem) selectedItem).setSelected(true);
            mDrawerList.setItemChecked(navConf.getNavItemIndex(id), true);
            // Highlight the selected item, update the title, and close the drawer
            setTitle(selectedItem.getLabel());
            // When the drawer is open, the title change happens in onDrawerClosed; otherwise it is
            // applied here.
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                getSupportActionBar().setTitle(mTitle);
            }
        }
        // refresh the drawer items
        navConf.getBaseAdapter().notifyDataSetChanged();
        // Updated only after the history code has used the previous value.
        current_page_id = id;
        onNavItemSelected(selectedItem.getId());
    }

    public void setNavDrawerItemNormal() {
        for(NavDrawerItem i : navConf.getNavItems()) {
            // Only type 1 entries are assumed to be NavMenuItem instances.
            if ((i.getType() == 1)) {
                ((NavMenuItem) i).setSelected(false);
            }
        }

    }




}
