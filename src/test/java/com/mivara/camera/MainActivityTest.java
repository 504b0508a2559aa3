package com.mivara.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchLoadsOpenCVAndEnablesCameraView() throws Exception
    {
        MainActivity objActivity = Robolectric.setupActivity(MainActivity.class);
        Object objView = objActivity.findViewById(R.id.camera_view);
        assertTrue(objView instanceof JavaCameraView);
        Field objEnabled = CameraBridgeViewBase.class.getDeclaredField("mEnabled");
        objEnabled.setAccessible(true);
        assertTrue(objEnabled.getBoolean(objView));
    }

    // Runs alone in a JVM without the OpenCV library on java.library.path (pom.xml).
    @Test
    public void declineManagerInstallFinishes()
    {
        MainActivity objActivity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog objDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(objDialog.isShowing());
        objDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(objActivity.isFinishing());
    }
}
