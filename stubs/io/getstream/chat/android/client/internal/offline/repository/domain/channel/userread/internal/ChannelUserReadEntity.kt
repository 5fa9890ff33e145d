// Stands in for the chat SDK's offline ChannelUserReadEntity.
package io.getstream.chat.android.client.internal.offline.repository.domain.channel.userread.internal

import java.util.Date

data class ChannelUserReadEntity(val userId: String, val lastRead: Date?, val unreadMessages: Int, val lastReadMessageId: String?)
