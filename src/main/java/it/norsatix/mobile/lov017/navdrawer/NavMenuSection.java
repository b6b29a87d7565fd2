package it.norsatix.mobile.lov017.navdrawer;

/**
 * A section header row of the drawer: a label only, not clickable, never selected.
 */
public class NavMenuSection implements NavDrawerItem {

    private static final int SECTION_TYPE = 0;

    private int id;
    private String label;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getType() {
        return SECTION_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }
}
