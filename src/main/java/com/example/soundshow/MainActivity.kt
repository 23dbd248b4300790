/*
 * Runs a numbered sound-cue board for the selected show. Taps, the Play and Stop buttons, remote
 * keys, a Bluetooth peripheral connecting, and recognised voice phrases all lead into three
 * playback routines: reproducirShow, reproducirBoton and reproducirBackgroundShow. Each routine
 * loads the button's config, updates the playing and waiting button fields, and hands the audio to
 * AudioEngine, sometimes through delayed runnables posted on uiHandler. AudioEngine's
 * track-completed callback then arms or starts the next button in show mode. The state is shared
 * on the main thread and pushed to the list adapter through refrescarColores after each change. A
 * single saved snapshot lets the undo voice command restore the previous state.
 */
package com.example.soundshow

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.OrientationEventListener
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray

/**
 * Holds all playback state in plain fields that are read and written on the main thread. Engine
 * callbacks are routed through runOnUiThread, and delayed starts run on the main-looper uiHandler.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var adapter: SoundButtonAdapter
    private lateinit var recyclerButtons: RecyclerView
    private lateinit var btnAppMode: MaterialButton
    private lateinit var layoutMixer: LinearLayout
    private lateinit var seekMixerBackground: SeekBar
    private lateinit var seekMixerEffects: SeekBar

    /**
     * Button armed to play on the next Play press, remote trigger or tap on it. Null means nothing
     * is armed. The completion listener advances only while this is null.
     */
    private var waitingButton: Int? = null
    /**
     * Main button of the foreground group now sounding or about to start. It is set before the
     * audio actually begins, so it reflects intent, not player state.
     */
    private var playingButton: Int? = null
    /**
     * Buttons that follow the main one in show order with playWithPrevious set, and that sound
     * alongside it. A non-empty list switches the progress bar and seeking to whole-group timing.
     */
    private val playingButtonsExtra = mutableListOf<Int>()
    /**
     * TALE-mode background track counterpart of playingButton, driven through AudioEngine's
     * background player.
     */
    private var playingButtonBg: Int? = null
    private var waitingButtonBg: Int? = null
    /**
     * Last button number started in show mode; when a group plays, this is its last extra. The
     * value 0 means nothing has started yet, so the next Play starts at the first button of the
     * show.
     */
    private var currentShowIndex = 0
    /**
     * Background counterpart of currentShowIndex. The value 0 likewise makes the next background
     * Play look up the first background button.
     */
    private var currentShowIndexBg = 0
    
    // Duración e instante de arranque del grupo para la barra de progreso
    private var groupTotalDurationMs = 0L
    /**
     * Reset when the previous track's fade-out ends. seekGroupInMainActivity rewrites it to now
     * minus the target position, so elapsed time equals the new group position.
     */
    private var groupStartTimeMs = 0L
    
    private var pauseStartTimeMs = 0L

    // App Mode Management
    enum class AppMode {
        NORMAL,
        SHOW,
        TALE
    }
    /**
     * Cycled NORMAL, SHOW, TALE and back to NORMAL by btnAppMode. Every switch stops all audio and
     * clears the playing and waiting state.
     */
    private var currentAppMode = AppMode.NORMAL
    
    /**
     * True for both SHOW and TALE, so TALE follows show logic wherever it is not checked for
     * separately.
     */
    private val showEnabled: Boolean
        get() = currentAppMode != AppMode.NORMAL

    // Scheduled Pending Playbacks for interruption / seeking forward
    data class ScheduledTrack(val runnable: Runnable, var targetRealtimeMs: Long)
    /**
     * Delayed start of the main track. The runnable is kept so that cancelPendingAudioStarts and
     * seeking can remove it from uiHandler before it fires. A non-null value also stops the
     * completion listener from ending the group.
     */
    var pendingPlayMain: ScheduledTrack? = null
    /**
     * Delayed starts of extra tracks, each still posted on uiHandler. Entries are removed only by
     * cancelPendingAudioStarts or a group seek, not when they run.
     */
    val pendingPlayExtras = mutableListOf<ScheduledTrack>()

    private lateinit var audioManager: AudioManager
    private var volumeObserver: VolumeContentObserver? = null
    /**
     * elapsedRealtime of the last remote trigger that acted, used for the 1000 or 1500 ms debounce
     * in triggerRemoteAction.
     */
    private var lastTriggerTime = 0L
    private var mediaSession: MediaSession? = null

    private var orientationEventListener: OrientationEventListener? = null
    /**
     * While true, the orientation listener ignores device rotation, and the activity stays in the
     * orientation chosen when the lock was set.
     */
    var isOrientationLocked = false
    private var lockMenuItem: MenuItem? = null

    private lateinit var seekVolume: SeekBar
    private lateinit var seekProgreso: SeekBar

    private lateinit var txtPistaActual: TextView
    private lateinit var txtProgresoActual: TextView
    private lateinit var txtProgresoTotal: TextView

    private lateinit var txtShowActivo: TextView

    private lateinit var txtVoiceStatus: TextView

    private var voiceController: VoiceController? = null
    private var switchMic: SwitchCompat? = null

    private lateinit var btnPlayShow: MaterialButton
    private lateinit var btnStop: MaterialButton

    /**
     * Main-looper handler that carries every delayed track start, the 200 ms progress ticks and
     * the torch switch-off.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Wall-clock time of the first Back press. A second press within 2000 ms of it exits.
     */
    private var backPressedTime = 0L

    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Id of the show last shown. onResume compares it with the selected show to detect a switch
     * made in settings.
     */
    private var activeShowId: String = ""

    // Pistas del grupo actual (principal y las que suenan junto con la anterior).
    // Se guarda al hacer PLAY y se usa para hacer seek sobre todo el grupo.
    private var currentGroupTracks: List<GroupTrackInfo> = emptyList()

    // Cuántas veces más se debe repetir el audio actual al terminar.
    // Se establece desde repeatCount al iniciar un grupo; 1 = solo la primera vez.
    private var remainingRepeats = 1

    /**
     * One track of the current group, with seconds already converted to milliseconds. delayMs is
     * its offset from the group start. isMain marks the track played through playWithFade and
     * moved by seekBoth; other tracks go through the extra-player calls.
     */
    data class GroupTrackInfo(
        val filePath: String,
        val loop: Boolean,
        val fadeInMs: Int,
        val fadeOutMs: Int,
        val volume: Int,
        val trimStartMs: Int,
        val trimEndMs: Int,
        val delayMs: Long,
        val isMain: Boolean
    )

    /**
     * Copy of the button state and whether each player was sounding, taken before a user action so
     * that ejecutarDeshacer can restore it.
     */
    private data class PlaybackStateSnapshot(
        val waitingButton: Int?,
        val playingButton: Int?,
        val playingButtonsExtra: List<Int>,
        val playingButtonBg: Int?,
        val waitingButtonBg: Int?,
        val currentShowIndex: Int,
        val currentShowIndexBg: Int,
        val isForegroundPlaying: Boolean,
        val isBackgroundPlaying: Boolean
    )
    /**
     * Holds at most one snapshot. It is replaced by each accepted saveStateSnapshot and cleared
     * after a successful undo.
     */
    private var lastStateSnapshot: PlaybackStateSnapshot? = null
    /**
     * elapsedRealtime of the last stored snapshot. Snapshots less than 300 ms later are dropped,
     * so nested calls keep the state from before the outer action.
     */
    private var lastSnapshotTime = 0L
    /**
     * Set while ejecutarDeshacer replays tracks, so the playback routines it calls do not
     * overwrite the snapshot being restored.
     */
    private var isUndoing = false

    // Bluetooth / Controller Button Detector Receiver
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // Runs for every ACL connection broadcast. Only devices whose major class is peripheral
        // count as a trigger, and they use the longer connection debounce.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val deviceClass = device?.bluetoothClass?.majorDeviceClass
                // BluetoothClass.Device.Major.PERIPHERAL = 1280 (0x0500)
                if (deviceClass == BluetoothClass.Device.Major.PERIPHERAL) {
                    // Acts exactly like a remote key press: in show modes it toggles Play, and in
                    // NORMAL it stops whatever sounds.
                    triggerRemoteAction(isFromConnection = true)
                }
            }
        }
    }

    /**
     * The order of setup matters. inicializarUI binds the views that actualizarShowActivo and the
     * volume and progress setup write to, and audioManager must exist before
     * prepararControlVolumen reads stream volumes. prepararListaBotones creates the adapter that
     * every refrescarColores call needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Evitar suspensión de pantalla
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The request is asynchronous, so prepararVoz below may still find no microphone
        // permission. Voice then starts from onRequestPermissionsResult once the permission is
        // granted.
        checkAndRequestPermissions()
        startForegroundService(Intent(this, MainService::class.java))

        setupMediaSession()
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        // Unregistered in onDestroy, so the receiver lives for the whole activity lifetime, not
        // only while it is visible.
        registerReceiver(bluetoothReceiver, filter)

        inicializarUI()
        // Assigned after inicializarUI but before prepararControlVolumen and the volume observer,
        // which both read STREAM_MUSIC through it.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        actualizarShowActivo()
        prepararListaBotones()
        prepararControlVolumen()
        prepararProgreso()
        prepararVoz()
        mostrarAvisoModoAvion()
        // Registered here and again in onResume, and cleared in onDestroy. It is the only path by
        // which a finished track advances the show.
        setupTrackCompletedListener()

        // Cargar el modelo de Vosk; se omite si ya está cargado (e.g. al volver de SettingsActivity).
        if (!VoskHub.isModelLoaded()) {
            VoskHub.loadModel(this)
        }

        // Orientación: al arrancar siempre se empieza desbloqueado y en vertical.
        val orientPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Persists the reset so the stored orientation_locked flag matches the in-memory value
        // from launch.
        orientPrefs.edit().putBoolean("orientation_locked", false).apply()
        isOrientationLocked = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setupOrientationListener()
    }

    /**
     * Decides what happens when the engine reports a finished track. Reports are ignored while
     * changingTrack is set or while any delayed start is still pending. Otherwise a repeat is
     * played if one remains, and then, with no armed button, the show advances or the status text
     * is reset.
     */
    private fun setupTrackCompletedListener() {
        AudioEngine.setOnTrackCompletedListener {
            runOnUiThread {
                // changingTrack is set during deliberate track changes. Fade-outs caused by those
                // changes therefore never count as a natural end.
                if (!changingTrack) {
                    // If members of the group still wait on uiHandler, the group has not finished,
                    // even though one player did.
                    val hasPending = pendingPlayMain != null || pendingPlayExtras.isNotEmpty()
                    if (!hasPending) {
                        // Repetición activa: relanza el audio del botón principal actual
                        if (remainingRepeats > 1) {
                            // Worked example: repeatCount 3 gives remainingRepeats 3. The first
                            // two completions restart the track, dropping the count to 2 and then
                            // 1, and the third completion falls through to the advance logic, so
                            // the audio plays three times in total.
                            remainingRepeats--
                            val showBtn = playingButton
                            if (showBtn != null) {
                                // The config is reloaded on each repeat, so edits made during
                                // playback apply to the next pass.
                                val cfg = ConfigManager.loadButtonConfig(
                                    this, ShowManager.getSelectedShow(this).id, showBtn.toString()
                                )
                                if (cfg.filePath.isNotEmpty()) {
                                    // Raised around the restart so that the stop's own completion
                                    // report cannot be taken as the end of the repeat.
                                    changingTrack = true
                                    AudioEngine.stopWithFade(0) {
                                        AudioEngine.playWithFade(
                                            this, cfg.filePath, cfg.loop, cfg.fadeInSec * 1000,
                                            cfg.fadeOutSec * 1000, cfg.volume, cfg.trimStartMs, cfg.trimEndMs
                                        )
                                        changingTrack = false
                                    }
                                }
                            }
                            return@runOnUiThread
                        }

                        // Captured before the fields are cleared below, because they serve as the
                        // fallback base for choosing the next button.
                        val completedButton = playingButton
                        val completedExtras = playingButtonsExtra.toList()
                        // When another button is already armed, the completion changes nothing.
                        // playingButton is left as it was, and the armed button waits for the next
                        // Play.
                        if (waitingButton == null) {
                            playingButton = null
                            playingButtonsExtra.clear()
                            groupTotalDurationMs = 0L

                            // Auto-advance applies to SHOW only. TALE completions fall through to
                            // the status text update further down.
                            if (showEnabled && currentAppMode != AppMode.TALE) {
                                // Base: currentShowIndex si no es 0; si no, el último extra del grupo
                                // y, en su defecto, el botón que acaba de terminar.
                                val lastPlayed = currentShowIndex
                                    .takeIf { it != 0 }
                                    ?: completedExtras.lastOrNull()
                                    ?: completedButton
                                    ?: 0
                                // lastPlayed only decides whether to start from the first button.
                                // The next button itself is always counted from currentShowIndex.
                                // Example: group 3 with extras 4 and 5 leaves currentShowIndex at
                                // 5, so the next button is 6.
                                val nextButton = if (lastPlayed == 0) {
                                    getFirstButtonOfActiveShow()
                                } else {
                                    calcularSiguienteShow(currentShowIndex)
                                }

                                val nextConfig = ConfigManager.loadButtonConfig(
                                    this, ShowManager.getSelectedShow(this).id, nextButton.toString()
                                )
                                // A next button flagged to play after the previous one starts at
                                // once, unless it has no file or is itself a play-with-previous
                                // extra. In any other case it is only armed.
                                if (nextConfig.playAfterPrevious && nextConfig.filePath.isNotEmpty() && !nextConfig.playWithPrevious) {
                                    reproducirShow(nextButton)
                                    return@runOnUiThread
                                }

                                // Armed buttons show in the list through refrescarColores and wait
                                // for Play, a remote trigger or a tap.
                                waitingButton = nextButton
                                txtPistaActual.text = "En espera: ${nextButton}"
                                refrescarColores()
                                scrollToButton(nextButton)
                                return@runOnUiThread
                            }

                            // En modo NORMAL o TALES
                            waitingButton = null
                            // In TALE the background keeps running after the effect ends, so the
                            // status text falls back to the background state.
                            if (currentAppMode == AppMode.TALE && playingButtonBg != null) {
                                txtPistaActual.text = "Fondo reproduciendo: $playingButtonBg"
                                scrollToButton(playingButtonBg!!, centered = true)
                            } else if (currentAppMode == AppMode.TALE && waitingButtonBg != null) {
                                txtPistaActual.text = "Fondo espera: $waitingButtonBg"
                            } else {
                                txtPistaActual.text = "Sin pista reproduciéndose"
                            }
                            refrescarColores()
                        }
                    }
                }
            }
        }
    }

    /**
     * Declares a playing state with play, pause and skip actions, and forwards every media-button
     * intent into dispatchKeyEvent. Headset and remote media keys therefore share the same
     * debounced trigger path as hardware keys. The state set here is not updated anywhere else in
     * this class.
     */
    private fun setupMediaSession() {
        val session = MediaSession(this, "SoundShowSession")
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY_PAUSE or 
                    PlaybackState.ACTION_SKIP_TO_NEXT or 
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackState.ACTION_PLAY or 
                    PlaybackState.ACTION_PAUSE
                )
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build()
        )
        session.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                val keyEvent = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (keyEvent != null) {
                    // dispatchKeyEvent consumes the controlled keys and acts only on ACTION_UP, so
                    // one button press gives one trigger.
                    return dispatchKeyEvent(keyEvent)
                }
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
        })
        // The session must be active for its callback to receive media buttons. It is released in
        // onDestroy.
        session.setActive(true)
        mediaSession = session
    }

    /**
     * Re-enables rotation tracking, re-registers the completion listener, applies the mic_enabled
     * preference, and reconciles with any show or button-order change made in SettingsActivity.
     */
    override fun onResume() {
        super.onResume()
        orientationEventListener?.enable()
        // Registering again replaces the engine's listener with one bound to this activity.
        setupTrackCompletedListener()
        
        if (::adapter.isInitialized) {
            adapter.setShowMode(showEnabled)
            adapter.notifyDataSetChanged()
        }

        val micEnabled = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("mic_enabled", true)
        if (micEnabled) {
            // iniciarVoz returns early if a controller already exists, so this null check and that
            // guard together prevent a second recogniser.
            if (voiceController == null) {
                iniciarVoz()
            }
            voiceController?.resumeListening()
        } else {
            voiceController?.pauseListening()
            txtVoiceStatus.text = "Micrófono desactivado"
        }
        
        val selectedShow = ShowManager.getSelectedShow(this)
        // A different show was selected elsewhere, so the list is rebuilt and the mode is forced
        // back to NORMAL with the mixer hidden.
        if (selectedShow.id != activeShowId) {
            activeShowId = selectedShow.id
            actualizarShowActivo()
            prepararListaBotones()
            
            val isPlaying = AudioEngine.getPlayer()?.isPlaying == true
            // The first button is armed while the old mode is still in force. The mode reset just
            // below does not clear waitingButton.
            if (showEnabled && !isPlaying) {
                waitingButton = getFirstButtonOfActiveShow()
                txtPistaActual.text = "En espera: $waitingButton"
                scrollToButton(waitingButton!!)
            }
            
            currentAppMode = AppMode.NORMAL
            updateAppModeAppearance(currentAppMode)
            adapter.setShowMode(showEnabled)
            adapter.setTaleMode(false)
            layoutMixer.visibility = View.GONE
            
            refrescarColores()
        } else {
            // Same show, but buttons may have been added or reordered in settings. The items are
            // swapped only when the adapter's order differs from the stored one.
            actualizarShowActivo()
            if (::adapter.isInitialized) {
                val newOrder = getActiveShowOrder()
                if (adapter.currentOrder != newOrder) {
                    adapter.updateItems(newOrder)
                }
            }
        }

        // Rebuilt on every resume because button or global phrases may have been edited while the
        // activity was paused.
        voiceController?.updateGrammar(generarGramaticaVosk())

        // Registered here and unregistered in onPause, so the volume slider follows changes under
        // Settings.System, including descendants, only while the activity is in the foreground.
        volumeObserver = VolumeContentObserver(uiHandler)
        contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver!!
        )
        refrescarColores()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the enable in onResume, so the device angle is not tracked while the
        // activity is paused.
        orientationEventListener?.disable()
        volumeObserver?.let {
            contentResolver.unregisterContentObserver(it)
        }
        volumeObserver = null
    }

    /**
     * Stops the recogniser, releases the media session, removes the Bluetooth receiver, and clears
     * the completion listener registered in setupTrackCompletedListener.
     */
    override fun onDestroy() {
        super.onDestroy()
        voiceController?.stop()
        mediaSession?.release()
        unregisterReceiver(bluetoothReceiver)
        AudioEngine.setOnTrackCompletedListener(null)
    }

    /**
     * Angles are in degrees. 135 to 225 requests reverse portrait; 0 to 45 and 315 to 359 request
     * portrait. Every other angle, such as a landscape reading of 90, returns without a change.
     * Example: 180 gives reverse portrait, and a later 10 gives portrait again.
     */
    private fun setupOrientationListener() {
        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Sigue la posición del dispositivo entre vertical y vertical invertido mientras no esté bloqueado
                if (orientation == ORIENTATION_UNKNOWN || isOrientationLocked) return
                val target = when (orientation) {
                    in 135..225 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    in 0..45, in 315..359 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> return
                }
                // Setting requestedOrientation only on a real change avoids repeated requests on
                // every sensor tick.
                if (requestedOrientation != target) {
                    requestedOrientation = target
                }
            }
        }
    }

    /**
     * Binds every view field and installs the mode, mixer, Play and Stop handlers. It must run
     * before any method that writes to these lateinit views.
     */
    private fun inicializarUI() {

        setSupportActionBar(findViewById(R.id.toolbar))

        btnAppMode = findViewById(R.id.btnAppMode)
        updateAppModeAppearance(currentAppMode)

        // Each press moves to the next mode, stops all audio at once without a fade, and clears
        // every playing and waiting field, so no state from one mode carries into another.
        btnAppMode.setOnClickListener {
            currentAppMode = when (currentAppMode) {
                AppMode.NORMAL -> AppMode.SHOW
                AppMode.SHOW -> AppMode.TALE
                AppMode.TALE -> AppMode.NORMAL
            }
            updateAppModeAppearance(currentAppMode)
                
            adapter.setShowMode(showEnabled)
            adapter.setTaleMode(currentAppMode == AppMode.TALE)
            // Pending starts are removed before the hard stop. Otherwise a delayed runnable could
            // start a track in the new mode.
            cancelPendingAudioStarts()
            AudioEngine.stopImmediate()

            playingButton = null
            playingButtonsExtra.clear()
            playingButtonBg = null
            waitingButton = null
            waitingButtonBg = null
            changingTrack = false

            layoutMixer.visibility = if (currentAppMode == AppMode.TALE) View.VISIBLE else View.GONE

            // SHOW and TALE both arm the first button of the show. TALE also arms the first
            // background button, which is the first with isBackground set, or the first button if
            // none has it.
            if (showEnabled) {
                currentShowIndex = 0
                playingButton = null
                playingButtonsExtra.clear()
                waitingButton = getFirstButtonOfActiveShow()
                txtPistaActual.text = "En espera: $waitingButton"
                scrollToButton(waitingButton!!)
                
                if (currentAppMode == AppMode.TALE) {
                    currentShowIndexBg = 0
                    playingButtonBg = null
                    waitingButtonBg = getFirstBackgroundButtonOfActiveShow()
                    txtPistaActual.text = "En espera fondo: $waitingButtonBg"
                }
            } else {
                waitingButton = null
                waitingButtonBg = null
                if (playingButton == null && playingButtonsExtra.isEmpty() && playingButtonBg == null) {
                    txtPistaActual.text = "Sin pista reproduciéndose"
                }
            }
            refrescarColores()
        }

        recyclerButtons = findViewById(R.id.recyclerButtons)

        seekVolume = findViewById(R.id.seekVolumen)
        seekProgreso = findViewById(R.id.seekProgreso)

        txtPistaActual = findViewById(R.id.txtPistaActual)
        txtProgresoActual = findViewById(R.id.txtProgresoActual)
        txtProgresoTotal = findViewById(R.id.txtProgresoTotal)

        txtShowActivo = findViewById(R.id.txtShowActivo)

        txtVoiceStatus = findViewById(R.id.txtVoiceStatus)

        btnPlayShow = findViewById(R.id.btnPlayShow)
        btnStop = findViewById(R.id.btnStop)

        layoutMixer = findViewById(R.id.layoutMixer)
        seekMixerBackground = findViewById(R.id.seekMixerBackground)
        seekMixerEffects = findViewById(R.id.seekMixerEffects)

        // Mixer sliders are shown only in TALE, matching the background and effects split used
        // there.
        layoutMixer.visibility = if (currentAppMode == AppMode.TALE) View.VISIBLE else View.GONE

        seekMixerBackground.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The engine receives the slider value divided by 100. Example: progress 50 gives
                // a multiplier of 0.5 for the background player.
                AudioEngine.setMasterMultiplierBackground(progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        seekMixerEffects.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                AudioEngine.setMasterMultiplierForeground(progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Play is meaningful only in SHOW or TALE. In NORMAL a toast is shown and nothing plays.
        btnPlayShow.setOnClickListener {
            if (!showEnabled) {
                Toast.makeText(this, "Activa el modo SHOW primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onPlayShowPressed()
        }

        // The snapshot is taken first, so undo restores the state from before this stop. There are
        // three branches: TALE, SHOW, and NORMAL.
        btnStop.setOnClickListener {
            saveStateSnapshot()
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

            if (currentAppMode == AppMode.TALE) {
                // En modo TALES, tanto el FONDO como el FOREGROUND (efectos) se pueden parar
                cancelPendingAudioStarts()
                
                // Foreground presence is judged from the button fields, not from the engine, so a
                // track that is still fading in counts as playing.
                val isFgPlaying = playingButton != null || playingButtonsExtra.isNotEmpty()
                
                if (!isFgPlaying) {
                    // Si no hay foreground sonando, se para el FONDO
                    AudioEngine.stopBackgroundWithFade(1000)
                    
                    // Programamos el siguiente fondo
                    val base = (currentShowIndexBg.takeIf { it != 0 } ?: playingButtonBg) ?: 0
                    // calcularSiguienteFondoShow does not wrap. After the last background button
                    // in the list it returns null, and the text reports the end of the background.
                    val nextBg = if (base == 0) {
                        getFirstBackgroundButtonOfActiveShow()
                    } else {
                        calcularSiguienteFondoShow(base)
                    }
                    
                    playingButtonBg = null
                    waitingButtonBg = nextBg
                    txtPistaActual.text = if (nextBg != null) "STOP. Fondo espera: $nextBg" else "STOP. Fin del fondo."
                } else {
                    // Si hay efectos sonando, paramos solo el foreground. El fondo sigue.
                    AudioEngine.stopForegroundWithFade(1000)
                    playingButton = null
                    playingButtonsExtra.clear()
                    txtPistaActual.text = "Efecto parado. Fondo sigue."
                    
                    // Volver a centrar en el botón de fondo
                    playingButtonBg?.let { scrollToButton(it, centered = true) }
                }
                refrescarColores()
                return@setOnClickListener
            }

            // In SHOW a sounding track is faded out and the next button is armed. With nothing
            // sounding, Stop just makes sure a button is armed, so the next Play has a target.
            if (showEnabled) {
                val isPlaying = AudioEngine.getPlayer()?.isPlaying == true

                if (isPlaying) {
                    // Al detener un show, siempre debe quedar listo el siguiente (con fallback al primero).
                    stopLikeShowAndPrepareNext()
                } else {
                    // Si no está reproduciendo pero hay algo en espera, asegurar que se resalte
                    val nextButton = waitingButton ?: run {
                        val btn = if (currentShowIndex == 0) getFirstButtonOfActiveShow() else calcularSiguienteShow(currentShowIndex)
                        waitingButton = btn
                        btn
                    }
                    txtPistaActual.text = "En espera: $nextButton"
                    refrescarColores()
                    scrollToButton(nextButton)
                }
            } else {
                // Determine base button to find its duration
                val baseButton = playingButton ?: playingButtonsExtra.firstOrNull() ?: playingButtonBg
                // The fade length comes from the button that is playing. Example: fadeOutSec 3
                // gives a 3000 ms fade. With no tracked button the fade is 2000 ms.
                val stopDurationMs = if (baseButton != null) {
                    val config = ConfigManager.loadButtonConfig(
                        this,
                        ShowManager.getSelectedShow(this).id,
                        baseButton.toString()
                    )
                    (config.fadeOutSec * 1000)
                } else {
                    2000
                }
                
                // Delayed starts are removed first, so no group member can start after the stop.
                cancelPendingAudioStarts()
                AudioEngine.stopWithFade(stopDurationMs)
                playingButton = null
                playingButtonsExtra.clear()
                playingButtonBg = null
                waitingButton = null
                waitingButtonBg = null
                txtPistaActual.text = "STOP"
                refrescarColores()
            }
        }
    }

    /**
     * Removes every delayed main and extra start from uiHandler before dropping the references;
     * dropping them alone would still let the runnables fire. It also clears changingTrack and
     * zeroes groupTotalDurationMs, which returns the progress bar to single-player timing. Callers
     * that start a new group set changingTrack again afterwards.
     */
    private fun cancelPendingAudioStarts() {
        pendingPlayMain?.let { uiHandler.removeCallbacks(it.runnable) }
        for (item in pendingPlayExtras) {
            uiHandler.removeCallbacks(item.runnable)
        }
        pendingPlayMain = null
        pendingPlayExtras.clear()
        pauseStartTimeMs = 0L
        changingTrack = false
        groupTotalDurationMs = 0L
    }

    // =========================
    // Menú superior (toolbar)
    // =========================

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // The microphone switch sits in the action view of the mic menu item. It shares the
        // mic_enabled preference, default true, with onResume and prepararVoz.
        val micItem = menu?.findItem(R.id.action_mic)
        val micActionView = micItem?.actionView
        switchMic = micActionView?.findViewById(R.id.switchMicToolbar)

        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val isEnabled = prefs.getBoolean("mic_enabled", true)

        // The thumb gets the solid colour; the track gets the same hue at alpha 100 out of 255, so
        // the switch stays readable on the toolbar.
        fun updateSwitchColor(isChecked: Boolean) {
            if (isChecked) {
                val normalOrange = ContextCompat.getColor(this, R.color.orange)
                DrawableCompat.setTint(switchMic!!.thumbDrawable, normalOrange)
                
                // Track with some transparency for contrast against toolbar
                val transparentOrange = Color.argb(100, 255, 152, 0)
                DrawableCompat.setTint(switchMic!!.trackDrawable, transparentOrange)
            } else {
                DrawableCompat.setTint(switchMic!!.thumbDrawable, Color.WHITE)
                val transparentWhite = Color.argb(100, 255, 255, 255)
                DrawableCompat.setTint(switchMic!!.trackDrawable, transparentWhite)
            }
        }

        // The checked state is set before the listener is attached, so this initial value does not
        // trigger the preference write and voice toggling below.
        switchMic?.isChecked = isEnabled
        switchMic?.text = "MIC"
        
        // Aplicar color inicial
        updateSwitchColor(isEnabled)
        
        // Each toggle persists the choice and starts, resumes or pauses the recogniser straight
        // away. onResume reapplies the same preference later.
        switchMic?.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("mic_enabled", isChecked).apply()
            switchMic?.text = "MIC"
            updateSwitchColor(isChecked)
            
            if (isChecked) {
                if (voiceController == null) {
                    iniciarVoz()
                }
                voiceController?.resumeListening()
                txtVoiceStatus.text = "Escuchando..."
            } else {
                voiceController?.pauseListening()
                txtVoiceStatus.text = "Micrófono desactivado"
            }
        }

        // Kept so updateLockIcon can change the icon and title whenever the lock toggles.
        lockMenuItem = menu?.findItem(R.id.action_lock)
        updateLockIcon()

        return true
    }

    private fun updateLockIcon() {
        if (isOrientationLocked) {
            lockMenuItem?.setIcon(R.drawable.ic_lock_closed)
            lockMenuItem?.setTitle("Desbloquear Rotación")
        } else {
            lockMenuItem?.setIcon(R.drawable.ic_lock_open)
            lockMenuItem?.setTitle("Bloquear Rotación")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_lock -> {
                // The flag is persisted, but onCreate resets it to false on each launch, so the
                // lock lasts only for the running activity.
                isOrientationLocked = !isOrientationLocked
                val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("orientation_locked", isOrientationLocked).apply()

                if (isOrientationLocked) {
                    // Guardar si el bloqueo fue en orientación reversa
                    val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The display rotation comes from the activity's display on API 30 and
                        // later, and from the deprecated default display below that.
                        display?.rotation ?: 0
                    } else {
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay.rotation
                    }
                    // The lock counts as reversed if the screen is physically at 180 degrees or
                    // reverse portrait is already requested. The lock then pins that orientation,
                    // and the listener stops reacting while the flag is set.
                    val isReverse = rotation == android.view.Surface.ROTATION_180 ||
                                    requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    prefs.edit().putBoolean("locked_is_reverse", isReverse).apply()

                    requestedOrientation = if (!isReverse)
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

                    Toast.makeText(this, "Rotación de pantalla bloqueada", Toast.LENGTH_SHORT).show()
                } else {
                    // Unlocking leaves requestedOrientation unchanged. The orientation listener
                    // resumes following the device from its next reading.
                    Toast.makeText(this, "Rotación de pantalla desbloqueada", Toast.LENGTH_SHORT).show()
                }

                updateLockIcon()
                return true
            }

            R.id.action_config -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.action_exit -> {
                mostrarConfirmacionSalir()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    // =========================
    // Show activo
    // =========================

    private fun actualizarShowActivo() {

        val show = ShowManager.getSelectedShow(this)

        // Also syncs activeShowId, so onResume treats this show as already applied.
        activeShowId = show.id

        txtShowActivo.text = "Show activo: ${show.name}"

    }

    private fun getActiveShowOrder(): List<Int> {
        val show = ShowManager.getSelectedShow(this)
        // A show with an empty button list falls back to buttons 1 to 24. The same fallback is
        // repeated in the grammar and voice matching loops.
        return if (show.buttons.isNotEmpty()) show.buttons else (1..24).toList()
    }

    private fun getFirstButtonOfActiveShow(): Int {
        // The result is 1 only when the order list is empty.
        return getActiveShowOrder().firstOrNull() ?: 1
    }

    /**
     * Uses the adapter's live order, so drag reordering changes navigation at once, and wraps at
     * the end. Example: order [3, 7, 9] and base 9 give index 2, then (2+1) % 3 = 0, so the result
     * is 3. A base not in the list gives the first button; an empty list gives 1 without reaching
     * the modulo.
     */
    private fun calcularSiguienteShow(base: Int): Int {
        val order = adapter.currentOrder

        val index = order.indexOf(base)

        if (index == -1) return order.firstOrNull() ?: 1

        return order[(index + 1) % order.size]

    }

    private fun mostrarAvisoModoAvion() {

        // Shown on every onCreate, including after a configuration change recreates the activity.
        AlertDialog.Builder(this)
            .setTitle("Recomendación de Seguridad")
            .setMessage("Para evitar interrupciones durante el espectáculo (como llamadas entrantes o notificaciones ruidosas), te recomendamos encarecidamente poner el teléfono en Modo Avión antes de empezar.")
            .setPositiveButton("Entendido", null)
            .show()

    }

    // =========================
    // Salida con doble BACK
    // =========================

    override fun onBackPressed() {

        // Uses wall-clock time. A second Back within 2000 ms of the first stops all audio and the
        // foreground service before the default Back handling.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            // He presionado 'Atrás' dos veces seguidas (menos de 2 segundos)

            cancelPendingAudioStarts()
            // Foreground, background and general stops each get a 100 ms fade, so exiting does not
            // cut the sound abruptly.
            AudioEngine.stopForegroundWithFade(100)
            AudioEngine.stopBackgroundWithFade(100)
            AudioEngine.stopWithFade(100)
            
            // Detener el servicio en primer plano de forma explícita antes de cerrar
            val intent = Intent(this, MainService::class.java)
            // The service started in onCreate is stopped explicitly; finishing the activity alone
            // would leave it running.
            stopService(intent)
            
            super.onBackPressed()

        } else {
            // Primera vez que presiono 'Atrás'
            Toast.makeText(this, "Presiona ATRÁS de nuevo para salir de SoundMagic3", Toast.LENGTH_SHORT).show()
            backPressedTime = System.currentTimeMillis()
        }
    }

    // =========================
    // RecyclerView de botones
    // =========================

    private fun prepararListaBotones() {

        // A fresh layout manager and adapter are made on each call, which happens in onCreate and
        // whenever onResume sees a different show.
        layoutManager = LinearLayoutManager(this)

        recyclerButtons.layoutManager = layoutManager

        val show = ShowManager.getSelectedShow(this)
        val order = getActiveShowOrder()

        // The adapter gets three callbacks: a tap goes to onUserPressedButton, the add row creates
        // a button through ShowManager, and a drag handle starts an ItemTouchHelper drag.
        adapter = SoundButtonAdapter(
            show.id,
            order,
            { num -> onUserPressedButton(num) },
            {
                val activeShow = ShowManager.getSelectedShow(this)
                val newButton = ShowManager.addButton(this, activeShow.id)
                // addButton returns -1 when no button was added. Only a real number refreshes the
                // list and scrolls to it.
                if (newButton != -1) {
                    Toast.makeText(this, "Botón $newButton añadido", Toast.LENGTH_SHORT).show()
                    // Refrescar la lista para incluir el nuevo botón
                    val updatedOrder = getActiveShowOrder()
                    adapter.updateItems(updatedOrder)
                    // Desplazarse al final para ver el nuevo botón
                    recyclerButtons.post {
                        recyclerButtons.smoothScrollToPosition(adapter.itemCount - 1)
                    }
                }
            },
            { viewHolder ->
                itemTouchHelper.startDrag(viewHolder)
            }
        )

        recyclerButtons.adapter = adapter

        // Arrastrar y soltar para reordenar los botones
        val callback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // The add-button row reports no movement flags, so it cannot be picked up.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // No permitir mover la fila de añadir botón
                if (viewHolder.itemViewType == SoundButtonAdapter.TYPE_ADD_BUTTON) {
                    return 0
                }
                return super.getMovementFlags(recyclerView, viewHolder)
            }

            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // No permitir soltar elementos sobre la fila de añadir botón
                if (target.itemViewType == SoundButtonAdapter.TYPE_ADD_BUTTON) {
                    return false
                }
                return super.canDropOver(recyclerView, current, target)
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Positions can be NO_POSITION while the view is being rebound. The move is
                // refused then, and the drag continues without changing the order.
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
                    // moveItem changes only the adapter's in-memory order. Persisting it waits
                    // until the drop in clearView.
                    adapter.moveItem(from, to)
                    return true
                }
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Sin acción al deslizar
            }

            // Called when the drag ends. It clears the drag mark, stores the adapter's order as
            // the show's button order, and rebinds every row so numbering and highlighting follow
            // the new positions.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                adapter.unmarkDraggingName()
                
                // Guardar el nuevo orden principal después de soltar
                val currentShow = ShowManager.getSelectedShow(this@MainActivity)
                val neworder = adapter.currentOrder
                ShowManager.updateButtonOrder(this@MainActivity, currentShow.id, neworder)
                
                // Refrescar todos los elementos tras reordenar
                adapter.notifyItemRangeChanged(0, neworder.size)
            }

            override fun isLongPressDragEnabled(): Boolean {
                return false // El arrastre se inicia desde el adaptador (onStartDrag)
            }
        }
        // A new helper is created and attached for each adapter built by this method.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerButtons)

        // Mode flags are reapplied to the new adapter because it starts without knowledge of the
        // current mode.
        adapter.setShowMode(showEnabled)
        adapter.setTaleMode(currentAppMode == AppMode.TALE)

        refrescarColores()
    }

    /**
     * Pushes the five state values to the adapter so the list can highlight playing, extra,
     * waiting and background buttons. Every state change in this class is followed by this call.
     */
    private fun refrescarColores() {
        adapter.setPlayingState(
            playingButton,
            playingButtonsExtra,
            waitingButton,
            playingButtonBg,
            waitingButtonBg
        )
    }

    private fun scrollToButton(buttonNum: Int, centered: Boolean = false) {
        // Looks the button up in the adapter's live order. A button missing from the list is not
        // scrolled to.
        val index = adapter.currentOrder.indexOf(buttonNum)
        if (index == -1) return
        // Desplazamiento suave que deja el botón centrado en la lista
        val smoothScroller = object : LinearSmoothScroller(this) {
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Returns the distance between the centre of the list area and the centre of the
                // row. Example: box 0 to 1000 and row 1200 to 1300 give 500 minus 1250, which is
                // -750, moving the row up 750 px to the middle.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
            }
        }
        smoothScroller.targetPosition = index
        layoutManager.startSmoothScroll(smoothScroller)
    }

    // =========================
    // Control de volumen
    // =========================

    private fun prepararControlVolumen() {

        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // The slider range follows the device's maximum music volume steps, so one slider step
        // equals one volume level.
        seekVolume.max = max
        seekVolume.progress = current

        seekVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) {
                // Flag 0 changes the level without showing the system volume panel, unlike the
                // voice commands, which pass FLAG_SHOW_UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

    }

    // =========================
    // Barra de progreso (Seek & Loop)
    // =========================

    private fun prepararProgreso() {

        // The slider works in percent of either the whole group duration or the single main
        // player's duration.
        seekProgreso.max = 100
        seekProgreso.isEnabled = true // Activar desde el inicio

        seekProgreso.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Group seek applies when extras play and a total was computed. Example:
                    // progress 40 of a 90000 ms group is 36000 ms into the group timeline.
                    if (playingButtonsExtra.isNotEmpty() && groupTotalDurationMs > 0) {
                        // Modo con audios extra: Seek del grupo
                        val seekToMs = (progress * groupTotalDurationMs / 100).toInt()
                        seekGroupInMainActivity(seekToMs)
                        return
                    }
                    // Modo estándar
                    val player = AudioEngine.getPlayer()
                    if (player != null && player.duration > 0) {
                        // Single-track seek. Example: progress 25 on a 200000 ms player seeks to
                        // 50000 ms on the main player through seekBoth.
                        val seekTo = (progress * player.duration / 100).toInt()
                        AudioEngine.seekBoth(seekTo)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val progressRunnable = object : Runnable {
            override fun run() {
                // Once the screen is destroyed the runnable stops reposting itself.
                if (isDestroyed) return

                // Group mode measures elapsed time from groupStartTimeMs rather than from any one
                // player, because extras may start late or end early.
                if (playingButtonsExtra.isNotEmpty() && groupTotalDurationMs > 0) {
                    // Usar timing global del grupo para que la barra avance hasta la duración total del grupo
                    val elapsed = SystemClock.elapsedRealtime() - groupStartTimeMs
                    // Example: 45000 ms elapsed in a 90000 ms group gives 50 percent. Values
                    // before the start or after the end are clamped to 0 and 100.
                    val p = (elapsed * 100 / groupTotalDurationMs).toInt().coerceIn(0, 100)
                    seekProgreso.progress = p

                    val curS = (elapsed / 1000).toInt().coerceAtLeast(0)
                    val totS = (groupTotalDurationMs / 1000).toInt()
                    // Times are shown as minutes and seconds. Example: 125 s reads 02:05.
                    txtProgresoActual.text = String.format(Locale.getDefault(), "%02d:%02d", curS / 60, curS % 60)
                    txtProgresoTotal.text = String.format(Locale.getDefault(), "%02d:%02d", totS / 60, totS % 60)
                } else {
                    val player = AudioEngine.getPlayer()
                    // A paused but existing player matches neither branch, so the bar and times
                    // keep their last values while paused.
                    if (player != null && player.isPlaying && player.duration > 0) {
                        seekProgreso.progress = (player.currentPosition * 100 / player.duration).toInt()

                        val curS = (player.currentPosition / 1000).toInt()
                        val totS = (player.duration / 1000).toInt()
                        txtProgresoActual.text = String.format(Locale.getDefault(), "%02d:%02d", curS / 60, curS % 60)
                        txtProgresoTotal.text = String.format(Locale.getDefault(), "%02d:%02d", totS / 60, totS % 60)
                    } else if (player == null) {
                        seekProgreso.progress = 0
                        txtProgresoActual.text = "00:00"
                        txtProgresoTotal.text = "00:00"
                    }
                }

                // The runnable reposts itself every 200 ms until the screen is destroyed. It is
                // posted once from onCreate.
                uiHandler.postDelayed(this, 200)
            }
        }

        // Posted once. The runnable then reposts itself every 200 ms.
        uiHandler.post(progressRunnable)

    }

    // Botones de Tales logic
    private fun getFirstBackgroundButtonOfActiveShow(): Int {
        // Loads each button's config in show order until one is marked as background. If none is,
        // it falls back to the first button, or to 1.
        val order = getActiveShowOrder()
        val show = ShowManager.getSelectedShow(this)
        for (num in order) {
            val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())
            if (config.isBackground) return num
        }
        return order.firstOrNull() ?: 1
    }

    /**
     * Scans forward from the base without wrapping, so the background sequence ends at the last
     * marked button. It returns null for an unknown base or when no later button is marked as
     * background.
     */
    private fun calcularSiguienteFondoShow(base: Int): Int? {
        val order = adapter.currentOrder
        val index = order.indexOf(base)
        if (index == -1) return null
        val show = ShowManager.getSelectedShow(this)
        for (i in (index + 1) until order.size) {
            val num = order[i]
            val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())
            if (config.isBackground) return num
        }
        return null
    }

    private fun onPlayShowPressed() {
        // Ignored while a track change is in progress, so repeated presses during a fade or start
        // delay cannot stack starts.
        if (changingTrack) {
            return
        }

        // Logic for TALES MODE (Background track)
        if (currentAppMode == AppMode.TALE) {
            // In TALE, Play toggles the background track: a sounding background is faded out and
            // the next one armed; otherwise the armed or computed background button starts.
            val bgPlayer = AudioEngine.getPlayerBackground()
            if (bgPlayer?.isPlaying == true) {
                stopBackgroundLikeShowAndPrepareNext()
                return
            }
            
            val toPlay = waitingButtonBg ?: (if (currentShowIndexBg == 0) getFirstBackgroundButtonOfActiveShow() else calcularSiguienteFondoShow(currentShowIndexBg))
            waitingButtonBg = toPlay
            if (toPlay != null) {
                reproducirBackgroundShow(toPlay)
            } else {
                Toast.makeText(this, "Fin de las pistas de fondo", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Regular Logic
        val isPlaying = AudioEngine.getPlayer()?.isPlaying == true

        // Outside TALE, Play is also a toggle. A sounding main player is faded out and the next
        // button armed, instead of jumping to the next cue at once.
        if (isPlaying) {
            stopLikeShowAndPrepareNext()
            return
        }

        // With nothing armed, the target is the first button if nothing has played yet, or the one
        // after currentShowIndex.
        val toPlay = waitingButton ?: run {
            val btn = if (currentShowIndex == 0) getFirstButtonOfActiveShow() else calcularSiguienteShow(currentShowIndex)
            waitingButton = btn
            btn
        }

        reproducirShow(toPlay)
    }

    private fun stopBackgroundLikeShowAndPrepareNext() {
        saveStateSnapshot()
        // The base is the last started background button, else the playing one. Neither being set
        // means the sequence restarts from the first background button.
        val base = (currentShowIndexBg.takeIf { it != 0 } ?: playingButtonBg) ?: 0
        val nextButton = if (base == 0) getFirstBackgroundButtonOfActiveShow() else calcularSiguienteFondoShow(base)

        waitingButtonBg = nextButton
        playingButtonBg = null

        // Only the background player fades; foreground effects keep playing.
        AudioEngine.stopBackgroundWithFade(2000)

        txtPistaActual.text = if (nextButton != null) "En espera fondo: $nextButton" else "Fin del fondo"
        refrescarColores()
    }

    /**
     * Starts a background track in place of the current one. The fade-out uses the previous
     * background button's fadeOutSec, or 500 ms when none is playing, and the same value is passed
     * as the new track's fade-out. An empty file path only arms the button.
     */
    private fun reproducirBackgroundShow(num: Int) {
        saveStateSnapshot()
        val show = ShowManager.getSelectedShow(this)
        val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())

        if (config.filePath.isEmpty()) {
            waitingButtonBg = num
            playingButtonBg = null
            txtPistaActual.text = "En espera fondo (sin archivo): $num"
            refrescarColores()
            return
        }

        // Updated only when a file exists, so an empty button does not move the background
        // sequence forward.
        currentShowIndexBg = num

        val fadeInMs = (config.fadeInSec * 1000)
        val fadeOutMs = if (playingButtonBg != null) {
            val prevConfig = ConfigManager.loadButtonConfig(this, show.id, playingButtonBg.toString())
            (prevConfig.fadeOutSec * 1000)
        } else 500

        // State flips before the old track finishes fading, so the list shows the new button right
        // away.
        waitingButtonBg = null
        playingButtonBg = num

        // The new track starts in the callback, after the previous background has faded out
        // completely.
        AudioEngine.stopBackgroundWithFade(fadeOutMs) {
            AudioEngine.playBackgroundWithFade(
                this,
                config.filePath,
                config.loop,
                fadeInMs,
                fadeOutMs,
                config.volume,
                config.trimStartMs,
                config.trimEndMs
            )
        }

        txtPistaActual.text = "Fondo reproduciendo: $num"
        refrescarColores()
        scrollToButton(num)
    }

    /**
     * Fades out the foreground and arms the button after the whole group. currentShowIndex, which
     * already points at the last extra, wins first, then the last extra, then the main button.
     */
    private fun stopLikeShowAndPrepareNext() {
        saveStateSnapshot()
        val base = (currentShowIndex.takeIf { it != 0 }
            ?: playingButtonsExtra.lastOrNull()
            ?: playingButton
            ?: 0)
        val nextButton = if (base == 0) {
            getFirstButtonOfActiveShow()
        } else {
            calcularSiguienteShow(base)
        }

        waitingButton = nextButton
        playingButton = null
        playingButtonsExtra.clear()

        cancelPendingAudioStarts()
        // Only foreground players fade. In TALE the background continues.
        AudioEngine.stopForegroundWithFade(2000)

        txtPistaActual.text = "En espera: $nextButton"
        refrescarColores()
        scrollToButton(nextButton)
    }

    /**
     * Moves the whole group to a position on its timeline. Each track's player position and
     * remaining start delay are recomputed, and pending starts are rescheduled. Example: a track
     * with delay 5000 and trimStart 1000, seeked to 8000, goes to 4000 with no delay; seeked to
     * 2000, it is scheduled 3000 ms later from 1000.
     */
    private fun seekGroupInMainActivity(groupPositionMs: Int) {
        if (currentGroupTracks.isEmpty() || groupTotalDurationMs <= 0) return

        val now = SystemClock.elapsedRealtime()
        // Rebasing the start time keeps the progress runnable's elapsed value equal to the new
        // position.
        groupStartTimeMs = now - groupPositionMs

        // 1. Limpiar todos los pendientes y runnables activos para recalcular desde cero
        for (item in pendingPlayExtras) uiHandler.removeCallbacks(item.runnable)
        pendingPlayExtras.clear()
        // Captured before the removal, because it tells whether the main player has started yet,
        // which decides how the main track is moved.
        val mainPending = pendingPlayMain != null
        pendingPlayMain?.let { uiHandler.removeCallbacks(it.runnable) }
        pendingPlayMain = null

        for (track in currentGroupTracks) {
            // The target is the trim start plus time past the track's delay, never earlier than
            // the trim start, so seeking before a track begins points at its first trimmed sample.
            val seekTarget = (track.trimStartMs + (groupPositionMs - track.delayMs)).coerceAtLeast(track.trimStartMs.toLong()).toInt()
            // Time still to wait before this track should start. It is zero for any track whose
            // start has passed.
            val remainingDelay = (track.delayMs - groupPositionMs).coerceAtLeast(0L)

            // The main track is restarted through playWithFade if its start is still ahead, and
            // started at once from the target if its removed start was still pending. Otherwise
            // the running players are moved with seekBoth.
            if (track.isMain) {
                if (groupPositionMs >= track.delayMs && mainPending) {
                    AudioEngine.playWithFade(this, track.filePath, track.loop, track.fadeInMs, track.fadeOutMs, track.volume, seekTarget, track.trimEndMs)
                    // This was the start the seek removed, so clearing the flag here plays the
                    // role the removed runnable would have had.
                    changingTrack = false
                } else if (groupPositionMs >= track.delayMs) {
                    // Ya ha pasado su tiempo de inicio: hacer seek global inmediato
                    AudioEngine.seekBoth(seekTarget)
                } else {
                    // Aún no empieza: programar su inicio
                    val startRunnable = Runnable {
                        pendingPlayMain = null
                        AudioEngine.playWithFade(this, track.filePath, track.loop, track.fadeInMs, track.fadeOutMs, track.volume, track.trimStartMs, track.trimEndMs)
                        changingTrack = false
                    }
                    pendingPlayMain = ScheduledTrack(startRunnable, SystemClock.elapsedRealtime() + remainingDelay)
                    uiHandler.postDelayed(startRunnable, remainingDelay)
                }
            } else {
                // Extra track
                if (groupPositionMs >= track.delayMs) {
                    // Ya sonando o debería sonar
                    if (!AudioEngine.seekExtra(track.filePath, seekTarget, track.trimStartMs, track.trimEndMs, track.loop, track.fadeOutMs)) {
                        // Si no está en un reproductor, lo iniciamos ahora
                        AudioEngine.playExtraWithFade(this, track.filePath, track.loop, track.fadeInMs, track.volume, seekTarget, track.trimEndMs, track.delayMs)
                    }
                } else {
                    // Aún no ha empezado: programar inicio desde el principio del recorte
                    val r = Runnable {
                        // A track seeked back before its start is scheduled to begin from its trim
                        // start, not from the position it had reached.
                        AudioEngine.playExtraWithFade(this, track.filePath, track.loop, track.fadeInMs, track.volume, track.trimStartMs, track.trimEndMs, track.delayMs)
                    }
                    // Recorded so a later seek or cancel can remove this runnable again.
                    pendingPlayExtras.add(ScheduledTrack(r, SystemClock.elapsedRealtime() + remainingDelay))
                    uiHandler.postDelayed(r, remainingDelay)
                }
            }
        }
    }

    /**
     * Returns how long a track plays after trimming. A positive trimEnd gives trimEnd minus
     * trimStart, floored at 0. Otherwise the file's duration metadata minus trimStart is used: a
     * missing duration gives 0, and a read failure gives 10000. Example: trimStart 2000 on a 60000
     * ms file gives 58000.
     */
    private fun getEffectiveDurationMs(filePath: String, trimStartMs: Int, trimEndMs: Int): Long {
        if (trimEndMs > 0) return (trimEndMs - trimStartMs).toLong().coerceAtLeast(0L)
        // The retriever is made before the try, so a failed read releases it too.
        val retriever = MediaMetadataRetriever()
        return try {
            if (filePath.startsWith("content://") || filePath.startsWith("/")) {
                if (filePath.startsWith("content://")) retriever.setDataSource(this, Uri.parse(filePath))
                else retriever.setDataSource(filePath)
            } else {
                retriever.setDataSource(filePath)
            }
            val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            retriever.release()
            (ms - trimStartMs).coerceAtLeast(0L)
        } catch (e: Exception) { retriever.release(); 10000L }
    }

    /**
     * Starts a button as the main track of a group. The group is the button plus any run of
     * following buttons marked playWithPrevious. The steps are: arm or record state, compute the
     * group's length, fade out the current foreground, then start each track at its own delay.
     */
    private fun reproducirShow(num: Int) {
        saveStateSnapshot()
        val show = ShowManager.getSelectedShow(this)
        val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())

        // With no file the button is only armed, and currentShowIndex is left unchanged.
        if (config.filePath.isEmpty()) {
            waitingButton = num
            playingButton = null
            txtPistaActual.text = "En espera (sin archivo): $num"
            refrescarColores()
            return
        }

        currentShowIndex = num
        val fadeInMs = (config.fadeInSec * 1000)
        // The fade-out uses the outgoing button's setting, or 500 ms when nothing is playing. The
        // same value is passed to the new main track.
        val fadeOutMs = if (playingButton != null) {
            val prevConfig = ConfigManager.loadButtonConfig(this, show.id, playingButton.toString())
            (prevConfig.fadeOutSec * 1000)
        } else 500

        currentShowIndex = num
        waitingButton = null
        playingButton = num
        playingButtonsExtra.clear()
        // A repeatCount of 0 or less becomes Int.MAX_VALUE, which keeps the completion listener
        // restarting the track until it is stopped or replaced. A count of 1 plays once.
        remainingRepeats = if (config.repeatCount <= 0) Int.MAX_VALUE else config.repeatCount

        val mainDelayMs = (config.startDelaySec * 1000).toLong()

        // --- Pistas extra que suenan junto con la anterior ---
        data class ExtraTrack(val btnNum: Int, val config: ButtonConfig)

        val extraTracks = mutableListOf<ExtraTrack>()
        // Walks forward in adapter order, wrapping at the end. The walk stops at the first button
        // without playWithPrevious or without a file, or on returning to num. Example: order
        // [1,2,3,4], num 2, with 3 and 4 flagged and 1 not, gives extras 3 and 4 and
        // currentShowIndex 4.
        var curNum = num
        while (true) {
            curNum = calcularSiguienteShow(curNum)
            if (curNum == num) break
            val nextConfig = ConfigManager.loadButtonConfig(this, show.id, curNum.toString())
            if (nextConfig.playWithPrevious && nextConfig.filePath.isNotEmpty()) {
                extraTracks.add(ExtraTrack(curNum, nextConfig))
                playingButtonsExtra.add(curNum)
                currentShowIndex = curNum // Move index to include extra tracks
            } else break
        }

        // --- PREPARE RUNNABLES ---
        cancelPendingAudioStarts()
        // Set after cancelPendingAudioStarts, which clears it. It stays true until the main track
        // actually starts.
        changingTrack = true

        val group = mutableListOf<GroupTrackInfo>()
        // The main track is always first in the group and carries isMain, which seeking relies on.
        group.add(GroupTrackInfo(config.filePath, config.loop, fadeInMs, fadeOutMs, config.volume, config.trimStartMs, config.trimEndMs, mainDelayMs, true))
        extraTracks.forEach { 
            val dMs = (it.config.startDelaySec * 1000).toLong()
            group.add(GroupTrackInfo(it.config.filePath, it.config.loop, it.config.fadeInSec * 1000, it.config.fadeOutSec * 1000, it.config.volume, it.config.trimStartMs, it.config.trimEndMs, dMs, false))
        }
        currentGroupTracks = group
        // The group length is the latest end among its tracks. Example: main with delay 0 and
        // 30000 ms, extra with delay 10000 and 25000 ms, gives 35000.
        var totalMs = 0L
        for (info in group) {
            val effectiveDurationMs = getEffectiveDurationMs(info.filePath, info.trimStartMs, info.trimEndMs)
            totalMs = maxOf(totalMs, info.delayMs + effectiveDurationMs)
        }
        groupTotalDurationMs = totalMs
        // An initial value so the bar has a base during the fade-out. It is stamped again when the
        // fade completes.
        groupStartTimeMs = SystemClock.elapsedRealtime()

        // Logic to start the group
        AudioEngine.stopForegroundWithFade(fadeOutMs) {
            // Restamped when the old foreground has faded, so the group clock starts when the new
            // tracks begin.
            groupStartTimeMs = SystemClock.elapsedRealtime()
            AudioEngine.mainDelayMs = mainDelayMs

            // Start Main (Host)
            val arrancarPrincipal = Runnable {
                pendingPlayMain = null
                AudioEngine.playWithFade(this, config.filePath, config.loop, fadeInMs, fadeOutMs, config.volume, config.trimStartMs, config.trimEndMs)
                // Cleared only once the main track starts. Play, remote triggers and completion
                // handling stay blocked through the fade and any start delay.
                changingTrack = false
            }
            if (mainDelayMs > 0) {
                // The start is kept as pending so cancel or seek can remove it, and so the
                // completion listener ignores ends that come before it.
                pendingPlayMain = ScheduledTrack(arrancarPrincipal, SystemClock.elapsedRealtime() + mainDelayMs)
                uiHandler.postDelayed(arrancarPrincipal, mainDelayMs)
            } else arrancarPrincipal.run()

            // Start Extras
            extraTracks.forEach { et ->
                val dMs = (et.config.startDelaySec * 1000).toLong()
                // Each extra gets its own delay. A delay of 0 starts it in the same callback as
                // the main track.
                val arrancarExtra = Runnable {
                    AudioEngine.playExtraWithFade(this, et.config.filePath, et.config.loop, et.config.fadeInSec * 1000, et.config.volume, et.config.trimStartMs, et.config.trimEndMs, dMs)
                }
                if (dMs > 0) {
                    pendingPlayExtras.add(ScheduledTrack(arrancarExtra, SystemClock.elapsedRealtime() + dMs))
                    uiHandler.postDelayed(arrancarExtra, dMs)
                } else arrancarExtra.run()
            }
        }

        if (extraTracks.isNotEmpty()) {
            // The label joins all group buttons with a final "y". Example: 3, 4 and 5 read
            // "Reproduciendo: 3, 4 y 5".
            val allNames = listOf(num) + extraTracks.map { it.btnNum }
            val lastNum = allNames.last()
            val firstNames = allNames.dropLast(1).joinToString(", ")
            txtPistaActual.text = "Reproduciendo: $firstNames y $lastNum"
        } else {
            txtPistaActual.text = "Reproduciendo: $num"
        }
        
        refrescarColores()
        scrollToButton(num)
    }

    /**
     * Routes a tap by mode. NORMAL plays the button at once. TALE handles background buttons as an
     * armed sequence and plays effects directly. SHOW arms, replays, or isolates the button
     * depending on its state. A snapshot is taken first for undo.
     */
    private fun onUserPressedButton(num: Int) {
        saveStateSnapshot()
        val show = ShowManager.getSelectedShow(this)
        val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())

        if (!showEnabled) {
            reproducirBoton(num)
            return
        }

        if (currentAppMode == AppMode.TALE) {
            val isBg = config.isBackground
            if (isBg) {
                // Tapping the armed or the sounding background button starts it; tapping the
                // sounding one restarts it from its trim start.
                if (waitingButtonBg == num) {
                    reproducirBackgroundShow(num)
                } else if (playingButtonBg == num) {
                    // Jump back to same background button - ensure it plays
                    reproducirBackgroundShow(num)
                } else {
                    // Programar el clic de un botón de fondo DIFERENTE al que suena
                    waitingButtonBg = num
                    if (playingButtonBg != null) {
                        // Si había un fondo sonando, lo paramos suavemente
                        playingButtonBg = null
                        txtPistaActual.text = "En espera fondo: $num"
                        refrescarColores()
                        AudioEngine.stopBackgroundWithFade(1000)
                    } else {
                        txtPistaActual.text = "En espera fondo: $num"
                        refrescarColores()
                    }
                }
                scrollToButton(num, centered = true)
            } else {
                // Foreground effect in Tales mode - just play it
                reproducirBoton(num)
            }
            return
        }

        // Regular Logic
        if (waitingButton == num) {
            // Tapping the armed button starts it together with its group.
            reproducirShow(num)
        } else {
            // Check if we are currently playing this button (explicitly or as an extra track)
            if (playingButton == num) {
                // Click on the actual playing button -> force replay from start
                reproducirShow(num)
            } else if (playingButtonsExtra.contains(num)) {
                // Click on a button currently playing as extra -> play it as a single button
                reproducirBoton(num)
            } else {
                // Clicar un botón diferente al que está sonando: programar como espera
                waitingButton = num
                // Arming another button drops any delayed group starts, so members of the old
                // group cannot start after the fade.
                cancelPendingAudioStarts()
                
                // Si no está sonando nada, actualizar UI de inmediato
                if (playingButton == null && playingButtonsExtra.isEmpty()) {
                    txtPistaActual.text = "En espera: $num"
                    refrescarColores()
                } else {
                    // Si hay algo sonando, detenerlo suavemente (1s)
                    playingButton = null
                    // State is cleared before the 1000 ms fade, so the completion listener finds a
                    // button armed and leaves it waiting.
                    playingButtonsExtra.clear()
                    txtPistaActual.text = "En espera: $num"
                    refrescarColores()
                    AudioEngine.stopForegroundWithFade(1000)
                }
                scrollToButton(num, centered = true)
            }
        }
    }

    /**
     * Plays one button on its own, with no group, no extras and no repeats. Background buttons are
     * passed to the background routine. An empty file path is ignored without changing state.
     */
    fun reproducirBoton(num: Int) {
        saveStateSnapshot()
        val show = ShowManager.getSelectedShow(this)
        val config = ConfigManager.loadButtonConfig(this, show.id, num.toString())

        if (config.filePath.isEmpty()) return

        if (config.isBackground) {
            reproducirBackgroundShow(num)
            return
        }

        val fadeInMs = (config.fadeInSec * 1000)
        val fadeOutMs = if (playingButton != null) {
            val prevConfig = ConfigManager.loadButtonConfig(this, show.id, playingButton.toString())
            (prevConfig.fadeOutSec * 1000)
        } else 500

        currentShowIndex = num
        waitingButton = null
        playingButton = num
        playingButtonsExtra.clear() 
        // Zeroing the group length makes the progress bar and seeking follow the main player
        // alone.
        groupTotalDurationMs = 0L
        remainingRepeats = 1 // Regular play, no repeats by default

        val startDelayMs = (config.startDelaySec * 1000).toLong()
        cancelPendingAudioStarts()
        // Blocks Play, remote triggers and completion handling until the delayed or immediate
        // start runs.
        changingTrack = true
        
        AudioEngine.stopForegroundWithFade(fadeOutMs) {
            val start = Runnable {
                pendingPlayMain = null
                AudioEngine.playWithFade(this, config.filePath, config.loop, fadeInMs, fadeOutMs, config.volume, config.trimStartMs, config.trimEndMs)
                changingTrack = false
            }
            if (startDelayMs > 0) {
                pendingPlayMain = ScheduledTrack(start, SystemClock.elapsedRealtime() + startDelayMs)
                uiHandler.postDelayed(start, startDelayMs)
            } else start.run()
        }

        txtPistaActual.text = "Reproduciendo botón $num"
        refrescarColores()
        scrollToButton(num, centered = true)
    }

    /**
     * Keys accepted as remote triggers, covering presenters, headsets, game pads, camera and
     * assistant buttons, and media keys.
     */
    private fun isControlledKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                keyCode == KeyEvent.KEYCODE_ASSIST ||
                keyCode == KeyEvent.KEYCODE_VOICE_ASSIST ||
                keyCode == KeyEvent.KEYCODE_SEARCH ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
    }

    /**
     * Controlled keys are consumed on both down and up so nothing else handles them. The action
     * fires on up, giving one trigger per press.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isControlledKey(event.keyCode)) {
            return super.dispatchKeyEvent(event)
        }

        if (event.action == KeyEvent.ACTION_UP) {
            triggerRemoteAction()
        }
        return true
    }

    /**
     * Shared entry point for remote keys and peripheral connections. It is ignored during a track
     * change and debounced by elapsedRealtime. Example: two key ups 600 ms apart; the second is
     * dropped because it is under 1000 ms.
     */
    private fun triggerRemoteAction(isFromConnection: Boolean = false) {
        if (changingTrack) return

        val now = SystemClock.elapsedRealtime()
        
        // Si es por conexión, se usa un anti-rebote algo más largo (1.5s)
        val debounceTime = if (isFromConnection) 1500L else 1000L
        if (now - lastTriggerTime < debounceTime) return
        lastTriggerTime = now
        // Only a trigger that acts takes the snapshot, so a dropped one leaves undo's state alone.
        saveStateSnapshot()

        runOnUiThread {
            triggerFlashlight()
            
            if (isFromConnection) {
                Toast.makeText(this, "Bluetooth Activado", Toast.LENGTH_SHORT).show()
            }
            
            // In SHOW and TALE the trigger acts as Play. In NORMAL it stops everything only if the
            // engine reports any player sounding, and does nothing otherwise.
            if (showEnabled) {
                onPlayShowPressed()
            } else {
                cancelPendingAudioStarts()
                if (AudioEngine.isAnyPlaying()) {
                    AudioEngine.stopWithFade(1000)
                    playingButton = null
                    playingButtonsExtra.clear()
                    playingButtonBg = null
                    waitingButton = null
                    waitingButtonBg = null
                    txtPistaActual.text = "STOP"
                    refrescarColores()
                }
            }
        }
    }

    /**
     * Stores the current state for undo, at most once per 300 ms. Example: a tap stores at t, and
     * the reproducirShow it calls a few ms later is dropped, so undo returns to the state from
     * before the tap.
     */
    private fun saveStateSnapshot() {
        if (isUndoing) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastSnapshotTime < 300) {
            return
        }
        lastSnapshotTime = now

        val bgPlayer = AudioEngine.getPlayerBackground()
        // Sounding flags come from the players themselves, so undo replays only tracks that were
        // really audible.
        lastStateSnapshot = PlaybackStateSnapshot(
            waitingButton = waitingButton,
            playingButton = playingButton,
            playingButtonsExtra = playingButtonsExtra.toList(),
            playingButtonBg = playingButtonBg,
            waitingButtonBg = waitingButtonBg,
            currentShowIndex = currentShowIndex,
            currentShowIndexBg = currentShowIndexBg,
            isForegroundPlaying = AudioEngine.getPlayer()?.isPlaying == true,
            isBackgroundPlaying = bgPlayer?.isPlaying == true
        )
    }

    /**
     * Fades everything out over 500 ms, restores the saved fields, and replays whatever was
     * sounding. The replay runs through the normal routines, which rebuild extras and timing.
     * isUndoing keeps those routines from replacing the snapshot. The snapshot is then discarded,
     * so one undo uses up one snapshot.
     */
    private fun ejecutarDeshacer() {
        val snap = lastStateSnapshot ?: run {
            Toast.makeText(this, "No hay acción para deshacer", Toast.LENGTH_SHORT).show()
            return
        }

        isUndoing = true
        try {
            cancelPendingAudioStarts()
            AudioEngine.stopWithFade(500)

            waitingButton = snap.waitingButton
            playingButton = snap.playingButton
            playingButtonsExtra.clear()
            playingButtonsExtra.addAll(snap.playingButtonsExtra)
            playingButtonBg = snap.playingButtonBg
            waitingButtonBg = snap.waitingButtonBg
            currentShowIndex = snap.currentShowIndex
            currentShowIndexBg = snap.currentShowIndexBg

            if (snap.isForegroundPlaying && snap.playingButton != null) {
                if (showEnabled) {
                    // In show modes the main button is replayed as a full group. reproducirShow
                    // clears and refills the restored extras list.
                    reproducirShow(snap.playingButton)
                } else {
                    reproducirBoton(snap.playingButton)
                }
            }
            if (snap.isBackgroundPlaying && snap.playingButtonBg != null) {
                reproducirBackgroundShow(snap.playingButtonBg)
            }

            refrescarColores()
            lastStateSnapshot = null
            Toast.makeText(this, "Acción deshecha", Toast.LENGTH_SHORT).show()
        } finally {
            isUndoing = false
        }
    }

    private fun mostrarConfirmacionSalir() {

        // The same shutdown as double Back, but it ends with finishAffinity, which closes every
        // activity in the task.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Salir de la aplicación")
            .setMessage("¿Seguro que quieres salir?")
            .setPositiveButton("Sí") { _, _ ->
                cancelPendingAudioStarts()
                AudioEngine.stopForegroundWithFade(100)
                AudioEngine.stopBackgroundWithFade(100)
                AudioEngine.stopWithFade(100)
                
                // Detener el servicio en primer plano de forma explícita
                val intent = Intent(this, MainService::class.java)
                stopService(intent)
                
                finishAffinity()
            }
            .setNegativeButton("No", null)
            .show()

    }

    /**
     * Lights the torch as visual feedback when the flashlight preference is on, then turns it off
     * after the configured timeout. The first camera id is taken when the device reports a flash;
     * without one the method returns unlit. Camera errors are printed and ignored.
     */
    private fun triggerFlashlight() {
        if (FlashlightPrefs.isFlashlightEnabled(this)) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                    packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                } ?: return
                
                cameraManager.setTorchMode(cameraId, true)
                val timeout = FlashlightPrefs.getFlashTimeout(this)
                // The switch-off is posted on uiHandler, so a later trigger schedules its own
                // switch-off without cancelling this one.
                uiHandler.postDelayed({
                    try { cameraManager.setTorchMode(cameraId, false) } catch (e: Exception) { e.printStackTrace() }
                }, timeout.toLong())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * True from the moment a main start is scheduled until playWithFade runs, and around a repeat
     * restart. While it is set, Play, remote triggers and completion-driven advancing are all
     * ignored.
     */
    var changingTrack = false

    /**
     * Volume keys from an external device also flash the torch. The event still reaches the
     * default handling, so the volume changes as usual.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val dev = event.device
            val isExternal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dev?.isExternal == true
            } else {
                // En versiones antiguas se considera externo un dispositivo con id positivo
                dev != null && dev.id > 0
            }
            if (isExternal) triggerFlashlight()
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * Fires on any change under Settings.System, re-reads the music volume and moves the slider to
     * match.
     */
    inner class VolumeContentObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

            seekVolume.progress = current
        }
    }

    // =========================
    // Reconocimiento de voz (Vosk)
    // =========================

    private var lastVoiceCommandTime = 0L

    companion object {
        /**
         * onRequestPermissionsResult accepts this code as well as 1005, which
         * checkAndRequestPermissions uses.
         */
        private const val REQ_RECORD_AUDIO = 1001
    }

    /**
     * Starts voice only when the microphone is permitted and enabled. Otherwise the status text
     * shows why voice is off.
     */
    private fun prepararVoz() {

        val ok = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (ok) {
            val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            if (prefs.getBoolean("mic_enabled", true)) {
                iniciarVoz()
            } else {
                txtVoiceStatus.text = "Micrófono desactivado"
            }
        } else {

            txtVoiceStatus.text = "Permiso de micrófono requerido"

        }

    }

    /**
     * Gathers every missing permission among notifications (API 33+), Bluetooth connect (API 31+)
     * and microphone, and asks for them in one request.
     */
    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf<String>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1005)
        }
    }

    /**
     * Builds the recogniser's grammar as a JSON array. Global commands come first, then every
     * button phrase in show order, each normalised. Blanks are dropped, and exact duplicates
     * collapse in the insertion-ordered set. "[unk]" is appended last. Example: "Parar", "parar "
     * and "Música" give ["parar","musica","[unk]"].
     */
    private fun generarGramaticaVosk(): String {

        val show = ShowManager.getSelectedShow(this)

        val frases = linkedSetOf<String>()

        // Agregar primero comandos globales
        val globalPhrases = mutableListOf<String>().apply {
            add(ConfigManager.loadButtonConfig(this@MainActivity, null, "STOP").phrase)
            add(ConfigManager.loadButtonConfig(this@MainActivity, null, "PLAY_SHOW").phrase)
            add(ConfigManager.loadButtonConfig(this@MainActivity, null, "UNDO").phrase)
            add(ConfigManager.loadButtonConfig(this@MainActivity, null, "VOL_UP").phrase)
            add(ConfigManager.loadButtonConfig(this@MainActivity, null, "VOL_DOWN").phrase)
        }

        val order = if (show.buttons.isNotEmpty()) show.buttons else (1..24).toList()

        // Luego agregar botones de la escena
        for (n in order) {
            val config = ConfigManager.loadButtonConfig(this, show.id, n.toString())
            globalPhrases.add(config.phrase)
        }

        // Normalizar y añadir al set para evitar duplicados exactos
        for (p in globalPhrases) {
            val normalized = normalizar(p)
            if (normalized.isNotBlank()) {
                frases.add(normalized)
            }
        }

        val arr = JSONArray()

        // Añadir frases únicas al JSONArray
        for (f in frases) {
            arr.put(f)
        }
        
        // Añadir la entrada de palabra desconocida de Vosk
        arr.put("[unk]")

        return arr.toString()

    }

    private fun iniciarVoz() {

        // Evitar duplicados
        if (voiceController != null) return

        val grammar = generarGramaticaVosk()

        // The first callback sends recognised text to procesarFrase; the second shows status
        // messages from the controller.
        voiceController = VoiceController(
            this,
            { txt -> procesarFrase(txt) },
            { msg -> txtVoiceStatus.text = msg }
        )

        // start receives the grammar built above. Later grammar changes reach the running
        // controller through updateGrammar in onResume.
        voiceController?.start(grammar)

    }

    private fun normalizar(t: String): String {

        // Lowercases with Spanish locale rules and trims, then strips accents after NFD
        // decomposition. Example: " Canción " becomes "cancion". Punctuation is kept.
        val trimmed = t.lowercase(Locale("es", "ES")).trim()
        // Descomponer los caracteres (ej. á -> a + tilde combinante)
        val temp = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
        // Eliminar las marcas diacríticas (tildes) que se acaban de aislar
        return Regex("\\p{InCombiningDiacriticalMarks}+").replace(temp, "")

    }

    /**
     * Matches recognised text against phrases by substring, in a fixed order: STOP, PLAY, UNDO,
     * volume up, volume down, then buttons in show order. The first match wins. All voice commands
     * share one 1500 ms wall-clock debounce, and a debounced match returns without trying later
     * phrases.
     */
    private fun procesarFrase(frase: String) {

        val now = System.currentTimeMillis()
        val txt = normalizar(frase)

        // STOP Global (con anti-rebote de voz de 1.5s)
        val stopPhrase = normalizar(ConfigManager.loadButtonConfig(this, null, "STOP").phrase)
        // An empty STOP phrase is skipped. Because the check is a substring test placed before
        // buttons, any text containing the STOP phrase stops playback even if it also contains a
        // button phrase.
        if (stopPhrase.isNotEmpty() && txt.contains(stopPhrase)) {
            if (now - lastVoiceCommandTime < 1500L) return
            lastVoiceCommandTime = now
            triggerFlashlight()
            // Clicking the real button reuses its handler, including the snapshot and
            // mode-specific branches.
            runOnUiThread { btnStop.performClick() }
            return
        }

        // PLAY Global (con anti-rebote de voz de 1.5s)
        val playPhrase = normalizar(ConfigManager.loadButtonConfig(this, null, "PLAY_SHOW").phrase)
        if (playPhrase.isNotEmpty() && txt.contains(playPhrase)) {
            if (now - lastVoiceCommandTime < 1500L) return
            lastVoiceCommandTime = now
            triggerFlashlight()
            // Goes through the Play button, so NORMAL mode gets its "activate SHOW" toast instead
            // of starting audio.
            runOnUiThread { btnPlayShow.performClick() }
            return
        }

        // DESHACER Global (con anti-rebote de voz de 1.5s)
        val undoPhrase = normalizar(ConfigManager.loadButtonConfig(this, null, "UNDO").phrase)
        if (undoPhrase.isNotEmpty() && txt.contains(undoPhrase)) {
            if (now - lastVoiceCommandTime < 1500L) return
            lastVoiceCommandTime = now
            triggerFlashlight()
            runOnUiThread { ejecutarDeshacer() }
            return
        }

        // CONTROL DE VOLUMEN VOZ
        val activeShow = ShowManager.getSelectedShow(this)
        val volUpPhrase = normalizar(ConfigManager.loadButtonConfig(this, null, "VOL_UP").phrase)
        val volDownPhrase = normalizar(ConfigManager.loadButtonConfig(this, null, "VOL_DOWN").phrase)

        if (volUpPhrase.isNotEmpty() && txt.contains(volUpPhrase)) {
            if (now - lastVoiceCommandTime < 1500L) return
            lastVoiceCommandTime = now
            triggerFlashlight()
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The step is 10 percent of the maximum, at least one level. Example: max 15 gives
            // 1.5, truncated to a step of 1; max 25 gives a step of 2. The result is capped at the
            // maximum.
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Aumentar un 10% del máximo, o al menos 1 nivel si el 10% redondea a 0
            val step = (max * 0.1f).toInt().coerceAtLeast(1)
            val nuevo = (cur + step).coerceAtMost(max)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nuevo, AudioManager.FLAG_SHOW_UI)
            return
        }

        if (volDownPhrase.isNotEmpty() && txt.contains(volDownPhrase)) {
            if (now - lastVoiceCommandTime < 1500L) return
            lastVoiceCommandTime = now
            triggerFlashlight()
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Disminuir un 10% del máximo, o al menos 1 nivel
            val step = (max * 0.1f).toInt().coerceAtLeast(1)
            // The same step as volume up, floored at 0.
            val nuevo = (cur - step).coerceAtLeast(0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nuevo, AudioManager.FLAG_SHOW_UI)
            return
        }

        //   Reproducir cualquier sonido POR voz (para cualquier modo)
        for (n in (if (activeShow.buttons.isNotEmpty()) activeShow.buttons else (1..24).toList())) {
            val config = ConfigManager.loadButtonConfig(this, activeShow.id, n.toString())
            val phrase = normalizar(config.phrase)

            if (phrase.isNotEmpty() && txt.contains(phrase)) {
                // Importante: Aplicar anti-rebote de voz global (1.5s) antes de disparar el botón
                if (now - lastVoiceCommandTime < 1500L) return
                // A button match updates the same timestamp, so a button phrase right after a
                // global command is also debounced.
                lastVoiceCommandTime = now
                triggerFlashlight()
                
                runOnUiThread {
                    // En modo TALES, un botón de fondo va a la pista de fondo; en modo show se reproduce
                    // directamente y, si no, se trata como una pulsación normal del botón.
                    val cfg = ConfigManager.loadButtonConfig(this, activeShow.id, n.toString())
                    // Voice skips the arm-then-play steps of a tap. In TALE a background button
                    // starts its background track; in show modes the button plays with its group;
                    // in NORMAL the tap path is used.
                    if (currentAppMode == AppMode.TALE && cfg.isBackground) {
                        reproducirBackgroundShow(n)
                    } else if (showEnabled) {
                        reproducirShow(n)
                    } else {
                        onUserPressedButton(n)
                    }
                }
                return
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Checks only the microphone result within the combined request. Voice starts if it was
        // granted and the user has the microphone enabled; iniciarVoz skips creation if a
        // controller already exists.
        if (requestCode == REQ_RECORD_AUDIO || requestCode == 1005) {
            val micIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
            if (micIndex != -1) {
                val grantResult = grantResults.getOrNull(micIndex)
                if (grantResult != null && grantResult == PackageManager.PERMISSION_GRANTED) {
                    val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    if (prefs.getBoolean("mic_enabled", true)) {
                        iniciarVoz()
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    /**
     * Sets the mode button's label, fill tint and text colour for each mode. NORMAL uses a
     * transparent fill; SHOW and TALE use solid fills with white text.
     */
    private fun updateAppModeAppearance(mode: AppMode) {
        when (mode) {
            AppMode.NORMAL -> {
                btnAppMode.text = "NORMAL"
                btnAppMode.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                btnAppMode.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
            }
            AppMode.SHOW -> {
                btnAppMode.text = "SHOW"
                btnAppMode.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.orange))
                btnAppMode.setTextColor(Color.WHITE)
            }
            AppMode.TALE -> {
                btnAppMode.text = "TALES"
                btnAppMode.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#9C27B0")) // Purple
                btnAppMode.setTextColor(Color.WHITE)
            }
        }
    }
}
