package app.fensaza.live;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * Starts the app under Robolectric as Android does and prints what its screen holds:
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        System.out.println("WebView loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.webview).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            System.out.println(activity.getResources().getResourceEntryName(view.getId())
                    + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
    }
}
