/*
 * Shows one chat. onViewCreated reads the chid or conversation_id argument, finds the stored chat,
 * wires the reversed message list and send button, starts collecting the view model's messages,
 * and registers the "receivelivechat" receiver that onDestroyView removes. Broadcasts, activity
 * results, file sharing and validated sends each run as a separate coroutine block that calls back
 * into the public methods here. Most methods read salesIQChat; whenever it changes, handleChat and
 * refreshChatList follow so the views and the view model's query match it. Chat status numbers
 * drive the UI: 4 hides the input and disables sending, and 1 shows the waiting banner.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chat of the "chid" or "conversation_id" argument: its messages, the input row, and the
 * "receivelivechat" events that change them.
 */
class ChatFragment : Fragment() {

    /**
     * This is null until a stored chat is found or one is started, and its chid and visitorid
     * decide whether sendMessage sends or starts a chat.
     */
    var salesIQChat: SalesIQChat? = null
    /**
     * The ids from the arguments are fallbacks that refreshChatList uses while no chat is loaded.
     */
    var currentChatId: String? = null
    var currentConversationId: String? = null
    /**
     * Created lazily on first use and scoped to this fragment.
     */
    val chatViewModel: ChatViewModel by lazy { ViewModelProvider(this)[ChatViewModel::class.java] }
    var messagesAdapter: MessagesAdapter? = null
    /**
     * Assigned in onViewCreated; any method that touches it before then throws.
     */
    lateinit var chatViewHolder: ChatViewHolder
    /**
     * handleWaitingTimer and handleEndChatStartTimer cancel the old timer before starting a new
     * one, so at most one of each runs; onDestroyView cancels all three.
     */
    var waitingTimer: CountDownTimer? = null
    var endChatTimer: CountDownTimer? = null
    var queueTimer: CountDownTimer? = null
    var chatLinearLayoutManager: LinearLayoutManager? = null
    /**
     * waitForTriggerIfNeeded cancels and relaunches this job, so each call restarts the full wait.
     */
    var botTriggerWaitingJob: Job? = null
    /**
     * Looked up again on each access, and null while the fragment has no activity.
     */
    val toolbar: Toolbar? get() = activity?.findViewById(R.id.siq_toolbar)
    val actionBar: ActionBar? get() = (activity as? AppCompatActivity)?.supportActionBar

