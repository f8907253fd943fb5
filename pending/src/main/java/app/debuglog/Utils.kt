// Moved out of src/main/java/app/debuglog/Utils.kt: copies of library internals that no caller reaches
// (ViewModelProvider.Factory's default create(modelClass, extras), which needs lifecycle 2.5's
// CreationExtras, and R8's desugared try-with-resources close helper). Kept as text only.

package app.debuglog

internal fun <T : Z_2> createWithExtras(
    factory: c0_2,
    modelClass: Class<T>,
    extras: ModelExtras
): Z_2 {
    return factory.a(modelClass)
}


@Throws(Exception::class)
internal fun closeResource(value: AutoCloseable?) {
    // A null value matches no branch and throws IllegalArgumentException.
    when (value) {
        is AutoCloseable -> value.close()
        is ExecutorService -> ExecutorUtils.close(value)
        is TypedArray -> value.recycle()
        is MediaMetadataRetriever -> value.release()
        is MediaDrm -> value.release()
        is DrmManagerClient -> value.release()
        is ContentProviderClient -> value.release()
        else -> throw IllegalArgumentException()
    }
}

