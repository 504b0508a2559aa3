/*
 * Shows the live camera feed through an OpenCV camera view, passing frames through unchanged in
 * landscape and rotating them a quarter turn in portrait. onCreate registers the activity as the
 * view's frame listener. onResume loads OpenCV, and the loader callback enables the view on
 * success; onPause and onDestroy disable it. The camera start, stop and frame callbacks share
 * m_matOutputFrame, allocating, replacing and releasing it.
 */
package com.mivara.camera;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener
{
    private CameraBridgeViewBase m_objCameraView = null;
    /**
     * Native-backed frame returned in portrait; it is released whenever it is replaced or the view
     * stops.
     */
    private Mat     m_matOutputFrame = null;
    /**
     * Countdown for frame skipping: after a rotation it is 1, so the next portrait frame reuses
     * the old result, and at 0 a new rotation runs.
     */
    private int     m_nFrameCount = 0;
    
    private BaseLoaderCallback m_objLoaderCallback = new BaseLoaderCallback(this)
    {
        @Override
        public void onManagerConnected(int nStatus)
        {
            switch (nStatus)
            {
                case LoaderCallbackInterface.SUCCESS:
                    // The view can be null if the layout lacks it or after onDestroy cleared it.
                    if (m_objCameraView != null)
                    {
                        m_objCameraView.enableView();
                        System.out.println("SUCCESS\n");
                    }
                    break;
                default:
                    super.onManagerConnected(nStatus);
                    System.out.println("ERROR?\n");
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        m_objCameraView = findViewById(R.id.camera_view);
        if (m_objCameraView != null)
        {
            m_objCameraView.setCvCameraViewListener(this);
            // Tells the view the camera may be opened; no runtime permission request is made here.
            m_objCameraView.setCameraPermissionGranted();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        if (m_objCameraView != null)
            m_objCameraView.disableView();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // initDebug tries the library packaged in the app; if that fails, the manager loads it
        // asynchronously and calls the callback later.
        if (!OpenCVLoader.initDebug())
        {
            System.out.println("Internal OpenCV library not found. Using OpenCV Manager for initialization.\n");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, m_objLoaderCallback);
        }
        else
        {
            System.out.println("OpenCV library found inside package. Using it!\n");
            // Calling the callback directly means both load paths end in enableView.
            m_objLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (m_objCameraView != null)
        {
            m_objCameraView.disableView();
            m_objCameraView = null;
        }
    }
    
    @Override
    public void onCameraViewStarted(int nWidth, int nHeight)
    {
        if (m_matOutputFrame != null)
        {
            m_matOutputFrame.release();
            m_matOutputFrame = null;
        }
        // Single-channel 8-bit buffer of the preview size; in portrait the first rotated frame
        // replaces it.
        m_matOutputFrame = new Mat(nHeight, nWidth, CvType.CV_8UC1);
    }
    
    @Override
    public void onCameraViewStopped()
    {
        if (m_matOutputFrame != null)
        {
            m_matOutputFrame.release();
            m_matOutputFrame = null;
        }
    }
    
    @Override
    public Mat onCameraFrame(Mat matInputFrame)
    {
        if (getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE)
            return matInputFrame;
        else
        {
            // In portrait, rotate only every other frame and reuse the last result in between
            if (m_nFrameCount > 0)
                m_nFrameCount--;
            else
            {
                m_nFrameCount = 1;
                // warpAffine sizes its output by the Size given below, the input's width and
                // height, not by this mat's swapped dimensions.
                Mat matTranspose = new Mat((int) matInputFrame.size().width,
                                          (int) matInputFrame.size().height,
                                          matInputFrame.type(),
                                          new Scalar(0, 0, 0));
                // Rotates by -90 degrees about the centre at scale 1. For a 640x480 frame the
                // centre is (320,240), and the rotated image spans x 80..560 and y -80..560. In
                // the 640x480 output, 80-pixel side strips stay black and 80 rows are cut off top
                // and bottom.
                Mat matRotation = Imgproc.getRotationMatrix2D(
                    new Point(matInputFrame.size().width / 2,
                    matInputFrame.size().height / 2), -90, 1);
                Imgproc.warpAffine(matInputFrame, matTranspose, matRotation,
                    new Size(matInputFrame.size().width,
                             matInputFrame.size().height));
                matRotation.release();
                // Frees the previous output's native buffer before it is replaced.
                if (m_matOutputFrame != null)
                    m_matOutputFrame.release();
                m_matOutputFrame = matTranspose;
            }
        }
        // On skipped frames this is the previous rotated frame.
        return m_matOutputFrame;
    }
}