    /**
     * Each broadcast becomes a ChatFragmentBroadcastHandler coroutine, so nothing is handled on
     * the receiving call itself.
     */
    private val mobilistenBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            lifecycleScope.launch(block = ChatFragmentBroadcastHandler(intent, this@ChatFragment))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.siq_fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        chatViewHolder = ChatViewHolder(view)
        currentChatId = arguments?.getString("chid")
        currentConversationId = arguments?.getString("conversation_id")
        // The chid is tried first; the conversation id is used only when there is no chid or no
        // chat is stored under it.
        salesIQChat = currentChatId?.let { LiveChatUtil.getChat(it) }
            ?: currentConversationId?.let { LiveChatUtil.getChatFromConvID(it) }
        messagesAdapter = MessagesAdapter { showImage(it) }
        // With reverseLayout, item 0 sits at the bottom, which is why the collector reverses the
        // list. For example, [a(t1), b(t2)] becomes [b, a], putting the newest message b at the
        // bottom.
        chatLinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        chatViewHolder.messagesList.layoutManager = chatLinearLayoutManager
        chatViewHolder.messagesList.adapter = messagesAdapter
        chatViewHolder.sendButton.setOnClickListener {
            // Form mode is on when a form message is pending in SalesIQCache.
            validateAndSendMessage(SalesIQCache.getCurrentSalesIQFormMessage() != null)
        }
        // Collecting in the view's scope stops when the view is destroyed. A null list empties the
        // adapter and leaves the banner alone.
        viewLifecycleOwner.lifecycleScope.launch {
            chatViewModel.messagesStateFlow.collect { messages ->
                messagesAdapter?.messages = messages.orEmpty().reversed()
                if (messages != null) handleHandOffToOperatorBanner(messages)
            }
        }
        // The receiver is registered only after the list and adapter are set up, so broadcast
        // handlers find them ready.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(mobilistenBroadcastReceiver, IntentFilter("receivelivechat"))
        setTitle()
        // handleChat applies the chat's status to the views before refreshChatList asks the view
        // model for its messages.
        handleChat()
        refreshChatList()
    }

    override fun onDestroyView() {
        // This pairs with the registration in onViewCreated; skipping it would leave the receiver
        // attached to a dead view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mobilistenBroadcastReceiver)
        waitingTimer?.cancel()
        endChatTimer?.cancel()
        queueTimer?.cancel()
        super.onDestroyView()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is handled in a ChatFragmentActivityResultHandler coroutine; takePicture uses
        // request code 1.
        lifecycleScope.launch(block = ChatFragmentActivityResultHandler(requestCode, resultCode, this, data))
    }

    fun setTitle() {
        activity?.title = salesIQChat?.departmentName ?: getString(R.string.livechat_messages_title)
    }

    fun handleChat() {
        messagesAdapter?.setSalesIQChat(salesIQChat)
        // the waiting count-down goes once the chat no longer waits (status 1, or 5 for a triggered chat)
        if (salesIQChat?.status != 1 && salesIQChat?.status != 5) chatViewHolder.queueParent.visibility = View.GONE
        handleBottomView()
        setActionButtonState()
    }

    fun refreshChatList() {
        // The chat's own ids win; for example, with no chat and argument chid "c1", the call is
        // (currentConversationId, "c1").
        chatViewModel.setAndRefreshCurrentConversationData(
            salesIQChat?.convID ?: currentConversationId,
            salesIQChat?.chid ?: currentChatId
        )
    }

    fun handleWaitingTimer(startTime: Long, waitingTime: Int) {
        waitingTimer?.cancel()
        // waitingTime is in seconds and startTime is in server milliseconds; start 1,000,000 with
        // 30 gives an end of 1,030,000.
        waitingTimer = countDown(chatViewHolder.queueParent, startTime + waitingTime * 1000L, R.string.livechat_messages_waiting_time)
    }

    fun handleEndChatStartTimer(startTime: Long, seconds: Int) {
        endChatTimer?.cancel()
        endChatTimer = countDown(chatViewHolder.timerLayout, startTime + seconds * 1000L, R.string.livechat_messages_end_timer)
    }

    /** Shows the seconds left until endTime in the view, and hides it when they run out. */
    private fun countDown(view: TextView, endTime: Long, textResId: Int): CountDownTimer? {
        // Remaining time is measured against the server clock, so callers must pass server start
        // times.
        val remaining = endTime - LDChatConfig.getServerTime()
        // An end that has already passed starts no timer and leaves the view's visibility
        // unchanged.
        if (remaining <= 0) return null
        view.visibility = View.VISIBLE
        return object : CountDownTimer(remaining, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The division rounds up: 4,001 ms left shows 5, and 999 ms shows 1, so 0 never
                // appears before onFinish.
                view.text = getString(textResId, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                view.visibility = View.GONE
            }
        }.start()
    }

    fun handleConnectedToBannerVisibility(show: Boolean, attenderName: String?) {
        // The text is set even when the banner is being hidden.
        chatViewHolder.bannerView.text = getString(R.string.livechat_messages_connected_to, attenderName)
        chatViewHolder.bannerView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** While the chat waits for an operator (status 1) the waiting banner stays up. */
    fun handleHandOffToOperatorBanner(messages: List<Message>) {
        // This only ever shows the banner; hiding it is left to handleConnectedToBannerVisibility.
        if (salesIQChat?.status == 1 && messages.isNotEmpty()) {
            chatViewHolder.bannerView.setText(R.string.livechat_operator_waiting_response)
            chatViewHolder.bannerView.visibility = View.VISIBLE
        }
    }

    /** The input row is gone once the chat has ended (status 4); the no-internet bar follows the network. */
    fun handleBottomView() {
        // A null chat counts as not ended, so the input stays visible.
        chatViewHolder.inputParentLayout.visibility = if (salesIQChat?.status == 4) View.GONE else View.VISIBLE
        // The network is checked once per call; handleAppStatus runs this again.
        chatViewHolder.getnoInternetLayout().visibility =
            if (DeviceConfig.isConnectedToInternet()) View.GONE else View.VISIBLE
    }

    fun handleAppStatus() {
        setTitle()
        handleBottomView()
    }

    fun setSendInputButtonState(enabled: Boolean) {
        chatViewHolder.sendButton.isEnabled = enabled
    }

    fun setActionButtonState() {
        // Sending is enabled only while the chat has not ended (a null chat counts as open) and
        // the device is online.
        setSendInputButtonState(salesIQChat?.status != 4 && DeviceConfig.isConnectedToInternet())
    }

    /** Holds the input while a trigger's bot chat is awaited, for at most TRIGGER_WAITING_TIME. */
    fun waitForTriggerIfNeeded() {
        // Nothing is held unless a trigger chat is being awaited.
        if (ConversationsUtil.currentTriggerWaitingChat == null) return
        chatViewHolder.msgEditText.isEnabled = false
        chatViewHolder.inputParentLayout.alpha = 0.38f
        botTriggerWaitingJob?.cancel()
        botTriggerWaitingJob = lifecycleScope.launch {
            // After the wait, the awaited chat is cleared and the input is restored, whatever
            // happened in between.
            delay(TRIGGER_WAITING_TIME)
            ConversationsUtil.currentTriggerWaitingChat = null
            chatViewHolder.msgEditText.isEnabled = true
            chatViewHolder.inputParentLayout.alpha = 1f
        }
    }

    fun loadTriggeredChat() {
        // If the placeholder chat is missing, the current chat is kept, and currentChatId then
        // follows whichever chat is shown.
        salesIQChat = LiveChatUtil.getChat("trigger_temp_chid") ?: salesIQChat
        currentChatId = salesIQChat?.chid
        setTitle()
        handleChat()
        refreshChatList()
    }

    /** Sends a picture of the screen as it is now into the chat. */
    fun shareScreenshot() {
        val root = activity?.window?.decorView ?: return
        // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions.
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val time = LDChatConfig.getServerTime()
        val screenshot = File(requireContext().cacheDir, "screenshot_$time.png")
        // PNG is lossless, so the quality value 100 has no effect.
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This passes no stream, so the file itself is shared, and false marks it as not a voice
        // note.
        shareFile(null, screenshot, "image/png", screenshot.length(), screenshot.name, time, false)
    }

    fun shareFile(inputStream: InputStream?, sharedFile: File?, mimeType: String?, fileSize: Long, name: String?, time: Long?, voiceNote: Boolean) {
        // Sharing runs on the IO dispatcher in a ChatFileSharer block.
        lifecycleScope.launch(Dispatchers.IO, block = ChatFileSharer(sharedFile, time, inputStream, name, fileSize, mimeType, this, voiceNote))
    }

    /** Starts the camera on a file that the result (request 1) reads back through SalesIQCache.cameraimageuri. */
    fun takePicture() {
        // The folder is created if missing, and the file is named from the server time;
        // CapturedImageFileFinder later finds it here by the URI's last path segment.
        val picture = File(File(requireContext().cacheDir, "camera").apply { mkdirs() }, "IMG_${LDChatConfig.getServerTime()}.jpg")
        // FileProvider.getUriForFile throws unless this authority is configured with a path
        // covering the cache "camera" folder.
        SalesIQCache.cameraimageuri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".deskfileprovider", picture)
        // The write grant lets the camera app write into the URI it was given.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, SalesIQCache.cameraimageuri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1)
    }

    fun handleNewChatRequest(question: String, questionResId: Int) {
        // When startConversation returns null, the screen keeps its current chat.
        chatViewModel.startConversation(question, isTriggeredChat = false)?.let { onConversationStarted(it) }
    }

    fun handleProactiveReplyMessage(text: String, resId: Int) {
        // Handled like typed text, so it starts a chat when there is none.
        sendMessage(text)
    }

    fun handleTriggerReplyMessage(text: String, resId: Int) {
        // The same as handleNewChatRequest, but the new conversation is marked as triggered.
        chatViewModel.startConversation(text, isTriggeredChat = true)?.let { onConversationStarted(it) }
    }

    /** The chat's id comes with the "refreshchat" event once the server has opened it. */
    private fun onConversationStarted(chat: SalesIQChat) {
        salesIQChat = chat
        currentConversationId = chat.convID
        handleChat()
        refreshChatList()
    }

    fun getNewMessageInstance(chat: SalesIQChat?, text: String?): Message? = chatViewModel.newVisitorMessage(chat, text)

    /**
     * Answers the form the chat asks: the answer is kept for the chat and sent to it once it has its ids (else shown
     * as the visitor's message when showMsg).
     */
    fun sendFormMessage(text: String, showMsg: Boolean, textMessageId: Long?) {
        // The answer is sent only when the chat has both its chid and visitorid; otherwise, if
        // showMsg, it is only added locally. In both cases it is saved under the form's input
        // type.
        if (salesIQChat?.chid != null && salesIQChat?.visitorid != null) sendMessage(text)
        else if (showMsg) getNewMessageInstance(salesIQChat, text)?.let { chatViewModel.addMessageAsync(it) }
        chatViewModel.saveFormAnswer(SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type, text)
    }

    /** Plain text goes to the chat; without a chat it starts one. */
    fun sendMessage(text: String) {
        val chat = salesIQChat
        // A missing chid or visitorid starts a new chat with the text as its question.
        if (chat?.chid == null || chat.visitorid == null) {
            handleNewChatRequest(text, 0)
            return
        }
        // The local copy keeps every read on one chat object, and the check above makes the
        // non-null assertions hold; note that chatId receives the conversation id.
        chatViewModel.sendMessage(
            chatId = chat.convID,
            chid = chat.chid!!,
            name = chat.visitorid!!,
            content = text,
            type = Message.Type.Text,
            time = LDChatConfig.getServerTime().toString(),
            attachment = null,
            extras = null,
            file = null,
            isLargeFile = false
        )
    }

    /** Checks the typed text (as an email or phone number when the form asks one) and sends it. */
    fun validateAndSendMessage(isFormMessage: Boolean) {
        val text = chatViewHolder.msgEditText.text.toString().trim()
        // Input that is blank after trimming is ignored.
        if (text.isEmpty()) return
        val formType = if (isFormMessage) SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type else null
        val error = when {
            // The comparison ignores case; with no form type neither check applies, so plain
            // messages are never validated.
            formType.equals("visitor_email", true) && !Patterns.EMAIL_ADDRESS.matcher(text).matches() ->
                getString(R.string.livechat_messages_invalid_email)
            formType.equals("visitor_phone", true) && !Patterns.PHONE.matcher(text).matches() ->
                getString(R.string.livechat_messages_invalid_phone)
            else -> null
        }
        // The validity flag, text and error are handed to ValidatedMessageSender as
        // AtomicReferences that it can change.
        lifecycleScope.launch(
            block = ValidatedMessageSender(
                AtomicReference(error == null), this, isFormMessage, AtomicReference(text), AtomicReference(error)
            )
        )
    }

    private fun showImage(message: Message) {
        (activity as? SalesIQActivity)?.show(ImageViewerFragment().apply {
            // The viewer gets the chat id and the message id of the tapped image.
            arguments = Bundle().apply {
                putString("chid", message.chatId)
                putString("image_id", message.id)
            }
        }, true)
    }

    companion object {
        /**
         * The wait is ten seconds, in milliseconds as delay() takes it.
         */
        const val TRIGGER_WAITING_TIME = 10_000L
    }
}
