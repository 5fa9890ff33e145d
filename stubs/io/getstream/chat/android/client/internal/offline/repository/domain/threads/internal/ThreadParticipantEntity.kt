// Stands in for the chat SDK's offline ThreadParticipantEntity.
package io.getstream.chat.android.client.internal.offline.repository.domain.threads.internal

import java.util.Date

// Built as (lastThreadMessageAt, userId); read back as a = user id, b = time.
data class ThreadParticipantEntity(val b: Date?, val a: String)
