/*
 * Shared helpers for the activities: folder paths under external storage, logging, asset copying,
 * JSON field reads, date checks, Base64 encoding of images and files, and a form-encoded HTTP
 * POST. Most helpers catch their failures, log them through pLog and return a neutral value ("", 0
 * or an error JSON) instead of throwing. thisActivity must be set before copyAssets, fileTo64 or
 * zoomImage are used, and pHolder before getBase64 with rotate; once pHolder is set, pLog also
 * writes to its log view.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadano.pbprinciples.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Folders, logging, assets, JSON, image and HTTP helpers that the activities share. */
public class MyUtils {
    /**
     * Every other path below is built from parPath when the object is created, so changing it
     * moves images, export, templates, temp and the core file together.
     */
    public String parPath = Environment.getExternalStorageDirectory() + "/MakeApp/";
    public String imgPath = parPath + "images/";
    public String exportPath = parPath + "export/";
    public String pageTemplatePath = parPath + "templates/";
    public String tempPath = parPath + "temp/";
    public String dbCoreKey = parPath + "systemcore.makeapp";

    public Activity thisActivity;
    public PageHolder pHolder;

    public void delFile(String path) {
        new File(path).delete();
    }

    /** Logs the line; once a PageHolder is set it also goes to its log view (showlog). */
    public void pLog(String msg) {
        // String.valueOf turns a null message into "null", and the final copy can be captured by
        // the Runnable.
        final String line = String.valueOf(msg);
        Log.v("MakeApp", line);
        if (pHolder != null) {
            // The view is updated on the UI thread because pLog is also called from background
            // tasks, such as those in HTTPHandler and ServerConnector.
            pHolder.runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) pHolder.findViewById(R.id.logTxt)).append(line + "\n");
                }
            });
        }
    }

    /** Copies the asset to folder/name unless that file is already there. */
    public void copyAssets(String asset, String name, String folder) {
        File target = new File(folder + name);
        // An existing file is kept as it is, even if the asset now differs.
        if (target.exists()) {
            return;
        }
        try (InputStream in = thisActivity.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            pLog("Error copyAssets:" + asset + ":" + e.getMessage());
        }
    }

    /** The value as an SQL string literal. */
    public String Q(String value) {
        // Single quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    public static String milliToHr(String millis) {
        // A non-numeric string throws NumberFormatException; "3725000" gives 1 hr, 2 min, 5 sec,
        // since minutes and seconds are taken modulo 60.
        long ms = Long.parseLong(millis);
        return String.format("%d hr, %d min, %d sec", TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    public String DateTimeNow(String format) {
        // Formats with the device's default locale and time zone.
        return new SimpleDateFormat(format).format(new Date());
    }

    public String getJsonFieldString(String tag, String json, String field) {
        try {
            // A missing field gives ""; text that is not JSON is logged as "Error <tag>:..." and
            // also gives "".
            return new JSONObject(json).optString(field, "");
        } catch (Exception e) {
            pLog("Error " + tag + ":" + e.getMessage());
            return "";
        }
    }

    public Integer getJsonFieldInteger(String tag, String json, String field) {
        try {
            // A missing field gives 0; text that is not JSON is logged and also gives 0.
            return new JSONObject(json).optInt(field, 0);
        } catch (Exception e) {
            pLog("Error " + tag + ":" + e.getMessage());
            return 0;
        }
    }

    public boolean isValidDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing rejects values such as month 13 or day 30 of February instead of
        // rolling them over.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // The index check rejects trailing text that the parser would otherwise ignore.
        return format.parse(value, pos) != null && pos.getIndex() == value.length();
    }

    /** The image scaled to fit maxSize, as Base64 JPEG; rotate turns it by its EXIF orientation. */
    public String getBase64(String path, int maxSize, boolean rotate) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // The ratio is capped at 1, so images are only shrunk: 4000x3000 with maxSize 1000
            // gives ratio 0.25 and 1000x750.
            float ratio = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                    Math.round(bitmap.getHeight() * ratio), true);
            if (rotate) {
                // Needs pHolder set; rotation happens after scaling.
                bitmap = pHolder.picRotator(path, bitmap);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // NO_WRAP yields a single line with no newlines.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            pLog("Error getBase64:" + path + ":" + e.getMessage());
            return "";
        }
    }

    /** The file's bytes as Base64, read from the path or else through the content URI. */
    public String fileTo64(String path, Uri uri) {
        // The path is tried first; only when no file exists there is the URI read through the
        // content resolver.
        try (InputStream in = new File(path).exists() ? new FileInputStream(path)
                : thisActivity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            pLog("Error fileTo64:" + path + ":" + e.getMessage());
            return "";
        }
    }

    /**
     * Posts the Key/Value pairs of the message's params.payload to its url and returns the answer
     * as a JS value: {status, response}, or {status:0, error} when the request fails.
     */
    public String HTTPPostNow(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject params = json.optJSONObject("params");
            JSONArray payload = params == null ? null : params.optJSONArray("payload");
            StringBuilder body = new StringBuilder();
            // With no params or payload the body stays empty; pairs a=1 and b="x y" give
            // a=1&b=x+y.
            for (int i = 0; payload != null && i < payload.length(); i++) {
                JSONObject pair = payload.getJSONObject(i);
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pair.getString("Key"), "UTF-8"))
                        .append("=").append(URLEncoder.encode(pair.get("Value").toString(), "UTF-8"));
            }
            // A missing url throws here and ends in the error JSON below.
            HttpURLConnection conn = (HttpURLConnection) new URL(json.getString("url")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Enabling output makes HttpURLConnection send a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // For status 400 and above the error stream is read, so the server's error body is
            // still returned.
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                copy(in, answer);
            }
            // Gives e.g. {"status":200,"response":"..."}; ServerConnector checks status 200, and
            // HTTPHandler passes the text as a JS argument.
            return new JSONObject().put("status", status).put("response", answer.toString("UTF-8")).toString();
        } catch (Exception e) {
            pLog("Error HTTPPostNow:" + e);
            // quote escapes the message so the result stays valid JSON for the page.
            return "{\"status\":0,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /** Shows the picture that the message holds (image: Base64, or a data: URL). */
    public void zoomImage(String message) {
        String data = getJsonFieldString("zoomImage", message, "image");
        // Text after the first comma drops a data: URL prefix; with no comma indexOf is -1, so the
        // whole string is decoded.
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        ImageView view = new ImageView(thisActivity);
        view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        final Dialog dialog = new Dialog(thisActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Tapping the picture closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream; only the count actually read is written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
