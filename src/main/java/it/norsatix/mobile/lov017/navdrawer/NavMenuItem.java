package it.norsatix.mobile.lov017.navdrawer;

import android.content.Context;

/**
 * A clickable drawer row with a label and two icons: icon when the row is not selected,
 * iconSelected when it is.
 */
public class NavMenuItem implements NavDrawerItem {

    private static final int ITEM_TYPE = 1;

    private final int id;
    private final String label;
    private final int icon;
    private final int iconSelected;
    private final boolean updateActionBarTitle;
    private boolean selected = false;

    private NavMenuItem(int id, String label, int icon, int iconSelected, boolean updateActionBarTitle) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.iconSelected = iconSelected;
        this.updateActionBarTitle = updateActionBarTitle;
    }

    /**
     * The label is already resolved by the caller, so the context is not needed for it.
     */
    public static NavMenuItem create(int id, String label, int icon, int iconSelected, boolean updateActionBarTitle, Context context) {
        return new NavMenuItem(id, label, icon, iconSelected, updateActionBarTitle);
    }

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
        return ITEM_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean updateActionBarTitle() {
        return updateActionBarTitle;
    }

    public int getIcon() {
        return icon;
    }

    public int getIconSelected() {
        return iconSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
