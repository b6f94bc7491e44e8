/*
 * Hosts a full-screen, landscape web interface loaded from app assets and plays its videos in a
 * native ExoMedia VideoView. Remote D-pad keys, the back key and swipe gestures are turned into
 * controller.key_down(...) calls in the page. Player callbacks and a 500 ms timer send
 * controller.player_event(...) calls back to the page. The page drives playback through the
 * AppJavaScriptProxy bound as androidAppProxy, which calls startPlaying and stopPlaying. onStop
 * records the URL, position and paused state, and onStart with onPrepared use them to restore
 * playback.
 */
package app.fensaza.live;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

public class ActivityMain extends AppCompatActivity implements OnPreparedListener, OnCompletionListener, OnErrorListener {

    public WebView webView;
    public TextView bottom_message;

    public static String TAG = "ActivityMain";
    public VideoView mVideoView;
    View loader;
    /**
     * Playback position in milliseconds, taken in onStop and applied by seekTo in onPrepared after
     * the video is reloaded.
     */
    private long stopped_position;
    private String current_url;
    /**
     * True only between an onStop that found a current URL and the onPrepared that restores it;
     * onStart reads it to decide whether to reload the video.
     */
    private boolean activity_closed_while_video_playing = false;
    /**
     * Read only inside onPrepared while a restore is pending, so a value left from a stop with no
     * video has no effect.
     */
    private boolean activity_closed_while_video_paused = false;

    private ImageView backgroundImage;
    /**
     * The Handler is created with the activity on the main thread, so the progress runnable and
     * its JavaScript calls run there.
     */
    private Handler progressHandler = new Handler();

    /**
     * Reposts itself after each run, so once started it sends 'ontimeupdate' every 500 ms until
     * removeCallbacksAndMessages(null) in stopPlaying or onStop clears the queue.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            runJavascriptCommand("controller.player_event('ontimeupdate')");
            progressHandler.postDelayed(this, 500);
        }
    };

    /**
     * Supplies the poster shown for page video elements before playback.
     */
    private class WebChromeClientCustomPoster extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new 10x10 ARGB_8888 bitmap has all pixels transparent, so no visible poster is
            // drawn.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    // When the activity is created, this function is invoked
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Starting the app in landscape mode (1 => portrait mode)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        loader = findViewById(R.id.loader);
        loader.setVisibility(View.INVISIBLE);

        backgroundImage = findViewById(R.id.background_image);

        // Set webview object with the adequate layout file
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(android.R.color.transparent);
        // Both this block and the one below set the layer type, and the later call decides:
        // hardware on KitKat and above, software below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Setting bottom message object to the layout config file
        bottom_message = findViewById(R.id.bottom_message);

        webView.setWebChromeClient(new WebChromeClientCustomPoster());

