/*
 * Plays one channel's recorded programme from a chosen start time through ExoPlayer, with an info
 * bar, programme description, track picker, clock, volume and aspect controls driven by remote and
 * keyboard keys. onCreate starts ArchiveLoadTask, which reads the channel index and start offset
 * from Prefs, loads the channel list and posts the EPG request off the UI thread, then on the UI
 * thread fills the views and prepares the player. The playback position is held as archiveOffset
 * (programme start, Unix seconds) plus seekOffsetSec, which the once-per-second epgTickTask
 * advances; seeks change the offset and rebuild the stream URL after a one-second debounce. The
 * key handlers and the per-view key listeners share keyActive to tell a short press from a hold.
 * releasePlayer clears all per-stream track state.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.ChannelMerger;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.MediaUtils;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.atv.common.TrackItem;
import eu.qualevel.atv.player.TrackSelectorImpl;
import eu.qualevel.video.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the player's event listener, so the state, error and track callbacks at the
 * end of the class drive the spinner, the status text, the restarts and the tick timer.
 */
public class ArchiveActivity extends Activity implements Player.EventListener {

    /**
     * Chosen audio track id in the form "1-group-track"; preparePlayer reloads it from Prefs for
     * the channel, showAudioList uses it to highlight a row, and releasePlayer clears it.
     */
    public static String audioTrackId = null;
    /**
     * Chosen subtitle id in the form "3-group-track", or "3-off" after the user turns subtitles
     * off; when it is null preparePlayer creates the player with renderer 3 disabled.
     */
    public static String subsTrackId = null;

    /**
     * Kept so onDestroy can cancel the initial load if the activity goes away first.
     */
    private AsyncTask archiveTask;

    /**
     * One meter shared by every data source built with createDataSourceFactory(true) and by the
     * adaptive track selection factory in preparePlayer.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private DefaultTrackSelector trackSelector;
    private TrackGroupArray pendingTrackGroups;
    private TrackGroupArray trackGroups;
    private TrackGroupArray audioTrackGroups;
    private TrackGroupArray subsTrackGroups;
    private TrackSelection.Factory trackFactory;
    private MappingTrackSelector.SelectionOverride trackOverride;
    /**
     * Passed to setPlayWhenReady when a new player is created; releasePlayer sets it back to true.
     */
    private boolean playWhenReady;
    /**
     * savedWindow and savedPosition hold the player's window and position from saveTrackPosition;
     * resetTrackPosition restores -1 and the unset sentinel.
     */
    private int savedWindow;
    private long savedPosition;
    /**
     * Starts false and is set true by the first onPlayerError; after that every position
     * discontinuity saves the track position.
     */
    private boolean sourceReady;
    private Uri streamUri;
    private Tracker analytics;
    private Toast toast;

    /**
     * Period of epgTickTask; each tick adds one second to seekOffsetSec, so at 1000 ms the counter
     * follows real playback time and another value would make the shown position drift.
     */
    private int refreshIntervalMs = 1000;

    /**
     * epgStart and epgStop are Unix seconds of the matched programme, the two Min fields are whole
     * minutes, and sinceSeek counts ticks since the last seek.
     */
    private int epgStart, epgStop, epgDurationMin, epgRemainingMin, sinceSeek;

    private int bufferSeconds = 15;
    private int archiveDays = 7;
    /**
     * Filled by loadBufferSettings and handed to DefaultLoadControl when a new player is created,
     * so changes take effect only with the next player.
     */
    private int bufferPlaybackMs, bufferRebufferMs, bufferMinMs, bufferMaxMs;

    private boolean descriptionShown = false;
    /**
     * True for urlTimeoutMs after Enter recalls the info bar; a second Enter inside that window
     * opens the description instead of hiding the bar.
     */
    private boolean urlTimeoutActive = false;
    private int urlTimeoutMs = 350;
    private boolean pendingSeek = false;
    private boolean keyHandled = false;
    private boolean keyActive;
    private boolean settingsOpen = false;
    /**
     * Set by the first exit key and cleared by exitTimeout after three seconds; while set,
     * pauseArchive does not pop up the info bar.
     */
    private boolean exitPressed = false;
    /**
     * Set when playback reaches the end so restartPlayer skips its "Restarting" messages;
     * releasePlayer clears it.
     */
    private boolean streamEnded = false;
    private boolean hasArchive = false;
    private boolean archiveLoaded = false;

    /**
     * Channel list; element 0 is read as the group array and the element at arcChannel as the
     * channel object.
     */
    private JSONArray chData;
    private JSONArray channelGroup;
    private JSONArray favList;

    private int chSortType;

    /**
     * All three are Unix seconds: archiveOffset is the start of the programme being played,
     * archiveUtc the position asked of the server, and localUtc the device time when the channel
     * data was loaded.
     */
    private Long archiveUtc, archiveOffset, localUtc;

    private String archiveUrl;

    private String chName, chUrl, chNr, channelLabel, parentalCode, userAgent, epgTitle, epgDesc, favPos, channelPos;

    /**
     * Index into chData read from the "arcChannel" preference; it must point at a channel object
     * or readChannelFields fails.
     */
    private int arcChannel;

    private ArrayList<Integer> pendingTrackIds = new ArrayList<>();

    private HashMap<Integer, String> trackNameMap = new LinkedHashMap<>();
    private ArrayList<Integer> audioTrackIndexes = new ArrayList<>();
    private ArrayList<TrackItem> audioTracks = new ArrayList<>();
    private ArrayList<TrackItem> subsTracks = new ArrayList<>();
    /**
     * audioSelection indexes audioTracks and subsSelection indexes the combined list; -1 means
     * nothing is chosen. trackMode is 1 or 3 and decides which section of the list gets the
     * cursor.
     */
    private int audioSelection = -1;
    private int subsSelection = -1;
    private int trackMode = 1;

    private JSONObject epgData;

    /**
     * Seconds played since archiveOffset, advanced by the tick and by seeks; seekStepSec is set by
     * the key handler just before each seek call.
     */
    private int seekOffsetSec = 0;
    private int seekStepSec;

    private int groupCount = 0;
    private int currentGroup = 0;
    private int volumeLevel = 100;
    /**
     * Cycles 1, 2, 3 in setAspectMode; after Zoom it is set to 0 so the next increment returns to
     * 1.
     */
    private int aspectMode = 1;

    private RelativeLayout infoBar;
    private LinearLayout channelInfoLayout;
    private ScrollView channelInfoScroll;
    private TextView channelTitleView;
    private TextView channelDescView;

    private TextClock fsClock;

    private TextView debugView;
    private ProgressBar loadingSpinner;
    private LinearLayout audioListLayout;
    private ListView audioListView;
    private FrameLayout fsToolsLayout;

    private TextView channelNumberView;
    private LinearLayout favLayout;
    private TextView channelNameView;
    private ProgressBar epgProgress;
    private TextView timeView;
    private TextView epgView;
    private TextView leftView;
    private ImageView piconView;
    private View audioButton;
    private TextView bitrateView;
    private LinearLayout volumeLayout;
    private ProgressBar volumeBar;
    private TextView aspectLabel;
    private TextView exitLabel;

    /**
     * hideHandler runs the UI timeouts and the seek debounce, and epgHandler runs the tick, the
     * EPG refresh and the retry, so each group can be cancelled with removeCallbacks on its own
     * handler.
     */
    private Handler hideHandler = new Handler();
    private Handler epgHandler = new Handler();

