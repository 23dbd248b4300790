// Stand-in for the Vosk speech model: the real engine and a Spanish model can't be had here.
// It loads only from a model folder that holds a conf folder, as the real one needs.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) {
    init {
        if (!File(path, "conf").exists()) throw IOException("Failed to create a model from $path")
    }
}
