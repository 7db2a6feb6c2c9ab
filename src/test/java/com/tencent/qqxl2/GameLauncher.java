/*
 * Launches the game activity from the package's launcher intent and prints the content view tree
 * with sizes. It then advances the main looper 4.5 s so the splash gives way to the game view, and
 * prints the tree again. Last, it lists the calls the shadowed native library recorded.
 */
package com.tencent.qqxl2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the game as the launcher does, under Robolectric: mvn -B test -Dtest=GameLauncher */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tencent.qqxl2");
        QQXLHD game = Robolectric.buildActivity(QQXLHD.class, launcher).setup().get();
        System.out.println("Splash screen:");
        print(game.findViewById(android.R.id.content), "  ");
        // 4.5 s is the same wait GameTest uses before the game view exists; the looper's clock
        // only moves when idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        System.out.println("After 4.5 s:");
        print(game.findViewById(android.R.id.content), "  ");
        System.out.println("The engine was handed:");
        for (String call : ShadowQQXLHDNativeLib.calls) {
            System.out.println("  " + call);
        }
    }

    /**
     * Depth-first print: each level adds two spaces of indent, and children are visited in index
     * order.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
