/*
 * Routes an activity result delivered to ChatFragment by its request code. Code 0 hands a picked
 * file to PickedFileSharer on the IO dispatcher. Code 1 processes a camera capture: it locates and
 * media-scans the image, copies it on IO, then either routes through a new-chat or reply flow or
 * shares it directly. Code 301 opens a document chooser, and code 302 re-checks camera permission.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatFragmentActivityResultHandler(
    private val requestCode: Int,
    private val resultCode: Int,
    private val fragment: ChatFragment,
    private val data: Intent?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(fragment) {
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    // Nothing happens when the picker is cancelled.
                    withContext(Dispatchers.IO, PickedFileSharer(data, fragment))
                }
            } else if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    // With no stored capture URI, the camera result is ignored.
                    if (SalesIQCache.cameraimageuri != null) {
                        activity?.contentResolver?.notifyChange(
                            SalesIQCache.cameraimageuri, null
                        )
                        // The located file may be null; later steps only use it through safe
                        // calls.
                        val file = withContext(Dispatchers.IO, CapturedImageFileFinder())

                        // The scan callback ignores its path and URI arguments.
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(file?.absolutePath), null
                        ) { _, _ -> }
                        // Any exception from copying, routing or sharing is logged here and does
                        // not propagate out of invoke.
                        try {
                            val minetype: String? = MobilistenUtil.File.getMimeType(SalesIQCache.cameraimageuri)
                            val messageTime = LDChatConfig.getServerTime()
                            val fileName = file?.name
                            val fileSize = AtomicReference<Long?>(0L)
                            val imageFile = AtomicReference<File?>()
                            // Fills imageFile and fileSize from the captured picture
                            withContext(
                                Dispatchers.IO,
                                CapturedImageCopier(imageFile, file, fileName, messageTime, fileSize)
                            )

                            // A null size counts as 0 and so passes the limit; the boundary is
                            // exclusive, so 50,000,000 bytes is rejected.
                            if ((fileSize.get() ?: 0L) < 50000000) {
                                // With no chat yet, the captured file is not shared here; the
                                // new-chat request is started with the share-file question
                                // instead.
                                if(salesIQChat==null){
                                    val question = getString(R.string.livechat_messages_sharefile_ques)
                                    handleNewChatRequest(question, R.string.livechat_messages_sharefile_ques)
                                    refreshChatList()
                                    handleBottomView()
                                }else if(salesIQChat?.status == 7){
                                    handleProactiveReplyMessage(getString(R.string.livechat_messages_sharefile_ques), R.string.livechat_messages_sharefile_ques)
                                    refreshChatList()
                                    handleBottomView()
                                }else if(salesIQChat?.status == 6){
                                    handleTriggerReplyMessage(getString(R.string.livechat_messages_sharefile_ques), R.string.livechat_messages_sharefile_ques)
                                    refreshChatList()
                                    handleBottomView()
                                }else {
                                    handleBottomView()
                                    shareFile(null, imageFile.get(), minetype, fileSize.get() ?: 0L, fileName, messageTime, false)
                                }

                            } else {
                                // The oversized copy is deleted before the toast so it is not left
                                // on disk.
                                imageFile.get()?.delete()
                                Toast.makeText(
                                    ZohoSalesIQ.getApplicationManager()?.application,
                                    R.string.mobilisten_file_upload_size_limit_exceeded,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            LiveChatUtil.log(e)
                        }
                    }
                }
            } else if (requestCode == 301) {
                if (activity != null) {
                    // Any MIME type is accepted, and CATEGORY_OPENABLE limits results to content
                    // that can be opened as a stream.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        // The chooser is started with request code 0, the same code whose result
                        // the first branch handles.
                        activity?.startActivityForResult(
                            Intent.createChooser(intent, "Select a File to Upload"),
                            0
                        )
                    } catch (ex: ActivityNotFoundException) {
                        // Reached when no app can handle ACTION_GET_CONTENT.
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else if (requestCode == 302) {
                // The SDK check requires API 23 or newer, where runtime permissions exist; when
                // any condition fails, control moves to the rationale check.
                if (activity != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                    ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    takePicture()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA)
                }
            }
        }
    }
}
