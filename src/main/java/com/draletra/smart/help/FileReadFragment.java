/*
 * Reads the raw HTML help resource into a string and shows it in a web view. A title-only action
 * bar is set when the fragment attaches, and the resource is read in full on every onCreateView.
 */
package com.draletra.smart.help;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draletra.smart.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's help: index 20 of FeaturesFragmentActivity. Shows the instructions (R.raw.instructions,
 * HTML) in its web view.
 */
public class FileReadFragment extends Fragment {
    private static final String TAG = "FileReadFragment";
    private static FileReadFragment mInstance = null;

    public static FileReadFragment getInstance() {
        mInstance = new FileReadFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.app_help_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_view, container, false);
        WebView webView = (WebView) view.findViewById(R.id.mywebview);
        // The HTML is passed as a string already decoded from UTF-8, with no base URL.
        webView.loadDataWithBaseURL(null, readInstructions(), "text/html", "utf-8", null);
        return view;
    }

    private String readInstructions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        try {
            InputStream is = getResources().openRawResource(R.raw.instructions);
            int count;
            // Copies the stream in 1 KB chunks until read returns -1 at its end.
            while ((count = is.read(buff)) > 0) {
                out.write(buff, 0, count);
            }
            is.close();
        } catch (IOException e) {
            // On a read error the page shows whatever bytes arrived before it, or nothing at all.
            Log.e(TAG, "instructions: " + e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
