/*
 * Collects static helpers that share no state except one cached icon. They cover Java type
 * reflection and serializer lookup, mapping a chat thread to and from a stored record, reading
 * Vorbis comment headers, escaping dotted names, and several composable UI functions. Each
 * composable follows the same order: start a restart group, fold the composer's change checks into
 * a dirty bit set, run its body or skip to the group end, then register a restart block built from
 * its arguments. Some helpers call others: replacePrefixes uses differsOnlyInNullability, the
 * thread restore uses restoreThread, readVorbisCommentHeader uses lineTo, processList uses
 * getTable, and progressSlider draws progressThumb.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.util.Base64
import android.view.View

import com.raja567.app.R

import io.getstream.chat.android.client.internal.offline.repository.domain.channel.userread.internal.ChannelUserReadEntity
import io.getstream.chat.android.client.internal.offline.repository.domain.threads.internal.ThreadParticipantEntity
import io.getstream.chat.android.models.Attachment
import io.getstream.chat.android.models.Channel
import io.getstream.chat.android.models.ChannelUserRead
import io.getstream.chat.android.models.DraftMessage
import io.getstream.chat.android.models.Message
import io.getstream.chat.android.models.Thread
import io.getstream.chat.android.models.ThreadParticipant
import io.getstream.chat.android.models.User

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Properties
import java.util.UUID

import kotlin.reflect.KType

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializerOrNull

/**
 * Base for adapter binders. Subclasses must supply bindItem and onItemsChanged. The default
 * submitItems only forwards, and it stays open so a subclass can filter or transform the items
 * before they reach the adapter.
 */
abstract class ChatHelpers {

    /**
     * Hands the collection to the adapter as it is. Nothing here checks for an empty or
     * null-holding collection, so whatever submit accepts is what the caller gets.
     */
    open fun submitItems(itemAdapter: ItemAdapter, items: Collection<*>) {
        itemAdapter.submit(items)
    }

    abstract fun bindItem(binding: ItemAdapter)

    abstract fun onItemsChanged(itemAdapter: ItemAdapter, items: ItemAdapter)

