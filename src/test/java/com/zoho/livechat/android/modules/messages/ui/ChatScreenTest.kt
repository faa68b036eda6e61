/*
 * Robolectric tests that drive the chat screen through its real activity and fragment against a
 * LiveChatStubServer, which is started with ChatRoutes before each test and stopped after it. A
 * test either launches with no chat, so the first typed text opens one, or goes through
 * openStoredChat, which writes a chat into the local database and adds its id to the server's
 * conversations before launching with that id. Chat events reach the screen as local broadcasts,
 * and picker and camera results arrive by calling onActivityResult directly. After each step the
 * main looper is idled, and idleUntil waits for background work before the assertions read views,
 * server data, preferences or the database.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.LiveChatTestSupport
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.provider.ZohoLDProvider
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.ui.idleUntil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.livechat.ChatRoutes
import stubs.livechat.LiveChatStubServer

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Created in setUp for every test and shared by the helpers that add or read server data.
     */
    private lateinit var server: LiveChatStubServer
    /**
     * Set only by launch, so checks on isFinishing need a screen launched first.
     */
    private lateinit var activity: SalesIQActivity
    /**
     * Asserted non-null: this throws if the init provider has not yet recorded the application.
     */
    private val application get() = MobilistenInitProvider.application()!!

    @Before
    fun setUp() {
        server = LiveChatTestSupport.start()
        // Routes are registered before any screen is launched, so the screen's first requests find
        // them.
        ChatRoutes().register(server)
        // FileProvider keeps its roots in a static map; each Robolectric test has its own cache folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = LiveChatTestSupport.stop(server)

    private fun launch(intent: Intent): ChatFragment {
        // The intent's target is set to the chat activity, and setup() takes it through create,
        // start and resume. The activity is kept for later isFinishing checks.
        activity = Robolectric.buildActivity(SalesIQActivity::class.java, intent.setClass(application, SalesIQActivity::class.java)).setup().get()
        // The cast throws if the container holds any fragment other than the chat screen.
        return activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ChatFragment
    }

    /** A chat with an operator (status 2 unless given), stored and known to the server, shown by the chat screen. */
    private fun openStoredChat(status: Int = 2): ChatFragment {
        // Stores conversation "ack-9" as chat "chat-9" for visitor "q-9". Its rchatid "wms-9" is
        // the id that typing events are sent to, not the chid.
        CursorUtility.syncConversation(SalesIQChat("ack-9", "chat-9", status).apply { visitorid = "q-9"; rchatid = "wms-9" })
        // Lists the chat on the server as well, so server calls about "chat-9" find it.
        server.data.getAsJsonArray("conversations").add(JsonObject().apply { addProperty("chatId", "chat-9") })
        return launch(Intent().putExtra("chid", "chat-9"))
    }


    private fun type(fragment: ChatFragment, text: String) {
        fragment.chatViewHolder.msgEditText.setText(text)
        fragment.chatViewHolder.sendButton.performClick()
        // One idle runs only what is already queued. Work still pending in the background is why
        // callers follow this with idleUntil.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun broadcast(message: String, extras: Intent = Intent()) {
        // Sets the action and the "message" extra on the given intent, changing it in place.
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so nothing arrives
        // until the idle on the next line.
        LocalBroadcastManager.getInstance(application).sendBroadcast(extras.setAction("receivelivechat").putExtra("message", message))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The messages the server holds for the stored chat "chat-9", as JSON objects.
     */
    private fun serverMessages() = ChatRoutes.messages(server, "chat-9").map { it.asJsonObject }

    @Test
    fun firstTextStartsTheChatAndTheNextIsSentToIt() {
        // No "chid" extra, so the screen has no chat yet and the first text has to start one.
        val fragment = launch(Intent())
        type(fragment, "Where is my order?")
        // Waits until the screen's chat id starts with "chat-". The server's conversation list
        // must then hold exactly one entry, since single() throws on zero or several, and that
        // entry's question is the first text.
        idleUntil { fragment.currentChatId?.startsWith("chat-") == true }
        val opened = server.data.getAsJsonArray("conversations").single().asJsonObject
        assertEquals("Where is my order?", opened["question"].asString)
        assertEquals(opened["chatId"].asString, fragment.salesIQChat!!.chid)
        // The input is cleared after the text is sent.
        assertEquals("", fragment.chatViewHolder.msgEditText.text.toString())

        type(fragment, "It was due at seven")
        idleUntil { fragment.messagesAdapter!!.messages.any { it.message == "It was due at seven" && it.status == Message.Status.Sent } }
        // Exactly one message is on the server for the new chat, so the first text went out as the
        // question and not as a message.
        val sent = ChatRoutes.messages(server, fragment.currentChatId).single().asJsonObject
        assertEquals("It was due at seven", sent["message"].asString)
        assertEquals("text", sent["type"].asString)
    }

    @Test
    fun formAnswerIsCheckedThenKeptAndSent() {
        val fragment = openStoredChat()
        // A form message with an InputCard of "visitor_email" makes the next typed text an answer,
        // checked as an email address.
        SalesIQCache.setCurrentSalesIQFormMessage(
            Message("form-1", null, "chat-9", null, null, "Your email?", "op-2", "Ben", 1L, null, null, Message.Meta(Message.Meta.InputCard("visitor_email")))
        )
        // An invalid address raises a toast and stays in the input, and nothing is sent.
        type(fragment, "priya at mail")
        assertEquals(application.getString(R.string.livechat_messages_invalid_email), ShadowToast.getTextOfLatestToast())
        assertEquals("priya at mail", fragment.chatViewHolder.msgEditText.text.toString())

        type(fragment, "priya@new.example")
        // A valid address is shown, stored in preferences under "visitor_email", cleared from the
        // form cache and sent to the server as an ordinary message.
        idleUntil { fragment.messagesAdapter!!.messages.any { it.message == "priya@new.example" } && serverMessages().isNotEmpty() }
        assertEquals("priya@new.example", LiveChatTestSupport.preferences().getString("visitor_email", null))
        assertNull(SalesIQCache.getCurrentSalesIQFormMessage())
        assertEquals("priya@new.example", serverMessages().single()["message"].asString)
    }

    @Test
    fun chatEventsChangeTheScreen() {
        // commit() writes the consent setting synchronously, so it is in place before the screen
        // launches. The "istranslated" event further down then shows a consent dialog.
        LiveChatTestSupport.preferences().edit().putInt("translate_consent_config", 2)
            .putString("translate_consent_policy_url", "https://t2s.example/translate").commit()
        val fragment = openStoredChat()

        // A refresh carrying "sentmail" shows the email-success toast.
        broadcast("refreshchat", Intent().putExtra("chid", "chat-9").putExtra("sentmail", true))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(application.getString(R.string.livechat_messages_email_success), ShadowToast.getTextOfLatestToast())

        // The typing event names "wms-9", the chat's rchatid, and puts the operator-typing text
        // into the toolbar subtitle.
        broadcast("ontyping", Intent().putExtra("chid", "wms-9").putExtra("typing", true))
        assertEquals(application.getString(R.string.livechat_messages_operator_typing), fragment.toolbar!!.subtitle.toString())

        ChatRoutes.messages(server, "chat-9").add(JsonObject().apply {
            addProperty("id", "msg-op"); addProperty("type", "text"); addProperty("message", "Your order has left")
            addProperty("sender", "op-2"); addProperty("time", System.currentTimeMillis())
        })
        // The operator message is added only on the server. The "networkstatus" event makes the
        // screen fetch it.
        broadcast("networkstatus")
        idleUntil { fragment.messagesAdapter!!.messages.any { it.message == "Your order has left" } }

        // A translated refresh with language "de" brings up the consent dialog. Accepting it makes
        // the server record one consent for visitor "q-9", language "de", accepted true.
        broadcast("refreshchat", Intent().putExtra("chid", "chat-9").putExtra("istranslated", true).putExtra("lang", "de"))
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { server.data.has("translationConsents") }
        assertEquals("""[{"visitorId":"q-9","lang":"de","accepted":true}]""", server.data["translationConsents"].toString())

        // "closeui" finishes the activity while the chat is open.
        broadcast("closeui")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun waitingBannerGoesOnceAnOperatorJoins() {
        // A waiting time of 90 in preferences, plus a timer start time stored on conversation
        // "ack-9", lets the queue view show for a chat still in status 1.
        LiveChatTestSupport.preferences().edit().putInt("embed_waiting_time", 90).commit()
        ZohoLDProvider.getDatabase().insert(ZohoLDContract.ChatConversation.TABLE, null,
            ContentValues().apply { put("CONVID", "ack-9"); put("WAITING_TIMER_START_TIME", System.currentTimeMillis()) })
        val fragment = openStoredChat(status = 1)
        broadcast("refreshchat", Intent().putExtra("chid", "chat-9").putExtra("StartWaitingTimer", true))
        idleUntil { fragment.chatViewHolder.queueParent.visibility == View.VISIBLE }

        // The chat is moved to status 2 before the timer ends. The "connected" banner then shows
        // and the queue view is gone.
        CursorUtility.syncConversation(SalesIQChat("ack-9", "chat-9", 2).apply { visitorid = "q-9"; rchatid = "wms-9" })
        broadcast("refreshchat", Intent().putExtra("chid", "chat-9").putExtra("EndWaitingTimer", true)
            .putExtra("show_connected_to_banner", true).putExtra("attender_name", "Ben"))
        idleUntil { fragment.chatViewHolder.bannerView.visibility == View.VISIBLE }
        assertEquals(View.GONE, fragment.chatViewHolder.queueParent.visibility)
    }

    @Test
    fun endChatTimerLeavesTheChatsStatusAlone() {
        val fragment = openStoredChat()
        val shown = fragment.salesIQChat
        broadcast("endchattimer")
        // Waits until the screen has swapped in a new chat object, compared by reference. Both
        // that object and the database column then still say status 2, with the column read as the
        // string "2".
        idleUntil { fragment.salesIQChat !== shown }
        assertEquals(listOf(2, "2"), listOf(fragment.salesIQChat!!.status, LiveChatTestSupport.column("ack-9", "STATUS")))
    }

    @Test
    fun endedChatIgnoresLaterActions() {
        // A chat in status 4 hides the input row. The typing event that follows leaves the
        // subtitle null, and "closeui" does not finish the activity.
        val fragment = openStoredChat(status = 4)
        assertEquals(android.view.View.GONE, fragment.chatViewHolder.inputParentLayout.visibility)
        broadcast("ontyping", Intent().putExtra("chid", "wms-9").putExtra("typing", true))
        assertNull(fragment.toolbar!!.subtitle)
        broadcast("closeui")
        assertFalse(activity.isFinishing)
    }

    /** A picture the camera took, at the place takePicture() asked for. */
    private fun capture(size: Long? = null): File {
        // Maps the "png" extension to "image/png" so the picture's type can be resolved from its
        // name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val picture = File(File(application.cacheDir, "camera").apply { mkdirs() }, "IMG_1.png")
        if (size == null) {
            // With no size given, the file is a real 40×30 PNG. With a size, setLength makes a
            // file of exactly that many bytes, used only for the size check.
            picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            RandomAccessFile(picture, "rw").use { it.setLength(size) }
        }
        // The fragment reads the picture's location from this cached URI when the camera result
        // arrives.
        SalesIQCache.cameraimageuri = Uri.fromFile(picture)
        return picture
    }

    @Test
    fun cameraPictureIsSentAsAnImageAndOpensInTheViewer() {
        val fragment = openStoredChat()
        val picture = capture()
        // Request code 1 with RESULT_OK and no data is handled as the camera result, and the URI
        // comes from the cache.
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        idleUntil { fragment.messagesAdapter!!.messages.any { it.type == Message.Type.Image && it.status == Message.Status.Sent } }
        val sent = serverMessages().single()
        assertEquals("image", sent["type"].asString)
        // The size sent to the server equals the file's length.
        assertEquals(picture.length(), sent["size"].asLong)

        val list = fragment.chatViewHolder.messagesList
        // The list has no size until it is measured and laid out, and without that it has no rows
        // to click. The raw ints here carry mode bits of 0, so each is UNSPECIFIED with the given
        // size.
        list.measure(480, 800)
        list.layout(0, 0, 480, 800)
        // The only row is the sent image. Clicking it replaces the chat in the container with the
        // image viewer.
        list.getChildAt(0).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) is ImageViewerFragment }
        val viewer = activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ImageViewerFragment
        idleUntil { viewer.currentImageId != null }
        assertEquals(application.getString(R.string.livechat_messages_you), viewer.toolbar.title.toString())
        assertTrue(viewer.toolbar.subtitle.toString().startsWith(application.getString(R.string.livechat_common_today) + ", "))
        // The viewer's file name, after its first '_', equals the captured "IMG_1.png".
        assertEquals(picture.name, viewer.currentFile!!.name.substringAfter('_'))
    }

    @Test
    fun pictureOfFiftyMegabytesIsRefused() {
        val fragment = openStoredChat()
        // 50,000,000 bytes is over the upload limit. The result is the limit toast, nothing copied
        // into the files folder and nothing sent. list()!! requires that folder to exist.
        capture(50_000_000)
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(application.getString(R.string.mobilisten_file_upload_size_limit_exceeded), ShadowToast.getTextOfLatestToast())
        assertTrue(File(application.filesDir, "Mobilisten/Files").list()!!.isEmpty())
        assertTrue(serverMessages().isEmpty())
    }

    @Test
    fun pickedFileChooserAndCameraPermission() {
        val fragment = openStoredChat()
        val picked = Uri.parse("content://com.t2s.files/receipt.pdf")
        shadowOf(application.contentResolver).registerInputStream(picked, "%PDF-1.4 receipt".byteInputStream())
        // Request code 0 with a content URI is a picked file. The 16 bytes of "%PDF-1.4 receipt"
        // give the size "16", and the name matches the URI's last path segment.
        fragment.onActivityResult(0, Activity.RESULT_OK, Intent().setData(picked))
        idleUntil { serverMessages().isNotEmpty() }
        assertEquals(listOf("file", "receipt.pdf", "16"), serverMessages().single().let { listOf(it["type"].asString, it["fileName"].asString, it["size"].asString) })

        // Result 301 makes the screen start a chooser, and it asks for request code 0, the same
        // code the picked file came back with above.
        fragment.onActivityResult(301, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(0, chooser.requestCode)

        // A cancelled 302 records CAMERA in the "blocked" set of the "siq_permissions"
        // preferences.
        fragment.onActivityResult(302, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(Manifest.permission.CAMERA), application.getSharedPreferences("siq_permissions", 0).getStringSet("blocked", null))

        // declared, so that it can be granted
        assertTrue(application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.contains(Manifest.permission.CAMERA))
        // With CAMERA granted, an OK 302 starts an image-capture intent whose target file lies
        // under a "camera" folder.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        fragment.onActivityResult(302, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(SalesIQCache.cameraimageuri!!.path!!.contains("/camera/"))
    }
}
