/*
 * Runs as an Android service that keeps a map of cached audio items keyed by source URL and drives
 * helper services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read the map under a file name, and AudioCacheUpdater records downloads in maps of other files.
 * Results come back as local broadcasts to four inner receivers, which update the current map and
 * rebroadcast their own AudioCache events. Maps are kept in a static registry by file name, and
 * registerCache is called before a saver or loader starts. Downloads are counted in pendingUrls
 * and activeDownloads, which hold the foreground notification until the last one ends. Status
 * changes stamp lastChangeTime, and a confirmed save copies its start time into lastSaveTime;
 * comparing the two decides whether a save is needed.
 */
package com.pritafen.arabicmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession, so clients bound through onBind can query and change items of whichever
 * map is current.
 */
public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Name of the file whose map is in cache. It is empty until onStartCommand picks the default.
	 * Download and cancel intents carry it, so downloader broadcasts can be matched back to the
	 * current file.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends. The saver receiver consumes it, and startLoader
	 * clears it when it starts that same file.
	 */
	private String queuedFilename = "";
	
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * File the saver is writing now. startSaver skips a new request for the same name, and only
	 * saver broadcasts naming it are handled. Any end result resets it to "".
	 */
	private String savingFilename;
	/**
	 * File the loader is reading now. startLoader ignores a repeat request for it, and only cancel
	 * or error broadcasts naming it are acted on.
	 */
	private String loadingFilename;
	
	/**
	 * When non-null, this receives each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheSession.CacheStatusCallback statusListener;
	
	/**
	 * Source URLs whose downloads were started and have not ended. Every removal sets the field
	 * back to null once the set empties, so each reader checks for null first.
	 */
	private Set<String> pendingUrls;
	
	/**
	 * Counts calls to showForegroundNotification. Every end path decrements it and clamps it at
	 * zero. At zero the map is saved if changed and the service leaves the foreground.
	 */
	private int activeDownloads;
	
	/**
	 * Set on each status change and after each load or merge, and compared with lastSaveTime by
	 * hasPendingChanges.
	 */
	private long lastChangeTime;
	/**
	 * Takes the saveStartTime of the last confirmed save, not the time it finished. Example: a
	 * save starts at 1000, a change lands at 1500, and SAVED then arrives; lastSaveTime becomes
	 * 1000, which is below 1500, so the change still counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	
	/**
	 * Value passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Attached to whichever map is current. It stamps the change time, which makes the next
	 * saveIfChanged write, then broadcasts STATUS_CHANGE and forwards the event to the optional
	 * listener.
	 */
	private CacheSession.CacheStatusCallback statusCallback =
		new CacheSession.CacheStatusCallback() {
			@Override
			public void onStatusChanged(String filename, CacheItem.CacheState state) {
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChanged(filename, state);
				if (statusListener != null) {
					statusListener.onStatusChanged(filename, state);
				}
			}
		};

	/**
	 * Given to maps so that deletions they perform are reported as a DELETED broadcast, or as an
	 * ERROR broadcast with a formatted message when the deletion failed.
	 */
	private AudioCacheMap.DeleteCallback fileDeleteCallback =
		new AudioCacheMap.DeleteCallback() {
			@Override
			public void onFileDeleted(String key, String path, boolean isSuccessful) {
				if (isSuccessful) {
					broadcastDeleted(key, path);
				} else {
					broadcastError(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
	
	/**
	 * Field-initialised map. onCreate replaces it only when it is null or AudioCacheMap.EMPTY, and
	 * then attaches the status callback.
	 */
	private AudioCacheMap cache =
		new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);

    /**
     * Every call uses the same notification id, so repeated starts replace one notification while
     * the counter records one more active download.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
	
	/**
	 * Process-wide registry of maps by file name, shared by all instances. It is created lazily as
	 * a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null map removes the entry for the name, and a null or empty name is ignored. The registry
	 * is created on the first call that has a usable name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name, for a registry that does not exist yet, or for a name with
	 * no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		return cache;
	}
	
	/**
	 * Stores a true flag under "notfound_" plus the file name in the service's private
	 * preferences. apply() writes it in the background. startMergeAndDelete then skips that name.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
	        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					String key = "notfound_";
					key += filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}
	
    /**
     * The map is registered under the name before the saver starts, so it can be found with
     * getCache. A request for the file already being saved is dropped. saveStartTime is stamped
     * before the start, so changes made during the save stay newer than it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
    		if (!filename.equals(savingFilename)) {
	    		Intent saverIntent =
	    				new Intent(AudioCacheService.this, AudioCacheSaver.class);
	    		registerCache(filename, cache);
	            saverIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
	            savingFilename = filename;
	            saveStartTime = System.currentTimeMillis();
	            ContextCompat.startForegroundService(this, saverIntent);
    		}
        }
    }

	/**
	 * When a map is already registered for the file, it is adopted. Both callbacks are reattached
	 * because that map may not carry this service's callbacks. When keeping is asked and the map
	 * differs, the in-use map is first merged into it.
	 */
	private void selectFile(String filename, boolean saveCurrentCache) {
		AudioCacheMap fileCache = getCache(filename);
		// No registered map for this file means it has not been loaded yet. Work goes on in the
		// map in use (a new one unless it is kept) while the loader runs, and its LOADED
		// broadcast calls selectFile again for the same file.
		if (fileCache == null) {
			// With saveCurrentCache the in-use map is kept and registered under the new name, so
			// items added before any file was chosen carry over. Otherwise the file starts from an
			// empty map.
			cache = (saveCurrentCache && cache != null) ? cache : new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
			cache.statusCallback = statusCallback;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			fileCache.deleteCallback = fileDeleteCallback;
			fileCache.statusCallback = statusCallback;
			// Merging is skipped when both references point to the same map, which is the case
			// when the null branch registered the current map and the loader left it in place.
			if (saveCurrentCache && cache != null && fileCache != cache) {
				fileCache.merge(cache);
			}
			cache = fileCache;
		}
		// Set in both branches, so the LOADED broadcast for this file matches currentFilename and
		// calls selectFile again.
		currentFilename = filename;
	}

	/**
	 * Returns false for an empty name or for a missing flag.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean isNotFound = false;
		if (filename != null && filename.length() > 0) {
	        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (sp != null) {
				String key = "notfound_";
				key += filename;
				isNotFound = sp.getBoolean(key, false);
			}
		}
		return isNotFound;
	}

	/**
	 * Saves the current map under the current name only when a status change is newer than the
	 * start of the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Tells clients the file already exists at destination, so no download was started.
	 */
	private void broadcastAlreadyCached(String sourceUrl, String destination) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", destination);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Used before switching files: it registers the outgoing map under its own name and saves it
     * there.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveItem(currentFilename);
    }
	
	/**
	 * The state is sent by its enum name, so receivers compare strings.
	 */
	private void broadcastStatusChanged(String filename, CacheItem.CacheState state) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.STATUS", state.name());
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Both times start at 0, so this is false until the first change. A strict comparison means a
	 * change stamped at the same millisecond as the save start counts as saved.
	 */
	private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
	
    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later, then
     * reused. Progress updates change this same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
            		getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

	/**
	 * ArraySet ignores duplicates, so a URL reported more than once is held only once.
	 */
	private void addPendingUrl(String sourceUrl) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(sourceUrl);
    }

	/**
	 * Always saves the current map, whatever the name. A SAVE_CACHE request naming another file
	 * writes the current map under that name.
	 */
	private void saveItem(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Ignores an empty name and a name that is already loading. The LOADED, CANCELLED,
	 * FILE_NOT_FOUND or ERROR broadcast that follows is handled in AudioCacheLoaderReceiver.
	 */
	final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
        		&& !filename.equals(loadingFilename)) {
        	Intent loaderIntent =
        			new Intent(AudioCacheService.this, AudioCacheLoader.class);
        	loaderIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
        	loadingFilename = filename;
        	startService(loaderIntent);
        	if (filename.equals(queuedFilename)) {
        		queuedFilename = "";
        	}
        }
	}

	/**
	 * The setters below change the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}
	
	public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setSizeAndStatus(key, size, state);
		}
	}
	
	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setStatus(key, state);
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which onReceive in FileDownloaderReceiver starts for
	 * downloads that belong to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				
                String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.KEY");
				
                if (key != null && key.length() > 0) {
					
					String path = intent.getStringExtra("com.pritafen.arabicmusic.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
					// The autoplay PendingIntent travels in the broadcast. A cancelled
					// PendingIntent is swallowed, so playback is simply skipped.
					if (autoplay) {
						PendingIntent autoplayIntent =
								(PendingIntent)intent.getParcelableExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) { }
						}
					}

					// Only downloads this service counted adjust the counter. For other keys
					// clients still get the DOWNLOADED broadcast.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						// Clamping at zero keeps extra end events from driving the count negative.
						// At zero, unsaved changes are written before stopForeground(true) removes
						// the notification.
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
                }
			} else if ("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
                }
			}
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. isCurrent is true when the download was started for the
	 * current file. Events for other files are applied only when the current map also holds the
	 * URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (filename != null && filename.equals(currentFilename));
			// Marks the item DOWNLOADING, counts it as pending (duplicates collapse), and relays
			// the event to clients.
			if ("com.pritafen.arabicmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						String path = intent.getStringExtra("com.pritafen.arabicmusic.extra.TO_PATH");

						cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addPendingUrl(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.pritafen.arabicmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						String path = intent.getStringExtra("com.pritafen.arabicmusic.extra.TO_PATH");
						// The item gets both its downloaded flag and its DOWNLOADED state, and the
						// autoplay intent fires before clients are told.
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent =
									(PendingIntent)intent.getParcelableExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) { }
							}
						}
						// Computed before the URL leaves pendingUrls, because afterwards isPending
						// would always report false.
						boolean isPending = isCurrent || isPending(key);

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						
						broadcastDownloaded(key, path);
						if (isPending) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: let the updater record it there.
					if (!isCurrent) {
						String path = intent.getStringExtra("com.pritafen.arabicmusic.extra.TO_PATH");
						if (filename != null && filename.length() > 0
								&& key != null && key.length() > 0
								&& path != null && path.length() > 0) {
							Intent updaterIntent =
									new Intent("com.pritafen.arabicmusic.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, AudioCacheService.this.getApplicationContext(),
											AudioCacheUpdater.class);
							if (intent != null) {
								// All extras of the downloader broadcast are copied, then the file
								// name, key and path are set and AUTOPLAY is forced to false,
								// replacing the copied value. The updater's result returns through
								// AudioCacheUpdaterReceiver.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.pritafen.arabicmusic.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.pritafen.arabicmusic.extra.KEY", key);
							updaterIntent.putExtra("com.pritafen.arabicmusic.extra.PATH", path);
							updaterIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
			                ContextCompat.startForegroundService(
			                		AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.pritafen.arabicmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						long downloadedBytes = intent.getLongExtra("com.pritafen.arabicmusic.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.pritafen.arabicmusic.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.pritafen.arabicmusic.extra.TO_PATH");
						String filenamePortion = "";
						if (path != null) {
							filenamePortion = path;
							int pos = filenamePortion.lastIndexOf('/');
							if (pos < 0) {
								pos = filenamePortion.lastIndexOf('\\');
							}
							if (pos >= 0) {
								filenamePortion = filenamePortion.substring(pos + 1);
							}
						}
						Notification notification = getNotificationBuilder()
				                .setContentText(filenamePortion)
				                .setProgress((int)totalBytes, (int)downloadedBytes, false)
				                .build();
				        
				        // Posted with the foreground notification's id, so it updates that
				        // notification in place.
				        notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.pritafen.arabicmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						if (isCurrent || isPending(key)) {
							if (pendingUrls != null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
                }
			} else if ("com.pritafen.arabicmusic.FileDownloader.broadcast.ERROR".equals(action)) {
		        String key = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						cache.setStatus(key, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastError(key, message);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(key)) {
							if (pendingUrls != null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
                }
			}
			
		}
    }

	/**
	 * Tells clients the file for sourceUrl is now at path.
	 */
	final void broadcastDownloaded(String sourceUrl, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sets only the downloaded flag, not the state.
	 */
	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setDownloaded(key, flag);
		}
	}
	
	/**
	 * Returns true when the URL is already pending, a download was started, or the cached file
	 * exists. Returns false for an empty URL, a missing map or no network. The foreground
	 * notification is shown only when the downloader is started.
	 */
	public final boolean download(String sourceUrl, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		// A URL already pending returns true at once, so repeated requests never start a second
		// downloader.
		if (!isPending(sourceUrl)) {
			if (cache != null && sourceUrl != null && sourceUrl.length() > 0) {
				result = true;
				// forceDownload skips the cached check. Both download paths below send the same
				// extras.
				if (forceDownload || !cache.isCached(sourceUrl)) {
					if (NetworkUtils.isAvailable()) {
						cache.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);
						// The cache directory is created first, and the new destination is stored
						// in the map so getPath returns it for the TO_PATH extra.
						File subdirectory = new File(cache.getDirectory());
						subdirectory.mkdirs();
						String to = cache.createPath(sourceUrl);
						cache.setPath(sourceUrl, to);
						Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", cache.getPath(sourceUrl));
						// The accept header, the OVERWRITE flag and the list holding "text/html"
						// are passed to the downloader as extras.
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.ACCEPT_HEADER", "audio/*");
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", autoplay);
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.TIMESTAMP", System.currentTimeMillis());
		                if (autoplayIntent != null) {
		                	downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
		                }
						downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						downloaderIntent.putStringArrayListExtra("com.pritafen.arabicmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(downloaderIntent);
						// The foreground notification and the pending entry are added only after
						// the downloader has been started.
						showForegroundNotification(getNotificationBuilder().setContentText("").build());
						addPendingUrl(sourceUrl);
					} else {
						// With no network the item keeps its earlier state and the call reports
						// false.
						result = false;
					}
				} else {
					// Marked cached but checked on disk: an existing file becomes READY with
					// ALREADY_IN_CACHE, a missing one is downloaded again.
					String from = cache.getPath(sourceUrl);
					File fromFile = new File(from);
					if (fromFile.exists()) {
						cache.setStatus(sourceUrl, CacheItem.CacheState.READY);
						broadcastAlreadyCached(sourceUrl, from);
					} else {
						if (NetworkUtils.isAvailable()) {
							cache.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);
							File subdirectory = new File(cache.getDirectory());
							subdirectory.mkdirs();
							String to = cache.createPath(sourceUrl);
							cache.setPath(sourceUrl, to);
							Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", cache.getPath(sourceUrl));
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.ACCEPT_HEADER", "audio/*");
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", autoplay);
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.TIMESTAMP", System.currentTimeMillis());
			                if (autoplayIntent != null) {
			                	downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
			                }
							downloaderIntent.putExtra("com.pritafen.arabicmusic.extra.OVERWRITE", false);
							ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
							unacceptableMimeTypes.add("text/html");
							downloaderIntent.putStringArrayListExtra("com.pritafen.arabicmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
							startService(downloaderIntent);
							showForegroundNotification(getNotificationBuilder().setContentText("").build());
							addPendingUrl(sourceUrl);
						} else {
							result = false;
						}
					}
				}
			}
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns "" once onDestroy has cleared the map.
	 */
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	/**
	 * Joins fileName under the current cache directory.
	 */
	public final String getFilePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getPath();
	}

	final void broadcastDeleted(String sourceUrl, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, for failures that have none.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILE",  "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Skips files flagged as not found and the current file. The loader runs with
	 * MERGE_AND_DELETE, and its result is handled in AudioCacheLoaderReceiver.
	 */
	public final void startMergeAndDelete(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
        	Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        	loaderIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
        	loaderIntent.putExtra("com.pritafen.arabicmusic.extra.MERGE_AND_DELETE", true);
        	startService(loaderIntent);
        }
	}

    /**
     * Handles AudioCacheLoader results, both for plain loads and for merge-and-delete runs.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache file into the current one, then delete the file.
			        	boolean wasMerged = false;
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							// The merge goes ahead only when a map is registered under the loaded
							// name.
							AudioCacheMap fileCache = getCache(filename);
							if (fileCache != null) {
								fileCache.deleteCallback = fileDeleteCallback;
								fileCache.statusCallback = statusCallback;
								if (fileCache != cache && cache != null) {
									// The in-use map is merged into the loaded one, which becomes
									// current and is registered under the current name.
									fileCache.merge(cache);
								}
								cache = fileCache;
								AudioCacheService.this.registerCache(currentFilename, cache);
					    		// The old file is removed from the app's file storage, flagged as
					    		// not found and dropped from the registry, so it is neither loaded
					    		// nor merged again.
					    		File cacheFile = getFileStreamPath(filename);
					    		String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task =
											new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
												@Override
												public void onComplete(boolean isSuccessful) { }
											});
									task.execute(new String[] { cacheFilePath });
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								wasMerged = true;
							}
						}
						if (wasMerged) {
							// Stamping a change makes the next saveIfChanged write the merged
							// result.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						
					} else if (filename.equals(currentFilename)) {

						// With keep set, the in-use map is merged into whatever map is registered
						// under the name, or re-adopted when both are the same object.
						selectFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						
		                // loadingFilename is reset only after a successful load of the current
		                // file.
		                loadingFilename = "";
					}
        		}
				
			} else if ("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		        String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
        			broadcastCancelled(filename);
	                loadingFilename = "";
                }
			} else if ("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
	                if (filename != null && filename.equals(loadingFilename)) {
	        			broadcastError();
		                loadingFilename = "";
	                }
				}
			} else if ("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
		            if (filename != null && filename.equals(loadingFilename)) {
		            	broadcastError();
		            	loadingFilename = "";
		            }
				}
			}
		}
    }

    /**
     * Every end result for the file being saved clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		        String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime takes the start time of this save, so changes made while it ran
                    // are still pending.
                    lastSaveTime = saveStartTime;
            		broadcastSaved(filename);
            		savingFilename = "";
                	if (queuedFilename != null && queuedFilename.length() > 0) {
                		startLoader(queuedFilename);
                		queuedFilename = "";
                	}
                }
			} else if ("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		        String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
        			broadcastCancelled(filename);
            		savingFilename = "";
                	if (queuedFilename != null && queuedFilename.length() > 0) {
                		startLoader(queuedFilename);
                		queuedFilename = "";
                	}
                }
			} else if ("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		        String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
        			broadcastError();
            		savingFilename = "";
                	if (queuedFilename != null && queuedFilename.length() > 0) {
                		startLoader(queuedFilename);
                		queuedFilename = "";
                	}
                }
			}
		}
	}

	/**
	 * Tells clients the named file's data is now in the current map.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * An empty name is ignored, and so is a switch to the current file while a map exists. With a
	 * current name, that map is saved and the new file starts fresh or from the registry. On the
	 * first call, when no name is set yet, the existing map is kept under the new name. Example:
	 * onStartCommand with currentFilename "" and the map from onCreate calls
	 * selectFile("audio_cache.dat", true).
	 */
	public final void setCurrentFile(String filename) {
    	if (filename.length() > 0) {
    		boolean currentHasData = false;
    		if (cache != null) {
	    		if (filename.equals(currentFilename)) {
	    			return;
	    		}
	    		currentHasData = true;
    		}
    		if (currentHasData) {
	    		if (currentFilename != null && currentFilename.length() > 0) {
	    			saveCurrent();
	    		} else {
	    			selectFile(filename, true);
	    			return;
	    		}
    		}
   			selectFile(filename, false);
    	}
	}

	/**
	 * Returns false for a null URL and for an empty set.
	 */
	final boolean isPending(String sourceUrl) {
		return ((pendingUrls != null) && sourceUrl != null && pendingUrls.contains(sourceUrl));
	}

	/**
	 * Tells clients a save of the named file was confirmed.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Relays the downloader's start to clients with source and destination.
	 */
	final void broadcastDownloading(String sourceUrl, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for both cancelled loads and cancelled saves, with the file name.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Downloads only when the file is not already cached, without autoplay.
	 */
	public final boolean downloadIfNeeded(String sourceUrl) {
		return download(sourceUrl, false, false, null);
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING items. The outcome comes back as a CANCELLED
	 * broadcast from the downloader.
	 */
	public final void cancelDownload(String sourceUrl) {
		if (cache != null) {
	        if (sourceUrl != null && sourceUrl.length() > 0) {
	        	CacheItem.CacheState cacheStatus = cache.getStatus(sourceUrl);
	        	if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING) {
	    			Intent cancelIntent = new Intent(
	    					"com.pritafen.arabicmusic.FileDownloader.action.CANCEL",
	    					null, getApplicationContext(), FileDownloader.class);
		            cancelIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", sourceUrl);
		            cancelIntent.putExtra("com.pritafen.arabicmusic.extra.TIMESTAMP", System.currentTimeMillis());
		            cancelIntent.putExtra("com.pritafen.arabicmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
		            startService(cancelIntent);
	        	}
	        }
		}
	}

	/**
	 * Returns true only with a map, a non-empty URL, a network reported as available and an item
	 * marked cached. An existing file is deleted in the background and the item is reset in the
	 * callback. A missing file resets the item at once. An empty path changes nothing but still
	 * returns true.
	 */
	public final boolean deleteItem(String sourceUrl) {
		boolean result = false;
		if (cache != null) {
	        if (sourceUrl != null && sourceUrl.length() > 0) {
	        	if (NetworkUtils.isAvailable()) {
                    if (cache.isCached(sourceUrl)) {
        				final String url = sourceUrl;
            			final String path = cache.getPath(sourceUrl);
                    	if (path != null && path.length() > 0) {
	            			File file = new File(path);
	            			if (file.exists()) {
		            			FileDeleteTask task =
		            					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
		            						@Override
		            						public void onComplete(boolean isSuccessful) {
		            			        		if (isSuccessful) {
		            			        			cache.setDownloaded(url, false);
		            			        			cache.setStatus(url, CacheItem.CacheState.READY);
		            								broadcastDeleted(url, path);
		            			        		} else {
		            			        			broadcastError(url, getString(R.string.unable_to_delete_file, path));
		            							}
		            						}
		            					});
		            			task.execute(new String[] { path });
		            		} else {
	            			cache.setDownloaded(url, false);
	            			cache.setStatus(url, CacheItem.CacheState.READY);
		            		}
	            		}
                    	result = true;
	        		}
	        	}
	        }
        }
		return result;
	}

	/**
	 * Returns CacheItem.empty() once the map is cleared.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cache != null) {
			item = cache.get(key);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	/**
	 * The query helpers below return false or "" when there is no map.
	 */
	public final boolean hasItem(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(key);
		}
		return result;
	}

	public final boolean isCached(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(key);
		}
		return result;
	}

	public final String getItemPath(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getPath(key);
		}
		return result;
	}

	public final String getItemName(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getName(key);
		}
		return result;
	}

	/**
	 * Error tied to a URL, with a readable message.
	 */
	final void broadcastError(String sourceUrl, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritafen.arabicmusic.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.pritafen.arabicmusic.extra.FILE", sourceUrl);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each bind gets a ServiceBinder wrapping this service.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
	
    /**
     * AudioCacheMap and NetworkUtils are initialised before any map is made or the network
     * checked. The channel is created before the first notification, and each receiver is
     * registered only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		
		AudioCacheMap.init(this);
		NetworkUtils.init(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
            		"audio_cache",
            		getString(R.string.audio_manager_notification_channel),
            		NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            
            notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// The map from the field initialiser is normally reused, so only a missing or EMPTY map is
		// replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
		}
		
		cache.statusCallback = statusCallback;
		
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pritafen.arabicmusic.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pritafen.arabicmusic.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pritafen.arabicmusic.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.arabicmusic.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The saving and loading names are reset when their receivers register, so no
                // stale name blocks a new request.
                savingFilename = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.arabicmusic.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
    }

    /**
     * Receivers are unregistered first, so late broadcasts cannot change state. The save runs
     * while the map still exists. The callbacks are then detached, because the registry may still
     * hold the map.
     */
    @Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
            savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
    	saveIfChanged();
    	
    	if (cache != null) {
    		cache.statusCallback = null;
    		cache.deleteCallback = null;
    	}
    	
    	// With no map, the item setters and queries fall back to their no-op or empty results.
    	cache = null;

		super.onDestroy();
    }
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}
	
	/**
	 * Every command first makes sure a current file is chosen, "audio_cache.dat" by default. START
	 * and SET_ITEM do nothing beyond that. START_NOT_STICKY means the system does not restart the
	 * service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();
	    if (currentFilename.length() == 0) {
	    	setCurrentFile("audio_cache.dat");
	    }
	    if (action.equals("com.pritafen.arabicmusic.AudioCache.action.START")) {
	    	
	    } else if (action.equals("com.pritafen.arabicmusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
            // An empty file name falls back to the current file. ONLY_IF_CHANGED skips the save
            // when nothing changed since the last confirmed one.
            if ((filename == null || filename.length() == 0) &&
            		currentFilename != null && currentFilename.length() > 0) {
            	filename = currentFilename;
            }
            
            boolean onlyIfChanged = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
            	saveItem(filename);
            }
	    } else if (action.equals("com.pritafen.arabicmusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pritafen.arabicmusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
            		currentFilename != null && currentFilename.length() > 0) {
            	filename = currentFilename;
            }

        	startLoader(filename);
	    } else if (action.equals("com.pritafen.arabicmusic.AudioCache.action.SET_ITEM")) {
	    	
	    } else if (action.equals("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD")) {
            boolean autoplay = false;
            PendingIntent autoplayIntent = null;
            String from = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
            // The OVERWRITE extra becomes the forceDownload argument.
            boolean overwrite = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
            autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
	    } else if (action.equals("com.pritafen.arabicmusic.AudioCache.action.DELETE")) {
	    	String from = intent.getStringExtra("com.pritafen.arabicmusic.extra.FROM_URI");
	    	deleteItem(from);
	    }
        return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
	    return true;
	}
}
