/*
 * Runs full-screen live TV playback driven by remote and gamepad keys. A background task loads or
 * restores the channel list into chData, a JSON array whose element 0 is the group table and whose
 * elements 1..n are channels whose pos equals their index; channelIndex, currentGroup and the
 * group range fields all index into it. Every channel change goes through startChannelPlayback,
 * which checks the parental PIN, records history and rebuilds the ExoPlayer instance in
 * tuneChannel. Overlays such as the channel menu, group list, programme and archive lists, history
 * and the track menu are opened by key handlers and filled by AsyncTasks that fetch EPG data.
 * Playback errors are retried with growing delays.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.google.gson.Gson;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import eu.qualevel.atv.adapters.AudioTrackAdapter;
import eu.qualevel.atv.adapters.ChannelAdapter;
import eu.qualevel.atv.adapters.EpgAdapter;
import eu.qualevel.atv.adapters.GroupAdapter;
import eu.qualevel.atv.adapters.HistoryAdapter;
import eu.qualevel.atv.adapters.ToolsMenuAdapter;
import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.ChannelMerger;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.MediaUtils;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.atv.common.TrackItem;
import eu.qualevel.atv.player.PlayerEventListener;
import eu.qualevel.atv.player.TrackSelectorImpl;
import eu.qualevel.video.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of every player built in preparePlayer, so the player callbacks
 * near the end of the class receive state changes, track changes and errors and drive the spinner,
 * status text and retry logic.
 */
public class FullscreenActivity extends Activity implements Player.EventListener {

    // Selected audio and subtitle track ids
    public static String audioTrack = null;
    /**
     * Holds a subtitle id in the renderer-group-track form built by loadSubtitleTracks, or an id
     * containing off. loadSubsPreference turns a saved off into null, and a null value makes
     * preparePlayer disable renderer 3. Both track fields are static, so every instance shares
     * them, and releasePlayer resets both to null.
     */
    public static String subtitleTrack = null;

    /**
     * One meter shared by all instances; it feeds both the adaptive track selection factory and
     * the metered data source factories, so bandwidth estimates carry across player rebuilds.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Holds a single key, urlParameters, whose value is the list[]= query string built by
     * buildUrlParameters; loadEpg posts this object to fetch EPG data for every channel code at
     * once.
     */
    private JSONObject urlParameters = new JSONObject();
    /**
     * Response of the group EPG request, handed to ChannelAdapter for the per-row now-playing
     * text; its empty field decides epgEmpty.
     */
    private JSONObject groupEpg;
    /**
     * Last single-channel EPG response, read by updateInfoBar and showChannelEpg through the keys
     * epg1, epg2, start1, start2, stop2 and description.
     */
    private JSONObject currentEpg;
    /**
     * Persisted favourites; every entry is also present as a chData element at the end of the
     * list, and addToFavourites puts the same object into both.
     */
    private JSONArray favList = new JSONArray();
    private List<JSONArray> groupArrays = new ArrayList<>(Collections.singletonList(new JSONArray()));
    private List<JSONObject> groupObjects = new ArrayList<>(Collections.singletonList(new JSONObject()));
    /**
     * Programme list for one channel, fetched by ProgramLoadTask and passed to the EpgAdapter
     * built in showArchiveList.
     */
    private JSONObject archiveProgram;
    private List<JSONArray> archiveArrays = new ArrayList<>(Collections.singletonList(new JSONArray()));
    /**
     * Archive availability list from the server response, passed to every EpgAdapter and
     * ChannelAdapter; it becomes an empty array when the server is unreachable.
     */
    private JSONArray archiveData;

    // Declare server vars
    private JSONArray chData;
    /**
     * Alias of chData element 0, the group table. Each group has a name, a pos equal to the index
     * of the channel just before its first channel, and new=true for the Favourites group. It is
     * reassigned whenever the table may have changed.
     */
    private JSONArray groupChannels;
    /**
     * Icon lists are kept as serialized JSON arrays and searched for the channel code wrapped in
     * double quotes, so with ["ab","cd"] the code ab matches while a does not.
     */
    private String iconList = "";
    private String iconListHi = "";
    private String iconListSmall = "";
    private String iconListSmallHi = "";
    private String agent;
    private String logoUrl;
    /**
     * Set by EpgRefreshTask only when fresh group EPG arrived; showChannelList then pushes
     * groupEpg into the adapter.
     */
    private boolean epgUpdated = false;
    /**
     * True when the group EPG request failed or reported empty, which makes EpgRefreshTask retry
     * on the next menu open instead of caching the minute.
     */
    private boolean epgEmpty = false;
    private boolean groupIsFavourite = false;
    /**
     * Tells showChannelList to rebind the adapter to the current group; set when the group changes
     * and cleared once the rebind is done.
     */
    private boolean groupDirty = false;

    /**
     * Most recent first, index 0 is the playing channel, at most 12 entries and no duplicates (see
     * pushChannelHistory).
     */
    private ArrayList<Integer> channelHistory = new ArrayList<>(); // stores last viewed channels
    /**
     * Insertion-ordered, so HistoryAdapter shows the names in the same most-recent-first order as
     * channelHistory.
     */
    private HashMap<Integer, String> historyNames = new LinkedHashMap<>();

    private Tracker tracker;

    private FrameLayout playerFrame;
    private SimpleExoPlayerView playerView;

    private boolean playerFinished = false;
    /**
     * Set whenever a stream is handed to another app; startChannelPlayback clears it.
     */
    private boolean externalPlayer = false;
    /**
     * Armed by the first exit key; a second exit key within the three seconds before exitHideTask
     * clears it closes the whole task.
     */
    private boolean exitPending = false;
    /**
     * Set when a stream ends or on a repeated error; restartPlayer then skips the spinner and the
     * restarting message. releasePlayer and resetRetry clear it.
     */
    private boolean ended = false;

    // Declare app views
    private Uri streamUri;
    private TextView menuEpgView;
    private TextView lastMenuEpgView;
    private TextView arcEpgView;
    private TextView lastArcEpgView;
    private TextView historyView;
    private TextView lastHistoryView;
    private ImageView epgIcon;
    private ImageView arcIcon;

    private ToolsMenuAdapter toolsAdapter;
    private HistoryAdapter historyAdapter;

    /**
     * Track lists are built lazily, once per player, from mappedTracks and cleared by
     * releasePlayer so the next stream rebuilds them.
     */
    private ArrayList<Integer> pendingIndices = new ArrayList<>();
    private ArrayList<TrackItem> audioTracks = new ArrayList<>();
    private ArrayList<TrackItem> subtitleTracks = new ArrayList<>();

    /**
     * With scroll, left and right page the channel list and channel up/down switch groups; with
     * groups the roles are swapped.
     */
    private String lrButtonsMode = "scroll";
    /**
     * -1 means no audio track chosen; otherwise the index into audioTracks, shown in the track
     * menu one row below that index.
     */
    private int currentAudioIndex = -1;
    private int currentSubsIndex = -1;
    /**
     * 1 for audio or 3 for subtitles; decides which row gets focus when the track menu reopens.
     */
    private int selectedTrackType = 1;
    private String audioKey;
    private String subsKey;

    private int lastIndex;
    private int groupStartUnset;
    /**
     * groupStart is exclusive and groupEnd inclusive, so the current group's channels are
     * groupStart+1..groupEnd (see computeGroupRange).
     */
    private int groupStart;
    private int groupEnd;
    private int totalChannels;
    /**
     * Number typed so far in the channel number field; numberSubmitTask jumps to it.
     */
    private int pendingNumber;

    private String groupTitle;
    private String channelPos;
    private String channelFavPos;
    /**
     * Channel code used to key EPG requests, icons and per-channel preferences; channels without a
     * code get ext, which skips EPG lookups.
     */
    private String channelNumberCode;
    private String channelTitle;
    private String channelUrl;
    private String parentalCode;
    /**
     * The selected* fields describe the highlighted menu row, filled by loadSelectedChannel or
     * addToFavourites, and are independent of the playing channel.
     */
    private String selectedChNr;
    private String selectedPos;
    private String selectedUrl;
    private String selectedName;
    private String selectedPar;
    private String selectedUdp;
    private String selectedLogo;
    /**
     * The archive* fields name the channel whose programme list is open; they come from the menu
     * row when fromMenu is set, otherwise from the playing channel.
     */
    private String archiveChNr;
    private String archiveChPos;
    private String archiveChUrl;
    private String archiveLogo;
    /**
     * The PIN being asked for is the channel's own par value; the entered text must equal it.
     */
    private String parentPinCode;

    private boolean archiveEnabled;
    /**
     * 0 is today, down to -15 for fifteen days back; loadNextDay never lets it go above 0.
     */
    private int dayOffset = 0;
    /**
     * Unix seconds of the day being browsed, i.e. now shifted by dayOffset whole days.
     */
    private Long archiveDay;
    private Long archiveNow;
    private JSONObject archiveUpdate;
    /**
     * Channel index to tune once the PIN matches.
     */
    private Integer parentPinChannel;

    private Toast toast;
    private ProgressBar epgProgress;

    // Handlers
    private Handler playbackHandler;
    private PlayerEventListener eventListener;

    // Player
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private TrackGroupArray currentSource;
    private DefaultTrackSelector trackSelector;
    private TrackSelection.Factory adaptiveTrackFactory;
    /**
     * Renderer-to-track mapping from the track selector, refreshed in onTracksChanged and required
     * before any track list can be built.
     */
    private MappingTrackSelector.MappedTrackInfo mappedTracks;
    private TrackGroupArray videoTrackGroups;
    private TrackGroupArray audioTrackGroups;
    private TrackGroupArray subtitleTrackGroups;
    private MappingTrackSelector.SelectionOverride trackSelection;

    /**
     * The HTTP client backs the Picasso downloader used by imageLoader, which is built in onCreate
     * and given to ChannelAdapter; other image loads use Picasso.with.
     */
    OkHttpClient httpClient = new OkHttpClient();
    OkHttp3Downloader downloader = new OkHttp3Downloader(httpClient);
    private Picasso imageLoader;

    /**
     * True for the first key-down of a press and false for auto-repeats; key-up handlers act only
     * when it is still true, which separates a short press from a long one.
     */
    private boolean keyActive;
    /**
     * Cleared by a long LEFT or RIGHT press so the held key's remaining repeats do not page a list
     * that just opened; set again when the key is released.
     */
    private boolean scrollEnabled;
    private boolean pressActive = false;
    private boolean longPressFlag = false;
    private int menuDelay = 500;
    /**
     * Stays false until ChannelLoadTask finishes; dispatchKeyEvent drops every key except BACK
     * while false.
     */
    private boolean channelsReady = false;
    private boolean buffering = false;
    private boolean urlBusy = false;
    private int menuAnimDelay = 350;
    /**
     * When the programme list opened from the EPG panel closes, hideArchiveList reopens the EPG
     * panel if this is true.
     */
    private boolean epgVisible = false;
    /**
     * True when the programme list was opened from the channel menu, so its channel comes from the
     * highlighted row and closing returns to the menu.
     */
    private boolean fromMenu = false;
    /**
     * onPause releases the player once while this is true and then clears it; launchArchive sets
     * it again before starting the archive screen.
     */
    private boolean playOnResume = true;
    /**
     * True once origPos has been written into every channel, so restoreOriginalOrder can undo a
     * sort.
     */
    private boolean sorted = false;
    /**
     * Set when a PIN prompt was dismissed or failed three times; reloadIfEmpty uses it to fall
     * back to the channel menu.
     */
    private boolean parentLocked = false;

    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private ListView groupList;
    private GroupAdapter groupAdapter;
    private ListView audioList;
    private ProgressBar volumeBar;

    private ProgressBar loadingSpinner;
    private ListView toolsList;
    private ListView historyList;

    private ListView archiveList;
    private EpgAdapter archiveAdapter;
    private EpgAdapter archiveDayAdapter;
    private AsyncTask<Void, Integer, String> channelLoadTask;

    // Views
    private TextClock clockView;
    private TextView numberInput;
    private LinearLayout parentWindow;
    private EditText parentPin;
    private RelativeLayout channelMenu;
    private RelativeLayout infoBar;
    private LinearLayout groupNamePanel;
    private LinearLayout arcNamePanel;
    private LinearLayout channelInfoPanel;
    private LinearLayout channelFavLayout;
    private LinearLayout epgPanel;
    private LinearLayout epgTimePanel;
    private LinearLayout groupToolPanel;
    private LinearLayout arcToolPanel;
    private ScrollView channelInfoScroll;
    private ScrollView epgScroll;
    private LinearLayout audioPanel;
    private LinearLayout bottomMenu;
    private LinearLayout menuToolPanel;
    private LinearLayout toolsPanel;
    private LinearLayout volumePanel;
    private FrameLayout toolsFrame;
    private View audioToolsButton;
    private ImageView channelIcon;
    private ImageView groupIcon;
    private TextView groupName;
    private TextView arcChannelName;
    private TextView arcDate;
    private TextView channelNumber;
    private TextView channelName;
    private TextView aspectLabel;
    private TextView exitLabel;
    private TextView bitrateView;
    private TextView debugView;
    private TextView channelInfoTitle;
    private TextView channelInfoDesc;
    private TextView epgTitle;
    private TextView epgNextTitle;
    private TextView epgTime1;
    private TextView epgTime2;
    private TextView epgDesc;
    private ProgressBar progressBar;
    private TextView channelTimeNow;
    private TextView channelTimeNext;
    private TextView channelEpgNow;
    private TextView channelEpgNext;
    private TextView channelLeftNow;
    private TextView channelLeftNext;
    private TextView redDotLabel;
    private TextView sortLabel;

    /**
     * 0 is the original order, 1 A to Z, 2 Z to A; it is incremented by the sort key and wrapped
     * to 0 in sortChannels.
     */
    private int chSortType;
    /**
     * List layouts assume 15 visible rows; centering offsets use height / 15 * 7, which places the
     * selected row eighth from the top.
     */
    private int rowsPerPage = 15;
    private int smallPage = 7;
    /**
     * 1-based index into chData; 0 is the group table and never a channel.
     */
    private int channelIndex = 1;
    /**
     * Channel shown before the last change; startChannelPlayback skips retuning when the index
     * equals it and no change was forced.
     */
    private int previousChannel;
    /**
     * Channel index that historyHideTask tunes when the history list times out.
     */
    private int historyIndex = 1;
    /**
     * Always chData.length() - 1, the index of the last channel including favourites.
     */
    private int lastChannelIndex;
    /**
     * Three wrong PINs stop further prompts for the rest of the activity's life.
     */
    private int wrongPinCount = 0;
    private int groupCount = 0;
    /**
     * 0 means all channels; otherwise a 1-based position in the group table, read as groupChannels
     * element currentGroup - 1.
     */
    private int currentGroup = 0;
    private int previousGroup = 0;
    /**
     * Percent from 0 to 100, applied to the player as volume / 100.
     */
    private int volume = 100;
    /**
     * Cycles 1, 2, 3 through applyAspectMode; zoom sets it to 0 so the next increment returns to
     * 1.
     */
    private int aspectMode = 1;
    private int currentMinute;
    /**
     * Epoch minute of the last accepted group EPG, -1 when none or when the last response was
     * empty.
     */
    private int lastEpgMinute = -1;
    /**
     * Buffer durations in milliseconds handed to DefaultLoadControl, filled by readBufferSettings.
     */
    private int minBufferMs, maxBufferMs, bufferSize, rebufferSize;
    private long savedPosition;
    private boolean playWhenReady;
    private int savedWindow;
    /**
     * Set on the first player error; afterwards each position discontinuity records the resume
     * position.
     */
    private boolean errorSeen;
    /**
     * Forces startChannelPlayback to retune even when the index did not change, for example after
     * sorting or when the activity restarts.
     */
    private boolean channelChanged = true;
    /**
     * -1 for a freshly tuned channel; retryConnect raises it per attempt and gives up once it
     * reaches 2.
     */
    private int retryCount = -1;
    private boolean retryEnabled = true;
    /**
     * User agent currently applied to the data sources; refreshAgent rebuilds the factory only
     * when the channel's agent differs.
     */
    private String lastAgent = "";
    private String userId;
    private String privateListKey;
    private String secretKey;

    /**
     * Both handlers run on the main looper; mainHandler carries the one-shot overlay timeouts,
     * repeatHandler the recurring EPG refresh and the retry timer.
     */
    private Handler mainHandler = new Handler();
    private Handler repeatHandler = new Handler();

