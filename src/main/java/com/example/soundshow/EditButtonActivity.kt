/*
 * Edits the stored configuration of one show button. It loads the ButtonConfig for the showId and
 * buttonId taken from the intent, fills the form, and on save writes a new ButtonConfig back
 * through ConfigManager. Audio arrives in one of two ways: a picked file is copied on a worker
 * thread into filesDir under a unique .mp3 name, or another button's settings and file are copied
 * over; in both cases FileMapManager records the new file. A trim test plays the selected file
 * through AudioEngine between the parsed start and end times, while a main-thread handler loop
 * moves a 0..1000 progress bar until the test stops, completes or the screen pauses. For the
 * command ids PLAY_SHOW and STOP every audio control is hidden and a fixed config with no file is
 * saved.
 */
package com.example.soundshow

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.Locale

class EditButtonActivity : AppCompatActivity() {

    /**
     * Either a numeric button id as text or one of the command ids PLAY_SHOW and STOP. onCreate
     * sets it from the intent, falling back to "-1", and it keys every ConfigManager load and
     * save.
     */
    private var buttonId: String = ""
    /**
     * onCreate replaces this with the intent extra or the selected show's id; the default string
     * only stands until then.
     */
    private var showId: String = "default"
    /**
     * Holds the audio path that save writes as filePath. It starts as the stored value, then
     * becomes the absolute path of a file copied into filesDir by import or copy. Empty means no
     * file, which blocks the trim test.
     */
    private var selectedUri: String = ""
    /**
     * Display name shown in txtArchivo and saved as originalName; it also seeds the name of the
     * imported copy.
     */
    private var selectedOriginalName: String = ""
    /**
     * Request code passed to the file picker and matched in onActivityResult to recognise its
     * result.
     */
    private val FILE_REQUEST = 200

    private lateinit var btnSelectFile: Button
    private lateinit var txtArchivo: TextView
    private lateinit var seekVolume: SeekBar
    private lateinit var txtVolumeLabel: TextView
    private lateinit var editNombre: EditText
    private lateinit var editFrase: EditText
    private lateinit var seekFadeIn: SeekBar
    private lateinit var txtFadeInLabel: TextView
    private lateinit var seekFadeOut: SeekBar
    private lateinit var txtFadeOutLabel: TextView
    private lateinit var checkPlayAfterPrevious: CheckBox
    private lateinit var checkPlayWithPrevious: CheckBox
    private lateinit var checkIsBackground: CheckBox
    private lateinit var seekRepeatCount: SeekBar
    private lateinit var txtRepeatCountLabel: TextView
    private lateinit var editStartDelaySec: EditText
    private lateinit var checkLoop: CheckBox
    private lateinit var btnGuardar: Button
    private lateinit var btnVolver: Button
    private lateinit var btnCopyButton: Button
    private lateinit var btnDeleteButton: Button

    private lateinit var layoutTrim: LinearLayout
    private lateinit var editTrimStart: EditText
    private lateinit var editTrimEnd: EditText
    private lateinit var btnTestTrim: Button
    
    // Elementos de progreso de prueba
    private lateinit var layoutTestProgress: LinearLayout
    private lateinit var txtTestProgress: TextView
    private lateinit var txtTestDuration: TextView
    private lateinit var seekTestProgress: SeekBar

    // Estado para la prueba de recorte
    private var isTestingTrim = false
    private var testPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so updateProgressRunnable and the delayed duration check run on
     * the UI thread and may touch views. stopTestTrim removes only updateProgressRunnable from it.
     */
    private val testTrimHandler = Handler(Looper.getMainLooper())
    
    // Variables para el progreso de prueba
    private var testStartMs: Int = 0
    /**
     * File position where the test ends. Int.MAX_VALUE marks an open end until the delayed check
     * in startTestTrim replaces it with the player duration plus testStartMs.
     */
    private var testEndMs: Int = 0
    /**
     * Length of the tested span, testEndMs minus testStartMs, set 300 ms after playback starts. It
     * stays 0 before that, and the runnable skips the bar while it is 0.
     */
    private var testDurationMs: Int = 0

    /**
     * Polls the engine's player every 100 ms while isTestingTrim is true. Once the flag is false
     * it stops rescheduling, so the loop ends on its own after stopTestTrim or completion.
     * Example: testStartMs 10000, player position 5000 and testDurationMs 20000 give the label
     * 00:15.000 and bar 250.
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            if (isTestingTrim) {
                val player = AudioEngine.getPlayer()
                if (player != null && player.isPlaying) {
                    // The player is clipped at the trim start: its position counts from there.
                    val currentMs = player.currentPosition.toInt() + testStartMs
                    
                    // Si hay punto de fin definido, asegurarse de no pasarse para cálculos visuales
                    val displayMs = if (testEndMs != Int.MAX_VALUE && currentMs > testEndMs) testEndMs else currentMs

                    txtTestProgress.text = formatMsToTime(displayMs)
                    
                    if (testDurationMs > 0) {
                        // The bar spans 0..1000 over the trimmed span: a relative 5000 of 20000 is
                        // 0.25, times 1000 is 250. coerceIn holds the result inside the bar's
                        // range.
                        val relativeProgress = displayMs - testStartMs
                        val barProgress = ((relativeProgress.toFloat() / testDurationMs.toFloat()) * 1000).toInt()
                        seekTestProgress.progress = barProgress.coerceIn(0, 1000)
                    }
                }
                // Reposted outside the player check, so polling continues while the player is null
                // or not playing.
                testTrimHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * PLAY_SHOW and STOP are command buttons. onCreate hides all audio controls for them,
     * saveConfig stores a fixed config with no file for them, and the contiguous with-previous
     * check skips them.
     */
    private fun isCommandOnly(): Boolean {
        return buttonId == "PLAY_SHOW" || buttonId == "STOP"
    }

