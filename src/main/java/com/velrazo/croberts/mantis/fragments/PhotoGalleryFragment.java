/*
 * Shows the device's images in a grid, lets the user pick one and hands it to a PhotoListener as a
 * decoded Bitmap. onCreateView builds the adapter, sizes the grid once its width is known, wires
 * the back and submit buttons, and loads photos right away only if read-storage permission is
 * already held. Selection is shared between Photo objects and the fragment: Photo.setSelected
 * updates selectedPhoto through setSelectedPhoto or clearSelectedPhoto, and setSelectedPhoto
 * deselects the previous photo first, so one photo at most is selected. Each bound view holder
 * registers as its photo's SelectionListener so that selection changes repaint its border.
 */
package com.velrazo.croberts.mantis.fragments;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class PhotoGalleryFragment extends Fragment {

    private String logTag = "PhotoGalleryFragment";
    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    /**
     * Holds the one selected photo or null. Only Photo.setSelected changes it, so the submit
     * button reads the same value the borders show.
     */
    private Photo selectedPhoto;

    private PhotoListener photoListener;

    public interface PhotoListener {
        void onPictureChosen(Bitmap b, boolean preview);
        void onRetake();
    }

    /**
     * Deselecting the previous photo calls back into clearSelectedPhoto and repaints that photo's
     * holder before the new photo is stored. The null written there is then overwritten. Example:
     * with A selected, tapping B runs A.setSelected(false), which sets selectedPhoto to null, and
     * then this method stores B.
     */
    private void setSelectedPhoto(Photo photo) {
        if (selectedPhoto != null) {
            selectedPhoto.setSelected(false);
        }
        selectedPhoto = photo;
    }

    private void clearSelectedPhoto() {
        selectedPhoto = null;
    }

    /**
     * Needs the adapter created in onCreateView. It appends rather than replaces, so each call
     * adds every matching row again.
     */
    public void loadPhotos() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
        // Keeps only rows whose DATE_TAKEN is zero or more. The sort order puts the most recently
        // modified images first.
        String selection = MediaStore.Images.Media.DATE_TAKEN + " >= 0";
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // A null cursor leaves the grid unchanged.
        if (cursor == null) {
            return;
        }

        while(cursor.moveToNext()) {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            Photo photo = new Photo();
            photo.setPath(cursor.getString(dataColumn));
            adapter.addPhoto(photo);
        }
        cursor.close();
    }

    public void setPhotoListener(PhotoListener listener) {
        this.photoListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo_gallery, container, false);
        adapter = new PhotoAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView = (RecyclerView) root.findViewById(R.id.gridview);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        ViewTreeObserver observer = recyclerView.getViewTreeObserver();

        // The width is zero until the first layout pass, so the column count is computed in a
        // one-shot global layout listener.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                // Removing the listener first makes the sizing run once. Later width changes keep
                // the first span count and padding.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // fit as many 156dp columns as the width allows (at least 2) and center the grid
                int spanWidth = Utilities.pxToDp(recyclerView.getWidth());
                // Worked example: a 360dp width gives (360-6)/156 = 2 columns, and a 500dp width
                // gives 494/156 = 3. A 200dp width gives 1, which the check below raises to 2.
                int columns = (spanWidth - 6)/156;
                        if( columns < 2 ) {
                            columns =2;
                        }
                // Half the leftover width pads each side. For 360dp, (366 % 156) = 54, which gives
                // 27dp per side. For 500dp, 506 % 156 = 38, which gives 19dp per side. The value
                // is converted back to pixels for setPadding.
                int padding = (spanWidth+6) % 156;
                padding = (padding/2);
                padding = Utilities.dpToPxInt(padding);
                recyclerView.setPadding(padding,0,padding,0);

                gridLayoutManager.setSpanCount(columns);

            }
        });
        }


        root.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoListener != null) {
                    photoListener.onRetake();
                }
            }
        });

        root.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap only logs.
                if (selectedPhoto == null) {
                    Logger.logDebug(logTag, "Selected is null");
                    return;
                }
                // Asks the loader for an image sized toward 640x640 rather than the
                // full-resolution file. The Bitmap arrives later in the callback, not in this
                // click handler.
                ImageSize targetSize = new ImageSize(640, 640);
                Logger.logDebug(logTag, "file: " + selectedPhoto.getPath());
                ImageLoader.getInstance().loadImage("file://" + selectedPhoto.getPath(), targetSize, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The Bitmap is forwarded only when both it and the listener are present.
                        // preview is passed as false.
                        if (loadedImage != null && photoListener != null) {
                            Logger.logDebug(logTag, "Got it!");
                            photoListener.onPictureChosen(loadedImage,false);
                        } else if (loadedImage == null) {
                            Logger.logDebug(logTag, "bitmap is null");
                        } else if (photoListener == null) {
                            Logger.logDebug(logTag, "listener is null");
                        } else {
                            Logger.logDebug(logTag, "Woops!");
                        }

                    }
                });
            }
        });

        // Without permission only a request is made. The grid stays empty until loadPhotos is
        // called again.
        if (!AppPermissions.hasReadStoragePermission()) {
            AppPermissions.requestPermission(getActivity(), 5, Manifest.permission.READ_EXTERNAL_STORAGE, true);
        } else {
            loadPhotos();
        }
        return root;
    }

    private interface SelectionListener {
        void onSelectionChanged(boolean selected);
    }

    /**
     * Non-static so that setSelected can reach the fragment's selection methods.
     */
    public class Photo {
        private boolean selected = false;
        private String path;
        private SelectionListener listener;
        public String getPath() { return path; }
        public boolean isSelected() { return selected; }
        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }
        /**
         * The field is set and the holder repainted before the fragment's selection is updated.
         * That order lets setSelectedPhoto's nested deselect of the old photo finish before the
         * new one is stored.
         */
        public void setSelected(boolean state) {
            this.selected = state;
            if (listener != null) {
                listener.onSelectionChanged(state);
            }
            if (state) {
                setSelectedPhoto(this);
            } else {
                clearSelectedPhoto();
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    public class ThumbnailClickListener implements View.OnClickListener {

        private Photo photo;

        public ThumbnailClickListener(Photo photo) {
            this.photo = photo;
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected photo deselects it and clears the fragment's selection. Tapping
            // any other photo selects it.
            photo.setSelected(!photo.isSelected());
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private ArrayList<Photo> photos = new ArrayList<>();


        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            holder.bind(photos.get(position));
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder implements SelectionListener {
            private ImageView thumbnail;
            private Photo photo;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            }

            public void bind(Photo photo) {
                // A recycled holder detaches itself from its old photo, but only if that photo
                // still points to this holder. This way a change to the old photo no longer
                // repaints a row now showing another image, while a listener that another holder
                // has since claimed is left in place.
                if (this.photo != null && this.photo.listener == this) {
                    this.photo.setListener(null);
                }
                this.photo = photo;
                bindThumbnail();
            }

            @Override
            public void onSelectionChanged(boolean selected) {
                if (selected) {
                    itemView.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.selected_border));
                } else {
                    itemView.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.unselected_border));
                }
            }

            /**
             * Claims the photo's listener and paints the border from the photo's current state, so
             * a selection made while the row was off-screen shows up. It then starts a thumbnail
             * load sized toward 150x150.
             */
            private void bindThumbnail() {
                photo.setListener(this);
                itemView.setOnClickListener(new ThumbnailClickListener(photo));
                onSelectionChanged(photo.isSelected());
                ImageSize targetSize = new ImageSize(150,150);
                ImageLoader.getInstance().displayImage("file://" + photo.getPath(), thumbnail, targetSize);
            }
        }

        public void addPhoto(Photo photo) {
            // The size before the add is the new item's position. For example, with 4 photos the
            // new one is inserted at position 4.
            int size = photos.size();
            photos.add(photo);
            notifyItemInserted(size);
        }
    }
}
