/*
 * Shows a radio playlist in a list with play, pause and stop controls, and keeps it in step with a
 * bound AudioService that plays the audio and an AudioCacheService that tracks downloaded copies.
 * The playlist is either built straight from resource arrays or, when it needs expanding, obtained
 * from Radio247822_PlaylistManager, which is driven by intents and answers through local
 * broadcasts that PlaylistManagerReceiver turns back into the playlist field. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * service-dependent code checks audioService and cacheService for null. When the service connects
 * holding an equal playlist, the activity adopts the service's instance, so the list, the service
 * and CacheSyncTask see one object. Long-press menus lead to a progress dialog that starts a
 * metadata fetch and then to a track info dialog, and that state is saved across recreation.
 */
package com.pritafen.arabicmusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the activity, it is PlaylistAdapter's click listener for the control buttons, its
 * row click listener and its row context-menu builder, so the adapter passes row positions
 * straight into playTrack and onCreateItemContextMenu.
 */
public class Radio247822 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean autoStart = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Holds the swatch colour last passed to onToolbarSwatchReady, which paints the music controls
	 * background with it.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept even when no title view exists, so
	 * onSaveInstanceState can store it under "StatusText" and the audio receiver can compare it
	 * with the no_track string.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; the binder's
	 * reference can also yield null, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheBindRequested work like audioBound and bindRequested. onStart binds only
	 * when both are false, and onStop unbinds when either is true, so a bind whose connection
	 * never arrived is still released.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is started on each cache-service connection and cancelled in onStop; its result
	 * only decides whether the list is redrawn.
	 */
	private Radio247822.CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. setTrackInfo writes them,
	 * onSaveInstanceState saves them and onCreate restores them, so the dialog can be filled again
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched behind progress dialog 3. It is saved as a parcelable,
	 * and a restored non-null value makes onCreate treat track info as pending. showTrackInfo, a
	 * cancelled progress dialog, a failed asset open and onDestroy clear it.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a live stream's uri with this value, and an equal uri opens the info
	 * dialog without a fetch. It is volatile so a value written on another thread is seen by the
	 * UI thread, and it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by Radio247822_PlaylistManager rather than
	 * built in place. It decides whether onStop saves the playlist, whether onRestart reloads it
	 * and whether the refresh menu item is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
	 * by whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and a
	 * service, so the first track starts at most once per launch.
	 */
	private boolean playOnStart;
	/**
	 * Set while a configuration change retains the activity instance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item kept by onCreateOptionsMenu. It is null before the menu exists or when
	 * refresh was removed, and then showRefreshProgress only records a pending request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu can expand the item then; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. Its OK button or cancel clears it,
	 * it is saved across recreation, and it gates the refill in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be replaced by the service's equal instance on
	 * connection, or by the manager's loaded or expanded list, so a reference kept across those
	 * calls may point at an older object.
	 */
	private Playlist playlist;
	private CacheSession playbackConnection;
	/**
	 * The seek bar and track title view are looked up lazily and set to null in onStop, so the
	 * next lookup finds the views afresh. A null trackTitleView also tells updatePlaybackUi to
	 * refresh the title.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset. onCreate replaces it with the app name's string id.
	 */
	int themeColor = -1;
	/**
	 * pendingRequestCode and pendingRingtoneType carry a ringtone request (1 ringtone, 2
	 * notification, 3 alarm) and its track index across the permission dialogs and the system
	 * settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences on every onStart; it is STREAM until then.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already
	 * showing instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarColor overwrites both colours: primaryColor when a colour is given or the
	 * toolbar theme resolves, and secondaryColor on every call.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * audioBound is true from onServiceConnected until a disconnect or onStop. bindRequested marks
	 * a bind issued in onStart or playTrack, so onStart does not bind twice.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching actions
	 * in onContextItemSelected; shareActionEnabled separately controls the share item in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blink tick; stopTimeBlink leaves the time view visible whatever its value.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on that looper. It
	 * defers dialog changes out of onPrepareDialog and runs showTrackInfo's dialog swap.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent;
	 * onServiceConnected or refreshPlaylistView consumes it once.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on each bind. It refreshes the controls first and starts the time blink when the
		// service is paused on this playlist. It then reconciles the two playlists and decides on
		// autoplay last, because that step needs the reconciled playlist for its isSameAs checks.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceReference.get() may yield null, hence the null checks that follow.
			Radio247822.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio247822.this.audioBound = true;
			Radio247822.this.updatePlaybackUi();
			// isPlayingPlaylist still compares against the activity's own instance here, before
			// the reconciliation below.
			if (Radio247822.this.audioService != null && Radio247822.this.isPlayingPlaylist()
					&& Radio247822.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio247822.this.startTimeBlink();
			}
			// With no playlist yet, as while the manager is still loading it, nothing is
			// reconciled and autoplay waits for refreshPlaylistView.
			if (Radio247822.this.playlist != null && Radio247822.this.audioService != null) {
				Playlist servicePlaylist = Radio247822.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// An equal playlist in the service wins: the activity and the adapter switch
					// to the service's instance, so its current index and playback state show in
					// the list.
					if (Radio247822.this.playlist.isSameAs(servicePlaylist)) {
						Radio247822.this.playlist = servicePlaylist;
						Radio247822.this.audioService.playerType = 3;
						Radio247822.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio247822.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by the activity's, with the
					// same player type and autoplay setting used on every hand-over in this class.
					Radio247822.this.audioService.setPlaylist(Radio247822.this.playlist);
					Radio247822.this.audioService.playerType = 3;
					Radio247822.this.audioService.setAutoPlay(false);
				}
				// A track index from the launching intent takes precedence over playOnStart. Both
				// are cleared so a later rebind does not start playback again. As in refreshList,
				// only a stopped service, or one paused on another playlist, is started.
				AudioService service = Radio247822.this.audioService;
				// Example: a service paused on another playlist gives true, one paused on this
				// playlist gives false, and a playing service gives false.
				boolean startAllowed = service.isStopped()
						|| (service.isPaused() && !Radio247822.this.playlist.isSameAs(service.getPlaylist()));
				if (Radio247822.this.autoPlayTrack >= 0) {
					if (startAllowed) {
						Radio247822.this.playTrack(Radio247822.this.autoPlayTrack);
					}
					Radio247822.this.autoPlayTrack = -1;
					Radio247822.this.playOnStart = false;
					return;
				}
				if (Radio247822.this.playOnStart) {
					if (startAllowed) {
						Radio247822.this.playTrack(0);
					}
					Radio247822.this.playOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy, so a
			// non-null audioService alone does not show that the service is connected.
			Radio247822.this.audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio247822.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio247822.this.cacheBound = true;
			// The service's current file is set and the per-activity file named below is handed to
			// startMergeAndDelete before the sync task starts, so the task reads the cache after
			// both calls.
			Radio247822.this.cacheService.setCurrentFile("audio_cache.dat");
			Radio247822.this.cacheService.startMergeAndDelete("Radio247822_cache.dat");
			// The activity field must be set before execute, because doInBackground reads
			// everything through it.
			Radio247822.this.cacheSyncTask = new CacheSyncTask();
			Radio247822.this.cacheSyncTask.activity = Radio247822.this;
			Radio247822.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio247822.this.cacheBound = false;
			Radio247822.this.playbackConnection = null;
		}
	};
	// Toggles the visibility of the current time view to make it blink.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio247822.this.timeCurrentView != null) {
				// Each tick applies the flag and then flips it. A tick with blinkVisible false
				// hides the time and sets the flag true, and the next tick shows the time again,
				// so the time disappears and returns on alternate ticks.
				if (Radio247822.this.blinkVisible) {
					Radio247822.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio247822.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Radio247822.this.blinkVisible = !Radio247822.this.blinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself one second later for as long as the service reports playing. It posts on
	 * the seek bar when there is one and on the time view otherwise, and onStop removes it from
	 * both.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (Radio247822.this.audioService != null) {
				if (Radio247822.this.seekBar != null) {
					int position = Radio247822.this.audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if (position != -1) {
						Radio247822.this.seekBar.setProgress(position);
						Radio247822.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio247822.this.seekBar.setProgress(position);
						Radio247822.this.setTimeText("0:00");
					}
					if (Radio247822.this.audioService.isPlaying()) {
						Radio247822.this.seekBar.postDelayed(Radio247822.this.progressTicker, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is refreshed; setTimeText looks up the
				// time view if needed before the reschedule uses it.
				int position = Radio247822.this.audioService.getPosition();
				if (position != -1) {
					Radio247822.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio247822.this.setTimeText("0:00");
				}
				if (Radio247822.this.audioService.isPlaying()) {
					Radio247822.this.timeCurrentView.postDelayed(Radio247822.this.progressTicker, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Details go in parentheses after the title in artist,
	 * album, year order, skipping empty fields: title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)", only album "B" gives "Song (B)", and no details give "Song". An item
	 * without a title falls back to its url, a null item to an empty string, and the result always
	 * passes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For remote files the uri is appended after a space, as in "Song (A) <uri>".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Lowercases the fixed type name, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Uses a fixed file name rather than this class's own preferences, so the "PLAYLIST_MODE" and
	 * "REPEAT_MODE" values written here sit in a file that other code can open by the same name.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.pritafen.arabicmusic.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Resolves the play order from the saved "PLAYLIST_MODE" value first, then from the activity's
	 * playlist, then from the service, and uses SEQUENTIAL when none is available. A saved name
	 * that is not a PlayOrder constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder playOrder = null;
		SharedPreferences preferences = this.getAudioPreferences();
		String savedOrder = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedOrder != null) {
			playOrder = Playlist.PlayOrder.valueOf(savedOrder);
		}
		if (playOrder == null) {
			if (this.playlist != null) {
				playOrder = this.playlist.playOrder;
			} else if (this.audioService != null) {
				playOrder = this.audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Always OFF. It is the repeat mode reapplied to a freshly loaded or expanded playlist, and
	 * the starting point of the repeat toggle when there is no playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the sound type used by setAsRingtone to its display name: 1 is ringtone, 2 is
	 * notification sound and 4 is alarm sound. Any other value throws, and the callers in this
	 * class pass only these three.
	 */
	private String getSoundTypeName(int soundType) {
		int nameRes;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					nameRes = R.string.ringtone;
					break;
				case 2:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return this.getString(nameRes);
	}

	/**
	 * Collapses the refresh action view and clears the pending flag, so a menu created later does
	 * not show progress again.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as its
	 * maximum age; callers pass 86400000 ms (24 hours) or 0. The answer arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, and on the latter PlaylistManagerReceiver falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.LOAD", null, this, Radio247822_PlaylistManager.class);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247822_playlist.json");
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Builds a playlist without tracks that carries the folder, expand mode, saved play order and
	 * repeat OFF, then starts the expand with the four track resource arrays. The manager answers
	 * with PLAYLIST_EXPANDED, or with ERROR and status ERROR_EXPANDING, and either one hides the
	 * refresh progress shown here. The expanded list is saved to the same file loadPlaylist reads.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio247822_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.audioFolder = "Radio247822/radio_playlist_7";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playOrder = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		// The shell is passed through this static slot rather than through the intent, so it is
		// set before startService.
		Radio247822_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247822_track_files);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247822_track_titles);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247822_track_descriptions);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247822_track_types);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247822_playlist.json");
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
	 * saved scroll position. It consumes any pending autoplay once both a playlist and a service
	 * exist, mirroring onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio247822));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// && binds tighter than ||. The condition reads "stopped, or (paused and on a
				// different playlist)", so a playlist the service is already playing is not
				// restarted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				// The index is cleared even if the start was refused, so it is used at most once.
				this.autoPlayTrack = -1;
			} else {
				// Without an autoplay index or playOnStart nothing is started, and playOnStart
				// stays untouched.
				if (!this.playOnStart) {
					return;
				}
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.playOnStart = false;
		}
	}

	/**
	 * Records the request, then runs it at once when storage permission is already granted (0 is
	 * PERMISSION_GRANTED). Otherwise it asks for the permission, first through an explanation
	 * dialog when Android says one should be shown. A system request reports back in
	 * onRequestPermissionsResult with the same code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Since showConfirmDialog
						// attaches this listener to both buttons, only the positive answer keeps
						// the pending pair and requests the permission.
						switch (which) {
							case -2:
								Radio247822.this.pendingRequestCode = -1;
								Radio247822.this.pendingRingtoneType = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Radio247822.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio247822.this.pendingRequestCode);
								return;
							default:
								Radio247822.this.pendingRequestCode = -1;
								Radio247822.this.pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio247822.this.pendingRequestCode = -1;
						Radio247822.this.pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

		} else {
			// Request codes map to sound types: 1 to 1, 2 to 2 and 3 to 4, the same mapping
			// onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1:
					this.setAsRingtone(trackIndex, 1);
					break;
				case 2:
					this.setAsRingtone(trackIndex, 2);
					break;
				case 3:
					this.setAsRingtone(trackIndex, 4);
					break;
				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Stores the request and explains the need before opening the system screen that grants
	 * write-settings access to this package. The screen returns to onActivityResult with request
	 * code 50, which continues with requestStoragePermission if access was granted.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Radio247822.this.pendingRequestCode = -1;
						Radio247822.this.pendingRingtoneType = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
						Radio247822.this.startActivityForResult(intent, 50);
						return;
					default:
						Radio247822.this.pendingRequestCode = -1;
						Radio247822.this.pendingRingtoneType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio247822.this.pendingRequestCode = -1;
				Radio247822.this.pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Reads "listIndex" from this activity's private preferences; it is 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the manager to
	 * write it to the same file loadPlaylist reads. The manager reports PLAYLIST_SAVED, which the
	 * receiver ignores.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.SAVE", null, this, Radio247822_PlaylistManager.class);
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247822_playlist.json");
		Radio247822_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
	 * the playlist's playback state name and current index. commit writes synchronously, so the
	 * values are stored before the caller continues.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones (type 1), the device has a phone radio. Each
	 * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist's
	 * audio folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Applies the mode to the service, the playlist and the shared preferences in that order. The
	 * toast appears only for a non-empty msg, and the options menu always passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}

	}

	/**
	 * Writes the order to both the activity's playlist and the service's, which may be the same
	 * object, then saves it under "PLAYLIST_MODE", where getShuffleMode looks first.
	 */
	private void setShuffleMode(Playlist.PlayOrder playOrder, String msg) {
		if (this.playlist != null) {
			this.playlist.playOrder = playOrder;
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
		}

		SharedPreferences sharedPrefs = this.getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}

	}

	/**
	 * Looks the time view up on first use; with no such view in the layout the call does nothing.
	 */
	private void setTimeText(String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}

	}

	/**
	 * statusText is set before the view lookup, so the text is kept for onSaveInstanceState even
	 * when no title view exists.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * okListener is attached to both buttons and receives the button id in which; cancelListener
	 * covers dismissal by back or by a touch outside the dialog.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it leaves
	 * startProgressWhenReady set so onCreateOptionsMenu expands the item later.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.startProgressWhenReady = pending;
	}

	/**
	 * Creates the shared Toast lazily with empty text and then sets the message; null or empty
	 * messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	/**
	 * Makes the time view visible again, so a blink stopped mid-cycle does not leave it hidden.
	 */
	private void stopTimeBlink() {
		if (this.blinkTimer != null && this.timeCurrentView != null) {
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Zeroes both the seek bar and the time text, looking up the seek bar on first use.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for that name exists. CacheSyncTask calls it on its background thread.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return this.cacheService != null && filename != null && filename.length() > 0
				&& new File(this.cacheService.getFilePath(filename)).exists();
	}

	/**
	 * A null uri never counts as new; any other uri does unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	// Hands the given playlist to the audio service, keeping the track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over unchanged. When the service
		// already holds the activity's own object, only the state is copied. Otherwise the service
		// must hold an equal playlist, or nothing is handed over, and the current index is carried
		// across. Example: the service's index 3 no longer matches its current item, which sits at
		// position 5 of the new list, so 5 is selected. A miss by both item and url yields -1,
		// which goes through isValidIndex before use.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameObject(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service had a playlist, its playback state is copied onto the new
				// list, so the list shows playing or paused correctly after the swap.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio247822_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Shows pause only while the service is playing this activity's playlist and shows play in
	 * every other case, so exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Does nothing unless the service is bound and holds this playlist. With a loaded track it
	 * shows the position and, while playing, starts the one-second ticker. The title is fetched
	 * from the service only when trackTitleView is null, as after playTrack or onStop clear it.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.isTrackLoaded()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressTicker, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no grant, so the result
	 * there is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * 50 is the code used by requestWriteSettings. If access was granted, the stored request
	 * continues to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Play hands the activity's playlist to the service and starts it at the playlist's current
	 * index, or at 0 without a playlist. Prev and next go through the service while it plays this
	 * playlist; otherwise they only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as on, so the toggle always lands on one
				// of the two.
				if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * The group id encodes the action and the item id is the track index, as set in
	 * onCreateItemContextMenu. -1 and unknown groups fall through to the super handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info is not fetched here. The item is stored and progress dialog 3 is shown, and
		// its onPrepareDialog starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.gettingTrackItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 first obtain write-settings access when it is missing, then storage
		// permission. They use request codes 1 to 3, which later map to sound types 1, 2 and 4.
		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, itemId);
					} else {
						this.requestWriteSettings(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, itemId);
					} else {
						this.requestWriteSettings(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, itemId);
					} else {
						this.requestWriteSettings(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String text = this.buildNowPlayingText(item);
							// Falls back to the app name in the listening_to format when the built
							// text is empty.
							String shareText = text.length() == 0
									? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Downloads a remote, non-live track and plays it afterwards through a PendingIntent
			// that carries the track index, player type, playlist id, manager prefix and title. A
			// second PendingIntent nested inside it reloads this playlist file. The bound cache
			// service is called directly; otherwise the same request reaches it as a DOWNLOAD
			// intent.
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// Taken before the second RequestCodes.next() below, so the play intent
						// and the load intent get different codes.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.pritafen.arabicmusic.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio247822_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pritafen.arabicmusic.extra.TITLE", title);
						}

						Intent playlistManagerIntent = Radio247822_PlaylistManager.createLoadIntent(this, "Radio247822_playlist.json");
						// PendingIntent.getService with FLAG_IMMUTABLE reuses any live pending intent
						// that has the same request code and an equal intent, and that check
						// ignores extras. Each call takes a fresh RequestCodes.next() value so the
						// load intent and the play intent are not merged with earlier ones that
						// carry another track index.
						playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.download(item.url, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without playback, again only for remote, non-live tracks.
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadIfNeeded(item.url);
						} else {
							Intent downloadIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.cacheService.cancelDownload(item.url);
					}
				}
				break;
			// Both groups play the chosen row.
			case 14:
			case 15:
				this.playTrack(itemId);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the index is valid.
			// The intent carries no index, so the command applies to the service's current track.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// While the service plays this playlist, the track is sought to 0 and its cached size
			// reset. Otherwise only the cached size is reset, which needs the bound cache service.
			// The list is redrawn only if something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy of the row's url, through the bound service or through a
			// DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(item.url);
						} else {
							Intent deleteIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item.url);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Sets up the controls and the list, restores saved dialog and menu state, and reads the
	 * launching intent. It then obtains the playlist from a manager load already under way, by
	 * starting a load, or by building it from resources when no expansion is needed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio247822_activity_title);

		boolean trackInfoPending;
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id its layout gives it.
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppUtils.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			// trackInfoPending is true when the info dialog was showing or a fetch was under way;
			// it later selects a maximum age of 0 for the playlist load instead of 24 hours.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A recreated activity, or one opened from the notification, does not start playback by
		// itself.
		this.playOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is already loading, no second request is sent. A fresh start only
		// recomputes the refresh flags, and progress is shown if the manager is expanding.
		if (Radio247822_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio247822_track_types, R.array.Radio247822_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio247822_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio247822_track_types, R.array.Radio247822_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed when track info was open or pending.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown at once; autoplay then waits only for the service connection.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.audioFolder = "Radio247822/radio_playlist_7";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio247822_track_files,
						R.array.Radio247822_track_titles, R.array.Radio247822_track_descriptions,
						R.array.Radio247822_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playOrder = this.getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshPlaylistView();
			}
		}

		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the toolbar theme's foreground colour.
		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is the
	 * indeterminate progress shown while fetching; cancelling it stops the task and removes the
	 * dialog, so the next showDialog(3) creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Radio247822.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio247822.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (Radio247822.this.trackInfoTask != null) {
							Radio247822.this.trackInfoTask.cancel(true);
							Radio247822.this.trackInfoTask = null;
							Radio247822.this.gettingTrackItem = null;
							Radio247822.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) when enabled. Refresh is kept only
	 * when needRefreshAction is set, and a progress request made before the menu existed is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the fetch thread if it is running.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true, while the rest and the two shuffle items also reach super. Share
	 * text prefers the service's now-playing text, excluding the no_track string, plus the url of
	 * a remote track; then the playlist's current item; then the app name in the listening_to
	 * format.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result1;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result1 = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets refreshPlaylistView restore it when the
				// expanded list arrives.
				this.saveScrollPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result1 = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result1 = true;
				} else {
					result1 = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result1 = true;
				} else {
					result1 = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result1 = true;
				} else {
					result1 = false;
				}
				break;
			case R.id.share:
				String shareTitle = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
						shareTitle = currentTitle;
					}
					AudioItem sharedTrack = audioService.getCurrentItem();
					if ((sharedTrack != null) && (sharedTrack.isRemote())) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += sharedTrack.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = shareTitle.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : shareTitle;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				result1 = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				setShuffleMode(order, null);
				result1 = false;
				break;
			case R.id.shuffle_mode_on:
				Playlist.PlayOrder order1 = Playlist.PlayOrder.SHUFFLE;
				setShuffleMode(order1, null);
				result1 = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result1 = true;
				break;
			default:
				result1 = false;
		}

		return result1 || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the index current for restoreScrollPosition.
		this.saveScrollPosition();
		this.configChanging = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields only while showingTrackInfo is set, and each
	 * section with an empty value hides its heading, divider and text. Dialog 3 starts the fetch
	 * for gettingTrackItem, choosing by item type between a stream metadata task, an asset task
	 * and a remote task.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog prepared) {
		super.onPrepareDialog(dialogId, prepared);
		if (dialogId == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio247822.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem trackItem = this.gettingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastBadHtml.
					// Otherwise the dialog opens with LoadResult.empty() and makes no network
					// call.
					if (this.hasNewHtml(trackItem.url)) {
						this.gettingTrackItem = trackItem;
						StreamMetadataTask task = new StreamMetadataTask(new Radio247822_TrackInfoLoadListener(this, trackItem));
						this.trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
					} else {
						this.showTrackInfo(trackItem, LoadResult.empty());
					}
				} else {
					this.gettingTrackItem = trackItem;
					if (trackItem.isAsset()) {
						AssetMetadataTask assetsTask = new AssetMetadataTask(new Radio247822_TrackInfoResultHandler(this, trackItem));
						this.trackInfoTask = assetsTask;

						try {
							String path = trackItem.url;
							// The asset path joins folder and url: folder
							// "Radio247822/radio_playlist_7" and url "a.mp3" give
							// "Radio247822/radio_playlist_7/a.mp3". A null or empty folder leaves
							// the url as it is. openFd throws IOException when the asset cannot be
							// opened as a file descriptor.
							String folder = this.playlist.audioFolder;
							String result;
							if (folder != null && !"".equals(folder)) {
								result = folder + "/" + path;
							} else {
								result = path;
							}

							assetsTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(result)});
						} catch (IOException e) {
							e.printStackTrace();
							// The task and the item are cleared at once, so a later
							// onSaveInstanceState does not save a fetch that never started.
							this.trackInfoTask = null;
							this.gettingTrackItem = null;
							if (this.handler != null) {
								// This is posted rather than called directly, so the dialog swap
								// happens after onPrepareDialog returns.
								this.handler.post(new Radio247822_TrackInfoResetRunnable(this, trackItem));
							}
						}
					} else {
						// Any other item, neither live nor an asset, is fetched as a remote file
						// by its url.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio247822_TrackInfoResultHandler(this, trackItem));
						this.trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch, as when the dialog is restored without a saved item, the
				// progress dialog is removed, and an error toast shown, on the next loop pass rather
				// than from inside its own prepare call.
				this.handler.post(new Radio247822_TrackInfoErrorRunnable(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 become sound types 1, 2 and 4, and only a granted first result acts.
	 * The pending pair is cleared afterwards in every case, including denial and codes handled by
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Acts only for expandable playlists. A manager status of EXPANDED starts another expand,
	 * SAVED reloads with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio247822_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the retained instance is returned; onPause clears it again.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog and written only while the dialog is showing.
	 * The other fields are written every time, null strings included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START intent and binds the cache service, each guarded by its
	 * flag pair so that repeated onStart calls do not bind twice. It registers the three local
	 * receivers once each and then refreshes the controls for a service that may already be bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerMode(this);
		if (!this.audioBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. It also stops the ticker and the blink
	 * and forgets cached views, so onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio247822_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.audioBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound || this.cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressTicker);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressTicker);
		}
		this.stopTimeBlink();

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	/**
	 * -1 means no swatch colour and leaves the controls background as it was. bodyColor is passed
	 * on as the text colour, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Example: with -1 and a toolbar theme, the theme's foreground colour becomes primaryColor;
	 * with no theme (id 0), primaryColor keeps its earlier value. secondaryColor comes from the
	 * theme and the primary colour, or equals the primary colour without a theme. The play, pause
	 * and stop icons and the title and time texts are tinted with the primary colour.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
				this.primaryColor = textColor;
			}
		} else {
			this.primaryColor = textColor;
		}

		this.secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}
		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap. The posted steps remove the
	 * progress dialog, store the fields, reset the scroll, set the flag and show dialog 2 in that
	 * order, because onPrepareDialog reads the fields and the flag.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio247822.this.removeDialog(3);
					Radio247822.this.setTrackInfo(item, info);
					Radio247822.this.trackInfoScrollY = 0;
					Radio247822.this.showingTrackInfo = true;
					Radio247822.this.showDialog(2);
					Radio247822.this.hasNewHtml(item.url);
				}
			});
		}

	}

	/**
	 * LoadResult.empty() is compared by identity, so only that shared instance counts as no data.
	 * With data, a non-empty song title follows the item title after a blank line. The stream
	 * section lists status, current and unique, peak and maximum listeners, and bitrate, one per
	 * line, and a non-zero status reads as online. Artist, album and year are always blanked, so
	 * only the title, stream section and description can show.
	 */
	private void setTrackInfo(AudioItem item, LoadResult info) {
		String trackInfoString;
		if (info != null && info != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			trackInfoString = new StringBuilder()
					.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			trackInfoString = "";
		}

		this.trackInfoShoutcast = trackInfoString;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Selects the index in the playlist first, then sends a play request only if the adapter has
	 * an item at that index and audioService is set. The title view is forgotten so that
	 * updatePlaybackUi refreshes the title. If the service is not connected, the play intent is
	 * also used to bind, and onServiceConnected then updates the UI.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.audioBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	/**
	 * Each entry's group id is the action and its item id is the row index, which
	 * onContextItemSelected decodes. The ringtone entry also needs a phone radio, and no entries
	 * are added for an invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
	 * PHONE_TYPE_NONE (0) does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService("phone");
		return telMgr == null || telMgr.getPhoneType() != 0;
	}

	/**
	 * True only when the service holds a playlist equal to the activity's; most UI updates from
	 * the service depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with repeat OFF and
	 * the saved play order, sync it into the service and refresh the list. Only the loaded case
	 * saves it again and restarts the paused blink, and only the expanded case hides the refresh
	 * progress. NOT_LOADED falls back to expanding, and ERROR hides the progress only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useQueue = true;
			if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||. The queue is used unless there is no service or the
				// service holds a different, non-null playlist. The check runs before the field is
				// replaced, so it compares against the old playlist.
				if (Radio247822.this.audioService == null || Radio247822.this.audioService.getPlaylist() != null && !Radio247822.this.audioService.getPlaylist().isSameAs(Radio247822.this.playlist)) {
					useQueue = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = Radio247822.this.getShuffleMode();
				Playlist refreshedList = Radio247822_PlaylistManager.getCurrentPlaylist();
				if (refreshedList != null) {
					Radio247822.this.playlist = refreshedList;
					Radio247822.this.playlist.repeatMode = repeatMode;
					Radio247822.this.playlist.playOrder = playOrder;
					Radio247822.this.syncServicePlaylist(Radio247822.this.playlist);
					Radio247822.this.refreshPlaylistView();
					Radio247822.this.savePlaylist();
					if (useQueue) {
						Radio247822.this.audioService.setPlaylist(Radio247822.this.playlist);
						Radio247822.this.audioService.playerType = 3;
					}
					Radio247822.this.updatePlaybackUi();
					if (Radio247822.this.audioService != null && Radio247822.this.isPlayingPlaylist()
							&& Radio247822.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio247822.this.startTimeBlink();
					}
				}
				return;
			}
			if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio247822.this.expandPlaylist();
				return;
			}
			if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Radio247822.this.audioService == null || Radio247822.this.audioService.getPlaylist() != null && !Radio247822.this.audioService.getPlaylist().isSameAs(Radio247822.this.playlist)) {
					useQueue = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = Radio247822.this.getShuffleMode();
				Playlist expandedList = Radio247822_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					Radio247822.this.playlist = expandedList;
					Radio247822.this.playlist.repeatMode = repeatMode;
					Radio247822.this.playlist.playOrder = playOrder;
					Radio247822.this.syncServicePlaylist(Radio247822.this.playlist);
					Radio247822.this.refreshPlaylistView();
					if (useQueue) {
						Radio247822.this.audioService.setPlaylist(Radio247822.this.playlist);
						Radio247822.this.audioService.playerType = 3;
					}
				}

				Radio247822.this.hideRefreshProgress();
				return;
			}
			// This reads as "the action is ERROR"; PLAYLIST_SAVED and unknown actions do nothing.
			if (!"com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Radio247822.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist. State changes set
	 * the controls and end with a list redraw, position changes move the seek bar and time, text
	 * changes set the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio247822.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pritafen.arabicmusic.extra.STATE");
				intent.getIntExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, the pause button and a reset position.
					case Preparing:
						if (Radio247822.this.audioService != null) {
							Radio247822.this.setTrackTitle(Radio247822.this.audioService.getNowPlayingText());
						}
						Radio247822.this.updatePlayPauseButtons(true);
						Radio247822.this.stopTimeBlink();
						if (Radio247822.this.seekBar != null) {
							Radio247822.this.seekBar.setProgress(0);
						}
						Radio247822.this.setTimeText("0:00");
						break;
					// A stopped service clears the title unless it already reads no_track.
					case Stopped:
						Radio247822.this.resetProgress();
						Radio247822.this.updatePlayPauseButtons(false);
						Radio247822.this.stopTimeBlink();
						if (Radio247822.this.statusText != null && !Radio247822.this.statusText.equals(Radio247822.this.getString(R.string.no_track))) {
							Radio247822.this.setTrackTitle("");
						}
						break;
					case Playing:
						Radio247822.this.updatePlaybackUi();
						Radio247822.this.updatePlayPauseButtons(true);
						Radio247822.this.stopTimeBlink();
						break;
					// Paused shows play and makes the time blink.
					case Paused:
						Radio247822.this.updatePlayPauseButtons(false);
						Radio247822.this.startTimeBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter recyclerAdapter = Radio247822.this.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio247822.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
					Radio247822.this.seekBar.setProgress(seekPosition);
					Radio247822.this.setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
				Radio247822.this.setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped and the title is not already no_track, matching what Stopped
				// does.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Radio247822.this.audioService != null && Radio247822.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Radio247822.this.statusText != null
							&& !Radio247822.this.statusText.equals(Radio247822.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Radio247822.this.getString(R.string.no_track);
				}

				Radio247822.this.setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pritafen.arabicmusic.broadcast.ERROR".equals(action)) {
				// A present error message replaces the title.
				String errorMessage = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio247822.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since every step reads the activity through it from the
		 * background thread.
		 */
		Radio247822 activity;

		/**
		 * Without a playlist or a cache service it returns false at once. For each entry known to
		 * the cache, a set cached flag is cleared when the cache is unusable or the file is gone.
		 * A DOWNLOADED entry without the flag is flagged if the file exists and reset to NONE
		 * otherwise. With the audio service bound, QUEUED remote non-live tracks are downloaded
		 * when allowed, PLAYING or STREAMING entries that are not this playlist's current item
		 * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the service.
		 * The result tells whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				boolean cacheUsable = NetworkUtils.isCacheUsable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, playingThisPlaylist is false, so every
					// PLAYING or STREAMING entry is stopped whatever isCurrentItem says.
					AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					changed = false;
					// Checking isCancelled on each pass lets onStop's cancel end the loop between
					// items.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(itemUri);
								if (cacheItem.cached) {
									if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(itemUri, true);
									} else {
										this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										this.activity.cacheService.downloadIfNeeded(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										// A stopped service leaves the current item's state
										// untouched.
										continue;
									}
									service = this.activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(itemUri, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = currentPlaylist.size();
					changed = false;
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String uri = item.url;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
