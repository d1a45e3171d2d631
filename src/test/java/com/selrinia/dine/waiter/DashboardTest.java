/*
 * Drives the signed-in dashboard through Host taps and checks the text that Host.screen gathers,
 * the saved token, toasts and the task state. Private methods such as addTableCard, safe and
 * confirmClearTable are reached through call, and the token field is replaced through set.
 */
package com.selrinia.dine.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.back;
import static stubs.Host.find;
import static stubs.Host.tap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** Jobs 3, 4, 5, 15, 16 and 17, and the rules of the table cards. */
public class DashboardTest extends WaiterTestBase {
    /**
     * A missing key reads as the empty string, which the sign-out checks expect.
     */
    private String savedToken() {
        return a.getSharedPreferences("selrinia_dine_native", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void refreshReloadsAndA401OnlyOnTablesWipesTheToken() throws Exception {
        signIn();
        tap(a, "↻  Refresh");
        assertTrue(screen().contains("4 active tables"));
        set("token", "revoked");
        // Only the field changes, so the preference keeps the old token, while the API answers any
        // token it holds no session for with 401.
        tap(a, "KOT Ready Orders");
        assertTrue(screen().contains("SERVICE DESK") && screen().contains("Authentication was rejected"));
        assertFalse(savedToken().isEmpty());
        // That 401 on the ready list kept the dashboard and the stored token; the same 401 on the
        // table list returns to login and empties the token.
        tap(a, "↻  Refresh");
        assertTrue(screen().contains("RESTAURANT CODE") && screen().contains("Authentication was rejected"));
        assertEquals("", savedToken());
    }

    @Test
    public void tableStateFollowsStatusSpellingsAndPrecedence() throws Exception {
        signIn();
        // A nonzero captain_order_count outranks a reserved status, is_reserved outranks a free
        // state, and an unrecognised status such as closed falls through to CHECK STATUS.
        String[][] cases = {{"{status:'In Use'}", "OCCUPIED"}, {"{status:'in-use'}", "OCCUPIED"},
            {"{status:'reserved',captain_order_count:1}", "OCCUPIED"}, {"{status:'Reserved'}", "RESERVED"},
            {"{table_status:'vacant'}", "AVAILABLE"}, {"{state:'free',is_reserved:true}", "RESERVED"},
            {"{status:'closed'}", "CHECK STATUS"}};
        for (String[] c : cases) {
            LinearLayout content = Host.field(a, "content");
            call("addTableCard", new JSONObject(c[0]));
            // addTableCard appends, so the new card is the last child, and the second view of its
            // header row holds the state.
            LinearLayout card = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
            TextView pill = (TextView) ((LinearLayout) card.getChildAt(0)).getChildAt(1);
            assertEquals(c[0], c[1], pill.getText().toString());
        }
    }

    @Test
    public void safeTreatsNullBlankAndTheTextNullAsMissing() throws Exception {
        start();
        JSONObject o = new JSONObject("{a:null,b:'  ',c:'null',d:' Asha '}");
        // Key e is absent, so JSON null, whitespace only, the text null and no key at all each
        // take the fallback.
        for (String key : new String[] {"a", "b", "c", "e"}) {
            assertEquals("-", call("safe", o, key, "-"));
        }
        assertEquals("Asha", call("safe", o, "d", "-"));
    }

    @Test
    public void newOtpShowsTheServersCodeAfterReload() {
        signIn();
        tap(a, "New OTP");
        String s = screen();
        String card = "MAIN-01  •  Main hall\nOCCUPIED\nCUSTOMER OTP\n";
        String otp = s.substring(s.indexOf(card) + card.length()).substring(0, 7);
        // The API draws a random value below one million and pads it to six digits, so only the
        // form and the change from the seeded code are checked.
        assertTrue(otp, otp.matches("\\d{6}\n") && !otp.startsWith("731204"));
    }

    @Test
    public void clearTableOnlyWhenServedAndPaid() throws Exception {
        signIn();
        // tap would throw on this disabled button, so only isEnabled is checked.
        assertFalse(find(a, "Clear Table  •  Serve & pay all orders first").isEnabled());
        tap(a, "✓  Clear Table");
        assertTrue(screen().contains("Clear T1?"));
        tap(a, "Clear table");
        assertEquals("T1 is clear and ready for the next guests.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("T1\nMAIN-01  •  Main hall\nAVAILABLE"));
        // Calling confirmClearTable for T4 skips its disabled button, so the API's 409 message
        // reaches the dialog.
        call("confirmClearTable", "4", "T4", "MAIN-04");
        tap(a, "Clear table");
        assertTrue(screen().contains("Table not cleared\nEvery order on T4 must be served and paid before it is cleared."));
    }

    @Test
    public void themeToggleRebuildsAndIsKept() {
        signIn();
        tap(a, "☾ Dark");
        assertTrue(screen().contains("( ☀ Light )") && screen().contains("4 active tables"));
        assertEquals(Color.rgb(244, 248, 252), ((ColorDrawable) Host.<LinearLayout>field(a, "root").getBackground()).getColor());
        // A new activity reads the same preferences, so the label surviving shows the choice was
        // stored.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen().contains("( ☀ Light )"));
    }

    @Test
    public void signOutAfterConfirmingEvenWhenTheServerRefuses() throws Exception {
        signIn();
        set("token", "revoked");
        tap(a, "Sign out");
        tap(a, "Sign out");
        // The API refuses logout for the revoked token with 401, yet the app still ends signed
        // out.
        assertTrue(screen().contains("RESTAURANT CODE"));
        assertEquals("", savedToken());
    }

    @Test
    public void backLeavesHomeButReturnsFromLists() {
        signIn();
        // Back from a list returns to the dashboard without moving the task; only back on the
        // dashboard itself moves it to the background.
        for (String list : new String[] {"Customer Service Calls", "KOT Ready Orders"}) {
            tap(a, list);
            back(a);
            assertTrue(screen().contains("TABLES & CUSTOMER OTPs"));
            assertFalse(shadowOf(a).isTaskMovedToBack());
        }
        back(a);
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
