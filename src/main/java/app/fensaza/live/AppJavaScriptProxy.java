/*
 * Gives page JavaScript a bridge into the activity: playback control, loader visibility, settings,
 * logs, downloads and local file listings. Bridge calls do not run on the UI thread, so anything
 * that touches views or player state changes is posted to the WebView's thread. Getters that
 * return values read the player directly. Listing methods return JSON strings with the same
 * envelope: body array, error false, error_code "200" and an empty error_message. emptyResponse is
 * used when permission is missing or a folder cannot be read.
 */
package app.fensaza.live;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AppJavaScriptProxy {

    public static String TAG = "AppJavaScriptProxy";
    /**
     * Every method works through this activity's public fields and methods, so the proxy depends
     * on the WebView, loader and player it sets up in onCreate.
     */
    private ActivityMain activity = null;

    public AppJavaScriptProxy(ActivityMain activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showLoader() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.loader.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.loader.setVisibility(View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void videoPlay(final String url) {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.startPlaying(url);
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.stopPlaying();
            }
        });
    }

    /**
     * Despite its name, toggles between pause and start based on whether the player is running at
     * the moment the post runs.
     */
    @JavascriptInterface
    public void videoPause() {
        activity.webView.post(new Runnable() {
            public void run() {
                if (activity.mVideoView.isPlaying()) {
                    activity.mVideoView.pause();
                } else {
                    activity.mVideoView.start();
                }
            }
        });
    }

    /**
     * Reads the log buffer with "logcat -d", which dumps and exits, line by line into the builder.
     * On failure, whatever was read, possibly nothing, is still offered through a share chooser
     * with no title.
     */
    @JavascriptInterface
    public void sendLog() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append("\n");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, log.toString());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Returns a value to the page, so it reads the player on the calling thread instead of
     * posting.
     */
    @JavascriptInterface
    public boolean videoIsPaused() {
        return !activity.mVideoView.isPlaying();
    }

    @JavascriptInterface
    public long videoGetCurrentTime() {
        // Integer division already drops the fraction before floor: 83500 ms gives 83 seconds.
        return (long)Math.floor(activity.mVideoView.getCurrentPosition() / 1000);
    }

    @JavascriptInterface
    public long videoGetDuration() {
        return (long) Math.floor(activity.mVideoView.getDuration() / 1000);
    }

    /**
     * The increment is in seconds and may be negative: at 83500 ms, -10 seeks to 73500 ms.
     */
    @JavascriptInterface
    public void videoSkip(final long increment) {
        activity.webView.post(new Runnable() {
            public void run() {
                long position = activity.mVideoView.getCurrentPosition();
                position += (increment * 1000);
                // Here we made the skip over the video footage
                activity.mVideoView.seekTo(position);
            }
        });
    }

    @JavascriptInterface
    public void setSetting(final String key, final String value) {
        activity.webView.post(new Runnable() {
            public void run() {
                PluginTools.setSetting(activity, key, value);
            }
        });
    }

    @JavascriptInterface
    public String getSetting(final String key, String defaultValue) {
        // Only for download_folder, an empty default becomes the public Downloads directory, so
        // callers get a usable path when nothing is stored.
        if("download_folder".equals(key)) {
            if("".equals(defaultValue)) {
                defaultValue = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
        }
        return PluginTools.getSetting(ApplicationContext.getAppContext(), key, defaultValue);
    }

    /**
     * Cookies are persisted before the activity finishes or the page reloads, so the session
     * carries over.
     */
    @JavascriptInterface
    public void close() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.saveCookies();
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void reload() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.saveCookies();
                activity.webView.reload();
            }
        });
    }

    @JavascriptInterface
    public String getAllDownloadFolders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The early return happens only when neither permission is granted; both are then
            // requested with request code 2. The answer arrives later, so this call returns an
            // empty body and the page must ask again.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"We need to request for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                return emptyResponse().toString();
            }
        }

        // Depth 2 lists directories directly under /mnt and one level below them, such as
        // /mnt/sdcard and /mnt/sdcard/Download.
        List<String> relevantFolders = getListFiles(new File("/mnt"), 2);

        JSONObject obj = new JSONObject();
        try {

            JSONArray arr = new JSONArray();
            for (String file : relevantFolders) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("title", file);
                arr.put(itemObj);
            }

            obj.put("body", arr);
            obj.put("error", false);
            obj.put("error_code", "200");
            obj.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return obj.toString();
    }

    @JavascriptInterface
    public String getAllDownloads(String folder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"We need to request for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                return emptyResponse().toString();
            }
        }

        // listFiles gives null for a missing, unreadable or non-directory path, which becomes an
        // empty body.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return emptyResponse().toString();
        }

        JSONObject obj = new JSONObject();
        try {

            JSONArray arr = new JSONArray();
            for (File file : files) {
                String name = file.getName();
                // Subtitle and metadata side files are hidden so only the media entries show; the
                // suffix checks are case-insensitive.
                if(name.toLowerCase().endsWith(".srt") || name.toLowerCase().endsWith(".json")) {
                    continue;
                }
                if(name.toLowerCase().endsWith(".mp4")) {
                    // Drops the four-character extension: "Film.MP4" becomes "Film", the title
                    // deleteDownload later uses for the side files.
                    name = name.substring(0, name.length()-4);
                }
                JSONObject itemObj = new JSONObject();
                itemObj.put("content_type", "movie");
                itemObj.put("title", name);
                itemObj.put("thumbnail", "");
                itemObj.put("plot", "");
                itemObj.put("date", "");
                itemObj.put("size", PluginTools.humanReadableByteCount(file.length(), false));
                itemObj.put("action", "stream_play");
                itemObj.put("url", file.getAbsolutePath());
                itemObj.put("subtitle_url", file.toURI().toString().replaceFirst("(\\.mp4)?$", ".srt").replaceAll("file:/", "file:///"));
                itemObj.put("view", "detail_download");
                arr.put(itemObj);
            }

            obj.put("body", arr);
            obj.put("error", false);
            obj.put("error_code", "200");
            obj.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return obj.toString();
    }

    private JSONObject emptyResponse() {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            obj.put("body", arr);
            obj.put("error", false);
            obj.put("error_code", "200");
            obj.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return obj;
    }

    /**
     * Walks directories depth-first. A depth of 0 stops the walk, and each level passes depth-1.
     * Dot-named directories are left out of the result but still searched. Plain files are never
     * listed.
     */
    private List<String> getListFiles(File parentDir, int depth) {
        ArrayList<String> inFiles = new ArrayList<String>();

        if (depth == 0) {
            return inFiles;
        }
        String[] fileNames = parentDir.list();
        Log.d(TAG, "fileNames=" + fileNames);

        File[] files = parentDir.listFiles();
        Log.d(TAG, "files=" + files);

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if(!file.getName().startsWith(".")) {
                        inFiles.add(file.getAbsolutePath());
                    }
                    inFiles.addAll(getListFiles(file, depth-1));
                }
            }
        }
        return inFiles;
    }

    @JavascriptInterface
    public void startDownload(final String url, final String fileName) {
        // The target folder comes from the stored download_folder setting, or Downloads when it is
        // unset. The file name is used as given.
        File destination = new File(getSetting("download_folder", ""), fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(destination));
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Deletes the sibling title.srt and title.json and then the file itself, ignoring each result.
     * Example: path /x/Film.mp4 with title Film removes /x/Film.srt, /x/Film.json and /x/Film.mp4.
     */
    @JavascriptInterface
    public void deleteDownload(final String path, final String title) {
        File file = new File(path);
        new File(file.getParent(), title + ".srt").delete();
        new File(file.getParent(), title + ".json").delete();
        file.delete();
    }

}
