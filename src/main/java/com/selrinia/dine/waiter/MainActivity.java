/*
 * Runs a waiter's service screens in one activity: sign-in with a restaurant code and one-time
 * password, a dashboard of tables with customer OTPs, service calls, kitchen-ready orders, order
 * histories, and a captain-order flow from a scanned table QR code through menu, review and
 * submit. Each screen is built in code by calling shell() and then adding views to the content
 * column. All network traffic goes through request(), which runs on one background thread and
 * hands a JSON result or an error message back to a callback on the UI thread. Session values are
 * restored from shared preferences in onCreate and written back after login and table loads. A
 * main-thread handler polls the events endpoint every ten seconds between onResume and onPause and
 * raises a dialog plus vibration for ready orders and service calls it has not seen before.
 */
package com.selrinia.dine.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Name of the private preferences file holding the token, restaurant slug and name, waiter
     * name and theme flag.
     */
    private static final String PREFS = "selrinia_dine_native";
    /**
     * Every request path is appended to this prefix, so paths passed to request() must begin with
     * a slash.
     */
    private static final String BASE = "https://waiter-api.example/api/native/waiter";

    /**
     * These views are replaced each time shell() builds a screen, so they always point at the
     * screen currently shown.
     */
    private LinearLayout root, header, content;
    private TextView title, subtitle, status;
    private ProgressBar progress;
    private EditText tenantInput, usernameInput, otpInput, customerNameInput, customerPhoneInput;
    private EditText menuSearch;
    private LinearLayout menuItemsContainer;
    /**
     * The palette is reassigned by applyThemeColors(); views copy a color when they are built, so
     * a theme change only shows after the screen is rebuilt.
     */
    private int navy = Color.rgb(8, 18, 34), panel = Color.rgb(17, 33, 54), cyan = Color.rgb(35, 190, 245), white = Color.WHITE, muted = Color.rgb(166, 184, 205), green = Color.rgb(35, 190, 140), red = Color.rgb(245, 95, 105);
    private boolean lightTheme = false;
    private Button serviceCallsButton, readyOrdersButton;
    /**
     * Counts shown on the dashboard buttons; pollEvents() and the list screens update them, and
     * showDashboard() reads them when it rebuilds.
     */
    private int pendingCallCount = 0, readyOrderCount = 0;
    /**
     * A single worker thread means requests run one after another in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bearer token and display details; an empty token means signed out, and several paths check
     * that before acting.
     */
    private String token = "", tenantSlug = "", tenantName = "", waiterName = "";
    /**
     * Table token taken from the scanned QR code; it names the table both when the menu is fetched
     * and when the order is posted.
     */
    private String activeTableToken = "";
    /**
     * Last table list from the tables endpoint; the dashboard renders one card per entry and shows
     * its length as the active table count.
     */
    private JSONArray tables = new JSONArray();
    private JSONArray menuItems = new JSONArray();
    /**
     * Table object returned with the menu; null until a menu has loaded, so readers fall back to
     * plain "Table" text.
     */
    private JSONObject activeTable = null;
    /**
     * After each merge this holds only the tax-related keys that copyKeys() whitelists, not the
     * full restaurant object.
     */
    private JSONObject restaurantConfig = new JSONObject();
    /**
     * Quantities keyed by "<menu id>|<portion>", for example "42|Half" -> 2; insertion order fixes
     * the order of lines in the review and in the request body.
     */
    private final Map<String, Integer> cart = new LinkedHashMap<String, Integer>();
    private final Map<String, String> cartPortions = new LinkedHashMap<String, String>();
    /**
     * True on the login and dashboard screens; onBackPressed() uses it to choose between sending
     * the app to the background and returning to the dashboard.
     */
    private boolean onHome = true;
    /**
     * Bound to the main looper so the polling runnable and its UI updates run on the UI thread.
     */
    private final Handler alertHandler = new Handler(Looper.getMainLooper());
    private boolean alertPolling = false;
    /**
     * Epoch seconds passed as the events "since" value; zero means polling has not started yet.
     */
    private long eventCursor = 0;
    /**
     * Ids already alerted for, so one ready order or call produces a dialog only once while it
     * stays in these sets.
     */
    private final Set<String> seenReady = new HashSet<String>();
    private final Set<String> seenCalls = new HashSet<String>();
    /**
     * Reschedules itself after each poll; when polling is switched off or the token is gone, it
     * clears the flag instead so startAlertPolling() can start it again.
     */
    private final Runnable alertPollRunnable = new Runnable() {
        // Each run queues one events request and the next run 10000 ms later, so a slow response
        // does not delay the next tick.
        @Override public void run() { if(alertPolling && !token.isEmpty()) { pollEvents(); alertHandler.postDelayed(this,10000); } else alertPolling=false; }
    };
    /**
     * Customer name and phone typed on the menu screen, kept here because showMenu() rebuilds the
     * fields after every validation error.
     */
    private String customerNameDraft = "", customerPhoneDraft = "";

    /**
     * On a 2xx reply with a JSON body, data is that object and error is null; otherwise error
     * holds a message and data is the parsed error body or null.
     */
    interface Callback { void done(JSONObject data, String error); }

    /**
     * Picks the first screen from saved state: with a token it draws the dashboard at once from
     * cached names, then refreshes it from the server.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(navy); getWindow().setNavigationBarColor(navy); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The theme flag is read and applied before any screen is built so the first shell() uses
        // the saved palette.
        SharedPreferences p = getSharedPreferences(PREFS,MODE_PRIVATE); lightTheme = p.getBoolean("light_theme", false); applyThemeColors(); token=p.getString("token",""); tenantSlug=p.getString("slug",""); tenantName=p.getString("tenant_name",""); waiterName=p.getString("waiter_name","");
        // An empty error string means no error banner on either screen.
        if(!token.isEmpty()) { showDashboard(""); loadTables(false); } else showLogin("");
    }

    /**
     * Swaps all seven palette fields together so each screen sees one consistent theme.
     */
    private void applyThemeColors() {
        if(lightTheme) { navy = Color.rgb(244, 248, 252); panel = Color.WHITE; cyan = Color.rgb(0, 125, 190); white = Color.rgb(25, 39, 55); muted = Color.rgb(86, 105, 124); green = Color.rgb(0, 135, 95); red = Color.rgb(190, 48, 58); }
        else { navy = Color.rgb(8, 18, 34); panel = Color.rgb(17, 33, 54); cyan = Color.rgb(35, 190, 245); white = Color.WHITE; muted = Color.rgb(166, 184, 205); green = Color.rgb(35, 190, 140); red = Color.rgb(245, 95, 105); }
    }

    /**
     * Flips and saves the theme, recolors the system bars, then rebuilds a screen so views pick up
     * the new colors.
     */
    private void toggleTheme() {
        lightTheme = !lightTheme; getSharedPreferences(PREFS,MODE_PRIVATE).edit().putBoolean("light_theme", lightTheme).apply(); applyThemeColors(); getWindow().setStatusBarColor(navy); getWindow().setNavigationBarColor(navy);
        // Signed-in users land back on the dashboard after a toggle, whatever screen they were on,
        // because loadTables() redraws it.
        if(token.isEmpty()) showLogin(""); else loadTables(false);
    }

    /**
     * Rounded-rectangle background; a stroke value of 0 means no border, so an intended border
     * color must be nonzero.
     */
    private GradientDrawable bg(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    /**
     * Converts dp to pixels with rounding; at density 2.75, 46 dp gives 46*2.75+0.5 = 127.
     */
    private int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Text size is given in scale-independent pixels, the TextView default unit.
     */
    private TextView text(String s,int size,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    /**
     * Vertical column used for screens, cards and lists.
     */
    private LinearLayout v(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Horizontal row that centers its children vertically.
     */
    private LinearLayout h(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    /**
     * Non-negative sizes are converted from dp, while -1 and -2 pass through as MATCH_PARENT and
     * WRAP_CONTENT; lp(-1,52) is full width by 52 dp.
     */
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w>=0?dp(w):w,h>=0?dp(h):h);}

    /**
     * Builds the frame every screen shares: gradient header with logo, title, subtitle and theme
     * button, a hidden progress bar, a scrolling content column and a footer; it ends with
     * setContentView, replacing the previous screen.
     */
    private void shell(String t,String st){
        root=v();root.setBackgroundColor(navy);
        header=h();header.setPadding(dp(18),dp(14),dp(16),dp(14));
        // The header gradient uses fixed colors per theme rather than the palette fields.
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{lightTheme?Color.rgb(224, 238, 249):Color.rgb(10,37,64),lightTheme?Color.rgb(244, 248, 252):Color.rgb(13,24,43)}));
        ImageView logo=new ImageView(this);logo.setImageResource(R.mipmap.ic_launcher);logo.setScaleType(ImageView.ScaleType.CENTER_CROP);logo.setBackground(bg(Color.rgb(14,54,80),cyan,13));
        logo.setClipToOutline(true);header.addView(logo,lp(46,46));
        LinearLayout txt=v();txt.setPadding(dp(12),0,0,0);title=text(t,17,white,true);subtitle=text(st,10,cyan,true);txt.addView(title);txt.addView(subtitle);
        // The title column gets weight 1 so the theme button keeps its fixed 76 dp width at the
        // right.
        header.addView(txt,new LinearLayout.LayoutParams(0,-2,1));Button themeToggle=button(lightTheme?"☀ Light":"☾ Dark",false,()->toggleTheme());themeToggle.setTextSize(11);header.addView(themeToggle,lp(76,42));root.addView(header,lp(-1,-2));
        // request() shows this bar while a call is in flight and hides it when the callback runs.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);progress.setProgressTintList(ColorStateList.valueOf(cyan));progress.setVisibility(View.GONE);
        root.addView(progress,lp(-1,3));
        // The scroll view takes weight 1 with zero height so it fills the space between header and
        // footer.
        ScrollView sc=new ScrollView(this);content=v();content.setPadding(dp(18),dp(18),dp(18),dp(24));sc.setFillViewport(true);sc.addView(content);root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        // The footer status line is the one loadTables(true) rewrites to show a refresh in
        // progress.
        LinearLayout foot=h();foot.setPadding(dp(18),dp(10),dp(18),dp(10));foot.setBackgroundColor(lightTheme?Color.rgb(229,237,245):Color.rgb(5,13,25));status=text("●  SECURE NATIVE SESSION",10,green,true);foot.addView(status,new LinearLayout.LayoutParams(0,dp(26),1));foot.addView(text("WAITER APP",10,muted,true));root.addView(foot,lp(-1,-2));setContentView(root);
    }

    /**
     * Adds a caption above the next field with fixed spacing and returns it.
     */
    private TextView label(String s){TextView x=text(s,12,muted,true);LinearLayout.LayoutParams p=lp(-1,-2);p.topMargin=dp(14);p.bottomMargin=dp(6);content.addView(x,p);return x;}
    /**
     * Single-line input appended to content at 54 dp height; callers keep the returned reference
     * to read text later.
     */
    private EditText field(String hint,int type){EditText e=new EditText(this);e.setSingleLine(true);e.setTextSize(16);e.setTextColor(white);e.setHintTextColor(Color.rgb(118,139,161));e.setHint(hint);e.setInputType(type);e.setPadding(dp(14),dp(12),dp(14),dp(12));e.setBackground(bg(panel,Color.rgb(44,69,95),13));content.addView(e,lp(-1,54));return e;}
    /**
     * Primary buttons are cyan with navy text, others use the panel color; the click runs the
     * given Runnable, and callers may replace the listener afterwards.
     */
    private Button button(String s,boolean primary,Runnable r){Button b=new Button(this);b.setText(s);b.setTextSize(14);b.setAllCaps(false);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(primary?navy:white);b.setBackground(bg(primary?cyan:panel,primary?cyan:Color.rgb(47,72,98),13));b.setOnClickListener(v->r.run());return b;}
    /**
     * Appends a full-width button with a 12 dp top gap.
     */
    private void addButton(String s,boolean primary,Runnable r){LinearLayout.LayoutParams p=lp(-1,52);p.topMargin=dp(12);content.addView(button(s,primary,r),p);}

    /**
     * Rebuilds the sign-in form, prefilling the restaurant code from the last saved slug; the
     * username and OTP start empty each time, and the OTP field accepts at most six digits.
     */
    private void showLogin(String err){ onHome=true; shell("TABLEWISE","NATIVE WAITER WORKSPACE"); TextView hero=text("Your service desk, made simple.",25,white,true); hero.setPadding(0,dp(8),0,dp(4)); content.addView(hero); TextView sub=text("Sign in with the restaurant code and the one-time password issued by your Tenant Admin.",14,muted,false); content.addView(sub); label("RESTAURANT CODE"); tenantInput=field("e.g. your-restaurant-code",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); tenantInput.setText(tenantSlug); label("WAITER USERNAME"); usernameInput=field("Your waiter username",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); label("6-DIGIT LOGIN OTP"); otpInput=field("Enter OTP",InputType.TYPE_CLASS_NUMBER); otpInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); if(!err.isEmpty())showError(err); addButton("Sign in securely",true,()->login()); TextView note=text("Your login is verified by Tablewise. No browser page is opened.",12,muted,false); LinearLayout.LayoutParams p=lp(-1,-2); p.topMargin=dp(18); content.addView(note,p);}    
    /**
     * Validates input locally, posts the credentials, and on success stores the token, restaurant
     * and waiter details, starts alert polling and loads tables; a missing token, tenant or waiter
     * key in the reply sends the user back to the form with a generic message.
     */
    private void login(){ String slug=tenantInput.getText().toString().trim(), user=usernameInput.getText().toString().trim(), otp=otpInput.getText().toString().trim(); if(slug.isEmpty()||user.isEmpty()||otp.length()!=6){showError("Enter the restaurant code, username and 6-digit OTP.");return;} hideKeyboard(); JSONObject d=new JSONObject(); try{d.put("tenant_slug",slug);d.put("username",user);d.put("otp",otp);}catch(Exception ignored){} request("POST","/login",d,false,(r,e)->{ if(e!=null){showLogin(e);return;} try{token=r.getString("token"); JSONObject tenant=r.getJSONObject("tenant"),w=r.getJSONObject("waiter"); tenantSlug=tenant.getString("slug"); tenantName=tenant.optString("name","Tablewise"); waiterName=w.optString("name",user); getSharedPreferences(PREFS,MODE_PRIVATE).edit().putString("token",token).putString("slug",tenantSlug).putString("tenant_name",tenantName).putString("waiter_name",waiterName).apply(); startAlertPolling(); loadTables(false);}catch(Exception ex){showLogin("The server returned an unexpected response. Please try again.");}}); }

    /**
     * Fetches tables and restaurant settings; the tenant object replaces the tax config, then
     * settings and then restaurant keys are layered on, so a key in restaurant wins over the same
     * key in settings. An error goes to login only when the token has been cleared, as happens on
     * a 401 from this path.
     */
    private void loadTables(boolean fromPullRefresh){ onHome=true; if(fromPullRefresh)status.setText("●  REFRESHING TABLES"); request("GET","/tables",null,true,(r,e)->{ if(e!=null){if(token.isEmpty())showLogin(e);else showDashboard(e);return;} try{ JSONObject tenant=r.optJSONObject("tenant"); if(tenant!=null){restaurantConfig=tenant; tenantName=tenant.optString("name",tenantName); tenantSlug=tenant.optString("slug",tenantSlug); waiterName=tenant.optString("waiter",waiterName);} JSONObject settings=r.optJSONObject("settings"); restaurantConfig=mergeTaxConfig(restaurantConfig,settings); JSONObject restaurant=r.optJSONObject("restaurant"); restaurantConfig=mergeTaxConfig(restaurantConfig,restaurant); tables=r.optJSONArray("tables"); if(tables==null)tables=new JSONArray(); getSharedPreferences(PREFS,MODE_PRIVATE).edit().putString("tenant_name",tenantName).putString("slug",tenantSlug).apply(); showDashboard(""); }catch(Exception ex){showDashboard("Could not read table data. Pull refresh to retry.");} }); }

    /**
     * Rebuilds the dashboard from cached state: greeting card, refresh and scan buttons, the
     * service-call and ready-order buttons (kept in fields so polling can update their text), then
     * one card per table and sign-out. A null entry in tables is skipped.
     */
    private void showDashboard(String err){ onHome=true; shell("SERVICE DESK",tenantName.isEmpty()?"WAITER WORKSPACE":tenantName.toUpperCase(Locale.ROOT)); LinearLayout card=v(); card.setPadding(dp(16),dp(16),dp(16),dp(16)); card.setBackground(bg(lightTheme?Color.rgb(225,241,250):Color.rgb(13,39,63),lightTheme?Color.rgb(110,170,205):Color.rgb(30,91,128),18)); card.addView(text("Good service starts here",20,white,true)); TextView wel=text("Hello, "+(waiterName.isEmpty()?"Waiter":waiterName)+"  •  "+tables.length()+" active tables",13,muted,false); LinearLayout.LayoutParams p=lp(-1,-2); p.topMargin=dp(6); card.addView(wel,p); content.addView(card,lp(-1,-2)); if(!err.isEmpty())showError(err); LinearLayout row=h(); row.setPadding(0,dp(12),0,dp(4)); row.addView(button("↻  Refresh",false,()->loadTables(true)),new LinearLayout.LayoutParams(0,dp(48),1)); LinearLayout.LayoutParams scan=new LinearLayout.LayoutParams(0,dp(48),1); scan.leftMargin=dp(8); row.addView(button("▦  Take Order",true,()->scanQr()),scan); content.addView(row,lp(-1,-2)); serviceCallsButton=button("Customer Service Calls  •  "+pendingCallCount+" pending",false,()->showServiceCalls()); addButtonView(serviceCallsButton); readyOrdersButton=button("KOT Ready Orders  •  "+readyOrderCount+" ready",true,()->showReadyOrders()); addButtonView(readyOrdersButton); TextView hdr=text("TABLES & CUSTOMER OTPs",13,cyan,true); LinearLayout.LayoutParams hp=lp(-1,-2); hp.topMargin=dp(18); hp.bottomMargin=dp(8); content.addView(hdr,hp); if(tables.length()==0){TextView t=text("No active tables were found. Ask your Tenant Admin to check table setup.",14,muted,false);t.setPadding(dp(14),dp(18),dp(14),dp(18));t.setBackground(bg(panel,0,14));content.addView(t,lp(-1,-2));} for(int i=0;i<tables.length();i++){JSONObject t=tables.optJSONObject(i); if(t!=null)addTableCard(t);} addButton("Sign out",false,()->confirmLogout()); }

    /**
     * Like addButton() but for a button built beforehand, so a reference to it can be kept.
     */
    private void addButtonView(View b){LinearLayout.LayoutParams p=lp(-1,52);p.topMargin=dp(12);content.addView(b,p);}
    /**
     * Status is normalised to lower case with spaces and hyphens as underscores, so "In Use"
     * becomes "in_use"; occupied outranks reserved, which outranks available, and anything else
     * shows CHECK STATUS. The captain orders button appears only when that count is positive, and
     * clearing appears only with at least one order, enabled when the server allows it or every
     * order is served and paid.
     */
    private void addTableCard(JSONObject t){ String id=t.optString("id"), name=t.optString("name",t.optString("code","Table")), code=t.optString("code",name), outlet=t.optString("outlet_name","Main outlet"), otp=t.optString("otp","—"); String rawStatus=firstString(t,"status","table_status","availability_status","state").toLowerCase(Locale.ROOT).trim().replace(' ','_').replace('-','_'); boolean occupied=isTableOccupied(t,rawStatus); boolean reserved="reserved".equals(rawStatus)||"reservation".equals(rawStatus)||t.optBoolean("is_reserved"); boolean available="available".equals(rawStatus)||"vacant".equals(rawStatus)||"free".equals(rawStatus); String state=occupied?"OCCUPIED":(reserved?"RESERVED":(available?"AVAILABLE":"CHECK STATUS")); LinearLayout card=v(); card.setPadding(dp(15),dp(14),dp(15),dp(14)); card.setBackground(bg(panel,Color.rgb(40,65,90),16)); LinearLayout top=h(); LinearLayout tcol=v(); tcol.addView(text(name,18,white,true)); TextView sub=text(code+"  •  "+outlet,12,muted,false); LinearLayout.LayoutParams sp=lp(-1,-2); sp.topMargin=dp(3); tcol.addView(sub,sp); top.addView(tcol,new LinearLayout.LayoutParams(0,-2,1)); TextView pill=text(state,10,occupied?Color.rgb(255,120,90):(reserved?Color.rgb(255,190,90):green),true); pill.setPadding(dp(8),dp(6),dp(8),dp(6)); pill.setBackground(bg(Color.rgb(25,49,65),0,10)); top.addView(pill); card.addView(top); LinearLayout otpRow=h(); otpRow.setPadding(dp(12),dp(10),dp(12),dp(10)); otpRow.setBackground(bg(lightTheme?Color.rgb(239,245,250):Color.rgb(7,20,35),0,12)); LinearLayout col=v(); col.addView(text("CUSTOMER OTP",10,muted,true)); TextView o=text(otp,24,cyan,true); LinearLayout.LayoutParams op=lp(-1,-2); op.topMargin=dp(2); col.addView(o,op); otpRow.addView(col,new LinearLayout.LayoutParams(0,-2,1)); otpRow.addView(button("New OTP",false,()->generateOtp(id)),lp(105,44)); LinearLayout.LayoutParams rp=lp(-1,-2); rp.topMargin=dp(12); card.addView(otpRow,rp); if(t.optBoolean("otp_error"))card.addView(text("OTP unavailable. Generate a fresh code.",11,red,false)); Button customerOrders=button("Customer Orders  •  "+t.optInt("customer_qr_order_count",0),true,()->loadCustomerTableOrders(id,name,code)); LinearLayout.LayoutParams co=lp(-1,46); co.topMargin=dp(10); card.addView(customerOrders,co); if(t.optInt("captain_order_count",0)>0){ Button captainOrders=button("Captain Orders  •  "+t.optInt("captain_order_count"),false,()->loadTableOrders(id,name,code)); LinearLayout.LayoutParams ca=lp(-1,44); ca.topMargin=dp(8); card.addView(captainOrders,ca); } int totalOrders=t.optInt("customer_qr_order_count",0)+t.optInt("captain_order_count",0); boolean clearAllowed=t.optBoolean("can_clear_table")||(t.optBoolean("all_orders_served")&&t.optBoolean("all_payments_paid")&&totalOrders>0); if(totalOrders>0){Button clear=button(clearAllowed?"✓  Clear Table":"Clear Table  •  Serve & pay all orders first",clearAllowed,()->confirmClearTable(id,name,code)); clear.setEnabled(clearAllowed); clear.setAlpha(clearAllowed?1f:0.58f); LinearLayout.LayoutParams cp=lp(-1,48); cp.topMargin=dp(8); card.addView(clear,cp);} LinearLayout.LayoutParams cp=lp(-1,-2); cp.bottomMargin=dp(12); content.addView(card,cp); }
    /**
     * After a confirmed clear, success shows the server message and refreshes; failure shows the
     * server error in a dialog and still reloads tables so the card reflects current state.
     */
    private void confirmClearTable(String id,String name,String code){new AlertDialog.Builder(this).setTitle("Clear "+name+"?").setMessage("This table can be released only when every order is served and fully paid. Confirm that the table is ready for the next customer.").setNegativeButton("Cancel",null).setPositiveButton("Clear table",(d,x)->request("POST","/tables/"+urlEncode(id)+"/clear",new JSONObject(),true,(r,e)->{ if(e!=null){new AlertDialog.Builder(this).setTitle("Table not cleared").setMessage(e).setPositiveButton("OK",null).show(); loadTables(false); return;} Toast.makeText(this,r.optString("message","Table cleared successfully."),Toast.LENGTH_LONG).show(); loadTables(true); })).show();}

    /**
     * Lists service calls from an events request covering the last 7200 seconds (two hours); it
     * does not move the polling cursor, and it updates the pending count shown on the dashboard.
     */
    private void showServiceCalls(){ request("GET","/events?since="+((System.currentTimeMillis()/1000)-7200),null,true,(r,e)->{ if(e!=null){showDashboard(e);return;} JSONArray calls=r.optJSONArray("service_calls"); pendingCallCount=calls==null?0:calls.length(); onHome=false; shell("CUSTOMER SERVICE","PENDING REQUESTS  •  "+pendingCallCount); addButton("↻  Refresh calls",false,()->showServiceCalls()); if(calls==null||calls.length()==0){ TextView empty=text("✓  All caught up\n\nThere are no pending customer service calls right now.",16,muted,true); empty.setPadding(dp(18),dp(22),dp(18),dp(22)); empty.setBackground(bg(panel,Color.rgb(40,65,90),16)); content.addView(empty,lp(-1,-2)); } else for(int i=0;i<calls.length();i++){JSONObject c=calls.optJSONObject(i); if(c!=null)addServiceCallCard(c);} addButton("←  Back to dashboard",false,()->loadTables(false)); }); }
    /**
     * Missing table, message or time values fall back through safe(); resolving asks for
     * confirmation, posts to the call's resolve path, and reloads this list on success or shows an
     * error banner on failure.
     */
    private void addServiceCallCard(JSONObject call){ String id=call.optString("id"), table=safe(call,"table","Table"), message=safe(call,"message","Customer needs waiter service"), calledAt=safe(call,"called_at",""); LinearLayout card=v(); card.setPadding(dp(16),dp(15),dp(16),dp(15)); card.setBackground(bg(panel,Color.rgb(50,82,108),16)); LinearLayout top=h(); top.addView(text("Table "+table,19,white,true),new LinearLayout.LayoutParams(0,-2,1)); TextView badge=text("NEEDS ATTENTION",10,red,true); badge.setPadding(dp(8),dp(6),dp(8),dp(6)); badge.setBackground(bg(lightTheme?Color.rgb(255,232,234):Color.rgb(65,31,42),0,10)); top.addView(badge); card.addView(top); TextView msg=text(message,14,muted,false); LinearLayout.LayoutParams mp=lp(-1,-2); mp.topMargin=dp(10); card.addView(msg,mp); if(!calledAt.isEmpty()){TextView time=text("Called: "+calledAt,11,muted,false); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(6); card.addView(time,tp);} Button done=button("✓  Mark as resolved",true,()->new AlertDialog.Builder(this).setTitle("Resolve customer call?").setMessage("Confirm after attending Table "+table+".").setNegativeButton("Cancel",null).setPositiveButton("Mark resolved",(dd,x)->request("POST","/calls/"+urlEncode(id)+"/resolve",new JSONObject(),true,(rr,ee)->{if(ee!=null)showError(ee);else{Toast.makeText(this,"Customer call resolved",Toast.LENGTH_SHORT).show();showServiceCalls();}})).show()); LinearLayout.LayoutParams dp2=lp(-1,48); dp2.topMargin=dp(13); card.addView(done,dp2); LinearLayout.LayoutParams cp=lp(-1,-2); cp.bottomMargin=dp(12); content.addView(card,cp); }

    /**
     * Loads kitchen-ready orders, stores their count for the dashboard button, and lists them with
     * refresh and back buttons.
     */
    private void showReadyOrders(){ request("GET","/ready-orders",null,true,(r,e)->{ if(e!=null){showDashboard(e);return;} JSONArray orders=r.optJSONArray("orders"); readyOrderCount=orders==null?0:orders.length(); onHome=false; shell("KOT READY ORDERS","READY TO SERVE  •  "+readyOrderCount); addButton("↻  Refresh ready orders",false,()->showReadyOrders()); if(orders==null||orders.length()==0){TextView empty=text("✓  No orders waiting\n\nThe kitchen has no ready orders awaiting service.",16,muted,true);empty.setPadding(dp(18),dp(22),dp(18),dp(22));empty.setBackground(bg(panel,Color.rgb(40,65,90),16));content.addView(empty,lp(-1,-2));} else for(int i=0;i<orders.length();i++){JSONObject o=orders.optJSONObject(i); if(o!=null)addReadyOrderCard(o);} addButton("←  Back to dashboard",false,()->loadTables(false)); }); }
    /**
     * The view and served buttons capture this order object, so both act on the data as fetched,
     * not on a fresh copy.
     */
    private void addReadyOrderCard(JSONObject order){ String invoice=safe(order,"invoice_no","Order #"+order.optString("id")), table=safe(order,"table","Table"), customer=safe(order,"customer","Walk-in customer"); LinearLayout card=v(); card.setPadding(dp(16),dp(15),dp(16),dp(15)); card.setBackground(bg(panel,Color.rgb(50,82,108),16)); LinearLayout top=h(); top.addView(text(invoice,17,white,true),new LinearLayout.LayoutParams(0,-2,1)); TextView badge=text("READY",11,green,true); badge.setPadding(dp(9),dp(6),dp(9),dp(6)); badge.setBackground(bg(lightTheme?Color.rgb(222,248,237):Color.rgb(18,63,54),0,10)); top.addView(badge); card.addView(top); TextView info=text("Table "+table+"  •  "+customer,13,muted,false); LinearLayout.LayoutParams ip=lp(-1,-2); ip.topMargin=dp(9); card.addView(info,ip); TextView total=text("₹"+money(order.optDouble("total",0)),20,cyan,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(7); card.addView(total,tp); LinearLayout actions=h(); Button view=button("View details",false,()->showReadyOrderDetails(order)); Button served=button("✓  Mark served",true,()->confirmMarkServed(order)); actions.addView(view,new LinearLayout.LayoutParams(0,dp(46),1)); LinearLayout.LayoutParams sp=lp(-2,46); sp.leftMargin=dp(8); actions.addView(served,sp); LinearLayout.LayoutParams ap=lp(-1,-2); ap.topMargin=dp(12); card.addView(actions,ap); LinearLayout.LayoutParams cp=lp(-1,-2); cp.bottomMargin=dp(12); content.addView(card,cp); }
    /**
     * Builds a plain-text summary with items found by orderItems(); "Back to list" fetches the
     * ready list again rather than just closing.
     */
    private void showReadyOrderDetails(JSONObject order){ if(order==null)return; StringBuilder sb=new StringBuilder(); sb.append("Table: ").append(safe(order,"table","Table")).append("\n").append("Customer: ").append(safe(order,"customer","Walk-in customer")).append("\n").append("Invoice: ").append(safe(order,"invoice_no","—")).append("\n").append("Total: ₹").append(money(order.optDouble("total",0))).append("\n\nITEMS\n"); JSONArray items=orderItems(order); if(items!=null)for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i); if(it!=null)sb.append("• ").append(safe(it,"name","Item")).append(" × ").append(it.optInt("qty",1)).append("  ( ").append(safe(it,"portion","Full")).append(" )").append("\n");} new AlertDialog.Builder(this).setTitle("Ready order details").setMessage(sb.toString()).setNegativeButton("Back to list",(d,x)->showReadyOrders()).setPositiveButton("Mark served",(d,x)->confirmMarkServed(order)).show(); }
    /**
     * After confirmation, posts to the order's served path and reloads the ready list, so the
     * served order drops out once the server stops returning it.
     */
    private void confirmMarkServed(JSONObject order){ String id=order.optString("id"); new AlertDialog.Builder(this).setTitle("Mark order served?").setMessage("Confirm that order "+safe(order,"invoice_no","#"+id)+" has been delivered to the table.").setNegativeButton("Cancel",null).setPositiveButton("Mark served",(d,x)->request("POST","/orders/"+urlEncode(id)+"/served",new JSONObject(),true,(r,e)->{if(e!=null)showError(e);else{Toast.makeText(this,"Order marked served",Toast.LENGTH_SHORT).show();showReadyOrders();}})).show(); }

    /**
     * Errors are shown in a dialog over the current screen instead of replacing it.
     */
    private void loadTableOrders(String id,String name,String code){ request("GET","/tables/"+urlEncode(id)+"/orders",null,true,(r,e)->{ if(e!=null){ new AlertDialog.Builder(this).setTitle("Captain Orders • "+name).setMessage(e).setPositiveButton("OK",null).show(); return; } showCaptainOrderList(r.optJSONArray("orders"),id,name,code); }); }
    /**
     * Same flow as loadTableOrders() but against the customer-orders path, for orders placed from
     * the table QR.
     */
    private void loadCustomerTableOrders(String id,String name,String code){ request("GET","/tables/"+urlEncode(id)+"/customer-orders",null,true,(r,e)->{ if(e!=null){ new AlertDialog.Builder(this).setTitle("Customer Orders • "+name).setMessage(e).setPositiveButton("OK",null).show(); return; } showCustomerOrderList(r.optJSONArray("orders"),id,name,code); }); }
    /**
     * The local header here is a card inside content and shadows the shell header field. Each card
     * shows status and payment status with underscores turned into spaces and upper-cased, and the
     * total from orderTotal(); an order with no invoice number is labelled by id or by its
     * one-based position.
     */
    private void showCustomerOrderList(JSONArray orders,String id,String name,String code){ onHome=false; shell("CUSTOMER ORDERS",name+"  •  "+code); LinearLayout header=v(); header.setPadding(dp(16),dp(15),dp(16),dp(15)); header.setBackground(bg(panel,cyan,16)); header.addView(text("TABLE QR CUSTOMER ORDERS",11,cyan,true)); TextView t=text(name,23,white,true); LinearLayout.LayoutParams hp=lp(-1,-2); hp.topMargin=dp(4); header.addView(t,hp); TextView help=text("Orders submitted by customers from this table’s QR code. Captain orders are listed separately.",12,muted,false); LinearLayout.LayoutParams mp=lp(-1,-2); mp.topMargin=dp(6); header.addView(help,mp); content.addView(header,lp(-1,-2)); addButton("↻  Refresh customer orders",false,()->loadCustomerTableOrders(id,name,code)); if(orders!=null&&orders.length()>0){ for(int i=0;i<orders.length();i++){ JSONObject o=orders.optJSONObject(i); if(o==null)continue; String invoice=safe(o,"invoice_no","Order #"+safe(o,"id",String.valueOf(i+1))); String status=safe(o,"status","ordered").replace('_',' ').toUpperCase(Locale.ROOT); String payment=safe(o,"payment_status","pending").replace('_',' ').toUpperCase(Locale.ROOT); LinearLayout card=v(); card.setPadding(dp(15),dp(14),dp(15),dp(14)); card.setBackground(bg(panel,Color.rgb(47,73,98),15)); LinearLayout top=h(); top.addView(text(invoice,16,white,true),new LinearLayout.LayoutParams(0,-2,1)); TextView badge=text(status,10,cyan,true); badge.setPadding(dp(8),dp(5),dp(8),dp(5)); badge.setBackground(bg(lightTheme?Color.rgb(224,242,250):Color.rgb(13,48,69),0,9)); top.addView(badge); card.addView(top); TextView meta=text(safe(o,"customer","Table QR Customer")+"  •  "+safe(o,"created_at","Time not provided")+"\nPayment: "+payment,12,muted,false); LinearLayout.LayoutParams mp2=lp(-1,-2); mp2.topMargin=dp(8); card.addView(meta,mp2); TextView total=text("₹"+money(orderTotal(o)),22,cyan,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(8); card.addView(total,tp); Button view=button("View order details  →",true,()->showOrderDetailPanel("Customer Order Details",o,name,code,"All customer orders",()->loadCustomerTableOrders(id,name,code),"Close",null)); LinearLayout.LayoutParams vp=lp(-1,44); vp.topMargin=dp(12); card.addView(view,vp); LinearLayout.LayoutParams cp=lp(-1,-2); cp.topMargin=dp(10); content.addView(card,cp); } } else { LinearLayout empty=v(); empty.setPadding(dp(18),dp(22),dp(18),dp(22)); empty.setBackground(bg(panel,Color.rgb(45,68,91),15)); empty.addView(text("No customer QR orders yet",18,white,true)); TextView msg=text("Orders placed by customers using this table QR will appear here.",13,muted,false); LinearLayout.LayoutParams emp=lp(-1,-2); emp.topMargin=dp(7); empty.addView(msg,emp); content.addView(empty,lp(-1,-2)); } addButton("←  Back to tables",false,()->loadTables(false)); }
    /**
     * Same layout as the customer list without the payment line; the detail button goes through
     * showCaptainOrderDetail(), which may fetch items first.
     */
    private void showCaptainOrderList(JSONArray orders,String id,String name,String code){ onHome=false; shell("TABLE ORDERS",name+"  •  "+code); LinearLayout header=v(); header.setPadding(dp(16),dp(15),dp(16),dp(15)); header.setBackground(bg(panel,cyan,16)); header.addView(text("CAPTAIN ORDER HISTORY",11,cyan,true)); TextView t=text(name,23,white,true); LinearLayout.LayoutParams hp=lp(-1,-2); hp.topMargin=dp(4); header.addView(t,hp); TextView help=text("Select an order to inspect dishes, quantities, GST and the bill total.",12,muted,false); LinearLayout.LayoutParams mp=lp(-1,-2); mp.topMargin=dp(6); header.addView(help,mp); content.addView(header,lp(-1,-2)); addButton("↻  Refresh orders",false,()->loadTableOrders(id,name,code)); if(orders!=null&&orders.length()>0){ for(int i=0;i<orders.length();i++){ JSONObject o=orders.optJSONObject(i); if(o==null)continue; String invoice=safe(o,"invoice_no","Order #"+safe(o,"id",String.valueOf(i+1))); String status=safe(o,"status","pending").replace('_',' ').toUpperCase(Locale.ROOT); LinearLayout card=v(); card.setPadding(dp(15),dp(14),dp(15),dp(14)); card.setBackground(bg(panel,Color.rgb(47,73,98),15)); LinearLayout top=h(); top.addView(text(invoice,16,white,true),new LinearLayout.LayoutParams(0,-2,1)); TextView badge=text(status,10,cyan,true); badge.setPadding(dp(8),dp(5),dp(8),dp(5)); badge.setBackground(bg(lightTheme?Color.rgb(224,242,250):Color.rgb(13,48,69),0,9)); top.addView(badge); card.addView(top); TextView meta=text(safe(o,"customer","Captain Order")+"  •  "+safe(o,"created_at","Time not provided"),12,muted,false); LinearLayout.LayoutParams mp2=lp(-1,-2); mp2.topMargin=dp(8); card.addView(meta,mp2); TextView total=text("₹"+money(orderTotal(o)),22,cyan,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(8); card.addView(total,tp); Button view=button("View order details  →",true,()->showCaptainOrderDetail(o,id,name,code)); LinearLayout.LayoutParams vp=lp(-1,44); vp.topMargin=dp(12); card.addView(view,vp); LinearLayout.LayoutParams cp=lp(-1,-2); cp.topMargin=dp(10); content.addView(card,cp); } } else { LinearLayout empty=v(); empty.setPadding(dp(18),dp(22),dp(18),dp(22)); empty.setBackground(bg(panel,Color.rgb(45,68,91),15)); empty.addView(text("No captain orders yet",18,white,true)); TextView msg=text("Orders placed for this table will appear here.",13,muted,false); LinearLayout.LayoutParams emp=lp(-1,-2); emp.topMargin=dp(7); empty.addView(msg,emp); content.addView(empty,lp(-1,-2)); } addButton("←  Back to tables",false,()->loadTables(false)); }
    /**
     * Tries total, then grand_total, then amount, and gives 0 when none is numeric.
     */
    private double orderTotal(JSONObject o){ return o==null?0:o.optDouble("total",o.optDouble("grand_total",o.optDouble("amount",0))); }
    /**
     * Shows the list entry directly when it carries items or has no id; otherwise fetches the full
     * order, unwraps an "order" wrapper when present, and falls back to the list entry when the
     * fetch returns no items, including on error.
     */
    private void showCaptainOrderDetail(JSONObject order,String id,String name,String code){ if(order==null)return; if(orderItems(order)!=null&&orderItems(order).length()>0){ showOrderDetailPanel("Captain Order Details",order,name,code,"All table orders",()->loadTableOrders(id,name,code),"Close",null); return; } String orderId=firstString(order,"id","order_id"); if(orderId.isEmpty()){ showOrderDetailPanel("Captain Order Details",order,name,code,"All table orders",()->loadTableOrders(id,name,code),"Close",null); return; } request("GET","/orders/"+urlEncode(orderId),null,true,(r,e)->{ JSONObject actual=r!=null&&r.optJSONObject("order")!=null?r.optJSONObject("order"):r; showOrderDetailPanel("Captain Order Details",actual!=null&&orderItems(actual)!=null&&orderItems(actual).length()>0?actual:order,name,code,"All table orders",()->loadTableOrders(id,name,code),"Close",null); }); }
    /**
     * Called after a successful submit; without an order object in the reply it shows a short
     * confirmation, otherwise the full panel with actions to return to tables or start another
     * order for the same table token.
     */
    private void showOrderReceipt(JSONObject order){ if(order==null){ new AlertDialog.Builder(this).setTitle("Order submitted").setMessage("Order sent to KOT successfully.").setPositiveButton("Back to tables",(d,x)->loadTables(false)).show(); return; } String table=activeTable!=null?safe(activeTable,"name",safe(activeTable,"code","Table")):"Table"; showOrderDetailPanel("Order placed successfully",order,table,activeTable==null?"":safe(activeTable,"code",""),"Back to tables",()->loadTables(false),"Place another",()->loadMenu(activeTableToken)); }
    /**
     * Renders an order in a scrolling dialog; each line shows qty*price, so qty 2 at 120.00 shows
     * 240.00. Bill figures come from server fields with fallbacks, and Total GST uses tax, then
     * gst_amount, then CGST plus SGST. The window is resized to 94% of screen width and full
     * height after show().
     */
    private void showOrderDetailPanel(String title,JSONObject order,String tableName,String tableCode,String positiveText,Runnable positiveAction,String negativeText,Runnable negativeAction){ ScrollView sc=new ScrollView(this); sc.setFillViewport(true); sc.setBackgroundColor(navy); LinearLayout c=v(); c.setPadding(dp(16),dp(16),dp(16),dp(16)); c.setBackgroundColor(navy); sc.addView(c); LinearLayout hero=v(); hero.setPadding(dp(16),dp(15),dp(16),dp(15)); hero.setBackground(bg(panel,cyan,16)); hero.addView(text(title,20,white,true)); TextView invoice=text(safe(order,"status","ordered").replace('_',' ').toUpperCase(Locale.ROOT)+"  •  "+safe(order,"invoice_no","Order"),12,cyan,true); LinearLayout.LayoutParams ip=lp(-1,-2); ip.topMargin=dp(7); hero.addView(invoice,ip); TextView table=text("TABLE  "+(tableName==null?"Table":tableName)+((tableCode==null||tableCode.isEmpty())?"":"  •  "+tableCode),14,white,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(9); hero.addView(table,tp); TextView customer=text("Customer: "+safe(order,"customer","Captain Order")+"\nPlaced: "+safe(order,"created_at","Just now"),12,muted,false); LinearLayout.LayoutParams cp=lp(-1,-2); cp.topMargin=dp(6); hero.addView(customer,cp); c.addView(hero,lp(-1,-2)); TextView items=text("ORDER ITEMS",12,cyan,true); LinearLayout.LayoutParams lb=lp(-1,-2); lb.topMargin=dp(18); lb.bottomMargin=dp(8); c.addView(items,lb); JSONArray ia=orderItems(order); if(ia!=null&&ia.length()>0){ for(int i=0;i<ia.length();i++){ JSONObject it=ia.optJSONObject(i); if(it==null)continue; double price=it.optDouble("price",0); int q=it.optInt("qty",1); String portion=safe(it,"portion","Full"); LinearLayout item=v(); item.setPadding(dp(13),dp(12),dp(13),dp(12)); item.setBackground(bg(panel,Color.rgb(48,72,96),13)); LinearLayout row=h(); row.addView(text(safe(it,"name","Menu item"),15,white,true),new LinearLayout.LayoutParams(0,-2,1)); row.addView(text("₹"+money(q*price),16,cyan,true)); item.addView(row); TextView line=text(portion+" plate  ×  "+q+"  •  ₹"+money(price)+" each",12,muted,false); LinearLayout.LayoutParams lp3=lp(-1,-2); lp3.topMargin=dp(6); item.addView(line,lp3); LinearLayout.LayoutParams ip2=lp(-1,-2); ip2.bottomMargin=dp(8); c.addView(item,ip2); } } LinearLayout bill=v(); bill.setPadding(dp(14),dp(12),dp(14),dp(12)); bill.setBackground(bg(panel,Color.rgb(48,72,96),14)); bill.addView(text("BILL SUMMARY",12,cyan,true)); addBillRow(bill,"Subtotal",order.optDouble("subtotal",order.optDouble("sub_total",0)),false); double cgst=order.optDouble("cgst_amount",order.optDouble("cgst",0)); double sgst=order.optDouble("sgst_amount",order.optDouble("sgst",0)); addBillRow(bill,"CGST ("+money(order.optDouble("cgst_percent",0))+"%)",cgst,false); addBillRow(bill,"SGST ("+money(order.optDouble("sgst_percent",0))+"%)",sgst,false); addBillRow(bill,"Total GST",order.optDouble("tax",order.optDouble("gst_amount",cgst+sgst)),false); View div=new View(this); div.setBackgroundColor(muted); LinearLayout.LayoutParams dp2=lp(-1,1); dp2.topMargin=dp(8); dp2.bottomMargin=dp(8); bill.addView(div,dp2); addBillRow(bill,"GRAND TOTAL",order.optDouble("total",0),true); LinearLayout.LayoutParams bp=lp(-1,-2); bp.topMargin=dp(4); c.addView(bill,bp); AlertDialog d=new AlertDialog.Builder(this).setView(sc).setPositiveButton(positiveText,(dd,x)->{if(positiveAction!=null)positiveAction.run();}).setNegativeButton(negativeText,(dd,x)->{if(negativeAction!=null)negativeAction.run();}).create(); d.show(); d.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*.94),-1); d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
    /**
     * Bold rows are larger, use the cyan amount color and a smaller top gap, for the grand total
     * line.
     */
    private void addBillRow(LinearLayout bill,String label,double amount,boolean bold){LinearLayout lr=h();lr.addView(text(label,bold?15:13,bold?white:muted,bold),new LinearLayout.LayoutParams(0,-2,1));lr.addView(text("₹"+money(amount),bold?18:13,bold?cyan:white,true));LinearLayout.LayoutParams p=lp(-1,-2);p.topMargin=dp(bold?4:8);bill.addView(lr,p);}
    /**
     * Formats with two decimals in the default locale, so 252 becomes "252.00", or "252,00" where
     * the locale uses a decimal comma.
     */
    private String money(double v){return String.format(Locale.getDefault(),"%.2f",v);}

    /**
     * Clears the cart before fetching, so each scan starts a new order; tax keys are layered as
     * restaurant, then tenant, then settings, the last one winning.
     */
    private void loadMenu(String tableToken){ activeTableToken=tableToken; cart.clear(); cartPortions.clear(); request("GET","/captain-order/"+urlEncode(tableToken),null,true,(r,e)->{ if(e!=null){showDashboard(e);return;} menuItems=r.optJSONArray("items"); activeTable=r.optJSONObject("table"); JSONObject restaurant=r.optJSONObject("restaurant"); restaurantConfig=mergeTaxConfig(restaurantConfig,restaurant); JSONObject tenant=r.optJSONObject("tenant"); restaurantConfig=mergeTaxConfig(restaurantConfig,tenant); JSONObject settings=r.optJSONObject("settings"); restaurantConfig=mergeTaxConfig(restaurantConfig,settings); if(menuItems==null)menuItems=new JSONArray(); showMenu(""); }); }
    /**
     * Rebuilds the menu screen, restoring the customer drafts into the new fields; every keystroke
     * in the search box re-filters the item list.
     */
    private void showMenu(String error){ onHome=false; String tableName=activeTable==null?"Table":activeTable.optString("name",activeTable.optString("code","Table")), tableCode=activeTable==null?"":activeTable.optString("code",""); shell("CAPTAIN ORDER",tenantName); LinearLayout table=v(); table.setPadding(dp(15),dp(13),dp(15),dp(13)); table.setBackground(bg(Color.rgb(13,48,69),cyan,15)); table.addView(text("ORDER FOR TABLE",11,cyan,true)); TextView tt=text(tableName+(tableCode.isEmpty()?"":"  •  "+tableCode),22,white,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(4); table.addView(tt,tp); content.addView(table,lp(-1,-2)); TextView help=text("Choose menu items for this table. Customer details are optional.",13,muted,false); LinearLayout.LayoutParams hp=lp(-1,-2); hp.topMargin=dp(12); hp.bottomMargin=dp(8); content.addView(help,hp); label("CUSTOMER NAME (OPTIONAL)"); customerNameInput=field("Enter customer name",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS); customerNameInput.setText(customerNameDraft); label("MOBILE NUMBER (OPTIONAL)"); customerPhoneInput=field("10-digit mobile number",InputType.TYPE_CLASS_PHONE); customerPhoneInput.setText(customerPhoneDraft); if(!error.isEmpty())showError(error); label("SEARCH MENU"); menuSearch=field("Search dishes or categories",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); menuSearch.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){renderMenuItems(s.toString());} public void afterTextChanged(Editable s){}}); menuItemsContainer=v(); content.addView(menuItemsContainer,lp(-1,-2)); renderMenuItems(""); addButton("Review order & send to kitchen",true,()->showOrderPreview()); addButton("Cancel and return to tables",false,()->{customerNameDraft="";customerPhoneDraft="";loadTables(false);}); }

    /**
     * Filters by a case-insensitive substring of name, description and category joined with
     * spaces, and shows a different empty message when nothing exists versus nothing matches.
     */
    private void renderMenuItems(String query) { if(menuItemsContainer==null) return; menuItemsContainer.removeAllViews(); String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); int shown = 0; for(int i=0;i<menuItems.length();i++) { JSONObject item=menuItems.optJSONObject(i); if(item==null) continue; String name=safe(item,"name","Menu item"), desc=safe(item,"description",""), category=safe(item,"category","Menu"); boolean match=q.isEmpty() || (name+" "+desc+" "+category).toLowerCase(Locale.ROOT).contains(q); if(!match) continue; shown++; addMenuItem(item); } if(shown==0) { TextView empty=text(q.isEmpty()?"No menu items available.":"No menu items match your search.",13,muted,false); empty.setPadding(dp(12),dp(18),dp(12),dp(18)); menuItemsContainer.addView(empty); } }
    /**
     * A Half row is added only when half_price is positive; a null half_price counts as 0, so such
     * items offer only Full.
     */
    private void addMenuItem(JSONObject item) { String id=item.optString("id"), name=safe(item,"name","Menu item"), desc=safe(item,"description",""); double price=item.optDouble("price",0), halfPrice=item.isNull("half_price")?0:item.optDouble("half_price",0); boolean hasHalf=halfPrice>0; LinearLayout box=v(); box.setPadding(dp(13),dp(12),dp(13),dp(12)); box.setBackground(bg(panel,Color.rgb(40,65,90),14)); TextView dishName=text(name,16,white,true); box.addView(dishName); if(!desc.isEmpty()){ TextView details=text(desc,12,muted,false); LinearLayout.LayoutParams dp=lp(-1,-2); dp.topMargin=dp(3); box.addView(details,dp); } addPortionQuantityRow(box,id,"Full",price); if(hasHalf) addPortionQuantityRow(box,id,"Half",halfPrice); LinearLayout.LayoutParams cp=lp(-1,-2); cp.bottomMargin=dp(9); menuItemsContainer.addView(box,cp); }
    /**
     * Quantity is read from the cart when the row is built, so filtering or rebuilding keeps the
     * counts. Minus stops at zero and removes the key at zero, which keeps cart.isEmpty()
     * meaningful; two plus taps on "42|Half" store 2.
     */
    private void addPortionQuantityRow(LinearLayout parent,String id,String portion,double price) { String key=id+"|"+portion; LinearLayout row=h(); row.setPadding(dp(9),dp(7),dp(9),dp(7)); row.setBackground(bg(lightTheme?Color.rgb(241,246,251):Color.rgb(9,22,38),Color.rgb(40,65,90),11)); LinearLayout label=v(); label.addView(text(portion+" plate",13,white,true)); TextView priceText=text("₹"+money(price)+" each",12,cyan,true); LinearLayout.LayoutParams pp=lp(-1,-2); pp.topMargin=dp(2); label.addView(priceText,pp); row.addView(label,new LinearLayout.LayoutParams(0,-2,1)); Button minus=button("−",false,()->{}); minus.setMinWidth(dp(38)); TextView qty=text(String.valueOf(cart.getOrDefault(key,0)),16,white,true); qty.setGravity(Gravity.CENTER); Button plus=button("+",true,()->{}); plus.setMinWidth(dp(38)); row.addView(minus,lp(42,40)); row.addView(qty,lp(34,40)); row.addView(plus,lp(42,40)); minus.setOnClickListener(v->{ int q=Math.max(0,cart.getOrDefault(key,0)-1); if(q==0)cart.remove(key); else cart.put(key,q); qty.setText(String.valueOf(q)); }); plus.setOnClickListener(v->{ int q=cart.getOrDefault(key,0)+1; cart.put(key,q); qty.setText(String.valueOf(q)); }); LinearLayout.LayoutParams rp=lp(-1,-2); rp.topMargin=dp(8); parent.addView(row,rp); }

    /**
     * Saves the drafts, checks the cart and phone (an optional +91 or 91, then ten digits starting
     * 6 to 9, so "+919876543210" passes and "5123456789" fails), then builds the review. Rates
     * come from the restaurant config overlaid with the table, and a menu item's own rate
     * overrides them. With only a 5% GST rate, 2 x 120.00 gives subtotal 240.00, CGST 6.00, SGST
     * 6.00, preview 252.00. Send dismisses the dialog and calls submitOrder().
     */
    private void showOrderPreview() { customerNameDraft=customerNameInput==null?"":customerNameInput.getText().toString().trim(); customerPhoneDraft=customerPhoneInput==null?"":customerPhoneInput.getText().toString().trim(); if(cart.isEmpty()){showMenu("Add at least one full or half portion before sending the order.");return;} if(!customerPhoneDraft.isEmpty()&&!customerPhoneDraft.matches("(?:\\+91|91)?[6-9][0-9]{9}")){showMenu("Enter a valid 10-digit Indian mobile number, or leave it blank.");return;} LinearLayout wrap=v(); wrap.setBackgroundColor(navy); wrap.setPadding(dp(12),dp(8),dp(12),dp(12)); ScrollView scroll=new ScrollView(this); LinearLayout list=v(); list.setPadding(dp(4),dp(8),dp(4),dp(12)); scroll.addView(list); LinearLayout head=v(); head.setPadding(dp(15),dp(14),dp(15),dp(14)); head.setBackground(bg(panel,cyan,15)); head.addView(text("ORDER REVIEW",11,cyan,true)); String tableText=activeTable==null?"Table":("Table "+safe(activeTable,"name",safe(activeTable,"code","Table"))); head.addView(text(tableText,20,white,true)); TextView info=text("Review every dish, quantity and price before sending to the kitchen.",12,muted,false); LinearLayout.LayoutParams ip=lp(-1,-2); ip.topMargin=dp(6); head.addView(info,ip); list.addView(head,lp(-1,-2)); double subTotal=0; for(Map.Entry<String,Integer> e:cart.entrySet()){ if(e.getValue()<=0)continue; String[] parts=e.getKey().split("\\|",2); JSONObject item=findMenuItem(parts[0]); if(item==null)continue; String portion=parts.length>1?parts[1]:"Full", name=safe(item,"name","Menu item"); double unit=priceFor(item,portion), total=unit*e.getValue(); subTotal+=total; LinearLayout row=v(); row.setPadding(dp(12),dp(11),dp(12),dp(11)); row.setBackground(bg(panel,Color.rgb(46,71,95),12)); LinearLayout line=h(); line.addView(text(name,14,white,true),new LinearLayout.LayoutParams(0,-2,1)); line.addView(text("₹"+money(total),15,cyan,true)); row.addView(line); TextView detail=text(portion+" portion  ×  "+e.getValue()+"  @ ₹"+money(unit)+" each",12,muted,false); LinearLayout.LayoutParams dp=lp(-1,-2); dp.topMargin=dp(5); row.addView(detail,dp); LinearLayout.LayoutParams rp=lp(-1,-2); rp.topMargin=dp(8); list.addView(row,rp); } JSONObject tax=mergeTaxConfig(restaurantConfig,activeTable); double gstRate=taxRate(tax,"gst_rate","gst_percent","gst_percentage","gst_rate_percent","gst_percentage_value","gst","tax_rate","tax_percent","tax_percentage","tax_percent_value","rate"); double cgstRate=taxRate(tax,"cgst_rate","cgst_percent","cgst_percentage","cgst_percentage_value","cgst"); double sgstRate=taxRate(tax,"sgst_rate","sgst_percent","sgst_percentage","sgst_percentage_value","sgst"); boolean gstEnabled=gstIsEnabled(tax);
        // A combined GST rate is split evenly; a missing CGST or SGST rate takes the other one.
        if(cgstRate<=0&&sgstRate<=0&&gstRate>0){cgstRate=gstRate/2;sgstRate=cgstRate;} else if(cgstRate<=0&&sgstRate>0)cgstRate=sgstRate; else if(sgstRate<=0&&cgstRate>0)sgstRate=cgstRate; double cgstAmount=0,sgstAmount=0; boolean appliedProductGst=false; for(Map.Entry<String,Integer> e:cart.entrySet()){ if(e.getValue()<=0)continue; String[] parts=e.getKey().split("\\|",2); JSONObject item=findMenuItem(parts[0]); if(item==null)continue; String portion=parts.length>1?parts[1]:"Full"; double line=priceFor(item,portion)*e.getValue(); JSONObject itemTax=mergeTaxConfig(tax,item); double itemGst=taxRate(itemTax,"gst_rate","gst_percent","gst_percentage","gst_rate_percent","gst_percentage_value","gst","tax_rate","tax_percent","tax_percentage","rate"); double itemCgst=taxRate(itemTax,"cgst_rate","cgst_percent","cgst_percentage","cgst_percentage_value","cgst"); double itemSgst=taxRate(itemTax,"sgst_rate","sgst_percent","sgst_percentage","sgst_percentage_value","sgst"); if(itemCgst<=0&&itemSgst<=0&&itemGst>0){itemCgst=itemGst/2;itemSgst=itemCgst;} else if(itemCgst<=0&&itemSgst>0)itemCgst=itemSgst; else if(itemSgst<=0&&itemCgst>0)itemSgst=itemCgst; if(itemCgst>0||itemSgst>0){appliedProductGst=true;cgstAmount+=line*itemCgst/100;sgstAmount+=line*itemSgst/100;} else {cgstAmount+=line*cgstRate/100;sgstAmount+=line*sgstRate/100;} } if(!appliedProductGst&&cgstRate<=0&&sgstRate<=0&&gstRate>0){cgstAmount=subTotal*(gstRate/2)/100;sgstAmount=cgstAmount;} double totalTax=cgstAmount+sgstAmount; LinearLayout breakup=v(); breakup.setPadding(dp(14),dp(13),dp(14),dp(13)); breakup.setBackground(bg(panel,cyan,13)); breakup.addView(text("PRICE BREAKUP",11,cyan,true)); addBillRow(breakup,"Item subtotal",subTotal,false); addBillRow(breakup,"CGST ("+money(cgstRate)+"%)",cgstAmount,false); addBillRow(breakup,"SGST ("+money(sgstRate)+"%)",sgstAmount,false); addBillRow(breakup,"Total GST",totalTax,false); boolean noRate=gstRate<=0&&cgstRate<=0&&sgstRate<=0; String taxNote=!gstEnabled&&noRate?"No GST rate was returned by the restaurant API. Please verify the restaurant's GST settings.":(noRate?"GST is enabled for this restaurant, but the API did not return a GST rate. The app will not guess a rate; check the restaurant tax configuration/API response.":"GST preview uses the restaurant configuration available to the app. The final kitchen bill is calculated by the server."); TextView note=text(taxNote,noRate?11:10,muted,false); LinearLayout.LayoutParams np=lp(-1,-2); np.topMargin=dp(noRate?8:7); breakup.addView(note,np); View divider=new View(this); divider.setBackgroundColor(muted); LinearLayout.LayoutParams dp2=lp(-1,1); dp2.topMargin=dp(8); breakup.addView(divider,dp2); addBillRow(breakup,"PREVIEW TOTAL",subTotal+totalTax,true); LinearLayout.LayoutParams tp=lp(-1,-2); tp.topMargin=dp(12); list.addView(breakup,tp); wrap.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); LinearLayout actions=h(); actions.setGravity(Gravity.CENTER); actions.setPadding(0,dp(10),0,0); actions.setWeightSum(2); Button edit=button("‹  Back to Edit",false,()->{}); Button send=button("Send Order to KOT  ›",true,()->{}); edit.setTextSize(13); send.setTextSize(13); edit.setMinHeight(dp(50)); send.setMinHeight(dp(50)); edit.setPadding(dp(5),0,dp(5),0); send.setPadding(dp(5),0,dp(5),0); LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(0,dp(52),1); ep.rightMargin=dp(6); LinearLayout.LayoutParams sep=new LinearLayout.LayoutParams(0,dp(52),1); sep.leftMargin=dp(6); actions.addView(edit,ep); actions.addView(send,sep); wrap.addView(actions,lp(-1,-2)); AlertDialog d=new AlertDialog.Builder(this).setTitle("Confirm kitchen order").setView(wrap).create(); edit.setOnClickListener(v->d.dismiss()); send.setOnClickListener(v->{d.dismiss(); submitOrder();}); d.setOnShowListener(x->{ if(d.getWindow()!=null){ d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); d.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(24),Math.min(getResources().getDisplayMetrics().heightPixels-dp(80),dp(720))); } }); d.show(); if(d.getWindow()!=null){ d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); d.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(24),Math.min(getResources().getDisplayMetrics().heightPixels-dp(80),dp(720))); } }

    /**
     * Returns a new object holding only whitelisted tax keys, base first and then overlay, so an
     * overlay value replaces the base value for the same key.
     */
    private JSONObject mergeTaxConfig(JSONObject base, JSONObject overlay) { JSONObject result=new JSONObject(); copyKeys(base,result); copyKeys(overlay,result); return result; }
    /**
     * Null values are skipped so they cannot erase a base value; nested "tax" and "gst" objects
     * are flattened in after the top level, so their keys override same-named top-level keys from
     * the same source.
     */
    private void copyKeys(JSONObject from, JSONObject to) { if(from==null||to==null)return; String[] keys={"gst_enabled","is_gst_enabled","enable_gst","gst_status","tax_enabled","gst_rate","gst_percent","gst_percentage","gst_rate_percent","gst_percentage_value","gst","tax_rate","tax_percent","tax_percentage","tax_percent_value","cgst_rate","cgst_percent","cgst_percentage","cgst_percentage_value","cgst","sgst_rate","sgst_percent","sgst_percentage","sgst_percentage_value","sgst","tax_type","gst_type","tax_mode","price_includes_gst","gst_inclusive","is_gst_inclusive"}; for(String k:keys){ if(from.has(k)&&!from.isNull(k)) try{to.put(k,from.get(k));}catch(Exception ignored){} } JSONObject tax=from.optJSONObject("tax"); if(tax!=null)copyKeys(tax,to); JSONObject gst=from.optJSONObject("gst"); if(gst!=null)copyKeys(gst,to); }
    /**
     * Returns the first key whose value is a number, a numeric string (a trailing "%" is removed,
     * so "18%" gives 18) or an object with a rate-like field; a present 0 is returned at once, and
     * unparseable strings fall through to the next key.
     */
    private double taxRate(JSONObject config,String... keys) { if(config==null)return 0; for(String key:keys){ Object value=config.opt(key); if(value instanceof Number)return ((Number)value).doubleValue(); if(value instanceof String)try{return Double.parseDouble(((String)value).replace("%","").trim());}catch(Exception ignored){} if(value instanceof JSONObject){ JSONObject nested=(JSONObject)value; String[] nestedKeys={"rate","percent","percentage","value","gst_rate","tax_rate"}; for(String nestedKey:nestedKeys){ Object nestedValue=nested.opt(nestedKey); if(nestedValue instanceof Number)return ((Number)nestedValue).doubleValue(); if(nestedValue instanceof String)try{return Double.parseDouble(((String)nestedValue).replace("%","").trim());}catch(Exception ignored){} } } } return 0; }
    /**
     * Treats true, 1, "1", "true", "enabled" or "yes" on any listed key as enabled, then checks
     * gst_status for "enabled" or "active".
     */
    private boolean gstIsEnabled(JSONObject config) { if(config==null)return false; String[] keys={"gst_enabled","is_gst_enabled","enable_gst","tax_enabled","gst_applicable","apply_gst","gst_active"}; for(String key:keys){ Object value=config.opt(key); if(value instanceof Boolean&&(Boolean)value)return true; if(value instanceof Number&&((Number)value).intValue()==1)return true; if(value instanceof String&&("1".equals(value)||"true".equalsIgnoreCase((String)value)||"enabled".equalsIgnoreCase((String)value)||"yes".equalsIgnoreCase((String)value)))return true; } String status=config.optString("gst_status",""); return "enabled".equalsIgnoreCase(status)||"active".equalsIgnoreCase(status); }

    /**
     * Linear search by id in the loaded menu; null when the id is not in the current menu, and
     * callers then skip that cart line.
     */
    private JSONObject findMenuItem(String id) { for(int i=0;i<menuItems.length();i++){JSONObject item=menuItems.optJSONObject(i); if(item!=null&&id.equals(item.optString("id")))return item;} return null; }
    /**
     * Half uses half_price, falling back to the full price; any other portion uses price, or 0
     * when missing.
     */
    private double priceFor(JSONObject item,String portion) { return "Half".equalsIgnoreCase(portion)?item.optDouble("half_price",item.optDouble("price",0)):item.optDouble("price",0); }

    /**
     * Sends the cart as a captain order for the scanned table token.
     */
    private void submitOrder() {
        // Repeats the cart and phone checks from the review, re-reading the fields, since submit
        // is also reachable after the screen changes.
        if(cart.isEmpty()){showMenu("Add at least one full or half portion before sending the order.");return;} customerNameDraft=customerNameInput==null?"":customerNameInput.getText().toString().trim(); customerPhoneDraft=customerPhoneInput==null?"":customerPhoneInput.getText().toString().trim(); if(!customerPhoneDraft.isEmpty()&&!customerPhoneDraft.matches("(?:\\+91|91)?[6-9][0-9]{9}")){showMenu("Enter a valid 10-digit Indian mobile number, or leave it blank.");return;}
        // Each line sends id, portion and quantity only, so prices and tax are left to the server;
        // a blank customer name is sent as "Captain Order".
        JSONObject body=new JSONObject(); JSONArray cartItems=new JSONArray(); try{ for(Map.Entry<String,Integer> e:cart.entrySet()) if(e.getValue()>0){ String[] parts=e.getKey().split("\\|",2); JSONObject o=new JSONObject(); o.put("id",parts[0]); o.put("portion",parts.length>1?parts[1]:"Full"); o.put("qty",e.getValue()); cartItems.put(o); } body.put("line_items",cartItems); body.put("payment_method","offline"); body.put("customer_name",customerNameDraft.isEmpty()?"Captain Order":customerNameDraft); body.put("customer_phone",customerPhoneDraft); body.put("special_instructions",""); }catch(Exception ignored){}
        // On success the drafts and cart are cleared before the receipt; on failure the menu is
        // redrawn with the error and the cart kept.
        request("POST","/captain-order/"+urlEncode(activeTableToken)+"/orders",body,true,(r,e)->{if(e!=null){showMenu(e);return;} customerNameDraft="";customerPhoneDraft=""; cart.clear(); showOrderReceipt(r);});
    }

    /**
     * Asks before signing out, since signing in again needs a new OTP.
     */
    private void confirmLogout() { new AlertDialog.Builder(this).setTitle("Sign out?").setMessage("You can return later with your waiter OTP.").setNegativeButton("Cancel",null).setPositiveButton("Sign out",(d,w)->logout()).show(); }
    /**
     * The token is cleared locally whether the logout call succeeds or fails; the saved slug
     * stays, so the login form comes back prefilled.
     */
    private void logout() { request("POST","/logout",new JSONObject(),true,(r,e)->{ token=""; getSharedPreferences(PREFS,MODE_PRIVATE).edit().remove("token").apply(); showLogin(""); }); }

    /**
     * Opens the connection on the worker thread, sends the bearer token when auth is set and a
     * token exists, and writes JSON when a body is given. The body is read from the error stream
     * for codes outside 200 to 399 and parsed as JSON. Non-2xx gives the server message or a
     * generic one; a 401 clears the saved token only for the tables path. Callbacks are skipped
     * once the activity is finishing or destroyed.
     */
    private void request(String method,String path,JSONObject json,boolean auth,Callback cb){ if(progress!=null)progress.setVisibility(View.VISIBLE); io.execute(()->{ HttpURLConnection c=null; String response=""; String err=null; try{ c=(HttpURLConnection)new URL(BASE+path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("Accept","application/json"); if(auth&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token); if(json!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream os=c.getOutputStream()){os.write(json.toString().getBytes(StandardCharsets.UTF_8));}} int code=c.getResponseCode(); InputStream in=code>=200&&code<400?c.getInputStream():c.getErrorStream(); StringBuilder sb=new StringBuilder(); if(in!=null)try(BufferedReader br=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){String line;while((line=br.readLine())!=null)sb.append(line);} response=sb.toString(); JSONObject out=null; try{out=new JSONObject(response);}catch(Exception ignored){} final JSONObject result=out; if(code<200||code>=300){err=result==null?"Request failed ("+code+").":result.optString("message","Request failed ("+code+").");if(code==401&&auth){err="Authentication was rejected by the server. Your saved sign-in has been kept; return to the dashboard or sign in again if needed.";if("/tables".equals(path)){token="";getSharedPreferences(PREFS,MODE_PRIVATE).edit().remove("token").apply();}}} else if(result==null)err="The server returned an unreadable response."; final String finalErr=err; runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){if(progress!=null)progress.setVisibility(View.GONE);cb.done(result,finalErr);}}); }catch(Exception ex){ runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){if(progress!=null)progress.setVisibility(View.GONE);cb.done(null,"Could not connect to Tablewise. Check your internet connection and retry.");}}); } finally { if(c!=null)c.disconnect(); } }); }

    /**
     * Inserts the banner at the top of the current content column; the next shell() call removes
     * it.
     */
    private void showError(String msg){ TextView e=text("⚠  "+msg,13,Color.rgb(255,174,100),true); e.setPadding(dp(12),dp(10),dp(12),dp(10)); e.setBackground(bg(Color.rgb(54,37,31),Color.rgb(111,69,42),12)); LinearLayout.LayoutParams p=lp(-1,-2); p.bottomMargin=dp(10); content.addView(e,0,p); }
    /**
     * Uses the root view's window token; a failure is ignored because hiding the keyboard is not
     * needed for login to proceed.
     */
    private void hideKeyboard(){try{((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(),0);}catch(Exception ignored){}}
    /**
     * Trims the value and returns the fallback when it is missing, blank or the literal text
     * "null" in any case, so a JSON null never shows as "null".
     */
    private String safe(JSONObject o,String key,String fallback){ String s=o==null?null:o.optString(key,""); return s==null||s.trim().isEmpty()||"null".equalsIgnoreCase(s.trim())?fallback:s.trim(); }
    /**
     * Same cleaning as safe() over several keys in order, returning the first usable value or an
     * empty string.
     */
    private String firstString(JSONObject o,String... keys){ if(o==null)return ""; for(String key:keys){ String s=o.optString(key,""); if(s!=null&&!s.trim().isEmpty()&&!"null".equalsIgnoreCase(s.trim()))return s.trim(); } return ""; }
    /**
     * Returns the first non-empty array under the known item keys, searching into a nested "order"
     * object when the top level has none.
     */
    private JSONArray orderItems(JSONObject o){ if(o==null)return null; String[] keys={"items","order_items","line_items","details","products"}; for(String key:keys){ JSONArray a=o.optJSONArray(key); if(a!=null&&a.length()>0)return a; } JSONObject nested=o.optJSONObject("order"); return nested==null?null:orderItems(nested); }
    /**
     * Any occupied-style status, any true occupancy flag or any positive active-order count marks
     * the table occupied; the count list includes captain_order_count, so any captain order does.
     */
    private boolean isTableOccupied(JSONObject t,String rawStatus){ String[] occupiedStatuses={"occupied","running","in_use","in_progress","active","busy","serving","ordered","bill_pending"}; for(String status:occupiedStatuses)if(status.equals(rawStatus))return true; String[] flags={"is_occupied","occupied","isOccupied","has_active_order","hasActiveOrder","is_busy"}; for(String flag:flags)if(t.optBoolean(flag,false))return true; String[] counts={"active_order_count","active_orders_count","current_order_count","order_count","captain_order_count","running_order_count"}; for(String count:counts)if(t.optInt(count,0)>0)return true; return false; }
    /**
     * Form encoding, so a space becomes "+"; if encoding fails the raw string is used.
     */
    private String urlEncode(String s){try{return URLEncoder.encode(s,"UTF-8");}catch(Exception e){return s;}}
    /**
     * From the dashboard or login, back moves the task to the background instead of finishing;
     * from other screens it reloads the dashboard.
     */
    @Override public void onBackPressed(){ if(onHome)moveTaskToBack(true); else loadTables(false); }


    /**
     * The first poll asks for events from 20 seconds before now; later polls use the larger of the
     * old cursor and the server time. Counts update the dashboard buttons, and only ids not yet in
     * the seen sets produce alerts, gathered into one dialog. Each set is trimmed to 200 entries
     * in iteration order once it passes 300.
     */
    private void pollEvents() { if(token.isEmpty())return; if(eventCursor==0)eventCursor=(System.currentTimeMillis()/1000)-20; request("GET","/events?since="+eventCursor,null,true,(r,e)->{ if(e!=null||r==null)return; eventCursor=Math.max(eventCursor,r.optLong("server_time",System.currentTimeMillis()/1000)); JSONArray ready=r.optJSONArray("ready_orders"), calls=r.optJSONArray("service_calls"); pendingCallCount=calls==null?0:calls.length(); readyOrderCount=r.optInt("ready_order_count",readyOrderCount); if(serviceCallsButton!=null)serviceCallsButton.setText("Customer Service Calls  •  "+pendingCallCount+" pending"); if(readyOrdersButton!=null)readyOrdersButton.setText("KOT Ready Orders  •  "+readyOrderCount+" ready"); ArrayList<String> alerts=new ArrayList<String>(); if(ready!=null)for(int i=0;i<ready.length();i++){JSONObject o=ready.optJSONObject(i); if(o==null)continue; String id=o.optString("id"); if(seenReady.add(id))alerts.add("KITCHEN ORDER READY\nTable: "+o.optString("table","Table")+"\nOrder: "+o.optString("invoice_no","#"+id));} if(calls!=null)for(int i=0;i<calls.length();i++){JSONObject c=calls.optJSONObject(i); if(c==null)continue; String id=c.optString("id"); if(seenCalls.add(id))alerts.add("CUSTOMER NEEDS SERVICE\nTable: "+c.optString("table","Table")+(c.optString("table_code").isEmpty()?"":(" ("+c.optString("table_code")+")"))+"\n"+c.optString("message","Please attend the table."));} if(seenReady.size()>300){Iterator<String> it=seenReady.iterator(); while(seenReady.size()>200&&it.hasNext()){it.next();it.remove();}} if(seenCalls.size()>300){Iterator<String> it=seenCalls.iterator(); while(seenCalls.size()>200&&it.hasNext()){it.next();it.remove();}} if(!alerts.isEmpty()){vibrateAlert(); new AlertDialog.Builder(this).setTitle("Tablewise • Waiter Alert").setMessage(TextUtils.join("\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n",alerts)).setPositiveButton("Got it",null).setCancelable(true).show();} }); }
    /**
     * Two 250 ms pulses 120 ms apart with no repeat; the VibrationEffect form is used from API 26
     * onward.
     */
    private void vibrateAlert() { try { Vibrator v=(Vibrator)getSystemService(VIBRATOR_SERVICE); if(v==null||!v.hasVibrator())return; long[] p={0,250,120,250}; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)v.vibrate(VibrationEffect.createWaveform(p,-1)); else v.vibrate(p,-1); } catch(Exception ignored) {} }
    /**
     * The flag prevents a second polling loop; removing queued runs first keeps only one pending
     * tick.
     */
    private void startAlertPolling() { if(alertPolling||token.isEmpty())return; alertPolling=true; alertHandler.removeCallbacks(alertPollRunnable); alertHandler.post(alertPollRunnable); }
    /**
     * Clears the flag and the queued tick; a request already sent still delivers its callback.
     */
    private void stopAlertPolling() { alertPolling=false; alertHandler.removeCallbacks(alertPollRunnable); }

    /**
     * A new OTP is requested for the table, then tables reload so the card shows it; an error
     * redraws the dashboard with a banner.
     */
    private void generateOtp(String id){request("POST","/tables/"+id+"/otp",new JSONObject(),true,(r,e)->{if(e!=null)showDashboard(e);else loadTables(false);});}
    /**
     * Launches the QR scanner limited to QR codes; the scan result arrives through
     * onActivityResult.
     */
    private void scanQr(){ try{ IntentIntegrator i=new IntentIntegrator(this); i.setDesiredBarcodeFormats("QR_CODE"); i.setPrompt("Scan table QR to take a Captain Order"); i.setBeepEnabled(false); i.setOrientationLocked(false); i.initiateScan(); }catch(Exception e){showError("QR scanner could not start. Check camera permission and try again.");} }

    /**
     * Opens the menu for the table token read from the scanned QR code.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); IntentResult r=IntentIntegrator.parseActivityResult(requestCode,resultCode,data); if(r!=null&&r.getContents()!=null){ String tableToken=extractTableToken(r.getContents()); if(tableToken.isEmpty())showError("This QR code does not contain a recognized table token. Scan the table QR to take a Captain Order."); else loadMenu(tableToken); } }
    // Accepts a ?table= parameter, a .../captain-order/<token> path, or a bare alphanumeric token.
    private String extractTableToken(String value){ try{ Uri u=Uri.parse(value); String query=u.getQueryParameter("table"); if(query!=null&&!query.trim().isEmpty())return query.trim(); String path=u.getPath(); if(path!=null){ String[] parts=path.split("/"); for(int i=parts.length-1;i>=0;i--){if(!parts[i].isEmpty()&&i>0&&parts[i-1].equals("captain-order"))return parts[i];} if(parts.length>0&&parts[parts.length-1].matches("[A-Za-z0-9]{20,100}"))return parts[parts.length-1];} }catch(Exception ignored){} return value.matches("[A-Za-z0-9]{20,100}")?value:""; }


    /**
     * Polling starts on each return to the foreground; it does nothing while signed out.
     */
    @Override protected void onResume() { super.onResume(); startAlertPolling(); }
    /**
     * Polling stops before the activity leaves the foreground, so alerts are not fetched in the
     * background.
     */
    @Override protected void onPause() { stopAlertPolling(); super.onPause(); }
    /**
     * Stops polling and interrupts the worker thread; callbacks that still arrive are dropped by
     * the destroyed check in request().
     */
    @Override protected void onDestroy() { stopAlertPolling(); super.onDestroy(); io.shutdownNow(); }
}
