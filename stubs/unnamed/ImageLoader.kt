// Stand-in for the image loader's request, result and loader types that ChatHelpers calls.
package unnamed

import android.content.Context

class LoadedImage

class MissingDataException : RuntimeException()

/** A request: its own image factories and the loader's defaults. A factory may give no image. */
class LoadRequest(
    val fallbackFactory: (LoadRequest) -> LoadedImage?,
    val errorFactory: (LoadRequest) -> LoadedImage?,
    val defaults: Defaults
) {
    class Defaults(val fallbackFactory: (LoadRequest) -> LoadedImage?, val errorFactory: (LoadRequest) -> LoadedImage?)
}

data class ErrorOutcome(val image: LoadedImage?, val request: LoadRequest, val throwable: Throwable)

/** A loader for one Context. */
class LoaderHandle(val context: Context)

/** The local that provides the loader in use; none by default. */
class LoaderLocal : UiLocal(null)

object DefaultLoaders {
    fun create(context: Context) = LoaderHandle(context)
}
