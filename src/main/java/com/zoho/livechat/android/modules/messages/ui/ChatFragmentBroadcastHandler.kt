/*
 * Dispatches one local broadcast to the chat screen by reading the intent's "message" extra and
 * changing the given ChatFragment's state and views. "refreshchat" is the long path: it works out
 * whether the broadcast chat should replace the shown one, reloads it on Dispatchers.IO through
 * the loader objects, syncs the view model and adapter, runs one follow-up action chosen by
 * extras, and may show a translation consent dialog. Most other messages call one or two fragment
 * methods and return. Messages after the deletion check are dropped while the shown chat has
 * status 4. "chattimerstart" sends a new "refreshchat" broadcast, which may reach this handler
 * again.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.GDPRTranslationConsent
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.setSubTitleWithTypeface
import com.zoho.salesiqembed.ktx.toIntOrZero
import com.zoho.salesiqembed.ktx.toLongOrZero
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles a local broadcast received by [ChatFragment], dispatching on its "message" extra.
 */
internal class ChatFragmentBroadcastHandler(
	private val intent: Intent,
	private val fragment: ChatFragment,
) : suspend (CoroutineScope) -> Unit {
	
	/**
	 * A null "message" makes every equals check below false, so it only reaches the status check
	 * and then matches no branch.
	 */
	override suspend fun invoke(scope: CoroutineScope) {
		val message = intent.getStringExtra("message")
		
		if (message.equals("refreshchat", true)) {
			val chid = intent.getStringExtra("chid")
			val conversationId = intent.getStringExtra("conversation_id")
			val oldStatus = fragment.salesIQChat?.status
			// Nothing can be matched when the broadcast has neither a chat id nor a conversation
			// id.
			if (!chid.isNotNull() && !conversationId.isNotNull()) {
				return
			}
			
			// A chat other than the current one is only loaded while a temporary chat is shown outside a form
			var skipInitialLoad = false
			// Example: the shown chat id is "A" and chid is "B", so the load is skipped. With no
			// current id and a "temp_chid" chat while no form context has started, it is kept.
			if (fragment.currentChatId.isNotNull() && fragment.currentChatId == chid) {
				skipInitialLoad = false
			} else {
				if(fragment.currentChatId != null) {
					skipInitialLoad = true
				} else {
					val isTempChat = fragment.salesIQChat?.chid?.equals("temp_chid", ignoreCase = true) == true
					val isTriggerTempChat = fragment.salesIQChat?.chid?.equals("trigger_temp_chid", ignoreCase = true) == true
					
					if (isTempChat || isTriggerTempChat) {
						if(LiveChatUtil.isFormContextStarted()) {
							skipInitialLoad = true
						}
					}else {
						skipInitialLoad = true
					}
				}
			}

			// A "sentmail" broadcast never reloads the chat here.
			if (!skipInitialLoad && !intent.hasExtra("sentmail")) {

				// The loader runs as the withContext block; a null result keeps the chat already
				// shown.
				val loadedChat = withContext(Dispatchers.IO, ChatByChidLoader(chid))
				loadedChat?.let { fragment.salesIQChat = it }

				// This runs even when the loader found no chat.
				LiveChatUtil.setCurrentChatID(chid)

				if(fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.chid.isNotNull()) {
					fragment.currentChatId = fragment.salesIQChat?.chid
				}

			}

			// The conversation id is used only when it matches the fragment's current conversation
			// or the shown chat's convID (ignoring case).
			if (!conversationId.isNullOrEmpty()) {
				var shouldLoadFromConversationId = false
				if (fragment.currentConversationId.isNotNull() && fragment.currentConversationId == conversationId) {
					shouldLoadFromConversationId = true
				} else if (fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.convID.equals(conversationId, ignoreCase = true)) {
					shouldLoadFromConversationId = true
				}
				if (shouldLoadFromConversationId) {
					val loadedChat = withContext(Dispatchers.IO, ChatByConversationIdLoader(conversationId))
					loadedChat?.let { fragment.salesIQChat = it }

					if(fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.chid.isNotNull()) {
						fragment.currentChatId = fragment.salesIQChat?.chid
					}
				}
			}

			// Reloaded again when chid names the shown chat, so the title reflects the latest
			// stored data.
			if (fragment.salesIQChat.isNotNull() && chid.equals(fragment.salesIQChat?.chid, ignoreCase = true)) {
				val loadedChat = withContext(Dispatchers.IO, ChatByChidLoader(chid))
				loadedChat?.let { fragment.salesIQChat = it }
				fragment.setTitle()
			}
			if (fragment.salesIQChat.isNotNull()) {
				// The non-null check above guards the two !! reads.
				fragment.chatViewModel.setAndRefreshCurrentConversationData(
					fragment.salesIQChat!!.convID,
					fragment.salesIQChat!!.chid
				)

				fragment.messagesAdapter?.setSalesIQChat(fragment.salesIQChat)
				// oldStatus was read before any reload, so the adapter is fully redrawn only when
				// a reload changed the status.
				if (oldStatus != fragment.salesIQChat?.status) {
					fragment.messagesAdapter?.notifyDataSetChanged()
				}
			}
			// Stops when the broadcast is for another chat. With "offlinecase" the shown chat is
			// first replaced by LiveChatUtil.getChat(chid) and redrawn.
			if (!fragment.salesIQChat.isNotNull() || !chid.equals(fragment.salesIQChat?.chid, true)) {
				if (intent.hasExtra("offlinecase")) {
					fragment.salesIQChat = LiveChatUtil.getChat(chid)
					fragment.handleChat()
				}
				return
			}
			// Only one of these branches runs, in this order of priority: endchat, sentmail,
			// StartWaitingTimer, then EndWaitingTimer or the connected banner. Every branch except
			// sentmail ends up calling handleChat.
			if (intent.hasExtra("endchat")) {
				// Every timer is stopped and the keyboard hidden before handleChat redraws the
				// ended chat.
				fragment.chatViewHolder.timerLayout.visibility = View.GONE
				fragment.waitingTimer?.cancel()
				fragment.endChatTimer?.cancel()
				fragment.queueTimer?.cancel()
				LiveChatUtil.hideKeyboard(fragment.chatViewHolder.msgEditText)
				fragment.handleChat()
				fragment.messagesAdapter?.notifyDataSetChanged()
				if (fragment.messagesAdapter.isNotNull()) {
					fragment.chatLinearLayoutManager?.scrollToPosition(0)
				}
			} else if (intent.hasExtra("sentmail")) {
				// A missing or false "sentmail" value shows the failure toast.
				if (intent.getBooleanExtra("sentmail", false)) {
					Toast.makeText(
						fragment.context,
						com.zoho.livechat.android.R.string.livechat_messages_email_success,
						Toast.LENGTH_SHORT
					).show()
				} else {
					Toast.makeText(
						fragment.context,
						com.zoho.livechat.android.R.string.livechat_messages_email_failure,
						Toast.LENGTH_SHORT
					).show()
				}
				fragment.refreshChatList()
			} else if (intent.hasExtra("StartWaitingTimer")) {
				fragment.salesIQChat?.let { waitingChat ->
					if (waitingChat.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
						fragment.handleWaitingTimer(
							waitingChat.waitingTimerStartTime,
							LiveChatUtil.getEmbedWaitingTime()
						)
					} else if (!waitingChat.canShowQueue()) {
						fragment.chatViewHolder.queueParent.visibility = View.GONE
						fragment.queueTimer?.cancel()
					}
				}
				fragment.handleChat()
			} else if (intent.hasExtra("EndWaitingTimer") || intent.hasExtra(
					"show_connected_to_banner"
				)
			) {
				if (intent.hasExtra("EndWaitingTimer")) {
					fragment.waitingTimer?.cancel()
				}
				fragment.handleChat()
				// The banner needs an "attender_name" extra; without one, only handleChat runs.
				if (intent.hasExtra("show_connected_to_banner") && intent.getStringExtra(
						"attender_name"
					).isNotNull()
				) {
					fragment.handleConnectedToBannerVisibility(
						true, intent.getStringExtra(
							"attender_name"
						)
					)
				}
			} else {
				fragment.handleChat()
			}
			// The consent dialog is separate from the branches above and can follow any of them.
			if (intent.getBooleanExtra(
					"istranslated",
					false
				)
			) {
				val langSelected =
					intent.getStringExtra("lang")
				val builder = fragment.activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
				val inflater = fragment.activity?.layoutInflater
				val dialogView = inflater?.inflate(com.zoho.livechat.android.R.layout.siq_dialog_textview, null)
				builder?.setView(dialogView)
				builder?.setTitle(fragment.getString(com.zoho.livechat.android.R.string.livechat_gdpr_googletranslate_concent_title))

				val mtextView = dialogView?.findViewById<TextView>(
					com.zoho.livechat.android.R.id.siq_dialog_textview
				)
				mtextView?.typeface = DeviceConfig.getRegularFont()
				mtextView?.movementMethod = LinkMovementMethod.getInstance()

				val dialogMsg = fragment.getString(
					com.zoho.livechat.android.R.string.livechat_gdpr_googletranslate_concent
				)

				val learnMoreString = fragment.getString(
					com.zoho.livechat.android.R.string.livechat_gdpr_learnmore
				)

				val googleTranslateConsentViewPolicyUrl =
					LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
				// With a policy URL, the text becomes message, space, learn-more. Example: a
				// 20-character message puts both spans from 21 to the end, which skips the space
				// at index 20.
				if (TextUtils.isEmpty(googleTranslateConsentViewPolicyUrl)) {
					mtextView?.text = dialogMsg
				} else {
					val accptmsgSpannableString =
						SpannableString("$dialogMsg $learnMoreString")
					accptmsgSpannableString.setSpan(
						TranslationPolicyLinkSpan(
							googleTranslateConsentViewPolicyUrl,
							fragment
						),
						dialogMsg.length + 1, accptmsgSpannableString.length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					)
					accptmsgSpannableString.setSpan(
						ForegroundColorSpan(ResourceUtil.fetchAccentColor(fragment.activity)),
						dialogMsg.length + 1, accptmsgSpannableString.length,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE
					)

					mtextView?.text = accptmsgSpannableString
				}


				builder?.setPositiveButton(
					com.zoho.livechat.android.R.string.livechat_gdpr_chatconsent_accept
				) { _: DialogInterface?, _: Int ->
					if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
						GDPRTranslationConsent(fragment.salesIQChat?.visitorid, langSelected, true).request()
					}
				}
				// Config 2 makes the choice required: back cannot cancel the dialog, and a decline
				// button sends a refusal.
				if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
					builder?.setCancelable(false)
					builder?.setNegativeButton(
						com.zoho.livechat.android.R.string.livechat_gdpr_chatconsent_decline
					) { _: DialogInterface?, _: Int ->
						GDPRTranslationConsent(fragment.salesIQChat?.visitorid, langSelected, false).request()
					}
				}
				val dialog = builder?.create()

				// The positive button is recoloured in the show listener because
				// AlertDialog.getButton returns null until the dialog is shown.
				dialog?.setOnShowListener {
					val cta = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					cta.setTextColor(ResourceUtil.fetchAccentColor(fragment.activity))
				}
				// Taps outside the dialog do not close it, whatever the config.
				dialog?.setCanceledOnTouchOutside(false)
				dialog?.show()
			}
			return
		}
		if (message.isNotNull() && message.equals("refreshchatlist", true)) {

			fragment.refreshChatList()
			fragment.handleBottomView()
			return
		}
		if (message.equals("appstatus", true)) {
			fragment.handleAppStatus()
			return
		}
		// Unlike the other message checks, this comparison is case-sensitive.
		if (message == "triggered_chat") {
			val botId= intent.getStringExtra("bot_id")
			val botName= intent.getStringExtra("bot_name")
			val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
			LiveChatUtil.log("AnnonId 1 ChatFragment received $botId ${ConversationsUtil.currentTriggerWaitingChat} ${intent.getBooleanExtra("has_to_wait", false)}")
			// The cases are tried in order. has_to_wait records the bot as the pending trigger and
			// waits; must_force_load_triggered_chat loads at once. Otherwise the chat loads only
			// for the pending bot id or an intelligent trigger, which clears the pending entry,
			// cancels the wait job and re-enables input.
			if (intent.getBooleanExtra("has_to_wait", false)) {
				ConversationsUtil.currentTriggerWaitingChat = WaitingChatDetails(botId, botName, isIntelligentTrigger)
				fragment.waitForTriggerIfNeeded()
			} else if(intent.getBooleanExtra("must_force_load_triggered_chat", false)){
				fragment.loadTriggeredChat()
			}else if (ConversationsUtil.currentTriggerWaitingChat?.botId == botId || isIntelligentTrigger) {
				ConversationsUtil.currentTriggerWaitingChat = null
				fragment.loadTriggeredChat()
				fragment.botTriggerWaitingJob?.cancel()
				fragment.chatViewHolder.msgEditText?.isEnabled = true
				fragment.chatViewHolder.inputParentLayout.alpha = 1f
			}
			return
		}
		if (message.equals("validate_conversation_for_deletion", true)) {
			// Runs in the fragment's lifecycleScope rather than the scope passed to invoke.
			fragment.lifecycleScope.launch(block = DeletedConversationCheck(fragment))
			return
		}
		// Every message handled below is ignored while the shown chat has status 4.
		if (fragment.salesIQChat?.status == 4) return


		if (message.equals("closeui", true)) {
			// A failure to finish the activity is logged and not rethrown.
			runCatching {
				fragment.activity?.finish()
			}.onFailure {
				LiveChatUtil.log(it)
			}
		} else if (message.equals("checkandshareScreenshot", true)) {
			fragment.shareScreenshot()
		} else if (message.equals("setTitle", true)) {
			fragment.setTitle()
		} else if (message.equals("chattimerstart", true)) {
			// Missing or unparsable extras become 0.
			val endTimerStartTime = intent.getStringExtra("endtimerstart").toLongOrZero()
			val endTimerTime = intent.getStringExtra("endtimertime").toIntOrZero()
			val intentChid = intent.getStringExtra("chid")
			fragment.handleEndChatStartTimer(endTimerStartTime, endTimerTime)
			// Asks for a refresh of the same chid so the chat data catches up with the timer that
			// just started.
			val refreshIntent =
				Intent("receivelivechat")
			refreshIntent.putExtra("message", "refreshchat")
			refreshIntent.putExtra("chid", intentChid)
			ZohoLiveChat.getApplicationManager()?.application?.let {
				LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
			}
		} else if (message.equals("endchattimer", ignoreCase = true)) {
			fragment.chatViewHolder.timerLayout.visibility = View.GONE
			fragment.endChatTimer?.cancel()
			// The stored end timer is cleared before the shown chat is reloaded.
			fragment.salesIQChat?.let {
				CursorUtility.endChatTimerAsync(it.chid)
			}
			// The reloaded value is assigned as returned, even null, unlike the refresh path,
			// which keeps the old chat when a load returns null.
			fragment.salesIQChat = withContext(Dispatchers.IO, ShownChatReloader(fragment))
			fragment.refreshChatList()
		} else if (message.equals("ontyping", ignoreCase = true)) {
			val chid = intent.getStringExtra("chid")
			val ontyping = intent.getBooleanExtra(
				"typing",
				false
			)
			// Typing is matched against rchatid, not chid, and is not shown for status 3 or 4; any
			// other case clears the subtitle.
			if (fragment.salesIQChat.isNotNull() && chid != null && chid.equals(
					fragment.salesIQChat?.rchatid,
					true
				) && ontyping && fragment.salesIQChat?.status != 4 && fragment.salesIQChat?.status != 3
			) {
				fragment.toolbar?.setSubTitleWithTypeface(com.zoho.livechat.android.R.string.livechat_messages_operator_typing)
			} else {
				// Without a toolbar there is nothing to clear, so the handler returns.
				if(fragment.toolbar == null) {
					return
				}
				fragment.toolbar?.subtitle = null
			}
		} else if (message.equals("onInvalidOperation", true)) {
			val applicationManager = ZohoSalesIQ.getApplicationManager()
			Toast.makeText(
				applicationManager?.application,
				com.zoho.livechat.android.R.string.livechat_messages_alert_chatreqfailure,
				Toast.LENGTH_SHORT
			).show()
			fragment.refreshChatList()
		} else if (message.equals("wmsconnect", true)) {
			// On reconnect, send is disabled, action buttons are reset and the subtitle cleared
			// before the network check.
			fragment.setSendInputButtonState(false)
			fragment.setActionButtonState()
			fragment.actionBar?.subtitle = null
			fragment.refreshChatList()
			if (DeviceConfig.isConnectedToInternet()) {
				fragment.chatViewHolder.getnoInternetLayout().visibility = View.GONE
				// && binds tighter than ||, so status 7 alone triggers a sync. status == 7 through
				// ?. also means the chat is non-null, so the !! reads hold.
				if (fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.visitorid.isNotNull() || fragment.salesIQChat?.status == 7) {
					fragment.chatViewModel.syncMessagesTranscript(
						fragment.salesIQChat!!.convID,
						fragment.salesIQChat!!.visitorid,
						fragment.salesIQChat!!.chid,
						fragment.salesIQChat!!.rchatid,
						type = ChatViewModel.MessageSyncType.Reconnection,
						isSolved = (fragment.salesIQChat?.status == 7),
						isAsync = true
					)
				}
		// The hand-off banner is updated from the latest message list only while online.
		val messages = fragment.chatViewModel.messagesStateFlow.value
		if (messages != null) fragment.handleHandOffToOperatorBanner(messages)
			}else{
				fragment.chatViewHolder.getnoInternetLayout().visibility = View.VISIBLE
			}
		} else if (message.equals("networkstatus", true)) {
			// Unlike wmsconnect, this refreshes the bottom view instead of the chat list and
			// button states.
			fragment.handleBottomView()
			if (DeviceConfig.isConnectedToInternet()) {
				fragment.chatViewHolder.getnoInternetLayout().visibility = View.GONE
				// Same sync rule as on reconnect, with the ids passed through safe calls except
				// chid.
				if (fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.visitorid.isNotNull() || fragment.salesIQChat?.status == 7) {
					fragment.chatViewModel.syncMessagesTranscript(
						fragment.salesIQChat?.convID,
						fragment.salesIQChat?.visitorid,
						fragment.salesIQChat!!.chid,
						fragment.salesIQChat?.rchatid,
						type = ChatViewModel.MessageSyncType.Reconnection,
						isSolved = (fragment.salesIQChat?.status == 7),
						isAsync = true
					)
				}
				val messages = fragment.chatViewModel.messagesStateFlow.value
				if (messages != null) fragment.handleHandOffToOperatorBanner(messages)
			}else{
				// Offline, only the no-internet layout is shown; no sync is attempted.
				fragment.chatViewHolder.getnoInternetLayout().visibility = View.VISIBLE
			}
		}
	}
}
