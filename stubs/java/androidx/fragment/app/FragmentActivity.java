/*
 * Stand-in for androidx.fragment.app.FragmentActivity, on the test class path only. The JVM's
 * verifier needs this class to load the QR scanner's IntentIntegrator (its forSupportFragment);
 * a phone resolves it lazily and the app itself never uses it.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
