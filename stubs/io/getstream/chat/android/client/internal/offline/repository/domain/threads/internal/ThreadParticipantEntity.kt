// Stands in for the chat SDK's offline ThreadParticipantEntity.
package io.getstream.chat.android.client.internal.offline.repository.domain.threads.internal

import java.util.Date

data class ThreadParticipantEntity(val lastThreadMessageAt: Date?, val userId: String)
