/*
 * Checks sign-in: blank or short input is refused on the device, a wrong OTP shows the API's
 * message, and a good one opens the dashboard.
 */
package com.selrinia.dine.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.Host.find;
import static stubs.Host.type;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import stubs.Host;

/** Job 2: sign in. */
public class LoginTest extends WaiterTestBase {
    /**
     * Both refusals share this message.
     */
    private static final String REFUSED = "Enter the restaurant code, username and 6-digit OTP.";

    @Test
    public void blankFieldOrShortOtpIsRefusedWithoutSending() {
        start();
        type(a, "e.g. your-restaurant-code", "harbour-spice");
        type(a, "Enter OTP", "482913");
        find(a, "Sign in securely").performClick();
        // progress stays GONE, showing no request was started.
        assertEquals(View.GONE, Host.<ProgressBar>field(a, "progress").getVisibility());
        assertTrue(screen().contains(REFUSED));
        // A fresh activity empties the fields for the second case, a five-digit OTP.
        start();
        type(a, "e.g. your-restaurant-code", "harbour-spice");
        type(a, "Your waiter username", "ravi");
        type(a, "Enter OTP", "48291");
        find(a, "Sign in securely").performClick();
        assertEquals(View.GONE, Host.<ProgressBar>field(a, "progress").getVisibility());
        assertTrue(screen().contains(REFUSED));
    }

    @Test
    public void wrongOtpShowsServerMessageOnLogin() {
        // The API's login needs slug, username and OTP to match one waiter, the first two ignoring
        // case, and otherwise answers 401 with the message checked below.
        login("ravi", "111111");
        String s = screen();
        assertTrue(s, s.contains("6-DIGIT LOGIN OTP") && s.contains("The restaurant code, username or OTP is not valid."));
    }

    @Test
    public void goodSignInOpensDashboardWithTables() {
        signIn();
        String s = screen();
        assertTrue(s, s.contains("Hello, Ravi Kumar  •  4 active tables"));
        assertTrue(s, s.contains("T1\nMAIN-01  •  Main hall\nOCCUPIED\nCUSTOMER OTP\n731204"));
        assertTrue(s, s.contains("T2\nMAIN-02  •  Main hall\nRESERVED\nCUSTOMER OTP\n268451"));
        assertTrue(s, s.contains("R1\nROOF-01  •  Rooftop\nAVAILABLE\nCUSTOMER OTP\n904317"));
    }
}
