/*
 * Shows a photo supplied by a ConfirmPhotoListener and lets the user submit it or retake it. The
 * bitmap is set in onActivityCreated, after onCreateView has created pictureView. When the
 * listener says no retake is possible, the retake button opens the gallery instead. With no
 * listener set, both buttons do nothing.
 */
package com.velrazo.croberts.mantis.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.shotgun.R;

public class ConfirmPhotoFragment extends Fragment
{
	private ImageView pictureView;
	private ConfirmPhotoListener listener;

	public interface ConfirmPhotoListener
	{
		void onGalleryClick();
		void onSubmit();

		Bitmap getBitmap();
		boolean canRetake();
		void onRetake();
	}

	public void setListener(ConfirmPhotoListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The listener must be set before the activity is created, or the picture stays empty.
		if (listener != null)
			pictureView.setImageBitmap(listener.getBitmap());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_confirm_photo, container, false);
		pictureView = (ImageView) rootView.findViewById(R.id.picture);

		rootView.findViewById(R.id.button_retake).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// A photo that cannot be retaken is replaced through the gallery instead.
					if (listener.canRetake())
						listener.onRetake();
					else
						listener.onGalleryClick();

				}
			}
		});

		rootView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.onSubmit();
			}
		});

		return rootView;
	}
}
