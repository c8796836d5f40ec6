package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.VideoView;

import cz.welrario.pos.R;
import cz.welrario.pos.presentations.BasePresentation;

import java.io.File;

/**
 * Presentation on a secondary Display that loops the welcome video SyncActivity downloaded to
 * getSyncedPath.
 */
public class VideoDisplay extends BasePresentation {

    private final String path;
    private VideoView videoView;

    public VideoDisplay(Context outerContext, Display display) {
        super(outerContext, display);
        path = getSyncedPath(outerContext);
    }

    /**
     * The app-specific external "video" directory, so no storage permission is needed. Null when
     * external storage is not available.
     */
    public static String getSyncedPath(Context context) {
        File dir = context.getExternalFilesDir("video");
        return dir == null ? null : new File(dir, "cudi_welcome.mp4").getAbsolutePath();
    }

    public boolean isVideoExist() {
        return path != null && new File(path).exists();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vice_video_layout);
        videoView = findViewById(R.id.videoView);
        videoView.setOnPreparedListener(mp -> mp.setLooping(true));
    }

    @Override
    public void show() {
        super.show();
        onSelect(true);
    }

    @Override
    public void dismiss() {
        onSelect(false);
        super.dismiss();
    }

    @Override
    public void onSelect(boolean isSelect) {
        if (videoView == null) {
            return;
        }
        // The file is read again on every selection, so a video replaced by a sync is picked up.
        if (isSelect && isVideoExist()) {
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            videoView.stopPlayback();
        }
    }
}
