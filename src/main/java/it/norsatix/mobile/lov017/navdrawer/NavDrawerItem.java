package it.norsatix.mobile.lov017.navdrawer;

/**
 * A row of the navigation drawer. getType() is the row's view type in NavDrawerAdapter: 1 for a
 * menu item (NavMenuItem), 0 for a section header (NavMenuSection).
 */
public interface NavDrawerItem {

    int getId();

    String getLabel();

    int getType();

    boolean isEnabled();

    /**
     * True when selecting the row highlights it and shows its label as the action bar title.
     */
    boolean updateActionBarTitle();
}