    /**
     * Builds a fragment for file names. NFD splits accented letters into a base letter plus a
     * combining mark, and the mark is dropped. Then anything outside ASCII letters, digits, space,
     * underscore and hyphen is removed, and whitespace runs collapse to one space. Example: "
     * Canción #1! " becomes "Cancion 1", and input left blank after this, such as "¡¿?", becomes
     * "audio".
     */
    private fun sanitizeForFileName(input: String): String {
        val trimmed = input.trim()
        val noAccents = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        val safe = noAccents
            .replace("[^a-zA-Z0-9 _-]+".toRegex(), "")
            .replace("\\s+".toRegex(), " ")
            .trim()
        return if (safe.isBlank()) "audio" else safe
    }

    /**
     * Strips only the last extension: "mix.final.mp3" gives "mix.final". A dot at index 0, as in
     * ".wav", or no dot at all returns the name unchanged.
     */
    private fun baseNameWithoutExtension(fileName: String): String {
        val dot = fileName.lastIndexOf('.')
        return if (dot > 0) fileName.substring(0, dot) else fileName
    }

    /**
     * Finds a free name in filesDir: "Show_song.mp3" if absent, else "Show_song_2.mp3", then "_3"
     * and so on. It only checks existence and creates nothing, so the caller's write makes the
     * file. The extension is .mp3 whatever the source format.
     */
    private fun ensureUniqueMp3File(baseName: String): File {
        val first = File(filesDir, "$baseName.mp3")
        if (!first.exists()) return first

        var i = 2
        while (true) {
            val candidate = File(filesDir, "${baseName}_$i.mp3")
            if (!candidate.exists()) return candidate
            i++
        }
    }

    /**
     * Call this after changing selectedOriginalName so the label follows it.
     */
    private fun actualizarTextoArchivo() {
        txtArchivo.text = if (selectedOriginalName.isEmpty()) "Archivo seleccionado: (ninguno)" else "Archivo seleccionado: $selectedOriginalName"
    }

    /**
     * Formats as mm:ss.mmm with minutes not wrapped at 60: 62500 gives "01:02.500" and 3725000
     * gives "62:05.000". parseTimeToMs and showTimePickerDialog read this text back.
     */
    private fun formatMsToTime(ms: Int): String {
        val totalSec = ms / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        val milis = ms % 1000
        return String.format(Locale.getDefault(), "%02d:%02d.%03d", min, sec, milis)
    }

    /**
     * Turns the trim field text into milliseconds and returns 0 for empty or unparsable input.
     * startTestTrim treats an end of 0 as running to the end of the file.
     */
    private fun parseTimeToMs(timeStr: String): Int {
        val s = timeStr.trim()
        if (s.isEmpty()) return 0

        return try {
            // Solo dígitos: menos de 1000 se interpreta como segundos, si no como milisegundos
            if (s.all { it.isDigit() }) {
                // Example: "12" gives 12000 ms, while "1500" stays 1500 ms. A digit string too
                // large for Int throws, and the catch returns 0.
                val value = s.toInt()
                return if (value < 1000) value * 1000 else value
            }

            // Commas become dots, so "1:02,5" parses like "1:02.5", and a doubled colon is reduced
            // to one before splitting.
            val clean = s.replace(",", ".").replace("::", ":")
            val parts = clean.split(":")
            when (parts.size) {
                3 -> {
                    val h = parts[0].toIntOrNull() ?: 0
                    val m = parts[1].toIntOrNull() ?: 0
                    val sSplit = parts[2].split(".")
                    val s1 = sSplit[0].toIntOrNull() ?: 0
                    // The fraction is read as thousandths: "5" pads to "500" and "1234" is cut to
                    // "123". Non-numeric pieces count as 0 instead of failing.
                    val ms = if (sSplit.size > 1) sSplit[1].padEnd(3, '0').substring(0, 3).toIntOrNull() ?: 0 else 0
                    h * 3600000 + m * 60000 + s1 * 1000 + ms
                }
                // Example for mm:ss.fff: "01:02.5" splits into "01" and "02.5", giving 60000 +
                // 2000 + 500 = 62500.
                2 -> {
                    val m = parts[0].toIntOrNull() ?: 0
                    val sSplit = parts[1].split(".")
                    val s1 = sSplit[0].toIntOrNull() ?: 0
                    val ms = if (sSplit.size > 1) sSplit[1].padEnd(3, '0').substring(0, 3).toIntOrNull() ?: 0 else 0
                    m * 60000 + s1 * 1000 + ms
                }
                1 -> {
                    val sSplit = parts[0].split(".")
                    val s1 = sSplit[0].toIntOrNull() ?: 0
                    val ms = if (sSplit.size > 1) sSplit[1].padEnd(3, '0').substring(0, 3).toIntOrNull() ?: 0 else 0
                    s1 * 1000 + ms
                }
                else -> 0
            }
        } catch (e: Exception) { 0 }
    }

