/*
 * Plays a live audio stream in a foreground service that is driven by action intents, and keeps
 * one MediaPlayer, audio focus, a reconnect timer and a sleep timer in step. onStartCommand sends
 * each action to startRadio or stopRadio, or only stores settings and reports state. startRadio
 * checks connectivity and focus and then prepares the player asynchronously; failures go to
 * scheduleReconnect, which posts startRadio again through the main-thread handler. The player,
 * preparing and reconnectPending fields together decide whether the service counts as busy. State
 * changes go out as a package-scoped ACTION_STATE broadcast and are mirrored in the notification,
 * and stopRadio tears everything down and ends the service.
 */
package com.welbenex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/** Background live-audio service with reconnection and audio-focus handling. */
class RadioPlaybackService : Service(), AudioManager.OnAudioFocusChangeListener {
    /**
     * ACTION_* strings select the branch in onStartCommand. EXTRA_* keys carry both command
     * parameters and the fields of the state broadcast, and KEY_* name entries in the PREFS
     * preferences file.
     */
    companion object {
        const val ACTION_PLAY = "com.welbenex.app.radio.PLAY"
        const val ACTION_STOP = "com.welbenex.app.radio.STOP"
        const val ACTION_TOGGLE = "com.welbenex.app.radio.TOGGLE"
        const val ACTION_QUERY = "com.welbenex.app.radio.QUERY"
        const val ACTION_STATE = "com.welbenex.app.radio.STATE"
        const val ACTION_CONFIG = "com.welbenex.app.radio.CONFIG"
        const val ACTION_SLEEP = "com.welbenex.app.radio.SLEEP"
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_RECONNECT_SECONDS = "reconnect_seconds"
        const val EXTRA_PROGRAMME = "programme"
        const val EXTRA_SLEEP_MINUTES = "sleep_minutes"
        const val EXTRA_PLAYING = "playing"
        const val EXTRA_LOADING = "loading"
        const val EXTRA_ERROR = "error"
        const val EXTRA_SLEEP_ENDS_AT = "sleep_ends_at"
        const val PREFS = "radio_playback"
        const val KEY_STREAM = "stream"
        const val KEY_RECONNECT = "reconnect"
        const val KEY_PROGRAMME = "programme"

        private const val CHANNEL_ID = "ntc_church_radio"
        private const val NOTIFICATION_ID = 2101
    }

