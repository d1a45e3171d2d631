/*
 * Runs each subclass test under Robolectric on freshly loaded API data, builds MainActivity, signs
 * in through the real form, and lets tests invoke private methods and set private fields by
 * reflection.
 */
package com.selrinia.dine.waiter;

import static stubs.Host.settle;
import static stubs.Host.tap;
import static stubs.Host.type;

import android.app.Dialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.WaiterApi;

/** Starts the app against a fresh waiter API stand-in, and reaches into it where a rule is tested. */
@RunWith(RobolectricTestRunner.class)
public abstract class WaiterTestBase {
    protected MainActivity a;

    @Before
    public void freshApi() throws Exception {
        // start rereads the data file each time but opens the HTTPS server only once, so each test
        // gets fresh orders, calls and sessions.
        WaiterApi.start();
    }

    protected MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(a);
        return a;
    }

    /** Types the restaurant code, the waiter and the OTP, and taps sign in. */
    protected void login(String username, String otp) {
        start();
        type(a, "e.g. your-restaurant-code", "harbour-spice");
        type(a, "Your waiter username", username);
        type(a, "Enter OTP", otp);
        tap(a, "Sign in securely");
    }

    /** Signs in as ravi and closes the first alert. */
    protected MainActivity signIn() {
        login("ravi", "482913");
        closeDialogs();
        return a;
    }

    protected void closeDialogs() {
        for (Dialog d : Host.dialogs()) {
            d.dismiss();
        }
        settle(a);
    }

    protected String screen() {
        return Host.screen(a);
    }

    /**
     * Matches on name and argument count only, then settles so that requests the method began are
     * answered before the caller reads the screen.
     */
    protected Object call(String name, Object... args) throws Exception {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(a, args);
                settle(a);
                return r;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * No settle here: the new value only shows when the app next reads it.
     */
    protected void set(String name, Object value) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(a, value);
    }
}
