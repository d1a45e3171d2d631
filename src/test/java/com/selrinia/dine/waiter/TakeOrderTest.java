/*
 * Walks the captain's order flow: Take Order starts an activity for result, Host.scan answers it
 * with QR text, and the app loads that table's menu by the token found in the text. Tests then
 * cover search, the cart map, the review dialog with its GST preview, the phone check and sending
 * to the kitchen, and reach rule-level cases by calling private methods and replacing
 * restaurantConfig, menuItems and cart.
 */
package com.selrinia.dine.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.Host.scan;
import static stubs.Host.tap;
import static stubs.Host.type;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Host;

/** Jobs 10 to 13, and the rules of the token, the phone number, the GST preview and the half price. */
public class TakeOrderTest extends WaiterTestBase {
    private void openMenu(String qr) {
        signIn();
        tap(a, "▦  Take Order");
        scan(a, qr);
    }

    @Test
    public void scanningTheTableQrOpensItsMenuAndABadQrShowsTheError() {
        openMenu("https://order.example/menu?table=HSmain04TableQr2Gh6Nc");
        assertTrue(screen().contains("CAPTAIN ORDER\nHarbour Spice") && screen().contains("T4  •  MAIN-04"));
        tap(a, "Cancel and return to tables");
        tap(a, "▦  Take Order");
        scan(a, "https://order.example/menu");
        assertTrue(screen().contains("SERVICE DESK") && screen().contains("does not contain a recognized table token"));
    }

    @Test
    public void tokenFormsOfTheQr() throws Exception {
        start();
        // A table query parameter or the segment after captain-order yields the token; a bare
        // string of 21 characters is taken whole, while the same string cut to 19, or a short last
        // segment of another path, gives the empty string.
        assertEquals("abc", call("extractTableToken", "https://x.example/t?table=abc"));
        assertEquals("tok1", call("extractTableToken", "https://x.example/captain-order/tok1"));
        assertEquals("HSmain04TableQr2Gh6Nc", call("extractTableToken", "HSmain04TableQr2Gh6Nc"));
        assertEquals("", call("extractTableToken", "HSmain04TableQr2Gh6"));
        assertEquals("", call("extractTableToken", "https://x.example/menu/short"));
    }

    @Test
    public void menuSearchPortionsAndKeptCustomerDetails() {
        openMenu("HSroof01TableQr9Tx3Vb");
        type(a, "Search dishes or categories", "LENTILS");
        assertTrue(screen().contains("Dal Makhani\nSlow-cooked black lentils\nFull plate\n₹210.00 each\n( − )\n0\n( + )\n( Review"));
        type(a, "Search dishes or categories", "beverages");
        assertTrue(screen().contains("\nBottled Water\n") && !screen().contains("Dal Makhani"));
        type(a, "Search dishes or categories", "tikka");
        assertTrue(screen().contains("Half plate\n₹140.00 each"));
        tap(a, "+");
        tap(a, "+");
        tap(a, "−");
        // Cart keys join item id and portion with a bar; two adds and one remove leave 1, and
        // removing the last drops the key instead of storing 0.
        assertEquals(Map.of("m1|Full", 1), Host.field(a, "cart"));
        tap(a, "−");
        assertTrue(Host.<Map<?, ?>>field(a, "cart").isEmpty());
        type(a, "Enter customer name", "Priya");
        type(a, "10-digit mobile number", "9123456789");
        tap(a, "Review order & send to kitchen");
        String s = screen();
        assertTrue(s, s.contains("Add at least one full or half portion") && s.contains("[Enter customer name: Priya]")
                && s.contains("[10-digit mobile number: 9123456789]"));
    }

    @Test
    public void reviewShowsLinesAndGstFromTableAndItem() {
        openMenu("https://order.example/captain-order/HSroof01TableQr9Tx3Vb");
        type(a, "Search dishes or categories", "water");
        tap(a, "+");
        type(a, "Search dishes or categories", "tikka");
        tap(a, "+");
        tap(a, "Review order & send to kitchen");
        String s = screen();
        assertTrue(s, s.contains("Bottled Water\n₹40.00\nFull portion  ×  1  @ ₹40.00 each"));
        // The label shows 9.00% while ₹24.00 is about 8.6% of ₹280.00, so the amounts are expected
        // to follow per-line rates rather than the label's rate.
        assertTrue(s, s.contains("Item subtotal\n₹280.00\nCGST (9.00%)\n₹24.00\nSGST (9.00%)\n₹24.00\nTotal GST\n₹48.00"));
        assertTrue(s, s.contains("PREVIEW TOTAL\n₹328.00"));
    }

    @Test
    public void phoneRule() throws Exception {
        openMenu("HSroof01TableQr9Tx3Vb");
        // With one item in the cart, only the phone number can refuse the review.
        tap(a, "+");
        // A +91 or 91 prefix before ten digits starting with 9 passes; a first digit of 5, or nine
        // digits, fails.
        String[][] cases = {{"+919123456789", "y"}, {"919123456789", "y"}, {"9123456789", "y"}, {"5123456789", "n"},
            {"912345678", "n"}};
        for (String[] c : cases) {
            type(a, "10-digit mobile number", c[0]);
            tap(a, "Review order & send to kitchen");
            assertEquals(c[0], c[1].equals("y"), screen().contains("Confirm kitchen order"));
            assertEquals(c[0], c[1].equals("n"), screen().contains("Enter a valid 10-digit Indian mobile number"));
            closeDialogs();
            call("showMenu", "");
        }
    }

