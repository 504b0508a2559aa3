/*
 * Robolectric tests drive MainActivity through its lifecycle and check the camera view's preview,
 * frame counting, portrait turning, the declined install prompt and camera release. Tests that
 * need a live camera go through startCamera, which adds a surface change to the launch. Private
 * state is read by reflection, the view's mCamera and the activity's m_nFrameCount, so renaming
 * either field breaks these tests.
 */
package com.mivara.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // Launches MainActivity and does the host's part: the camera view's surface appears.
    private static ActivityController<MainActivity> startCamera()
    {
        ActivityController<MainActivity> objController = Robolectric.buildActivity(MainActivity.class).setup();
        JavaCameraView objView = objController.get().findViewById(R.id.camera_view);
        objView.surfaceChanged(objView.getHolder(), 0, 320, 240);
        return objController;
    }

    @Test
    public void launchStartsCameraAndFeedsFramesToOnCameraFrame() throws Exception
    {
        MainActivity objActivity = startCamera().get();
        JavaCameraView objView = objActivity.findViewById(R.id.camera_view);
        Camera objCamera = getField(objView, "mCamera");
        assertTrue(shadowOf(objCamera).isPreviewing());
        Camera.Size objSize = objCamera.getParameters().getPreviewSize();
        // A preview buffer holds one luma byte per pixel plus half as many chroma bytes, so a 320
        // by 240 preview needs 76800 * 3 / 2 = 115200 bytes.
        shadowOf(objCamera).invokePreviewCallback(new byte[objSize.width * objSize.height * 3 / 2]);
        // Handling of the frame may not be done when the callback returns, so poll up to 100 times
        // at 50 ms, about five seconds, and stop once the count leaves zero.
        for (int n = 0; n < 100 && (int) getField(objActivity, "m_nFrameCount") == 0; n++)
            Thread.sleep(50);
        assertTrue((int) getField(objActivity, "m_nFrameCount") == 1);
    }

    // Runs alone in a JVM without the OpenCV library on java.library.path (pom.xml).
    @Test
    public void declineManagerInstallFinishes()
    {
        MainActivity objActivity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog objDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(objDialog.isShowing());
        objDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the click queued, so finish has taken effect before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(objActivity.isFinishing());
    }

    @Test
    public void portraitTurnsEveryOtherFrameClockwise()
    {
        MainActivity objActivity = Robolectric.setupActivity(MainActivity.class);
        Mat matInput = new Mat(2, 4, CvType.CV_8UC1);
        matInput.put(0, 0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Turned clockwise, the 2 by 4 input becomes 4 by 2 with rows 5 1, 6 2, 7 3, 8 4, and its
        // middle rows 6 2 and 7 3 land in the right two columns of a zeroed 2 by 4 frame.
        byte[] arrExpected = {0, 0, 6, 2, 0, 0, 7, 3};
        byte[] arrPixels = new byte[8];
        Mat matTurned = objActivity.onCameraFrame(matInput);
        matTurned.get(0, 0, arrPixels);
        assertArrayEquals(arrExpected, arrPixels);
        // The second frame is not turned again, and the previous result comes back as is.
        assertSame(matTurned, objActivity.onCameraFrame(matInput));
        Mat matNext = objActivity.onCameraFrame(matInput);
        // The third frame gets a fresh Mat and the one returned earlier is emptied, so a frame
        // kept past the next call is no longer valid.
        assertNotSame(matTurned, matNext);
        assertTrue(matTurned.empty());
        matNext.get(0, 0, arrPixels);
        assertArrayEquals(arrExpected, arrPixels);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeReturnsInputFrame()
    {
        MainActivity objActivity = Robolectric.setupActivity(MainActivity.class);
        Mat matInput = new Mat(2, 4, CvType.CV_8UC1);
        // In landscape no turn is made and the very same Mat is returned.
        assertSame(matInput, objActivity.onCameraFrame(matInput));
    }

    @Test
    public void pauseReleasesCameraResumeReopensItDestroyReleasesIt()
    {
        ActivityController<MainActivity> objController = startCamera();
        JavaCameraView objView = objController.get().findViewById(R.id.camera_view);
        Camera objCamera = getField(objView, "mCamera");
        objController.pause();
        assertTrue(shadowOf(objCamera).isReleased());
        objController.resume();
        // Resume opens a new camera object, so the field is read again before checking its preview
        // and later release.
        objCamera = getField(objView, "mCamera");
        assertTrue(shadowOf(objCamera).isPreviewing());
        objController.destroy();
        assertTrue(shadowOf(objCamera).isReleased());
    }
}
