/*
 * On Android Q and later, copies the contents of a user-picked document tree into the app's
 * external files directory, then deletes the tree if its name matches the stored "dataFolder"
 * preference. The work runs off the main thread and reaches the activity only through a weak
 * reference, which each use reads again. Plain files at the top of the tree land directly in the
 * app folder, while each subfolder's files go through copyFiles.
 */
package it.norsatix.mobile.lov017.thread

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import it.norsatix.mobile.lov017.Utils
import it.norsatix.mobile.lov017.activity.MainActivity
import java.io.File
import java.lang.ref.WeakReference

class AppFolderQMigrationTask(context: MainActivity) :
    AsyncTask<Intent, Void, Void>() {
    /**
     * Held weakly so the running task does not keep the activity alive; assigned in init.
     */
    private val activityReference: WeakReference<MainActivity>

    override fun doInBackground(vararg data: Intent): Void? {
        // Only the first Intent is read, and its data is taken as the picked tree Uri.
        val uri = data[0].data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i("com.lovatoelectric", "Uri: " + uri!!.path + "Auth: " + uri.authority)
            val oldFolder = DocumentFile.fromTreeUri(
                activityReference.get()?.application!!, uri
            )

            // Subfolders are copied into same-named folders, plain files at the top of the picked
            // tree into the app folder itself, before the tree may be deleted below.
            for (documentFile in oldFolder!!.listFiles()) {
                if (documentFile.isDirectory)
                    copyFiles(documentFile)
                else
                    activityReference.get()?.contentResolver?.openInputStream(documentFile.uri)!!.use { inputStream ->
                        Utils.copyToFile(inputStream, File(activityReference.get()?.application!!.getExternalFilesDir(null), documentFile.name!!))
                    }
            }

            if(oldFolder.isDirectory) {
                val folderName = oldFolder.name
                // Deletion happens only when the tree's name equals the "dataFolder" preference,
                // which defaults to "Lovato"; any other picked folder is left in place.
                if(folderName == Utils.getPreference(
                        activityReference.get()?.application!!, "dataFolder", "Lovato")) {
                    if(oldFolder.delete())
                        Log.i("com.lovatoelectric", "Old application data folder deleted")
                    else
                        Log.i("com.lovatoelectric", "Old application data folder deleted NOT deleted")
                }

            }

        }
        // The task yields no result value.
        return null
    }

    // Copies every file of the given folder into the same-named folder under the app's external files dir
    private fun copyFiles(oldFolder: DocumentFile) {
        for (documentFile in oldFolder.listFiles()) {
            // The destination is the external files dir, then the folder name, then the file name,
            // so file a.csv in folder Logs lands at files/Logs/a.csv.
            activityReference.get()?.contentResolver?.openInputStream(documentFile.uri)!!.use { inputStream ->
                val destinationFile = File(
                    activityReference.get()?.application!!.getExternalFilesDir(null)!!
                        .absolutePath + "/" + oldFolder.name + "/" + documentFile.name
                )
                Utils.copyToFile(inputStream, destinationFile)
            }
        }
    }

    init {
        activityReference = WeakReference(context)
    }
}