    /**
     * Replaces the config, menu and cart, renders the preview and returns its text from Item
     * subtotal up to the first ‹ button. Cart keys are the index plus |Full, so menu ids must be
     * '0', '1' and so on.
     */
    private String preview(String restaurant, String items, int... qty) throws Exception {
        closeDialogs();
        set("restaurantConfig", new JSONObject(restaurant));
        set("menuItems", new JSONArray(items));
        Map<String, Integer> cart = Host.field(a, "cart");
        cart.clear();
        for (int i = 0; i < qty.length; i++) {
            cart.put(i + "|Full", qty[i]);
        }
        call("showOrderPreview");
        String s = screen();
        return s.substring(s.indexOf("Item subtotal"), s.indexOf("( ‹"));
    }

    @Test
    public void gstPreviewRules() throws Exception {
        start();
        String item = "[{id:'0',name:'A',price:200}]";
        String split = "Item subtotal\n₹200.00\nCGST (2.50%)\n₹5.00\nSGST (2.50%)\n₹5.00\nTotal GST\n₹10.00\n";
        // 5% on ₹200.00 is ₹10.00, shown as two halves of ₹5.00 at 2.50%; the string '5%' reads
        // the same.
        assertTrue(preview("{gst_rate:5}", item, 1).startsWith(split));
        assertTrue(preview("{gst_percent:'5%'}", item, 1).startsWith(split));
        // sgst_rate is one half, so 6 gives 6.00% and ₹12.00 on each side, while the nested
        // tax.gst_rate 12 and gst.rate '18' are full rates that split to 6% and 9%.
        assertTrue(preview("{sgst_rate:6}", item, 1).contains("CGST (6.00%)\n₹12.00\nSGST (6.00%)\n₹12.00"));
        assertTrue(preview("{tax:{gst_rate:12}}", item, 1).contains("CGST (6.00%)\n₹12.00"));
        assertTrue(preview("{gst:{rate:'18'}}", item, 1).contains("CGST (9.00%)\n₹18.00"));
        // A's own 12% on ₹200.00 is ₹24.00 and B takes the restaurant's 5% on ₹100.00, ₹5.00:
        // ₹29.00 in halves of ₹14.50 and a total of ₹329.00, while the label keeps the
        // restaurant's 2.50%.
        String own = preview("{gst_rate:5}", "[{id:'0',name:'A',price:200,gst_rate:12},{id:'1',name:'B',price:100}]", 1, 1);
        assertTrue(own, own.contains("CGST (2.50%)\n₹14.50\nSGST (2.50%)\n₹14.50\nTotal GST\n₹29.00\n") && own.endsWith("₹329.00\n"));
        assertTrue(preview("{}", item, 1).contains("₹0.00\nNo GST rate was returned by the restaurant API."));
        assertTrue(preview("{gst_enabled:true}", item, 1).contains("GST is enabled for this restaurant, but the API did not return"));
    }

    @Test
    public void halfPriceFallsBackToFull() throws Exception {
        start();
        assertEquals(90.0, call("priceFor", new JSONObject("{price:90}"), "Half"));
        // Without half_price a half costs the full price, and the portion name matches regardless
        // of case.
        assertEquals(50.0, call("priceFor", new JSONObject("{price:90,half_price:50}"), "half"));
    }

    @Test
    public void sendOrderShowsReceiptAndJoinsTheTablesCaptainOrders() throws Exception {
        openMenu("HSroof01TableQr9Tx3Vb");
        type(a, "Search dishes or categories", "naan");
        tap(a, "+");
        tap(a, "+");
        tap(a, "Review order & send to kitchen");
        tap(a, "Send Order to KOT  ›");
        String s = screen();
        // The new number is one above the highest seeded order id, and the API names a captain
        // order with a blank customer Captain Order.
        assertTrue(s, s.contains("Order placed successfully\nORDERED  •  INV-106\nTABLE  R1  •  ROOF-01\nCustomer: Captain Order"));
        assertTrue(s, s.contains("GRAND TOTAL\n₹141.60"));
        tap(a, "Place another");
        assertTrue(Host.<Map<?, ?>>field(a, "cart").isEmpty());
        assertTrue(screen().contains("Butter Naan\nTandoor bread with butter\nFull plate\n₹60.00 each\n( − )\n0"));
        tap(a, "Cancel and return to tables");
        assertTrue(screen().contains("ROOF-01  •  Rooftop\nOCCUPIED\nCUSTOMER OTP\n904317\n( New OTP )\n"
                + "( Customer Orders  •  0 )\n( Captain Orders  •  1 )\n( Clear Table  •  Serve & pay all orders first ) disabled"));
        call("loadTableOrders", "3", "R1", "ROOF-01");
        assertTrue(screen(), screen().contains("TABLE ORDERS\nR1  •  ROOF-01") && screen().contains("INV-106\nORDERED\nCaptain Order"));
        assertFalse(screen().contains("INV-104"));
    }
}