    /**
     * Each show path removes this before posting it again, so only the latest delay counts.
     */
    private Runnable infoBarTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("ibarTimeOut");
            hideInfoBar();
        }
    };

    /**
     * Ends the short window that lets a second Enter open the description.
     */
    private Runnable urlTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("urlTimeout");
            urlTimeoutActive = false;
        }
    };

    private Runnable volumeTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("volumeTimeout");
            volumeLayout.setVisibility(View.GONE);
        }
    };

    private Runnable aspectTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("aspectTimeout");
            aspectLabel.setVisibility(View.GONE);
            if (fsToolsLayout.getVisibility() == View.VISIBLE) {
                fsToolsLayout.setVisibility(View.GONE);
            }
        }
    };

    private Runnable exitTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("exitTimeout");
            exitPressed = false;
            exitLabel.setVisibility(View.GONE);
        }
    };

    /**
     * Each seek removes and reposts this with a one-second delay, so a burst of presses rebuilds
     * the stream only once, one second after the last press.
     */
    private Runnable seekApplyTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("setChUrlArcTimeout");
            setArchiveStreamUrl();
        }
    };

    /**
     * Once posted it refreshes the EPG views and reschedules itself every minute until hideInfoBar
     * or the description close removes it.
     */
    private Runnable epgRefreshTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("Runnable epgInterval");
            updateEpgInfo();
            epgHandler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * Advances the position counter and reschedules itself; callers always remove it before
     * posting so that two copies never run at once.
     */
    private Runnable epgTickTask = new Runnable() {
        @Override
        public void run() {
            advanceArchiveTime();
            epgHandler.postDelayed(this, refreshIntervalMs);
        }
    };

    /**
     * retryCount is capped at 3 by retryConnection; retryEnabled goes false in cancelRetry and
     * then blocks further attempts.
     */
    private int retryCount = 0;
    private boolean retryEnabled = true;
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retryConnection();
        }
    };

    /**
     * Key part of the per-channel audio and subtitle preferences: chNr, or channelPos when chNr is
     * "ext".
     */
    private String audioChannelKey;
    private String subsChannelKey;

    /**
     * Starts empty, so a channel without its own agent does not reset the app's agent on the first
     * updateUserAgent call.
     */
    private String lastUserAgent = "";

    /**
     * Handed to every media source as its event listener; releasePlayer sets it to null.
     */
    private eu.qualevel.atv.player.PlayerEventListener mediaListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate "+getClass().getSimpleName());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Every findViewById below needs this layout set first, otherwise the lookups return null.
        setContentView(R.layout.archive);

        analytics = ((App) getApplication()).getTracker();

        fsClock = findViewById(R.id.fsClock);

        audioListLayout = findViewById(R.id.audioListOuter);
        audioListView = findViewById(R.id.audioList);

        infoBar = findViewById(R.id.infoBar);
        channelInfoLayout = findViewById(R.id.channelInfo);
        channelInfoScroll = findViewById(R.id.channelInfoProgress);
        channelTitleView = findViewById(R.id.channelInfoTitle);
        channelDescView = findViewById(R.id.channelInfoDesc);
        channelNumberView = findViewById(R.id.channelNumber);
        favLayout = findViewById(R.id.channelNmFav);
        channelNameView = findViewById(R.id.channelName);
        epgProgress = findViewById(R.id.progressBar);
        timeView = findViewById(R.id.channelTime1);
        epgView = findViewById(R.id.channelEPG1);
        leftView = findViewById(R.id.channelLeft1);
        piconView = findViewById(R.id.chPicon);
        bitrateView = findViewById(R.id.bitrateValue);
        debugView = findViewById(R.id.debugWindow);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        fsToolsLayout = findViewById(R.id.fsTools);
        audioButton = findViewById(R.id.fsToolsAudio);
        volumeLayout = findViewById(R.id.volumeProgress);
        volumeBar = findViewById(R.id.volProgVertical);
        aspectLabel = findViewById(R.id.aspectWindow);
        exitLabel = findViewById(R.id.exitWindow);

        // A fresh activity starts playing as soon as the player is ready, with no saved position.
        playWhenReady = true;
        resetTrackPosition();

        // Built with the shared bandwidth meter; updateUserAgent replaces it when the channel
        // needs another user agent.
        dataSourceFactory = createDataSourceFactory(true);
        mainHandler = new Handler();

        playerView = findViewById(R.id.player_view);
        playerView.requestFocus();
        toast = new Toast(this);
        // Starts empty so ChannelMerger.merge gets an array even when no favourites are stored.
        favList = new JSONArray();

        // The channel fields and stream URL are only set once this task finishes, so nothing that
        // reads chUrl or streamUri may run before its onPostExecute.
        archiveTask = new ArchiveLoadTask().execute(new Void[0]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key down first sets keyActive. The tracked keys below then overwrite it with
        // repeatCount == 0, so for them keyActive is true after a plain press and false once
        // auto-repeat has begun. The key-up handlers rely on this to tell a short press from a
        // hold.
        keyActive = true;

        // These keys act only while the player view, the info bar or the description scroll has
        // focus; the track list, fullscreen tools and volume overlay handle keys with their own
        // listeners.
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            // number keys 1-9 are swallowed
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return true;
            }

            switch (keyCode) {
                // Up is tracked so onKeyUp can tell a tap from a hold: each repeat while held
                // raises the volume by 5, while a tap opens the info bar on release. With the
                // description open the key is left for scrolling.
                case KeyEvent.KEYCODE_DPAD_UP:
                    event.startTracking();
                    keyActive = event.getRepeatCount() == 0;
                    if (!channelInfoScroll.isFocused() && !keyActive) {
                        adjustVolume(5);
                    }
                    return true;

                // Down mirrors Up: holding lowers the volume by 5 per repeat, and a tap toggles
                // play and pause in onKeyUp.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking();
                    keyActive = event.getRepeatCount() == 0;
                    if (!channelInfoScroll.isFocused() && !keyActive) {
                        adjustVolume(-5);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // seekStepSec is added straight to seekOffsetSec, which counts seconds, so 60
                    // moves the position by one minute and 300 by five minutes.
                    seekStepSec = 60;
                    seekBackward();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekStepSec = 60;
                    seekForward();
                    return true;

                // Enter only records whether this is the first press; startTracking lets a hold
                // reach onKeyLongPress, and the release is handled in onKeyUp.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    event.startTracking();
                    keyActive = event.getRepeatCount() == 0;
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pauseArchive();
                    return true;

                case KeyEvent.KEYCODE_F:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    seekStepSec = 300;
                    seekForward();
                    return true;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    playArchive();
                    return true;

                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_PROG_RED:
                    showAudioList();
                    return true;

                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    stopArchive();
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                    togglePlayPause();
                    return true;

                case KeyEvent.KEYCODE_W:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    seekStepSec = 300;
                    seekBackward();
                    return true;

                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    toggleClock();
                    return true;

                case KeyEvent.KEYCODE_Z:
                    setAspectMode("manual");
                    return true;

                // Menu is tracked the same way, so onKeyUp can treat a tap as an aspect change and
                // a hold as opening settings.
                case KeyEvent.KEYCODE_MENU:
                    event.startTracking();
                    keyActive = event.getRepeatCount() == 0;
                    return true;
            }
        }

        // The exit keys sit outside the focus check, so they work whatever view has focus.
        switch (keyCode) {
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_ESCAPE:
                handleExitKey();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("onStart "+getClass().getSimpleName());

        analytics.setScreenName("Archive");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.log("onSaveInstanceState "+getClass().getSimpleName());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("onPause "+getClass().getSimpleName());

        // Playback continues behind another activity only if the platform grants visible-behind
        // and App.forcePause is not set; otherwise the archive is paused.
        if( !requestVisibleBehind(true) || App.forcePause ){
            pauseArchive();
        }
    }

    @Override
    public void onVisibleBehindCanceled(){
        Logger.log("onVisibleBehindCanceled "+getClass().getSimpleName());

        // The platform withdrew visible-behind, so playback must stop now.
        pauseArchive();
        super.onVisibleBehindCanceled();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("onStop "+getClass().getSimpleName());

        // The player is released here, so onRestart has to rebuild the stream before anything can
        // play again.
        epgHandler.removeCallbacks(epgTickTask);
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume "+getClass().getSimpleName());

        // Records that the archive screen was last shown; onBackPressed and the exit key set it
        // back to "fullscreen".
        Prefs.put("lastState", "archive");
        hideSystemUi();

        // Also restarts the position tick; while no EPG data is loaded the tick only counts
        // seconds.
        playArchive();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("onRestart "+getClass().getSimpleName());

        // Buffer settings may have changed in settings, and setArchiveStreamUrl builds the URL
        // from the current position and creates a new player, because onStop released the old one.
        loadBufferSettings();
        setArchiveStreamUrl();
        showInfoBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy "+getClass().getSimpleName());
        epgHandler.removeCallbacks(epgTickTask);
        hideHandler.removeCallbacks(seekApplyTask);
        // cancel(false) lets a running background step finish but stops its onPostExecute from
        // running, so no views are touched after destruction.
        archiveTask.cancel(false);
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // The parent call finishes the activity; the player is released right after so audio stops
        // at once.
        super.onBackPressed();
        Logger.log("onBackPressed "+getClass().getSimpleName());

        releasePlayer();
        Prefs.put("lastState", "fullscreen");
    }

    /**
     * Handles the release half of the tracked keys, using keyActive as left by onKeyDown to tell a
     * tap from the end of a hold.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            // number keys 1-9 are swallowed
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return true;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_DEL:
                    onBackPressed();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_INFO:
                    // After a hold the volume was already changed during the repeats, so the
                    // release is passed on instead of opening the info bar.
                    if (!keyActive) {
                        return false;
                    }
                    showInfoBar();
                    // The bar hides itself five seconds after a tap unless another action removes
                    // this timeout first.
                    hideHandler.postDelayed(infoBarTimeout, 5000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (keyActive) {
                        togglePlayPause();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Three outcomes: the bar is open and the recall window has expired, so it
                    // hides; the bar is open inside the 350 ms window without the description, so
                    // the description opens; otherwise the bar is shown and the window starts.
                    if (keyActive) {
                        if (infoBar.getVisibility() == View.VISIBLE && !urlTimeoutActive) { //hide infobar
                            debugView.setVisibility(View.GONE);
                            descriptionShown = false;
                            hideInfoBar();
                        } else if (infoBar.getVisibility() == View.VISIBLE && channelInfoLayout.getVisibility() != View.VISIBLE) { // show description
                            hideHandler.removeCallbacks(urlTimeout);
                            showChannelDescription();
                            urlTimeoutActive = false;
                        } else { // show/recall infobar
                            hideHandler.removeCallbacks(infoBarTimeout);
                            hideHandler.removeCallbacks(urlTimeout);
                            urlTimeoutActive = true;
                            if(keyCode!= KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode!=KeyEvent.KEYCODE_SPACE && keyCode!=KeyEvent.KEYCODE_U && keyCode!=KeyEvent.KEYCODE_BUTTON_L2 && keyCode!=KeyEvent.KEYCODE_BUTTON_START) {
                                // While descriptionShown is true, the ready callback does not
                                // schedule the info bar's auto-hide.
                                descriptionShown = true;
                            }
                            hideHandler.postDelayed(urlTimeout, urlTimeoutMs);
                            showInfoBar();
                        }
                    }
                    return true;

                // The green keys are consumed so the platform does not act on them.
                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    return true;

                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    // The tick stops before leaving so the position does not advance while another
                    // screen is in front.
                    epgHandler.removeCallbacks(epgTickTask);
                    startActivity(new Intent(this, NoListActivity.class));
                    return true;

                case KeyEvent.KEYCODE_MENU:
                    // keyActive is still true only if the menu key never repeated, so a short press
                    // cycles the aspect mode and a long press opens settings.
                    if (keyActive) {
                        setAspectMode("manual");
                        return true;
                    }
                    openSettings();
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    // long press on enter opens the fullscreen tools
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only a held Enter gets here, because onKeyDown calls startTracking for Enter and not for
        // the other keys.
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showFsTools();
                    return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);

    }

    /**
     * Called once after the initial load: restores the clock, the volume and the buffer values,
     * and must run before refreshPlayer because preparePlayer reads the buffer fields.
     */
    private void applyStoredSettings() {

        // apply clock state
        String clockState = Prefs.get("fsClock");
        // Prefs.get is treated as returning an empty string for a missing key, so equals and
        // isEmpty are called on it without a null check throughout this class.
        if (clockState.equals("on")) {
            fsClock.setVisibility(View.VISIBLE);
        }

        // apply stored volume
        if(!Prefs.get("currentVolume").isEmpty()) {
            // Throws NumberFormatException if the stored volume is not an integer.
            volumeLevel = Integer.parseInt(Prefs.get("currentVolume"));
            volumeBar.setProgress(volumeLevel);
        }

        //buffer settings
        loadBufferSettings();
    }

    /**
     * Runs on the load task's background thread. It needs both the channel index and the start
     * offset; without them archiveOffset stays null, the task stops with "No archive", and a back
     * press is posted to the UI thread because finishing the activity must happen there.
     */
    private void readArchiveArgs() {

        if(!Prefs.get("arcChannel").isEmpty() && !Prefs.get("arcOffset").isEmpty()) {
            arcChannel = Integer.parseInt(Prefs.get("arcChannel"));
            archiveOffset = Long.parseLong(Prefs.get("arcOffset"));
            // The requested position starts exactly at the programme start, which matches
            // seekOffsetSec being 0.
            archiveUtc = archiveOffset;
            if(!Prefs.get("chSortType").isEmpty()) {
                chSortType = Integer.parseInt(Prefs.get("chSortType"));
            } else {
                chSortType = 0;
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    private void loadChannelData() {

        // Parsed from the stored channel list; if parsing gives null, none of the steps below run
        // and streamUri stays unset.
        chData = HttpHelper.toJsonArray(Prefs.get("chData"));

        if(chData != null) {
            if(!Prefs.get("favList").isEmpty()) {
                favList = HttpHelper.toJsonArray(Prefs.get("favList"));
            }

            // Favourites are merged in before the channel object is read, so arcChannel indexes
            // the merged list.
            chData = ChannelMerger.merge(chData, favList);

            channelGroup = chData.optJSONArray(0);

            if(channelGroup != null) {
                groupCount = channelGroup.length();

            }

            if(!Prefs.get("currentGroup").isEmpty()) {
                // A stored group is accepted when it is at most groupCount, so values from 0 to
                // groupCount pass and larger ones leave currentGroup at 0.
                if(Integer.parseInt(Prefs.get("currentGroup")) <= groupCount) {
                    currentGroup = Integer.parseInt(Prefs.get("currentGroup"));
                }
            }

            localUtc = System.currentTimeMillis()/1000L;

            readChannelFields();

            // The time parameters are appended to any existing query with "&", and otherwise start
            // a new query with "?"; for example utc is the programme start in seconds and lutc the
            // load time.
            if(chUrl.contains("?")) {
                archiveUrl = chUrl + "&utc=" + archiveUtc + "&lutc=" + localUtc;
            } else {
                archiveUrl = chUrl + "?utc=" + archiveUtc + "&lutc=" + localUtc;
            }
            streamUri = Uri.parse(archiveUrl);

        }
    }

    /**
     * Missing keys give empty strings from optString, but if arcChannel is not a valid index
     * optJSONObject returns null and each line throws.
     */
    private void readChannelFields() {
        channelPos = chData.optJSONObject(arcChannel).optString("pos");
        favPos = chData.optJSONObject(arcChannel).optString("favPos");
        chName = chData.optJSONObject(arcChannel).optString("chName");
        chUrl = chData.optJSONObject(arcChannel).optString("chUrl");
        chNr = chData.optJSONObject(arcChannel).optString("chNr");
        parentalCode = chData.optJSONObject(arcChannel).optString("par");
        userAgent = chData.optJSONObject(arcChannel).optString("agent");
    }

    private void updateChannelInfo() {
        // A favourite position, when present, replaces the list position as the shown number and
        // turns on the favourite marker.
        if(!favPos.isEmpty()) {
            channelNumberView.setText(favPos);
            favLayout.setVisibility(View.VISIBLE);
        } else {
            channelNumberView.setText(channelPos);
            favLayout.setVisibility(View.GONE);
        }

        channelNameView.setText(chName);

        // load channel picon
        Picasso.with(this)
                .load("http://img.tvservice.example/icons/" + chNr + ".png")
                .fit()
                .into(piconView);

        debugView.setText(channelLabel + " - " + chUrl);

    }

    /**
     * Blocking HTTP POST, so it is only called from the two AsyncTasks' background steps. The
     * request carries the URL-encoded chNr and archiveUtc as "day"; the reply becomes epgData,
     * which updateEpgInfo and updateRemainingTime read.
     */
    private void fetchEpgData() {

        JSONObject request = new JSONObject();
        try {
            request.put("channel", URLEncoder.encode(chNr, "UTF-8"));
            request.put("day", archiveUtc);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.log(e);
        }

        Logger.log("chNr " + chNr);
        Logger.log("arcJump " + archiveUtc);

        String response = HttpHelper.post("http://epg.tvservice.example/common/scripts/get_archive_update.php", request);

        epgData = HttpHelper.toJsonObject(response);
    }

    /**
     * Expects parallel arrays "epg", "start", "stop" and "desc" indexed alike, and shows the entry
     * whose start equals archiveOffset exactly. If no entry matches, the views keep their old
     * text; only a null epgData clears them.
     */
    private void updateEpgInfo() {

        channelInfoScroll.scrollTo(0,0);

        if (epgData != null) {
            for (int i=0; i < epgData.optJSONArray("epg").length(); i++) {

                    // Long.parseLong throws if a start entry is not a number; archiveOffset is
                    // unboxed for the comparison.
                    if (archiveOffset == Long.parseLong(epgData.optJSONArray("start").optString(i))) {

                        epgTitle = epgData.optJSONArray("epg").optString(i);

                        try {
                            // A reply without a "desc" array makes optJSONArray return null, and
                            // the NullPointerException is caught to give an empty description.
                            epgDesc = epgData.optJSONArray("desc").optString(i).replaceAll("<br />", "\n");
                        } catch (NullPointerException e) {
                            epgDesc = "";
                        }

                        epgStart = epgData.optJSONArray("start").optInt(i);
                        epgStop = epgData.optJSONArray("stop").optInt(i);

                        // Example: start 1000 and stop 4600 give 60 minutes; with seekOffsetSec
                        // 900 the remaining time is ceil((3600 - 900) / 60) = 45 and the bar shows
                        // floor(15 / 60 * 100) = 25 percent.
                        epgDurationMin = (epgStop - epgStart)/60;
                        epgRemainingMin = (int) Math.ceil((epgDurationMin * 60 - seekOffsetSec)/60.0);

                        //Check if EPG progress visible and update it
                        if (epgRemainingMin >= 0) {
                            epgProgress.setVisibility(View.VISIBLE);
                            int pct = (int)Math.floor((float)(epgDurationMin - epgRemainingMin)/epgDurationMin*100);
                            epgProgress.setProgress(pct);
                        }

                        // Times are formatted in the device's time zone from Unix seconds
                        // converted to milliseconds.
                        String epgSTime = new SimpleDateFormat("HH:mm").format(new Date(epgStart * 1000L));
                        String epgETime = new SimpleDateFormat("HH:mm").format(new Date(epgStop * 1000L));

                        timeView.setText(epgSTime + " - " + epgETime);
                        epgView.setText(epgTitle);
                        channelTitleView.setText(epgTitle);

                        if (!epgDesc.isEmpty()) {
                            channelDescView.setText(epgDesc);
                            channelDescView.setVisibility(View.VISIBLE);
                        } else {
                            channelDescView.setText("");
                            channelDescView.setVisibility(View.GONE);
                        }

                        // With the numbers above the label reads "+45".
                        leftView.setText("+" + Integer.toString(epgRemainingMin));

                        return;
                    }
            }
        } else {
            clearEpgInfo();
        }
    }

    /**
     * Called by every tick and each time the info bar is shown. It needs a matched programme,
     * since epgDurationMin of 0 would divide by zero in the percentage.
     */
    private void updateRemainingTime() {
        if(epgData == null || epgDurationMin == 0) {
            Logger.log("arcEPGData is null!");
            return;
        } else {

            epgRemainingMin = (int)Math.ceil((epgDurationMin * 60 - seekOffsetSec)/60.0);

            // Example with a 60-minute programme and seekOffsetSec 3605: remaining is ceil(-5 /
            // 60) = 0, so archiveOffset moves on 3600, archiveUtc becomes the old offset plus 3605
            // (the same absolute time), and seekOffsetSec drops to 5.
            if (epgRemainingMin <= 0) { // programme finished: move on to the next one
                archiveOffset = archiveOffset + (epgDurationMin * 60);
                archiveUtc = archiveOffset + seekOffsetSec - (epgDurationMin * 60);
                seekOffsetSec = seekOffsetSec - epgDurationMin * 60;

                // The refresh task fetches and matches the next programme; meanwhile the tick
                // keeps using the old duration with the smaller offset, so the rollover does not
                // fire again.
                new EpgRefreshTask().execute(new Void[0]);

            } else if (epgRemainingMin > 0) {
                epgProgress.setVisibility(View.VISIBLE);
                int pct = (int) Math.floor((float) (epgDurationMin - epgRemainingMin) / epgDurationMin * 100);
                epgProgress.setProgress(pct);
            }

            leftView.setText("+" + Integer.toString(epgRemainingMin));

        }
    }

    /**
     * Used when no EPG data is available, leaving an empty bar and a hidden description and
     * progress.
     */
    private void clearEpgInfo() {
        Logger.log("clearChEPG");
        epgView.setText("");
        channelTitleView.setText("");
        channelDescView.setText("");
        channelDescView.setVisibility(View.GONE);
        channelInfoLayout.setVisibility(View.GONE);
        timeView.setText("");
        leftView.setText("");
        epgProgress.setProgress(0);
        epgProgress.setVisibility(View.GONE);
    }

    /**
     * Used only after the initial load: shows the bar, then builds a fresh player.
     */
    private void refreshPlayer() {
        showInfoBar();
        prepareStream();
    }

    private void prepareStream() {

        // Releasing first means the new player picks up the current buffer and track settings.
        if(player != null) {
            releasePlayer();
        }

        preparePlayer();

        if(loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateView.setText(getResources().getText(R.string.connecting));
    }

    /**
     * The tick is stopped until the player reports ready again, so seconds are not counted while
     * the new position loads. An existing player is reused and only re-prepared with the new
     * source.
     */
    private void setArchiveStreamUrl() {
        Logger.log("setStreamUrlArc");

        epgHandler.removeCallbacks(epgTickTask);

        updateArchiveUrl();

        preparePlayer();

        if(loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateView.setText(getResources().getText(R.string.connecting));
    }

    private void updateArchiveUrl() {
        Logger.log ("updateArcUrl");
        // Example: archiveOffset 1000 and seekOffsetSec 300 give utc=1300; lutc keeps the time of
        // the initial load.
        archiveUtc = archiveOffset + seekOffsetSec;

        if(chUrl.contains("?")) {
            archiveUrl = chUrl + "&utc=" + archiveUtc + "&lutc=" + localUtc;
        } else {
            archiveUrl = chUrl + "?utc=" + archiveUtc + "&lutc=" + localUtc;
        }

        streamUri = Uri.parse(archiveUrl);
    }

    /**
     * One tick equals one played second, both for the position and for the time since the last
     * seek.
     */
    private void advanceArchiveTime() {
        seekOffsetSec++;
        sinceSeek++;
        updateRemainingTime();
    }

    private void seekForward() {
        // There is no upper bound; a seek past the programme end is picked up by the next
        // updateRemainingTime, which rolls over to the next programme.
        seekOffsetSec = seekOffsetSec + seekStepSec;
        archiveUtc = archiveOffset + seekOffsetSec;
        sinceSeek = 0;
        hideHandler.removeCallbacks(seekApplyTask);
        hideHandler.postDelayed(seekApplyTask, 1000);
        showInfoBar();
    }

    private void seekBackward() {
        seekOffsetSec = seekOffsetSec - seekStepSec;

        // The position cannot go before the programme start; for example seekOffsetSec 30 minus a
        // 60-second step is clamped to 0.
        if(seekOffsetSec <= 0) {
            seekOffsetSec = 0;
            archiveUtc = archiveOffset;
        } else {
            // The delayed seekApplyTask recomputes archiveUtc from archiveOffset plus
            // seekOffsetSec, so this value only stands until then.
            archiveUtc = archiveUtc + sinceSeek - seekStepSec - 1;
        }

        sinceSeek = 0;

        hideHandler.removeCallbacks(seekApplyTask);
        hideHandler.postDelayed(seekApplyTask, 1000);
        showInfoBar();
    }

    private void playArchive() {
        Logger.log("arcPlay");
        // With no player nothing is resumed, yet the tick and info bar timeout below are still
        // rescheduled.
        if(player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
        bitrateView.setText("Resumed");
        // Removing before posting keeps a single tick running even when play is pressed
        // repeatedly.
        epgHandler.removeCallbacks(epgTickTask);
        epgHandler.post(epgTickTask);
        hideHandler.removeCallbacks(infoBarTimeout);
        hideHandler.postDelayed(infoBarTimeout, 4000);
    }

    /**
     * Only acts while a player exists; stopping the tick freezes the position counter at the
     * paused second.
     */
    private void pauseArchive() {
        Logger.log("arcPause");

        if(player != null) {
            if(player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
            bitrateView.setText("Paused");
            if(!exitPressed) {
                showInfoBarWithTime();
            }

            epgHandler.removeCallbacks(epgTickTask);
        }
    }

    /**
     * Does nothing while no player exists, for example before the initial load has finished.
     */
    private void togglePlayPause() {
        Logger.log("arcPlayPause");

        if(player != null) {
            if (player.getPlayWhenReady()) {
                pauseArchive();
            } else {
                playArchive();
            }
        }
    }

    /**
     * Stop leaves the archive just like Back.
     */
    private void stopArchive() {
        Logger.log("arcStop");
        onBackPressed();
    }

    /**
     * After the stream ended the messages are skipped and the player is rebuilt quietly from the
     * advanced URL.
     */
    private void restartPlayer() {
        if (!streamEnded) {
            if(loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            if (infoBar.getVisibility() == View.GONE) {
                showToast("Restarting");
            }else {
                bitrateView.setText("Restarting...");
            }
        }
        if(player != null) {
            releasePlayer();
        }

        preparePlayer();
    }

    /**
     * Allows three attempts; each rebuilds the player, and the fourth call gives up, shows the
     * failure and resets the counter through cancelRetry.
     */
    public void retryConnection() {
        Logger.log ("retryCount " + retryCount);
        if (retryCount < 3) {
            Logger.log ("Retrying " + retryCount + "..");
            if (retryEnabled) {
                retryCount++;
                bitrateView.setText("Retrying " + retryCount + "..");
                if(player != null) {
                    restartPlayer();
                } else {
                    preparePlayer();
                }
            }
        } else {
            cancelRetry();
            bitrateView.setText("Connect failed!");
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the count and blocks further attempts until retryEnabled is set again.
     */
    public void cancelRetry() {
        retryCount = 0;
        retryEnabled = false;
        epgHandler.removeCallbacks(retryTask);
    }

    /**
     * Loads the subtitle list first so the audio button shows the subtitle icon only when
     * subtitles exist. The listener acts on key release, and consumes the matching presses so they
     * do not reach the activity.
     */
    private void showFsTools() {
        loadSubtitleTracks();
        fsToolsLayout.setVisibility(View.VISIBLE);
        fsToolsLayout.requestFocus();

        fsToolsLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            Logger.log("fsToolsDeactivate");
                            hideFsTools();
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            togglePlayPause();
                            hideFsTools();
                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            showAudioList();
                            hideFsTools();
                            return true;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            toggleClock();
                            hideFsTools();
                            return true;

                        // The long press that opened these tools leaves keyActive false, so
                        // releasing that same press does not open settings; only a fresh tap does.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // keyActive is true only after a press without repeats.
                            if(keyActive) {
                                Logger.log("settingsActivate");
                                openSettings();
                                hideFsTools();
                            }
                            return true;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            return true;
                        // Up changes the aspect mode on press, not on release like the other keys
                        // here.
                        case KeyEvent.KEYCODE_DPAD_UP:
                            setAspectMode("manual");
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            event.startTracking();
                            keyActive = event.getRepeatCount() == 0;
                            return true;
                    }
                }
                return false;
            }
        });
    }

    private void hideFsTools() {
        fsToolsLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the audio list once per player from renderer 1's track groups; a non-empty list is
     * reused, and releasePlayer clears it. Each item id is "1-group-track", which MediaUtils
     * splits again in setAudioTrack.
     */
    private void loadAudioTracks() {
        Logger.log("getAudioTrackList");

        if(null != trackInfo) {

            if (audioTracks.size() > 0) return;

            if (trackInfo.length > 1) {
                audioTrackGroups = trackInfo.getTrackGroups(1);

                for (int i = 0; i < audioTrackGroups.length; i++) {
                    TrackGroup trackGroup = audioTrackGroups.get(i);
                    for (int j = 0; j < trackGroup.length; j++) {
                        String trackName = trackGroup.getFormat(j).language;
                        String format = trackGroup.getFormat(j).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                        Integer channelCount = trackGroup.getFormat(j).channelCount;

                        // Entries without a usable name are named from the stripped type string
                        // when channelCount is above 2, and "Audio n" otherwise, with n = i + j + 1.
                        // For example, "audio/vnd.dts" becomes "DTS".
                        if (trackName == null || trackName.equals("und") || trackName.equals("")) {
                            // A named track keeps its language, and gets the type added when
                            // channelCount is above 2; for example "deu" with six channels and
                            // "audio/ac3" becomes "DEU AC3", while "eng" stereo becomes "ENG".
                            trackName = channelCount > 2 ? format.toUpperCase() : "Audio " + (i + j + 1);
                        } else {
                            if (channelCount > 2){
                                trackName = trackName + " " + format;
                            }
                            trackName = trackName.toUpperCase();
                        }

                        audioTracks.add(new TrackItem(trackName, "1-" + i + "-" + j));
                    }
                }
            }
        }
    }

    /**
     * Builds the subtitle list once per player from renderer 3's track groups, with ids
     * "3-group-track". Unnamed CEA-608 entries are skipped; other unnamed ones take their type,
     * for example "application/x-subrip" becomes "X-SUBRIP".
     */
    private void loadSubtitleTracks() {
        Logger.log("getSubsTrackList");

        if(null != trackInfo) {

            if (subsTracks.size() > 0) return;

            if (trackInfo.length > 1) {
                subsTrackGroups = trackInfo.getTrackGroups(3);

                for (int i = 0; i < subsTrackGroups.length; i++) {
                    TrackGroup trackGroup = subsTrackGroups.get(i);

                    for (int j = 0; j < trackGroup.length; j++) {
                        String trackName = trackGroup.getFormat(j).language;
                        String format = trackGroup.getFormat(j).sampleMimeType.replace("application/", "");

                        if (trackName == null && format.equals("cea-608")) {
                            continue;
                        }

                        if (trackName == null) {
                            trackName = format.toUpperCase();
                        } else {
                            trackName = trackName.toUpperCase();
                        }

                        // A language that is an empty string falls back to "SUB n" with n = i + j
                        // + 1.
                        if (trackName.equals("")) {
                            trackName = "SUB " + (i + j + 1);
                        }

                        subsTracks.add(new TrackItem(trackName, "3-" + i + "-" + j));
                    }
                }

                if(subsTracks.size() > 0) {
                    audioButton.setBackgroundResource(R.drawable.ic_audio_subs);
                } else {
                    audioButton.setBackgroundResource(R.drawable.ic_audio);
                }
            }
        }
    }

    /**
     * Shows the combined audio and subtitle list when at least one audio track exists. Row
     * positions map to track indexes as p - 1 for audio and p - 2 for subtitles, which is why
     * selections are placed at audioSelection + 1 and subsSelection + 2.
     */
    private void showAudioList() {
        Logger.log("audioActivate");

        loadAudioTracks();
        loadSubtitleTracks();

        if (audioTracks.size() !=0) {
            audioListLayout.setVisibility(View.VISIBLE);

            final eu.qualevel.atv.adapters.AudioTrackAdapter adapter = new eu.qualevel.atv.adapters.AudioTrackAdapter(audioTracks, subsTracks);
            audioListView.setAdapter(adapter);

            // With a single audio track an empty selector is set, so no row is highlighted.
            if (audioTracks.size() <= 1) {
                audioListView.setSelector(new StateListDrawable());
            } else {
                resolveAudioChannel();
                resolveSubsChannel();
                audioListView.setSelector(R.drawable.list_selector);
                if (audioTrackId != null) {
                    for (int i = 0; i < audioTracks.size(); i++) {
                        if (audioTrackId.equals(audioTracks.get(i).getId())) {
                            audioSelection = i;
                        }
                    }
                }
                if (subsTrackId != null) {
                    for (int i = 0; i < subsTracks.size(); i++) {
                        // Example with 2 audio and 2 subtitle tracks and subtitles off: the loop
                        // leaves subsSelection at 2 + 1 + 1 = 4, so the cursor goes to position 6.
                        if (subsTrackId.contains("off")) {
                            subsSelection = audioTracks.size() + i + 1;
                        } else if (subsTrackId.equals(subsTracks.get(i).getId())) {
                            subsSelection = audioTracks.size() + i;
                        }
                    }
                }

                // The cursor returns to the section last used, subtitles when trackMode is 3 and
                // audio otherwise.
                if (trackMode != 1) {
                    audioListView.setSelection(subsSelection + 2);
                } else {
                    audioListView.setSelection(audioSelection + 1);
                }

            }

            audioListView.requestFocus();
            audioListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // keys left to the list itself
                    switch (keyCode) {
                        // These keys return false so the list's own navigation and the activity's
                        // volume and exit handling still see them.
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_X:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_ESCAPE:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            return false;
                    }

                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_DEL:
                                hideAudioList();
                                break;

                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                // Choosing a different audio or subtitle row applies it and
                                // redraws the list; choosing the current row, or any row while the
                                // list has only one entry, records the section and closes the
                                // list.
                                int trackType = MediaUtils.getTrackType(getTrackIdAt(audioListView.getSelectedItemPosition()));
                                if (trackType == 1 && (audioListView.getCount() > 1) && (audioListView.getSelectedItemPosition() != audioSelection + 1)) {
                                    setAudioTrack(getTrackIdAt(audioListView.getSelectedItemPosition()), audioListView.getSelectedItemPosition() - 1);
                                    adapter.notifyDataSetChanged();
                                } else if (trackType == 3 && audioListView.getCount() > 1 && audioListView.getSelectedItemPosition() != subsSelection + 2) {
                                    setSubsTrack(getTrackIdAt(audioListView.getSelectedItemPosition()), audioListView.getSelectedItemPosition() - 2);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    trackMode = trackType;
                                    hideAudioList();
                                }
                                break;
                        }
                    } else {
                        switch (keyCode) {
                            // Left and right jump by the whole count, which scrollAudioList clamps
                            // to the last or first row.
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                scrollAudioList(audioListView, -1 * audioListView.getCount());
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                scrollAudioList(audioListView, audioListView.getCount());
                                break;

                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_B:
                            case KeyEvent.KEYCODE_PROG_RED:
                                hideAudioList();
                                break;
                        }
                    }
                    return true;
                }
            });

            // Touch and click selection follow the same rules as the A button above.
            audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    int trackType = MediaUtils.getTrackType(getTrackIdAt(position));
                    if (trackType == 1 && (audioListView.getCount() > 1) && (position != audioSelection + 1)) {
                        setAudioTrack(getTrackIdAt(position), position - 1);
                        adapter.notifyDataSetChanged();
                    } else if (trackType == 3 && audioListView.getCount() > 1 && position != subsSelection + 2) {
                        setSubsTrack(getTrackIdAt(position), position - 2);
                        adapter.notifyDataSetChanged();
                    } else {
                        trackMode = trackType;
                        hideAudioList();
                    }
                }
            });
        }
    }

    private void hideAudioList() {
        audioListLayout.setVisibility(View.GONE);
    }

    /**
     * Only clamps when the jump leaves the list; a jump that stays inside the range does not move
     * the selection.
     */
    private void scrollAudioList(ListView listView, int offset) {
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (listView.getSelectedItemPosition() + offset <= 0) {
            listView.setSelection(0);
        }
        return;
    }

    /**
     * Reads the id from the adapter item at the given row, the same row numbering the selection
     * math above uses.
     */
    private String getTrackIdAt(Integer position) {
        return ((TrackItem) audioListView.getAdapter().getItem(position)).getId();
    }

    private void setAudioTrack(String id, Integer selection) {
        Logger.log("setAudioTrack");
        // The id's group and track parts become an override on renderer 1. The choice is also
        // copied to FullscreenActivity and stored under "audio-" plus the channel key, so
        // preparePlayer applies it next time.
        Integer groupIndex = MediaUtils.getGroupIndex(id);
        Integer trackIndex = MediaUtils.getTrackIndex(id);
        audioTrackId = id;
        audioSelection = selection;
        trackMode = 1;
        FullscreenActivity.audioTrack = audioTrackId;
        trackOverride = new MappingTrackSelector.SelectionOverride(trackFactory, groupIndex, trackIndex);
        trackSelector.setSelectionOverride(1, audioTrackGroups, trackOverride);
        saveAudioLanguage(id);
    }

    private void setSubsTrack(String id, Integer selection) {
        Logger.log("setSubsTrack");

        // "3-off" disables the subtitle renderer and sends the cursor back to the audio section;
        // any other id overrides renderer 3 and enables it.
        if (id.equals("3-off")) {
            trackSelector.setRendererDisabled(3, true);
            trackMode = 1;
        } else {
            Integer groupIndex = MediaUtils.getGroupIndex(id);
            Integer trackIndex = MediaUtils.getTrackIndex(id);

            trackOverride = new MappingTrackSelector.SelectionOverride(trackFactory, groupIndex, trackIndex);
            trackSelector.setSelectionOverride(3, subsTrackGroups, trackOverride);
            trackSelector.setRendererDisabled(3, false);
            trackMode = 3;
        }

        subsTrackId = id;
        subsSelection = selection;
        FullscreenActivity.subtitleTrack = subsTrackId;
        saveSubsLanguage(id);
    }

    private void resolveAudioChannel() {
        Logger.log("getAudioChNr");
        // External channels share the "ext" number, so their list position is used as the key
        // instead.
        if (chNr.equals("ext")) {
            audioChannelKey = channelPos;
        } else {
            audioChannelKey = chNr;
        }
    }

    /**
     * Called before every player build, so the stored choice for the current channel replaces
     * whatever the static field held.
     */
    private void restoreAudioLanguage() {
        Logger.log("getAudioLang");
        resolveAudioChannel();

        if (!Prefs.get("audio-"+audioChannelKey).isEmpty()) {
            audioTrackId = Prefs.get("audio-"+audioChannelKey);
        } else {
            audioTrackId = null;
        }
        FullscreenActivity.audioTrack = audioTrackId;
    }

    private void saveAudioLanguage(String id) {
        // Uses the same key rule as resolveAudioChannel.
        Prefs.put("audio-" + (chNr.equals("ext") ? channelPos : chNr), id);
    }

    private void resolveSubsChannel() {
        Logger.log("getSubsChNr");
        if (chNr.equals("ext")) {
            subsChannelKey = channelPos;
        } else {
            subsChannelKey = chNr;
        }
    }

    private void restoreSubsLanguage() {
        Logger.log("getSubsLang");
        resolveSubsChannel();

        if (!Prefs.get("subs-"+subsChannelKey).isEmpty()) {
            subsTrackId = Prefs.get("subs-"+subsChannelKey);

            // A stored "off" is read as no subtitle, so preparePlayer creates the player with
            // subtitles disabled.
            if (subsTrackId.contains("off")) {
                subsTrackId = null;
            }
        } else {
            subsTrackId = null;
        }

        FullscreenActivity.subtitleTrack = subsTrackId;
    }

    private void saveSubsLanguage(String id) {
        // Uses the same key rule as resolveSubsChannel.
        Prefs.put("subs-" + (chNr.equals("ext") ? channelPos : chNr), id);
    }

    private void showInfoBarWithTime() {
        showInfoBar();
        updateRemainingTime();
    }

    /**
     * Cancels any pending auto-hide but does not schedule a new one; callers post infoBarTimeout
     * themselves. The key listener is replaced on each call.
     */
    private void showInfoBar() {

        hideHandler.removeCallbacks(infoBarTimeout);

        infoBar.setVisibility(View.VISIBLE);

        updateRemainingTime();

        //Request focus for infobar controller listeners
        infoBar.requestFocus();
        infoBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed on press and acted on at release, so it hides the bar instead
                // of reaching the activity and leaving the archive.
                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            Logger.log("Hide infobar!");
                            hideInfoBar();
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            if(keyActive) {
                                showChannelDescription();
                                Logger.log("Show description or hide infobar!");
                            }
                            return true;

                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            Logger.log("Prevent back infobar!!");
                            return true;

                    }
                }
                return false;
            }
        });
    }

    /**
     * Hides in two steps: an open description closes first with focus back on the bar, and only a
     * later call hides the bar itself.
     */
    private void hideInfoBar() {
        if (infoBar.getVisibility() == View.VISIBLE && channelInfoLayout.getVisibility() == View.VISIBLE) {
            channelInfoLayout.setVisibility(View.GONE);
            infoBar.requestFocus();
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }

        hideHandler.removeCallbacks(infoBarTimeout);
        epgHandler.removeCallbacks(epgRefreshTask);
    }

    private void showChannelDescription() {

        hideHandler.removeCallbacks(infoBarTimeout);

        // Without a programme title there is nothing to describe, so the whole bar closes instead.
        if (channelTitleView.getText().toString().isEmpty()) {
            infoBar.setVisibility(View.GONE);
            epgHandler.removeCallbacks(epgRefreshTask);
        } else {

            channelInfoLayout.setVisibility(View.VISIBLE);

            channelInfoScroll.requestFocus();
            channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Any of the close keys closes both the description and the bar; Enter also
                    // clears descriptionShown so the bar can auto-hide again later.
                    if(event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_I:
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            case KeyEvent.KEYCODE_INFO:
                                channelInfoLayout.setVisibility(View.GONE);
                                infoBar.setVisibility(View.GONE);
                                epgHandler.removeCallbacks(epgRefreshTask);
                                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                    descriptionShown = false;
                                }
                                return true;

                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                return true;
                        }
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_DEL:
                                return true;

                            // Up and down scroll the description on press and are consumed on
                            // release.
                            case KeyEvent.KEYCODE_DPAD_UP:
                                channelInfoScroll.arrowScroll(View.FOCUS_UP);
                                return true;

                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                channelInfoScroll.arrowScroll(View.FOCUS_DOWN);
                                return true;
                        }
                    }
                    return false;
                }

            });
        }
    }

    private void openSettings() {
        // Sends an analytics event before opening the settings screen.
        analytics.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Settings").build());
        startActivity(new Intent(this, NoListActivity.class));
    }

    /**
     * The state is stored so applyStoredSettings restores the clock on the next start.
     */
    private void toggleClock() {
        if(fsClock.getVisibility() == View.VISIBLE) {
            fsClock.setVisibility(View.GONE);
            Prefs.put("fsClock", "off");
        } else {
            fsClock.setVisibility(View.VISIBLE);
            Prefs.put("fsClock", "on");
        }
    }

    // "manual" cycles the resize mode, anything else restores the stored one
    private void setAspectMode(String type) {

        // A manual change shows the label for 1.2 seconds and stores the mode per channel; mode 1
        // removes the entry so the default applies. Trace: 1 to 2 gives Fullscreen, 2 to 3 gives
        // Zoom and resets to 0, and the next press gives 1, Letterbox.
        if(type.equals("manual")) {
            hideHandler.removeCallbacks(aspectTimeout);
            aspectLabel.setVisibility(View.VISIBLE);
            hideHandler.postDelayed(aspectTimeout, 1200);
            aspectMode++;

            if(aspectMode==1) {
                Prefs.remove("ar-" + chNr);
            } else {
                Prefs.put("ar-" + chNr, Integer.toString(aspectMode));
            }

        } else if(!Prefs.get("ar-"+chNr).isEmpty()) {
            // Throws NumberFormatException if the stored value is not an integer.
            aspectMode = Integer.parseInt(Prefs.get("ar-"+chNr));
        } else {
            aspectMode = 1;
        }

        switch(aspectMode) {
            case 1:
                // ExoPlayer's player view resize modes: 0 fits the video, 3 fills the view and 1
                // keeps the width fixed.
                playerView.setResizeMode(0);
                aspectLabel.setText("Letterbox");
                break;

            case 2:
                playerView.setResizeMode(3);
                aspectLabel.setText("Fullscreen");
                break;

            case 3:
                playerView.setResizeMode(1);
                aspectLabel.setText("Zoom");
                aspectMode = 0;
                break;
        }
    }

    // second press within the timeout leaves the app
    private void handleExitKey() {
        // The first press shows the label and arms exitPressed for three seconds; a second press
        // inside that time closes every activity in the task.
        hideHandler.removeCallbacks(exitTimeout);
        exitLabel.setVisibility(View.VISIBLE);
        hideHandler.postDelayed(exitTimeout, 3000);

        if(exitPressed) {
            hideHandler.removeCallbacks(exitTimeout);
            Prefs.put("lastState", "fullscreen");
            finishAffinity();
        }
        exitPressed = true;
    }

    /**
     * Steps are clamped to 0..100, for example 98 + 5 gives 100, and the player gets the value as
     * a fraction from 0.0 to 1.0. The level is stored so applyStoredSettings restores it.
     */
    private void adjustVolume(Integer vol) {
        volumeLevel = volumeLevel + vol;
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        if (volumeLevel > 100) {
            volumeLevel = 100;
        }

        hideHandler.removeCallbacks(volumeTimeout);
        volumeLayout.setVisibility(View.VISIBLE);
        hideHandler.postDelayed(volumeTimeout, 1000);
        volumeLayout.requestFocus();
        volumeLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            volumeLayout.setVisibility(View.GONE);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return true;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            return true;

                        // While the overlay has focus each Up or Down press, including repeats,
                        // changes the volume and restarts the one-second hide timer.
                        case KeyEvent.KEYCODE_DPAD_UP:
                            adjustVolume(5);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            adjustVolume(-5);
                            return true;
                    }
                }
                return false;
            }
        });

        volumeBar.setProgress(volumeLevel);
        if (player != null) {
            player.setVolume(volumeLevel / 100.0f);
        }

        Prefs.put("currentVolume", Integer.toString(volumeLevel));

    }

    /**
     * Cancelling the previous toast first keeps messages from queueing behind each other.
     */
    private void showToast(String toastText) {
        toast.cancel();
        toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
        toast.show();
    }

    // rebuilds the data source factory when the channel's user agent changes
    private void updateUserAgent() {
        // The data source factory is rebuilt only when the agent differs from the last one,
        // because each rebuild affects all later media sources.
        if(!userAgent.isEmpty()) {
            if(!userAgent.equals(lastUserAgent)) {
                lastUserAgent = userAgent;

                ((App) getApplication()).setUserAgent(lastUserAgent);
                dataSourceFactory = createDataSourceFactory(true);
            }
        } else {
            // An empty agent resets the app's agent only if the previous channel had set one.
            if(!userAgent.equals(lastUserAgent)) {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = createDataSourceFactory(true);
            }
            lastUserAgent = "";
        }
    }

    /**
     * Hides the status and navigation bars and lets the layout draw under them.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                0
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    // first task reads the channel data and the archive EPG, then starts playback
    private class ArchiveLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            Logger.log("Downloading archive! Please wait..!");
        }

        @Override
        protected String doInBackground(Object[] params) {
            return loadArchiveInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onArchiveResult((String) result);
        }

        /**
         * Runs on a background thread. If the archive arguments are missing, cancel(false) stops
         * onPostExecute from running, so the player is never prepared for an empty URL.
         */
        protected String loadArchiveInBackground(Void... param) {
            Logger.log("Backgounding archive! Please wait...!");
            // load channel and epg data
            readArchiveArgs();
            if (archiveOffset == null) {
                cancel(false);
                return "No archive";
            }
            loadChannelData();
            fetchEpgData();
            return "Channels loaded";
        }

        /**
         * Runs on the UI thread in this order: stored settings first (preparePlayer reads the
         * buffer fields), then channel and EPG views, then refreshPlayer, which shows the bar and
         * builds the player.
         */
        protected void onArchiveResult (String result) {
            super.onPostExecute(result);
            Logger.log("result " + result);

            applyStoredSettings();
            updateChannelInfo();
            updateEpgInfo();
            refreshPlayer();
        }
    }

    /**
     * Started by updateRemainingTime when a programme ends, to fetch and show the next one.
     */
    private class EpgRefreshTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            Logger.log("Downloading archive! Please wait..!");
        }

        @Override
        protected String doInBackground(Object[] params) {
            return loadEpgInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onEpgResult((String) result);
        }

        /**
         * Fetches again with archiveUtc, which the rollover already moved past the old programme.
         */
        protected String loadEpgInBackground(Void... param) {
            Logger.log("Backgounding archive! Please wait...!");
            // load epg data
            fetchEpgData();
            return "Channels loaded";
        }

        protected void onEpgResult (String result) {
            super.onPostExecute(result);
            Logger.log("result " + result);

            updateEpgInfo();
            hideHandler.removeCallbacks(infoBarTimeout);
            hideHandler.postDelayed(infoBarTimeout, 4000);

            // If the matched entry still yields no remaining minutes, the offset moves on by
            // another programme length, the counter restarts at 0 and the tick is restarted.
            if(epgRemainingMin == 0 ) {

                epgHandler.removeCallbacks(epgTickTask);

                seekOffsetSec = 0;
                archiveOffset = archiveOffset + (epgDurationMin * 60);

                epgHandler.removeCallbacks(epgTickTask);
                epgHandler.post(epgTickTask);

            }
        }

    }

    private void preparePlayer() {
        // The languages are restored first because subsTrackId decides whether the subtitle
        // renderer starts disabled.
        restoreAudioLanguage();
        restoreSubsLanguage();

        // The user agent is settled before buildMediaSource reads dataSourceFactory.
        updateUserAgent();

        // A new player is created only when none exists; otherwise the current one is re-prepared
        // with the new source.
        boolean needNewPlayer = player == null;

        if (needNewPlayer) {

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, null, 2);
            trackFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new TrackSelectorImpl();

            if (subsTrackId == null) {
                trackSelector.setRendererDisabled(3, true);
            }

            pendingTrackGroups = null;

            // With the default buffer settings this gives min 15000, max 30000, 2500 before
            // playback starts and 5000 after a rebuffer, all in milliseconds.
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl(new DefaultAllocator(true, 65536), bufferMinMs, bufferMaxMs, bufferPlaybackMs, bufferRebufferMs));

            player.addListener(this);
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);

        }
        // Any URL containing "m3u8", even only in its query, is forced to HLS; otherwise the type
        // is inferred from the URI.
        String ext = streamUri.toString().contains("m3u8") ? "m3u8" : "";
        if (player != null) {
            player.prepare(buildMediaSource(streamUri, ext));
            player.setVolume(volumeLevel / 100.0f);
            setAspectMode("auto");
        }
    }

    // picks the media source from the extension, or from the uri when none is given
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // Type 0 builds DASH, 1 SmoothStreaming, 2 HLS and 3 a plain extractor source; any other
        // value throws. The DASH and SmoothStreaming manifests are loaded without the bandwidth
        // meter.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case 0:
                return new DashMediaSource(uri, createDataSourceFactory(false), new DefaultDashChunkSource.Factory(dataSourceFactory), mainHandler, mediaListener);
            case 1:
                return new SsMediaSource(uri, createDataSourceFactory(false), new DefaultSsChunkSource.Factory(dataSourceFactory), mainHandler, mediaListener);
            case 2:
                return new HlsMediaSource(uri, dataSourceFactory, mainHandler, mediaListener);
            case 3:
                return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), mainHandler, mediaListener);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Track state is cleared even when no player exists, so the next player starts with empty
     * track lists and no selection until preparePlayer restores the stored choices.
     */
    private void releasePlayer() {

        streamEnded = false;
        audioTrackId = null;
        audioSelection = -1;
        subsTrackId = null;
        subsSelection = -1;
        trackMode = 1;
        trackGroups = null;
        audioTrackGroups = null;
        subsTrackGroups = null;
        trackOverride = null;
        trackInfo = null;
        audioTracks.clear();
        subsTracks.clear();

        if (player != null) {
            // Clearing the cues removes any subtitle still on screen from the old stream.
            playerView.getSubtitleView().setCues(null);
            playWhenReady = true;
            resetTrackPosition();
            player.release();
            player = null;
            trackSelector = null;
            mediaListener = null;
        }
    }

    private void saveTrackPosition() {
        savedWindow = player.getCurrentWindowIndex();
        // An unseekable window stores the same sentinel that resetTrackPosition uses.
        savedPosition = player.isCurrentWindowSeekable() ? Math.max(0L, player.getCurrentPosition()) : -9223372036854775807L;
    }

    private void resetTrackPosition() {
        savedWindow = -1;
        // The sentinel is Long.MIN_VALUE + 1.
        savedPosition = -9223372036854775807L;
    }

    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        // Passing null leaves the bandwidth meter out of the built factory.
        return ((App) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    // player event listener callbacks

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "Unknown";

        switch (playbackState) {
            case 1:
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                text = "Stream failed!";
                break;

            case 2:
                if (loadingSpinner.getVisibility() == View.GONE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                text = "Buffering...";
                break;

            case 3:
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                // When ready, the status shows the video size, for example "1920x1080", or "Live"
                // when there is no video format.
                Format selectedFormat = this.player.getVideoFormat();
                if (selectedFormat != null) {
                    text = selectedFormat.width + "x" + selectedFormat.height;
                } else {
                    text = "Live";
                }

                // The position counter restarts here, because every rebuild stops it until the new
                // stream is ready.
                epgHandler.removeCallbacks(epgTickTask);
                epgHandler.post(epgTickTask);

                // The bar auto-hides after four seconds unless the user asked for the description
                // or it is open.
                if (!descriptionShown && infoBar.getVisibility() == View.VISIBLE) {
                    hideHandler.removeCallbacks(infoBarTimeout);
                    if (channelInfoLayout.getVisibility() != View.VISIBLE) {
                        hideHandler.postDelayed(infoBarTimeout, 4000);
                    }
                }

                break;

            case 4:
                text = "Ended";

                // The URL is rebuilt from the counted position and the player restarted, so
                // playback carries on from where the stream stopped.
                streamEnded = true;
                updateArchiveUrl();
                restartPlayer();
                break;

            default:
                text = "Unknown";
                break;
        }
        bitrateView.setText(text);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity() {
        if (sourceReady) {
            saveTrackPosition();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String errorString = null;
        // Type 1 is a renderer error; only decoder initialization failures get a specific message.
        if (error.type == 1) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
                }
            }
        }
        if (errorString != null) {
            showMessage(errorString);
        }
        // After the first error, every later onPositionDiscontinuity also saves the track position.
        sourceReady = true;

        // Falling behind the live window makes the player rebuild from scratch with no saved
        // position; any other error only saves the current position.
        if (isSourceError(error)) {
            resetTrackPosition();
            preparePlayer();
        } else {
            saveTrackPosition();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        Logger.log ("onTracksChanged");

        // The mapped track info is kept for loadAudioTracks and loadSubtitleTracks, which read
        // their renderers' track groups from it.
        trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            // A support value of 1 for video (type 2) or audio (type 1) shows the matching
            // unsupported-format message.
            if (trackInfo.getTrackTypeRendererSupport(2) == 1) {
                showErrorRes(R.string.error_unsupported_video);
            }
            if (trackInfo.getTrackTypeRendererSupport(1) == 1) {
                showErrorRes(R.string.error_unsupported_audio);
            }
        }
    }

    private void showErrorRes(int resourceId) {
        showMessage(getString(resourceId));
    }

    private void showMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private static boolean isSourceError(ExoPlaybackException error) {
        if (error.type == 0) {
            // Walks the whole cause chain of a source error (type 0) looking for
            // BehindLiveWindowException.
            for (Throwable cause = error.getSourceException(); cause != null; cause = cause.getCause()) {
                if (cause instanceof BehindLiveWindowException) {
                    return true;
                }
            }
        }
        return false;
    }

    private void loadBufferSettings() {
        // The stored "bufferSize" is the milliseconds buffered before playback starts, defaulting
        // to 2500; a non-numeric value throws NumberFormatException.
        if (!Prefs.get("bufferSize").isEmpty()) {
            bufferPlaybackMs = Integer.parseInt(Prefs.get("bufferSize"));
        } else {
            bufferPlaybackMs = 2500;
        }

        // The rebuffer value is twice the stored one, so 2500 gives 5000. A stored 0 gives 500.
        bufferRebufferMs = (bufferPlaybackMs==0) ? 500 : bufferPlaybackMs*2;
        // The min and max buffers are fixed at 15 and 30 seconds whatever is stored.
        bufferMinMs = 15000;
        bufferMaxMs = 30000;
    }
}
