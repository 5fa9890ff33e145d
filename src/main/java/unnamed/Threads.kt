/*
 * Maps thread read state between the chat models and the offline entities, and orders thread
 * participants. A read is stored with only its user's id, so turning an entity back into a model
 * needs a suspend lookup of the full User.
 */
package unnamed

import io.getstream.chat.android.client.internal.offline.repository.domain.channel.userread.internal.ChannelUserReadEntity
import io.getstream.chat.android.client.internal.offline.repository.domain.threads.internal.ThreadParticipantEntity
import io.getstream.chat.android.models.ChannelUserRead
import io.getstream.chat.android.models.ThreadParticipant
import io.getstream.chat.android.models.User
import java.util.Date

/** A chat thread as stored offline: users, reads and replies kept by id. */
data class ThreadRecord(
    val parentMessageId: String,
    val cid: String,
    val createdByUserId: String,
    val activeParticipantCount: Int,
    val participantCount: Int,
    val threadParticipants: List<ThreadParticipantEntity>,
    val lastMessageAt: Date?,
    val createdAt: Date?,
    val updatedAt: Date?,
    val deletedAt: Date?,
    val title: String,
    val read: List<ChannelUserReadEntity>,
    val latestReplyIds: List<String>,
    val extraData: Map<String, Any>
)

object ReadMappers {
    /**
     * Only the user's id survives; the other User fields are dropped and must be looked up again
     * in toModel.
     */
    @JvmStatic
    fun toEntity(read: ChannelUserRead): ChannelUserReadEntity =
        ChannelUserReadEntity(read.user.id, read.lastRead, read.unreadMessages, read.lastReadMessageId)

    /**
     * getUser runs once per entity, and whatever it returns becomes the model's user.
     */
    @JvmStatic
    suspend fun toModel(entity: ChannelUserReadEntity, getUser: suspend (String) -> User): ChannelUserRead =
        ChannelUserRead(getUser(entity.userId), entity.lastRead, entity.unreadMessages, entity.lastReadMessageId)
}

object SharedDefaults {
    // Oldest last message first (none before any), then by user id.
    @JvmField
    val participantOrder: Comparator<ThreadParticipant> =
        compareBy<ThreadParticipant>({ it.lastThreadMessageAt }, { it.user.id })
}