        // Setting the javascript interface to the webview
        webView.addJavascriptInterface(new AppJavaScriptProxy(this), "androidAppProxy");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Enabling different webview settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets media elements in the page start without a tap first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Swipe gestures are forwarded to the web controller as arrow keys
        webView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                runJavascriptCommand("controller.key_down(KEY_UP)");
            }

            public void onSwipeRight() {
                runJavascriptCommand("controller.key_down(KEY_RIGHT)");
            }

            public void onSwipeLeft() {
                runJavascriptCommand("controller.key_down(KEY_LEFT)");
            }

            public void onSwipeBottom() {
                runJavascriptCommand("controller.key_down(KEY_DOWN)");
            }

        });

        // Storing focus into the webview and loading it
        webView.requestFocus();
        // loadUrl returns before the page finishes loading, so the cookie setup and player binding
        // below are done before any page script runs.
        webView.loadUrl("file:///android_asset/index.html");
        saveCookies();

        initVideoPlayer();
    }

    /**
     * Turns on cookie acceptance, including third-party cookies on Lollipop and above, and then
     * persists the cookie store. Older releases use CookieSyncManager instead of flush.
     */
    public void saveCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieSyncManager.getInstance().sync();

        }
    }

    /*
     * Runs a JavaScript statement inside the web view.
     */
    public void runJavascriptCommand(String code) {
        // The check is strictly above KitKat, so API 20 and later use evaluateJavascript, whose
        // result is ignored; lower levels fall back to a javascript: URL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + code);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        Log.d(TAG, "onKeyDown keyCode=" + keycode);
        switch (keycode) {
            // Returning true consumes Back, so the activity does not finish by default; the page
            // decides what KEY_RETURN does.
            case KeyEvent.KEYCODE_BACK:
                runJavascriptCommand("controller.key_down(KEY_RETURN)");
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Here we capture all the behavior of some elements of directional pad
        // and send some instructions to the app controller according to the pressed key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Only ACTION_DOWN sends a key, so one press with its release gives one key_down call
            // and not two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_ENTER)");
            }

            // super is not called for these five keys, so the views, including the WebView, never
            // get them; only the page's controller handles navigation.
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_LEFT)");
            }

            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_RIGHT)");
            }

            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_UP)");
            }

            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_DOWN)");
            }

            return false;
        }

        // Every other key follows normal dispatch, which includes onKeyDown and its Back handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from onCreate and again from onStart before a restore, binding this activity as the
     * completion and prepared listener.
     */
    public void initVideoPlayer() {
        mVideoView = findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
    }

    public void startPlaying(String fullPath) {
        // Starts or restarts the progress timer even when no new source is set.
        startProgressMonitor();

        // The string "undefined" keeps the current source, so start() only resumes it; any other
        // value replaces current_url and loads a new source.
        if (!"undefined".equals(fullPath)) {
            current_url = fullPath;
            Uri video = Uri.parse(fullPath);
            mVideoView.setVideoURI(video);
        }

        mVideoView.start();
    }

    public void stopPlaying() {
        // Stops the 'ontimeupdate' loop first, so the page gets no progress events for a video
        // that is gone.
        progressHandler.removeCallbacksAndMessages(null);
        // With current_url null, a later onStop will not mark the video for restore.
        current_url = null;
        try {
            // Exceptions from reset are only logged, so the page's stop request never throws back
            // into the posted runnable.
            mVideoView.reset();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only resume playback later if a video was started and not stopped since
        activity_closed_while_video_playing = current_url != null;
        // Recorded before stopPlayback, while the player still reports where it was.
        stopped_position = mVideoView.getCurrentPosition();

        // A video the user had paused is paused again after the restore instead of auto-playing.
        activity_closed_while_video_paused = !mVideoView.isPlaying();

        progressHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "activity_closed_while_video_playing=" + activity_closed_while_video_playing);
        Log.d(TAG, "stopped_position=" + stopped_position);
        // False on first launch and after stopPlaying, so onStart only reloads a video that was
        // active at the last stop. Example: stopped at 83500 ms while paused → loader shown, same
        // URL started, then onPrepared pauses and seeks to 83500.
        if (activity_closed_while_video_playing) {
            loader.setVisibility(View.VISIBLE);
            initVideoPlayer();
            startPlaying(current_url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void startProgressMonitor() {
        // removeCallbacks first means repeated startPlaying calls keep a single 500 ms loop
        // instead of stacking several.
        if (progressHandler != null) {
            progressHandler.removeCallbacks(updateProgressRunnable);
            progressHandler.postDelayed(updateProgressRunnable, 500);
        }
    }

    // On video play prepared finished is executed.
    @Override
    public void onPrepared() {
        runJavascriptCommand("controller.player_event('oncanplay')");

        // Restore happens on the first prepare after onStart; pausing comes before the seek, and
        // both flags are cleared so later prepares just notify the page.
        if (activity_closed_while_video_playing) {
            if (activity_closed_while_video_paused) {
                mVideoView.pause();
                activity_closed_while_video_paused = false;
            }
            mVideoView.seekTo(stopped_position);
            activity_closed_while_video_playing = false;
            loader.setVisibility(View.INVISIBLE);
        }
    }

    // When the video is completed
    @Override
    public void onCompletion() {
        // After finishing the video, send a trigger to our javascript code.
        runJavascriptCommand("controller.player_event('onended')");
    }

    @Override
    public boolean onError(Exception e) {
        // Gives false for every error and sends nothing to the page.
        return false;
    }
}
