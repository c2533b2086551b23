/*
 * Robolectric tests of the main screen and the video screen it opens. They cover the intent
 * extras, the choice between link and local copy, touches toggling the controller, the saved
 * playback position, subtitles timing and the SubRip parsing rules. prepare registers 60 seconds
 * of media for the link with ShadowMediaPlayer and hands the prepared player to the VideoView's
 * prepared listener. seek idles the main looper, so posted work runs before the asserts.
 */
package com.welrimex.massageself;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * KEY is the preference name expected for LINK's position: the prefix followed by the full
     * link.
     */
    static final String LINK = "https://example.com/videos/massage.mp4", KEY = "playback_position_" + LINK;
    final MainActivity main = Start.launch();

    VideoViewActivity play() {
        main.findViewById(R.id.play).performClick();
        // Builds the video activity from the intent that the click started; setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(VideoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The device's part: the controller attached, a minute's video prepared and handed on, seeked to ms. */
    static MediaPlayer prepare(VideoViewActivity video, int ms) throws Exception {
        VideoView view = video.findViewById(R.id.video_view);
        video.mMediaController.setMediaPlayer(view);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(LINK);
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return seek(player, ms);
    }

    static MediaPlayer seek(MediaPlayer player, int ms) {
        // A negative ms skips the seek, leaving whatever position the activity chose on its own.
        if (ms >= 0) {
            player.seekTo(ms);
        }
        // Runs everything posted to the main looper, handler messages included, before the caller
        // checks.
        ShadowLooper.idleMainLooper();
        return player;
    }

    static String label(VideoViewActivity video) {
        return ((TextView) video.findViewById(R.id.subtitles_label)).getText().toString();
    }

    @Test
    public void playStartsTheVideoAndTheBoxSwitchesSubtitles() {
        assertFalse(MainActivity.getSubtitlesEnabled());
        main.findViewById(R.id.subtitles).performClick();
        assertTrue(MainActivity.getSubtitlesEnabled());
        main.findViewById(R.id.play).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LINK, intent.getStringExtra("video_link"));
        assertEquals("massage.srt", intent.getStringExtra("subtitles_file"));
        // No local copy exists yet, so the intent carries no video_file extra.
        assertFalse(intent.hasExtra("video_file"));
    }

    @Test
    public void playsTheLinkOrTheCopyAndTouchTogglesTheController() throws Exception {
        VideoViewActivity video = play();
        prepare(video, -1);
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(LINK, view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        View root = video.findViewById(R.id.video_root_view);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Two touches on the root view: the first shows the controller and the second hides it.
        root.dispatchTouchEvent(touch);
        assertTrue(video.mMediaController.isShowing());
        root.dispatchTouchEvent(touch);
        assertFalse(video.mMediaController.isShowing());

        File copy = new File(main.getFilesDir(), "massage.mp4");
        assertTrue(copy.createNewFile());
        // Once a file named after the link's last path segment exists, a new Play uses it as a
        // file URI instead of the link.
        assertEquals("file://" + copy, shadowOf((VideoView) play().findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void backStoresThePositionAndReopeningSeeksThere() throws Exception {
        SharedPreferences prefs = main.getSharedPreferences("prefName", 0);
        VideoViewActivity video = play();
        prepare(video, 5000);
        // Back must finish the activity and store the player's 5000 ms under KEY.
        video.onBackPressed();
        assertTrue(video.isFinishing());
        assertEquals(5000, prefs.getInt(KEY, 0));

        video = play();
        MediaPlayer player = prepare(video, -1);
        // prepare was given -1, so the 5000 ms position comes from the reopened screen seeking to
        // the stored value.
        assertEquals(5000, player.getCurrentPosition());
        // Completing after a seek to the 60000 ms end removes the stored position.
        video.onCompletion(seek(player, 60000));
        assertFalse(prefs.contains(KEY));
    }

    @Test
    public void subtitlesFollowThePlayerOnlyWhenSwitchedOn() throws Exception {
        main.findViewById(R.id.subtitles).performClick();
        VideoViewActivity video = play();
        MediaPlayer player = prepare(video, 2000);
        // At 2000 ms the label shows the first cue of the subtitles file; at 4500 ms no cue covers
        // the time, and the label clears.
        Start.waitFor(() -> !label(video).isEmpty());
        assertEquals("Sit comfortably and relax your shoulders.", label(video));
        seek(player, 4500);
        Start.waitFor(() -> label(video).isEmpty());
        assertEquals("", label(video));
        // Destroying the activity must leave its timer null.
        new android.app.Instrumentation().callActivityOnDestroy(video);
        assertNull(video.mTimer);

        main.findViewById(R.id.subtitles).performClick();
        VideoViewActivity plain = play();
        prepare(plain, 2000);
        // With subtitles switched off no timer exists, and a direct update leaves the label empty.
        assertNull(plain.mTimer);
        plain.updateSubtitles();
        assertEquals("", label(plain));
    }

    @Test
    public void subtitlesHandlerRules() throws Exception {
        SubtitlesHandler subtitles = new SubtitlesHandler();
        // A handler that has read nothing returns empty text.
        assertEquals("", subtitles.getTextFor(1500));
        // Two cues: 1000 to 2500 ms with two lines of text, and 01:00:00,000 to 01:00:01,000,
        // which toMs turns into 3600000 to 3601000 ms; the last cue has no closing blank line.
        subtitles.readSubtitles(new ByteArrayInputStream("1\n00:00:01,000 --> 00:00:02,500\nOne\nTwo\n\n2\n01:00:00,000 --> 01:00:01,000\nLast".getBytes()));
        // Each cue's start is included and its end is not, so 999 and 2500 miss while 1000 hits;
        // the cue's lines are joined with a newline.
        assertEquals("", subtitles.getTextFor(999));
        assertEquals("One\nTwo", subtitles.getTextFor(1000));
        assertEquals("", subtitles.getTextFor(2500));
        assertEquals("Last", subtitles.getTextFor(3600000));
    }
}
