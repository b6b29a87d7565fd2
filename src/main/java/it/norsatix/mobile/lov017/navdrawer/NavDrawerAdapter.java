/*
 * Turns a list of drawer entries into rows of two kinds: menu items with an icon and a label, and
 * section headers with a label only. getView picks the row builder from each entry's type. Each
 * builder reuses a recycled row through a holder kept in the view's tag. A snapshot of the
 * starting list lets hideView drop a row and showView later put back the entry that started at
 * that same index.
 */
package it.norsatix.mobile.lov017.navdrawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.norsatix.mobile.lov017.R;

import java.util.ArrayList;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

    private LayoutInflater inflater;
    /**
     * The list given to ArrayAdapter in the constructor; getListMenuItem returns this same
     * reference.
     */
    ArrayList<NavDrawerItem> listMenuItem;
    /**
     * Taken once in the constructor and never changed by hideView or showView, so showView(i)
     * always reads the entry that sat at index i at construction.
     */
    ArrayList<NavDrawerItem> listMenuItemCopy;

    public NavDrawerAdapter(Context context, int resourceId, ArrayList<NavDrawerItem> listMenuItem) {
        super(context, resourceId, listMenuItem);

        inflater = LayoutInflater.from(context);

        this.listMenuItem = listMenuItem;
        this.listMenuItemCopy = new ArrayList<NavDrawerItem>(this.listMenuItem);
    }

    /**
     * getItemViewType returns the item's type unchanged, so every type must be 0 or 1 to fit this
     * count. Recycling then hands each builder only rows inflated from its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose item reports false can't be clicked or selected in the list.
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        View newView;

        // type 1 is a menu item, anything else a section
        if (item.getType() == 1) {
            // Type-1 entries must be NavMenuItem, and every other type NavMenuSection, or the cast
            // in the chosen builder throws ClassCastException.
            newView = getItemView(convertView, parent, item);
        } else {
            newView = getSectionView(convertView, parent, item);
        }

        return newView;
    }

    public View getItemView(View convertView, ViewGroup parent, NavDrawerItem item) {
        NavMenuItemHolder navMenuItemHolder = null;
        NavMenuItem menuItem = (NavMenuItem) item;

        View view = convertView;

        // A null convertView means there is no recycled row, so the row is inflated and its views
        // are cached in a holder tag. Later reuse of the row then skips findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.navdrawer_item, parent, false);

            TextView labelView = (TextView) view.findViewById(R.id.navmenuitem_label);
            ImageView iconView = (ImageView) view.findViewById(R.id.navmenuitem_icon);

            navMenuItemHolder = new NavMenuItemHolder();
            navMenuItemHolder.labelView = labelView;
            navMenuItemHolder.iconView = iconView;

            view.setTag(navMenuItemHolder);
        }

        // For a recycled row the holder comes from the tag; the cast holds because type separation
        // guarantees the row came from navdrawer_item.
        if (navMenuItemHolder == null) {
            navMenuItemHolder = (NavMenuItemHolder) view.getTag();
        }

        // Both branches set typeface, colour and icon, so a recycled row that was shown selected
        // doesn't keep its bold white style.
        if (menuItem.isSelected()) {
            navMenuItemHolder.labelView.setTypeface(null, Typeface.BOLD);
            navMenuItemHolder.labelView.setTextColor(view.getResources().getColor(R.color.white));
            navMenuItemHolder.iconView.setImageResource(menuItem.getIconSelected());
        } else {
            navMenuItemHolder.labelView.setTypeface(null, Typeface.NORMAL);
            navMenuItemHolder.labelView.setTextColor(view.getResources().getColor(R.color.grey));
            navMenuItemHolder.iconView.setImageResource(menuItem.getIcon());
        }

        navMenuItemHolder.labelView.setText(menuItem.getLabel());

        return view;
    }

    public View getSectionView(View convertView, ViewGroup parent, NavDrawerItem item) {
        NavMenuSectionHolder navMenuSectionHolder = null;
        NavMenuSection menuSection = (NavMenuSection) item;

        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.navdrawer_section, parent, false);

            TextView labelView = (TextView) view.findViewById(R.id.navmenusection_label);

            navMenuSectionHolder = new NavMenuSectionHolder();
            navMenuSectionHolder.labelView = labelView;

            view.setTag(navMenuSectionHolder);
        }

        if (navMenuSectionHolder == null) {
            navMenuSectionHolder = (NavMenuSectionHolder) view.getTag();
        }

        navMenuSectionHolder.labelView.setText(menuSection.getLabel());

        return view;
    }

    private class NavMenuSectionHolder {
        private TextView labelView;
    }

    private static class NavMenuItemHolder {
        private TextView labelView;
        private ImageView iconView;
    }

    /**
     * i is the entry's current position in the adapter, not its index in the snapshot.
     */
    public void hideView(int i) {
        this.remove(this.getItem(i));
        notifyDataSetChanged();
    }

    /**
     * Inserts the snapshot entry back at position i. For example, hideView(3) followed by
     * showView(3) restores the original fourth entry to position 3.
     */
    public void showView(int i) {
        this.insert(this.listMenuItemCopy.get(i), i);
        notifyDataSetChanged();
    }

    public ArrayList<NavDrawerItem> getListMenuItem() {
        return listMenuItem;
    }
}
