package it.norsatix.mobile.lov017.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import it.norsatix.mobile.lov017.R;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loader on the stand-in driver files (stubs/driver). */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** A function-17 answer as ReadSlaveId returns it: 17, count, housing, firmware, run, family, customer, font. */
    private static byte[] slaveId(int housing, int firmware, int family, int customer) {
        return new byte[] {17, 6, (byte) housing, (byte) firmware, (byte) 0xFF, (byte) family, (byte) customer, 1};
    }

    private Loader loaded(String culture, String housing, int firmware, byte[] payload) throws Exception {
        Loader loader = new Loader("stubs/driver", context, culture);
        loader.load(housing, firmware, payload);
        return loader;
    }

    private void assertNoModel(Loader loader, String housing, int firmware, byte[] payload) {
        try {
            loader.load(housing, firmware, payload);
            fail("model found for " + housing + " fw " + firmware + " " + Arrays.toString(payload));
        } catch (Exception e) {
            assertEquals(context.getString(R.string.error_loadingmodels), e.getMessage());
        }
        assertNull(loader.getModel());
    }

    @Test
    public void loadChoosesTheModelByHousingFirmwareAndCodes() throws Exception {
        // STAND-100: housing 0x5A (case ignored), firmware 10..19 inclusive, family 3 at byte 5, customer 7 at byte 6
        Loader loader = loaded("en", "0x5a", 12, slaveId(0x5A, 12, 3, 7));
        Model model = loader.getModel();
        assertEquals("STAND-100", model.getCodiceModello());
        assertEquals(1, model.getActualFont());                     // font byte at position 6 + 1
        assertTrue(loader.isDevicePasswordsAvailable());            // P04.01/02/03 taken with the codes
        assertEquals("STAND-100", loaded("en", "0x5A", 10, slaveId(0x5A, 10, 3, 7)).getModel().getCodiceModello());
        assertEquals("STAND-100", loaded("en", "0x5A", 19, slaveId(0x5A, 19, 3, 7)).getModel().getCodiceModello());

        // Unknown housing, out of the firmware range, or family/customer code not the model's: the
        // error_loadingmodels message, and the model found before is forgotten
        assertNoModel(loader, "0x11", 12, slaveId(0x11, 12, 3, 7));
        assertNoModel(loader, "0x5A", 9, slaveId(0x5A, 9, 3, 7));
        assertNoModel(loader, "0x5A", 20, slaveId(0x5A, 20, 3, 7));
        assertNoModel(loader, "0x5A", 12, slaveId(0x5A, 12, 4, 7));
        assertNoModel(loader, "0x5A", 12, slaveId(0x5A, 12, 3, 8));

        // STAND-100B carries no family/customer codes: a bare 4-byte answer is enough, no device passwords
        Loader basic = loaded("en", "0x5b", 30, new byte[] {17, 2, 0x5B, 30});
        assertEquals("STAND-100B", basic.getModel().getCodiceModello());
        assertEquals(0, basic.getModel().getActualFont());
        assertFalse(basic.isDevicePasswordsAvailable());
    }

    @Test
    public void differentDeviceTellsAChangedDevice() throws Exception {
        Loader loader = loaded("en", "0x5a", 12, slaveId(0x5A, 12, 3, 7));
        assertFalse(loader.differentDevice(slaveId(0x5A, 12, 3, 7)));
        assertFalse(loader.differentDevice(slaveId(0x5A, 19, 3, 7)));  // firmware still in range
        assertTrue(loader.differentDevice(slaveId(0x5B, 12, 3, 7)));   // housing
        assertTrue(loader.differentDevice(slaveId(0x5A, 20, 3, 7)));   // firmware
        assertTrue(loader.differentDevice(slaveId(0x5A, 12, 3, 8)));   // customer byte
        assertTrue(loader.differentDevice(slaveId(0x5A, 12, 4, 7)));   // family byte
        assertTrue(loader.differentDevice(new byte[] {17, 2, 0x5A, 12})); // too short for the codes

        // A model without codes looks at housing and firmware only
        Loader basic = loaded("en", "0x5b", 5, new byte[] {17, 2, 0x5B, 5});
        assertFalse(basic.differentDevice(new byte[] {17, 2, 0x5B, 30}));
        assertTrue(basic.differentDevice(new byte[] {17, 2, 0x5B, 31}));
    }

    @Test
    public void menusSubmenusMeasureMenusAndBitsComeBackInTheCulture() throws Exception {
        for (String[] c : new String[][] {
                {"it", "Generale", "Porta seriale", "Grandezze elettriche", "Temperatura alta", "Automatico", "In marcia"},
                {"en", "General", "Serial port", "Electrical", "High temperature", "Automatic", "Running"}}) {
            String culture = c[0];
            Loader loader = loaded(culture, "0x5a", 12, slaveId(0x5A, 12, 3, 7));

            LinkedHashMap<String, Menu> menus = loader.filterMenus();
            assertEquals(Arrays.asList("01", "02", "03", "04"), Arrays.asList(menus.keySet().toArray()));
            assertEquals(c[1], menus.get("01").getDescription(culture));

            LinkedHashMap<String, SubMenu> subMenus = loader.filterSubMenus("02");
            assertEquals(Arrays.asList("02.01", "02.02"), Arrays.asList(subMenus.keySet().toArray()));
            assertEquals(c[2], subMenus.get("02.01").getDescription(culture));

            assertEquals(c[3], loader.getMenuMeasures().get(1).getDescription(culture));
            assertEquals(c[4], loader.filterMenuParameterCkb(1, 15).get("1_2").getDescription(culture));

            // Enumerations come back in the loader's culture, limits inclusive
            assertEquals(c[5], loader.filterParameterEnum("P01.02", 0, 2).get(1));
            assertEquals(Arrays.asList(1), Arrays.asList(loader.filterParameterEnum("P01.02", 1, 1).keySet().toArray()));
            assertEquals(c[6], loader.filterMeasureEnum((short) 1).get(2));
        }
    }

    @Test
    public void otherFamiliesFactoryMenusAndHighBitsAreDropped() throws Exception {
        Loader loader = loaded("en", "0x5a", 12, slaveId(0x5A, 12, 3, 7));

        // family-9 rows: menu 05, measure 10 (menu 1), command 5
        assertFalse(loader.filterMenus().containsKey("05"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), Arrays.asList(loader.filterMeasures(1).keySet().toArray()));
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(loader.getCommands().keySet().toArray()));
        // rows matched by model code only (P01.03) or model id only (command 1) are kept
        assertEquals(7, loader.filterParameters("01").size());

        // menu codes from 95 up: menu 96 and its parameter P96.01
        assertFalse(loader.filterMenus().containsKey("96"));
        assertNull(loader.filterParameters("96"));
        assertNull(loader.filterParameter("P96.01"));

        // a measure menu without measures of this model (3 "Empty menu") is dropped
        assertEquals(Arrays.asList(1, 2), Arrays.asList(loader.getMenuMeasures().keySet().toArray()));

        // CKB bits: kept only while 2^bit is below the maximum
        assertEquals(Arrays.asList("1_0", "1_1", "1_2", "1_3"),
                Arrays.asList(loader.filterMenuParameterCkb(1, 15).keySet().toArray()));
        assertEquals(5, loader.filterMenuParameterCkb(1, 17).size());
        assertNull(loader.filterMenuParameterCkb(1, 1));

        // access level: psw 8 (P03.01) with advanced, psw 16 (P03.02) only with showAll
        LinkedHashMap<String, Parameter> alarms = loader.filterParameters("03");
        assertNull(Loader.filterParametersByAccessLevel(alarms, false, false));
        assertEquals(Arrays.asList("P03.01"), Arrays.asList(Loader.filterParametersByAccessLevel(alarms, true, false).keySet().toArray()));
        assertEquals(2, Loader.filterParametersByAccessLevel(alarms, false, true).size());
    }
}
