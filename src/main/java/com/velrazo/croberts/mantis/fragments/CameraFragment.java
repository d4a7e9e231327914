/*
 * Runs a live camera preview with buttons to take a picture, flip between cameras, cycle the
 * flash, open the gallery or go back, and hands each captured photo to a CameraCallback. The
 * camera is opened in onResume through refreshCamera and released in onPause, while the preview
 * surface arrives separately through the SurfaceHolder callback. bindPreview runs from both paths
 * and only proceeds once both the camera and the holder exist, so the preview starts whichever
 * comes second. An orientation listener records the device angle, and takePicture combines that
 * angle with the display rotation to turn the decoded JPEG upright, mirroring it for a front
 * camera.
 */
package com.velrazo.croberts.mantis.fragments;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraFragment extends Fragment
{
	/**
	 * Static, so the chosen camera is shared by every instance of this fragment and survives the
	 * fragment being recreated while the process lives; the same holds for flashMode.
	 */
	private static int cameraId = 0;
	private static String flashMode;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private ImageView flashButton, flipButton, captureButton;
	private CameraCallback callback;
	private String tag = "CameraFragment";
	private int orientation = 0;
	/**
	 * Holds only the on, off and auto modes the current camera supports, in its reported order;
	 * cycleFlashMode steps through this list.
	 */
	private ArrayList<String> flashModes = new ArrayList<>();
	private OrientationEventListener orientationListener;

	public interface CameraCallback
	{
		void onPictureChosen(Bitmap image, boolean preview);
		void onGalleryClick();
		void close();
	}

	private void takePicture()
	{
		// With no open camera there is nothing to shoot, so the camera permission is asked for
		// instead; request code 4 is the same one refreshCamera uses.
		if (camera == null)
		{
			AppPermissions.requestPermission(getActivity(), 4, Manifest.permission.CAMERA, true);
			return;
		}

		camera.takePicture(new Camera.ShutterCallback()
				{
					@Override
					public void onShutter()
					{

					}
				}, null, new Camera.PictureCallback()
				{
					@Override
					public void onPictureTaken(byte[] data, Camera camera)
					{
						// data is the JPEG callback's byte array, decoded here into a bitmap at
						// the size set by choosePictureSize.
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						int flip = getDisplayOrientation(cameraId);
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, info);

						// Flip if on the front camera
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							flip += 180;
							flip = flip % 360;
						}

						// Add the normalized orientation
						int normalizedOrientation = (orientation + 45) / 90 * 90;
						// For a front camera the device angle is subtracted instead: with flip 90
						// + 180 = 270 and a device angle of 90, the rotation is (270 - 90) % 360 =
						// 180.
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
							normalizedOrientation *= -1;
						normalizedOrientation = (flip + normalizedOrientation) % 360;


						Matrix matrix = new Matrix();
						matrix.postRotate(normalizedOrientation);

						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
							matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

						Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

						if (rotatedBitmap == null)
							Logger.logDebug(tag, "Bitmap is null!");
						else if (callback != null)
							callback.onPictureChosen(rotatedBitmap, true);
					}
				}
		);
	}

	private void bindPreview()
	{
		// Needs both the open camera and the surface; the caller that arrives first returns here
		// and the second one binds.
		if (camera == null || surfaceHolder == null)
			return;
		Logger.logDebug(tag, "createCameraView");

		// Parameters and display orientation are set before the surface is attached and the
		// preview starts.
		applyCameraParams();
		try
		{
			camera.setPreviewDisplay(surfaceHolder);
			startPreview();
		}
		catch (IOException e)
		{
			Logger.logError(tag, e + "", e);
		}
	}

	private void switchCamera()
	{
		// The current camera is released before the id changes so that refreshCamera can open the
		// next one.
		releaseCamera();

		int numCameras = Camera.getNumberOfCameras();
		// Wraps around: with two cameras, id 1 goes back to 0.
		if (cameraId >= numCameras - 1)
			cameraId = 0;
		else
			cameraId++;

		refreshCamera();
	}

	private Camera openCamera()
	{
		if (camera != null)
			releaseCamera();

		// This local shadows the field; the caller assigns the result to the field. Any exception
		// from Camera.open gives null, which refreshCamera treats as the camera being unavailable.
		Camera camera;
		try
		{
			camera = Camera.open(cameraId);
		}
		catch (Exception e)
		{
			Logger.logError(tag, e + "", e);
			camera = null;
		}

		return camera;
	}

	private String updateFlashModes(List<String> supportedFlashModes)
	{
		// A null list means the camera reports no flash modes, so the button is hidden and null is
		// returned, and applyCameraParams leaves the flash parameter untouched.
		if (supportedFlashModes == null)
		{
			setFlashVisible(false);
			return null;
		}
		else
		{
			setFlashVisible(true);

			flashModes.clear();
			for (String mode : supportedFlashModes)
				if (mode.equals(Camera.Parameters.FLASH_MODE_ON) || mode.equals(Camera.Parameters.FLASH_MODE_OFF) || mode.equals(Camera.Parameters.FLASH_MODE_AUTO))
					flashModes.add(mode);

			// The first supported mode becomes the default when no mode has been chosen yet or the
			// chosen one is not supported by this camera.
			if (flashMode == null || !flashModes.contains(flashMode))
				flashMode = flashModes.get(0);

			// Updates the button icon and the static flashMode to match the chosen mode.
			setFlashMode(flashMode);
		}

		return flashMode;
	}

	/**
	 * Chooses the optimal picture size for the camera
	 *
	 * @param camera The camera to search for sizes on
	 * @param xRes desired x resolution
	 * @param yRes desired y resolution
	 * @return The best camera size
	 */
	private Camera.Size choosePictureSize(Camera camera, int xRes, int yRes)
	{
		// bestSize is the smallest size found so far with height of at least yRes and width
		// greater than xRes. Until one exists, closestSize tracks the largest size seen. Example
		// with target 640 by 640: 320x240 becomes closest, 1280x720 qualifies and becomes best,
		// and 800x600 is skipped because 600 < 640, so 1280x720 is returned.
		Camera.Size bestSize = null;
		Camera.Size closestSize = null;
		List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

		for (Camera.Size size : sizes)
		{
			if (size.height >= yRes && size.width > xRes)
				if (bestSize == null)
					bestSize = size;
				else if (size.width <= bestSize.width && size.height <= bestSize.height)
					bestSize = size;

			if (bestSize == null)
				if (closestSize == null)
					closestSize = size;
				else if (size.width >= closestSize.width && size.height >= closestSize.height)
					closestSize = size;
		}

		// When no size reaches the target, the largest size seen is used instead.
		if (bestSize == null)
			bestSize = closestSize;

		return bestSize;
	}



	/**
	 * Computes the display orientation for the given camera.
	 * @return the rotation in degrees
	 */
	private int getDisplayOrientation(int cameraId)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = getActivity().getWindowManager ().getDefaultDisplay ().getRotation ();
		int degrees = 0;

		// Converts the Surface rotation constant into degrees for the arithmetic below.
		switch (rotation)
		{
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Example for a front camera with sensor orientation 270 and display rotation 0: (270
			// + 0) % 360 = 270, then (360 - 270) % 360 = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		}
		else // back-facing
			result = (info.orientation - degrees + 360) % 360;

		return result;
	}

	private void applyCameraParams()
	{
		Logger.logDebug(tag, "setParms");
		int orientation = getDisplayOrientation(cameraId);

		camera.enableShutterSound( true );
		camera.setDisplayOrientation(orientation);
		Camera.Parameters params = camera.getParameters();

		// Also refreshes the flash button's visibility and icon for this camera.
		String initialFlashMode = updateFlashModes(params.getSupportedFlashModes());
		if (initialFlashMode != null)
			params.setFlashMode(initialFlashMode);

		List<String> focusModes = params.getSupportedFocusModes();
		// Prefers continuous picture focus, falls back to auto focus, and otherwise leaves the
		// camera's default.
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		Camera.Size bestSize = choosePictureSize(camera, 640, 640);
		params.setPictureSize(bestSize.width, bestSize.height);

		camera.setParameters(params);
	}

	private void startPreview()
	{
		if (camera == null)
			return;

		try
		{
			camera.startPreview();
		}
		catch (RuntimeException e)
		{
			Logger.logError(tag, e + "", e);
		}
	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			camera.release();
			// Cleared after release so later null checks see the camera as gone and openCamera
			// does not release it twice.
			camera = null;
		}
	}

	private void cycleFlashMode()
	{
		if (camera == null)
			return;

		Camera.Parameters params = camera.getParameters();
		// The mode is read back from the camera, not from the static flashMode, so the next mode
		// follows what the camera is actually using.
		String currentFlashMode = params.getFlashMode();

		// Switch to the next flash mode
		for (int i = 0; i < flashModes.size(); i++)
			if (flashModes.get(i).equals(currentFlashMode))
			{
				// Wraps from the last mode to the first; e.g. with list [off, auto, on] and
				// current "on", the next mode is "off". If the current mode is not in the list,
				// nothing changes.
				if (i == flashModes.size() - 1)
				{
					params.setFlashMode(flashModes.get(0));
					camera.setParameters(params);
					setFlashMode(flashModes.get(0));
				}
				else
				{
					params.setFlashMode(flashModes.get(i + 1));
					camera.setParameters(params);
					setFlashMode(flashModes.get(i + 1));
				}

				return;
			}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logDebug(tag, "onResume");
		refreshCamera();
	}

	public void refreshCamera()
	{
		// openCamera releases any camera still held before opening the one selected by cameraId.
		camera = openCamera();

		if (camera == null)
		{
			AppPermissions.requestPermission(getActivity(), 4, Manifest.permission.CAMERA, false);
			Logger.logDebug(tag, "Camera is not available");
		}
		else
			bindPreview();
	}

	public void setFlashMode(String flash)
	{
		if (flash == null)
			return;

		// Stored in the static field so the choice is reused by later instances; updateFlashModes
		// keeps it only if the next camera supports it.
		flashMode = flash;

		if (flash.equals(Camera.Parameters.FLASH_MODE_AUTO))
			flashButton.setImageResource(R.drawable.ic_flash_auto_white_24dp);
		else if (flash.equals(Camera.Parameters.FLASH_MODE_OFF))
			flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
		else if (flash.equals(Camera.Parameters.FLASH_MODE_ON))
			flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
	}

	public void setFlashVisible(boolean isVisible)
	{
		if (isVisible)
			flashButton.setVisibility(View.VISIBLE);
		else
			flashButton.setVisibility(View.GONE);
	}

	public void setCallback(CameraCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

		flashButton = (ImageView) rootView.findViewById(R.id.button_flash);
		flipButton = (ImageView) rootView.findViewById(R.id.button_flip);
		captureButton = rootView.findViewById(R.id.button_capture);

		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePicture();
			}
		});

		flashButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cycleFlashMode();
			}
		});

		flipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchCamera();
			}
		});

		rootView.findViewById(R.id.button_gallery).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.onGalleryClick();
			}
		});

		rootView.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.close();
			}
		});

		SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.camera);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Logger.logDebug(tag, "surfaceCreated");
				// The holder is kept so bindPreview can attach it once the camera is open.
				surfaceHolder = holder;
				bindPreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Logger.logDebug(tag, "surfaceChanged");
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				Logger.logDebug(tag, "surfaceDestroyed");
			}
		});

		// Track the device's orientation
		orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// A negative value is OrientationEventListener's unknown orientation, reported for
				// example when the device lies flat; it is ignored so the last known angle stays
				// in use.
				if (orientation >= 0)
					CameraFragment.this.orientation = orientation;
			}
		};

		if (orientationListener.canDetectOrientation())
			orientationListener.enable();


		// Keep the center frame square, based on its width
		final FrameLayout center = (FrameLayout) rootView.findViewById(R.id.center);
		ViewTreeObserver vto = center.getViewTreeObserver();

		if (vto.isAlive())
		{
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The listener removes itself first so the resize runs only on the first
					// layout pass.
					center.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// The frame becomes a square whose side is its laid-out width minus 20 dp;
					// e.g. if 20 dp is 60 px, a 1080 px wide frame becomes 1020 by 1020.
					int width = center.getWidth() - Utilities.dpToPxInt(20);
					RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) center.getLayoutParams();
					centerParams.width = width;
					centerParams.height = width;
					center.setLayoutParams(centerParams);
				}
			});
		}

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Logger.logDebug(tag, "onPause");
		// Releasing here means onResume always has to reopen the camera through refreshCamera.
		releaseCamera();
	}

	@Override
	public void onDestroyView()
	{
		// Stops the sensor updates that were enabled in onCreateView.
		if (orientationListener != null)
			orientationListener.disable();
		super.onDestroyView();
	}
}
