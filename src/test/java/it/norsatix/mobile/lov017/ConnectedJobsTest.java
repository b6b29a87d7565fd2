package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectedJobsTest extends JobTestBase {

    @Test
    public void identifiesTheDevice() {
        startConnected();
        System.out.println(loads());
        assertTrue(loads().contains("javascript:setDevice('STAND-100 Power Meter')"));
    }
}
