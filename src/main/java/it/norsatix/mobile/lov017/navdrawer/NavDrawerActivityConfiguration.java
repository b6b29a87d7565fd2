package it.norsatix.mobile.lov017.navdrawer;

import java.util.List;

/**
 * Layout ids and adapter of the navigation drawer, handed by the activity to
 * AbstractNavDrawerActivity. The drawer rows are the live list of the adapter, so rows removed
 * with hideView or put back with showView are seen here too.
 */
public class NavDrawerActivityConfiguration {

    private int mainLayout;
    private int drawerLayoutId;
    private int leftDrawerId;
    private int drawerShadow;
    private int toolbarId;
    private int drawerOpenDesc;
    private int drawerCloseDesc;
    private NavDrawerAdapter baseAdapter;

    public int getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(int mainLayout) {
        this.mainLayout = mainLayout;
    }

    public int getDrawerLayoutId() {
        return drawerLayoutId;
    }

    public void setDrawerLayoutId(int drawerLayoutId) {
        this.drawerLayoutId = drawerLayoutId;
    }

    public int getLeftDrawerId() {
        return leftDrawerId;
    }

    public void setLeftDrawerId(int leftDrawerId) {
        this.leftDrawerId = leftDrawerId;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }

    public void setDrawerShadow(int drawerShadow) {
        this.drawerShadow = drawerShadow;
    }

    public int getToolbarId() {
        return toolbarId;
    }

    public void setToolbarId(int toolbarId) {
        this.toolbarId = toolbarId;
    }

    public void setDrawerOpenDesc(int drawerOpenDesc) {
        this.drawerOpenDesc = drawerOpenDesc;
    }

    public void setDrawerCloseDesc(int drawerCloseDesc) {
        this.drawerCloseDesc = drawerCloseDesc;
    }

    public NavDrawerAdapter getBaseAdapter() {
        return baseAdapter;
    }

    public void setBaseAdapter(NavDrawerAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    /**
     * No action bar item is hidden while the drawer is open.
     */
    public int[] getActionMenuItemsToHideWhenDrawerOpen() {
        return null;
    }

    /**
     * The rows the adapter shows now, in their order; index 0 is the first row under the header.
     */
    public List<NavDrawerItem> getNavItems() {
        return baseAdapter.getListMenuItem();
    }

    /**
     * @return the row with this id, or null when no shown row has it
     */
    public NavDrawerItem getNavItem(int id) {
        for (NavDrawerItem item : getNavItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return the drawer list position of the row with this id (the header is position 0, so the
     * first row is 1), or -1 when no shown row has it
     */
    public int getNavItemIndex(int id) {
        List<NavDrawerItem> navItems = getNavItems();
        for (int i = 0; i < navItems.size(); i++) {
            if (navItems.get(i).getId() == id) {
                return i + 1;
            }
        }
        return -1;
    }
}
