/*
 * Covers the customer and captain order lists with their detail panels, the service calls and
 * ready queue with their confirm dialogs, and the poll's alert. The API keeps orders and calls in
 * memory, so resolving or serving changes what the next list returns.
 */
package com.selrinia.dine.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.tap;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** Jobs 6, 7, 8, 9 and 14. */
public class OrdersTest extends WaiterTestBase {
    @Test
    public void customerOrdersAndTheirDetailPanel() {
        signIn();
        tap(a, "Customer Orders  •  1");
        // Only the prefix is fixed; the order time after it is offset from when the data was
        // loaded.
        assertTrue(screen().contains("INV-101\nSERVED\nAsha  •  "));
        tap(a, "View order details");
        String s = screen();
        assertTrue(s, s.contains("Customer Order Details\nSERVED  •  INV-101\nTABLE  T1  •  MAIN-01"));
        assertTrue(s, s.contains("Butter Naan\n₹120.00\nFull plate  ×  2  •  ₹60.00 each"));
        // The API halves total GST, rounds each half and derives the percent from it: ₹18.00 on a
        // ₹360.00 subtotal gives halves of ₹9.00 and 9 × 100 / 360 = 2.50%.
        assertTrue(s, s.contains("CGST (2.50%)\n₹9.00\nSGST (2.50%)\n₹9.00\nTotal GST\n₹18.00\nGRAND TOTAL\n₹378.00"));
    }

    @Test
    public void captainOrderDetailFetchesTheOrderWhenTheListHasNoItems() {
        signIn();
        tap(a, "Captain Orders  •  2");
        assertTrue(screen().contains("INV-104\nPREPARING") && screen().contains("INV-105"));
        // The API's table order list drops the items of captain orders, so the detail view needs
        // the separate fetch of the single order.
        tap(a, "View order details");
        String s = screen();
        assertTrue(s, s.contains("Captain Order Details\nPREPARING  •  INV-104\nTABLE  T4  •  MAIN-04"));
        assertTrue(s, s.contains("Paneer Tikka\n₹140.00\nHalf plate  ×  1  •  ₹140.00 each"));
    }

    @Test
    public void serviceCallsOfTwoHoursAndResolvingOne() {
        signIn();
        tap(a, "Customer Service Calls");
        String s = screen();
        assertTrue(s, s.contains("PENDING REQUESTS  •  2") && s.contains("Table T1\nNEEDS ATTENTION\nAsked for the bill"));
        // The events route lists only calls timed after the since value and not after now, so a
        // call outside that window stays off.
        assertFalse(s.contains("Guests have arrived"));
        tap(a, "✓  Mark as resolved");
        tap(a, "Mark resolved");
        assertEquals("Customer call resolved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("PENDING REQUESTS  •  1") && !screen().contains("Asked for the bill"));
    }

    @Test
    public void readyOrdersTheirDetailsAndMarkingServed() {
        signIn();
        tap(a, "KOT Ready Orders");
        assertTrue(screen().contains("INV-103\nREADY\nTable T4  •  Vikram\n₹422.80"));
        tap(a, "View details");
        assertTrue(screen().contains("• Chicken Biryani × 2  ( Half )\n• Bottled Water × 1  ( Full )"));
        tap(a, "Mark served");
        assertTrue(screen().contains("Confirm that order INV-103 has been delivered to the table."));
        // This second tap hits the dialog's button; the API marks the order served, so it leaves
        // the ready list.
        tap(a, "Mark served");
        assertEquals("Order marked served", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("READY TO SERVE  •  0") && screen().contains("No orders waiting"));
    }

    @Test
    public void pollAlertsOnceAndUpdatesTheCountersInPlace() {
        // Logging in without closeDialogs keeps the alert open.
        login("meera", "115620");
        Button ready = Host.field(a, "readyOrdersButton");
        assertEquals("KOT Ready Orders  •  1 ready", ready.getText().toString());
        assertEquals(1, Host.dialogs().size());
        assertTrue(screen().contains("KITCHEN ORDER READY\nTable: T4\nOrder: INV-103\n\n────────────\n\nCUSTOMER NEEDS SERVICE\nTable: T4 (MAIN-04)\nNeeds more water"));
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        tap(a, "Got it");
        // Ten seconds on the main looper let the poll run again; no second alert is expected for
        // items already shown.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Host.settle(a);
        assertTrue(Host.dialogs().isEmpty());
        // The same Button instance shows the counters were updated in place, not by rebuilding the
        // dashboard.
        assertEquals(ready, Host.field(a, "readyOrdersButton"));
    }
}
