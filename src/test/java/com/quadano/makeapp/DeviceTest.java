/*
 * These tests cover bridge methods that reach device features under Robolectric shadows: alerts,
 * the log and progress bar, sounds, SMS, location, storage, picking and saving files, mail
 * intents, screenshots and the camera. Each test calls start() itself, so shadow state such as a
 * granted permission or a camera can be set before the page starts. jpeg builds real JPEG bytes so
 * that decoding, scaling and turning run on actual images, and size decodes a base64 answer back
 * to "WxH". MediaProvider serves media-store queries and records scan paths. JpegCamera makes the
 * shadow camera deliver a JPEG and keeps the last display orientation set on it.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadano.pbprinciples.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.util.DataSource;

public class DeviceTest extends AppTestBase {

    /** A real JPEG of the given size, as a camera or the gallery would leave it. */
    static byte[] jpeg(int width, int height) throws Exception {
        // ImageIO writes a black RGB image; only its width and height matter to the checks.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static String size(String base64) {
        // Expects bare base64 with no data: prefix and gives the decoded bitmap's size, for
        // example "150x90".
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    String toast() {
        // Reads the latest toast's custom view and joins the msgTitle and msgText texts with "/".
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.msgTitle)).getText() + "/" + ((TextView) view.findViewById(R.id.msgText)).getText();
    }

    /** The media store: a picked image's row holds its file path; a scanned file gets a content URI. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared by all tests. A test sets it to the file a pick should resolve to, and
         * call() overwrites it with its arg, which the takeapicture test then reads as the
         * camera's output path.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the path it is given and answers one fixed content URI under EXTRA_STREAM.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Whatever the URI, the cursor holds one row whose single value is path.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera hands over a real JPEG, as the device's would; opening a missing one throws. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so a test can read the orientation that CustomCamera last set.
         */
        static int degrees;

        @Implementation
        protected static Camera open() {
            // With no id given, camera 0 is opened, through the range check below.
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            // Ids outside the registered camera count throw a RuntimeException; with no CameraInfo
            // added the count is 0 and every open fails.
            if (id < 0 || id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void setDisplayOrientation(int d) {
            degrees = d;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // The shutter and raw callbacks are ignored, and the jpeg callback gets a
                // 2000x1000 JPEG at once. A failure to build it becomes an AssertionError so the
                // test fails.
                jpeg.onPictureTaken(jpeg(2000, 1000), null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void callalertToastsOrWaitsForTheAnswer() {
        start();
        // Without yes/no the alert answers "true" at once and shows only a toast.
        assertEquals("true", ask("{method:'callalert',title:'Saved',msg:'All done',withyesno:false}"));
        assertEquals("Saved/All done", toast());
        JsPromptResult yes = send(page.getCurrentForm(), "{method:'callalert',title:'Sure?',msg:'Delete',withyesno:true}");
        assertEquals(View.VISIBLE, page.dAlert.getVisibility());
        assertEquals("Sure?/Delete", page.msgTitle.getText() + "/" + page.msgText.getText());
        // With yes/no the prompt stays unanswered until a button is clicked: Yes answers "true"
        // and hides the dialog, No answers "false".
        assertNull(yes.getStringResult());
        page.findViewById(R.id.btnYes).performClick();
        assertEquals("true", yes.getStringResult());
        assertEquals(View.GONE, page.dAlert.getVisibility());
        JsPromptResult no = send(page.getCurrentForm(), "{method:'callalert',title:'Sure?',msg:'Delete',withyesno:true}");
        page.findViewById(R.id.btnNo).performClick();
        assertEquals("false", no.getStringResult());
    }

    @Test
    public void showlogShowsTheLogAndTheProgressBarShowsAndHides() {
        start();
        // Text passed to pLog shows up in logTxt once showlog makes it visible.
        page.mutl.pLog("a line for the log");
        ask("{method:'showlog'}");
        assertEquals(View.VISIBLE, page.logTxt.getVisibility());
        assertTrue(page.logTxt.getText().toString().contains("a line for the log"));
        ask("{method:'showpbar'}");
        assertEquals(View.VISIBLE, page.pbar.getVisibility());
        ask("{method:'hidepbar'}");
        assertEquals(View.GONE, page.pbar.getVisibility());
    }

    @Test
    public void animatenowHidesTheLoadCoverWhenTheAnimationEnds() {
        start();
        // For each display type, and for an empty one, the load cover shows while the form opens
        // and is GONE after the animation; idle(1000) lets it run. The type is the failure
        // message.
        for (String type : new String[]{"2", "3", "4", "5", "6", ""}) {
            ask("{method:'runform',parName:'pbprinciples',formID:'1011',recID:'',DisplayType:'" + type + "',layoutMode:''}");
            assertEquals(View.VISIBLE, page.findViewById(R.id.loadBlacker).getVisibility());
            ask("{method:'animatenow'}");
            idle(1000);
            assertEquals(type, View.GONE, page.findViewById(R.id.loadBlacker).getVisibility());
        }
    }

    @Test
    public void eventSetSoundPlaysTheTone() {
        List<DataSource> played = new ArrayList<>();
        // Each data source handed to a MediaPlayer is recorded, so played lists the sounds in
        // order. MediaInfo(100, 0) gives each a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        start();
        for (String type : new String[]{"18", "19", "20", "21", ""}) {
            ask("{method:'eventSetSound',type:'" + type + "'}");
        }
        List<DataSource> tones = new ArrayList<>();
        // Five requests play only three sources, in the order click, ding, error2.
        for (int raw : new int[]{R.raw.click, R.raw.ding, R.raw.error2}) {
            tones.add(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + raw));
        }
        assertEquals(tones, played);
    }

    @Test
    public void checkguideAnswersAndZoomimageShowsThePicture() throws Exception {
        start();
        // checkguide answers "false" for guide g1.
        assertEquals("false", ask("{method:'checkguide',guideid:'g1',clear:'false'}"));
        ask("{method:'zoomimage',image:'data:image/jpeg;base64," + Base64.encodeToString(jpeg(40, 20), Base64.NO_WRAP) + "'}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds the ImageView as its first child; its bitmap keeps the
        // 40-pixel source width.
        ImageView shown = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sendsmsSendsOrAnswersError() {
        start();
        // sendsms answers "ok", and the SMS shadow keeps the destination and text that were sent.
        assertEquals("ok", ask("{method:'sendsms',phone:'5551234',msg:'Meet at 5'}"));
        assertEquals("5551234/Meet at 5", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
                + "/" + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Without a phone the answer is "error" and an error toast shows.
        assertEquals("error", ask("{method:'sendsms',msg:'no number'}"));
        assertEquals("Message Error/Message Not Sent", toast());
    }

    @Test
    public void geolocationAnswersTheLastNetworkLocation() {
        start();
        // With no known network location the answer is 0 for both coordinates. Once the shadow has
        // a location, its values come back with unquoted keys.
        assertEquals("{lat:0,lng:0}", ask("{method:'geolocation'}"));
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(14.5);
        loc.setLongitude(121.25);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        assertEquals("{lat:14.5,lng:121.25}", ask("{method:'geolocation'}"));
    }

    @Test
    public void eventValidateStorageComparesFreeSpaceWithTheLimit() {
        start();
        // registerStats takes the path, total, free and available block counts. Free space is
        // 50000 × BLOCK_SIZE (4096) / 1048576, which is 195 after integer division. A limit of
        // exactly that answers true, and one more answers false.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        long freeMb = 50000L * ShadowStatFs.BLOCK_SIZE / (1024 * 1024);
        assertEquals("true", ask("{method:'eventValidateStorage',storageLimit:'" + freeMb + "'}"));
        assertEquals("false", ask("{method:'eventValidateStorage',storageLimit:'" + (freeMb + 1) + "'}"));
    }

    @Test
    public void grantedPhoneStatePutsTheDeviceIdInEachFormUrl() {
        // The permission and device ID are set before start() because the first form's URL already
        // carries the ID as an IMEI parameter; later forms get it too.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        start();
        assertTrue(script(page.getCurrentForm()).endsWith("&IMEI=356938035643809"));
        ask("{method:'runform',parName:'pbprinciples',formID:'1011',recID:'',DisplayType:'',layoutMode:''}");
        assertTrue(script(page.getCurrentForm()).endsWith("&IMEI=356938035643809"));
    }

    @Test
    public void uploadfileAnswersThePickedImageScaled() throws Exception {
        start();
        // The picked file sits under imgPath, and MediaProvider answers its path for the content
        // URI in the result.
        File picture = new File(page.mutl.imgPath, "picked.jpg");
        Files.write(picture.toPath(), jpeg(1000, 600));
        MediaProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // Request code 101 scales the 1000x600 image to 150x90 and 102 to 500x300, keeping the 5:3
        // ratio with a longest side of 150 or 500.
        for (String[] c : new String[][]{{"101", "150x90"}, {"102", "500x300"}}) {
            JsPromptResult answer = send(page.getCurrentForm(), "{method:'uploadfile',requestCode:" + c[0] + "}");
            Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
            shadowOf(page).receiveResult(pick, Activity.RESULT_OK, picked);
            assertEquals(c[1], size(answer.getStringResult()));
        }
        // A URI that no registered provider serves still gets an answer rather than leaving the
        // prompt empty.
        JsPromptResult none = send(page.getCurrentForm(), "{method:'uploadfile',requestCode:101}");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://none/1")));
        assertNotNull(none.getStringResult());
    }

    @Test
    public void uploadfileAnswersAFileUnder10Mb() throws Exception {
        start();
        File small = new File(page.mutl.exportPath, "notes.txt");
        Files.write(small.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Code 104 opens ACTION_GET_CONTENT and answers JSON with the file name and base64 data;
        // "hello" becomes aGVsbG8=.
        JsPromptResult answer = send(page.getCurrentForm(), "{method:'uploadfile',requestCode:104}");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
        assertEquals("{\"filename\":\"notes.txt\",\"data\":\"aGVsbG8=\"}", answer.getStringResult());

        File big = new File(page.mutl.exportPath, "big.bin");
        // An 11 MB file is over the 10 MB limit, so the answer carries empty data and an error
        // toast shows.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(11L * 1024 * 1024);
        }
        answer = send(page.getCurrentForm(), "{method:'uploadfile',requestCode:104}");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(big)));
        assertEquals("", new JSONObject(answer.getStringResult()).getString("data"));
        assertEquals("File Error/Maximum of 10MB per file", toast());
    }

    @Test
    public void uploadfileSavesDataUnderTheTempFolderOnly() throws Exception {
        start();
        // Code 105 decodes data into tempPath under the given filename, answers "ok" and shows a
        // toast with the path.
        assertEquals("ok", ask("{method:'uploadfile',requestCode:105,filename:'hello.txt',data:'aGVsbG8='}"));
        assertEquals("hello", new String(Files.readAllBytes(new File(page.mutl.tempPath, "hello.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("File Saved to:/" + page.mutl.tempPath + "hello.txt", toast());
        // A name starting with ../ must not leave a file in parPath.
        ask("{method:'uploadfile',requestCode:105,filename:'../escape.txt',data:'aGVsbG8='}");
        assertFalse(new File(page.mutl.parPath, "escape.txt").exists());
    }

    Intent sent() {
        // Mail and share intents go out wrapped in a chooser; the real intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exporttocsvWritesTheFileAndMailsIt() throws Exception {
        start();
        // exporttocsv answers the path it wrote under exportPath and attaches that file as a file
        // URI to a mail intent with the given address.
        String path = ask("{method:'exporttocsv',Content:'a,b',FileName:'out.csv',Email:'ann@example.com',Subject:'Rows',CC:'',BCC:'',Body:'See file'}");
        assertEquals(page.mutl.exportPath + "out.csv", path);
        assertEquals("a,b", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        Intent mail = sent();
        assertEquals("file://" + path, mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void shareappAndRequestbuildAttachTheAppFile() {
        start();
        // shareapp attaches the app's file, and requestbuild attaches it too with the subject
        // "Build Request".
        ask("{method:'shareapp'}");
        assertEquals("file://" + file("pbprinciples"), sent().getParcelableExtra(Intent.EXTRA_STREAM).toString());
        ask("{method:'requestbuild'}");
        Intent mail = sent();
        assertEquals("Build Request file://" + file("pbprinciples"), mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void screenshotStoresTheScreenInTheForm() {
        start();
        // screenshot stores a base64 image in F_103 of DT_1003 row 1010, scaled so its longer side
        // is 100 pixels.
        ask("{method:'screenshot'}");
        String stored = rows(file("pbprinciples"), "select F_103 from DT_1003 where rec_id=1010").get(0);
        String[] wh = size(stored).split("x");
        assertEquals(100, Math.max(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
    }

    @Test
    public void takeapictureAnswersThePictureTurnedByItsExif() throws Exception {
        start();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // takeapicture gets a file under imgPath through MediaProvider, which records its path,
        // and starts the camera to write there.
        JsPromptResult answer = send(page.getCurrentForm(), "{method:'takeapicture'}");
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String path = MediaProvider.path;
        assertTrue(path.startsWith(page.mutl.imgPath));
        // A 400x200 JPEG tagged ROTATE_90 comes back as 200x400, turned by its EXIF orientation,
        // and the file is deleted after it is read.
        Files.write(new File(path).toPath(), jpeg(400, 200));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("200x400", size(answer.getStringResult()));
        assertFalse(new File(path).exists());

        answer = send(page.getCurrentForm(), "{method:'takeapicture'}");
        // A cancelled capture answers an empty string.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", answer.getStringResult());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void timesnapCountsDownTakesScalesAndTurnsThePicture() throws Exception {
        // There is one front camera with sensor orientation 270; JpegCamera opens it and records
        // the preview orientation that CustomCamera sets.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        start();
        // Timer 2, Rotation 90 and CustomSize 300 are applied to the 2000x1000 shot from
        // JpegCamera.
        JsPromptResult answer = send(page.getCurrentForm(), "{method:'timesnap',Timer:'2',Rotation:'90',CustomSize:'300'}");
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // The request intent the page started is used to build CustomCamera by hand.
        CustomCamera cam = Robolectric.buildActivity(CustomCamera.class, request).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) cam.findViewById(R.id.camPreview)).getChildAt(0);
        // The preview SurfaceView is the first child of camPreview, and its fake holder's callback
        // is driven directly below.
        SurfaceHolder.Callback callback = shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
        // the display turns: the preview turns with it, the countdown runs once
        for (int[] turn : new int[][]{{Surface.ROTATION_90, 0}, {Surface.ROTATION_270, 180}}) {
            // For the front camera: display 90 gives (270+90)%360 = 0, mirrored to (360-0)%360 =
            // 0; display 270 gives (270+270)%360 = 180, mirrored to 180.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(turn[0]);
            callback.surfaceChanged(preview.getHolder(), 0, 640, 480);
            assertEquals(turn[1], JpegCamera.degrees);
        }
        idle(1000);
        // After one second of idling the counter reads "2".
        assertEquals("2", ((TextView) cam.findViewById(R.id.tvcounter)).getText().toString());
        // the user leaves with a tick due and comes back
        callback.surfaceDestroyed(preview.getHolder());
        idle(1000);
        callback.surfaceCreated(preview.getHolder());
        callback.surfaceChanged(preview.getHolder(), 0, 640, 480);
        assertFalse(cam.isFinishing());
        idle(1000);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // outputFile holds the 2000x1000 shot brought to a longer side of 300 and turned a
        // quarter, giving 150x300.
        String output = request.getStringExtra("outputFile");
        assertEquals("150x300", size(Base64.encodeToString(Files.readAllBytes(new File(output).toPath()), Base64.NO_WRAP)));

        // The page answers the same image from outputFile and then deletes the file.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("150x300", size(answer.getStringResult()));
        assertFalse(new File(output).exists());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void timesnapWithoutACameraOrAFolderForThePictureGivesNone() {
        // With no camera registered, open throws and CustomCamera finishes at once.
        Intent request = new Intent(app(), CustomCamera.class).putExtra("outputFile", "/missing/x.jpg").putExtra("CustomSize", "");
        assertTrue(Robolectric.buildActivity(CustomCamera.class, request).setup().get().isFinishing());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // With a camera but a folder that does not exist, the activity ends with RESULT_CANCELED.
        CustomCamera cam = Robolectric.buildActivity(CustomCamera.class, request).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) cam.findViewById(R.id.camPreview)).getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceChanged(preview.getHolder(), 0, 640, 480);
        idle(2000);
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
    }
}
