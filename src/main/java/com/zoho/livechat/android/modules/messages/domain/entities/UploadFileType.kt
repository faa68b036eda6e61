/*
 * Tells whether an upload is a voice note or an attachment.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

enum class UploadFileType { VoiceNote, Attachment }
