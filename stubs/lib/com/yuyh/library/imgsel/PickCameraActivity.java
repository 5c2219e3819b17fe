// Part of the image picker stand-in: takes one picture with the device's camera app into a file
// under getExternalFilesDir(DIRECTORY_PICTURES) and returns its path as the String extra "result".
// Any failure or cancel ends with RESULT_CANCELED.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PickCameraActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_PATH = "imgsel.camera.path";

    // The file the camera app writes to.
    private String outPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView note = new TextView(this);
        note.setGravity(Gravity.CENTER);
        note.setText("Opening camera…");
        setContentView(note);

        if (savedInstanceState != null) {
            // Recreated while the camera app was open: its result is still on its way.
            outPath = savedInstanceState.getString(STATE_PATH);
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            fail("No storage for the picture");
            return;
        }
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        outPath = out.getAbsolutePath();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        // A file:// uri leaving the app trips StrictMode's FileUriExposedException on API 24+;
        // lift that check for this one call only.
        StrictMode.VmPolicy saved = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | SecurityException e) {
            fail("No camera available");
        } finally {
            StrictMode.setVmPolicy(saved);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, outPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File out = outPath == null ? null : new File(outPath);
        if (resultCode == RESULT_OK && out != null && out.isFile() && out.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra(ISNav.RESULT, outPath));
        } else {
            if (out != null) {
                out.delete();
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
