/*
 * Scales a loaded image to the width of a given ImageView, keeping its aspect ratio, and shows it
 * there. Only the completion callback does any work, and it uses the constructor's ImageView
 * rather than the view passed in.
 */
package de.aldavia.emsappmulti.media;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageViewScaleLoadingListener implements ImageLoadingListener {

    private ImageView imageView;

    public ImageViewScaleLoadingListener(ImageView imageView){
        this.imageView =imageView;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        try{
            int orgWidth = loadedImage.getWidth();
            int orgHeight = loadedImage.getHeight();

            int width =imageView.getWidth();
            // Before layout the view may report width 0, so the parent's width is used instead; if
            // the parent is not a View, width stays 0, createScaledBitmap throws, and the catch
            // only logs it.
            if(width==0){
                //derzeit keine breite bekannt ggf. was parent
                ViewParent parent = imageView.getParent();
                if(parent instanceof View){
                    View parentView = (View)parent;
                    width=parentView.getWidth();
                }
            }

            float ratio = (float)width/(float)orgWidth;
            int height = (int)((float)orgHeight*ratio);
            // For example, a 600x1200 image in a 400-wide view gives a ratio of 0.667 and a height
            // of 800, so the view's height is capped at 400.
            if(height>width){
                imageView.setMaxHeight(width);
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, width, height, true);
            imageView.setImageBitmap(bitmap);
        }catch (Exception e){
            Log.e("ImageViewScale","scale ging schief:"+ e.getMessage());
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