    private lateinit var audioManager: AudioManager
    /**
     * The retry and sleep runnables are posted on the main looper, the same thread as the service
     * lifecycle callbacks, so they share these fields without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preferences: SharedPreferences by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private var player: MediaPlayer? = null
    /**
     * True from prepareAsync until the prepared or error listener fires. With a non-null player or
     * reconnectPending, it marks the service as busy.
     */
    private var preparing = false
    /**
     * While true, scheduleReconnect and retryRunnable do not start a new connection.
     */
    private var stoppedByUser = false
    /**
     * Counts consecutive failures since the last successful prepare; scheduleReconnect gives up
     * once it passes 5.
     */
    private var retryCount = 0
    private var reconnectPending = false
    /**
     * Set only when a transient focus loss paused a stream that was playing, so regaining focus
     * resumes just that case.
     */
    private var resumeAfterFocus = false
    /**
     * Wall-clock millis when the sleep timer fires, or 0 when none is set; it is sent in every
     * state broadcast.
     */
    private var sleepEndsAt = 0L
    private var focusRequest: AudioFocusRequest? = null

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) stopRadio()
        }
    }

    /**
     * Clears the pending flag first so that a failure inside startRadio can set it again.
     */
    private val retryRunnable = Runnable {
        reconnectPending = false
        if (!stoppedByUser) startRadio()
    }

    private val sleepRunnable = Runnable {
        stopRadio("Sleep timer finished")
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(AudioManager::class.java)
        createChannel()
        // Stays registered for the whole life of the service and is removed in onDestroy.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONFIG -> {
                // Read before the overwrite below so a change of stream can be detected.
                val oldStream = preferences.getString(KEY_STREAM, null)
                val newStream = intent.getStringExtra(EXTRA_STREAM_URL)
                // The reconnect delay defaults to 5 seconds when the extra is missing. apply
                // updates the in-memory values at once, so the startRadio call below already reads
                // the new URL.
                preferences.edit()
                    .putString(KEY_STREAM, newStream)
                    .putInt(KEY_RECONNECT, intent.getIntExtra(EXTRA_RECONNECT_SECONDS, 5))
                    .putString(KEY_PROGRAMME, intent.getStringExtra(EXTRA_PROGRAMME))
                    .apply()
                // Restarts only when a different URL replaces a stored one while audio is active
                // or connecting; saving the same URL leaves playback alone. preparing is cleared
                // first so that the guard in startRadio does not skip the restart.
                if (oldStream != null && oldStream != newStream && (player != null || preparing)) {
                    player?.release(); player = null; preparing = false; startRadio()
                }
                broadcastState()
                // Config and query starts must not leave an idle service running; one waiting to
                // reconnect is not idle.
                if (player == null && !preparing && !reconnectPending) stopSelf()
            }
            ACTION_QUERY -> {
                broadcastState()
                if (player == null && !preparing && !reconnectPending) stopSelf()
            }
            // A sleep request to an idle service ends the service instead of arming a timer; 0
            // minutes clears any timer.
            ACTION_SLEEP -> if (player != null || preparing || reconnectPending) setSleepTimer(intent.getIntExtra(EXTRA_SLEEP_MINUTES, 0)) else stopSelf()
            ACTION_PLAY -> { stoppedByUser = false; startRadio() }
            ACTION_STOP -> { stoppedByUser = true; stopRadio() }
            // The decision rests on isPlaying, so a stream that is still connecting or paused for
            // focus counts as stopped and goes to startRadio, which returns at once while
            // preparing.
            ACTION_TOGGLE -> if (player?.isPlaying == true) { stoppedByUser = true; stopRadio() } else { stoppedByUser = false; startRadio() }
            else -> if (player?.isPlaying == true) { stoppedByUser = true; stopRadio() } else { stoppedByUser = false; startRadio() }
        }
        // Asks the system to recreate the service only while a player exists or a connection is in
        // progress.
        return if (player == null && !preparing) START_NOT_STICKY else START_STICKY
    }

    private fun startRadio() {
        // Makes repeated play requests harmless while the stream is connecting or already playing.
        if (preparing || player?.isPlaying == true) return
        if (!hasInternet()) {
            val message = "You are offline. Connect to the internet to listen live."
            // Going offline schedules no reconnect; the message is shown in the notification and
            // broadcast, and then the service ends.
            startForeground(NOTIFICATION_ID, buildNotification(false, message))
            broadcastState(message); stopForeground(true); stopSelf(); return
        }
        if (!requestAudioFocus()) {
            // Quits the same way as the offline case above.
            val message = "Audio is being used by another app."
            startForeground(NOTIFICATION_ID, buildNotification(false, message))
            broadcastState(message); stopForeground(true); stopSelf(); return
        }
        // Drops any existing player, such as one paused for focus, before a new one is built.
        player?.release(); player = null
        preparing = true
        // Sent with preparing true so listeners can show a loading state.
        broadcastState()
        startForeground(NOTIFICATION_ID, buildNotification(false, "Connecting to live radio…"))

        // A missing or blank stored URL falls back to the built-in default.
        val url = preferences.getString(KEY_STREAM, null).orEmpty().ifBlank { "https://stream.radio.example/live" }
        try {
            // Held in player before setup, so the catch below releases it when setup throws.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(url)
                setOnPreparedListener {
                    preparing = false
                    // Resetting here gives the next run of failures a fresh budget of five
                    // attempts.
                    retryCount = 0
                    it.start()
                    broadcastState()
                    updateNotification(true)
                }
                // Returning true marks the error as handled, so MediaPlayer does not also report
                // completion.
                setOnErrorListener { _, _, _ -> preparing = false; player?.release(); player = null; scheduleReconnect(); true }
                prepareAsync()
            }
        } catch (_: Exception) {
            // Exceptions thrown during setup take the same reconnect path as errors reported
            // asynchronously.
            player?.release(); player = null
            preparing = false
            scheduleReconnect()
        }
    }

    /**
     * The delay is clamped to 2–120 seconds, so a stored 1 becomes 2 and 300 becomes 120. The
     * sixth consecutive failure, or no network, stops the service instead of posting another
     * retry.
     */
    private fun scheduleReconnect() {
        if (stoppedByUser) return
        retryCount++
        val seconds = preferences.getInt(KEY_RECONNECT, 5).coerceIn(2, 120)
        val message = if (hasInternet()) "Stream interrupted. Reconnecting in $seconds seconds…" else "You are offline. Reconnect to the internet and tap Retry."
        broadcastState(message)
        if (hasInternet() && retryCount <= 5) {
            updateNotification(false, message)
            handler.removeCallbacks(retryRunnable)
            handler.postDelayed(retryRunnable, seconds * 1000L)
            reconnectPending = true
        } else { stopForeground(true); stopSelf() }
    }

    /**
     * Re-arming replaces any earlier timer. For example, 30 minutes gives now + 1,800,000 ms, and
     * the runnable is posted with that same delay.
     */
    private fun setSleepTimer(minutes: Int) {
        handler.removeCallbacks(sleepRunnable)
        sleepEndsAt = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        if (sleepEndsAt > 0L) handler.postDelayed(sleepRunnable, minutes * 60_000L)
        broadcastState()
        if (player?.isPlaying == true) updateNotification(true)
    }

    /**
     * Permanent loss counts as a user stop, so no reconnect follows. Both transient kinds,
     * including the duckable one, pause the stream, and a later gain resumes only a stream paused
     * that way.
     */
    override fun onAudioFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> { stoppedByUser = true; stopRadio() }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (player?.isPlaying == true) { player?.pause(); resumeAfterFocus = true; broadcastState(); updateNotification(false, "Paused for another audio source") }
            AudioManager.AUDIOFOCUS_GAIN -> if (resumeAfterFocus && player != null) { player?.start(); resumeAfterFocus = false; broadcastState(); updateNotification(true) }
        }
    }

    /**
     * On O and later the request object is kept in focusRequest because abandonAudioFocus needs
     * that same object.
     */
    private fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(this).build()
            audioManager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let(audioManager::abandonAudioFocusRequest)
        else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(this)
        focusRequest = null
    }

    /**
     * Cancels both timers and clears every flag before releasing, so nothing queued can restart
     * playback. stoppedByUser is left to the callers.
     */
    private fun stopRadio(message: String? = null) {
        handler.removeCallbacks(retryRunnable)
        reconnectPending = false
        handler.removeCallbacks(sleepRunnable)
        sleepEndsAt = 0L
        preparing = false
        resumeAfterFocus = false
        player?.release(); player = null
        abandonAudioFocus()
        broadcastState(message)
        stopForeground(true)
        stopSelf()
    }

    /**
     * Requires VALIDATED as well as INTERNET, so a network whose internet access the system has
     * not confirmed counts as offline.
     */
    private fun hasInternet(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun updateNotification(playing: Boolean, status: String = if (playing) "Live now" else "Radio paused") {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(playing, status))
    }

    private fun buildNotification(playing: Boolean, status: String): Notification {
        // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart;
        // FLAG_UPDATE_CURRENT refreshes ones that already exist.
        val launch = PendingIntent.getActivity(this, 0, Intent(this, PublicRadioActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val toggle = PendingIntent.getService(this, 1, Intent(this, RadioPlaybackService::class.java).setAction(ACTION_TOGGLE), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 2, Intent(this, RadioPlaybackService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val programme = preferences.getString(KEY_PROGRAMME, null)?.takeIf { it.isNotBlank() } ?: "Grace Live Radio"
        // Ongoing while playing or connecting, so the notification cannot be swiped away then.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(programme).setContentText(status)
            .setContentIntent(launch).setOngoing(playing || preparing).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE).setNumber(0)
            .addAction(0, if (playing) "Pause" else "Play", toggle)
            .addAction(0, "Stop", stop)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Scoped to this package so only this app's receivers get it; error stays null when there is
     * nothing to report.
     */
    private fun broadcastState(error: String? = null) {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName)
            .putExtra(EXTRA_PLAYING, player?.isPlaying == true)
            .putExtra(EXTRA_LOADING, preparing)
            .putExtra(EXTRA_ERROR, error)
            .putExtra(EXTRA_SLEEP_ENDS_AT, sleepEndsAt))
    }

    /**
     * Created once per start on O and later at low importance, so updates make no sound.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Church radio", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Grace Live Radio playback controls"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        // Passing null cancels both the retry and sleep runnables together.
        handler.removeCallbacksAndMessages(null)
        // runCatching absorbs any exception unregisterReceiver throws during teardown.
        runCatching { unregisterReceiver(noisyReceiver) }
        player?.release(); player = null
        abandonAudioFocus()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
