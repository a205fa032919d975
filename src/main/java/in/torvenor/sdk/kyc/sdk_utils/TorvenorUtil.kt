/*
 * Stateless helpers for the KYC flow: toasts, debug logging, a two-button dialog, a broadcast of
 * step messages to the hosting app, and creating and filling the file that receives the downloaded
 * KYC. createZipFile only builds a File path and createGZip writes it, so they are used in that
 * order.
 */
package `in`.torvenor.sdk.kyc.sdk_utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import `in`.torvenor.sdk.kyc.R
import java.io.File
import java.io.InputStream

object TorvenorUtil {
    /** The broadcast that carries each step's message to the app that started the KYC. */
    const val ACTION_OKYC_EVENT = "in.torvenor.sdk.kyc.OKYC_EVENT"
    /**
     * Receivers read the step message from the broadcast under this key.
     */
    const val EXTRA_EVENT_MESSAGE = "message"

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun sendBroadcastMessage(context: Context, message: String) {
        // setPackage limits delivery to receivers in the same app, so a RECEIVER_NOT_EXPORTED
        // registration still receives it.
        context.sendBroadcast(
            Intent(ACTION_OKYC_EVENT).setPackage(context.packageName).putExtra(EXTRA_EVENT_MESSAGE, message)
        )
    }

    /**
     * Points into the app's private files directory and does not create the file; the millisecond
     * timestamp gives each download its own name unless two fall in the same millisecond.
     */
    fun createZipFile(context: Context): File = File(context.filesDir, "okyc_${System.currentTimeMillis()}.zip")

    /** Writes the downloaded bytes, as they came, into the file. */
    fun createGZip(inputStream: InputStream, file: File) {
        // Both streams are closed by use even if copying fails; an existing file is overwritten.
        inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    fun showLog(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun showCancelDialog(
        activity: Activity, message: String, positive: String, negative: String,
        onPositive: DialogInterface.OnClickListener, onNegative: DialogInterface.OnClickListener
    ) {
        // Each button runs the listener passed for it, and the dialog uses the SDK's own theme.
        AlertDialog.Builder(activity, R.style.TorvenorAlertDialogTheme).setMessage(message)
            .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative).show()
    }
}
