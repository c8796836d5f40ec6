/*
 * Secondary-screen presentation that fills an image view with a picture from the path passed to
 * the constructor. onCreate inflates a layout holding a surface view, a frame container and the
 * image view, and finds all three before the image load starts.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.R;
import cz.welrario.pos.presentations.BasePresentation;

public class ImageDisplay extends BasePresentation {

    public static int positon;
    private SurfaceView mPlayerView;
    private ImageView imageView;
    private FrameLayout container;
    private Bitmap bitmap;

    private final String TAG = "SUNMI";
    private String path;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread whichever thread
     * built the presentation.
     */
    private Handler myHandle = new Handler(Looper.getMainLooper());

    private Context context;

    public ImageDisplay(Context outerContext, Display display, String path) {
        super(outerContext, display);
        this.path = path;
        this.context =  outerContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vice_image_layout);

        mPlayerView = findViewById(R.id.mPlayerView);

        container = findViewById(R.id.playerContainer);

        imageView = findViewById(R.id.mImageView);

        // Picasso defers the request until the view is measured, because fit() needs its size, and
        // then scales the picture to match.
        Picasso.get().load(path)
                .fit().into(imageView);
    }

    @Override
    public void onDisplayRemoved() {
        super.onDisplayRemoved();
    }

    @Override
    public void onSelect(boolean isSelect) {

    }

}
