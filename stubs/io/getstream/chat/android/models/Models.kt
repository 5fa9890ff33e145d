// Stands in for the chat SDK's models (io.getstream.chat.android.models).
package io.getstream.chat.android.models

import java.util.Date

/**
 * The SDK's User gives every constructor parameter a default, id included; this stub keeps only
 * id, and it must be passed.
 */
data class User(val id: String)

data class Message(val id: String = "")

data class Channel(val cid: String)

data class DraftMessage(val id: String)

data class Attachment(val name: String? = null)

data class ThreadParticipant(val user: User, val lastThreadMessageAt: Date?)

data class ChannelUserRead(val user: User, val lastRead: Date?, val unreadMessages: Int, val lastReadMessageId: String?)

data class Thread(
    val activeParticipantCount: Int,
    val cid: String,
    val channel: Channel?,
    val parentMessageId: String,
    val parentMessage: Message,
    val createdByUserId: String,
    val createdBy: User?,
    val participantCount: Int,
    val threadParticipants: List<ThreadParticipant>,
    val lastMessageAt: Date?,
    val createdAt: Date?,
    val updatedAt: Date?,
    val deletedAt: Date?,
    val title: String,
    val latestReplies: List<Message>,
    val read: List<ChannelUserRead>,
    val draft: DraftMessage?,
    val extraData: Map<String, Any>
)
