/*
 * Shows a numbered list of sound buttons in a RecyclerView, followed by one trailing "add" cell.
 * Each bind reads that button's saved config and the current appearance prefs. It also paints the
 * row from the five playback fields, which callers set through setPlayingState or
 * resetAllButtonsVisual; each of those triggers a full rebind. A tap on a row calls onClick with
 * the button number. A long press on the row opens EditButtonActivity. Holding the number label
 * still for 600 ms vibrates, paints the name yellow and hands the holder to onStartDrag. moveItem
 * then reorders the backing list, and currentOrder returns a snapshot of it.
 */
package com.example.soundshow

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The positions run 0 until items.size for sound buttons, and position items.size is the add cell.
 * Button numbers in items are also used as config ids, through num.toString().
 */
class SoundButtonAdapter(
    private val showId: String,
    buttons: List<Int>,
    private val onClick: (Int) -> Unit,
    private val onAddClick: () -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * TYPE_ADD_BUTTON is returned only for the extra last position that getItemCount adds.
     */
    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_ADD_BUTTON = 1
    }

    /**
     * A private mutable copy, so reordering and updateItems never change the list the caller
     * passed in.
     */
    private val items = buttons.toMutableList()

    // -------- Estados visuales --------
    private var playingButton: Int? = null
    /**
     * Every number in this list is painted with the same "playing" background as playingButton.
     */
    private var playingButtonsExtra: List<Int> = emptyList()
    private var waitingButton: Int? = null
    private var playingBgButton: Int? = null
    private var waitingBgButton: Int? = null

    private var isShowMode: Boolean = false
    private var isTaleMode: Boolean = false

    // Nombre que se está arrastrando (para pintarlo en amarillo)
    private var draggingNameView: TextView? = null
    /**
     * The text colour the dragged name had before it turned yellow, kept so unmarkDraggingName can
     * restore it.
     */
    private var draggingNamePrevColor: Int? = null

    /**
     * Replaces all five highlight fields at once and rebinds every row, because any row may gain
     * or lose a highlight. A field left null matches no row.
     */
    fun setPlayingState(
        playingMain: Int?,
        playingExtras: List<Int>,
        waiting: Int?,
        playingBg: Int?,
        waitingBg: Int?
    ) {
        playingButton = playingMain
        playingButtonsExtra = playingExtras
        waitingButton = waiting
        playingBgButton = playingBg
        waitingBgButton = waitingBg
        notifyDataSetChanged()
    }

    /**
     * Clears and refills the backing list in place, then rebinds everything, including the
     * position-based number labels.
     */
    fun updateItems(newItems: List<Int>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so later moves do not change a list the caller already holds.
     */
    val currentOrder: List<Int> get() = items.toList()

    fun setShowMode(enabled: Boolean) {
        isShowMode = enabled
        notifyDataSetChanged()
    }

    fun setTaleMode(enabled: Boolean) {
        isTaleMode = enabled
        notifyDataSetChanged()
    }

    /**
     * Clears every highlight, so the next bind paints all rows idle.
     */
    fun resetAllButtonsVisual() {
        playingButton = null
        playingButtonsExtra = emptyList()
        waitingButton = null
        playingBgButton = null
        waitingBgButton = null
        notifyDataSetChanged()
    }

    /**
     * Equal or out-of-range positions do nothing. Because the add cell sits at items.size, outside
     * items.indices, it can never be moved or be a target. Example: with items [3, 5, 7],
     * moveItem(0, 2) removes 3 and inserts it at index 2, giving [5, 7, 3] and notifyItemMoved(0,
     * 2).
     */
    fun moveItem(from: Int, to: Int) {
        if (from == to) return
        if (from !in items.indices || to !in items.indices) return
        val moved = items.removeAt(from)
        items.add(to, moved)
        notifyItemMoved(from, to)
    }

    /**
     * Any name that is still marked is restored first, so only one view is yellow at a time. Its
     * previous colour is saved before it is repainted.
     */
    fun markDraggingName(nameView: TextView) {
        unmarkDraggingName()
        draggingNameView = nameView
        draggingNamePrevColor = nameView.currentTextColor
        // Amarillo mientras se arrastra
        nameView.setTextColor(Color.YELLOW)
    }

    /**
     * The colour is restored only when both a view and a saved colour exist, but both fields are
     * cleared either way.
     */
    fun unmarkDraggingName() {
        val tv = draggingNameView
        val prev = draggingNamePrevColor
        if (tv != null && prev != null) {
            tv.setTextColor(prev)
        }
        draggingNameView = null
        draggingNamePrevColor = null
    }

    override fun getItemViewType(position: Int): Int =
        if (position == items.size) TYPE_ADD_BUTTON else TYPE_NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ADD_BUTTON) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_add_button, parent, false)
            AddButtonViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sound_button, parent, false)
            ViewHolder(v)
        }
    }

    /**
     * One more than the number of buttons, for the add cell, so an empty list still shows that
     * cell.
     */
    override fun getItemCount(): Int = items.size + 1

    /**
     * The view type guarantees that a ViewHolder is bound only for positions below items.size, so
     * items[position] stays in range.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder -> holder.bind(items[position])
            is AddButtonViewHolder -> {
                // The listener is set on the rootAdd view when the layout has one, and on the
                // whole cell as well.
                val root = holder.itemView.findViewById<View>(R.id.rootAdd)
                root?.setOnClickListener { onAddClick() }
                holder.itemView.setOnClickListener { onAddClick() }
            }
        }
    }

    class AddButtonViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // ---------------- ViewHolder normal ----------------
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val root: View = itemView.findViewById(R.id.root)
        private val txtNumber: TextView = itemView.findViewById(R.id.txtNumber)
        private val txtName: TextView = itemView.findViewById(R.id.txtName)
        private val txtPhrase: TextView = itemView.findViewById(R.id.txtPhrase)

        private val iconLoop: TextView = itemView.findViewById(R.id.iconLoop)
        private val iconPlayWith: TextView = itemView.findViewById(R.id.iconPlayWith)
        private val iconAutoPlay: ImageView = itemView.findViewById(R.id.iconAutoPlay)
        private val iconBackground: TextView = itemView.findViewById(R.id.iconBackground)

        // --- Gestión de pulsación larga sobre txtNumber ---
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Stays true from ACTION_DOWN on the number until the finger moves past the touch slop,
         * lifts, or the gesture is cancelled.
         */
        private var pendingDrag = false
        private var downX = 0f
        private var downY = 0f
        private val dragHoldMs = 600L      // mantener 0,6 s para iniciar arrastre
        /**
         * Runs after the hold time. It does nothing if the press was already abandoned, or if the
         * holder is no longer tied to an adapter position.
         */
        private val startDragRunnable = Runnable {
            if (!pendingDrag) return@Runnable
            // Iniciar arrastre
            if (adapterPosition == RecyclerView.NO_POSITION) return@Runnable
            tryVibrate()
            markDraggingName(txtName)
            onStartDrag(this@ViewHolder)
        }

        /**
         * Button config and appearance prefs are loaded again on every bind, so edits made
         * elsewhere show after any notify call.
         */
        fun bind(num: Int) {
            val context = itemView.context
            val config = ConfigManager.loadButtonConfig(context, showId, num.toString())

            // Apariencia desde AppearancePrefs
            val heightDp = AppearancePrefs.getButtonHeightDp(context)
            val textSp = AppearancePrefs.getTextSizeSp(context)
            val density = context.resources.displayMetrics.density

            val lp = itemView.layoutParams
            // Height in dp is converted to pixels, so 64 dp at density 2.0 gives 128 px.
            lp.height = (heightDp * density).toInt()
            itemView.layoutParams = lp

            // With a text size of 14 sp, the number gets 13, the name 14 and the phrase 11. With
            // 10 sp the phrase would get 7, which is raised to the floor of 9.
            txtNumber.textSize = textSp - 1f
            txtName.textSize = textSp.toFloat()
            txtPhrase.textSize = (textSp - 3f).coerceAtLeast(9f)

            val pos = adapterPosition
            // The label shows the display position plus one, not the button number. The button
            // number is used only while the holder has no position.
            txtNumber.text = if (pos != RecyclerView.NO_POSITION) (pos + 1).toString() else num.toString()

            txtName.text = if (config.name.isNotBlank()) config.name else "Botón $num"

            if (config.phrase.isNotBlank()) {
                txtPhrase.text = config.phrase
                txtPhrase.visibility = View.VISIBLE
            } else {
                txtPhrase.text = ""
                txtPhrase.visibility = View.GONE
            }

            iconLoop.visibility = if (config.loop) View.VISIBLE else View.GONE
            iconAutoPlay.visibility = if (config.playAfterPrevious) View.VISIBLE else View.GONE
            iconPlayWith.visibility = if (config.playWithPrevious) View.VISIBLE else View.GONE
            iconBackground.visibility = if (config.isBackground) View.VISIBLE else View.GONE

            // Estados de color
            val isPlaying =
                (playingButton != null && num == playingButton) ||
                        playingButtonsExtra.contains(num)
            // Highlights are chosen in a fixed order: foreground playing, then background playing,
            // then waiting, then background waiting, then idle. So a button that is both playing
            // and waiting shows as playing.
            if (isPlaying) {
                root.setBackgroundResource(R.drawable.bg_sound_button_playing)
            } else if (playingBgButton != null && num == playingBgButton) {
                root.setBackgroundResource(R.drawable.bg_sound_button_playing)
            } else if (waitingButton != null && num == waitingButton) {
                root.setBackgroundResource(R.drawable.bg_sound_button_ready)
            } else if (waitingBgButton != null && num == waitingBgButton) {
                root.setBackgroundResource(R.drawable.bg_sound_button_ready)
            } else {
                root.setBackgroundResource(R.drawable.bg_sound_button_idle)
            }

            // Si este nombre no es el que se está arrastrando, pintarlo en blanco
            if (draggingNameView !== txtName) {
                txtName.setTextColor(Color.WHITE)
            }

            // Click normal en el botón (en cualquier parte menos txtNumber, que gestiona arrastre)
            root.setOnClickListener {
                tryVibrate()
                onClick(num)
            }

            // Mantener pulsado el botón = abrir EditButtonActivity (no se interfiere con el drag)
            root.setOnLongClickListener {
                // While a drag hold is pending, the long press is consumed without opening the
                // editor.
                if (pendingDrag) {
                    // Si estamos también pendientes de drag, ignoramos el long click “normal”
                    return@setOnLongClickListener true
                }
                // Any exception from starting the editor is swallowed, so the long press then has
                // no effect.
                try {
                    val intent = Intent(context, EditButtonActivity::class.java)
                    intent.putExtra("buttonId", num.toString())
                    intent.putExtra("showId", showId)
                    context.startActivity(intent)
                } catch (_: Exception) { }
                true
            }

            // ---------- Lógica de pulsación sobre txtNumber ----------
            txtNumber.setOnTouchListener { view, event ->
                val touchSlop = ViewConfiguration.get(itemView.context).scaledTouchSlop

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        pendingDrag = true
                        downX = event.rawX
                        downY = event.rawY
                        // Stops the parent from taking the gesture as a scroll while the hold
                        // timer runs. Any earlier pending timer is removed before the new one is
                        // posted.
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                        handler.removeCallbacks(startDragRunnable)
                        handler.postDelayed(startDragRunnable, dragHoldMs)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!pendingDrag) return@setOnTouchListener true
                        val dx = kotlin.math.abs(event.rawX - downX)
                        val dy = kotlin.math.abs(event.rawY - downY)
                        // Example: with a slop of 16 px, moving 20 px in either axis abandons the
                        // drag, cancels the timer and lets the list scroll again.
                        if (dx > touchSlop || dy > touchSlop) {
                            // El usuario se está moviendo antes de mantener pulsado: dejamos fluir el scroll
                            pendingDrag = false
                            handler.removeCallbacks(startDragRunnable)
                            view.parent?.requestDisallowInterceptTouchEvent(false)
                        } else {
                            // Seguimos dentro: mantener intercepción para detectar el long press / drag
                            view.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        true
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        // Lifting or cancelling always clears the pending state and the timer, and
                        // restores the dragged name's colour.
                        pendingDrag = false
                        handler.removeCallbacks(startDragRunnable)
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                        unmarkDraggingName()
                        true
                    }
                    else -> false
                }
            }
        }

        /**
         * Gives a 60 ms one-shot vibration at the default amplitude. A missing vibrator service or
         * any thrown exception leaves it silent.
         */
        private fun tryVibrate() {
            try {
                val v = itemView.context.getSystemService(android.os.Vibrator::class.java)
                v?.vibrate(android.os.VibrationEffect.createOneShot(
                    60,
                    android.os.VibrationEffect.DEFAULT_AMPLITUDE
                ))
            } catch (_: Exception) { }
        }
    }
}
