/*
 * Plays a queue of audio tracks and downloads audio and video files, through one shared instance.
 * playAudio, next and prev set activeIndex and activeAudio and reach go(), which builds a fresh
 * MediaPlayer. That player's completion listener chains to the next track (or repeats it) and its
 * error listener calls finish(). List listeners registered by key, plus one MusicPlayer view, hear
 * about track changes, pause state and position; a timer posts position ticks to the UI thread.
 * Downloads wait in downloadList and a background thread takes them one at a time: it re-fetches
 * the item from the VK API, streams the file to disk and schedules download() again on the UI
 * thread.
 */
package alex.app.mandv.Player;

import alex.app.mandv.API.Params;
import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.API.VK;
import alex.app.mandv.API.VKException;
import alex.app.mandv.AndroidUtilities;
import alex.app.mandv.AppSettings;
import alex.app.mandv.ApplicationLoader;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MediaController {

	/**
	 * Percent of the item now being transferred, reset to 0 when that item ends or fails.
	 */
	public int downloadProgress = 0;
	/**
	 * Static, so there is one flag for the whole process; it is true while a worker thread owns
	 * the head of downloadList.
	 */
	public static boolean isDownloading = false;
	/**
	 * Ids of queued items, kept in step with downloadList so checkDownload can answer by id.
	 */
	private ArrayList<String> downloadIds = new ArrayList<String>();
	/**
	 * Id of the item whose bytes are being transferred, or null between items.
	 */
	private String activeId = null;
	public ArrayList<FileModel> downloadList = new ArrayList<FileModel>();

	/**
	 * 0x20000 bytes, that is 128 KiB, for the read buffer.
	 */
	private static final int BUFFER_SIZE = 0x20000;

	/**
	 * When true, a finished track is prepared again instead of advancing.
	 */
	public boolean replay = false;
	public boolean random = false;

	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built object.
	 */
	static private volatile MediaController Instance = null;

	static private Runnable runnable = null;

	private final Object sync = new Object();

	private Timer progressTimer = null;
	private final Object progressTimerSync = new Object();

	/**
	 * One listener per list key; adding under an existing key replaces the earlier listener.
	 */
	private ArrayMap<String, MusicCenter> callBacks = new ArrayMap<String, MusicCenter>();

	private ArrayList<AudioModel> audios = new ArrayList<AudioModel>();
	/**
	 * Holds the unshuffled order while random mode is on, so removeRandom can restore it.
	 */
	private ArrayList<AudioModel> originalList = new ArrayList<AudioModel>();

	/**
	 * -1 means no track is selected; finish() resets it to this.
	 */
	private int activeIndex = -1;

	private boolean isPaused = false;

	/**
	 * True from go() until onPrepared fires, and while true getDuration reports 0.
	 */
	private boolean loading = true;

	private AudioModel activeAudio = null;

	private MusicPlayer musicPlayer = null;

	private MediaPlayer mediaPlayer = null;
	private static final long MIN_UPDATE_TIME = 1000;

	/**
	 * Reads the volatile field once outside the lock and checks again inside it, so only one
	 * instance is ever created.
	 */
	public static MediaController getInstance() {
		MediaController localInstance = Instance;
		if (localInstance == null) {
			synchronized (MediaController.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new MediaController();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Always discards the previous player first, so two tracks cannot play at once. Preparing is
	 * asynchronous, and playback begins only in onPrepared.
	 */
	private void go() {
		try {
			releaseMediaPlayer();
			loading = true;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(activeAudio.uri);
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// Replay rebuilds the player for the same activeAudio rather than
							// seeking back to the start.
							if (replay) {
								go();
							} else {
								next();
							}
						}
					});
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int what,
								int extra) {
							finish();
							return true;
						}
					});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starting here, not after prepareAsync, is required because the player cannot
					// start before it is prepared.
					mediaPlayer.start();
					loading = false;
					// Passing null as prev makes listeners redraw only the active row, now that
					// loading has finished.
					updates(activeAudio.itemId, null);

					Intent intent = new Intent(ApplicationLoader.applicationContext, MusicPlayerService.class);
					ApplicationLoader.applicationContext
							.startService(intent);

					startProgressTimer();
					if (musicPlayer != null && activeAudio != null) {
						musicPlayer.setAudio(activeAudio);
					}
				}
			});
			mediaPlayer.prepareAsync();
		} catch (Exception e) {

		}
	}

	/**
	 * Choosing the track that is already active toggles pause while its player exists; once the
	 * player is released it starts again. An index outside the list ends playback through finish().
	 */
	public void playAudio(ArrayList<AudioModel> _audios, int index) {
		// Any explicit pick turns repeat off.
		replay = false;
		String prev = null;
		try {
			if (activeAudio != null) {
				if (mediaPlayer != null && _audios.get(index).itemId.equals(activeAudio.itemId)) {
					play();
					return;
				}
				// The old id goes to updates so listeners can clear the old row as well as mark
				// the new one.
				prev = activeAudio.itemId;
			}
			audios = _audios;
			activeIndex = index;
			activeAudio = audios.get(activeIndex);
			isPaused = false;
			go();

			sendSetAudio();
			sendSetStatus();
			updates(activeAudio.itemId, prev);

			Intent intent = new Intent(ApplicationLoader.applicationContext, MusicPlayerService.class);
			ApplicationLoader.applicationContext
					.startService(intent);
		} catch (IndexOutOfBoundsException e) {
			finish();
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Compares by itemId, so a copy of the active track in another list also counts as active.
	 */
	public boolean isActive(String itemId) {
		if (activeAudio != null) {
			return activeAudio.itemId.equals(itemId);
		}
		return false;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void addMusicLisener(MusicCenter onMusicListener, String list) {
		callBacks.put(list, onMusicListener);
	}

	public void removeMusicListener(String list) {
		callBacks.remove(list);
	}

	/**
	 * Every registered list gets the active and previous ids; null for both means nothing is
	 * playing.
	 */
	private void updates(String active, String prev) {
		for (MusicCenter callBack : callBacks.values()) {
			callBack.updateAdapter(active, prev);
		}
	}

	private void updateDuration(int currrent) {
		for (MusicCenter callBack : callBacks.values()) {
			callBack.updateDuration(currrent);
		}
	}

	/**
	 * Callbacks for the single player view, held in musicPlayer.
	 */
	public interface MusicPlayer {
		void playerClose();

		void setAudio(AudioModel activeAudio);

		void updateDuration(int current);

		void setStatus(boolean isPaused);
	}

	/**
	 * Pushes the current track at once, so a view attached mid-playback shows it without waiting
	 * for the next change.
	 */
	public void setMusicPlayer(MusicPlayer musicPlayer) {
		this.musicPlayer = musicPlayer;
		if (musicPlayer != null && activeAudio != null) {
			musicPlayer.setAudio(activeAudio);
		}
	}

	private void sendSetAudio() {
		if (musicPlayer != null) {
			musicPlayer.setAudio(activeAudio);
		}
	}

	private void sendSetStatus() {
		if (musicPlayer != null) {
			musicPlayer.setStatus(isPaused);
		}
	}

	/**
	 * Callbacks for list screens, keyed in callBacks by the name passed to addMusicLisener.
	 */
	public interface MusicCenter {
		void updateAdapter(String active, String prev);

		void updateDuration(int i);
	}

	private void progressDownload(String id, int progress) {
		for (MusicCenter center : callBacks.values()) {
		}
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void goClosePlayer() {
		if (musicPlayer != null) {
			musicPlayer.playerClose();
		}
	}

	/**
	 * Toggles between pause and play; isPaused is read back from the player afterwards, so it
	 * matches the real state.
	 */
	public void play() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				stopProgressTimer();
			} else {
				mediaPlayer.start();
				startProgressTimer();
			}
			isPaused = !mediaPlayer.isPlaying();
			sendSetStatus();
			if (activeAudio != null) {
				updates(activeAudio.itemId, null);
			}

			Intent intent = new Intent(ApplicationLoader.applicationContext,MusicPlayerService.class);
			ApplicationLoader.applicationContext.startService(intent);
		}
	}

	/**
	 * Stepping back from index 0 gives -1, which wraps to the last track; for example, with 5
	 * tracks it plays index 4.
	 */
	public void prev() {
		try {
			releaseMediaPlayer();
			if (audios.size() == 0) {
				finish();
			}
			activeIndex--;
			if (activeIndex == -1) {
				// On an empty list this asks for index 1, which throws inside playAudio and ends
				// in finish().
				playAudio(audios, Math.abs(audios.size() - 1));
			} else {
				playAudio(audios, activeIndex);
			}
		} catch (NullPointerException e) {
			finish();
		}
	}

	/**
	 * Stepping forward past the last index wraps to 0; for example, with 5 tracks, index 4 goes to
	 * 5, and 5 is not less than 5, so it plays 0.
	 */
	public void next() {
		try {
			releaseMediaPlayer();
			if (audios.size() == 0) {
				finish();
			}
			activeIndex++;
			if (audios.size() > activeIndex) {
				playAudio(audios, activeIndex);
			} else {
				playAudio(audios, 0);
			}
		} catch (NullPointerException e) {
			finish();
		}
	}

	/**
	 * Stops the service and timer, drops the queue and active track, then tells listeners (with
	 * null ids) and the player view to close.
	 */
	public void finish() {
		Intent intent = new Intent(ApplicationLoader.applicationContext, MusicPlayerService.class);
		ApplicationLoader.applicationContext
				.stopService(intent);
		loading = false;
		releaseMediaPlayer();
		stopProgressTimer();
		activeIndex = -1;
		audios = new ArrayList<AudioModel>();
		isPaused = true;
		activeAudio = null;
		updates(null, null);
		goClosePlayer();
	}

	/**
	 * Cancels any running timer first, so repeated starts never leave two timers ticking.
	 */
	private void startProgressTimer() {
		synchronized (progressTimerSync) {
			if (progressTimer != null) {
				try {
					progressTimer.cancel();
					progressTimer = null;
				} catch (Exception e) {
				}
			}
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick posts to the UI thread, because listeners and the player view are
					// updated from there.
					synchronized (sync) {
						AndroidUtilities.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (activeAudio != null && mediaPlayer != null
										&& !isPaused) {
									try {
										updateDuration(mediaPlayer.getCurrentPosition());
										musicPlayer.updateDuration(mediaPlayer.getCurrentPosition());
									} catch (Exception e) {
									}
								}
							}
						});
					}
				}
			}, 0, 17);
		}
	}

	/**
	 * Returns 0 while the player is preparing or absent, so callers never ask an unprepared player
	 * for its length.
	 */
	public int getDuration() {
		int i = 0;
		try {
			if (!isLoading()) {
				i = mediaPlayer.getDuration();
			}
		} catch (NullPointerException e) {
			// mediaPlayer may be null
		}
		return i;
	}

	private void stopProgressTimer() {
		synchronized (progressTimerSync) {
			if (progressTimer != null) {
				try {
					progressTimer.cancel();
					progressTimer = null;
				} catch (Exception e) {
				}
			}
		}
	}

	public void setCurrent(int current) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(current);
		}
	}

	public int getCurrent() {
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	public boolean isLoading() {
		return loading;
	}

	public AudioModel getActiveAudio() {
		return activeAudio;
	}

	/**
	 * Copies the list before shuffling so the caller's list and originalList keep their order.
	 */
	public void goRandom() {
		random = true;
		originalList = audios;
		audios = new ArrayList<AudioModel>(audios);
		long seed = System.nanoTime();
		// Shuffles a copy of the current list with a time-based seed, so originalList keeps the
		// order that removeRandom restores.
		Collections.shuffle(audios, new Random(seed));
		// The current track keeps playing, and its index is found again in the shuffled order so
		// next and prev move on from it.
		activeIndex = audios.indexOf(activeAudio);
	}

	/**
	 * Puts the saved order back; if goRandom was not called first, the saved list is empty, so the
	 * queue becomes empty and activeIndex -1.
	 */
	public void removeRandom() {
		random = false;
		audios = originalList;
		originalList = new ArrayList<AudioModel>();
		activeIndex = audios.indexOf(activeAudio);
	}

	public boolean checkDownload(String id) {
		return downloadIds.indexOf(id) != -1;
	}

	/**
	 * Anything that is not a VideoModel is cast to AudioModel. With the system downloader enabled,
	 * the item bypasses this queue entirely.
	 */
	public void addDownload(Object item) {
		FileModel fileModel = new FileModel();
		if (item instanceof VideoModel) {
			fileModel.isAudio = false;
			fileModel.video = (VideoModel) item;
		} else {
			fileModel.isAudio = true;
			fileModel.audio = (AudioModel) item;
		}
		fileModel.init();
		if (AppSettings.systemDownloader()) {
			DownloadService.systemDownloader(fileModel);
		} else {
			downloadIds.add(fileModel.id);
			downloadList.add(fileModel);
			if (fileModel.isAudio) {
				// Lets list screens redraw the row as queued.
				updates(fileModel.audio.itemId, null);
			}
			// Starts a worker only when idle; otherwise the running worker reaches the item later
			// through the rescheduled download().
			if (!isDownloading) {
				download();
			}
		}
	}

	/**
	 * Matches only the item being transferred, not items still waiting in the queue.
	 */
	public boolean isDownloading(String itemId) {
		return activeId == null ? false : activeId.equals(itemId);
	}

	public void download() {
		// Called on the UI thread only, so this check and the flag keep one worker at a time.
		if (isDownloading || downloadList.size() == 0) {
			return;
		}
		isDownloading = true;
		// Each run handles only the head of downloadList.
		runnable = new Runnable() {
			@Override
			public void run() {
				if (downloadList.size() == 0) {
					return;
				}
				isDownloading = true;
				downloadProgress = 0;
				Log.e("progressMusic", "start");
				try {

					// Fetches the item again from the API so its link is current, then init()
					// rebuilds uri, id and file name from the new model.
					final FileModel downloadModel = downloadList.get(0);
					Params params;
					if (downloadModel.isAudio) {
						params = new Params("audio.getById");
						params.put("audios", downloadModel.audio.itemId);
						downloadModel.isAudio = true;
						downloadModel.audio = AudioModel.parse(VK
								.getInstance().api(params)
								.getJSONArray("items").getJSONObject(0));
						downloadModel.init();
					} else {
						params = new Params("video.get");
						params.put("videos",
								downloadModel.video.owner_id + "_"
										+ downloadModel.video.id);
						downloadModel.isAudio = false;
						downloadModel.video = VideoModel.parse(VK.getInstance()
								.api(params).getJSONArray("items")
								.getJSONObject(0));
						downloadModel.init();
					}
					// With no link, the item is dropped here and download() is scheduled for the
					// next one; the early return skips the shared reschedule at the end.
					if (downloadModel.uri == null) {
						downloadProgress = 0;
						downloadList.remove(0);
						downloadIds.remove(downloadModel.id);
						activeId = null;
						isDownloading = false;
						AndroidUtilities.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										ApplicationLoader.applicationContext,
										"Это видео нельзя скачать",
										Toast.LENGTH_LONG).show();
								download();
							}
						});
						return;
					}
					// Set before the transfer starts, so isDownloading(itemId) is true for the
					// item's whole transfer.
					activeId = downloadModel.id;
					Log.e("progressMusic", "start: " + activeId);
					AndroidUtilities.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							DownloadService.startService(downloadModel);
							if (downloadModel.isAudio) {
								updates(downloadModel.id, null);
							}
						}
					});
					URL url = new URL(downloadModel.uri);

					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();

					File outputFileCache = new File(
							AppSettings.getFolder(downloadModel.isAudio),
							downloadModel.getFileName());

					long downloadedSize = 0;
					int contentLength = 0;
					long contentLengthL = 0;
					int percentage = 0;
					// Waits up to 14 s to connect and up to 20 s between reads.
					connection.setConnectTimeout(14000);
					connection.setReadTimeout(20000);
					connection.connect();
					// A status outside 200–299 throws. The catch below reports the item as failed
					// and download() moves on to the next one.
					if (connection.getResponseCode() / 100 != 2) {
						throw new Exception("Invalid response code!");
					}

					// resume from the offset reported by the server
					String contentRange = connection
							.getHeaderField("content-range");
					if (contentRange != null) {
						downloadedSize = Long.valueOf(contentRange.substring(
								"bytes=".length()).split("-")[0]);
					}
					// Without a range the server sends the whole file, so any old partial file is
					// removed and writing starts at 0.
					if (contentRange == null && outputFileCache.exists()) {
						outputFileCache.delete();
					}

					contentLength = connection.getContentLength();
					// Total size is the resume offset plus this response's length; for example,
					// 500 + 500 gives 1000.
					contentLengthL = downloadedSize + contentLength;
					downloadModel.size = contentLengthL;

					BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

					RandomAccessFile output = new RandomAccessFile(
							outputFileCache, "rw");

					// Writes continue at the resume offset instead of overwriting bytes already on
					// disk.
					output.seek(downloadedSize);
					byte data[] = new byte[BUFFER_SIZE];

					int read = 0;

					int downloadedSinceUpdate = 0;
					long sessionDownloadedSize = 0;
					long lastTime = System.currentTimeMillis();
					long startTime = System.currentTimeMillis();
					// The loop also stops once the computed percentage reaches 100.
					while ((read = in.read(data, 0, 1024)) != -1 &&  percentage != 100) {
						downloadedSize += read;
						downloadedSinceUpdate += read;
						sessionDownloadedSize += read;
						long currentTime = System.currentTimeMillis();
						// Progress is reported at most about once per MIN_UPDATE_TIME ms, not on
						// every read.
						if (currentTime - lastTime > MIN_UPDATE_TIME) {
							// For example, 5,000,000 of 20,000,000 bytes gives 25.
							final int percentage2 = (int) (100 * downloadedSize / contentLengthL);
							// bytes * 8 per millisecond = kbit/s
							final int speedKbit = (int) (downloadedSinceUpdate * 8 / (currentTime - lastTime));
							// Scales the time spent so far by bytes left over bytes fetched; for
							// example, 15,000,000 left, 10,000 ms elapsed and 5,000,000 fetched
							// gives 30 s.
							final int remainingSeconds = (int) ((contentLengthL - downloadedSize)
									* (currentTime - startTime) / sessionDownloadedSize / 1000);
							final String progressText = percentage2 + "% | "
									+ AndroidUtilities.size(contentLengthL)
									+ " | " + duration(remainingSeconds)
									+ " | " + speed(speedKbit);
							AndroidUtilities.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									downloadProgress = percentage2;
									Log.e("progressMusic",
											String.valueOf(percentage2));
									progressDownload(downloadModel.id,
											percentage2);
									DownloadService.setProgress(percentage2,
											progressText);
								}
							});
							downloadedSinceUpdate = 0;
							lastTime = currentTime;
						}
						output.write(data, 0, read);
						percentage = (int) (100 * downloadedSize / contentLengthL);
					}
					output.close();
					in.close();
					// From here on, uri points to the local file rather than the remote link, and
					// that local path is what gets stored.
					downloadModel.uri = outputFileCache.getAbsolutePath();

					if (downloadModel.isAudio) {
						downloadModel.audio.uri = downloadModel.uri;
						SQLDatabase.addAudioSD(downloadModel.audio);
					} else {
						downloadModel.video.uri = downloadModel.uri;
						SQLDatabase.addVideoSD(downloadModel.video);
					}

					// Queue state is cleared on the worker thread before the UI work is posted, so
					// the rescheduled download() finds the flag free.
					downloadProgress = 0;
					downloadList.remove(0);
					downloadIds.remove(downloadModel.id);
					activeId = null;
					isDownloading = false;

					AndroidUtilities.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							// Asks the media scanner to index the new file.
							final Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(new File(downloadModel.uri)));
							ApplicationLoader.applicationContext
									.sendBroadcast(intent);
							DownloadService.finishService(downloadModel);
							if (downloadModel.isAudio) {
								ApplicationLoader.addAudio(downloadModel.audio);
							} else {
								ApplicationLoader.addVideo(downloadModel.video);
							}
							if (downloadModel.isAudio) {
								updates(downloadModel.audio.itemId, null);
							}
							// Refreshes the player view in case the downloaded track is the one
							// playing.
							if (musicPlayer != null && activeAudio != null) {
								musicPlayer.setAudio(activeAudio);
							}
						}
					});
				} catch (VKException e) {
					// API errors report their message, while other failures report the whole
					// exception text.
					downloadFailed(e.getMessage());
				} catch (Exception e) {
					downloadFailed(String.valueOf(e));
				}
				// Runs after success and after a failure, so the queue keeps draining on the UI
				// thread until it is empty.
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						download();
					}
				});

			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Takes the failed head item off the queue and reports it, which also hands it to the system
	 * downloader.
	 */
	private void downloadFailed(final String error) {
		// Assumes the failed item is still at the head of downloadList.
		final FileModel failed = downloadList.remove(0);
		downloadIds.remove(failed.id);
		downloadProgress = 0;
		activeId = null;
		isDownloading = false;
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				DownloadService.errorSerivce(error, failed);
				if (failed.isAudio) {
					updates(failed.audio.itemId, null);
				}
			}
		});
	}

	/**
	 * Below 1000 kbit/s the value is shown unchanged; from 1000 up it is divided by 1000 and shown
	 * with two decimals.
	 */
	private String speed(long kbitPerSecond) {
		return kbitPerSecond < 1000 ? kbitPerSecond + " #3"
				: String.format("%.2f", kbitPerSecond / 1000.0) + " Мбит/с";
	}

	/**
	 * Builds days, hours and minutes only when the total exceeds each unit; for example, 3,725 s
	 * gives 1 hour, 2 minutes and 5 seconds.
	 */
	private String duration(long seconds) {
		String text = "";
		if (seconds > 24 * 60 * 60) {
			text += seconds / (60 * 60 * 24) + "день ";
		}
		if (seconds > 60 * 60) {
			text += seconds % (60 * 60 * 24) / (60 * 60) + "час ";
		}
		if (seconds > 60) {
			text += seconds % (60 * 60) / 60 + "мин ";
		}
		return text + seconds % 60 + "с";
	}

}
