/*
 * Checks the main screen's drawer through its adapter, where position 0 is a header and the eight
 * page rows follow. Each test starts connected, then drives the drawer by tapping rows or pressing
 * back. It then checks the title, the page load and the bottom radio button that the selection
 * sets.
 */
package it.norsatix.mobile.lov017.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import it.norsatix.mobile.lov017.JobTestBase;
import it.norsatix.mobile.lov017.R;

import org.junit.Before;
import org.junit.Test;

/** The main screen's drawer: rows, selection with its bottom button and page, hidden rows, back history. */
public class NavDrawerTest extends JobTestBase {
    /**
     * LABELS and ICONS are parallel and in drawer order, and ICONS holds the unselected "off"
     * icons; index i is adapter position i + 1 because of the header.
     */
    private static final String[] LABELS = {"Home", "Monitoring", "Commands", "Parameters", "Event log", "Alarms", "Local devices", "Info"};
    private static final int[] ICONS = {R.drawable.ic_home_off, R.drawable.ic_monitoring_off, R.drawable.ic_commands_off,
            R.drawable.ic_parameters_off, R.drawable.ic_events_off, R.drawable.ic_alarms_off, R.drawable.ic_ethernet_off, R.drawable.ic_info_off};

    private ListView drawer;

    /** A returning user: the drawer's first-use peek (open at 1 s, closed at 3 s) is over. */
    @Before
    public void drawerUsedBefore() {
        // The same file and key must be written before the test starts the activity, or the drawer
        // would begin its first-use peek during the test.
        app.getSharedPreferences("AbstractNavDrawerPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstDrawerUse", false).commit();
    }

    @Test
    public void rowsShowIconsAndLabelsAndATapSelectsThePage() {
        startConnected();
        drawer = activity.findViewById(R.id.left_drawer);
        // Nine is the header plus eight rows; the loop then checks positions 2 to 8 against
        // LABELS[1..7] as not selected.
        assertEquals("header and eight rows", 9, drawer.getAdapter().getCount());
        assertRow(1, "Home", R.drawable.ic_home_on, true);
        for (int i = 1; i < 8; i++) assertRow(i + 1, LABELS[i], ICONS[i], false);

        // The load count before the tap is passed to waitForLoad with the page name and a 3000 ms
        // limit.
        int before = loads().size();
        tapRow(8);
        assertRow(8, "Info", R.drawable.ic_info_on, true);
        assertRow(1, "Home", R.drawable.ic_home_off, false);
        // The checked position counts the header, so Info, the eighth row, is 8.
        assertEquals(8, drawer.getCheckedItemPosition());
        assertEquals("Info", activity.getSupportActionBar().getTitle().toString());
        waitForLoad("page:info", before, 3000);
        assertTrue(((RadioButton) activity.findViewById(R.id.buttonInfo)).isChecked());
    }

    @Test
    public void eventLogRowLeavesAndComesBackToItsPlace() {
        startConnected();
        drawer = activity.findViewById(R.id.left_drawer);
        View button = activity.findViewById(R.id.buttonEventLog);

        // Without the event log row the count drops from 9 to 8 and Alarms moves up from position
        // 6 to 5; enabling it puts the row back at 5.
        activity.setButtonEventLogDisabled();
        assertEquals(8, drawer.getAdapter().getCount());
        assertRow(5, "Alarms", R.drawable.ic_alarms_off, false);
        assertEquals(View.GONE, button.getVisibility());

        activity.setButtonEventLogEnabled();
        assertEquals(9, drawer.getAdapter().getCount());
        assertRow(5, "Event log", R.drawable.ic_events_off, false);
        assertRow(6, "Alarms", R.drawable.ic_alarms_off, false);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void backGoesThroughTheHistoryToHomeThenCloses() {
        startConnected();
        drawer = activity.findViewById(R.id.left_drawer);
        tapRow(8);
        back("Home", R.id.buttonHome, "page:device");
        assertRow(1, "Home", R.drawable.ic_home_on, true);

        // History is Home, Local devices, Info, so back goes to Local devices, then to Home, and a
        // third back closes the activity.
        tapRow(7);
        tapRow(8);
        back("Local devices", R.id.buttonEthernet, "page:lanDevices");
        back("Home", R.id.buttonHome, "page:device");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue("back from Home closes the activity", activity.isFinishing());
    }

    /**
     * Presses back, then checks the title, the page loaded after that point and the checked bottom
     * button.
     */
    private void back(String title, int button, String page) {
        int before = loads().size();
        activity.onBackPressed();
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        waitForLoad(page, before, 3000);
        assertTrue(((RadioButton) activity.findViewById(button)).isChecked());
    }

    private void tapRow(int position) {
        // Clicks with a freshly built row view, its position and its adapter id; idle(500) lets
        // the resulting work run before the next check.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
        idle(500);
    }

    private void assertRow(int position, String label, int icon, boolean selected) {
        // A null convertView makes the adapter build a new row, so the row reflects the adapter's
        // current state.
        View row = drawer.getAdapter().getView(position, null, drawer);
        TextView text = row.findViewById(R.id.navmenuitem_label);
        assertEquals(label, text.getText().toString());
        // Compares the drawable resource id recorded by Robolectric's shadow, which tells the on
        // and off icons apart.
        assertEquals(label + " icon", icon, shadowOf(((ImageView) row.findViewById(R.id.navmenuitem_icon)).getDrawable()).getCreatedFromResId());
        // A null typeface counts as not bold; otherwise bold means the BOLD bit is set in the
        // style.
        assertEquals(label + " bold", selected, text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0);
    }
}