    companion object {
        // Cache for the icon built by tryBind. It is null until the first build and is then reused
        // for every later call. Because it is a public mutable field with no locking, two threads
        // calling tryBind at once may each build an icon, and the last write wins.
        @JvmField
        var systemUpdateIcon: VectorIcon? = null

        /**
         * Folds two type renderings that share a suffix after their prefixes into one rendering,
         * marking it with "!" when the two suffixes differ only in nullability.
         */
        @JvmStatic
        fun replacePrefixes(
            lower: String,
            lowerPrefix: String,
            upper: String,
            upperPrefix: String,
            foldedPrefix: String
        ): String? {
            // Both renderings must start with their own prefix, or the method returns null at
            // once. Example: replacePrefixes("MutableList<Int>", "Mutable", "List<Int>?", "",
            // "(Mutable)") gives a lower rest of "List<Int>" and an upper rest of "List<Int>?".
            if (lower.startsWith(lowerPrefix) && upper.startsWith(upperPrefix)) {
                val lowerRest = lower.substring(lowerPrefix.length)
                val upperRest = upper.substring(upperPrefix.length)
                // The folded rendering always keeps the lower rest after the folded prefix. The
                // upper rest only decides whether the two renderings may be merged and whether "!"
                // is added.
                val result = foldedPrefix + lowerRest
                // Identical rests merge with no marker. With an upper of "List<Int>", the example
                // above returns "(Mutable)List<Int>".
                if (lowerRest == upperRest) {
                    return result
                }
                // Rests that differ only in where "?" appears get the "!" marker. In the example,
                // "List<Int>" against "List<Int>?" returns "(Mutable)List<Int>!".
                if (differsOnlyInNullability(lowerRest, upperRest)) {
                    return result + "!"
                }
            }
            // Reached when a prefix is missing or when the rests differ in more than nullability.
            return null
        }

        // Finds a serializer for a Kotlin type. It first tries the cache that matches the type's
        // shape and nullability, then looks the type up directly. Without type arguments, a class
        // with no generated serializer falls back to a polymorphic serializer only if it is an
        // interface; otherwise the result is null. With type arguments, each argument's serializer
        // is found first, and if any is missing the whole result is null. A freshly found
        // serializer is wrapped as nullable when the type is marked nullable.
        @JvmStatic
        @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
        fun serializerForType(module: SerializersModule, type: KType, failOnMissing: Boolean): KSerializer<*>? {
            val rootClass = CommonHelpers.classOf(type)
            val isNullable = type.isMarkedNullable
            val arguments = type.arguments
            // sizeOrDefault only sets the list's starting capacity; the number of elements added
            // still comes from the loop.
            val typeArguments = ArrayList<KType>(CollectionUtil.sizeOrDefault(arguments, 10))
            for (projection in arguments) {
                val argumentType = projection.type
                // A projection with a type (invariant, in or out) keeps just that type; the
                // variance is dropped.
                if (argumentType != null) {
                    typeArguments.add(argumentType)
                    continue
                }
                // A star projection has no type. It is reported through failWithValue, and if that
                // returns, the method gives up with null.
                ArgErrors.failWithValue(argumentType, "Star projections in type arguments are not allowed, but had ")
                return null
            }
            val cached: KSerializer<*>?
            if (typeArguments.isEmpty()) {
                if (rootClass.java.isInterface) {
                    module.getContextual(rootClass)
                }
                // Nullable and non-null forms use separate caches, so a cache hit is already in
                // the right form and is returned without wrapping again.
                cached = if (!isNullable) {
                    SerializerCaches.plain.get(rootClass)
                } else {
                    SerializerCaches.plainNullable.get(rootClass)
                }
            } else {
                val result: Any? = if (!isNullable) {
                    // Parametrized caches are keyed by the root class together with the argument
                    // types, so List<Int> and List<String> get different entries.
                    SerializerCaches.parametrized.get(rootClass, typeArguments)
                } else {
                    SerializerCaches.parametrizedNullable.get(rootClass, typeArguments)
                }
                // A ResultFailure stored in the parametrized cache counts as a miss, so the code
                // falls through to a direct lookup instead of returning the failure.
                cached = (if (result is ResultFailure) null else result) as KSerializer<*>?
            }
            if (cached != null) {
                return cached
            }
            var found: KSerializer<*>?
            if (typeArguments.isEmpty()) {
                // serializerOrNull returns the class's own serializer, or null when the class has
                // none.
                found = rootClass.serializerOrNull()
                if (found == null) {
                    module.getContextual(rootClass)
                    // Only an interface gets a PolymorphicSerializer here; any other class without
                    // a serializer leaves found as null.
                    found = if (rootClass.java.isInterface) {
                        PolymorphicSerializer(rootClass)
                    } else {
                        null
                    }
                }
            } else {
                // If any argument's serializer cannot be built, the elvis returns null for the
                // whole type. failOnMissing is passed through to decide how missing arguments are
                // handled.
                val argumentSerializers = SharedHelpers.serializersForParameters(module, typeArguments, failOnMissing)
                    ?: return null
                found = SharedHelpers.parametrizedSerializerOrNull(
                    rootClass, argumentSerializers, ArgumentClassifier(0, typeArguments)
                )
                if (found == null) {
                    // Same interface fallback as the case without arguments, used when no
                    // parametrized serializer could be built.
                    found = if (rootClass.java.isInterface) {
                        PolymorphicSerializer(rootClass)
                    } else {
                        null
                    }
                }
            }
            if (found != null) {
                // Only a serializer found by lookup is wrapped here; cached serializers returned
                // above skip this step.
                if (isNullable) {
                    return CommonHelpers.nullableOf(found)
                }
                return found
            }
            return null
        }

        // Builds an "extends" wildcard with no lower bounds. A non-wildcard type becomes its
        // single upper bound, so Number gives ? extends Number. A wildcard argument passes on only
        // its upper bounds, so ? super Integer, whose upper bound is Object, becomes ? extends
        // Object and loses the lower bound.
        @JvmStatic
        fun subtypeOf(type: Type): WildcardTypeValue {
            val upperBounds = if (type is WildcardType) type.upperBounds else arrayOf(type)
            return WildcardTypeValue(upperBounds, TypeUtils.emptyTypes)
        }

        /** Multiplies two pairs of floats packed into the high and low halves of a long. */
        @JvmStatic
        fun multiplyPackedFloats(source: Long, target: Long): Long {
            // The high 32 bits hold the first float. Shifting right moves them down, and toInt
            // keeps only the low 32 bits, so sign extension from the shift has no effect. Example:
            // a source packing (2.0, 3.0) and a target packing (4.0, 0.5) give (8.0, 1.5).
            val sourceX = Float.fromBits((source shr 32).toInt())
            val x = Float.fromBits((target shr 32).toInt()) * sourceX
            // Masking keeps the low 32 bits, which hold the second float.
            val sourceY = Float.fromBits((source and 0xffffffffL).toInt())
            val y = Float.fromBits((target and 0xffffffffL).toInt()) * sourceY
            val high = x.toRawBits().toLong()
            // y is masked after toLong because a negative float's bits would otherwise sign-extend
            // and overwrite the high half that holds x.
            return (y.toRawBits().toLong() and 0xffffffffL) or (high shl 32)
        }

        // Flattens a thread model into its stored record. Participants keep only the user id and
        // the last thread message time, reads go through ReadMappers, and latest replies keep only
        // their message ids in the original order. The restore function ChatHelpers reverses this
        // by looking each id back up, so the record alone does not hold full users or messages.
        @JvmStatic
        fun toEntity(thread: Thread): ThreadRecord {
            val threadParticipants = thread.threadParticipants
            val participants = ArrayList<ThreadParticipantEntity>(CollectionUtil.sizeOrDefault(threadParticipants, 10))
            for (participant in threadParticipants) {
                // Only the participant's user id is stored; restoreThread later turns it back into
                // a User through getUser.
                participants.add(ThreadParticipantEntity(participant.lastThreadMessageAt, participant.user.id))
            }
            val read = thread.read
            val reads = ArrayList<ChannelUserReadEntity>(CollectionUtil.sizeOrDefault(read, 10))
            for (userRead in read) {
                reads.add(ReadMappers.toEntity(userRead))
            }
            val latestReplies = thread.latestReplies
            val replyIds = ArrayList<String>(CollectionUtil.sizeOrDefault(latestReplies, 10))
            for (message in latestReplies) {
                // Replies are stored by id only; on restore, ids whose message lookup returns null
                // are dropped.
                replyIds.add(message.id)
            }
            return ThreadRecord(
                thread.parentMessageId, thread.cid, thread.createdByUserId, thread.activeParticipantCount,
                thread.participantCount, participants, thread.lastMessageAt, thread.createdAt, thread.updatedAt,
                thread.deletedAt, thread.title, reads, replyIds, thread.extraData
            )
        }

        // Reads a float from the high 32 bits of progressRaw, divides it by completed, clamps the
        // result to the range 0 to 1, and flips it when reverse is set. Example: a high float of
        // 30 with completed 120 gives 0.25, or 0.75 when reversed. A high float of 180 with
        // completed 120 gives 1.5, which clamps to 1.
        @JvmStatic
        fun computeProgressFraction(completed: Float, progressRaw: Long, reverse: Boolean): Float {
            val progress = MathUtil.clamp(Float.fromBits((progressRaw shr 32).toInt()) / completed, 0.0f, 1.0f)
            return if (reverse) 1.0f - progress else progress
        }

        // Rebuilds a Thread from its stored record. The suspend lookups run one after another: the
        // parent message, the channel, the creator, each participant's user, each read's user,
        // each reply and the draft. The parent message falls back to an empty Message and the
        // channel may be null. The creator must resolve, because getUser returns a non-null User.
        // Because of the fallbacks and dropped replies, the rebuilt thread can differ from the one
        // that was saved.
        @JvmStatic
        suspend fun ChatHelpers(
            threadEntity: ThreadRecord,
            getUser: suspend (String) -> User,
            getMessage: suspend (String) -> Message?,
            getChannel: suspend (String) -> Channel?,
            getDraftMessage: suspend (String) -> DraftMessage?
        ): Thread {
            val parentMessageId = threadEntity.parentMessageId
            // An empty Message stands in when the parent is not found, so the Thread is always
            // given a parent message object.
            val parentMessage = getMessage(parentMessageId) ?: Message()
            val cid = threadEntity.cid
            val channel = getChannel(cid)
            val createdByUserId = threadEntity.createdByUserId
            val createdBy = getUser(createdByUserId)
            val threadParticipants = threadEntity.threadParticipants
            val participants = ArrayList<ThreadParticipant>(CollectionUtil.sizeOrDefault(threadParticipants, 10))
            for (participant in threadParticipants) {
                // Each participant costs one getUser call, so a thread with n participants makes n
                // lookups here.
                participants.add(restoreThread(participant, getUser))
            }
            // Participants are sorted on restore with SharedDefaults.participantOrder, so the
            // order in which they were stored does not matter.
            val sortedParticipants = participants.sortedWith(SharedDefaults.participantOrder)
            val readEntities = threadEntity.read
            val reads = ArrayList<ChannelUserRead>(CollectionUtil.sizeOrDefault(readEntities, 10))
            for (entity in readEntities) {
                // Each stored read is turned back into a ChannelUserRead by ReadMappers, which
                // also receives getUser to resolve the reader.
                reads.add(ReadMappers.toModel(entity, getUser))
            }
            val latestReplies = ArrayList<Message>()
            for (replyId in threadEntity.latestReplyIds) {
                val reply = getMessage(replyId)
                // A reply whose id no longer resolves is skipped, so latestReplies can be shorter
                // than latestReplyIds. Surviving replies keep the stored order.
                if (reply != null) {
                    latestReplies.add(reply)
                }
            }
            // Drafts are looked up by the parent message id, the same key used for the parent
            // message.
            val draftMessage = getDraftMessage(threadEntity.parentMessageId)
            return Thread(
                threadEntity.activeParticipantCount, cid, channel, parentMessageId, parentMessage, createdByUserId,
                createdBy, threadEntity.participantCount, sortedParticipants, threadEntity.lastMessageAt,
                threadEntity.createdAt, threadEntity.updatedAt, threadEntity.deletedAt, threadEntity.title,
                latestReplies, reads, draftMessage, threadEntity.extraData
            )
        }

        // Resolves one stored participant: the user comes from getUser by the stored id, and the
        // last thread message time is copied unchanged.
        @JvmStatic
        suspend fun restoreThread(
            participant: ThreadParticipantEntity,
            getUser: suspend (String) -> User
        ): ThreadParticipant {
            return ThreadParticipant(getUser(participant.userId), participant.lastThreadMessageAt)
        }

        // Accepts three shapes, and only "?" in the upper string is treated as a difference.
        // Removing every "?" from upper matches lower: "List<Int>" against "List<Int?>". Upper is
        // lower plus a trailing "?": "Foo" against "Foo?". Upper is lower in parentheses plus "?":
        // "(A) -> B" against "((A) -> B)?". A "?" that appears only in lower, as in "Foo?" against
        // "Foo", gives false.
        @JvmStatic
        fun differsOnlyInNullability(lower: String, upper: String): Boolean {
            return lower == upper.replace("?", "") || upper.endsWith("?") && lower + "?" == upper ||
                "($lower)?" == upper
        }

        /** Checks that the data starts with a Vorbis header of the given type. */
        @JvmStatic
        @Throws(ParseError::class)
        fun lineTo(headerType: Int, data: ByteReader, quiet: Boolean): Boolean {
            // Seven bytes are needed: one for the type byte and six for the signature. When fewer
            // remain, nothing is read; a quiet call returns false and any other call throws.
            if (data.bytesLeft() < 7) {
                if (!quiet) {
                    throw ParseError.malformed(null, "too short header: " + data.bytesLeft())
                }
            } else if (data.readUnsignedByte() != headerType) {
                if (!quiet) {
                    throw ParseError.malformed(null, "expected header type " + Integer.toHexString(headerType))
                }
            } else {
                // The six signature characters are compared one byte at a time. Each read advances
                // the reader, so after a failed match the position is left just past the first
                // mismatching byte.
                if (data.readUnsignedByte() == 'v'.code && data.readUnsignedByte() == 'o'.code &&
                    data.readUnsignedByte() == 'r'.code && data.readUnsignedByte() == 'b'.code &&
                    data.readUnsignedByte() == 'i'.code && data.readUnsignedByte() == 's'.code
                ) {
                    return true
                }
                if (!quiet) {
                    throw ParseError.malformed(null, "expected characters 'vorbis'")
                }
            }
            // Only quiet calls reach this line after a failed check; non-quiet calls have thrown
            // above.
            return false
        }

        // Asks the resources which package owns a known string resource, falling back to the
        // context's package name when that resource cannot be found.
        @JvmStatic
        fun getAppPackageName(context: Context): String {
            return try {
                context.resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            } catch (notFoundException: Resources.NotFoundException) {
                context.packageName
            }
        }

        /** Picks the image to show for a failed request: fallback first when data is missing, then error. */
        @JvmStatic
        fun errorResult(request: LoadRequest, e: Throwable): ErrorOutcome {
            var image: LoadedImage?
            if (e is MissingDataException) {
                val fallback = request.fallbackFactory
                val defaults = request.defaults
                image = fallback.invoke(request)
                if (image == null) {
                    image = defaults.fallbackFactory.invoke(request)
                }
                if (image == null) {
                    image = request.errorFactory.invoke(request)
                    if (image == null) {
                        image = defaults.errorFactory.invoke(request)
                    }
                }
            } else {
                // Any other error skips the fallbacks and tries only the request's error factory,
                // then the default one.
                image = request.errorFactory.invoke(request)
                if (image == null) {
                    image = request.defaults.errorFactory.invoke(request)
                }
            }
            // The image can still be null when every factory returns null; the outcome always
            // carries the request and the original throwable.
            return ErrorOutcome(image, request, e)
        }

        // Composes a pager. It fills in omitted arguments, remembers a snap fling behavior and a
        // scroll connection tied to the pager state, and hands everything to PagerLayout.content
        // with repacked change bits. In defaults, bit 2 marks an omitted modifier, bit 4 omitted
        // padding and bit 32 omitted spacing. When the body is skipped, the caller's values go
        // unchanged to the restart block.
        @JvmStatic
        fun pager(
            pageSpacing: Float,
            changed: Int,
            defaults: Int,
            flingSettings: FlingSettings,
            option: PagerOption,
            verticalAlignment: VerticalAlignment,
            content: ComposableBlock,
            composer: UiComposer,
            modifier: UiModifier,
            connection: ScrollConnection,
            padding: ContentPadding,
            state: ListState,
            snapFling: SnapFling,
            snapPosition: SnapPosition,
            userScrollEnabled: Boolean
        ) {
            var spacing = pageSpacing
            var scrollEnabled = userScrollEnabled
            composer.startRestartGroup(1860873769)
            // The caller's changed bits decide which arguments still need comparing. When the
            // state's bits are clear, the state is compared here, adding 4 if it changed and 2 if
            // not.
            var dirty = if ((changed and 6) == 0) {
                (if (composer.changed(state)) 4 else 2) or changed
            } else {
                changed
            }
            val modifierDefault = defaults and 2
            // An omitted modifier is never compared; both of its bits are set directly. The
            // padding and spacing checks below follow the same rule for their own bits.
            if (modifierDefault != 0) {
                dirty = dirty or 0x30
            } else if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
            }
            val paddingDefault = defaults and 4
            var contentPadding = padding
            if (paddingDefault != 0) {
                dirty = dirty or 0x180
            } else if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changed(padding)) 256 else 128)
            }
            var spacingDirty = dirty or 0x6c00
            val spacingDefault = defaults and 0x20
            if (spacingDefault != 0) {
                spacingDirty = 0x36c00 or dirty
            } else if ((changed and 0x30000) == 0) {
                // Spacing is a Float, so it is compared with changedFloat, which avoids boxing the
                // value.
                spacingDirty = spacingDirty or (if (composer.changedFloat(spacing)) 131072 else 65536)
            }
            val allDirty = 0x36000000 or
                (if ((0xc00000 and changed) == 0) 0x580000 or spacingDirty else 0x180000 or spacingDirty)
            val resolvedFling: FlingSettings
            val resolvedOption: PagerOption
            val resolvedAlignment: VerticalAlignment
            val resolvedModifier: UiModifier
            val resolvedConnection: ScrollConnection
            val resolvedSnapFling: SnapFling
            val resolvedSnapPosition: SnapPosition
            // The body runs when the composer allows it: the lowest bit is passed as a force flag,
            // and the second argument is false only when all masked bits equal the fixed pattern.
            if (composer.shouldExecute(allDirty and 1, (0x12492493 and allDirty) != 306783378)) {
                composer.startDefaults()
                val flags: Int
                // A restart with a set lowest bit and defaults that are still valid keeps every
                // caller value and skips default computation.
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    flags = allDirty and 0x1c00000.inv()
                    resolvedFling = flingSettings
                    resolvedOption = option
                    resolvedAlignment = verticalAlignment
                    resolvedModifier = modifier
                    resolvedConnection = connection
                    resolvedSnapFling = snapFling
                    resolvedSnapPosition = snapPosition
                } else {
                    // Omitted modifier and padding are replaced by the base modifier and zero
                    // padding. In this branch, option, alignment, fling, connection, snap position
                    // and scrolling always come from the defaults set below.
                    resolvedModifier = if (modifierDefault != 0) BaseModifier.instance else modifier
                    contentPadding = if (paddingDefault != 0) FixedPadding(0.0f, 0.0f, 0.0f, 0.0f) else contentPadding
                    resolvedOption = PagerOption.defaultOption
                    spacing = if (spacingDefault != 0) 0.0f else spacing
                    resolvedAlignment = Alignments.rowAlignment
                    val stateFlags = 0x30000 or (allDirty and 0xe)
                    val layoutMarker = SnapLayoutMarker()
                    val decay = DecayDefaults.rememberDecay(composer)
                    val spring = AnimationSpecs.spring(0.0f, 400.0f, 1.0f, 1)
                    val density = composer.consume(CompositionLocals.density) as ScreenDensity
                    val direction = composer.consume(CompositionLocals.layoutDirection) as Direction
                    // The fling behavior is rebuilt when the state's bits say so or when the
                    // decay, spring, layout marker, density or layout direction compares as
                    // changed; otherwise the remembered one is reused.
                    val flingInvalid =
                        (((stateFlags and 0xe) xor 6) > 4 && composer.changed(state) || (stateFlags and 6) == 4) or
                            composer.changed(decay) or composer.changed(spring) or composer.changed(layoutMarker) or
                            composer.changed(density) or composer.changedInt(direction.ordinal)
                    var rememberedFling = composer.rememberedValue()
                    val empty = ComposerSentinel.empty
                    // The empty sentinel means this slot has never stored a value, so the first
                    // composition always builds the fling behavior.
                    if (flingInvalid || rememberedFling === empty) {
                        val snapOffset = SnapOffsetLambda(13, state, direction)
                        val provider = SnapInfoProvider()
                        provider.state = state
                        provider.positionLambda = snapOffset
                        val created = SnapFling(provider, decay, spring)
                        composer.updateRememberedValue(created)
                        rememberedFling = created
                    }
                    // The cast is safe only because this slot holds nothing but SnapFling values
                    // written just above.
                    resolvedSnapFling = rememberedFling as SnapFling
                    flags = allDirty and 0x1c00000.inv()
                    val connectionFlags = (allDirty and 0xe) or 0x1b0
                    // The scroll connection depends only on the state, so it is rebuilt when the
                    // state changes or on first composition.
                    val connectionInvalid = ((connectionFlags and 0xe) xor 6) > 4 && composer.changed(state) ||
                        (connectionFlags and 6) == 4
                    var rememberedConnection = composer.rememberedValue()
                    // The connection slot is read right after the fling slot. Remembered values
                    // are read in call order, so reordering these blocks would hand each one the
                    // other's value.
                    if (connectionInvalid || rememberedConnection === empty) {
                        rememberedConnection = PagerScrollConnection(state)
                        composer.updateRememberedValue(rememberedConnection)
                    }
                    val pagerConnection = rememberedConnection as PagerScrollConnection
                    val snap = PagerOption.defaultSnap
                    resolvedFling = FlingDefaults.remember(composer)
                    resolvedConnection = pagerConnection
                    resolvedSnapPosition = snap
                    scrollEnabled = true
                }
                composer.endDefaults()
                // The resolved flags are shifted and masked into the two bit sets that
                // PagerLayout.content expects, so each argument's change bits move to its new
                // position.
                val shiftedRight = flags shr 6
                val shiftedLeft = flags shl 12
                PagerLayout.content(
                    spacing,
                    ((flags shr 3) and 0xe) or 0x6000 or ((flags shl 3) and 0x70) or (flags and 0x380) or
                        ((flags shr 18) and 0x1c00) or (0x380000 and shiftedRight) or (0xe000000 and shiftedLeft) or
                        (shiftedLeft and 0x70000000),
                    ((flags shr 9) and 0xe) or 0xd80 or (0xe000 and shiftedRight) or 0x1b0000,
                    resolvedFling, resolvedOption, resolvedAlignment, content, composer, resolvedModifier,
                    resolvedConnection, contentPadding, state, resolvedSnapFling, resolvedSnapPosition, scrollEnabled
                )
            } else {
                // On a skip, the caller's values are kept, so the restart block below re-runs with
                // exactly what was passed in.
                composer.skipToGroupEnd()
                resolvedFling = flingSettings
                resolvedOption = option
                resolvedConnection = connection
                resolvedSnapFling = snapFling
                resolvedSnapPosition = snapPosition
                resolvedAlignment = verticalAlignment
                resolvedModifier = modifier
            }
            val restartScope = composer.endRestartGroup()
            // When a restart scope exists, it gets a block that calls this function again with the
            // resolved modifier, padding, spacing and behaviors, and the original changed and
            // defaults bits.
            if (restartScope != null) {
                restartScope.updateBlock = PagerRestart(
                    state, resolvedModifier, contentPadding, resolvedOption, spacing, resolvedAlignment,
                    resolvedSnapFling, scrollEnabled, resolvedConnection, resolvedSnapPosition, resolvedFling,
                    content, changed, defaults
                )
            }
        }

        @JvmStatic
        fun optionRow(item: OptionItem, onClick: () -> Unit, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(1595110007)
            val dirty = changed or (if (composer.changedInstance(item)) 4 else 2) or
                (if (composer.changedInstance(onClick)) 32 else 16)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                val base = BaseModifier.instance
                // The modifier chain runs from the inside out: fill the width, add horizontal
                // padding, make it clickable with a ripple and the item's enabled flag, then pad
                // it by the gap.
                val clickableModifier = ModifierExtras.clickable(
                    ModifierPadding.symmetricPadding(ModifierSize.fillMaxWidth(base, 1.0f), Spacing.horizontal, 0.0f, 2),
                    null, Ripples.create(0.0f, 7, false), item.enabled, null, onClick, 24
                )
                val gap = Spacing.gap
                val paddedModifier = ModifierPadding.padding(clickableModifier, gap)
                val alignment = Alignments.rowAlignment
                val policy = RowPolicies.rowMeasurePolicy(Arrangements.start, alignment, composer, 48)
                val hash = composer.compoundKeyHash
                val localValues = composer.currentLocalMap()
                val materialized = ModifierTools.materialize(composer, paddedModifier)
                composer.startReusableNode()
                // A new node is created only while the composer is inserting; otherwise the
                // existing node is reused and its properties are updated below.
                if (composer.inserting) {
                    composer.createNode(NodeConstructors.constructor)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(NodeSetters.measurePolicy, composer, policy)
                NodeUpdater.set(NodeSetters.localValues, composer, localValues)
                val hashSetter = NodeSetters.compositeKeyHash
                // The key hash is written only on insert or when the stored value differs, which
                // avoids a write on every recomposition.
                if (composer.inserting || !ObjectUtil.equalsValue(composer.rememberedValue(), hash)) {
                    NodeHashUpdate.apply(hash, composer, hash, hashSetter)
                }
                NodeUpdater.set(NodeSetters.modifier, composer, materialized)
                val icon = item.icon
                val tint = item.iconTint
                // The label is passed to the icon as well as shown as text.
                IconView.draw(icon, item.label, null, tint, composer, 0, 4)
                SpacerView.place(composer, ModifierSize.width(base, gap))
                TextBlock.show(
                    item.label, null, item.labelColor, 0L, null, 0L, null, 0L, 2, false, 1, 0,
                    (composer.consume(ThemeLocals.typography) as TypographySet).bodyStyle, composer, 0, 3120, 55290
                )
                // Closes the node group opened by startReusableNode; it must pair with that call.
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                // The restart block re-invokes the row with the same item, handler and changed
                // bits.
                restartScope.updateBlock = IndexedRestart(changed, 10, item, onClick)
            }
        }

        @JvmStatic
        fun attachmentsContainer(
            attachment: Attachment,
            options: List<String>,
            onOptionClick: (String, () -> Unit) -> Unit,
            onDismiss: () -> Unit,
            modifier: UiModifier,
            composer: UiComposer,
            flags: Int
        ) {
            composer.startRestartGroup(-1196235579)
            var dirty = if ((flags and 6) == 0) {
                (if (composer.changed(attachment)) 4 else 2) or flags
            } else {
                flags
            }
            if ((flags and 0x30) == 0) {
                dirty = dirty or (if (composer.changedInstance(options)) 32 else 16)
            }
            if ((flags and 0x180) == 0) {
                dirty = dirty or (if (composer.changedInstance(onOptionClick)) 256 else 128)
            }
            val allDirty = (if ((flags and 0xc00) == 0) {
                dirty or (if (composer.changedInstance(onDismiss)) 2048 else 1024)
            } else {
                dirty
            }) or 0x6000
            val resolvedModifier: UiModifier
            if (composer.shouldExecute(allDirty and 1, (allDirty and 0x2493) != 9362)) {
                var remembered = composer.rememberedValue()
                // This callback has no keys, so it is created once on first composition and then
                // kept for the life of this slot.
                if (remembered === ComposerSentinel.empty) {
                    remembered = SheetChangeLambda(12)
                    composer.updateRememberedValue(remembered)
                }
                // The sheet state is remembered with the callback above and the Expanded value, so
                // the sheet opens expanded.
                val sheetState = SheetStates.remember(
                    false, remembered as (SheetValue) -> Boolean, SheetValue.Expanded, composer, 3456, 49
                )
                val sheetContent = EffectHelpers.composableLambda(
                    630776523, SheetContentLambda(options, onOptionClick, attachment, onDismiss, 5), composer
                )
                val shifted = allDirty shr 9
                val base = BaseModifier.instance
                // The dismiss callback goes to the sheet as well as into the content, so
                // dismissing from either place reaches the caller.
                BottomSheets.show(onDismiss, base, sheetState, sheetContent, composer, (shifted and 0xe) or 0xc00 or (shifted and 0x70), 0)
                resolvedModifier = base
            } else {
                composer.skipToGroupEnd()
                resolvedModifier = modifier
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                restartScope.updateBlock = AttachmentsRestart(attachment, options, onOptionClick, onDismiss, resolvedModifier, flags, 4)
            }
        }

        @JvmStatic
        fun metadataRow(
            onDismiss: () -> Unit,
            offset: Long,
            settings: PopupSettings,
            anchor: PopupAnchor,
            content: ComposableBlock,
            composer: UiComposer,
            flags: Int
        ) {
            composer.startRestartGroup(766784632)
            var dirty = if ((flags and 6) == 0) {
                (if (composer.changedInstance(onDismiss)) 4 else 2) or flags
            } else {
                flags
            }
            if ((flags and 0x30) == 0) {
                dirty = dirty or (if (composer.changedLong(offset)) 32 else 16)
            }
            if ((flags and 0x180) == 0) {
                dirty = dirty or (if (composer.changed(settings)) 256 else 128)
            }
            if ((flags and 0xc00) == 0) {
                // The anchor is compared by instance when flag 0x1000 is set and by equality
                // otherwise.
                val anchorChanged = if ((flags and 0x1000) == 0) composer.changed(anchor) else composer.changedInstance(anchor)
                dirty = dirty or (if (anchorChanged) 2048 else 1024)
            }
            if ((flags and 0x6000) == 0) {
                dirty = dirty or (if (composer.changedInstance(content)) 16384 else 8192)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x2493) != 9362)) {
                val view = composer.consume(AndroidLocals.view) as View
                val density = composer.consume(CompositionLocals.density) as ScreenDensity
                val direction = composer.consume(CompositionLocals.layoutDirection) as Direction
                val parentContext = CompositionHelpers.rememberContext(composer)
                // Wrapping the content in an updated state lets the popup always draw the latest
                // content without rebuilding the layout.
                val currentContent = StateHelpers.rememberUpdated(content, composer)
                val noInputs = arrayOfNulls<Any>(0)
                var rememberedFactory = composer.rememberedValue()
                val empty = ComposerSentinel.empty
                // The UUID factory has no keys, so it is stored once; rememberSaved then restores
                // the same id after saved state is restored.
                if (rememberedFactory === empty) {
                    rememberedFactory = UuidFactoryLambda(2)
                    composer.updateRememberedValue(rememberedFactory)
                }
                val popupId = SharedHelpers.rememberSaved(noInputs, rememberedFactory as () -> Any?, composer, 48) as UUID
                var rememberedScope = composer.rememberedValue()
                if (rememberedScope === empty) {
                    rememberedScope = EffectHelpers.createScope(composer)
                    composer.updateRememberedValue(rememberedScope)
                }
                val launchScope = rememberedScope as LaunchScope
                val layoutInvalid = composer.changed(view) or composer.changed(density)
                var rememberedLayout = composer.rememberedValue()
                // The layout captures onDismiss, settings, offset, anchor and scope only when it
                // is built. Later changes to those values reach it through the update lambda
                // below, not through a rebuild.
                if (layoutInvalid || rememberedLayout === empty) {
                    val created = PopupWindowLayout(onDismiss, settings, offset, view, direction, density, popupId, anchor, launchScope)
                    rememberedLayout = created
                    val contentLambda = PopupContentLambda(currentContent, 1)
                    val block = ComposableBlock(contentLambda, true, -1051373467)
                    val composeView = created.composeView
                    // The parent context and content are set before attach, so the view already
                    // has both when it attaches.
                    composeView.setParentCompositionContext(parentContext)
                    composeView.contentState.setValue(block)
                    composeView.contentSet = true
                    composeView.attach()
                    composer.updateRememberedValue(rememberedLayout)
                }
                val layout = rememberedLayout as PopupWindowLayout
                val layoutChanged = composer.changedInstance(layout)
                var rememberedDispose = composer.rememberedValue()
                // The dispose lambda is rebuilt for each new layout instance, so disposal always
                // targets the layout that is currently remembered.
                if (layoutChanged || rememberedDispose === empty) {
                    rememberedDispose = DisposeLambda(18, layout)
                    composer.updateRememberedValue(rememberedDispose)
                }
                EffectHelpers.disposableEffect(layout, rememberedDispose as (Any?) -> Any?, composer)
                // The update is re-sent when the layout, callback, settings, offset or layout
                // direction changes. It runs as a side effect after composition.
                val updateInvalid = composer.changedInstance(layout) or ((dirty and 0xe) == 4) or
                    ((dirty and 0x380) == 256) or ((dirty and 0x70) == 32) or composer.changedInt(direction.ordinal)
                var rememberedUpdate = composer.rememberedValue()
                if (updateInvalid || rememberedUpdate === empty) {
                    // The lambda captures the current values; it is applied after composition by
                    // the side effect below.
                    val update = PopupUpdateLambda(layout, onDismiss, settings, offset, direction)
                    composer.updateRememberedValue(update)
                    rememberedUpdate = update
                }
                EffectHelpers.sideEffect(rememberedUpdate as () -> Any?, composer)
            } else {
                composer.skipToGroupEnd()
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                restartScope.updateBlock = PopupRestart(onDismiss, offset, settings, anchor, content, flags)
            }
        }

        @JvmStatic
        fun progressSlider(
            progress: Float,
            animate: Boolean,
            modifier: UiModifier,
            enabled: Boolean,
            durationMs: Int,
            onStart: (Any?) -> Any?,
            onStop: (Any?) -> Any?,
            onChange: (Any?) -> Any?,
            composer: UiComposer,
            changed: Int,
            defaults: Int
        ) {
            var enabledValue = enabled
            composer.startRestartGroup(2066648324)
            // Progress, animate and modifier are always compared here, whatever the caller's
            // changed bits say; duration is compared only when its bits are clear.
            val dirty = (if (composer.changedFloat(progress)) 4 else 2) or changed or
                (if (composer.changedBoolean(animate)) 32 else 16) or (if (composer.changed(modifier)) 256 else 128)
            val enabledDefault = defaults and 8
            val enabledDirty = if (enabledDefault != 0) {
                dirty or 0xc00
            } else {
                dirty or (if (composer.changedBoolean(enabled)) 2048 else 1024)
            }
            val allDirty = (if ((changed and 0x6000) == 0) {
                enabledDirty or (if (composer.changedInt(durationMs)) 16384 else 8192)
            } else {
                enabledDirty
            }) or (if (composer.changedInstance(onStart)) 131072 else 65536) or
                (if (composer.changedInstance(onStop)) 1048576 else 524288) or
                (if (composer.changedInstance(onChange)) 8388608 else 4194304)
            if (composer.shouldExecute(allDirty and 1, (allDirty and 0x492493) != 4793490)) {
                if (enabledDefault != 0) {
                    // The resolved value also goes into the restart block, so an omitted enabled
                    // is passed on as true.
                    enabledValue = true
                }
                val isRtl = composer.consume(CompositionLocals.layoutDirection) == Direction.Rtl
                val progressFlags = allDirty and 0xe
                // progressState always holds the newest progress, so a drag handler kept from an
                // earlier composition still reads the current value.
                val progressState = StateHelpers.rememberUpdated(progress, composer)
                var rememberedWidth = composer.rememberedValue()
                val empty = ComposerSentinel.empty
                if (rememberedWidth === empty) {
                    // The width starts at 0 and is filled by the size callback below. Until then
                    // the thumb stays at offset 0.
                    rememberedWidth = FloatState(0.0f)
                    composer.updateRememberedValue(rememberedWidth)
                }
                val widthState = rememberedWidth as FloatState
                // The animation always targets the raw progress. Without animate, SnapSpec jumps
                // straight to the new value.
                val animated = Animations.animateFloat(
                    progress,
                    if (animate) AnimationSpecs.tween(durationMs, 0, Easings.linear, 2) else SnapSpec(),
                    "playback-progress", composer, progressFlags or 0xc00, 20
                )
                val progressModifier = ModifierProgress.progressSemantics(modifier, progress)
                var rememberedSize = composer.rememberedValue()
                if (rememberedSize === empty) {
                    // The size callback is created once and given widthState, the same state the
                    // thumb and drag handlers read.
                    rememberedSize = SizeLambda(widthState, 5)
                    composer.updateRememberedValue(rememberedSize)
                }
                val sizedModifier = ModifierTools.onSized(progressModifier, rememberedSize as (Any?) -> Any?)
                // The start handler is rebuilt when onStart changes instance or the layout
                // direction flips, because both are captured inside it.
                val startInvalid = ((allDirty and 0x70000) == 131072) or composer.changedBoolean(isRtl)
                var rememberedStart = composer.rememberedValue()
                if (startInvalid || rememberedStart === empty) {
                    rememberedStart = DragEdgeLambda(onStart, isRtl, widthState, 0)
                    composer.updateRememberedValue(rememberedStart)
                }
                val startHandler = rememberedStart as (Any?) -> Any?
                val stopInvalid = ((allDirty and 0x380000) == 1048576) or composer.changedBoolean(isRtl)
                var rememberedStop = composer.rememberedValue()
                if (stopInvalid || rememberedStop === empty) {
                    rememberedStop = DragEdgeLambda(onStop, isRtl, widthState, 1)
                    composer.updateRememberedValue(rememberedStop)
                }
                val stopHandler = rememberedStop as (Any?) -> Any?
                val dragInvalid = ((allDirty and 0x1c00000) == 8388608) or composer.changedBoolean(isRtl) or
                    composer.changed(progressState)
                var rememberedDrag = composer.rememberedValue()
                if (dragInvalid || rememberedDrag === empty) {
                    val drag = DragLambda(onChange, isRtl, widthState, progressState, 4)
                    composer.updateRememberedValue(drag)
                    rememberedDrag = drag
                }
                // When enabled is false, the drag gestures are passed a disabled flag together
                // with the three handlers.
                val dragModifier = DragModifier.dragGestures(
                    sizedModifier, enabledValue, startHandler, stopHandler, rememberedDrag as (Any?) -> Any?
                )
                val policy = BoxLayout.policy(Alignments.boxAlignment, false)
                val hash = composer.compoundKeyHash
                val localValues = composer.currentLocalMap()
                val materialized = ModifierTools.materialize(composer, dragModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(NodeConstructors.constructor)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(NodeSetters.measurePolicy, composer, policy)
                NodeUpdater.set(NodeSetters.localValues, composer, localValues)
                val hashSetter = NodeSetters.compositeKeyHash
                if (composer.inserting || !ObjectUtil.equalsValue(composer.rememberedValue(), hash)) {
                    NodeHashUpdate.apply(hash, composer, hash, hashSetter)
                }
                NodeUpdater.set(NodeSetters.modifier, composer, materialized)
                val base = BaseModifier.instance
                val trackModifier = ModifierSize.height(ModifierSize.fillMaxWidth(base, 1.0f), 4.0f)
                val shape = Shapes.round
                val clippedTrack = ModifierTools.clip(trackModifier, shape)
                val colorsLocal = ThemeLocals.colors
                val trackColor = (composer.consume(colorsLocal) as ColorSet).trackColor
                val rectangle = BasicShapes.rectangle
                // The first box draws the full-width track in the theme's track colour, clipped to
                // the round shape.
                BoxLayout.box(ModifierBackground.background(clippedTrack, trackColor, rectangle), composer, 0)
                BoxLayout.box(
                    ModifierBackground.background(
                        ModifierTools.clip(
                            ModifierSize.height(ModifierSize.fillMaxWidth(base, animated.value), 4.0f),
                            shape
                        ),
                        (composer.consume(colorsLocal) as ColorSet).progressColor,
                        rectangle
                    ),
                    composer, 0
                )
                // The thumb gets the same animated fraction and the last measured width. Its
                // active look is tied to animate, not to enabled.
                progressThumb(
                    animated.value, widthState.currentValue(),
                    ((allDirty shl 3) and 0x380) or 6, composer, animate
                )
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                restartScope.updateBlock = SliderRestart(
                    progress, animate, modifier, enabledValue, durationMs, onStart, onStop, onChange, changed, defaults
                )
            }
        }

        @JvmStatic
        fun progressThumb(fraction: Float, width: Float, changed: Int, composer: UiComposer, active: Boolean) {
            composer.startRestartGroup(-14118503)
            val boxScope = BoxScopeValue.instance
            var dirty = if ((changed and 6) == 0) {
                (if (composer.changed(boxScope)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changedFloat(fraction)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedBoolean(active)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changedFloat(width)) 2048 else 1024)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                val offset: Float
                // The two branches use different replace group keys so the slot table tells them
                // apart. Example: with widthPx 200, a fraction of 0.5 gives 94; a fraction of 0
                // gives -6, clamped to 0; a fraction of 1 gives 194, clamped to 188.
                if (width > 0.0f) {
                    composer.startReplaceGroup(302646791)
                    val widthPx = (composer.consume(CompositionLocals.density) as ScreenDensity).toPx(width)
                    // Keeps the 12-unit thumb centred on the progress point and inside the track.
                    offset = MathUtil.clamp(widthPx * fraction - 6.0f, 0.0f, widthPx - 12.0f)
                    composer.end(false)
                } else {
                    // An empty replace group keeps the group structure the same in both branches.
                    composer.startReplaceGroup(302901301)
                    composer.end(false)
                    offset = 0.0f
                }
                val colors = composer.consume(ThemeLocals.colors) as ColorSet
                val fill = if (active) colors.thumbActive else colors.thumbInactive
                val border = if (active) colors.thumbBorderActive else colors.thumbBorderInactive
                val thumbModifier = ModifierSize.size(
                    ModifierExtras.offset(boxScope.align(BaseModifier.instance, Alignments.boxAlignment), offset, 0.0f),
                    12.0f
                )
                val shape = Shapes.round
                // The modifiers apply in this order: shadow, background fill, then border, all
                // with the same round shape.
                BoxLayout.box(
                    SharedDefaults.border(
                        ModifierBackground.background(ModifierShadow.shadow(thumbModifier, 2.0f, shape), fill, shape),
                        1.0f, border, shape
                    ),
                    composer, 0
                )
            } else {
                composer.skipToGroupEnd()
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                restartScope.updateBlock = ThumbRestart(fraction, width, changed, active)
            }
        }

        @JvmStatic
        fun headerText(key: String, text: String?, size: TitleSize, modifier: UiModifier, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(1017936483)
            val dirty = changed or (if (composer.changed(text)) 32 else 16) or
                (if (composer.changedInt(size.ordinal)) 256 else 128) or (if (composer.changed(modifier)) 2048 else 1024)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x491) != 1168)) {
                if (text == null) {
                    composer.startReplaceGroup(-1418153561)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1418153560)
                    val wrapped = ModifierSize.wrapContent(modifier, 3)
                    // The size's ordinal picks the font size: 0 gives 16sp, 1 gives 24sp, 2 gives
                    // 32sp, 3 gives 48sp and 4 gives 64sp.
                    val fontSize: Long = when (size.ordinal) {
                        0 -> TextUnits.sp(16)
                        1 -> TextUnits.sp(24)
                        2 -> TextUnits.sp(32)
                        3 -> TextUnits.sp(48)
                        4 -> TextUnits.sp(64)
                        else -> {
                            // An ordinal outside 0 to 4 goes to WhenErrors.noBranch.
                            WhenErrors.noBranch()
                            return
                        }
                    }
                    // The text wraps its content inside the caller's modifier; the other arguments
                    // are left at zero or null.
                    TextBlock.show(text, wrapped, 0L, fontSize, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131060)
                    composer.end(false)
                }
            } else {
                composer.skipToGroupEnd()
            }
            val restartScope = composer.endRestartGroup()
            if (restartScope != null) {
                restartScope.updateBlock = TitleRestart(key, text, size, modifier, changed, 3)
            }
        }

        /** Returns the index of [key], or -(insertion point + 1) when it is absent. */
        @JvmStatic
        fun binarySearch(values: LongArray, key: Long): Int {
            // Example: for [10, 20, 30] and key 25, mid 1 holds 20, so low becomes 2; mid 2 holds
            // 30, so high becomes 1; the loop ends and the result is -(2 + 1) = -3. An empty array
            // returns -1.
            var high = values.size - 1
            var low = 0
            while (low <= high) {
                // An unsigned shift halves the sum correctly even if low + high overflows Int.
                val mid = (low + high) ushr 1
                val midValue = values[mid]
                if (key > midValue) {
                    low = mid + 1
                    continue
                }
                // Here key is not greater than midValue, so key >= midValue means they are equal.
                // With duplicates, any matching index may be returned.
                if (key >= midValue) {
                    return mid
                }
                high = mid - 1
            }
            low++
            return -low
        }

        // Returns quietly when the condition holds and otherwise hands the message to
        // StateErrors.failCheck.
        @JvmStatic
        fun checkState(message: String, condition: Boolean) {
            if (condition) {
                return
            }
            StateErrors.failCheck(message)
        }

        @JvmStatic
        fun checkArgument(condition: Boolean, format: String, vararg args: Any?) {
            if (!condition) {
                throw IllegalArgumentException(String.format(format, *args))
            }
        }

        @JvmStatic
        fun checkNotNull(value: Any?, message: String) {
            if (value != null) {
                return
            }
            ArgErrors.failWithMessage(message)
        }

        @JvmStatic
        fun pure(type: Type): Type? {
            if (Collection::class.java.isAssignableFrom(Collection::class.java)) {
                var elementType = TypeUtils.resolve(
                    type, Collection::class.java,
                    TypeUtils.genericSupertype(type, Collection::class.java, Collection::class.java),
                    LinkedHashSet<TypeVariable<*>>()
                )
                if (elementType is WildcardType) {
                    // Only the first upper bound is used.
                    elementType = elementType.upperBounds[0]
                }
                if (elementType is ParameterizedType) {
                    return elementType.actualTypeArguments[0]
                }
                return Any::class.java
            }
            TypeErrors.fail()
            return null
        }

        @JvmStatic
        fun typesEqual(first: Type?, second: Type?): Boolean {
            if (first === second) {
                return true
            }
            if (first is Class<*>) {
                if (second is GenericArrayType) {
                    return typesEqual(first.componentType, second.genericComponentType)
                }
                // For two Classes, or a Class against a non-array type, plain equals decides.
                return first == second
            }
            if (first is ParameterizedType) {
                if (second !is ParameterizedType) {
                    return false
                }
                // ParameterizedTypeValue supplies its arguments from its own field. Arguments are
                // compared with Arrays.equals, which uses each element's equals, not this method.
                val firstArguments = if (first is ParameterizedTypeValue) first.typeArguments else first.actualTypeArguments
                val secondArguments = if (second is ParameterizedTypeValue) second.typeArguments else second.actualTypeArguments
                // Owner types are compared recursively; two null owners match through the identity
                // check at the top.
                return typesEqual(first.ownerType, second.ownerType) && first.rawType == second.rawType &&
                    Arrays.equals(firstArguments, secondArguments)
            }
            if (first is GenericArrayType) {
                if (second is Class<*>) {
                    // This mirrors the Class case above with the arguments swapped, so the
                    // comparison works in both directions.
                    return typesEqual(second.componentType, first.genericComponentType)
                }
                if (second !is GenericArrayType) {
                    return false
                }
                return typesEqual(first.genericComponentType, second.genericComponentType)
            }
            if (first is WildcardType) {
                if (second !is WildcardType) {
                    return false
                }
                return Arrays.equals(first.upperBounds, second.upperBounds) &&
                    Arrays.equals(first.lowerBounds, second.lowerBounds)
            }
            if (first is TypeVariable<*>) {
                if (second !is TypeVariable<*>) {
                    return false
                }
                // Two type variables match only when they share a declaration and a name.
                // Same-named variables from different declarations are different.
                if (first.genericDeclaration === second.genericDeclaration && first.name == second.name) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun currentLoader(local: LoaderLocal, composer: UiComposer): LoaderHandle {
            var loader = composer.consume(local) as LoaderHandle?
            if (loader == null) {
                composer.startReplaceGroup(-1984181473)
                loader = DefaultLoaders.create(composer.consume(AndroidLocals.context) as Context)
            } else {
                composer.startReplaceGroup(-1984182744)
            }
            composer.end(false)
            return loader
        }

        @JvmStatic
        fun rawType(type: Type?): Class<*>? {
            if (type is Class<*>) {
                return type
            }
            if (type is ParameterizedType) {
                return type.rawType as Class<*>
            }
            if (type is GenericArrayType) {
                // A zero-length array of the raw component is built only to get its class.
                // Example: List<String>[] becomes the List[] class.
                return java.lang.reflect.Array.newInstance(rawType(type.genericComponentType)!!, 0).javaClass
            }
            if (type is TypeVariable<*>) {
                return Any::class.java
            }
            if (type is WildcardType) {
                return rawType(type.upperBounds[0])
            }
            ErrorFormat.failWithParts(
                "Expected a Class, ParameterizedType, or GenericArrayType, but <", type, "> is of type ",
                if (type == null) "null" else type.javaClass.name
            )
            return null
        }

        @JvmStatic
        fun tryBind(): VectorIcon {
            val cached = systemUpdateIcon
            if (cached != null) {
                return cached
            }
            val builder = VectorIconBuilder("Filled.SystemUpdate", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
            val fill = SolidBrush(ColorValue.defaultFill)
            val path = PathSteps(6, false)
            path.moveTo(17.0f, 1.01f)
            path.lineTo(7.0f, 1.0f)
            path.curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
            path.verticalLineToRelative(18.0f)
            path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
            path.horizontalLineToRelative(10.0f)
            path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
            path.lineTo(19.0f, 3.0f)
            path.curveToRelative(0.0f, -1.1f, -0.9f, -1.99f, -2.0f, -1.99f)
            path.close()
            path.moveTo(17.0f, 19.0f)
            path.lineTo(7.0f, 19.0f)
            path.lineTo(7.0f, 5.0f)
            path.horizontalLineToRelative(10.0f)
            path.verticalLineToRelative(14.0f)
            path.close()
            path.moveTo(16.0f, 13.0f)
            path.horizontalLineToRelative(-3.0f)
            path.lineTo(13.0f, 8.0f)
            path.horizontalLineToRelative(-2.0f)
            path.verticalLineToRelative(5.0f)
            path.lineTo(8.0f, 13.0f)
            path.lineToRelative(4.0f, 4.0f)
            path.lineToRelative(4.0f, -4.0f)
            path.close()
            VectorIconBuilder.addPath(builder, path.nodes, fill)
            val icon = builder.build()
            systemUpdateIcon = icon
            return icon
        }

        /** True when the color's relative luminance is at most one half. */
        @JvmStatic
        fun isDarkColor(color: Long): Boolean {
            // The noColor value counts as not dark, so the method returns false without reading
            // any channel.
            if (!ColorValue.equal(color, ColorValue.noColor)) {
                val colorSpace = ColorValue.colorSpaceOf(color)
                // Only RGB colour spaces are accepted; any other model is reported through
                // ColorChecks.fail before the cast below.
                if (!CommonHelpers.modelEquals(colorSpace.model, RgbSpace.model)) {
                    ColorChecks.fail(
                        "The specified color must be encoded in an RGB color space. The supplied color space is " +
                            CommonHelpers.modelName(colorSpace.model)
                    )
                }
                val transfer = (colorSpace as RgbSpace).transfer
                // Each channel goes through the colour space's transfer function before the
                // weights 0.2126, 0.7152 and 0.0722 are applied. The weights add up to 1, so
                // converted channels all equal to 0.4 give a luminance of 0.4, which counts as
                // dark.
                val red = transfer.convert(ColorValue.red(color).toDouble())
                val green = transfer.convert(ColorValue.green(color).toDouble())
                var luminance = (transfer.convert(ColorValue.blue(color).toDouble()) * 0.0722 +
                    (green * 0.7152 + red * 0.2126)).toFloat()
                if (luminance < 0.0f) {
                    luminance = 0.0f
                }
                // The luminance is limited to the range 0 to 1 before comparing; exactly 0.5 still
                // counts as dark.
                if ((if (luminance > 1.0f) 1.0f else luminance) <= 0.5) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun mapKeyAndValueTypes(type: Type, rawType: Class<*>): Array<Type>? {
            if (type === Properties::class.java) {
                return arrayOf<Type>(String::class.java, String::class.java)
            }
            if (Map::class.java.isAssignableFrom(rawType)) {
                val mapType = TypeUtils.resolve(
                    type, rawType, TypeUtils.genericSupertype(type, rawType, Map::class.java),
                    LinkedHashSet<TypeVariable<*>>()
                )
                if (mapType is ParameterizedType) {
                    return mapType.actualTypeArguments
                }
                return arrayOf<Type>(Any::class.java, Any::class.java)
            }
            TypeErrors.fail()
            return null
        }

        @JvmStatic
        fun newParameterizedType(rawType: Class<*>, vararg typeArguments: Type): ParameterizedTypeValue? {
            if (typeArguments.size != 0) {
                return ParameterizedTypeValue(null, rawType, typeArguments)
            }
            ArgErrors.failWithClass(rawType, "Missing type arguments for ")
            return null
        }

        @JvmStatic
        fun parseVorbisComments(comments: List<String>): MetadataSet? {
            val entries = ArrayList<Any>()
            for (i in 0 until comments.size) {
                val comment = comments[i]
                // The limit of 2 splits only at the first "=", so values may contain "="; for
                // example, "ARTIST=A=B" gives the key ARTIST and the value "A=B".
                val parts = comment.split("=", limit = 2)
                // A comment with no "=" is logged and skipped; the remaining comments are still
                // parsed.
                if (parts.size != 2) {
                    MediaLog.warn("VorbisUtil", "Failed to parse Vorbis comment: " + comment)
                } else if (parts[0] == "METADATA_BLOCK_PICTURE") {
                    try {
                        // A bad Base64 string or picture body is caught as a RuntimeException,
                        // logged, and that entry alone is dropped.
                        val bytes = Base64.decode(parts[1], Base64.DEFAULT)
                        entries.add(PictureFrames.fromBytes(ByteReader(bytes)))
                    } catch (e: RuntimeException) {
                        MediaLog.warnWithCause("VorbisUtil", "Failed to parse vorbis picture", e)
                    }
                } else {
                    // Every other pair becomes a text entry with its key and value as given, with
                    // no trimming or case change.
                    entries.add(VorbisEntry(parts[0], parts[1]))
                }
            }
            return if (entries.isEmpty()) null else MetadataSet(entries)
        }

        @JvmStatic
        @Throws(ParseError::class)
        fun readVorbisCommentHeader(data: ByteReader, hasHeader: Boolean, hasFramingBit: Boolean): CommentHeader {
            var i = 0
            if (hasHeader) {
                // lineTo is called with quiet set to false, so a bad header throws and the method
                // never goes on with the reader in the wrong place.
                lineTo(3, data, false)
            }
            // Vendor string, not kept.
            data.readString(data.readLittleEndianUnsignedInt().toInt(), StandardCharsets.UTF_8)
            val count = data.readLittleEndianUnsignedInt()
            // Each comment needs at least a four-byte length, so a count above a quarter of the
            // bytes left cannot fit; for example, 20 bytes left allow at most 5 comments. This
            // also bounds the array built below.
            if (count < 0 || count > data.bytesLeft().toLong() / 4) {
                throw ParseError.malformed(null, "invalid comment count: " + count)
            }
            val comments = arrayOfNulls<String>(count.toInt())
            while (i < count) {
                // Each comment is read as a little-endian length followed by that many bytes of
                // UTF-8.
                comments[i] = data.readString(data.readLittleEndianUnsignedInt().toInt(), StandardCharsets.UTF_8)
                i++
            }
            // The framing byte is read only when hasFramingBit is set; otherwise nothing after the
            // last comment is consumed.
            if (hasFramingBit && (data.readUnsignedByte() and 1) == 0) {
                throw ParseError.malformed(null, "framing bit expected to be set")
            }
            return CommentHeader(12, comments)
        }

        /** Returns the name, wrapped in backticks when it is a keyword or not a plain identifier. */
        @JvmStatic
        fun getTable(name: NamePart): String {
            val text = name.asString()
            // Keywords are always wrapped, even when they are otherwise plain identifiers.
            if (!ReservedWords.keywords.contains(text)) {
                var i = 0
                while (true) {
                    if (i >= text.length) {
                        // Every character has passed the letter, digit or underscore test; the
                        // name also has to be non-empty and start with a character that can begin
                        // a Java identifier. For example, "foo_1" stays as it is, while "1abc"
                        // gets backticks.
                        if (text.length == 0 || !Character.isJavaIdentifierStart(text.codePointAt(0))) {
                            break
                        }
                        return name.asString()
                    }
                    val ch = text[i]
                    // Any other character, such as "-" or "$", ends the scan, so the name gets
                    // backticks.
                    if (!Character.isLetterOrDigit(ch) && ch != '_') {
                        break
                    }
                    i++
                }
            }
            return "`" + name.asString() + "`"
        }

        @JvmStatic
        fun processList(parts: List<NamePart>): String {
            val text = StringBuilder()
            for (part in parts) {
                if (text.length > 0) {
                    text.append(".")
                }
                text.append(getTable(part))
            }
            return text.toString()
        }
    }
}
