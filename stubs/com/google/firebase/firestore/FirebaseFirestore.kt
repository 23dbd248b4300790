// Stand-in for the Firestore licence server, which cannot be had here: an empty licence store that
// always refuses. No code is ever found and every update fails. Only the members LicenseManager
// calls; its tasks are the real play-services-tasks ones.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference internal constructor(private val path: String) {

    /** The store holds no documents, so every read finds none. */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot())

    /** Nothing can be written to the store. */
    fun update(data: Map<String, Any?>): Task<Void> =
        Tasks.forException(IllegalStateException("No se puede escribir en $path"))
}

class DocumentSnapshot internal constructor() {
    fun exists(): Boolean = false
    fun getString(field: String): String? = null
    fun getBoolean(field: String): Boolean? = null
}
