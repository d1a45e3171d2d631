/*
 * The README's start: runs the waiter API stand-in and MainActivity under Robolectric, the app's
 * host here, and plays the steps written in the file that -Dsteps names, one a line:
 *   type <field hint> = <text>    tap <text on a button or dialog button>    scan <QR text>
 *   back    wait <seconds>
 * After each step it prints what the screen and any open dialog show, and the last toast.
 */
package stubs;

import android.app.Activity;

import com.selrinia.dine.waiter.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void play() throws Exception {
        WaiterApi.start();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(a);
        System.out.println(Host.screen(a));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] step = line.split(" ", 2);
            String arg = step.length > 1 ? step[1].trim() : "";
            try {
                switch (step[0]) {
                    case "type":
                        String[] field = arg.split("=", 2);
                        Host.type(a, field[0].trim(), field[1].trim());
                        break;
                    case "tap": Host.tap(a, arg); break;
                    case "scan": Host.scan(a, arg); break;
                    case "back": Host.back(a); break;
                    case "wait": Host.waitSeconds(a, Integer.parseInt(arg)); break;
                    default: throw new IllegalArgumentException("unknown step");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(Host.screen(a));
        }
    }
}