    // Helpers
    private Runnable numberSubmitTask = new Runnable() {
        @Override
        public void run() {
            jumpToChannel(pendingNumber);
        }
    };
    /**
     * The marquee tasks start scrolling a row's EPG text only after the selection has rested 600
     * ms and only when the text is ellipsized; -1 repeats the marquee without limit.
     */
    private Runnable menuMarqueeTask = new Runnable() {
        @Override
        public void run() {
            menuEpgView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            menuEpgView.setMarqueeRepeatLimit(-1);
        }
    };
    private Runnable arcMarqueeTask = new Runnable() {
        @Override
        public void run() {
            arcEpgView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            arcEpgView.setMarqueeRepeatLimit(-1);
        }
    };
    private Runnable historyMarqueeTask = new Runnable() {
        @Override
        public void run() {
            historyView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            historyView.setMarqueeRepeatLimit(-1);
        }
    };
    /**
     * Hides the info bar; posted with different delays depending on what opened it.
     */
    private Runnable infoBarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("ibarTimeOut");
            hideInfoBar();
        }
    };
    private Runnable pressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("mPressTimeout");
            pressActive = false;
        }
    };
    private Runnable urlTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("urlTimeout");
            urlBusy = false;
        }
    };
    /**
     * Hides the volume bar one second after the last change.
     */
    private Runnable volumeHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("volumeTimeout");
            volumePanel.setVisibility(View.GONE);
        }
    };
    /**
     * Also closes the tools frame, because UP inside the tools panel changes the aspect and this
     * timeout ends both.
     */
    private Runnable aspectHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("aspectTimeout");
            aspectLabel.setVisibility(View.GONE);
            if (toolsFrame.getVisibility() == View.VISIBLE) {
                toolsFrame.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Disarms the exit confirmation three seconds after the first exit key.
     */
    private Runnable exitHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("exitTimeout");
            exitPending = false;
            exitLabel.setVisibility(View.GONE);
        }
    };
    /**
     * When the history list times out it both hides and tunes historyIndex, so waiting commits the
     * highlighted choice; BACK removes this callback first to avoid tuning.
     */
    private Runnable historyHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("historyTimeout");
            hideHistory();
            tuneToIndex(historyIndex);
        }
    };
    /**
     * Re-posts itself every 60 seconds while the info bar is open; hideInfoBar, showChannelList
     * and onStop remove it.
     */
    private Runnable epgRefreshTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("Runnable epgInterval");
            refreshInfoBar();
            repeatHandler.postDelayed(this, 60000L);
        }
    };
    /**
     * Fires after the delay computed in scheduleRetry.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retryConnect();
        }
    };

    /**
     * Placeholder tasks, never executed; each is replaced by a new running instance before use,
     * and cancelling an unexecuted task only marks it cancelled.
     */
    private AsyncTask<Void, Integer, Boolean> infoBarTask = new SingleEpgTask("infobar");
    private AsyncTask<Void, Integer, Boolean> epgTask = new EpgRefreshTask();
    private AsyncTask<Void, Integer, Boolean> archiveTask = new ArchiveLoadTask();
    private AsyncTask<Void, Integer, Boolean> programTask = new ProgramLoadTask();

    // Initialise activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate " + getClass().getSimpleName());
        // Lifts the thread policy so disk or network access on the UI thread is not reported.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.fullscreen);

        tracker = ((App) getApplication()).getTracker();
        playerFrame = findViewById(R.id.frameLayout);
        clockView = findViewById(R.id.fsClock);
        numberInput = findViewById(R.id.fsNumberKeyField);
        channelMenu = findViewById(R.id.chanMenuOuter);
        groupNamePanel = findViewById(R.id.topGroupName);
        groupName = findViewById(R.id.groupName);
        groupIcon = findViewById(R.id.groupIcon);
        arcNamePanel = findViewById(R.id.topArcName);
        arcIcon = findViewById(R.id.arcChanIcon);
        arcChannelName = findViewById(R.id.arcChanName);
        arcDate = findViewById(R.id.arcDate);
        channelList = findViewById(R.id.chanList);
        groupList = findViewById(R.id.groupList);
        archiveList = findViewById(R.id.arcList);
        toolsList = findViewById(R.id.menuToolsList);
        historyList = findViewById(R.id.historyList);
        audioPanel = findViewById(R.id.audioListOuter);
        audioList = findViewById(R.id.audioList);
        bottomMenu = findViewById(R.id.menuContainerBottom);
        menuToolPanel = findViewById(R.id.menuToolPanel);
        redDotLabel = findViewById(R.id.redDotText);
        sortLabel = findViewById(R.id.yellowDotText);
        groupToolPanel = findViewById(R.id.groupToolPanel);
        arcToolPanel = findViewById(R.id.arcToolPanel);
        epgPanel = findViewById(R.id.chListEPGOuter);
        epgIcon = findViewById(R.id.menu_DescIcon);
        epgTimePanel = findViewById(R.id.menu_channelInfoTime);
        epgTitle = findViewById(R.id.menu_channelInfoTitle);
        epgNextTitle = findViewById(R.id.menu_channelInfoNext);
        epgTime1 = findViewById(R.id.menu_Time1);
        epgTime2 = findViewById(R.id.menu_Time2);
        epgProgress = findViewById(R.id.menu_progress);
        epgDesc = findViewById(R.id.menu_channelInfoDesc);
        epgScroll = findViewById(R.id.menu_channelInfoProgress);
        toolsPanel = findViewById(R.id.menuTools);
        infoBar = findViewById(R.id.infoBar);
        channelInfoPanel = findViewById(R.id.channelInfo);
        channelInfoScroll = findViewById(R.id.channelInfoProgress);
        channelInfoTitle = findViewById(R.id.channelInfoTitle);
        channelInfoDesc = findViewById(R.id.channelInfoDesc);
        channelNumber = findViewById(R.id.channelNumber);
        channelFavLayout = findViewById(R.id.channelNmFav);
        channelName = findViewById(R.id.channelName);
        progressBar = findViewById(R.id.progressBar);
        channelTimeNow = findViewById(R.id.channelTime1);
        channelTimeNext = findViewById(R.id.channelTime2);
        channelEpgNow = findViewById(R.id.channelEPG1);
        channelEpgNext = findViewById(R.id.channelEPG2);
        channelLeftNow = findViewById(R.id.channelLeft1);
        channelLeftNext = findViewById(R.id.channelLeft2);
        channelIcon = findViewById(R.id.chPicon);
        bitrateView = findViewById(R.id.bitrateValue);
        debugView = findViewById(R.id.debugWindow);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        toolsFrame = findViewById(R.id.fsTools);
        audioToolsButton = findViewById(R.id.fsToolsAudio);
        volumePanel = findViewById(R.id.volumeProgress);
        volumeBar = findViewById(R.id.volProgVertical);
        aspectLabel = findViewById(R.id.aspectWindow);
        exitLabel = findViewById(R.id.exitWindow);
        parentWindow = findViewById(R.id.parentWindow);
        parentPin = findViewById(R.id.parentPIN);

        // Starts with autoplay on and no resume position before the first player is built.
        playWhenReady = true;
        clearResumePosition();

        // Prepare activity
        dataSourceFactory = getDataSourceFactory(true);
        playbackHandler = new Handler();
        playerView = findViewById(R.id.player_view);
        playerView.requestFocus();
        // An empty toast exists from the start so the many toast.cancel() calls always have a
        // target before showToast replaces it.
        toast = new Toast(FullscreenActivity.this);

        // Picasso instance backed by the OkHttp client, handed to ChannelAdapter for row icons.
        imageLoader = new Picasso.Builder(App.context)
                .downloader(downloader)
                .build();

        // Begin channel loading
        channelLoadTask = new ChannelLoadTask().execute();
    }

    // Replace a missing or empty channel list with an error entry
    public void showPlaylistError() {
        // chData of length 1 or less holds no channel objects. A one-group, one-channel
        // placeholder is written so every later chData.optJSONObject(channelIndex) read finds an
        // entry, and its ext code keeps EPG lookups away.
        if (chData == null || chData.length() <= 1) {
            JSONArray errorGroup = new JSONArray();
            JSONObject errorGroupMeta = new JSONObject();
            JSONObject errorChannel = new JSONObject();
            try {
                errorGroupMeta.put("name", "Playlist Error!");
                errorGroupMeta.put("pos", 0);
                errorChannel.put("chName", "Check your playlist!");
                errorChannel.put("chNr", "ext");
                errorChannel.put("chUrl", "Check_your_playlist_URL");
                errorChannel.put("gr", "Playlist Error!");
                errorChannel.put("par", "");
                errorChannel.put("pos", 1);
            } catch (JSONException e) {
                Logger.log(e);
            }

            try {
                errorGroup.put(0, errorGroupMeta);
                chData.put(0, errorGroup);
                chData.put(1, errorChannel);
            } catch (JSONException e) {
                Logger.log(e);
            }
            // Every index field points at the single placeholder channel and group so stepping and
            // group math stay in range.
            channelIndex = 1;
            lastChannelIndex = 1;
            groupCount = 1;
            currentGroup = 1;
        }
    }

    // Manage key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down only tracks presses and handles the instant actions; most actions fire in
        // onKeyUp or onKeyLongPress, which read keyActive to tell short from long presses.
        boolean pressResult = true;
        keyActive = true;
        // Only the playback surfaces are handled here; overlays install their own key listeners
        // and receive the keys first.
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {

            // Digits 1 to 9 open number entry; 0 is excluded here so that releasing it returns to
            // the previous channel in onKeyUp.
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                showNumberInput();
                appendDigit(keyCode - KeyEvent.KEYCODE_0); // send digit
                return pressResult;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_DEL:
                    showExitHint();
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // startTracking is required for onKeyLongPress. Auto-repeats of a held UP or
                    // DOWN change the volume by 5 percent, unless the detail text scroll has
                    // focus, where they scroll instead.
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    if (!channelInfoScroll.isFocused() && !keyActive) {
                        adjustVolume(5);
                    }
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    if (!channelInfoScroll.isFocused() && !keyActive) {
                        adjustVolume(-5);
                    }
                    return pressResult;

                // LEFT and RIGHT act on release (channel step) or on long press (previous channel
                // or programme list), so key-down only records whether this is a repeat.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    return pressResult;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    return pressResult;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    return pressResult;

                // Red and its equivalents open the audio and subtitle menu immediately on
                // key-down.
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_PROG_RED:
                    showAudioMenu();
                    return pressResult;

                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    toggleClock();
                    return pressResult;

                case KeyEvent.KEYCODE_Z:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    applyAspectMode("manual");
                    return pressResult;

                case KeyEvent.KEYCODE_MENU:
                    event.startTracking(); // Needed to track long press
                    keyActive = (event.getRepeatCount() == 0);
                    return pressResult;

                // Channel keys step immediately on key-down, with no long-press variant.
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    stepChannel(1);
                    return pressResult;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    stepChannel(-1);
                    return pressResult;

                default:
                    break;
            }
        }

        // Exit keys still arm the exit hint when focus is on something other than the playback
        // surfaces.
        switch (keyCode) {
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_ESCAPE:
                showExitHint();
                break;

            default:
                pressResult = super.onKeyDown(keyCode, event);
                break;
        }
        return pressResult;
    }

    /**
     * Acts on key release; the volume panel is included because a held UP or DOWN moves focus
     * there and its release must land here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean pressResult = true;
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused() || volumePanel.isFocused()) {

            // Releasing the first digit moves focus to the number field, so further digits go to
            // its own listener.
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (numberInput.getVisibility() == View.VISIBLE) {
                    numberInput.requestFocus();
                }
                return pressResult;
            }

            switch (keyCode) {
                // 0 returns to the previously watched channel.
                case KeyEvent.KEYCODE_0:
                    goBackChannel();
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_INFO:
                    // After a held UP (volume repeats) keyActive is false; returning false keeps
                    // the release from opening the info bar.
                    if (!keyActive) {
                        return false;
                    }
                    showInfoBar();
                    mainHandler.postDelayed(infoBarTimeoutTask, 5000L);
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    if (!keyActive) {
                        return false;
                    }
                    // The history list is only worth showing with at least two other channels;
                    // with history [7, 3], size 2, the key simply tunes channel 3.
                    if (channelHistory.size() > 2) {
                        scrollEnabled = true;
                        showHistory();
                        mainHandler.removeCallbacks(historyHideTask);
                        // The history list tunes its highlighted entry automatically after three
                        // seconds unless a key cancels the timer.
                        mainHandler.postDelayed(historyHideTask, 3000L);
                        return pressResult;
                    }
                    goBackChannel();
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // LEFT and RIGHT step channels only when none of the menu lists has focus;
                    // otherwise the list handles them.
                    if (!channelList.isFocused() && !groupList.isFocused() && !archiveList.isFocused()) {
                        if (keyActive) {
                            stepChannel(-1);
                        }
                        return pressResult;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!channelList.isFocused() && !groupList.isFocused() && !archiveList.isFocused()) {
                        if (keyActive) {
                            stepChannel(1);
                        }
                        return pressResult;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_H:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // A short OK press refreshes the group EPG; EpgRefreshTask then opens the
                    // channel menu.
                    if (keyActive) {
                        reloadEpg(); // Channel menu
                    }
                    return pressResult;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (keyActive) {
                        pausePlayer();
                    }
                    return pressResult;

                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    // A long MENU press, where keyActive became false, opens settings; a short
                    // MENU and the other keys here open the programme list.
                    if (keyCode == KeyEvent.KEYCODE_MENU && !keyActive) {
                        openSettings();
                        return pressResult;
                    }
                    startProgramLoad();
                    return pressResult;

                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    openSettings();
                    return pressResult;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // While playing, PLAY hands the stream to an external app; while paused it
                    // resumes.
                    if (keyActive && (player != null)) {
                        if (player.getPlayWhenReady()) {
                            // Launch stream in external player
                            toast.cancel();
                            externalPlayer = true;
                            bitrateView.setText("External player");
                            launchExternalPlayer(channelPos);
                            return pressResult;
                        }
                        // Force play
                        resumePlayer();
                    }
                    return pressResult;

                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    restartPlayer();
                    return pressResult;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (keyActive) {
                        togglePlayPause();
                    }
                    return pressResult;

                default:
                    break;
            }
        }
        pressResult = super.onKeyUp(keyCode, event);
        return pressResult;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Called after a key tracked with startTracking has been held; the matching release then
        // arrives with keyActive false and is ignored by onKeyUp.
        boolean pressResult = true;
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused() || volumePanel.isFocused()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // scrollEnabled is cleared so the remaining repeats of the held key do not
                    // also page the history or programme list that opens.
                    scrollEnabled = false;
                    goBackChannel();
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scrollEnabled = false;
                    startProgramLoad();
                    return pressResult;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showToolsPanel();
                    return pressResult;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    toast.cancel();
                    externalPlayer = true;
                    bitrateView.setText("External player");
                    launchExternalPlayer(channelPos);
                    return pressResult;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    restartPlayer();
                    return pressResult;

                default:
                    break;
            }
        }
        pressResult = super.onKeyLongPress(keyCode, event);
        return pressResult;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Drops every key but BACK until ChannelLoadTask has set channelsReady, since handlers
        // read chData.
        int keyCode = event.getKeyCode();
        if (!channelsReady && keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    // Connection error handler
    private void finishToNoList() {
        // Leaves for the no-list screen and cancels loading so its onPostExecute does not run
        // against a finished activity.
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        finish();
        if (channelLoadTask != null) {
            channelLoadTask.cancel(true);
        }
    }

    // Load saved settings
    private void restorePrefs() {
        // Called after channels load: restores the clock, the saved volume, the buffer sizes and
        // the left/right button mode.
        if (Prefs.get("fsClock").equals("on")) {
            clockView.setVisibility(View.VISIBLE);
        }

        if (!Prefs.get("currentVolume").isEmpty()) {
            volume = Integer.parseInt(Prefs.get("currentVolume"));
            volumeBar.setProgress(volume);
        }

        readBufferSettings();
        loadButtonMode();
    }

    // Prepare channels
    private void fetchChannelData() {

        JSONObject serverData;

        // The stored user id, private list key and secret are posted to the channel list endpoint.
        userId = Prefs.get("myUzer");
        privateListKey = Prefs.get("privateList");
        secretKey = Prefs.get("secret");

        JSONObject getList = new JSONObject();
        try {
            getList.put("cid", userId);
            getList.put("keep", privateListKey);
            getList.put("secret", secretKey);
        } catch (JSONException e) {
            Logger.log(e);
        }
        // Runs on the ChannelLoadTask worker thread; a null result means the request or parsing
        // failed and the cached list is used below.
        serverData = HttpHelper.toJsonObject(
                HttpHelper.post("https://api.tvlist.example/common/scripts/post_data_local_fs.php", getList));
        if (serverData != null) {
            // The four icon arrays are kept as strings for the quoted-code searches in the icon
            // lookups.
            iconList = serverData.optJSONArray("icons").toString();
            iconListHi = serverData.optJSONArray("iconsHi").toString();
            iconListSmall = serverData.optJSONArray("iconsSmall").toString();
            iconListSmallHi = serverData.optJSONArray("iconsSmallHi").toString();
            archiveData = serverData.optJSONArray("archive");
            // The cached list is used when no update is pending, a private list key exists and a
            // cache exists; this keeps local sorting and favourites.
            if (Prefs.get("chListUpdate").isEmpty() && !Prefs.get("privateList").isEmpty() && !Prefs.get("chData").isEmpty()) {
                Logger.log("Reading chData from Memory!!!");
                chData = HttpHelper.toJsonArray(Prefs.get("chData"));
                groupChannels = chData.optJSONArray(0);
            } else if (serverData.optJSONArray("channels") != null) {
                Logger.log("Reading chData from Server!!");
                // A fresh server list replaces the cache, and chListUpdate and sortSet are cleared
                // because the new list is in server order.
                chData = serverData.optJSONArray("channels");
                groupChannels = serverData.optJSONArray("channels").optJSONArray(0);
                Prefs.put("chData", chData.toString());
                Prefs.remove("chListUpdate");
                Prefs.remove("sortSet");
            } else {
                // Neither cache nor server list: chData stays null, so restoreChannelState also
                // sends the user to the no-list screen.
                startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
            }
        } else {
            // Offline fallback: no icons or archive data, and channels come only from the cache.
            iconList = "";
            iconListHi = "";
            iconListSmall = "";
            iconListSmallHi = "";
            archiveData = new JSONArray();
            chData = HttpHelper.toJsonArray(Prefs.get("chData"));
        }
        if (chData != null) {
            buildUrlParameters();
        }
    }

    // Build url parameters from channel list
    private void buildUrlParameters() {
        // Builds a query string with one list[] entry per channel code, e.g. codes a, b, a give
        // list[]=a&list[]=b&; favourite codes absent from the main list are appended the same way.
        List<String> uniqueTags = new ArrayList<>();
        String stringEncode = "";
        for (int i = 1; i < chData.length(); i++) {
            if (!uniqueTags.contains(chData.optJSONObject(i).optString("chNr"))) {
                try {
                    String encoded = URLEncoder.encode(chData.optJSONObject(i).optString("chNr"), "UTF-8");
                    uniqueTags.add(encoded);
                    stringEncode = stringEncode + "list[]=" + encoded + "&";
                } catch (UnsupportedEncodingException e) {
                    Logger.log(e);
                }
            }
        }
        if (!Prefs.get("favList").isEmpty()) {
            favList = HttpHelper.toJsonArray(Prefs.get("favList"));
            for (int j = 0; j < favList.length(); j++) {
                if (uniqueTags.indexOf(favList.optJSONObject(j).optString("chNr")) == -1) {
                    try {
                        String encoded = URLEncoder.encode(favList.optJSONObject(j).optString("chNr"), "UTF-8");
                        uniqueTags.add(encoded);
                        stringEncode = stringEncode + "list[]=" + encoded + "&";
                    } catch (UnsupportedEncodingException e) {
                        Logger.log(e);
                    }
                }
            }
        }

        // The parameter is only stored when at least one code was found; otherwise loadEpg posts
        // an empty object.
        if (uniqueTags.size() > 0) {
            try {
                urlParameters.put("urlParameters", stringEncode);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
    }

    // Read saved states
    private void restoreChannelState() {
        // Derives the index bounds from chData and restores the saved channel, sort type and
        // group, clamping values that no longer fit the list.
        if (chData == null) {
            finishToNoList();
        } else {
            lastChannelIndex = chData.length() - 1;
            lastIndex = chData.length() - 1;
            groupChannels = chData.optJSONArray(0);
            // Without a group table the saved group is reset to 0 so the all-channels view is
            // used.
            if (groupChannels != null) {
                groupCount = groupChannels.length();
            } else {
                Prefs.put("currentGroup", "0");
            }
            if (!Prefs.get("currentChannel").isEmpty()) {
                try {
                    channelIndex = Integer.parseInt(Prefs.get("currentChannel"));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                    channelIndex = 1;
                }
                // A saved index outside 1..last, e.g. 250 with 200 channels, falls back to channel
                // 1 and is saved again.
                if (channelIndex > lastChannelIndex || channelIndex < 1) {
                    channelIndex = 1;
                    Prefs.put("currentChannel", Integer.toString(channelIndex));
                }
            }
            if (!Prefs.get("chSortType").isEmpty()) {
                chSortType = Integer.parseInt(Prefs.get("chSortType"));
            } else {
                chSortType = 0;
            }
            previousChannel = channelIndex;
            // A saved group is accepted only if it still exists in the current group table.
            if (!Prefs.get("currentGroup").isEmpty() && Integer.parseInt(Prefs.get("currentGroup")) <= groupCount) {
                currentGroup = Integer.parseInt(Prefs.get("currentGroup"));
            }
            previousGroup = currentGroup;
            groupStartUnset = -1;
            groupStart = 0;
            totalChannels = lastChannelIndex;
        }
    }

    /**
     * Reorders chData in place according to chSortType and persists the result. Each group is
     * sorted separately, or all regular channels together when viewing all channels; favourites
     * always stay at the end in their own order.
     */
    private void sortChannels() {
        if (chData != null) {
            if (chSortType != 0 && chData.length() > 2) {

                // origPos is recorded once, before the first reorder, so restoreOriginalOrder can
                // undo any later sort.
                if (!sorted) {
                    for (int i = 1; i < chData.length(); i++) {
                        try {
                            JSONObject origData = chData.optJSONObject(i);
                            origData.put("origPos", origData.optInt("pos"));
                            chData.put(i, origData);
                        } catch (JSONException e) {
                            Logger.log(e);
                        }
                    }
                }

                // Toggle switch
                if (chSortType > 2) {
                    chSortType = 0;
                }

                // The label names what the next press will do, not the current order.
                updateSortLabel();
                Prefs.put("chSortType", Integer.toString(chSortType));
                // Sorting moves channels under the current index, so the next startChannelPlayback
                // must retune even if the index is unchanged.
                channelChanged = true;

                if (chSortType != 0) {
                    // Group boundaries
                    List<Integer> groupArray = new ArrayList<>();
                    // groupArray collects, for every group after the first, its pos (the last
                    // channel of the previous group), then the final index; groups at pos 0, 10,
                    // 25 with 40 channels give [10, 25, 40].
                    for (int j = 1; j <= chData.optJSONArray(0).length(); j++) {
                        if (j == chData.optJSONArray(0).length()) {
                            groupArray.add(chData.length() - 1);
                        } else {
                            groupArray.add(chData.optJSONArray(0).optJSONObject(j).optInt("pos"));
                        }
                    }
                    // Reorder channel list group by group
                    ArrayList<JSONObject> channelGroup = new ArrayList<>();
                    int insertedGroups = 0;
                    int pos = 0;
                    for (int i = 1; i < chData.length(); i++) {
                        // A channel whose pos - 1 equals the next boundary starts a new group;
                        // with the boundaries above, channel 11 closes the first group.
                        if (groupCount > 1 && chData.optJSONObject(i).optInt("pos") - 1 == groupArray.get(pos)) {
                            // Inside a specific group each finished group is sorted and written
                            // back at its own start; in all-channels mode nothing is flushed and
                            // the block keeps growing.
                            if (currentGroup != 0) {
                                insertSorted(channelGroup, chData.optJSONArray(0).optJSONObject(pos).optInt("pos") + 1);
                                channelGroup.clear();
                                insertedGroups++;
                            }
                            // The first favourite ends the pass, so the favourites section is
                            // never reordered.
                            if (chData.optJSONObject(i).optInt("favPos") > 0) {
                                break; // exclude reordering of Favourites
                            }
                            pos++;
                        }
                        try {
                            channelGroup.add(chData.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // No flush happened (all-channels mode or a single group): the whole collected
                    // block is sorted as one and written from index 1.
                    if (insertedGroups == 0) {
                        insertSorted(channelGroup, 1);
                    } else if (!channelGroup.isEmpty()) {
                        insertSorted(channelGroup, chData.optJSONArray(0).optJSONObject(pos).optInt("pos") + 1);
                    }
                    // Clean up
                    channelGroup.clear();
                    sorted = true;
                    // sortSet tells the next launch that the cached list is already sorted, so
                    // ChannelLoadTask skips sorting.
                    Prefs.put("chData", chData.toString());
                    Prefs.put("sortSet", "1");
                    return;
                }
                // Restore original order
                restoreOriginalOrder();
            } else if (!Prefs.get("chSortType").isEmpty()) {
                // With no sort applied the label only reflects whether a sort type was ever saved.
                sortLabel.setText("A-Z");
            } else {
                sortLabel.setText("Sort");
            }
        }
    }

    /**
     * Sorts the collected channels by chName with String.compareTo, which is case-sensitive, so
     * uppercase names sort before lowercase; then writes them back from insertIndex with pos
     * rewritten to match, e.g. three channels at 11 get pos 11, 12, 13.
     */
    private void insertSorted(ArrayList<JSONObject> chListGroup, Integer insertIndex) {
        // sort group array by name
        if (chSortType == 1) {
            Collections.sort(chListGroup, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareChannels((JSONObject) obj1, (JSONObject) obj2);
                }

                public int compareChannels(JSONObject channel1, JSONObject channel2) {
                    int result;
                    try {
                        result = channel1.getString("chName").compareTo(channel2.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 0;
                    }
                    return result;
                }
            });
        }
        // Type 2 compares in reverse for Z to A.
        if (chSortType == 2) {
            Collections.sort(chListGroup, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareChannels((JSONObject) obj1, (JSONObject) obj2);
                }

                public int compareChannels(JSONObject channel1, JSONObject channel2) {
                    int result;
                    try {
                        result = channel2.getString("chName").compareTo(channel1.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 0;
                    }
                    return result;
                }
            });
        }
        // insert reordered group into chData
        for (int i = 0; i < chListGroup.size(); i++) {
            try {
                JSONObject reorderObj = chListGroup.get(i);
                reorderObj.put("pos", insertIndex + i);
                chData.put(insertIndex + i, reorderObj);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Collects the channels before the first favourite, sorts them by origPos and writes each back
     * at index i + 1 with pos = origPos; this restores the list only when origPos values run 1..n
     * without gaps.
     */
    private void restoreOriginalOrder() {
        // Restore original order, excluding favs
        ArrayList<JSONObject> chListGroup = new ArrayList<>();
        JSONObject reorderObj;
        for (int i = 1; i < chData.length(); i++) {
            if (chData.optJSONObject(i).optInt("favPos") <= 0) {
                try {
                    chListGroup.add(chData.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        Collections.sort(chListGroup, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                // Ascending
                return compareOrigPos((JSONObject) obj1, (JSONObject) obj2);
            }

            public int compareOrigPos(JSONObject channel1, JSONObject channel2) {
                int result;
                try {
                    result = channel1.getInt("origPos") - channel2.getInt("origPos");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = 0;
                }
                return result;
            }
        });

        for (int i = 0; i < chListGroup.size(); i++) {
            try {
                reorderObj = chListGroup.get(i);
                reorderObj.put("pos", chListGroup.get(i).optInt("origPos"));
                // insert reordered group into chData
                chData.put(i + 1, reorderObj);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        Prefs.put("chData", chData.toString());
    }

    /**
     * Maps the current sort type to the next action shown on the yellow key: 0 offers A-Z, 1
     * offers Z-A, 2 offers Unsort.
     */
    private void updateSortLabel() {
        if (chSortType == 0) {
            sortLabel.setText("A-Z");
        } else if (chSortType == 1) {
            sortLabel.setText("Z-A");
        } else if (chSortType == 2) {
            sortLabel.setText("Unsort");
        }
    }

    // Prepare EPG
    private void loadEpg() {
        // Runs on a worker thread. Boolean.valueOf makes only the text true (any case) count as
        // empty, so a missing field counts as not empty, while a failed request counts as empty.
        groupEpg = HttpHelper.toJsonObject(HttpHelper.post("http://epg.siptv.eu/common/scripts/get_epg_remote.php", urlParameters));
        if (groupEpg != null) {
            epgEmpty = Boolean.valueOf(groupEpg.optString("empty"));
        } else {
            epgEmpty = true;
        }
    }

    // Load channel data
    private void applyChannelData() {
        // Copies the fields of chData[channelIndex] into the current-channel fields with fallbacks
        // for empty values, updates the info bar number, name and icon, then resolves the stream
        // URI.
        groupTitle = chData.optJSONObject(channelIndex).optString("gr");
        if (groupTitle.isEmpty()) {
            groupTitle = "All";
        }
        channelPos = chData.optJSONObject(channelIndex).optString("pos");
        channelFavPos = chData.optJSONObject(channelIndex).optString("favPos");
        channelTitle = chData.optJSONObject(channelIndex).optString("chName");
        if (channelTitle == null || channelTitle.isEmpty()) {
            channelTitle = "No name";
        }
        channelUrl = chData.optJSONObject(channelIndex).optString("chUrl");
        if (channelUrl == null || channelUrl.isEmpty()) {
            channelUrl = "Empty_URL";
        }
        channelNumberCode = chData.optJSONObject(channelIndex).optString("chNr");
        if (channelNumberCode == null || channelNumberCode.isEmpty()) {
            channelNumberCode = "ext";
        }
        parentalCode = chData.optJSONObject(channelIndex).optString("par");
        agent = chData.optJSONObject(channelIndex).optString("agent");
        logoUrl = chData.optJSONObject(channelIndex).optString("logo");
        groupChannels = chData.optJSONArray(0);

        // Favourites show their favPos number with the favourite layout; other channels show their
        // list position.
        if (!channelFavPos.isEmpty()) {
            channelNumber.setText(channelFavPos);
            channelFavLayout.setVisibility(View.VISIBLE);
        } else {
            channelNumber.setText(channelPos);
            channelFavLayout.setVisibility(View.GONE);
        }
        channelName.setText(channelTitle);

        // Icon priority: high-resolution server icon, standard server icon, the channel's own logo
        // URL, then the built-in drawable; ext never matches the server lists.
        if (iconListHi.contains("\"" + channelNumberCode + "\"") && !channelNumberCode.equals("ext")) {
            Picasso.with(this).load("http://img.siptv.eu/icons_hi/" + channelNumberCode + ".png").fit().into(channelIcon);
        } else if (iconList.contains("\"" + channelNumberCode + "\"") && !channelNumberCode.equals("ext")) {
            Picasso.with(this).load("http://img.siptv.eu/icons/" + channelNumberCode + ".png").fit().into(channelIcon);
        } else if (logoUrl != null && !logoUrl.isEmpty()) {
            Picasso.with(this).load(logoUrl).fit().into(channelIcon);
        } else {
            Picasso.with(this).load(R.drawable.ext).fit().into(channelIcon);
        }

        // Show debug info
        debugView.setText(groupTitle + " - " + channelUrl);

        // Must run after channelUrl and channelNumberCode are set, because resolution depends on
        // both.
        resolveStreamUrl();
    }

    private void resolveStreamUrl() {
        // YouTube links, except entries coded avi, are resolved through MediaUtils; an optional
        // res parameter is passed along, e.g. ...&res=720&x=1 gives 720.
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNumberCode.equals("avi")) {
            String param = channelUrl.contains("res=") ? channelUrl.split("res=")[1].split("&")[0] : "";
            streamUri = Uri.parse(MediaUtils.resolveYoutubeUrl(channelUrl, param));
        } else if (channelUrl.contains("youtube.siptv.eu/li")) {
            // Links carrying a urlid parameter are rebuilt as a YouTube watch link from that id
            // and resolved the same way.
            String url = channelUrl.split("urlid=")[1].split("&")[0];
            String param = channelUrl.contains("res=") ? channelUrl.split("res=")[1].split("&")[0] : "";
            String youtubeUrl = "https://youtube.com?v=" + url;
            streamUri = Uri.parse(MediaUtils.resolveYoutubeUrl(youtubeUrl, param));
            // Inject debug info
            debugView.setText(groupTitle + " - " + youtubeUrl);
        } else {
            streamUri = Uri.parse(channelUrl);
        }
    }

    // Change channel by step
    private void stepChannel(int channelStep) {
        // Moves channelIndex by the step and wraps it within the current group's range, then
        // starts playback.
        channelInfoPanel.setVisibility(View.GONE);
        mainHandler.removeCallbacks(infoBarTimeoutTask);
        previousChannel = channelIndex;
        channelIndex += channelStep;
        computeGroupRange();
        // With groupStart 10 and groupEnd 25, stepping up from 25 gives 26, which wraps to 11;
        // stepping down from 11 gives 10, which wraps to 25.
        if (channelIndex > groupEnd) {
            channelIndex = groupStart + 1;
        }
        if (channelIndex <= groupStart) {
            channelIndex = groupEnd;
        }
        startChannelPlayback();
    }

    // Reload previous channel
    private void goBackChannel() {
        channelInfoPanel.setVisibility(View.GONE);
        mainHandler.removeCallbacks(infoBarTimeoutTask);
        // History element 1 is the channel watched before the current one; with a shorter history
        // the current channel is simply restarted.
        if (channelHistory.size() > 1) {
            previousChannel = channelIndex;
            channelIndex = channelHistory.get(1); // get previous channel
        }
        startChannelPlayback();
    }

    // Prepare channel playback
    private void startChannelPlayback() {
        // Single entry point for playing channelIndex: resets per-channel retry state, asks for
        // the PIN on a locked channel, otherwise updates group and history, shows the info bar and
        // retunes when needed.
        externalPlayer = false;
        retryCount = -1;
        repeatHandler.removeCallbacks(retryTask);
        hideExitHint();
        toast.cancel();
        String parentRaw = chData.optJSONObject(channelIndex).optString("par");
        // A non-empty par marks a locked channel; the parentCode preference, set by a correct PIN
        // and cleared in onDestroy, unlocks all channels.
        if (!parentRaw.isEmpty() && Prefs.get("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                promptParentPin(parentRaw, channelIndex);
            } else {
                showToast("Channel locked!");
                channelIndex = 1;
                currentGroup = 0; // Select All channels group
            }
        } else {
            updateCurrentGroup();
            pushChannelHistory();
            showInfoBar();
            // Re-selecting the playing channel just shows the info bar for four seconds instead of
            // restarting the stream.
            if (channelIndex == previousChannel && !channelChanged) {
                mainHandler.postDelayed(infoBarTimeoutTask, 4000L);
            } else {
                tuneChannel();
            }
            channelChanged = false;
        }
    }

    /**
     * Sets the index and goes through the usual checks; used by menu, history and PIN callbacks.
     */
    private void tuneToIndex(int index) {
        this.channelIndex = index;
        startChannelPlayback();
    }

    // Switch channel
    private void tuneChannel() {
        // The index is saved first so a relaunch resumes here. The old player is released so
        // preparePlayer builds a fresh one with fresh track state.
        Prefs.put("currentChannel", Integer.toString(channelIndex));
        applyChannelData();
        if (player != null) {
            releasePlayer();
        }
        preparePlayer();
        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateView.setText(getResources().getText(R.string.connecting));
    }

    // Background updater
    private void refreshInfoBar() {
        // ext channels have no EPG, so the bar is cleared. Otherwise the previous request is
        // cancelled; a cancelled AsyncTask skips onPostExecute, so only the newest response
        // updates the bar.
        channelInfoScroll.scrollTo(0, 0);
        if (channelNumberCode.equals("ext")) {
            clearInfoBar();
        } else {
            if (infoBarTask != null) {
                infoBarTask.cancel(true);
            }
            infoBarTask = new SingleEpgTask("infobar").execute();
        }
    }

    // Update info bar
    private void updateInfoBar() {

        // Fills the info bar from currentEpg, or clears it when there is no response or no current
        // title.
        if (currentEpg == null) {
            clearInfoBar();
        } else {

            // EPG timestamps are Unix seconds, so the clock is converted to seconds too.
            long currentTime = System.currentTimeMillis() / 1000L;
            String nowTitle = currentEpg.optString("epg1");
            String nextTitle = currentEpg.optString("epg2");
            String desc = currentEpg.optString("description").replaceAll("<br />", "\n");

            if (nowTitle.isEmpty()) {
                // Kill EPG info
                clearInfoBar();
            } else {
                // EPG timestamps
                int nowStamp = currentEpg.optInt("start1");
                // start1 starts the current programme, start2 both ends it and starts the next,
                // stop2 ends the next.
                int nextStamp = currentEpg.optInt("start2");
                int nowEndTime = currentEpg.optInt("start2");
                int nextEndTime = currentEpg.optInt("stop2");

                // Get time differences
                int fullLength = (nowEndTime - nowStamp) / 60;
                int timeLeftNow = (int) Math.ceil((nowEndTime - currentTime) / 60f);
                int timeLeftNext = (int) Math.ceil((nextEndTime - nextStamp) / 60f);

                // Progress Bar
                if (timeLeftNow > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    float fullDifference = fullLength - timeLeftNow;
                    int proportion = Math.round(fullDifference / fullLength * 100);
                    progressBar.setProgress(proportion);
                }

                // timeLeftNext is actually the length of the next programme in minutes, clamped to
                // 0 for inconsistent data.
                if (timeLeftNext < 0) {
                    timeLeftNext = 0; // Prevent negative number
                }

                // Format times
                Date nowStartHour = new Date((long) nowStamp * 1000);
                String nsH = new SimpleDateFormat("HH:mm").format(nowStartHour);
                Date nowEndHour = new Date((long) nowEndTime * 1000);
                String neH = new SimpleDateFormat("HH:mm").format(nowEndHour);

                Date nextStartHour = new Date((long) nextStamp * 1000);
                String nxsH = new SimpleDateFormat("HH:mm").format(nextStartHour);
                Date nextEndHour = new Date((long) nextEndTime * 1000);
                String nxeH = new SimpleDateFormat("HH:mm").format(nextEndHour);

                // Show info
                channelTimeNow.setText(nsH + " - " + neH);
                channelTimeNext.setText(nxsH + " - " + nxeH);
                channelEpgNow.setText(nowTitle);
                channelEpgNext.setText(nextTitle);
                channelInfoTitle.setText(nowTitle);
                if (!desc.isEmpty()) {
                    channelInfoDesc.setText(desc);
                    channelInfoDesc.setVisibility(View.VISIBLE);
                } else {
                    channelInfoDesc.setText("");
                    channelInfoDesc.setVisibility(View.GONE);
                }
                channelLeftNow.setText("+" + Integer.toString(timeLeftNow));
                channelLeftNext.setText("+" + Integer.toString(timeLeftNext));
            }
        }
    }

    /**
     * Blanks every EPG field of the info bar and hides the detail panel and progress bar.
     */
    private void clearInfoBar() {
        channelEpgNow.setText("");
        channelEpgNext.setText("");
        channelInfoTitle.setText("");
        channelInfoDesc.setText("");
        channelInfoDesc.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        channelTimeNow.setText("");
        channelTimeNext.setText("");
        channelLeftNow.setText("");
        channelLeftNext.setText("");
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    // Load tools panel
    private void showToolsPanel() {
        // Subtitle tracks are loaded first so the audio tools button shows the right icon before
        // the panel appears.
        loadSubtitleTracks();
        toolsFrame.setVisibility(View.VISIBLE);
        toolsFrame.requestFocus();

        toolsFrame.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                // Actions fire on release; the same keys are consumed on key-down so focus does
                // not move away from the panel.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            hideToolsPanel();
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            toast.cancel();
                            externalPlayer = true;
                            launchExternalPlayer(channelPos);
                            hideToolsPanel();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            showAudioMenu();
                            hideToolsPanel();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            toggleClock();
                            hideToolsPanel();
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // Settings open only after a short OK press; the release of the long
                            // press that opened this panel arrives with keyActive false.
                            if (keyActive) {
                                openSettings();
                                hideToolsPanel();
                            }
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // UP changes the aspect on key-down; aspectHideTask later closes this
                            // panel too.
                            applyAspectMode("manual");
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            event.startTracking(); // Needed to track long press
                            keyActive = (event.getRepeatCount() == 0);
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                }
                return pressHandled;
            }
        });
    }

    // Cancel tools panel
    private void hideToolsPanel() {
        toolsFrame.setVisibility(View.GONE);
    }

    // Set navigation buttons behavior
    private void loadButtonMode() {
        // Without a saved value the default scroll mode stays.
        if (!Prefs.get("lrButtonsInMenu").isEmpty()) {
            lrButtonsMode = Prefs.get("lrButtonsInMenu");
        }
    }

    // Background EPG update, then show channel menu
    private void reloadEpg() {
        // A group change since the menu was last shown makes the adapter rebind; the task ends by
        // opening the channel menu.
        if (currentGroup != previousGroup) {
            groupDirty = true;
        }
        if (epgTask != null) {
            epgTask.cancel(true);
        }
        epgTask = new EpgRefreshTask().execute();
    }

    // Show channel menu
    private void showChannelList() {
        // Opens the channel menu on the current group with the playing channel selected and
        // centred, installing key, click, selection and focus listeners on the list.
        if (chData == null) {
            startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        } else {

            // Clears marquee tracking and stops the info bar timers and EPG refresh, since the
            // menu replaces the info bar.
            lastMenuEpgView = null;
            toast.cancel();
            mainHandler.removeCallbacks(infoBarTimeoutTask);
            repeatHandler.removeCallbacks(epgRefreshTask);
            infoBar.setVisibility(View.GONE);
            channelInfoPanel.setVisibility(View.GONE);
            volumePanel.setVisibility(View.GONE);

            hideExitHint();
            // Saved so BACK can restore the playing channel and startChannelPlayback can tell
            // whether a different channel was picked.
            previousChannel = channelIndex; // needed for info bar display

            // Create channel list adapter
            if (channelAdapter == null) {
                channelAdapter = new ChannelAdapter(FullscreenActivity.this, chData, groupChannels, iconListSmall, iconListSmallHi, groupEpg, currentGroup, archiveData, favList, imageLoader);
            }
            if (channelList.getAdapter() == null) {
                channelList.setAdapter(channelAdapter);
            }
            if (epgUpdated || groupDirty) {
                if (epgUpdated) {
                    channelAdapter.setEpgData(groupEpg);
                }

                if (groupDirty) {
                    channelAdapter.refreshChannels(chData, groupChannels, currentGroup, favList);
                    groupDirty = false;
                }
                channelAdapter.notifyDataSetChanged(); // force view update
            }

            // Handle groups
            if (currentGroup != 0) {
                String currentGroupName = groupChannels.optJSONObject(currentGroup - 1).optString("name");
                groupIsFavourite = groupChannels.optJSONObject(currentGroup - 1).optBoolean("new");
                groupName.setText(currentGroupName);
                if (groupIsFavourite) {
                    groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                    redDotLabel.setText("Remove");
                } else {
                    groupIcon.setBackgroundResource(R.drawable.groups);
                    redDotLabel.setText("Favourite");
                }
            } else {
                groupIcon.setBackgroundResource(R.drawable.groups);
                groupName.setText("All channels");
            }

            // Display channel list
            arcNamePanel.setVisibility(View.GONE);
            groupNamePanel.setVisibility(View.VISIBLE);
            archiveList.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
            channelMenu.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);

            // Sync selected position with current channel
            int selected;
            // Row = channel index minus 1, minus the group's pos inside a group; channel 14 in a
            // group at pos 10 is row 3.
            if (currentGroup == 0) {
                selected = channelIndex - 1;
            } else {
                int groupOffset = Integer.parseInt(groupChannels.optJSONObject(currentGroup - 1).optString("pos")); // Offset for group positions
                selected = channelIndex - 1 - groupOffset;
            }

            // The right padding and scrollbar only appear when the rows exceed one page.
            if (channelList.getCount() <= rowsPerPage) {
                channelList.setPadding(0, 0, 0, 0);
                channelList.setScrollBarSize(0);
            } else {
                channelList.setPadding(0, 0, 12, 0);
                channelList.setScrollBarSize(8);
            }

            // height / 15 * 7 puts the selected row eighth from the top, the middle of a 15-row
            // page.
            channelList.setSelectionFromTop(selected, channelList.getHeight() / rowsPerPage * (rowsPerPage / 2));
            channelList.requestFocus();

            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean pressHandled = true;

                    switch (keyCode) {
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
                            // UP on the first row jumps to the last and DOWN on the last jumps to
                            // the first; other navigation keys fall through to the ListView.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isAtTop(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                                scrollToBottom(channelList);
                                break;
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isAtBottom(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                                scrollToTop(channelList);
                                break;
                            }
                            pressHandled = false;
                            break;

                        default:
                            // Release actions; key-down of the same keys only tracks long presses
                            // further below.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                    case KeyEvent.KEYCODE_H:
                                    case KeyEvent.KEYCODE_DEL:
                                        // BACK restores the playing channel's index and fields and
                                        // hides the menu without retuning.
                                        channelIndex = previousChannel;
                                        updateCurrentGroup();
                                        prepareChannelSwitchSelect();
                                        break;
                                    case KeyEvent.KEYCODE_E:
                                    case KeyEvent.KEYCODE_G:
                                    case KeyEvent.KEYCODE_MENU:
                                    case KeyEvent.KEYCODE_BUTTON_R1:
                                    case KeyEvent.KEYCODE_PROG_GREEN:
                                        // A short green press opens the programme list for the
                                        // highlighted row, a long one its EPG panel.
                                        if (keyActive) {
                                            prepareArchiveChannel();
                                            startProgramLoad();
                                            break;
                                        }
                                        showEpgForChannel();
                                        break;
                                    case KeyEvent.KEYCODE_I:
                                    case KeyEvent.KEYCODE_BUTTON_L1:
                                    case KeyEvent.KEYCODE_INFO:
                                        showEpgForChannel();
                                        break;
                                    case KeyEvent.KEYCODE_L:
                                    case KeyEvent.KEYCODE_BUTTON_X:
                                    case KeyEvent.KEYCODE_PROG_BLUE:
                                        showGroupList();
                                        break;
                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_SPACE:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                        // A short press opens the group list; a long press sends
                                        // the highlighted channel to an external player.
                                        if (keyActive) {
                                            showGroupList();
                                            break;
                                        }
                                        // Open external player
                                        loadSelectedChannelUrl();
                                        externalPlayer = true;
                                        bitrateView.setText("External player");
                                        launchExternalPlayer(channelPos);
                                        break;
                                    case KeyEvent.KEYCODE_X:
                                        goHome();
                                        break;
                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                        // A short gamepad A tunes the highlighted row (avi entries
                                        // go to an external player, locked ones to the PIN
                                        // prompt); a long press opens its EPG with longPressFlag
                                        // set.
                                        if (keyActive) {
                                            loadSelectedChannel();
                                            if (selectedChNr.equals("avi")) {
                                                launchExternalPlayer(selectedPos);
                                                break;
                                            }
                                            if (!selectedPar.isEmpty() && Prefs.get("parentCode").isEmpty()) {
                                                if (wrongPinCount < 3) {
                                                    promptParentPin(selectedPar, Integer.parseInt(selectedPos));
                                                }
                                                break;
                                            }
                                            prepareChannelSwitchSelect();
                                            tuneToIndex(Integer.parseInt(selectedPos));
                                            break;
                                        }
                                        longPressFlag = true;
                                        showEpgForChannel();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // In groups mode LEFT moves to the previous group; from group
                                    // 1 it wraps through selectGroup to the last group, so all
                                    // channels is reached only from the tools or group list.
                                    if (lrButtonsMode.equals("groups")) {
                                        if (currentGroup == 1) {
                                            currentGroup = 0;
                                        }
                                        selectGroup(channelList, channelAdapter, currentGroup - 1);
                                        break;
                                    }
                                    scrollListByRows(channelList, rowsPerPage * -1);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    if (lrButtonsMode.equals("groups")) {
                                        selectGroup(channelList, channelAdapter, currentGroup + 1);
                                        break;
                                    }
                                    scrollListByRows(channelList, rowsPerPage);
                                    break;
                                case KeyEvent.KEYCODE_E:
                                case KeyEvent.KEYCODE_G:
                                case KeyEvent.KEYCODE_U:
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_MENU:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                case KeyEvent.KEYCODE_PROG_GREEN:
                                    // These keys only record press state on key-down; their
                                    // actions run on release above.
                                    event.startTracking(); // Needed to track long press
                                    keyActive = (event.getRepeatCount() == 0);
                                    break;
                                case KeyEvent.KEYCODE_F:
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                    break;
                                case KeyEvent.KEYCODE_P:
                                case KeyEvent.KEYCODE_BUTTON_L2:
                                case KeyEvent.KEYCODE_BUTTON_START:
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    loadSelectedChannelUrl();
                                    externalPlayer = true;
                                    bitrateView.setText("External player");
                                    launchExternalPlayer(channelPos);
                                    break;
                                case KeyEvent.KEYCODE_R:
                                case KeyEvent.KEYCODE_SEARCH:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                case KeyEvent.KEYCODE_PROG_RED:
                                    // Outside the Favourites group red adds the row and moves the
                                    // selection down one row; inside it red removes the row.
                                    if (!groupIsFavourite) {
                                        addToFavourites();
                                        markFavouriteRow(channelList);
                                        scrollListSmooth(channelList, 1);
                                        break;
                                    }
                                    removeFromFavourites();
                                    break;
                                case KeyEvent.KEYCODE_W:
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    channelList.setSelection(0);
                                    break;
                                case KeyEvent.KEYCODE_Y:
                                case KeyEvent.KEYCODE_BUTTON_Y:
                                case KeyEvent.KEYCODE_PROG_YELLOW:
                                    // Each yellow press advances the sort type; the adapter is
                                    // rebound to the reordered chData.
                                    chSortType++;
                                    sortChannels();
                                    channelAdapter.refreshChannels(chData, groupChannels, currentGroup, favList); // Connect data to new sort
                                    channelAdapter.notifyDataSetChanged();
                                    break;
                                // These keys do the opposite of LEFT and RIGHT: they change group
                                // in scroll mode and page in groups mode.
                                case KeyEvent.KEYCODE_MINUS:
                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                case KeyEvent.KEYCODE_CHANNEL_UP:
                                    if (lrButtonsMode.equals("groups")) {
                                        scrollListByRows(channelList, rowsPerPage * -1);
                                        break;
                                    }
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                    break;
                                case KeyEvent.KEYCODE_EQUALS:
                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                case KeyEvent.KEYCODE_BUTTON_R2:
                                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                    if (lrButtonsMode.equals("groups")) {
                                        scrollListByRows(channelList, rowsPerPage);
                                        break;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    return pressHandled;
                }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item's toString is its JSON text, parsed again for each field.
                    String currentItem = parent.getAdapter().getItem(position).toString();
                    String chNr = HttpHelper.toJsonObject(currentItem).optString("chNr");
                    String chName = HttpHelper.toJsonObject(currentItem).optString("chName");
                    String chUrl = HttpHelper.toJsonObject(currentItem).optString("chUrl");
                    String chPos = HttpHelper.toJsonObject(currentItem).optString("pos");
                    String chPar = HttpHelper.toJsonObject(currentItem).optString("par");
                    if (chNr.equals("avi")) {
                        launchExternalPlayer(chPos);
                    } else if (!chPar.isEmpty() && Prefs.get("parentCode").isEmpty()) {
                        if (wrongPinCount < 3) {
                            promptParentPin(chPar, Integer.parseInt(chPos));
                        } else {
                            showToast("Channel locked!");
                        }
                    } else {
                        prepareChannelSwitchSelect();
                        tuneToIndex(Integer.parseInt(chPos));
                    }
                }
            });

            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A long click opens the tools list; longPressFlag keeps a following EPG panel
                    // from treating the held key as a second long press.
                    longPressFlag = true;
                    showChannelMenuTools();
                    return true;
                }
            });

            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    // The previously selected row goes back to an ellipsis before the new row may
                    // start a marquee.
                    if (lastMenuEpgView != null) {
                        lastMenuEpgView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (view != null) {
                        menuEpgView = view.findViewById(R.id.eachMenuEPG);
                        mainHandler.removeCallbacks(menuMarqueeTask);
                        if (menuEpgView != null && menuEpgView.getLayout() != null && menuEpgView.getLayout().getEllipsisCount(1) > 0) {
                            mainHandler.postDelayed(menuMarqueeTask, 600L);
                        }
                        lastMenuEpgView = menuEpgView;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Logger.log("onNothingSelected");
                }
            });

            channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus stops the marquee so an ellipsis shows again.
                    if (!hasFocus && menuEpgView != null) {
                        menuEpgView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            });

            channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem == 0 && isAtTop(channelList)) {
                    }
                }
            });

        }
    }

    /**
     * Ends are judged by the selected row, not by the scroll offset.
     */
    private boolean isAtTop(ListView list) {
        return (list.getSelectedItemPosition() == 0);
    }

    private boolean isAtBottom(ListView list) {
        return (list.getSelectedItemPosition() == list.getCount() - 1);
    }

    private void scrollToTop(ListView list) {
        list.setSelection(0);
    }

    private void scrollToBottom(ListView list) {
        list.setSelection(list.getCount() - 1);
    }

    /**
     * Opens the channel tools list on the row chosen last time; the choice is persisted under
     * menuToolsItem.
     */
    private void showChannelMenuTools() {
        toolsPanel.setVisibility(View.VISIBLE);
        toolsAdapter = new ToolsMenuAdapter(groupIsFavourite);
        toolsList.setAdapter(toolsAdapter);
        Integer lastSelection = 0;
        if (!Prefs.get("menuToolsItem").isEmpty()) {
            lastSelection = Integer.parseInt(Prefs.get("menuToolsItem"));
        }
        toolsList.setSelection(lastSelection);
        toolsList.requestFocus();
        toolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Action based on clicked position
                Prefs.put("menuToolsItem", String.valueOf(position));
                hideMenuTools();
                // Positions 0 to 6 mean EPG, favourite toggle, programme list, sort, all channels,
                // group list and external player.
                switch (position) {
                    case 0:
                        // Show EPG
                        showEpgForChannel();
                        break;
                    case 1:
                        // Toggle Favourites
                        if (!groupIsFavourite) {
                            addToFavourites();
                            markFavouriteRow(channelList);
                            scrollListSmooth(channelList, 1);
                            break;
                        }
                        removeFromFavourites();
                        break;
                    case 2:
                        // Show program list
                        prepareArchiveChannel();
                        startProgramLoad();
                        break;
                    case 3:
                        // Sort type
                        chSortType++;
                        sortChannels();
                        channelAdapter.refreshChannels(chData, groupChannels, currentGroup, favList); // Connect data to new sort
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        // All channels
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        // Group list
                        showGroupList();
                        break;
                    case 6:
                        // External
                        loadSelectedChannelUrl();
                        externalPlayer = true;
                        bitrateView.setText("External player");
                        launchExternalPlayer(channelPos);
                        break;
                    default:
                        break;
                }
            }
        });
        toolsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                // LEFT and RIGHT jump to the first or last tool on release; key-down passes
                // through so the list still navigates.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            hideMenuTools();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            scrollListBy(toolsList, toolsList.getCount() * -1);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            scrollListBy(toolsList, toolsList.getCount());
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    pressHandled = false;
                }
                return pressHandled;
            }
        });
    }

    // Hide menu tools
    private void hideMenuTools() {
        // Focus returns to the channel menu container.
        toolsPanel.setVisibility(View.GONE);
        channelMenu.requestFocus();
    }

    /**
     * Only clamps at the ends and leaves the selection alone otherwise; callers pass plus or minus
     * getCount(), so it always jumps, e.g. 7 items with row 3 and -7 gives -4, hence row 0.
     */
    private void scrollListBy(ListView list, int rows) {
        if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) <= 0) {
            list.setSelection(0);
        }
    }

    // Add channel to favourites
    private void addToFavourites() {
        // Gson serializes the JSONObject reflectively, so its entries sit under nameValuePairs and
        // are parsed again into a plain object.
        JSONObject channelToBeFaved = HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(channelList.getSelectedItem())).optString("nameValuePairs"));
        selectedPos = channelToBeFaved.optString("pos");
        selectedChNr = channelToBeFaved.optString("chNr");
        selectedName = channelToBeFaved.optString("chName");
        selectedUrl = channelToBeFaved.optString("chUrl");
        selectedUdp = channelToBeFaved.optString("chUdp");
        selectedPar = channelToBeFaved.optString("par");

        JSONObject channelFav = new JSONObject();
        // Without a group table a Channels group at pos 0 and a Favourites group at the current
        // last index are created, so favourites form their own group after all channels.
        if (chData.optJSONArray(0) == null) {
            JSONArray newGroups = new JSONArray();
            JSONObject channelsGroup = new JSONObject();
            try {
                channelsGroup.put("name", "Channels");
                channelsGroup.put("pos", 0);
                channelFav.put("name", "Favourites");
                channelFav.put("pos", chData.length() - 1);
                channelFav.put("new", true);
                newGroups.put(0, channelsGroup);
                newGroups.put(1, channelFav);
                chData.put(0, newGroups);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        // When the last group is not Favourites one is appended with pos = last index; with 200
        // channels the group gets pos 200 and its first favourite lands at 201.
        if (!chData.optJSONArray(0).optJSONObject(chData.optJSONArray(0).length() - 1).optString("name").contains("Favourites")) {
            JSONArray updatedGroup = chData.optJSONArray(0);
            try {
                channelFav.put("name", "Favourites");
                channelFav.put("pos", chData.length() - 1);
                channelFav.put("new", true);
                updatedGroup.put(updatedGroup.length(), channelFav);
                chData.put(0, updatedGroup);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        // Check if channel is already favourite
        Boolean chFound = false;
        // A channel already in favourites with the same URL and code is not added twice.
        for (int i = 0; i < favList.length(); i++) {
            if (favList.optJSONObject(i).optString("chUrl").equals(selectedUrl) && favList.optJSONObject(i).optString("chNr").equals(selectedChNr)) {
                chFound = true;
                break;
            } else {
                chFound = false;
            }
        }
        // Add favourite
        if (!chFound) {
            // The favourite is a new chData entry at the end, so pos equals its new index, and
            // favPos counts from 1 within the favourites.
            JSONObject channelData = new JSONObject();
            try {
                channelData.put("gr", "Favourites");
                channelData.put("pos", chData.length());
                channelData.put("favPos", favList.length() + 1);
                channelData.put("chNr", selectedChNr);
                channelData.put("chName", selectedName);
                channelData.put("chUrl", selectedUrl);
                channelData.put("par", selectedPar);
                channelData.put("chUdp", selectedUdp);
                chData.put(chData.length(), channelData);
                favList.put(chData.optJSONObject(chData.length() - 1));
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        // Index bounds and group count change with the new entry and are recomputed before saving.
        refreshChannelCounts();
        Prefs.put("favList", favList.toString());
    }

    // Remove favourite
    private void removeFromFavourites() {
        // Reads pos of the highlighted favourite, removes the matching favList entry and the
        // chData entry, then renumbers the favourites after it.
        Integer position = Integer.parseInt(HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(channelList.getSelectedItem())).optString("nameValuePairs")).optString("pos"));
        for (int i = 0; i < favList.length(); i++) {
            if (favList.optJSONObject(i).optString("pos").equals(position.toString())) {
                favList.remove(i);
                break;
            }
        }
        Prefs.put("favList", favList.toString());
        // JSONArray.remove shifts later elements down by one, so their pos and favPos are reduced
        // by one.
        chData.remove(position);
        // Removing pos 202 from favourites at 201..203 moves the old 203 to pos 202 with favPos 2.
        if (favList.length() > 0) {
            for (int i = position; i < chData.length(); i++) {
                JSONObject updatedCh = chData.optJSONObject(i);
                try {
                    updatedCh.put("pos", i);
                    updatedCh.put("favPos", updatedCh.optInt("favPos") - 1);
                    chData.put(i, updatedCh);
                } catch (JSONException e) {
                    Logger.log(e);
                }
            }
            refreshChannelCounts();
            channelAdapter.refreshChannels(chData, groupChannels, currentGroup, favList);
            channelAdapter.notifyDataSetChanged();
        } else {
            // The last favourite is gone, so the Favourites group is dropped and the view returns
            // to group 1.
            chData.optJSONArray(0).remove(chData.optJSONArray(0).length() - 1);
            refreshChannelCounts();
            selectGroup(channelList, channelAdapter, 1);
        }
        // Remove channel from history if exists
        for (int j = 0; j < channelHistory.size(); j++) {
            if (channelHistory.get(j).equals(position) || channelHistory.get(j) > lastChannelIndex) {
                channelHistory.remove(j);
                j--;
            }
        }
    }

    /**
     * Resyncs lastChannelIndex, the group table alias and groupCount after chData changes.
     */
    private void refreshChannelCounts() {
        if (chData != null) {
            lastChannelIndex = chData.length() - 1;
            groupChannels = chData.optJSONArray(0);
            groupCount = groupChannels.length();
        }
    }

    // Mark as favourite
    private void markFavouriteRow(ListView list) {
        // Swaps the number cell for the favourite star on the selected row at once, sized to the
        // number cell, before any adapter refresh.
        View parentView = list.getSelectedView();
        if (parentView != null) {
            TextView numCode = parentView.findViewById(R.id.eachMenuNo);
            View favIcon = parentView.findViewById(R.id.eachMenuFav);
            LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams(numCode.getWidth(), numCode.getHeight());
            favIcon.setLayoutParams(favParams);
            numCode.setVisibility(View.GONE);
            favIcon.setVisibility(View.VISIBLE);
        }
    }

    // Get selected channel data
    private void loadSelectedChannel() {
        // Also overwrites channelNumberCode, so SingleEpgTask started by showEpgForChannel asks
        // for the highlighted channel.
        JSONObject currentChannel = HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(channelList.getSelectedItem())).optString("nameValuePairs"));
        selectedChNr = currentChannel.optString("chNr");
        channelNumberCode = selectedChNr;
        selectedUrl = currentChannel.optString("chUrl");
        selectedName = currentChannel.optString("chName");
        selectedPos = currentChannel.optString("pos");
        selectedPar = currentChannel.optString("par");
        selectedLogo = currentChannel.optString("logo");
    }

    // Get selected channel for the program list
    private void prepareArchiveChannel() {
        // Sets fromMenu so showArchiveList keeps these values and hideArchiveList returns to the
        // channel menu.
        fromMenu = true;
        JSONObject currentChannel = HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(channelList.getSelectedItem())).optString("nameValuePairs"));
        channelNumberCode = currentChannel.optString("chNr");
        channelTitle = currentChannel.optString("chName");
        archiveChNr = channelNumberCode;
        archiveChUrl = currentChannel.optString("chUrl");
        archiveChPos = currentChannel.optString("pos");
        archiveLogo = currentChannel.optString("logo");
    }

    /**
     * Start time of the highlighted programme as Unix seconds in text, reparsed through the same
     * Gson path.
     */
    private String getArchiveStart() {
        return HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(archiveList.getSelectedItem())).optString("nameValuePairs")).optString("start");
    }

    /**
     * channelPos is then read by launchExternalPlayer as the chData index to launch.
     */
    private void loadSelectedChannelUrl() {
        JSONObject currentChannel = HttpHelper.toJsonObject(HttpHelper.toJsonObject(new Gson().toJson(channelList.getSelectedItem())).optString("nameValuePairs"));
        channelUrl = currentChannel.optString("chUrl");
        channelTitle = currentChannel.optString("chName");
        channelPos = currentChannel.optString("pos");
    }

    // Prepare channel change
    private void prepareChannelSwitchSelect() {
        // The index may exceed the list after favourites were removed, so it falls back to 1
        // before the fields are read.
        if (channelIndex > lastChannelIndex) {
            channelIndex = 1;
        }
        channelMenu.setVisibility(View.GONE);
        channelNumberCode = chData.optJSONObject(channelIndex).optString("chNr");
        channelUrl = chData.optJSONObject(channelIndex).optString("chUrl");
        channelTitle = chData.optJSONObject(channelIndex).optString("chName");
        channelPos = chData.optJSONObject(channelIndex).optString("pos");
    }

    // Smooth row scroller
    private void scrollListSmooth(ListView list, int rowsStep) {
        // Moves the selection by rowsStep and keeps it on screen: a row already past the 13th
        // visible row is pinned second from the bottom; otherwise it lands one row lower, e.g.
        // selected 20 with 15 first visible is offset 5, so row 21 is drawn at 6 row heights from
        // the top.
        if ((list.getSelectedItemPosition() + rowsStep) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rowsStep) < 0) {
            list.setSelection(0);
        } else if ((list.getSelectedItemPosition() - list.getFirstVisiblePosition()) > (rowsPerPage - 2)) {
            list.setSelectionFromTop(list.getSelectedItemPosition() + rowsStep, list.getHeight() - list.getHeight() / rowsPerPage);
        } else {
            list.setSelectionFromTop(list.getSelectedItemPosition() + rowsStep, list.getHeight() / rowsPerPage * (list.getSelectedItemPosition() - list.getFirstVisiblePosition() + 1));
        }
    }

    // Scroll list by X rows
    private void scrollListByRows(ListView list, int rows) {
        // Pages by rows, clamped to the ends, and centres the new selection.
        if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) < 0) {
            list.setSelection(0);
        } else {
            list.setSelectionFromTop(list.getSelectedItemPosition() + rows, list.getHeight() / rowsPerPage * (rowsPerPage / 2));
        }
    }

    // Load full EPG View
    private void showEpgForChannel() {
        // Loads the highlighted row and fetches its EPG for the menu panel; ext channels just
        // clear the panel.
        Logger.log("chListGetSingleEPG");
        loadSelectedChannel();
        if (channelNumberCode.equals("ext")) {
            clearEpgViews();
        } else {
            epgScroll.scrollTo(0, 0);
            if (infoBarTask != null) {
                infoBarTask.cancel(true);
            }
            infoBarTask = new SingleEpgTask("menu").execute();
        }
    }

    /**
     * Fills the menu EPG panel from currentEpg with the same timing math as updateInfoBar, then
     * shows the panel.
     */
    private void showChannelEpg() {
        long currentTime = System.currentTimeMillis() / 1000L;
        if (currentEpg == null) {
            clearEpgViews();
        } else {
            // Lookup uses selectedChNr and the URL uses channelNumberCode; loadSelectedChannel set
            // both to the same code.
            if (iconListSmallHi.contains("\"" + selectedChNr + "\"") && !selectedChNr.equals("ext")) {
                epgIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load("http://img.siptv.eu/icons_hi/small_hi/" + channelNumberCode + ".png").fit().into(epgIcon);
            } else if (iconListSmall.contains("\"" + selectedChNr + "\"") && !selectedChNr.equals("ext")) {
                epgIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load("http://img.siptv.eu/icons/small/" + channelNumberCode + ".png").fit().into(epgIcon);
            } else if (selectedLogo != null && !selectedLogo.isEmpty()) {
                epgIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load(selectedLogo).fit().into(epgIcon);
            } else {
                epgIcon.setVisibility(View.GONE);
            }

            String nowTitle = currentEpg.optString("epg1");
            String nextTitle = currentEpg.optString("epg2");
            String desc = currentEpg.optString("description").replaceAll("<br />", "\n");

            if (nowTitle.isEmpty()) {
                // Kill EPG info
                Logger.log("chListClearEPG");
                clearEpgViews();
            } else {
                // EPG timestamps
                int nowStamp = currentEpg.optInt("start1");
                int nextStamp = currentEpg.optInt("start2");
                int nowEndTime = currentEpg.optInt("start2");
                int nextEndTime = currentEpg.optInt("stop2");

                // Get time differences
                int fullLength = (nowEndTime - nowStamp) / 60;
                int timeLeftNow = (int) Math.ceil((nowEndTime - currentTime) / 60f);
                int timeLeftNext = (int) Math.ceil((nextEndTime - nextStamp) / 60f);

                // Timebar
                if (timeLeftNow > 0) {
                    epgProgress.setVisibility(View.VISIBLE);
                    float fullDifference = fullLength - timeLeftNow;
                    int proportion = Math.round(fullDifference / fullLength * 100);
                    epgProgress.setProgress(proportion);
                }

                if (timeLeftNext < 0) {
                    timeLeftNext = 0; // Prevent negative number
                }

                // Format times
                Date nowStartHour = new Date((long) nowStamp * 1000);
                String nsH = new SimpleDateFormat("HH:mm").format(nowStartHour);
                Date nowEndHour = new Date((long) nowEndTime * 1000);
                String neH = new SimpleDateFormat("HH:mm").format(nowEndHour);

                Date nextStartHour = new Date((long) nextStamp * 1000);
                String nxsH = new SimpleDateFormat("HH:mm").format(nextStartHour);
                Date nextEndHour = new Date((long) nextEndTime * 1000);
                String nxeH = new SimpleDateFormat("HH:mm").format(nextEndHour);

                // Show info
                epgTime1.setText(nsH + " - " + neH + " / " + fullLength + " min / +" + Integer.toString(timeLeftNow));
                epgTime2.setText(nxsH + " - " + nxeH + " / " + timeLeftNext + " min");
                epgTitle.setText(nowTitle);
                epgNextTitle.setText(nextTitle);
                if (!desc.isEmpty()) {
                    epgDesc.setText(desc);
                    epgDesc.setVisibility(View.VISIBLE);
                } else {
                    epgDesc.setText("");
                    epgDesc.setVisibility(View.GONE);
                }

                showEpgPanel();
            }
        }
    }

    /**
     * Shows the EPG panel with focus on its scroll view; UP and DOWN scroll the text, and release
     * actions close it or move on to the programme list.
     */
    private void showEpgPanel() {
        epgPanel.setVisibility(View.VISIBLE);
        epgVisible = true;
        epgScroll.requestFocus();

        epgScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            hideEpgPanel();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            // epgVisible is set back to true after hiding so that closing the
                            // programme list reopens this panel.
                            hideEpgPanel();
                            epgVisible = true;
                            prepareArchiveChannel();
                            startProgramLoad();
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // The release ends any long-press mode; only a held OK (keyActive
                            // false) moves on to the programme list.
                            longPressFlag = false;
                            if (!keyActive) {
                                hideEpgPanel();
                                epgVisible = true;
                                prepareArchiveChannel();
                                startProgramLoad();
                            }
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            epgScroll.arrowScroll(View.FOCUS_UP);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            epgScroll.arrowScroll(View.FOCUS_DOWN);
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            event.startTracking(); // Needed to track long press
                            // When the panel was opened by a long press, the same key is still
                            // held; forcing keyActive true keeps its release from counting as
                            // another long press.
                            if (!longPressFlag) {
                                keyActive = (event.getRepeatCount() == 0);
                                break;
                            }
                            keyActive = true;
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                }
                return pressHandled;
            }
        });
    }

    /**
     * Focus returns to the channel menu and the panel fields are cleared.
     */
    private void hideEpgPanel() {
        epgPanel.setVisibility(View.GONE);
        channelMenu.requestFocus();
        epgVisible = false;
        clearEpgViews();
    }

    /**
     * Resets every field of the menu EPG panel.
     */
    private void clearEpgViews() {
        epgTitle.setText("");
        epgNextTitle.setText("");
        epgDesc.setText("");
        epgDesc.setVisibility(View.GONE);
        epgTime1.setText("");
        epgTime2.setText("");
        epgProgress.setProgress(0);
        epgProgress.setVisibility(View.GONE);
        epgIcon.setBackgroundColor(Color.TRANSPARENT);
    }

    // Show group list
    private void showGroupList() {
        // Replaces the channel list with the group list, selecting the current group, and installs
        // its key and click handlers; nothing happens without a group table.
        if (groupChannels != null) {
            Logger.log("Show groups!");
            groupNamePanel.setVisibility(View.GONE);
            channelList.setVisibility(View.GONE);
            menuToolPanel.setVisibility(View.GONE);
            groupToolPanel.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.VISIBLE);

            groupAdapter = new GroupAdapter(FullscreenActivity.this, groupChannels, lastChannelIndex);
            groupList.setAdapter(groupAdapter);

            if (groupList.getCount() <= rowsPerPage) {
                groupList.setPadding(0, 0, 0, 0);
                groupList.setScrollBarSize(0);
            } else {
                groupList.setPadding(0, 0, 12, 0);
                groupList.setScrollBarSize(8);
            }

            groupList.setSelectionFromTop(currentGroup - 1, groupList.getHeight() / rowsPerPage * (rowsPerPage / 2));
            groupList.requestFocus();
            groupList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Keys not listed below are not consumed, so the ListView handles plain
                    // navigation.
                    boolean pressHandled = false;

                    switch (keyCode) {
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
                            // UP and DOWN wrap at the ends as in the channel list.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isAtTop(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                                scrollToBottom(groupList);
                                break;
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isAtBottom(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                                scrollToTop(groupList);
                                break;
                            }
                            return pressHandled;
                        default:
                            break;
                    }

                    // Release actions: BACK closes, U or Y switches to all channels, gamepad A
                    // picks the highlighted group; any other release is consumed.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_L:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_PROG_BLUE:
                                hideGroupList();
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_U:
                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_PROG_YELLOW:
                                selectGroup(channelList, channelAdapter, 0);
                                hideGroupList();
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                selectGroup(channelList, channelAdapter, groupList.getSelectedItemPosition() + 1);
                                hideGroupList();
                                pressHandled = true;
                                break;
                            default:
                                pressHandled = true;
                                break;
                        }
                    } else {
                        // Key-down pages by one screen or jumps to the first or last group; any
                        // other key-down is consumed.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                scrollGroupBy(groupList, rowsPerPage * -1);
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                scrollGroupBy(groupList, rowsPerPage);
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                groupList.setSelection(groupList.getAdapter().getCount() - 1);
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_W:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                groupList.setSelection(0);
                                pressHandled = true;
                                break;
                            default:
                                pressHandled = true;
                                break;
                        }
                    }
                    return pressHandled;
                }
            });

            groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions are 0-based while group numbers start at 1.
                    selectGroup(channelList, channelAdapter, position + 1);
                    hideGroupList();
                }
            });
        }
    }

    /**
     * Restores the channel list view and focus.
     */
    private void hideGroupList() {
        groupList.setVisibility(View.GONE);
        groupNamePanel.setVisibility(View.VISIBLE);
        groupToolPanel.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    /**
     * Pages by rows, clamped to the ends, and centres the selection.
     */
    private void scrollGroupBy(ListView list, int rows) {
        if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) < 0) {
            list.setSelection(0);
        } else {
            list.setSelectionFromTop(list.getSelectedItemPosition() + rows, list.getHeight() / rowsPerPage * (rowsPerPage / 2));
        }
    }

    // Load program list in background
    private void startProgramLoad() {
        // Restarting replaces any programme request still running; its onPostExecute opens the
        // list.
        if (programTask != null) {
            programTask.cancel(true);
        }
        programTask = new ProgramLoadTask().execute();
    }

    // Show channel archive list
    private void showArchiveList() {
        // Shows the programme list for either the playing channel or the highlighted menu row,
        // selects the first programme not yet over and enables archive controls when the channel
        // has an archive.
        lastArcEpgView = null;
        toast.cancel();
        // ext, avi and live entries have no programme data, so nothing opens for them.
        if (!channelNumberCode.equals("ext") && !channelNumberCode.equals("avi") && !channelNumberCode.equals("live")) {
            long currentTime = System.currentTimeMillis() / 1000L;
            dayOffset = 0;
            mainHandler.removeCallbacks(infoBarTimeoutTask);
            infoBar.setVisibility(View.GONE);
            volumePanel.setVisibility(View.GONE);

            // From playback the archive fields come from the playing channel and the channel menu
            // container is shown to hold the list.
            if (!fromMenu) {
                archiveChUrl = channelUrl;
                archiveChPos = channelPos;
                archiveChNr = channelNumberCode;
                archiveLogo = logoUrl;
                channelMenu.setVisibility(View.VISIBLE);
            }
            // Show program list
            groupNamePanel.setVisibility(View.GONE);
            arcNamePanel.setVisibility(View.VISIBLE);
            // Show channel icon
            if (iconListSmallHi.contains("\"" + channelNumberCode + "\"") && !channelNumberCode.equals("ext")) {
                arcIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load("http://img.siptv.eu/icons_hi/small_hi/" + channelNumberCode + ".png").fit().into(arcIcon);
            } else if (iconListSmall.contains("\"" + channelNumberCode + "\"") && !channelNumberCode.equals("ext")) {
                arcIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load("http://img.siptv.eu/icons/small/" + channelNumberCode + ".png").fit().into(arcIcon);
            } else if (archiveLogo != null && !archiveLogo.isEmpty()) {
                arcIcon.setVisibility(View.VISIBLE);
                Picasso.with(this).load(archiveLogo).placeholder(R.drawable.ch_tvg_logo).fit().into(arcIcon);
            } else {
                arcIcon.setVisibility(View.GONE);
            }
            arcChannelName.setText(channelTitle + " EPG");
            channelList.setVisibility(View.GONE);
            archiveList.setVisibility(View.VISIBLE);

            // Populate archive list
            archiveAdapter = new EpgAdapter(this, archiveProgram, archiveData, channelNumberCode, archiveChUrl);
            archiveList.setAdapter(archiveAdapter);

            if (archiveList.getCount() <= rowsPerPage) {
                archiveList.setPadding(0, 0, 0, 0);
                archiveList.setScrollBarSize(0);
            } else {
                archiveList.setPadding(0, 0, 12, 0);
                archiveList.setScrollBarSize(8);
            }

            // The first entry's arc flag decides whether the whole list offers archive playback
            // and day browsing.
            archiveEnabled = HttpHelper.toJsonObject(archiveList.getAdapter().getItem(0).toString()).optBoolean("arc");
            if (archiveEnabled) {
                bottomMenu.setVisibility(View.VISIBLE);
                menuToolPanel.setVisibility(View.GONE);
                arcToolPanel.setVisibility(View.VISIBLE);
            } else {
                bottomMenu.setVisibility(View.GONE);
            }

            // Sync EPG position with time
            archiveList.setSelectionFromTop(findArchiveIndex(archiveAdapter, currentTime), archiveList.getHeight() / rowsPerPage * (rowsPerPage / 2));
            archiveList.requestFocus();

            archiveList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean pressHandled = true;

                    switch (keyCode) {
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
                            // Plain navigation keys pass through to the ListView.
                            pressHandled = false;
                            break;
                        default:
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                    case KeyEvent.KEYCODE_E:
                                    case KeyEvent.KEYCODE_G:
                                    case KeyEvent.KEYCODE_DEL:
                                    case KeyEvent.KEYCODE_MENU:
                                    case KeyEvent.KEYCODE_SEARCH:
                                    case KeyEvent.KEYCODE_BUTTON_R1:
                                    case KeyEvent.KEYCODE_PROG_GREEN:
                                        hideArchiveList();
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        // Releasing RIGHT re-enables paging that a long RIGHT
                                        // press had turned off.
                                        scrollEnabled = true;
                                        break;
                                    case KeyEvent.KEYCODE_L:
                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    case KeyEvent.KEYCODE_BUTTON_X:
                                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                    case KeyEvent.KEYCODE_PROG_BLUE:
                                        if (archiveEnabled) {
                                            loadNextDay(archiveList);
                                        }
                                        break;
                                    case KeyEvent.KEYCODE_P:
                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_SPACE:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    case KeyEvent.KEYCODE_BUTTON_L2:
                                    case KeyEvent.KEYCODE_BUTTON_START:
                                    // Play keys open a programme that has already started in an
                                    // external player with archive parameters.
                                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                                        long now = System.currentTimeMillis() / 1000L;
                                        String archiveStamp = getArchiveStart();
                                        externalPlayer = true;
                                        bitrateView.setText("External player");
                                        if (now > Long.parseLong(archiveStamp) && archiveEnabled) {
                                            launchArchivePlayer(archiveChPos, archiveStamp);
                                        }
                                        break;
                                    }
                                    case KeyEvent.KEYCODE_Y:
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    case KeyEvent.KEYCODE_BUTTON_Y:
                                    case KeyEvent.KEYCODE_CHANNEL_UP:
                                    case KeyEvent.KEYCODE_PROG_YELLOW:
                                        if (archiveEnabled) {
                                            loadPreviousDay(archiveList);
                                        }
                                        break;
                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                                        // Save archive params
                                        long now = System.currentTimeMillis() / 1000L;
                                        String archiveStamp = getArchiveStart();
                                        if (now > Long.parseLong(archiveStamp) && archiveEnabled) {
                                            Prefs.put("arcChannel", archiveChPos);
                                            Prefs.put("arcOffset", archiveStamp);
                                            launchArchive();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // LEFT pages up, or on the first row loads the previous day;
                                    // RIGHT pages down only while scrollEnabled is true.
                                    event.startTracking(); // Needed to track long press
                                    keyActive = (event.getRepeatCount() == 0);
                                    scrollArchiveBy(archiveList, rowsPerPage * -1);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    event.startTracking(); // Needed to track long press
                                    keyActive = (event.getRepeatCount() == 0);
                                    if (scrollEnabled) {
                                        scrollArchiveBy(archiveList, rowsPerPage);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_F:
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    archiveList.setSelection(archiveList.getAdapter().getCount() - 1);
                                    break;
                                case KeyEvent.KEYCODE_W:
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    archiveList.setSelection(0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    return pressHandled;
                }
            });

            archiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click behaves like gamepad A: only started programmes with archive open
                    // the archive screen.
                    long now = System.currentTimeMillis() / 1000L;
                    String archiveStamp = HttpHelper.toJsonObject(parent.getAdapter().getItem(position).toString()).optString("start");
                    if (now > Long.parseLong(archiveStamp) && archiveEnabled) {
                        Prefs.put("arcChannel", archiveChPos);
                        Prefs.put("arcOffset", archiveStamp);
                        launchArchive();
                    }
                }
            });

            archiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long click opens the programme in an external player instead.
                    long now = System.currentTimeMillis() / 1000L;
                    String archiveStamp = HttpHelper.toJsonObject(parent.getAdapter().getItem(position).toString()).optString("start");
                    externalPlayer = true;
                    bitrateView.setText("External player");
                    if (now > Long.parseLong(archiveStamp) && archiveEnabled) {
                        launchArchivePlayer(archiveChPos, archiveStamp);
                    }
                    return true;
                }
            });

            archiveList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    if (lastArcEpgView != null) {
                        lastArcEpgView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (view != null) {
                        arcEpgView = view.findViewById(R.id.eachArcEPG);
                        mainHandler.removeCallbacks(arcMarqueeTask);
                        if (arcEpgView != null && arcEpgView.getLayout() != null && arcEpgView.getLayout().getEllipsisCount(1) > 0) {
                            mainHandler.postDelayed(arcMarqueeTask, 600L);
                        }
                        lastArcEpgView = arcEpgView;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Logger.log("onNothingSelected");
                }
            });
        }
    }

    /**
     * Hides the list; opened from playback it closes the whole menu, opened from the menu it
     * returns to the channel list.
     */
    private void hideArchiveList() {
        arcNamePanel.setVisibility(View.GONE);
        arcDate.setVisibility(View.GONE);
        arcToolPanel.setVisibility(View.GONE);
        if (!fromMenu) {
            channelMenu.setVisibility(View.GONE);
        } else {
            archiveList.setVisibility(View.GONE);
            groupNamePanel.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }
        // Reopens the EPG panel when the list had been entered from it.
        if (epgVisible) {
            showEpgForChannel();
        }
        fromMenu = false;
    }

    // First program that has not ended yet
    private int findArchiveIndex(EpgAdapter adapter, long currentTime) {
        // Returns the first entry whose stop time is later than currentTime; with stops 1000,
        // 2000, 3000 and time 2500 the result is 2, and 0 when all are over. Unparsable stops are
        // skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                if (currentTime < Long.parseLong(adapter.getEntry(i).optString("stop"))) {
                    return i;
                }
            } catch (NumberFormatException e) {
                Logger.log(e);
            }
        }
        return 0;
    }

    private void scrollArchiveBy(ListView list, int rows) {
        // Paging past the top or bottom row changes day only on a fresh press (keyActive) when
        // archive exists; otherwise it pages and clamps.
        if (list.getSelectedItemPosition() == 0 && rows == (rowsPerPage * -1)) {
            if (archiveEnabled && keyActive) {
                loadPreviousDay(list);
            }
        } else if (list.getSelectedItemPosition() == (list.getAdapter().getCount() - 1) && rows == rowsPerPage) {
            if (archiveEnabled && keyActive) {
                loadNextDay(list);
            }
        } else if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) < 0) {
            list.setSelection(0);
        } else {
            list.setSelectionFromTop(list.getSelectedItemPosition() + rows, list.getHeight() / rowsPerPage * (rowsPerPage / 2));
        }
    }

    // Previous day EPG
    private void loadPreviousDay(ListView list) {
        // Goes back one day and loads it; at the limit the offset is reset to -15 and nothing is
        // loaded.
        dayOffset--;
        if (dayOffset < -15) {
            dayOffset = -15;
        } else {
            computeArchiveDay();
            if (archiveTask != null) {
                archiveTask.cancel(true);
            }
            archiveTask = new ArchiveLoadTask().execute();
        }
    }

    // Next day EPG
    private void loadNextDay(ListView list) {
        // Moving forward to 0 reloads today's programme list instead of an archive day; moving
        // past 0 is reset and ignored.
        dayOffset++;
        if (dayOffset == 0) {
            arcDate.setVisibility(View.GONE);
            startProgramLoad();
        } else if (dayOffset > 0) {
            dayOffset = 0; // Prevent future archive
        } else {
            computeArchiveDay();
            if (archiveTask != null) {
                archiveTask.cancel(true);
            }
            archiveTask = new ArchiveLoadTask().execute();
        }
    }

    /**
     * dayOffset -2 gives now minus 172800 seconds.
     */
    private void computeArchiveDay() {
        // Calculate archive day
        archiveDay = System.currentTimeMillis() / 1000L + dayOffset * 24 * 60 * 60;
    }

    /**
     * Formats epoch milliseconds as abbreviated weekday and month/day for the date header.
     */
    private String formatDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return DateFormat.format("EEE MM/dd", cal).toString();
    }

    /**
     * Runs on the ArchiveLoadTask worker thread; a failed request leaves archiveUpdate null.
     */
    private void fetchArchiveUpdate() {
        JSONObject dayUrlParameters = new JSONObject();
        try {
            dayUrlParameters.put("channel", URLEncoder.encode(archiveChNr, "UTF-8"));
            dayUrlParameters.put("day", archiveDay);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.log(e);
        }
        archiveUpdate = HttpHelper.toJsonObject(HttpHelper.post("http://epg.siptv.eu/common/scripts/get_archive_update.php", dayUrlParameters));
    }

    /**
     * Rebinds the list to the fetched day and selects its first programme not yet over; a null
     * response keeps the old list.
     */
    private void showArchiveDays(ListView list) {
        if (archiveUpdate != null) {
            long currentTime = System.currentTimeMillis() / 1000L;
            arcDate.setText(formatDay(archiveDay.longValue() * 1000L));
            archiveDayAdapter = new EpgAdapter(this, archiveUpdate, archiveData, archiveChNr, archiveChUrl);
            list.setAdapter(archiveDayAdapter);
            if (list.getCount() <= rowsPerPage) {
                list.setPadding(0, 0, 0, 0);
                list.setScrollBarSize(0);
            } else {
                list.setPadding(0, 0, 12, 0);
                list.setScrollBarSize(8);
            }

            list.setSelectionFromTop(findArchiveIndex(archiveDayAdapter, currentTime), list.getHeight() / rowsPerPage * (rowsPerPage / 2));
            list.requestFocus();
        }
    }

    /**
     * playOnResume is set so onPause releases this player while the archive screen plays.
     */
    private void launchArchive() {
        Logger.log("arcLaunch");
        playOnResume = true;
        tracker.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Archive").build());
        startActivity(new Intent(FullscreenActivity.this, ArchiveActivity.class));
    }

    // Push channel to the front of the history
    private void pushChannelHistory() {
        // Moves the channel to the front: [5, 9, 3] and channel 3 gives [3, 5, 9]; the oldest
        // entry is dropped beyond 12.
        int j = channelHistory.indexOf(channelIndex);
        if (j != -1) {
            channelHistory.remove(j);
        }
        channelHistory.add(0, channelIndex);
        if (channelHistory.size() > 12) {
            channelHistory.remove(channelHistory.size() - 1); // remove last
        }
    }

    // Show channel history
    private void showHistory() {
        // Lists every history entry except the playing one, selects the first, and arms that as
        // the channel tuned when the list times out.
        hideExitHint();
        previousChannel = channelIndex; // needed for info bar display

        historyNames.clear();
        for (int i = 1; i < channelHistory.size(); i++) {
            historyNames.put(channelHistory.get(i), chData.optJSONObject(channelHistory.get(i)).optString("chName"));
        }

        historyList.setVisibility(View.VISIBLE);
        historyAdapter = new HistoryAdapter(historyNames);
        historyList.setAdapter(historyAdapter);

        historyList.setSelection(0);
        historyList.requestFocus();

        historyIndex = historyIdAt(historyList.getSelectedItemPosition());

        historyList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled;

                // Navigation keys cancel the timeout so browsing is not cut short, then fall
                // through to the ListView.
                switch (keyCode) {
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
                        mainHandler.removeCallbacks(historyHideTask);
                        pressHandled = false;
                        break;
                    default:
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                case KeyEvent.KEYCODE_DEL:
                                    mainHandler.removeCallbacks(historyHideTask);
                                    hideHistory();
                                    pressHandled = true;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // Releasing LEFT re-enables the jump to the first entry after
                                    // a long LEFT press.
                                    scrollEnabled = true;
                                    pressHandled = true;
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    hideHistory(); // Load selected channel
                                    tuneToIndex(historyIdAt(historyList.getSelectedItemPosition()));
                                    pressHandled = true;
                                    break;
                                default:
                                    pressHandled = true;
                                    break;
                            }
                            break;
                        }
                        // LEFT and RIGHT jump to the first or last entry and stop the timeout.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (scrollEnabled) {
                                    scrollHistoryBy(historyList, historyList.getCount() * -1);
                                    mainHandler.removeCallbacks(historyHideTask);
                                }
                                pressHandled = true;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                scrollHistoryBy(historyList, historyList.getCount());
                                mainHandler.removeCallbacks(historyHideTask);
                                pressHandled = true;
                                break;
                            // Each C press moves to the next entry, wrapping to the first, and
                            // restarts a 1.5 second timeout that tunes it.
                            case KeyEvent.KEYCODE_C:
                            case KeyEvent.KEYCODE_LAST_CHANNEL: {
                                mainHandler.removeCallbacks(historyHideTask);
                                mainHandler.postDelayed(historyHideTask, 1500L);
                                Integer newChEntry = historyList.getSelectedItemPosition() + 1;
                                if (newChEntry > historyList.getCount() - 1) {
                                    newChEntry = 0;
                                }
                                historyList.setSelection(newChEntry);
                                historyIndex = historyIdAt(newChEntry);
                                pressHandled = true;
                                break;
                            }
                            default:
                                pressHandled = true;
                                break;
                        }
                        break;
                }

                return pressHandled;
            }
        });

        historyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastHistoryView != null) {
                    lastHistoryView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (view != null) {
                    historyView = view.findViewById(R.id.historyItem);
                    mainHandler.removeCallbacks(historyMarqueeTask);
                    if (historyView != null && historyView.getLayout() != null && historyView.getLayout().getEllipsisCount(1) > 0) {
                        mainHandler.postDelayed(historyMarqueeTask, 600L);
                    }
                    lastHistoryView = historyView;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.log("onNothingSelected");
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideHistory(); // Load selected channel
                tuneToIndex(historyIdAt(position));
            }
        });
    }

    /**
     * Focus goes back to the info bar when it is still showing.
     */
    private void hideHistory() {
        historyList.setVisibility(View.GONE);
        focusInfoBar();
    }

    /**
     * Clamp-only jump, used with plus or minus getCount() to reach an end.
     */
    private void scrollHistoryBy(ListView list, int rows) {
        if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) <= 0) {
            list.setSelection(0);
        }
    }

    // Cast list position to id
    private Integer historyIdAt(Integer i) {
        // The adapter's item id is taken as the chData index to tune.
        return (int) historyList.getAdapter().getItemId(i);
    }

    // Create audio track list
    private void loadAudioTracks() {
        // Builds the audio list once per player from renderer index 1; ids are 1-group-track so
        // MediaUtils can parse them back.
        if (mappedTracks != null && audioTracks.size() <= 0 && mappedTracks.length > 1) {
            audioTrackGroups = mappedTracks.getTrackGroups(1);
            for (int ig = 0; ig < audioTrackGroups.length; ig++) {
                TrackGroup audioTrackGroup = audioTrackGroups.get(ig);
                for (int i = 0; i < audioTrackGroup.length; i++) {
                    String language = audioTrackGroup.getFormat(i).language;
                    // The MIME type is shortened, e.g. audio/vnd.dts becomes dts.
                    String format = audioTrackGroup.getFormat(i).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                    Integer channelCount = audioTrackGroup.getFormat(i).channelCount;
                    String trackText;
                    // A known language is used and the format is appended for more than two
                    // channels, e.g. EN AC3; otherwise multichannel tracks show the format and
                    // stereo ones show Audio ig + i + 1.
                    if (language != null && !language.equals("und") && !language.equals("Non") && !language.equals("")) {
                        if (channelCount > 2) {
                            language = language + " " + format;
                        }
                        trackText = language.toUpperCase();
                    } else {
                        trackText = channelCount > 2 ? format.toUpperCase() : "Audio " + (ig + i + 1);
                    }
                    audioTracks.add(new TrackItem(trackText, "1-" + ig + "-" + i));
                }
            }
        }
    }

    // Create subtitle track list
    private void loadSubtitleTracks() {
        // Builds the subtitle list once per player from renderer index 3 with ids 3-group-track.
        if (mappedTracks != null && subtitleTracks.size() <= 0 && mappedTracks.length > 1) {
            subtitleTrackGroups = mappedTracks.getTrackGroups(3);
            for (int ig = 0; ig < subtitleTrackGroups.length; ig++) {
                TrackGroup subsTrackGroup = subtitleTrackGroups.get(ig);
                for (int i = 0; i < subsTrackGroup.length; i++) {
                    String language = subsTrackGroup.getFormat(i).language;
                    String format = subsTrackGroup.getFormat(i).sampleMimeType.replace("application/", "");
                    // Entries without a language whose format is cea-608 are skipped.
                    if (language != null || !format.equals("cea-608")) {
                        String trackText;
                        if (language != null) {
                            trackText = language.toUpperCase();
                        } else {
                            trackText = format.toUpperCase();
                        }
                        // An empty language code falls back to SUB ig + i + 1.
                        if (trackText.equals("")) {
                            trackText = "SUB " + (ig + i + 1);
                        }
                        subtitleTracks.add(new TrackItem(trackText, "3-" + ig + "-" + i));
                    }
                }
            }
            // The tools button icon signals whether subtitles are available.
            if (subtitleTracks.size() > 0) {
                audioToolsButton.setBackgroundResource(R.drawable.ic_audio_subs);
            } else {
                audioToolsButton.setBackgroundResource(R.drawable.ic_audio);
            }
        }
    }

    // Show audio/subtitles menu
    private void showAudioMenu() {
        // Opens the track menu when any audio track exists, focusing the active audio or subtitle
        // row.
        loadAudioTracks();
        loadSubtitleTracks();

        if (audioTracks.size() != 0) {
            hideExitHint();
            audioPanel.setVisibility(View.VISIBLE);
            final AudioTrackAdapter audioTrackAdapter = new AudioTrackAdapter(audioTracks, subtitleTracks);
            audioList.setAdapter(audioTrackAdapter);

            // With one audio track and no subtitles there is nothing to switch, so the selector is
            // blank.
            if (audioTracks.size() <= 1 && subtitleTracks.size() < 1) {
                audioList.setSelector(new StateListDrawable());
            } else {
                computeAudioKey();
                computeSubsKey();
                audioList.setSelector(R.drawable.list_selector);

                // The saved ids are mapped back to menu indexes; audio rows sit one below their
                // index, subtitle rows two below currentSubsIndex.
                if (audioTrack != null) {
                    for (int i = 0; i < audioTracks.size(); i++) {
                        if (audioTrack.equals(audioTracks.get(i).getId())) {
                            currentAudioIndex = i;
                        }
                    }
                }

                if (subtitleTrack != null) {
                    for (int i = 0; i < subtitleTracks.size(); i++) {
                        // Offset for the off position
                        if (subtitleTrack.contains("off")) {
                            // An off selection stores its index past the subtitle tracks.
                            currentSubsIndex = audioTracks.size() + i + 1;
                        } else if (subtitleTrack.equals(subtitleTracks.get(i).getId())) {
                            currentSubsIndex = audioTracks.size() + i;
                        }
                    }
                }

                // Set active position
                if (selectedTrackType != 1) {
                    audioList.setSelection(currentSubsIndex + 2);
                } else {
                    audioList.setSelection(currentAudioIndex + 1);
                }
            }
            audioList.requestFocus();

            audioList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean pressHandled = true;

                    // Navigation keys pass through to the ListView.
                    switch (keyCode) {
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
                            pressHandled = false;
                            break;
                        default:
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                    case KeyEvent.KEYCODE_DEL:
                                        hideAudioMenu();
                                        break;
                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                                        int trackType = MediaUtils.getTrackType(trackIdAt(audioList.getSelectedItemPosition()));
                                        // Audio switches only with more than two rows and when the
                                        // row is not the active one; an active or unswitchable row
                                        // just closes the menu.
                                        if (trackType == 1 && audioList.getCount() > 2 && audioList.getSelectedItemPosition() != currentAudioIndex + 1) {
                                            selectAudioTrack(trackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
                                            audioTrackAdapter.notifyDataSetChanged(); // force update
                                            break;
                                        }
                                        if (trackType == 3 && audioList.getSelectedItemPosition() != currentSubsIndex + 2) {
                                            selectSubtitleTrack(trackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
                                            audioTrackAdapter.notifyDataSetChanged(); // force update
                                            break;
                                        }
                                        selectedTrackType = trackType;
                                        hideAudioMenu();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // LEFT and RIGHT jump to the first or last row; the red key
                                    // closes the menu.
                                    scrollAudioBy(audioList, audioList.getCount() * -1);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    scrollAudioBy(audioList, audioList.getCount());
                                    break;
                                case KeyEvent.KEYCODE_R:
                                case KeyEvent.KEYCODE_SEARCH:
                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                case KeyEvent.KEYCODE_PROG_RED:
                                    hideAudioMenu();
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                    return pressHandled;
                }
            });

            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks follow the same rules as gamepad A.
                    int trackType = MediaUtils.getTrackType(trackIdAt(position));
                    if (trackType == 1 && audioList.getCount() > 2 && position != currentAudioIndex + 1) {
                        selectAudioTrack(trackIdAt(position), position - 1);
                        audioTrackAdapter.notifyDataSetChanged(); // force update
                    } else if (trackType == 3 && position != currentSubsIndex + 2) {
                        selectSubtitleTrack(trackIdAt(position), position - 2);
                        audioTrackAdapter.notifyDataSetChanged(); // force update
                    } else {
                        selectedTrackType = trackType;
                        hideAudioMenu();
                    }
                }
            });
        }
    }

    /**
     * Focus returns to the info bar.
     */
    private void hideAudioMenu() {
        audioPanel.setVisibility(View.GONE);
        focusInfoBar(); // back to infobar
    }

    /**
     * Clamp-only jump to an end.
     */
    private void scrollAudioBy(ListView list, int rows) {
        if ((list.getSelectedItemPosition() + rows) >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if ((list.getSelectedItemPosition() + rows) <= 0) {
            list.setSelection(0);
        }
    }

    /**
     * Each menu row's adapter item carries the track id.
     */
    private String trackIdAt(Integer i) {
        return ((TrackItem) audioList.getAdapter().getItem(i)).getId();
    }

    /**
     * Overrides renderer 1 with the chosen group and track through the adaptive factory and saves
     * it for the channel; a NullPointerException from the selector is logged instead of thrown.
     */
    private void selectAudioTrack(String id, Integer currentPosition) {
        Logger.log("setAudioTrack");
        Integer groupIndex = MediaUtils.getGroupIndex(id);
        Integer trackIndex = MediaUtils.getTrackIndex(id);
        audioTrack = id;
        currentAudioIndex = currentPosition;
        selectedTrackType = 1;
        trackSelection = new MappingTrackSelector.SelectionOverride(adaptiveTrackFactory, groupIndex, trackIndex);
        try {
            trackSelector.setSelectionOverride(1, audioTrackGroups, trackSelection);
            // Save audio preference
            saveAudioPreference(id);
        } catch (NullPointerException e) {
            Logger.log(e);
        }
    }

    private void selectSubtitleTrack(String id, Integer currentPosition) {
        Logger.log("setSubsTrack");
        // off disables renderer 3; any other id overrides it and enables it again.
        if (id.equals("3-off")) {
            trackSelector.setRendererDisabled(3, true);
            selectedTrackType = 1;
        } else {
            Integer groupIndex = MediaUtils.getGroupIndex(id);
            Integer trackIndex = MediaUtils.getTrackIndex(id);
            trackSelection = new MappingTrackSelector.SelectionOverride(adaptiveTrackFactory, groupIndex, trackIndex);
            trackSelector.setSelectionOverride(3, subtitleTrackGroups, trackSelection);
            trackSelector.setRendererDisabled(3, false);
            selectedTrackType = 3;
        }
        subtitleTrack = id;
        currentSubsIndex = currentPosition;

        // Save subtitle preference
        saveSubsPreference(id);
    }

    // Save/load audio preferences

    private void computeAudioKey() {
        // ext channels share the code ext, so their preferences are keyed by list position
        // instead.
        if (channelNumberCode.equals("ext")) {
            audioKey = channelPos; // check for ext channel
        } else {
            audioKey = channelNumberCode;
        }
    }

    /**
     * Restores the channel's saved audio id, or null when none was saved.
     */
    private void loadAudioPreference() {
        computeAudioKey();
        if (!Prefs.get("audio-" + audioKey).isEmpty()) {
            audioTrack = Prefs.get("audio-" + audioKey);
        } else {
            audioTrack = null;
        }
    }

    /**
     * Uses the same key rule as computeAudioKey.
     */
    private void saveAudioPreference(String track) {
        Prefs.put("audio-" + (channelNumberCode.equals("ext") ? channelPos : channelNumberCode), track);
    }

    // Save/load subtitle preferences

    private void computeSubsKey() {
        if (channelNumberCode.equals("ext")) {
            subsKey = channelPos; // check for ext channel
        } else {
            subsKey = channelNumberCode;
        }
    }

    /**
     * A saved off becomes null, which makes preparePlayer disable subtitles again.
     */
    private void loadSubsPreference() {
        computeSubsKey();
        if (!Prefs.get("subs-" + subsKey).isEmpty()) {
            subtitleTrack = Prefs.get("subs-" + subsKey);
            if (subtitleTrack.contains("off")) {
                subtitleTrack = null;
            }
        } else {
            subtitleTrack = null;
        }
    }

    /**
     * Uses the same key rule as computeSubsKey.
     */
    private void saveSubsPreference(String track) {
        Prefs.put("subs-" + (channelNumberCode.equals("ext") ? channelPos : channelNumberCode), track);
    }

    // Parental PIN input
    private void promptParentPin(String pin, Integer position) {
        // Shows the PIN field for a locked channel; LEFT deletes the last digit, BACK gives up,
        // and a text watcher checks the entry after each change.
        parentPinCode = pin;
        parentPinChannel = position;
        loadingSpinner.setVisibility(View.GONE);
        parentWindow.setVisibility(View.VISIBLE);
        parentPin.requestFocus();

        parentPin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            Logger.log("parentDeactivate");
                            // Giving up marks the lock so reloadIfEmpty can fall back to the
                            // channel menu.
                            parentLocked = true;
                            hidePinPrompt();
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            int digitsLength = parentPin.getText().length();
                            if (digitsLength > 0) {
                                parentPin.getText().delete(digitsLength - 1, digitsLength);
                            }
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                }
                return pressHandled;
            }
        });

        parentPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field with setText("") also fires this watcher; empty text is
                // ignored so that does not count as a wrong PIN.
                if (!parentPin.getText().toString().isEmpty()) {
                    if (parentPin.getText().toString().equals(parentPinCode)) {
                        // A match unlocks every locked channel until onDestroy removes parentCode.
                        Prefs.put("parentCode", "on");
                        parentLocked = false;
                        hideSoftKeyboard(getApplicationContext(), parentPin);
                        hidePinPrompt();
                        // From the menu the switch goes through prepareChannelSwitchSelect, which
                        // hides it; otherwise playback starts directly.
                        if (channelMenu.getVisibility() == View.VISIBLE) {
                            prepareChannelSwitchSelect();
                            tuneToIndex(parentPinChannel);
                        } else {
                            channelIndex = parentPinChannel;
                            startChannelPlayback();
                        }
                    } else if (parentPin.getText().length() == 4) {
                        wrongPinCount++;
                        if (wrongPinCount >= 3) {
                            parentLocked = true;
                            hideSoftKeyboard(getApplicationContext(), parentPin);
                            hidePinPrompt();
                        } else {
                            // Keep trying
                            parentPin.setText("");
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears and hides the prompt, returns focus, and reapplies immersive mode that the soft
     * keyboard may have ended.
     */
    private void hidePinPrompt() {
        parentPin.setText("");
        parentWindow.setVisibility(View.GONE);
        if (channelMenu.getVisibility() == View.VISIBLE) {
            channelMenu.requestFocus();
        } else {
            reloadIfEmpty();
        }
        enableImmersiveMode();
    }

    /**
     * When the very first channel was locked and the prompt was dismissed nothing is playing, so
     * the view resets to channel 1 and opens the channel menu.
     */
    private void reloadIfEmpty() {
        if (channelHistory.size() == 0 && channelMenu.getVisibility() != View.VISIBLE && parentLocked) {
            channelIndex = 1;
            currentGroup = 0;
            reloadEpg();
        }
    }

    // Get group range from db indexes
    private void computeGroupRange() {
        // Computes groupStart and groupEnd for stepping. A group runs from its pos + 1 to the next
        // group's pos, or to the last channel for the last group; all channels stop before the
        // Favourites group when one exists.
        if (currentGroup > 0) {
            groupIsFavourite = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            groupIsFavourite = false;
        }
        if (currentGroup > 0) {
            groupStart = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                groupEnd = lastChannelIndex;
            } else {
                groupEnd = chData.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        } else {
            if (!groupIsFavourite) {
                groupStart = 0;
                groupEnd = lastChannelIndex;
                for (int i = 0; i < groupCount; i++) {
                    if (chData.optJSONArray(0).optJSONObject(i).optBoolean("new")) {
                        groupEnd = chData.optJSONArray(0).optJSONObject(i).optInt("pos");
                        return;
                    }
                }
                return;
            }
            groupStart = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                groupEnd = lastChannelIndex;
            } else {
                groupEnd = chData.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        }
    }

    /**
     * Derives the group from channelIndex while a group is shown: with groups at 0, 10, 25,
     * channel 12 gives group 2 and channel 30 group 3; the result is saved and a change marks the
     * adapter dirty.
     */
    private void updateCurrentGroup() {
        previousGroup = currentGroup;
        if (currentGroup != 0 && groupChannels.length() != 0) {
            for (int i = 1; i < groupChannels.length(); i++) {
                if (channelIndex <= chData.optJSONArray(0).optJSONObject(i).optInt("pos")) {
                    currentGroup = i;
                    break;
                } else {
                    currentGroup = i + 1;
                }
            }
            Prefs.put("currentGroup", Integer.toString(currentGroup));
        }
        if (currentGroup != previousGroup) {
            groupDirty = true;
        }
    }

    /**
     * Switches the menu to a group with wraparound (above groupCount goes to 1, below 1 to
     * groupCount), updates the header, rebinds the adapter and saves the choice.
     */
    private void selectGroup(ListView list, ChannelAdapter adapter, int group) {
        if (groupChannels != null) {
            currentGroup = group;

            // Handle groups
            if (currentGroup != 0) {
                // Leaving all-channels mode, where one sort covered every group, restores the
                // original order and re-sorts group by group.
                if (Prefs.get("currentGroup").equals("0") || Prefs.get("currentGroup").isEmpty()) {
                    if (sorted) {
                        restoreOriginalOrder();
                    }
                    sortChannels();
                }
                if (currentGroup > groupCount) {
                    currentGroup = 1;
                }
                if (currentGroup < 1) {
                    currentGroup = groupCount;
                }
                String currentGroupName = groupChannels.optJSONObject(currentGroup - 1).optString("name");
                groupIsFavourite = groupChannels.optJSONObject(currentGroup - 1).optBoolean("new");
                groupName.setText(currentGroupName);
                if (groupIsFavourite) {
                    groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                    redDotLabel.setText("Remove");
                } else {
                    groupIcon.setBackgroundResource(R.drawable.groups);
                    redDotLabel.setText("Favourite");
                }
            } else {
                sortChannels();
                groupIcon.setBackgroundResource(R.drawable.groups);
                groupName.setText("All channels");
            }

            list.setSelection(0);
            adapter.refreshChannels(chData, groupChannels, currentGroup, favList); // Connect data to new sort
            adapter.notifyDataSetChanged();

            if (list.getCount() <= rowsPerPage) {
                list.setPadding(0, 0, 0, 0);
                list.setScrollBarSize(0);
            } else {
                list.setPadding(0, 0, 12, 0);
                list.setScrollBarSize(8);
            }

            Prefs.put("currentGroup", Integer.toString(currentGroup));
        }
    }

    // Show info bar
    private void showInfoBar() {
        // Shows the info bar, starts the minute refresh of its EPG, and handles BACK and info keys
        // on release.
        mainHandler.removeCallbacks(infoBarTimeoutTask);
        infoBar.setVisibility(View.VISIBLE);
        repeatHandler.post(epgRefreshTask);
        infoBar.requestFocus();
        infoBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            Logger.log("Hide infobar!");
                            hideInfoBar();
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            // A short info press opens the detail panel.
                            if (keyActive) {
                                showChannelInfo();
                            }
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                }

                return pressHandled;
            }
        });
    }

    // Instantly hide info panels
    private void hideInfoBar() {
        // BACK closes in two steps: first the detail panel, then the bar; both timers stop.
        if (infoBar.getVisibility() == View.VISIBLE && channelInfoPanel.getVisibility() == View.VISIBLE) {
            channelInfoPanel.setVisibility(View.GONE);
            infoBar.requestFocus(); // Return focus
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }
        mainHandler.removeCallbacks(infoBarTimeoutTask);
        repeatHandler.removeCallbacks(epgRefreshTask);
    }

    /**
     * Used after overlays close, to give focus back only when the bar is still visible.
     */
    private void focusInfoBar() {
        if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.requestFocus();
        }
    }

    // Show channel info panel
    private void showChannelInfo() {
        // Without a programme title the bar closes; otherwise the detail panel opens with UP and
        // DOWN scrolling its text.
        mainHandler.removeCallbacks(infoBarTimeoutTask);
        if (channelInfoTitle.getText().toString().isEmpty()) {
            infoBar.setVisibility(View.GONE);
            repeatHandler.removeCallbacks(epgRefreshTask);
        } else {
            channelInfoPanel.setVisibility(View.VISIBLE);
            channelInfoScroll.requestFocus();
            channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean pressHandled = true;

                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_I:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                            case KeyEvent.KEYCODE_INFO:
                                channelInfoPanel.setVisibility(View.GONE);
                                infoBar.setVisibility(View.GONE);
                                repeatHandler.removeCallbacks(epgRefreshTask);
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                break;
                            default:
                                pressHandled = false;
                                break;
                        }
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_DEL:
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                channelInfoScroll.arrowScroll(View.FOCUS_UP);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                channelInfoScroll.arrowScroll(View.FOCUS_DOWN);
                                break;
                            default:
                                pressHandled = false;
                                break;
                        }
                    }

                    return pressHandled;
                }
            });
        }
    }

    // Launch channel in an external player
    private void launchExternalPlayer(String position) {
        String parentRaw = chData.optJSONObject(Integer.parseInt(position)).optString("par");
        if (!parentRaw.isEmpty() && Prefs.get("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                promptParentPin(parentRaw, Integer.parseInt(position));
            } else {
                showToast("Channel locked!");
            }
            return;
        }
        String url = chData.optJSONObject(Integer.parseInt(position)).optString("chUrl");
        String chName = chData.optJSONObject(Integer.parseInt(position)).optString("chName");
        String chNr = chData.optJSONObject(Integer.parseInt(position)).optString("chNr");
        String youtubeId = "";
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The id comes from the last path segment for short links, the v parameter for watch
        // links, or the urlid parameter.
        if (url.contains("youtu.be")) {
            youtubeId = uri.getLastPathSegment();
        } else if (url.contains("youtube.com")) {
            youtubeId = uri.getQueryParameter("v");
        } else if (url.contains("youtube.siptv.eu/li")) {
            youtubeId = uri.getQueryParameter("urlid");
        } else if (url.contains("vk.com") || url.contains("vkontakte.com")) {
            // MediaUtils.resolveVkLink returns a title and a playable URL, which may itself be a
            // YouTube link.
            String[] vkPlaylist = MediaUtils.resolveVkLink(url);
            chName = vkPlaylist[0];
            uri = Uri.parse(vkPlaylist[1]);
            host = uri.getHost();
            if (host.contains("youtube.com")) {
                youtubeId = uri.getQueryParameter("v");
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (youtubeId != null && !youtubeId.isEmpty() && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("siptv.eu"))) {
            tracker.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Youtube").build());
            intent.putExtra("VIDEO_ID", youtubeId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + youtubeId));
        } else {
            tracker.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Player").build());
            if (chNr.equals("avi") && !url.contains("youtube.com") && !url.contains("youtu.be") && !url.contains("vk.com") && !url.contains("vkontakte.com")) {
                ArchiveSources playlistSources = buildPlaylistSources(Integer.parseInt(position));
                Uri[] uris = playlistSources.uris;
                String[] names = playlistSources.names;
                // The playlist extras are added only for at most 500 entries.
                if (uris.length <= 500) {
                    intent.putExtra("video_list", uris);
                    intent.putExtra("video_list.name", names);
                }
            }
            intent.putExtra("title", chName);
            intent.setDataAndType(uri, "video/*");
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log(e);
        } catch (RuntimeException e) {
            Logger.log(e);
            // Retry without the playlist extras
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    // Launch channel archive in an external player
    private void launchArchivePlayer(String pos, String start) {
        // Appends utc (programme start) and lutc (now), both Unix seconds, with ? or & depending
        // on whether the URL already has a query.
        archiveNow = System.currentTimeMillis() / 1000L;
        String url = chData.optJSONObject(Integer.parseInt(pos)).optString("chUrl");
        String chName = chData.optJSONObject(Integer.parseInt(pos)).optString("chName");

        if (url.contains("?")) {
            url = url + "&utc=" + start + "&lutc=" + archiveNow;
        } else {
            url = url + "?utc=" + start + "&lutc=" + archiveNow;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        tracker.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Player Archive").build());

        intent.putExtra("title", chName);
        intent.setDataAndType(uri, "video/*");

        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Logger.log(e);
        }
    }

    /**
     * Parallel arrays: names[i] is the title of uris[i].
     */
    public class ArchiveSources {
        public Uri[] uris;
        public String[] names;
    }

    // Build playlist of "avi" entries in the same group, excluding YouTube and VK urls
    private ArchiveSources buildPlaylistSources(int index) {
        // Collects every avi entry, YouTube and VK links excluded, from the same group as the
        // given one, or the ungrouped entries when it has no group; the given entry is included.
        ArchiveSources playSource;
        ArrayList<String> sourceList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        for (int i = 1; i < chData.length(); i++) {
            JSONObject listData = chData.optJSONObject(i);
            String channelGroup = listData.optString("gr");
            String channelNr = listData.optString("chNr");
            String url = chData.optJSONObject(i).optString("chUrl");
            String currentGroup = chData.optJSONObject(index).optString("gr");
            if (channelNr.equals("avi") && !url.contains("youtube.com") && !url.contains("youtu.be") && !url.contains("vk.com") && !url.contains("vkontakte.com")) {
                if (!currentGroup.isEmpty()) {
                    if (!channelGroup.isEmpty() && channelGroup.equals(currentGroup)) {
                        sourceList.add(listData.optString("chUrl"));
                        nameList.add(listData.optString("chName"));
                    }
                } else if (currentGroup.isEmpty() && channelGroup.isEmpty()) {
                    sourceList.add(listData.optString("chUrl"));
                    nameList.add(listData.optString("chName"));
                }
            }
        }
        Uri[] uris = new Uri[sourceList.size()];
        String[] names = new String[sourceList.size()];
        for (int i = 0; i < sourceList.size(); i++) {
            uris[i] = Uri.parse(sourceList.get(i));
            names[i] = nameList.get(i);
        }

        playSource = new ArchiveSources();
        playSource.uris = uris;
        playSource.names = names;
        return playSource;
    }

    // Open settings
    private void openSettings() {
        // Settings are reached through the no-list screen.
        tracker.send(new HitBuilders.EventBuilder().setAction("Launch").setCategory("Settings").build());
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
    }

    // Enter channel number
    private void showNumberInput() {
        // Shows the number field with a listener that appends digits on key-down, ignores their
        // release, and submits at once on OK.
        hideExitHint();
        numberInput.setVisibility(View.VISIBLE);
        numberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        Logger.log("Ignore this!");
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                mainHandler.removeCallbacks(numberSubmitTask);
                                jumpToChannel(pendingNumber);
                                break;
                            default:
                                pressHandled = false;
                                break;
                        }
                    }
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    appendDigit(keyCode - KeyEvent.KEYCODE_0); // send digit
                } else {
                    pressHandled = false;
                }

                return pressHandled;
            }
        });
    }

    // Add digit to number input, restart with the new digit after 4 digits
    private void appendDigit(int digit) {
        // Keeps up to four digits; a fifth restarts the number, e.g. 1234 then 5 gives 5. Each
        // digit restarts the 1.5 second submit timer.
        numberInput.append(Integer.toString(digit));
        CharSequence currentText = numberInput.getText();
        if (currentText.length() > 4) {
            numberInput.setText(Integer.toString(digit));
            pendingNumber = digit;
        } else {
            pendingNumber = Integer.parseInt(currentText.toString());
        }
        mainHandler.removeCallbacks(numberSubmitTask);
        mainHandler.postDelayed(numberSubmitTask, 1500L);
    }

    // Change channel by number
    private void jumpToChannel(int index) {
        // Maps a typed number to a chData index, checks the PIN and starts playback; inside
        // Favourites the number is relative to the group.
        numberInput.setVisibility(View.GONE);
        numberInput.setText("");

        if (currentGroup > 0) {
            groupIsFavourite = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            groupIsFavourite = false;
        }

        // A number beyond the list goes to the Favourites group's pos, the channel just before the
        // favourites, when favourites exist and are not the current group; otherwise to the last
        // channel.
        if (index > lastChannelIndex) {
            if (!chData.optJSONObject(lastChannelIndex).optString("favPos").isEmpty() && !groupIsFavourite) {
                // Jump to last favourite
                index = chData.optJSONArray(0).optJSONObject(chData.optJSONArray(0).length() - 1).optInt("pos");
            } else {
                index = lastChannelIndex;
            }
        } else if (index == 0) {
            if (groupIsFavourite) {
                groupStart = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                index = groupStart + 1;
            } else {
                index = 1;
            }
        } else if (groupIsFavourite) {
            groupStart = chData.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            index += groupStart;
            if (index > lastChannelIndex) {
                index = lastChannelIndex;
            }
        }

        String parentRaw = chData.optJSONObject(index).optString("par");
        if (!parentRaw.isEmpty() && Prefs.get("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                promptParentPin(parentRaw, index);
            }
        } else {
            previousChannel = this.channelIndex; // needed for info bar display
            this.channelIndex = index;
            if (this.channelIndex < 1) {
                this.channelIndex = 1;
            }
            startChannelPlayback();
        }
    }

    // Toggle clock info
    private void toggleClock() {
        // Toggles the clock and saves the state for the next launch.
        if (clockView.getVisibility() == View.VISIBLE) {
            clockView.setVisibility(View.GONE);
            Prefs.put("fsClock", "off");
        } else {
            clockView.setVisibility(View.VISIBLE);
            Prefs.put("fsClock", "on");
        }
    }

    // Resume playback
    private void resumePlayer() {
        // Resumes only a paused player and confirms with a toast when the info bar is hidden; the
        // bar then hides after two seconds.
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            if (player != null && player.getPlayWhenReady()) {
                bitrateView.setText("Resumed");
                if (infoBar.getVisibility() == View.GONE) {
                    showToast("Resumed");
                }
                mainHandler.removeCallbacks(infoBarTimeoutTask);
                mainHandler.postDelayed(infoBarTimeoutTask, 2000L);
            }
        }
    }

    // Pause playback
    private void pausePlayer() {
        // Pauses only a playing player, mirroring resumePlayer.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            bitrateView.setText("Paused");
            if (infoBar.getVisibility() == View.GONE) {
                showToast("Paused");
            }
            mainHandler.removeCallbacks(infoBarTimeoutTask);
            mainHandler.postDelayed(infoBarTimeoutTask, 2000L);
        }
    }

    private void togglePlayPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                pausePlayer();
            } else {
                resumePlayer();
            }
        }
    }

    // Restart playback
    private void restartPlayer() {
        // Rebuilds the player on the current stream; the spinner and message are skipped when
        // ended is set.
        if (!ended) {
            if (loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            if (infoBar.getVisibility() == View.GONE && channelMenu.getVisibility() == View.GONE) {
                showToast("Restarting");
            } else {
                bitrateView.setText("Restarting...");
            }
        }

        if (player != null) {
            releasePlayer();
        }
        preparePlayer();
    }

    /**
     * Delay grows with the attempt: 250 ms at -1, then 500, 750, and 1000 ms for the check that
     * gives up.
     */
    public void scheduleRetry() {
        Logger.log("runRetry");
        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        retryEnabled = true;
        repeatHandler.removeCallbacks(retryTask);
        repeatHandler.postDelayed(retryTask, (retryCount + 2) * 250);
    }

    /**
     * Starting from -1 three restarts run (counts 0, 1, 2); the next failure reaches 2 and gives
     * up, releasing the player. A ready state resets the counter through resetRetry.
     */
    public void retryConnect() {
        Logger.log("retryCount " + retryCount);
        if (retryCount < 2) {
            Logger.log("Retrying " + retryCount + "..");
            if (retryEnabled) {
                retryCount++;
                bitrateView.setText("Retrying " + retryCount + "..");
                if (player != null) {
                    restartPlayer();
                }
            }
        } else {
            resetRetry();
            bitrateView.setText("Connect failed!");
            loadingSpinner.setVisibility(View.GONE);
            if (player != null) {
                releasePlayer();
            }
        }
    }

    /**
     * Called on a ready state; retryEnabled false also stops a stray retryTask from restarting.
     */
    public void resetRetry() {
        retryCount = 0;
        ended = false;
        retryEnabled = false;
        repeatHandler.removeCallbacks(retryTask);
    }

    // Aspect ratio mode
    private void applyAspectMode(String mode) {
        // Check for manual selection
        if (mode.equals("manual")) {
            // A manual press shows the label for 1.2 seconds and stores the new mode per channel
            // code; mode 1, the default, removes the entry instead.
            hideExitHint();
            mainHandler.removeCallbacks(aspectHideTask);
            aspectLabel.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(aspectHideTask, 1200L);
            aspectMode++;
            if (aspectMode == 1) {
                Prefs.remove("ar-" + channelNumberCode);
            } else {
                Prefs.put("ar-" + channelNumberCode, Integer.toString(aspectMode));
            }
        } else if (!Prefs.get("ar-" + channelNumberCode).isEmpty()) {
            // Saved value for this channel
            aspectMode = Integer.parseInt(Prefs.get("ar-" + channelNumberCode));
        } else {
            aspectMode = 1; // set default
        }
        // The value is passed straight to the player view's resize mode; zoom sets aspectMode to 0
        // so the next press returns to letterbox.
        switch (aspectMode) {
            case 1:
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
                aspectMode = 0; // restart
                break;
            default:
                break;
        }
    }

    // Exit confirmation
    private void showExitHint() {
        // The first exit key shows the hint for three seconds; a second one within that time
        // closes every activity of the task.
        mainHandler.removeCallbacks(exitHideTask);
        exitLabel.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(exitHideTask, 3000L);
        if (exitPending) {
            mainHandler.removeCallbacks(exitHideTask);
            finishAffinity();
        }
        exitPending = true;
    }

    /**
     * Any other action cancels a pending exit.
     */
    private void hideExitHint() {
        mainHandler.removeCallbacks(exitHideTask);
        exitLabel.setVisibility(View.GONE);
        exitPending = false;
    }

    // Adjust volume
    private void adjustVolume(Integer percent) {
        // Clamps to 0..100 (97 + 5 gives 100), shows the bar for one second, moves focus to it so
        // further UP and DOWN keys arrive at its listener, applies and saves the level.
        volume += percent;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        mainHandler.removeCallbacks(volumeHideTask);
        volumePanel.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(volumeHideTask, 1000L);
        volumePanel.requestFocus();
        volumePanel.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean pressHandled = true;

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            volumePanel.setVisibility(View.GONE);
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            adjustVolume(5);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            adjustVolume(-5);
                            break;
                        default:
                            pressHandled = false;
                            break;
                    }
                }

                return pressHandled;
            }
        });
        volumeBar.setProgress(volume);
        if (player != null) {
            player.setVolume(volume / 100.0f);
        }
        Prefs.put("currentVolume", Integer.toString(volume));
    }

    /**
     * Cancels the previous toast so messages never queue up.
     */
    private void showToast(String text) {
        toast.cancel();
        toast = Toast.makeText(FullscreenActivity.this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    //------------ System methods -------------

    // Go home
    private void goHome() {
        // Sends the user to the launcher without finishing this activity.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    // Apply the channel user agent to the data source
    private void refreshAgent() {
        // Pushes the channel's user agent to App and rebuilds the data source factory only when it
        // changed; an empty agent resets App's default once.
        if (!agent.isEmpty()) {
            if (!agent.equals(lastAgent)) {
                lastAgent = agent;
                ((App) getApplication()).setUserAgent(lastAgent);
                dataSourceFactory = getDataSourceFactory(true);
            }
        } else {
            if (!agent.equals(lastAgent)) {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = getDataSourceFactory(true);
            }
            lastAgent = "";
        }
    }

    // Hide soft keyboard
    public static void hideSoftKeyboard(Context context, View view) {
        // Hides the soft keyboard opened for the PIN field.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // System full screen mode
    public void enableImmersiveMode() {
        // Hides the status and navigation bars and lays the content out behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onStart() {
        // Reports a screen view for analytics each time the activity becomes visible.
        super.onStart();
        Logger.log("onStart " + getClass().getSimpleName());
        tracker.setScreenName("Live");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        // The player is released whenever the activity is no longer visible; onRestart retunes.
        super.onStop();
        Logger.log("onStop " + getClass().getSimpleName());
        repeatHandler.removeCallbacks(epgRefreshTask);
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log("onSaveInstanceState " + getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // While playing, the activity keeps playing behind others when visible-behind is granted
        // and not disabled in App; otherwise the first pause releases the player and later ones
        // only pause it.
        super.onPause();
        Logger.log("onPause " + getClass().getSimpleName());
        if (player != null) {
            if (player.getPlayWhenReady()) {
                if (requestVisibleBehind(true) && !App.visibleBehindDisabled) {
                    Logger.log("release playing test");
                } else if (playOnResume) {
                    releasePlayer();
                    playOnResume = false;
                } else {
                    player.setPlayWhenReady(false);
                }
            } else {
                requestVisibleBehind(false);
            }
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        // The system revoked visible-behind, so playback pauses.
        Logger.log("onVisibleBehindCanceled " + getClass().getSimpleName());
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
        super.onVisibleBehindCanceled();
    }

    @Override
    public void onResume() {
        // Records this screen as the last state, restores immersive mode and resumes a paused
        // player.
        super.onResume();
        Logger.log("onResume " + getClass().getSimpleName());
        Prefs.put("lastState", "fullscreen");
        enableImmersiveMode();
        Logger.log("player " + player);
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onRestart() {
        // Rereads settings that may have changed elsewhere and retunes, forcing a rebuild even for
        // the same channel.
        super.onRestart();
        Logger.log("onRestart " + getClass().getSimpleName());
        readBufferSettings();
        loadButtonMode();
        if (chData == null) {
            finishToNoList();
        } else {
            channelChanged = true;
            if (channelMenu.getVisibility() == View.VISIBLE) {
                tuneChannel();
            } else {
                startChannelPlayback();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears session-only preferences, including the PIN unlock.
        super.onDestroy();
        Logger.log("onDestroy " + getClass().getSimpleName());
        // Clear helper local preferences
        Prefs.remove("firstRun");
        Prefs.remove("chanHistory");
        Prefs.remove("parentCode");
    }

    // Player configuration
    private void preparePlayer() {
        // Loads the channel's track preferences and user agent, builds a player when none exists,
        // and prepares it with a media source for streamUri.
        loadAudioPreference();
        loadSubsPreference();
        refreshAgent();
        if (player == null) {
            // The DefaultLoadControl takes the 65536-byte allocator segments, min and max buffer,
            // and the buffer required to start and to restart after a stall.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, null, 2);
            adaptiveTrackFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new TrackSelectorImpl();
            if (subtitleTrack == null) {
                // Disable subtitles by default
                trackSelector.setRendererDisabled(3, true);
            }
            currentSource = null;
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl(
                    new DefaultAllocator(true, 65536),
                    minBufferMs, maxBufferMs,
                    bufferSize,
                    rebufferSize
            ));
            player.addListener(this);
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
        }
        // Any URI containing m3u8, even in its query string, is forced to HLS, because type
        // inference otherwise looks only at the extension.
        String hint = "m3u8";
        if (!streamUri.toString().contains("m3u8")) {
            hint = "";
        }

        if (player != null) {
            player.prepare(buildMediaSource(streamUri, hint));
            player.setVolume(volume / 100.0f);
            applyAspectMode("auto"); // Apply saved setting on load
        }
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // Chooses the media source from the content type: 0 DASH, 1 SmoothStreaming, 2 HLS, 3
        // progressive; manifests load without the bandwidth meter while segments use the metered
        // factory.
        int type;
        if (TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType(uri);
        } else {
            type = Util.inferContentType("." + overrideExtension);
        }
        MediaSource source;
        switch (type) {
            case 0:
                source = new DashMediaSource(uri, getDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), playbackHandler, eventListener);
                break;
            case 1:
                source = new SsMediaSource(uri, getDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), playbackHandler, eventListener);
                break;
            case 2:
                source = new HlsMediaSource(uri, dataSourceFactory, playbackHandler, eventListener);
                break;
            case 3:
                source = new ExtractorMediaSource(uri, dataSourceFactory,
                        new DefaultExtractorsFactory(), playbackHandler, eventListener);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return source;
    }

    // Release player
    private void releasePlayer() {
        // Resets every track field so the next stream rebuilds its track lists, then releases the
        // player and clears its related references.
        ended = false;
        audioTrack = null;
        currentAudioIndex = -1;
        subtitleTrack = null;
        currentSubsIndex = -1;
        selectedTrackType = 1;
        videoTrackGroups = null;
        audioTrackGroups = null;
        subtitleTrackGroups = null;
        trackSelection = null;
        mappedTracks = null;
        audioTracks.clear();
        subtitleTracks.clear();
        if (player != null) {
            playerView.getSubtitleView().setCues(null);
            playWhenReady = true; // resume on return
            clearResumePosition();
            player.release();
            player = null;
            trackSelector = null;
            eventListener = null;
        }
    }

    private void saveResumePosition() {
        // Stores the window and position only for seekable streams; otherwise the same sentinel
        // written by clearResumePosition.
        savedWindow = player.getCurrentWindowIndex();
        savedPosition = player.isCurrentWindowSeekable() ? Math.max(0L, player.getCurrentPosition()) : -9223372036854775807L;
    }

    private void clearResumePosition() {
        savedWindow = -1;
        savedPosition = -9223372036854775807L;
    }

    private DataSource.Factory getDataSourceFactory(boolean useBandwidthMeter) {
        // Asks App for a factory, metered when requested.
        return ((App) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // State 2 is buffering, 3 ready and 4 ended; the status text goes to the bitrate field.
        String status = "Connecting...";
        switch (state) {
            case 1:
                break;
            case 2:
                if (loadingSpinner.getVisibility() == View.GONE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                status = "Buffering...";
                break;
            case 3:
                // Playback works again, so the retry counter resets and the info bar hides after
                // four seconds unless the detail panel is open.
                resetRetry();
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                Format format = player.getVideoFormat();
                // Shows the video resolution, or Live when the stream has no video format.
                status = format == null ? "Live" : format.width + "x" + format.height;
                if (!buffering && infoBar.getVisibility() == View.VISIBLE) {
                    mainHandler.removeCallbacks(infoBarTimeoutTask);
                    if (channelInfoPanel.getVisibility() != View.VISIBLE) {
                        mainHandler.postDelayed(infoBarTimeoutTask, 4000L);
                    }
                }
                break;
            case 4:
                status = "Ended";
                // An ended live stream is restarted silently.
                ended = true;
                restartPlayer();
                break;
            default:
                status = "Unknown";
                break;
        }

        bitrateView.setText(status);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity() {
        // After an error, discontinuities record the resume position.
        if (errorSeen) {
            saveResumePosition();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Turns decoder failures into a message, stops for good on a failed YouTube resolution,
        // re-prepares at once when the source fell behind the live window, and otherwise schedules
        // a retry.
        Logger.log("onPlayerError " + error.type);
        String errorString = null;

        if (error.type == 1) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            } else {
                errorString = null;
            }
        } else if (error.type == 0 && streamUri.toString().contains("yt-fail")) {
            bitrateView.setText("Stream failed!");
            loadingSpinner.setVisibility(View.GONE);
            if (player != null) {
                releasePlayer();
            }
            return;
        }
        if (errorString != null) {
            showMessage(errorString);
        }

        errorSeen = true;

        if (isSourceError(error)) {
            // Player restart on source errors
            clearResumePosition();
            preparePlayer();
        } else if (retryCount >= 0) {
            // After the first failure of a channel ended is set so later restarts skip the restart
            // message.
            ended = true;
            scheduleRetry();
        } else {
            scheduleRetry();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Warns with a toast when the video or audio tracks present cannot be played (track type 2
        // or 1 with support value 1).
        mappedTracks = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTracks != null) {
            if (mappedTracks.getTrackTypeRendererSupport(2) == 1) {
                showToastResource(R.string.error_unsupported_video);
            }
            if (mappedTracks.getTrackTypeRendererSupport(1) == 1) {
                showToastResource(R.string.error_unsupported_audio);
            }
        }
    }

    private void showToastResource(int resourceId) {
        showMessage(getString(resourceId));
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private static boolean isSourceError(ExoPlaybackException error) {
        // Walks the source exception's cause chain for BehindLiveWindowException.
        if (error.type == 0) {
            Throwable cause = error.getSourceException();
            while (cause != null) {
                if (cause instanceof BehindLiveWindowException) {
                    return true;
                }
                cause = cause.getCause();
            }
        }
        return false;
    }

    private void readBufferSettings() {
        // The saved value sets the buffer needed to start playback (default 2500 ms); after a
        // stall twice that is needed, e.g. 3000 gives 6000, and 0 falls back to 1000 ms.
        if (!Prefs.get("bufferSize").isEmpty()) {
            bufferSize = Integer.parseInt(Prefs.get("bufferSize"));
        } else {
            bufferSize = 2500;
        }
        if (bufferSize == 0) {
            rebufferSize = 1000;
        } else {
            rebufferSize = bufferSize * 2;
        }
        minBufferMs = 15000;
        maxBufferMs = 30000;
    }

    // Load channels async
    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread: fetch, then merge favourites into the list, then restore the
            // saved channel and group against the merged list.
            fetchChannelData();
            chData = ChannelMerger.merge(chData, favList);
            restoreChannelState();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On the UI thread: inserts the error entry when the list is empty, then restores
            // preferences, sorts unless the cached list is already sorted, and starts the first
            // playback.
            showPlaylistError();
            restorePrefs();
            if (Prefs.get("sortSet").isEmpty()) {
                sortChannels();
            } else {
                sorted = true;
                updateSortLabel();
            }

            applyChannelData();
            channelsReady = true;
            startChannelPlayback();
        }
    }

    // Group EPG loader, reloads at most once a minute
    private class EpgRefreshTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Group EPG is fetched at most once per epoch minute; a second menu opening in the
            // same minute reuses groupEpg.
            epgUpdated = false;
            Calendar rightNow = Calendar.getInstance();
            currentMinute = (int) (rightNow.getTimeInMillis() / 60000L);

            if (lastEpgMinute != currentMinute) {
                Logger.log("Load new EPG data!");
                if (!isCancelled()) {
                    loadEpg();
                    Logger.log("EPG data received!");
                }
                // An empty response leaves lastEpgMinute at -1 so the next opening fetches again.
                if (epgEmpty) {
                    // retry next time
                    lastEpgMinute = -1;
                } else {
                    epgUpdated = true;
                    lastEpgMinute = currentMinute;
                }
            }
            return epgUpdated;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The menu opens whether or not new data arrived.
            showChannelList();
        }
    }

    // Load program async
    private class ProgramLoadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Requests the programme list for channelNumberCode; the list opens only when a
            // response was parsed.
            JSONObject singleUrlParameters = new JSONObject();
            try {
                singleUrlParameters.put("channel", URLEncoder.encode(channelNumberCode, "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.log(e);
            }

            if (!isCancelled()) {
                archiveProgram = HttpHelper.toJsonObject(HttpHelper.fetch("http://epg.siptv.eu/common/scripts/get_prog_local.php", singleUrlParameters));
            }

            return archiveProgram != null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showArchiveList();
            }
        }
    }

    // Load archive day async
    private class ArchiveLoadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Fetches the day set by computeArchiveDay; the list is rebound and the date shown
            // afterwards.
            if (!isCancelled()) {
                fetchArchiveUpdate();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean results) {
            super.onPostExecute(results);
            showArchiveDays(archiveList);
            arcDate.setVisibility(View.VISIBLE);
        }
    }

    // Single EPG for infobar and menu
    private class SingleEpgTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * infobar fills the info bar, menu fills the channel menu's EPG panel.
         */
        String mode;

        public SingleEpgTask(String mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The channel code and name are URL-encoded into the request; the response replaces
            // currentEpg for both modes.
            JSONObject singleEpgParameters = new JSONObject();
            try {
                singleEpgParameters.put("channel", URLEncoder.encode(channelNumberCode, "UTF-8"));
                singleEpgParameters.put("ch_name", URLEncoder.encode(channelTitle, "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.log(e);
            }
            if (!isCancelled()) {
                currentEpg = HttpHelper.toJsonObject(HttpHelper.fetch("http://epg.siptv.eu/common/scripts/get_single_local.php", singleEpgParameters));
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mode.equals("infobar")) {
                updateInfoBar();
            } else if (mode.equals("menu")) {
                showChannelEpg();
            }
        }
    }
}