    /**
     * Edits a trim field with three pickers: minutes 0..59, seconds 0..59, and hundredths shown as
     * milliseconds in steps of 10. The current text is split on ':' and '.', so "01:02.505" opens
     * at 1, 2 and 50, and Aceptar writes "01:02.500" back, dropping the last millisecond digit.
     * Text that does not split into three parts leaves the pickers at 0.
     */
    private fun showTimePickerDialog(editText: EditText) {
        val context = this
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
        }

        val npMin = NumberPicker(context).apply { minValue = 0; maxValue = 59 }
        val npSec = NumberPicker(context).apply { minValue = 0; maxValue = 59 }
        val npMs = NumberPicker(context).apply { 
            minValue = 0; maxValue = 99; 
            // The picker stores 0..99 but displays the value times 10, padded to three digits; 7
            // shows as "070".
            setFormatter { i -> String.format(Locale.getDefault(), "%03d", i * 10) } 
        }

        val currentTimeStr = editText.text.toString()
        val parts = currentTimeStr.split(":", ".")
        if (parts.size == 3) {
            npMin.value = parts[0].toIntOrNull() ?: 0
            npSec.value = parts[1].toIntOrNull() ?: 0
            npMs.value = (parts[2].toIntOrNull() ?: 0) / 10
        }

        mainLayout.addView(npMin)
        mainLayout.addView(TextView(context).apply { text = ":"; textSize = 24f; setPadding(16, 0, 16, 0) })
        mainLayout.addView(npSec)
        mainLayout.addView(TextView(context).apply { text = "."; textSize = 24f; setPadding(16, 0, 16, 0) })
        mainLayout.addView(npMs)

