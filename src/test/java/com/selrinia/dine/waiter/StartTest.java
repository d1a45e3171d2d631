/*
 * Checks the first screen: the login form with its logo when no token is stored, and the dashboard
 * straight away when an earlier sign-in left one.
 */
package com.selrinia.dine.waiter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Host;

/** Job 1: the start. */
public class StartTest extends WaiterTestBase {
    @Test
    public void withoutTokenOpensLoginWithLogo() {
        start();
        String s = screen();
        assertTrue(s, s.contains("TABLEWISE") && s.contains("[e.g. your-restaurant-code: ]")
                && s.contains("[Your waiter username: ]") && s.contains("[Enter OTP: ]"));
        LinearLayout header = Host.field(a, "header");
        // The header's first child is the logo image.
        assertNotNull(((ImageView) header.getChildAt(0)).getDrawable());
    }

    @Test
    public void savedTokenOpensDashboardAtOnceThenLoadsTables() {
        signIn();
        // create alone, with no settle, captures the screen before the table request is answered.
        a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(screen(), screen().startsWith("--- screen\nSERVICE DESK\nHARBOUR SPICE\n"));
        Host.settle(a);
        assertTrue(screen().contains("4 active tables") && screen().contains("MAIN-04  •  Main hall"));
    }
}
