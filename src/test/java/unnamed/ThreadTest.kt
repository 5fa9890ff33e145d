/*
 * Checks the round trip between the chat Thread model and its offline record. toEntity flattens
 * users to ids and replies to message ids. The ChatHelpers.ChatHelpers overload rebuilds a Thread
 * through suspend lookups for users, messages, channel and draft; it also reorders the
 * participants and leaves out reply ids whose message is not found.
 */
package unnamed

import io.getstream.chat.android.client.internal.offline.repository.domain.channel.userread.internal.ChannelUserReadEntity
import io.getstream.chat.android.client.internal.offline.repository.domain.threads.internal.ThreadParticipantEntity
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.models.ChannelUserRead
import io.getstream.chat.android.models.DraftMessage
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.models.Thread
import io.getstream.chat.android.models.ThreadParticipant
import io.getstream.chat.android.models.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class ThreadTest {
    private val a = User("a")
    private val b = User("b")
    private val read = ChannelUserRead(b, Date(7), 3, "r1")
    private val replies = listOf(Message("r2"), Message("r1"))
    private val thread = Thread(
        2, "ch", null, "p", Message("p"), "a", a, 2,
        listOf(ThreadParticipant(b, Date(9)), ThreadParticipant(a, Date(4))),
        Date(1), Date(2), Date(3), null, "t", replies, listOf(read), null, mapOf("k" to 1)
    )

    @Test
    fun storesThread() {
        val r = ChatHelpers.toEntity(thread)
        assertEquals(listOf(ThreadParticipantEntity(Date(9), "b"), ThreadParticipantEntity(Date(4), "a")), r.threadParticipants)
        assertEquals(listOf(ChannelUserReadEntity("b", Date(7), 3, "r1")), r.read)
        assertEquals(listOf("r2", "r1"), r.latestReplyIds)
        assertEquals(listOf("p", "ch", "a", 2, 2, "t"), listOf(r.parentMessageId, r.cid, r.createdByUserId, r.activeParticipantCount, r.participantCount, r.title))
    }

    @Test
    fun restoresThreadAndOrdersParticipants() = runBlocking {
        val users = mapOf("a" to a, "b" to b, "c" to User("c"), "d" to User("d"))
        val stored = listOf(
            ThreadParticipantEntity(Date(5), "c"), ThreadParticipantEntity(null, "d"),
            ThreadParticipantEntity(Date(5), "b"), ThreadParticipantEntity(Date(1), "a")
        )
        // The stored participants are out of order and include a null date, and the reply ids
        // include one, gone, that has no message.
        val record = ChatHelpers.toEntity(thread).copy(threadParticipants = stored, latestReplyIds = listOf("r2", "gone", "r1"))
        val messages = (replies + Message("p")).associateBy { it.id }
        val restore: suspend (Map<String, Message>) -> Thread = { m ->
            ChatHelpers.ChatHelpers(record, { users.getValue(it) }, { m[it] }, { Channel(it) }, { DraftMessage("d-$it") })
        }
        val t = restore(messages)
        // Apart from participant order, the result equals the original plus the looked-up channel
        // and draft d-p, so the reply id gone was dropped.
        assertEquals(thread.copy(channel = Channel("ch"), draft = DraftMessage("d-p")), t.copy(threadParticipants = thread.threadParticipants))
        // Worked order from stored c(5), d(null), b(5), a(1): d with no date comes first, then a
        // at 1, then b and c at 5. b precedes c although c was stored first, so ties are not kept
        // in stored order.
        assertEquals(listOf("d", "a", "b", "c"), t.threadParticipants.map { it.user.id })
        assertEquals(ThreadParticipant(a, Date(1)), t.threadParticipants[1])
        val bare = restore(emptyMap())
        // With no messages found, the parent falls back to an empty Message and the reply list is
        // empty.
        assertEquals(Message(), bare.parentMessage)
        assertEquals(emptyList<Message>(), bare.latestReplies)
    }
}