        // The title compares the view reference to tell the start field from the end field.
        AlertDialog.Builder(context)
            .setTitle(if (editText == editTrimStart) "Recorte: Inicio" else "Recorte: Fin")
            .setView(mainLayout)
            .setPositiveButton("Aceptar") { _, _ ->
                npMin.clearFocus(); npSec.clearFocus(); npMs.clearFocus()
                // Written in the same mm:ss.mmm shape that formatMsToTime uses, so parseTimeToMs
                // reads it in its two-part branch.
                val timeVal = String.format(Locale.getDefault(), "%02d:%02d.%03d", npMin.value, npSec.value, npMs.value * 10)
                editText.setText(timeVal)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Edits the start delay as whole seconds 0..59 and tenths 0..9, written back as "s.t": 2 and 5
     * give "2.5", which saveConfig reads with toFloatOrNull. The pickers are filled only when the
     * text has exactly one dot, as in "2.5"; otherwise both start at 0.
     */
    private fun showDelayPickerDialog(editText: EditText) {
        val context = this
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
        }

        val npSec = NumberPicker(context).apply { minValue = 0; maxValue = 59 }
        val npTenths = NumberPicker(context).apply { 
            minValue = 0; maxValue = 9; 
        }

        val currentTimeStr = editText.text.toString()
        val parts = currentTimeStr.split(".")
        if (parts.size == 2) {
            npSec.value = parts[0].toIntOrNull() ?: 0
            npTenths.value = parts[1].toIntOrNull() ?: 0
        }

        mainLayout.addView(npSec)
        mainLayout.addView(TextView(context).apply { text = "."; textSize = 24f; setPadding(16, 0, 16, 0) })
        mainLayout.addView(npTenths)

        AlertDialog.Builder(context)
            .setTitle("Retraso de Inicio")
            .setView(mainLayout)
            .setPositiveButton("Aceptar") { _, _ ->
                npSec.clearFocus(); npTenths.clearFocus()
                val timeVal = String.format(Locale.getDefault(), "%d.%d", npSec.value, npTenths.value)
                editText.setText(timeVal)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Binds views, loads the stored config, fills the form and wires the listeners. The listeners
     * that enforce rules are attached after the stored values are set, so loading never triggers
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_button)

        // Back goes through the save prompt instead of closing directly; the callback stays
        // enabled for the life of the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showSaveConfirmationDialog()
            }
        })

        btnSelectFile = findViewById(R.id.btnSelectFile)
        txtArchivo = findViewById(R.id.txtArchivo)
        seekVolume = findViewById(R.id.seekVolume)
        txtVolumeLabel = findViewById(R.id.txtVolumeLabel)
        editNombre = findViewById(R.id.editNombre)
        editFrase = findViewById(R.id.editFrase)
        seekFadeIn = findViewById(R.id.seekFadeIn)
        txtFadeInLabel = findViewById(R.id.txtFadeInLabel)
        seekFadeOut = findViewById(R.id.seekFadeOut)
        txtFadeOutLabel = findViewById(R.id.txtFadeOutLabel)
        checkIsBackground = findViewById(R.id.checkIsBackground)
        checkPlayAfterPrevious = findViewById(R.id.checkPlayAfterPrevious)
        checkPlayWithPrevious = findViewById(R.id.checkPlayWithPrevious)
        seekRepeatCount = findViewById(R.id.seekRepeatCount)
        txtRepeatCountLabel = findViewById(R.id.txtRepeatCountLabel)
        editStartDelaySec = findViewById(R.id.editStartDelaySec)
        checkLoop = findViewById(R.id.checkLoop)
        btnGuardar = findViewById(R.id.btnGuardar)
        btnVolver = findViewById(R.id.btnVolver)
        btnCopyButton = findViewById(R.id.btnCopyButton)
        btnDeleteButton = findViewById(R.id.btnDeleteButton)
        
        layoutTrim = findViewById(R.id.layoutTrim)
        editTrimStart = findViewById(R.id.editTrimStart)
        editTrimEnd = findViewById(R.id.editTrimEnd)
        btnTestTrim = findViewById(R.id.btnTestTrim)

        layoutTestProgress = findViewById(R.id.layoutTestProgress)
        txtTestProgress = findViewById(R.id.txtTestProgress)
        txtTestDuration = findViewById(R.id.txtTestDuration)
        seekTestProgress = findViewById(R.id.seekTestProgress)

        // Only user drags seek. The progress updates that updateProgressRunnable sets have
        // fromUser false, so they never seek back into the track. The bar runs 0..1000 over the
        // trimmed span: with testStartMs 10000 and testDurationMs 20000, progress 500 seeks to
        // 20000 ms of the file, 10000 ms into the clipped player.
        seekTestProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && isTestingTrim) {
                    val player = AudioEngine.getPlayer()
                    if (player != null && player.duration > 0 && testDurationMs > 0) {
                        // Calcular el tiempo objetivo
                        val relativeTargetMs = (progress.toFloat() / 1000f * testDurationMs).toInt()
                        val targetMs = testStartMs + relativeTargetMs
                        AudioEngine.seekBoth(relativeTargetMs)
                        txtTestProgress.text = formatMsToTime(targetMs)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Without extras the screen edits button "-1" of the currently selected show.
        buttonId = intent.getStringExtra("buttonId") ?: "-1"
        showId = intent.getStringExtra("showId") ?: ShowManager.getSelectedShow(this).id

        // Values loaded here only fill the form; nothing is written back until saveConfig.
        val config = ConfigManager.loadButtonConfig(this, showId, buttonId)

        // Not focusable but clickable: a tap reaches the click listener and opens a picker instead
        // of placing a cursor in the field. These fields are therefore edited only through the
        // dialogs.
        editTrimStart.isFocusable = false
        editTrimStart.isClickable = true
        editTrimEnd.isFocusable = false
        editTrimEnd.isClickable = true
        editStartDelaySec.isFocusable = false
        editStartDelaySec.isClickable = true

        editTrimStart.setOnClickListener { showTimePickerDialog(editTrimStart) }
        editTrimEnd.setOnClickListener { showTimePickerDialog(editTrimEnd) }
        editStartDelaySec.setOnClickListener { showDelayPickerDialog(editStartDelaySec) }

        editNombre.setText(config.name)
        editFrase.setText(config.phrase)
        selectedUri = config.filePath
        selectedOriginalName = config.originalName
        checkLoop.isChecked = config.loop

        checkIsBackground.isChecked = config.isBackground
        checkPlayAfterPrevious.isChecked = config.playAfterPrevious
        checkPlayWithPrevious.isChecked = config.playWithPrevious
        // Trim times show as mm:ss.mmm. A stored end of 0 shows as 00:00.000, which startTestTrim
        // reads as an open end.
        editTrimStart.setText(formatMsToTime(config.trimStartMs))
        editTrimEnd.setText(formatMsToTime(config.trimEndMs))

        // Listener para exclusividad: Background vs Resto
        checkIsBackground.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Setting a box false fires its listener with isChecked false, which does nothing,
                // so the three listeners never trigger each other in a loop. Each tick by the user
                // leaves at most one of background, after-previous and with-previous checked.
                checkPlayAfterPrevious.isChecked = false
                checkPlayWithPrevious.isChecked = false
            }
        }

        // Listeners para exclusividad: After/With vs Background
        checkPlayAfterPrevious.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkPlayWithPrevious.isChecked = false
                checkIsBackground.isChecked = false
            }
        }
        checkPlayWithPrevious.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkPlayAfterPrevious.isChecked = false
                checkIsBackground.isChecked = false
            }
        }

        seekVolume.progress = config.volume
        txtVolumeLabel.text = "Volumen (${config.volume}%):"
        // Moving the volume while a test plays changes the engine volume live; otherwise only the
        // label changes.
        seekVolume.setOnSeekBarChangeListener(simpleListener { p ->
            txtVolumeLabel.text = "Volumen ($p%):"
            if (isTestingTrim) AudioEngine.setMainVolume(p)
        })

        // The fade bars are clamped to 0..15 seconds. Save stores the bar progress, so a stored
        // value above 15 is saved back as 15.
        seekFadeIn.progress = config.fadeInSec.coerceIn(0, 15)
        txtFadeInLabel.text = "Fade IN: ${config.fadeInSec}s"
        seekFadeIn.setOnSeekBarChangeListener(simpleListener { p -> txtFadeInLabel.text = "Fade IN: ${p}s" })

        seekFadeOut.progress = config.fadeOutSec.coerceIn(0, 15)
        txtFadeOutLabel.text = "Fade OUT: ${config.fadeOutSec}s"
        seekFadeOut.setOnSeekBarChangeListener(simpleListener { p -> txtFadeOutLabel.text = "Fade OUT: ${p}s" })

        // Configurar Repeat Count
        val initialRepeat = (config.repeatCount - 1).coerceIn(0, 9)
        // The bar holds repeats minus one: a stored 3 sits at 2 and reads "Repeticiones: 3".
        // Stored values outside 1..10, including 0, are clamped, and save adds the 1 back.
        seekRepeatCount.progress = initialRepeat
        txtRepeatCountLabel.text = "Repeticiones: ${initialRepeat + 1}"
        seekRepeatCount.setOnSeekBarChangeListener(simpleListener { p -> txtRepeatCountLabel.text = "Repeticiones: ${p + 1}" })

        val delayVal = config.startDelaySec
        // Whole delays drop the decimal part: 2.0 shows "2", while 2.5 shows "2.5".
        editStartDelaySec.setText(if (delayVal == delayVal.toInt().toFloat()) "${delayVal.toInt()}" else "$delayVal")

        actualizarTextoArchivo()

        // Copying takes two steps: pick a source show here, then a button in
        // mostrarDialogoCopiarBotonDeShow. That dialog's Volver button clicks this button again to
        // return to the show list.
        btnCopyButton.setOnClickListener {
            val context = this
            val allShows = ShowManager.getShows(context)
            val showNames = allShows.map { it.name }.toTypedArray()

            AlertDialog.Builder(context)
                .setTitle("Selecciona el Show de origen")
                .setItems(showNames) { _, index ->
                    mostrarDialogoCopiarBotonDeShow(allShows[index])
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        btnTestTrim.setOnClickListener {
            // One button toggles the test, and startTestTrim and stopTestTrim switch its label
            // between the two states.
            if (isTestingTrim) stopTestTrim() else startTestTrim()
        }

        // Command buttons keep only the name, the phrase and the action buttons. The hidden views
        // keep their loaded values, but saveConfig ignores them for these ids.
        if (isCommandOnly()) {
            val elements = listOf<View>(
                btnCopyButton,
                findViewById(R.id.txtTitulo),
                layoutTrim,
                btnSelectFile, txtArchivo,
                seekVolume, txtVolumeLabel,
                seekFadeIn, txtFadeInLabel,
                seekFadeOut, txtFadeOutLabel,
                checkIsBackground,
                checkPlayAfterPrevious, checkPlayWithPrevious,
                seekRepeatCount, txtRepeatCountLabel,
                editStartDelaySec, checkLoop
            )
            elements.forEach { it.visibility = View.GONE }
            if (buttonId == "PLAY_SHOW") {
                // A default name is filled in only when the stored name is empty, so a custom name
                // is kept.
                editNombre.hint = "Ej: PLAY SHOW"
                if (editNombre.text.isNullOrEmpty()) {
                    editNombre.setText("PLAY SHOW")
                }
            } else if (buttonId == "STOP") {
                editNombre.hint = "Ej: STOP"
                if (editNombre.text.isNullOrEmpty()) {
                    editNombre.setText("STOP")
                }
            }
        }

        btnSelectFile.setOnClickListener {
            // The picker returns a content Uri; onActivityResult copies its data into app storage
            // instead of keeping the Uri.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "audio/*"
            startActivityForResult(intent, FILE_REQUEST)
        }

        btnGuardar.setOnClickListener { saveConfig() }
        btnVolver.setOnClickListener { finish() }
        btnDeleteButton.setOnClickListener { showDeleteConfirmationDialog() }
    }

    /**
     * Validates, builds and stores the config, then closes the screen. A duplicate phrase aborts
     * before anything is written. The with-previous notice does not abort; it only moves the close
     * to the moment the notice is dismissed.
     */
    private fun saveConfig() {
        val fraseIngresada = editFrase.text.toString().trim()
        if (fraseIngresada.isNotEmpty()) {
            // Both phrases pass through ConfigManager.normalizePhrase before comparing, so any
            // difference that function removes does not count. A blank phrase skips this check.
            val fraseNormalizadaActual = ConfigManager.normalizePhrase(fraseIngresada)
            val show = ShowManager.getSelectedShow(this)
            // Candidates are the show's button list, or ids 1..24 when the list is empty, plus the
            // two command ids. The current id is skipped so a button never clashes with itself.
            val idsToCheck = (if (show.buttons.isEmpty()) (1..24).toList() else show.buttons).map { it.toString() } + listOf("PLAY_SHOW", "STOP")

            for (idStr in idsToCheck) {
                if (idStr == buttonId) continue
                val otherConfig = ConfigManager.loadButtonConfig(this, showId, idStr)
                val otherPhraseNormalized = ConfigManager.normalizePhrase(otherConfig.phrase)
                if (otherPhraseNormalized == fraseNormalizadaActual) {
                    Toast.makeText(this, "La frase '$fraseIngresada' ya está en uso por ${if(idStr == "PLAY_SHOW" || idStr == "STOP") idStr else "Botón $idStr"}.", Toast.LENGTH_LONG).show()
                    return
                }
            }
        }

        // Aviso si "Con anterior" coincide con otro "Con anterior" contiguo
        var avisoMostrado = false
        // Only a numbered button with with-previous ticked is checked. An id that is not in the
        // list gives index -1 and skips the check.
        if (!isCommandOnly() && checkPlayWithPrevious.isChecked) {
            val show = ShowManager.getSelectedShow(this)
            val idsList = if (show.buttons.isEmpty()) (1..24).toList() else show.buttons.toList()
            val currentIdInt = buttonId.toIntOrNull() ?: -1
            val currentIndex = idsList.indexOf(currentIdInt)

            if (currentIndex != -1) {
                var otherBlocked = false
                
                // Comprobar botón anterior en la lista
                if (currentIndex > 0) {
                    // Neighbours are taken by position in the list, not by id value: in the list
                    // 3, 7, 9, button 7's neighbours are 3 and 9. The next button is checked only
                    // when the previous one did not already trigger the notice.
                    val prevId = idsList[currentIndex - 1].toString()
                    val prevConfig = ConfigManager.loadButtonConfig(this, showId, prevId)
                    if (prevConfig.playWithPrevious) otherBlocked = true
                }
                
                // Comprobar botón siguiente en la lista
                if (!otherBlocked && currentIndex < idsList.size - 1) {
                    val nextId = idsList[currentIndex + 1].toString()
                    val nextConfig = ConfigManager.loadButtonConfig(this, showId, nextId)
                    if (nextConfig.playWithPrevious) otherBlocked = true
                }

                if (otherBlocked) {
                    // The screen closes when the notice is dismissed, so the notice stays to be
                    // read.
                    avisoMostrado = true
                    AlertDialog.Builder(this)
                        .setTitle("Aviso")
                        .setMessage("Hay otro botón contiguo con 'Reproducir con anterior'. Ten en cuenta que más de 2 botones configurados así no sonarán simultáneamente.")
                        .setPositiveButton("Entendido", null)
                        .setOnDismissListener { finish() }
                        .show()
                }
            }
        }

        // Command buttons save the name and phrase with no file, no loop, no fades and full
        // volume, whatever the hidden controls hold.
        val config = if (isCommandOnly()) {
            ButtonConfig(
                name = editNombre.text.toString(),
                phrase = editFrase.text.toString(),
                filePath = "",
                loop = false,
                originalName = "",
                fadeInSec = 0,
                fadeOutSec = 0,
                volume = 100
            )
        } else {
            // Trim fields go through parseTimeToMs, the repeat count is the bar value plus one,
            // and an empty or unparsable delay is saved as 0.
            ButtonConfig(
                name = editNombre.text.toString(),
                phrase = editFrase.text.toString(),
                filePath = selectedUri,
                loop = checkLoop.isChecked,
                fadeInSec = seekFadeIn.progress,
                fadeOutSec = seekFadeOut.progress,
                volume = seekVolume.progress,
                playAfterPrevious = checkPlayAfterPrevious.isChecked,
                playWithPrevious = checkPlayWithPrevious.isChecked,
                startDelaySec = editStartDelaySec.text.toString().toFloatOrNull() ?: 0f,
                repeatCount = seekRepeatCount.progress + 1,
                originalName = selectedOriginalName,
                trimStartMs = parseTimeToMs(editTrimStart.text.toString()),
                trimEndMs = parseTimeToMs(editTrimEnd.text.toString()),
                isBackground = checkIsBackground.isChecked
            )
        }

        // The save happens even when the with-previous notice was shown; avisoMostrado only
        // decides who calls finish.
        ConfigManager.saveButtonConfig(this, showId, buttonId, config)
        Toast.makeText(this, "Guardado correctamente", Toast.LENGTH_SHORT).show()
        if (!avisoMostrado) finish()
    }

    /**
     * Back-press prompt: Sí runs saveConfig, which stays on screen if the phrase is taken; No
     * leaves without saving; Cancelar only closes the dialog.
     */
    private fun showSaveConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Guardar Cambios")
            .setMessage("¿Deseas guardar los cambios antes de salir?")
            .setPositiveButton("Sí") { _, _ -> saveConfig() }
            .setNegativeButton("No") { _, _ -> finish() }
            .setNeutralButton("Cancelar", null)
            .show()
    }

    private fun showDeleteConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Eliminar Pista")
            .setMessage("¿Estás seguro de que deseas eliminar completamente esta pista? Se borrará su configuración, se quitará de la lista del show, y se eliminará su archivo de audio del dispositivo para liberar espacio.")
            .setPositiveButton("Eliminar") { _, _ -> deleteButtonComplete() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Removes the audio file, its mapping, the stored config and the button's place in the show,
     * then closes. The file path comes from the stored config, not from selectedUri. The file and
     * mapping steps run only when that path is non-empty and exists, and a delete failure is
     * printed while the remaining steps continue.
     */
    private fun deleteButtonComplete() {
        val context = this
        val config = ConfigManager.loadButtonConfig(context, showId, buttonId)
        if (config.filePath.isNotEmpty()) {
            val file = File(config.filePath)
            if (file.exists()) {
                FileMapManager.removeMapping(context, file.name)
                try { file.delete() } catch (e: Exception) { e.printStackTrace() }
            }
        }
        ConfigManager.clearButtonConfig(context, showId, buttonId)
        // toInt throws for ids such as PLAY_SHOW or STOP; the empty catch lets deletion finish
        // with only the config cleared.
        try {
            ShowManager.removeButton(this, showId, buttonId.toInt())
        } catch (e: Exception) { }

        Toast.makeText(context, "Pista eliminada", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Imports a picked audio file: reads its display name, chooses a unique .mp3 name in filesDir,
     * and copies on a worker thread behind a dialog that cannot be cancelled. Only success updates
     * selectedUri and the label; the config is not saved here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_REQUEST && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            val context = this
            val cursor = contentResolver.query(uri, null, null, null, null)
            // If the query returns no row, selectedOriginalName keeps its previous value, which
            // then names the copy. A missing name column gives "(archivo)".
            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                selectedOriginalName = if (nameIndex >= 0) cursor.getString(nameIndex) else "(archivo)"
            }
            cursor?.close()
            val show = ShowManager.getSelectedShow(context)
            // The name joins the sanitized show name and the sanitized base name. Example: show
            // "Gala" and file "Intro.wav" give "Gala_Intro.mp3", or "Gala_Intro_2.mp3" if that
            // name is taken.
            val destFile = ensureUniqueMp3File("${sanitizeForFileName(show.name)}_${sanitizeForFileName(baseNameWithoutExtension(selectedOriginalName))}")
            val progressDialog = AlertDialog.Builder(context)
                .setTitle("Importando audio")
                .setMessage("Copiando archivo, por favor espera...")
                .setView(ProgressBar(context).apply { isIndeterminate = true; setPadding(0, 32, 0, 32) })
                .setCancelable(false).create()
            progressDialog.show()
            // The copy runs off the main thread; every view change goes back through
            // runOnUiThread.
            Thread {
                try {
                    // Both streams are closed by use, also when the copy fails.
                    val input = contentResolver.openInputStream(uri)
                    input.use { FileOutputStream(destFile).use { output -> input?.copyTo(output) } }
                    runOnUiThread {
                        progressDialog.dismiss()
                        selectedUri = destFile.absolutePath
                        actualizarTextoArchivo()
                        // The mapping ties the new file name to this show, this button, the show
                        // name and the display name.
                        FileMapManager.saveMapping(context, destFile.name, showId, buttonId, show.name, selectedOriginalName)
                        Toast.makeText(context, "Archivo importado", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // On failure selectedUri and the label keep their old values.
                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this@EditButtonActivity, "Error copiando archivo", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    /**
     * Forwards every progress change, whether made by the user or in code, so the labels also
     * follow when copyConfigFromButton sets progress.
     */
    private fun simpleListener(onChanged: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            onChanged(progress)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * Plays the selected file between the trim points with the current fade, volume and loop
     * settings, without saving them. An end that is blank or parses to 0 means an open end:
     * Int.MAX_VALUE locally and 0 for the engine.
     */
    private fun startTestTrim() {
        if (selectedUri.isEmpty()) {
            Toast.makeText(this, "Selecciona un archivo primero.", Toast.LENGTH_SHORT).show()
            return
        }

        val startMs = parseTimeToMs(editTrimStart.text.toString())
        val endText = editTrimEnd.text.toString()
        // Example: end "00:00.000" parses to 0, so the test runs to the end of the file; end
        // "01:30.000" gives 90000.
        val endMs = if (endText.isBlank() || parseTimeToMs(endText) == 0) Int.MAX_VALUE else parseTimeToMs(endText)

        // With start 00:30.000 and end 00:20.000, 30000 >= 20000 rejects the test. An open end
        // never fails this check.
        if (startMs >= endMs && endMs != Int.MAX_VALUE) {
            Toast.makeText(this, "El inicio debe ser menor al fin.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Stops any running test first. From the toggle button this does nothing, because that
            // path calls here only when no test is running.
            stopTestTrim()
            isTestingTrim = true
            btnTestTrim.text = "■ Parar"

            // The fade bars are in seconds and the engine takes milliseconds, so 3 becomes 3000.
            val testFadeInMs = seekFadeIn.progress * 1000
            val testFadeOutMs = seekFadeOut.progress * 1000
            val testVolume = seekVolume.progress
            val actualEndForEngine = if (endMs == Int.MAX_VALUE) 0 else endMs

            // Inicializar variables de progreso de prueba
            testStartMs = startMs
            testEndMs = endMs
            // Inicialmente mientras carga
            txtTestProgress.text = formatMsToTime(testStartMs)
            txtTestDuration.text = if (endMs == Int.MAX_VALUE) "..." else formatMsToTime(testEndMs)
            seekTestProgress.progress = 0
            layoutTestProgress.visibility = View.VISIBLE

            AudioEngine.playWithFade(this, selectedUri, checkLoop.isChecked, testFadeInMs, testFadeOutMs, testVolume, startMs, actualEndForEngine)

            // Esperar un poco a que el reproductor cargue para saber la duración exacta
            testTrimHandler.postDelayed({
                // This runs 300 ms later even if the test was stopped in the meantime, because
                // stopTestTrim removes only updateProgressRunnable. The runnable then sees
                // isTestingTrim false and does not schedule itself again.
                val player = AudioEngine.getPlayer()
                if (player != null && testEndMs == Int.MAX_VALUE) {
                    // For an open end the player's duration is taken as the span length: with
                    // start 10000 and duration 50000, the end becomes 60000.
                    testEndMs = player.duration.toInt() + testStartMs
                    txtTestDuration.text = formatMsToTime(testEndMs)
                }
                // Calling run directly starts the 100 ms polling loop.
                testDurationMs = testEndMs - testStartMs
                updateProgressRunnable.run()
            }, 300)

            // Completion resets the same state as stopTestTrim but without a fade. It acts only if
            // the test is still marked running, so a late callback after a manual stop changes
            // nothing.
            AudioEngine.setOnTrackCompletedListener {
                runOnUiThread {
                    if (isTestingTrim) {
                        isTestingTrim = false
                        btnTestTrim.text = "▶ Probar"
                        layoutTestProgress.visibility = View.GONE
                        testTrimHandler.removeCallbacks(updateProgressRunnable)
                    }
                }
            }

        } catch (e: Exception) {
            Toast.makeText(this, "Error reproduciendo", Toast.LENGTH_SHORT).show()
            stopTestTrim()
        }
    }

    /**
     * Fades the engine out over the current fade-out setting and resets the test UI. Because of
     * the early return, repeated calls from onPause, onDestroy and startTestTrim do nothing.
     */
    private fun stopTestTrim() {
        if (!isTestingTrim) return
        val testFadeOutMs = seekFadeOut.progress * 1000
        AudioEngine.stopWithFade(testFadeOutMs)
        isTestingTrim = false
        btnTestTrim.text = "▶ Probar"
        layoutTestProgress.visibility = View.GONE
        testTrimHandler.removeCallbacks(updateProgressRunnable)
    }

    /**
     * Lists the source show's buttons, or ids 1..24 when its list is empty, labelled with name and
     * original file name, or "Sin nombre" and "Sin audio" when those are blank. Picking this same
     * button of this same show is refused. Any other pick asks for confirmation before
     * copyConfigFromButton overwrites the form.
     */
    private fun mostrarDialogoCopiarBotonDeShow(sourceShow: ShowManager.Show) {
        val idsSource = if (sourceShow.buttons.isEmpty()) (1..24).toList() else sourceShow.buttons
        val items = idsSource.map { id ->
            val sourceId = id.toString()
            val conf = ConfigManager.loadButtonConfig(this, sourceShow.id, sourceId)
            val nombre = if (conf.name.isNotBlank()) conf.name else "Sin nombre"
            val archivo = if (conf.originalName.isNotBlank()) conf.originalName else "Sin audio"
            BtnData(id, "Botón $id: $nombre", archivo)
        }

        val adapter = BtnAdapter(this, items, R.layout.list_item_copy_button)

        AlertDialog.Builder(this)
            .setTitle("Copiar de: ${sourceShow.name}")
            .setAdapter(adapter) { _, which ->
                val selectedSourceId = items[which].id.toString()
                if (sourceShow.id == showId && selectedSourceId == buttonId) {
                    Toast.makeText(this, "No puedes copiar el mismo botón.", Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("Copiar botón")
                        .setMessage("¿Estás seguro de que quieres sobreescribir la configuración actual copiando la del Botón $selectedSourceId del show '${sourceShow.name}'?")
                        .setPositiveButton("Copiar") { _, _ ->
                            copyConfigFromButton(sourceShow.id, selectedSourceId)
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                }
            }
            .setNegativeButton("Volver") { _, _ ->
                btnCopyButton.performClick()
            }
            .show()
    }

    /**
     * Fills the form from another button's config and duplicates its audio file into filesDir, so
     * the two buttons do not share a file. A source with an empty filePath is refused before
     * anything changes, and nothing is saved until saveConfig.
     */
    private fun copyConfigFromButton(sourceShowId: String, sourceId: String) {
        val context = this
        val otherConfig = ConfigManager.loadButtonConfig(context, sourceShowId, sourceId)
        if (otherConfig.filePath.isEmpty()) {
            Toast.makeText(context, "El botón origen está vacío.", Toast.LENGTH_SHORT).show()
            return
        }
        editNombre.setText(otherConfig.name)
        editFrase.setText(otherConfig.phrase)
        // These setters fire the exclusivity listeners, so a true after-previous or with-previous
        // value also clears checkIsBackground here.
        checkLoop.isChecked = otherConfig.loop
        checkPlayAfterPrevious.isChecked = otherConfig.playAfterPrevious
        checkPlayWithPrevious.isChecked = otherConfig.playWithPrevious
        // isBackground no se copia
        seekVolume.progress = otherConfig.volume
        // Fade and volume values go straight to the bars, which stay within their own maximums;
        // the labels follow through simpleListener.
        seekFadeIn.progress = otherConfig.fadeInSec
        seekFadeOut.progress = otherConfig.fadeOutSec
        seekRepeatCount.progress = (otherConfig.repeatCount - 1).coerceIn(0, 9)
        val delayVal = otherConfig.startDelaySec
        editStartDelaySec.setText(if (delayVal == delayVal.toInt().toFloat()) "${delayVal.toInt()}" else "$delayVal")
        editTrimStart.setText(formatMsToTime(otherConfig.trimStartMs))
        editTrimEnd.setText(formatMsToTime(otherConfig.trimEndMs))
        try {
            val originalFile = File(otherConfig.filePath)
            if (originalFile.exists()) {
                val show = ShowManager.getSelectedShow(this)
                // Copies are named "<show>_copia_<name>.mp3" under the current show, with a
                // numbered suffix if that name is taken.
                val newFileName = "${sanitizeForFileName(show.name)}_copia_${sanitizeForFileName(baseNameWithoutExtension(otherConfig.originalName))}"
                val newFile = ensureUniqueMp3File(newFileName)
                // Overwrite is true, although ensureUniqueMp3File has already chosen a name that
                // did not exist.
                originalFile.copyTo(newFile, true)
                selectedUri = newFile.absolutePath
                selectedOriginalName = "(Copia) ${otherConfig.originalName}"
                actualizarTextoArchivo()
                FileMapManager.saveMapping(this, newFile.name, showId, buttonId, show.name, selectedOriginalName)
                Toast.makeText(this, "¡Copiado con éxito!", Toast.LENGTH_SHORT).show()
            } else {
                // The form fields set above stay filled even though no file was copied, and
                // selectedUri keeps its old value.
                Toast.makeText(this, "El archivo original no existe.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error copiando: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the screen stops a running test with a fade; if onPause already stopped it, this
        // call returns at once.
        stopTestTrim()
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops a running test, so audio started here does not keep playing after the
        // screen loses the foreground.
        stopTestTrim()
    }
}
