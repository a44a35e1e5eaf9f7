/*
 * Runs a self-timer photo capture on the front camera, falling back to the default camera, and
 * writes the shot as a JPEG to a path given by the caller. onCreate opens the camera and adds a
 * CamPreview surface; the surface callbacks configure the camera, start the preview and start a
 * once-a-second countdown on a Handler. When the countdown passes the shot delay, takePicture
 * hands the JPEG bytes to CamPreview.onPictureTaken, which releases the camera, optionally shrinks
 * and rotates the image, saves it and finishes with RESULT_OK. The camera, its ID, the handler and
 * the count are shared fields, and releasing the camera also cancels the pending tick.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadano.pbprinciples.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomCamera extends Activity {

    CamPreview campreview;
    RelativeLayout preview;
    /**
     * Degrees the saved bitmap is rotated by in onPictureTaken, read from the "Rotation" extra; 0
     * leaves the picture as captured.
     */
    int post_rotate = 0;
    /**
     * Longest-side limit for the saved picture, as a decimal string from the "CustomSize" extra; a
     * blank value skips resizing.
     */
    String customSize = "";

    /**
     * Target file for the JPEG; a leading "file:" is stripped before writing.
     */
    String outputFile = null;
    /**
     * Countdown length in seconds; getInt gives 0 when the extra is missing, and the shot then
     * fires after about one second.
     */
    Integer shotdelay = null;

    /**
     * Index of the opened camera, set to -1 on release so that setCameraInstance takes its reopen
     * branch next time.
     */
    private int cameraID;
    private Camera camera = null;
    float scale;

    private final int PREVIEW_MAX_WIDTH = 640;
    private final int PICTURE_MAX_WIDTH = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_layout);

        Bundle extras = getIntent().getExtras();
        scale = getResources().getDisplayMetrics().density;

        if (extras == null) {
            outputFile = Environment.getExternalStorageDirectory() + "/MakeApp/images/camtest.jpg" ;
            shotdelay = 2;
        } else {

            outputFile = extras.get("outputFile").toString();
            shotdelay = extras.getInt("shotDelay");
            post_rotate = extras.getInt("Rotation");
            customSize = extras.getString("CustomSize");

        }
        setCameraInstance();
        if (camera == null) {
            // no camera to open (busy in another app, or none): the caller gets no picture
            finish();
            return;
        }

        // The container's width is set to the camera's preview width as the camera reports it
        // right after opening, before setupCamera changes any parameters.
        int prevWidth = camera.getParameters().getPreviewSize().width ;

        campreview = new CamPreview(this);
        preview = (RelativeLayout) findViewById(R.id.camPreview);

        FrameLayout.LayoutParams previewLayout = (FrameLayout.LayoutParams)preview.getLayoutParams();
        previewLayout.width = prevWidth ;
        preview.setLayoutParams(previewLayout);
        preview.addView(campreview);

    }




    /**
     * Opens the first front-facing camera that can be opened, trying the next front camera when
     * one throws; when reopening after a release (cameraID -1) it tries the stored ID instead, and
     * if the camera is still null it calls Camera.open(). Returns false only when that last open
     * throws; onCreate checks the camera field rather than this result.
     */
    private boolean setCameraInstance() {
        boolean cameraExists = true;

        // if no camera ID is specified (first launch)
        if (cameraID >= 0) {
            // search for & load front camera
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open(camIdx);
                        cameraID = camIdx;
                        return cameraExists;
                    } catch (RuntimeException exc) {
                    }
                }
            }
        } else {
            try {
                camera = Camera.open(cameraID);
            } catch (RuntimeException exc) {
            }
        }

        if (camera == null) {
            // Front still didnt work? Fall back on "any camera"
            try {
                camera = Camera.open();
                cameraID = 0;
            } catch (RuntimeException exc) {
                cameraExists = false;
            }
        }

        return cameraExists;
    }


    /**
     * Converts the display rotation to degrees and, for a front camera, sets a preview orientation
     * that undoes the sensor angle plus the display angle; a back camera is left at 0. Example:
     * sensor 270 with the display at 0 gives 270, then (360 - 270) % 360 = 90.
     */
    private void updateCameraDisplayOrientation() {
        int displayingDegrees = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                displayingDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayingDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayingDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayingDegrees = 270;
                break;
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID,camInfo);

        int cameraDegrees = 0;
        // only a front-facing camera gets a mirrored orientation correction
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: sensor orientation 270 and display at 90 gives 0, then (360 - 0) % 360 = 0.
            cameraDegrees = (camInfo.orientation + displayingDegrees) % 360;
            cameraDegrees = (360 - cameraDegrees) % 360;

        }

        // Only the preview is turned here; the saved JPEG is rotated separately by post_rotate.
        this.camera.setDisplayOrientation(cameraDegrees);
    }


    /**
     * Created on the first surfaceChanged after the camera opens and set to null on release; a
     * null handler is what lets the countdown be posted again.
     */
    Handler timerUpdateHandler;
    /**
     * Seconds counted so far; it is not reset on release, so a restarted countdown carries on from
     * this value.
     */
    int currentTime=0;
    boolean timelapseRunning = false;

    // Beeps once a second, counts up to the shot delay, then takes the picture
    private Runnable timerUpdateTask = new Runnable() {
        public void run() {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneG.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);

            TextView counter = (TextView) findViewById(R.id.tvcounter);

            // Every tick beeps first. Example with shotdelay 2: ticks at 0, 1 and 2 seconds raise
            // the count to 1, 2 and 3 and repost; the tick at 3 seconds finds 3 == shotdelay + 1
            // and takes the picture without reposting. Any later tick only beeps.
            if (currentTime<=shotdelay) {
                currentTime = currentTime + 1;
                timerUpdateHandler.postDelayed(timerUpdateTask, 1000);


                counter.setText("" + currentTime);

            } else if (currentTime==shotdelay+1) {


                Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                };
                // campreview is passed as the JPEG callback, so the compressed bytes arrive in
                // onPictureTaken; the raw callback is null, so no uncompressed data is delivered.
                camera.takePicture(shutterCallback, null, campreview);
                timelapseRunning = false;
            }

        }
    };

    /**
     * An exception from stopPreview is caught so that the preview callback is still cleared and
     * the camera still released. A second call does nothing, because camera is already null.
     */
    private void releaseCameraInstance() {
        if (camera != null) {

            try {

                camera.stopPreview();
            } catch(Exception e){

            }

            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            cameraID = -1;


            // Drops a queued tick; the next surfaceChanged posts the task again.
            if (timerUpdateHandler != null) {
                timerUpdateHandler.removeCallbacks(timerUpdateTask);
            }
            timerUpdateHandler = null;


        }
    }


    /**
     * Called from onPictureTaken before decoding and again after saving; the second call finds no
     * camera and only clears the flag.
     */
    private synchronized void stopCameraPreview() {

        timelapseRunning=false;


        // Releases the camera and drops the timer task
        releaseCameraInstance();
    }

    private class CamPreview
            extends SurfaceView
            implements SurfaceHolder.Callback, Camera.PictureCallback {

        private SurfaceHolder surfaceHolder;

        /**
         * Buffer queued for preview frames and queued again after each frame by the callback set
         * in setCameraCallback.
         */
        private byte[] previewBuffer;

        public CamPreview(Context context) {
            super(context);

            this.surfaceHolder = getHolder();
            this.surfaceHolder.addCallback(this);
        }

        public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
            int width = image.getWidth();
            int height = image.getHeight();

            // Only shrinks when both sides exceed maxSize; the longer side becomes maxSize.
            // Example: 2000x1000 with maxSize 500 becomes 500x250.
            if (width>maxSize && height>maxSize) {

                // A ratio above 1 means the width is the longer side, so the width is the one
                // capped.
                float bitmapRatio = (float) width / height;
                if (bitmapRatio > 1) {
                    width = maxSize;
                    height = (int) (width / bitmapRatio);
                } else {
                    height = maxSize;
                    width = (int) (height * bitmapRatio);
                }
                image = Bitmap.createScaledBitmap(image, width, height, true);
            }
            return image;
        }

        @Override
        public void onPictureTaken(byte[] raw, Camera cam) {

            stopCameraPreview();
            // raw holds JPEG data, because this view was registered as the JPEG callback in
            // takePicture.
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);

            Matrix mat = new Matrix();

            // The rotation is only recorded in the matrix here and is applied by createBitmap
            // below, after any resize. Example: post_rotate 90 turns a 500x250 bitmap into
            // 250x500.
            mat.postRotate(post_rotate);
            if (customSize.trim().length()>0) {
                // customSize is parsed as the maximum side length in pixels.
                bitmap = getResizedBitmap(bitmap,Integer.valueOf(customSize));
            }


                Log.w("message", "message rotate:" + post_rotate);


            bitmap =  Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);

            try {
                String fName = outputFile;

                // Callers may pass a URI-style string; removing "file:" leaves the plain path, so
                // "file:/sdcard/x.jpg" becomes "/sdcard/x.jpg".
                fName = fName.replace("file:","");

                FileOutputStream fos = new FileOutputStream(fName);

                // JPEG at quality 90; RESULT_OK is set only after compressing and closing the
                // stream without an IOException.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                setResult(RESULT_OK);
                stopCameraPreview();
                finish();
            } catch (IOException e) {
                e.printStackTrace();
                // the picture could not be saved: the caller gets no picture
                finish();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera == null) {
                // no camera to open again (busy in another app): the caller gets no picture
                finish();
                return;
            }
            setupCamera(height, width);

            // Any exception in this block is swallowed, and it also skips starting the countdown,
            // because the handler is posted after startPreview.
            try {
                camera.setPreviewDisplay(holder);
                updateCameraDisplayOrientation();
                camera.startPreview();

                // The first surface change (and the first after a release) starts the countdown
                // from the current count; later changes leave it running.
                timelapseRunning=true;
                if (timerUpdateHandler == null) {
                    timerUpdateHandler = new Handler();
                    timerUpdateHandler.post(timerUpdateTask);
                }

            } catch (Exception e) { }


            // Reads the picture size the camera will use, only to log it.
            int pictureWidth =  camera.getParameters().getPictureSize().width;
            int pictureHeight =  camera.getParameters().getPictureSize().height;

            Log.w("message", "camera message:" + pictureWidth + ":" + pictureHeight );
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // the camera was released with the last surface: open it again
            if (camera == null) {
                setCameraInstance();
            }
        }

        /**
         * Sets NV21 preview frames and JPEG pictures, then registers the buffered preview
         * callback; every rotation case falls through to default, so the display rotation does not
         * change what is done.
         */
        private void setupCamera(int W, int H) {
            Log.w("message", "rotate: s");
            if (camera != null) {
                Camera.Parameters para = camera.getParameters();

                para.setPreviewFormat(ImageFormat.NV21);
                para.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(para);
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:

                    case Surface.ROTATION_180:

                    default:

                        try { this.setCameraCallback(); }
                        catch(IOException exc) {
                        }
                        break;
                }
            }
        }

        /**
         * The buffer is queued once here and again in every onPreviewFrame, so the camera always
         * has a buffer to fill for the next frame.
         */
        private void setCameraCallback() throws IOException {
            camera.addCallbackBuffer(previewBuffer);

            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    cam.addCallbackBuffer(previewBuffer);
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Releasing here and reopening in surfaceCreated frees the camera whenever the surface
            // goes away, for example when the activity is left.
            releaseCameraInstance();
        }


    }
}
