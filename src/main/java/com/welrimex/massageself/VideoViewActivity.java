/*
 * Plays one video full screen, taken from a local file path or a link passed in the intent, and
 * resumes from a position saved in shared preferences. onCreate wires the VideoView, a
 * CustomMediaController and a touch listener that toggles the controller and the system UI. When
 * the player is prepared, onPrepared records the video size, seeks to the saved position, sizes
 * the view and, if subtitles are enabled, starts a 100 ms timer that posts messages to mHandler.
 * Back press and completion store the position before clear() cancels the timer and drops the
 * player reference, so the store must come first.
 */
package com.welrimex.massageself;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoViewActivity extends Activity  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Video dimensions in pixels, 0 until onPrepared fills them; adjustVideoSize divides by them.
     */
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    TextView mSubtitlesText = null;
    /**
     * Set in onPrepared and reset to null by clear(); updateSubtitles checks for null before using
     * it.
     */
    MediaPlayer mMediaPlayer = null;
    SubtitlesHandler mSubtitlesHandler = null;
    CustomMediaController mMediaController = null;
    Handler mHandler = null;
    Timer mTimer = null;
    /**
     * The "video_link" extra, used as the URI when no "video_file" extra is given, and always used
     * in the preference key for the saved position, even when a file is played.
     */
    String mVideoLink;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mVideoLink = intent.getStringExtra("video_link");

        // Android requires window features to be requested before content is added, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_view);

        mHandler = new HandlerExtension(this);

        mSubtitlesText = findViewById(R.id.subtitles_label);
        mSubtitlesText.setText("");

        mSubtitlesHandler = new SubtitlesHandler();
        if( MainActivity.getSubtitlesEnabled() ) {
            try {
                // An IOException is only printed, so playback continues with empty subtitle text.
                mSubtitlesHandler.readSubtitles(getAssets().open(getIntent().getStringExtra("subtitles_file")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Uri video;
        if( intent.hasExtra("video_file") ){
            String path = intent.getStringExtra("video_file");
            // The extra is used as a raw path after the file scheme, so it should be absolute.
            video = Uri.parse("file://"+path);
        } else{
            video = Uri.parse(mVideoLink);
        }

        VideoView videoView = findViewById(R.id.video_view);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(video);
        videoView.setKeepScreenOn(true);
        mMediaController =  new CustomMediaController(this){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // catch on back press
                if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
                    // Posted rather than called directly, so onBackPressed runs after this key
                    // dispatch returns; the event still goes on to the superclass below.
                    VideoViewActivity.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            VideoViewActivity.this.onBackPressed();
                        }
                    });
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // Hide/show controller on touch anywhere
        View videoRootView = findViewById(R.id.video_root_view);
        // Only ACTION_DOWN is consumed: showing the controller restores the normal system UI, and
        // hiding it returns to full screen.
        videoRootView.setOnTouchListener((view, motionEvent) -> {
            if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                if( mMediaController.isShowing() ) {
                    mMediaController.doHide();
                    setFullScreen();
                } else {
                    mMediaController.doShow();
                    setNormalScreen();
                }
                return true;
            }
            return false;
        });

        mMediaController.setAnchorView(videoView);
        videoView.setMediaController(mMediaController);
        videoView.requestFocus();
        // Playback starts at 0; the seek to the saved position happens later in onPrepared.
        videoView.start();

        setFullScreen();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoSize();
    }

    void setNormalScreen( View view ){
        int flags =  0;
        // Below API 16 flags stay 0, which clears every system UI flag on the view.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        view.setSystemUiVisibility(flags);
    }

    void setFullScreen( View view ){
        // These two flags exist before API 16; the others are added only where the platform
        // supports them.
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags |=  View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |=  View.SYSTEM_UI_FLAG_IMMERSIVE; // Prevent showing back button, menu, etc...
        }
        view.setSystemUiVisibility(flags);
    }

    void setNormalScreen(){
        setNormalScreen(mMediaController);
        setNormalScreen(findViewById(R.id.video_view));
        setNormalScreen(findViewById(R.id.video_root_view));
    }

    void setFullScreen(){
        setFullScreen(mMediaController);
        setFullScreen(findViewById(R.id.video_view));
        setFullScreen(findViewById(R.id.video_root_view));
    }


    /**
     * Before onPrepared, or for a stream with no video track, both sizes are 0, so the float
     * divisions give Infinity or NaN, which Math.round turns into Integer.MAX_VALUE or 0.
     */
    void adjustVideoSize() {
        // adjusting the size
        //To fill the full screen (even with losing some edges of the video)

        VideoView videoView = findViewById(R.id.video_view);
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        videoView.setLayoutParams(lp);

        Point display = new Point();
        float videoWidth = mVideoWidth;
        float videoHeight = mVideoHeight;
        getWindowManager().getDefaultDisplay().getSize(display);

        float screenWidth = display.x;
        float screenHeight = display.y;
        // The view matches the shorter screen side and keeps the video aspect ratio, e.g. a
        // 1920x1080 screen and a 640x480 video give round(1080*640/480)=1440 by 1080, and a
        // 1080x1920 screen gives 1080 by round(1080*480/640)=810.
        if( screenWidth > screenHeight  ){
            lp.width = Math.round(screenHeight * videoWidth / videoHeight);
            lp.height = Math.round(screenHeight);
        } else {
            lp.width = Math.round(screenWidth);
            lp.height = Math.round(screenWidth * videoHeight / videoWidth);
        }
        videoView.setLayoutParams(lp);

        mMediaController.doHide();

        setFullScreen(); // Trigger full screen mode.
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mVideoWidth = mediaPlayer.getVideoWidth();
        mVideoHeight = mediaPlayer.getVideoHeight();
        // Seeks to the stored position in milliseconds, or 0 when none is stored.
        mediaPlayer.seekTo(getPlaybackPosition());
        adjustVideoSize(); //Trigger the video size to the proper values.

        // Cancelled first so that a repeated prepare does not leave two timers sending messages.
        if( mTimer != null ){
            mTimer.cancel();
        }

        if( MainActivity.getSubtitlesEnabled() ) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's background thread, so it only sends an empty message
                    // (what 0) to the handler instead of touching views.
                    mHandler.sendEmptyMessage(0);
                }
            }, 100, 100);
        }
    }

    void updateSubtitles(){
        if( mMediaPlayer != null ) {
            try {
                int pos = mMediaPlayer.getCurrentPosition();
                mSubtitlesText.setText(mSubtitlesHandler.getTextFor(pos));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    int getPlaybackPosition(){
        int pos = 0;
        try {
            // Any failure, such as a null MainActivity.CurrentInstance, is swallowed and playback
            // starts from 0.
            SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", MODE_PRIVATE);
            pos =  prefs.getInt("playback_position_" + mVideoLink, 0);
        } catch (Exception e) {
        }
        return pos;
    }

    void storePlaybackPosition(){
        try {
            SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String key = "playback_position_" + mVideoLink;

            // After clear() the player is null; the resulting exception is caught and printed, and
            // nothing is saved.
            int pos = mMediaPlayer.getCurrentPosition();
            // If the video is at the start or at the end, then just remove the value from the preferences
            if( pos < 1000 || pos > mMediaPlayer.getDuration() - 1000 ){
                editor.remove(key);
            } else{
                editor.putInt(key, pos);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Must run before exitVideo, because clear() nulls the player that storePlaybackPosition
        // reads.
        storePlaybackPosition();
        exitVideo();
    }

    void clear(){
        if( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }
        mMediaPlayer = null;
    }

    void exitVideo(){
        clear();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Stored before clear() for the same reason as in onCompletion.
        storePlaybackPosition();
        clear();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels the subtitle timer so it stops sending messages to mHandler after the activity
        // is gone.
        clear();
        super.onDestroy();
    }




}
