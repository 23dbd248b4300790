package com.example.soundshow

/**
 * Settings of one button, or of a global command (PLAY_SHOW, STOP, UNDO, VOL_UP, VOL_DOWN), as
 * ConfigManager stores them. Fades are in seconds and volume in percent.
 */
data class ButtonConfig(
    val name: String,
    val phrase: String,
    val filePath: String,
    val loop: Boolean,
    val originalName: String,
    val fadeInSec: Int,
    val fadeOutSec: Int,
    val volume: Int,
    val playAfterPrevious: Boolean = false,
    val playWithPrevious: Boolean = false,
    val startDelaySec: Float = 0f,
    val repeatCount: Int = 1,
    val trimStartMs: Int = 0,
    val trimEndMs: Int = 0,
    val isBackground: Boolean = false
)
