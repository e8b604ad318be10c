// Stand-in for Firebase Storage: objects are files under the app's files folder
// (filesDir/firebase-storage/<path>), the download URL is the file's Uri, and the upload
// snapshot gives the reference and its path. Results come as already-complete Tasks.
package com.google.firebase.storage

import android.app.Application
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApplication
import java.io.File
import java.io.IOException

typealias UploadTask = Task<TaskSnapshot>

class TaskSnapshot internal constructor(val storage: StorageReference, val metadata: StorageMetadata?)

class StorageMetadata internal constructor(val path: String)

class FirebaseStorage private constructor(application: Application?) {
    internal val folder = File(application!!.filesDir, "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instances = PerApplication { FirebaseStorage(it) }

        @JvmStatic
        fun getInstance(): FirebaseStorage = instances.get()
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file: File
        get() = File(storage.folder, path)

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(missing())

    fun child(path: String) =
            StorageReference(storage, (this.path.split('/') + path.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(TaskSnapshot(this, StorageMetadata(path)))
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(missing())

    /**
     * Firebase reports a missing object, and other failures, as a StorageException; this stub
     * fails with IOException, here and from putBytes.
     */
    private fun missing() = IOException("No object exists at $path.")
}
