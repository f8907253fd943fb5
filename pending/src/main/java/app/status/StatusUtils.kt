// Moved out of src/main/java/app/status/StatusUtils.kt: parts of the merged class that copy library
// internals no caller reaches and that do not compile against the libraries' public API:
// androidx TypefaceCompatBaseImpl (instance font methods, abstract createFromFontFamily/FontInfo),
// a library singleton (sharedInstance/initialized), zxing DefaultGridSampler.sampleGrid
// (rasterizeWithMatrix, PerspectiveTransform's private fields), androidx PathParser (nodesMatch,
// parsePathNodes, parsePath, copyPathNodes), PermissionChecker.checkPermission (AppOpsManagerCompat
// internals), DrawableCompat.clearColorFilter/wrap (WrappedDrawable internals), BundleCompat
// getParcelable. Text only.

package app.status

/**
 * Subclasses must supply createFromFontFamily and createFromFontInfo. The open font methods here
 * build a Typeface by copying the font bytes into a temporary cache file, loading that file and
 * deleting it again, using the companion helpers createTempFontFile, copyStreamToFile and
 * copyResourceToFile.
 */
abstract class StatusUtils {
    // --- instance members (androidx TypefaceCompatBaseImpl) ---

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }


    // Picks the font closest to the requested weight (regular 400 / bold 700) and italic flag.
    open fun findBestFont(fonts: Array<N.l_2>, style: Int): N.l_2? {
        j1.e_2(1)
        // Bit 1 of style selects the target weight and bit 2 the italic flag, so style 3 asks for
        // weight 700 and italic.
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: N.l_2? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance is doubled and an italic mismatch adds only 1, so weight dominates.
            // For style 1 (700, upright), a font with c = 700 and d = true scores 1, while c = 600
            // and d = false scores 200, so the first one wins.
            val score = abs(font.c - weight) * 2 + (if (font.d == italic) 0 else 1)
            // The strict comparison keeps the earlier font on a tie. An empty array leaves best
            // null, so the result is null.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        // Every call throws, whatever the arguments, so a subclass that needs this path has to
        // override it.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    open fun createFromInputStream(context: Context, inputStream: InputStream): Typeface? {
        // Returns null when no temporary file could be created, either because there is no cache
        // directory or because every candidate name was taken.
        val file = createTempFontFile(context) ?: return null
        try {
            if (!copyStreamToFile(file, inputStream)) {
                return null
            }
            // The copied file is handed to Typeface.createFromFile by path; a RuntimeException
            // from it yields null.
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Once the temporary file exists, it is deleted on every path: success, a failed copy
            // and a thrown RuntimeException.
            file.delete()
        }
    }

    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int,
    ): Typeface? {
        // Same flow as createFromInputStream, except that the bytes come from the raw resource id.
        // A missing resource surfaces as a RuntimeException from openRawResource and so also ends
        // in null.
        val file = createTempFontFile(context) ?: return null
        try {
            if (!copyResourceToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            file.delete()
        }
    }

    abstract fun createFromFontFamily(context: Context, entry: H.f_2, resources: Resources, style: Int): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<N.l_2>, style: Int): Typeface?

    // --- companion members ---

        @JvmField
        @Volatile
        var sharedInstance: DialogCoroutine? = null

        /**
         * Both fields are volatile, so a value written on one thread is seen by later reads on any
         * other thread.
         */
        @JvmField
        @Volatile
        var initialized: Boolean = false


        // Samples the source matrix through the perspective transform, row by row.
        @JvmStatic
        @Throws(z1.i::class)
        fun rasterizeWithMatrix(
            source: F1.b_2,
            outputWidth: Int,
            outputHeight: Int,
            transform: F1.g_2,
        ): F1.b_2 {
            // A zero or negative output size is rejected before any buffer is allocated.
            if (outputWidth <= 0 || outputHeight <= 0) {
                throw z1.i.h
            }
            val outputBuffer = F1.b_2(outputWidth, outputHeight)
            // points holds one output row as interleaved x,y pairs, so its length is twice the
            // width; a width of 3 gives six floats.
            val arraySize = outputWidth * 2
            val points = FloatArray(arraySize)
            for (y in 0 until outputHeight) {
                val yCoord = y + 0.5f
                for (x in 0 until arraySize step 2) {
                    // x steps by 2, so x / 2 is the column, and the added 0.5 places the sample at
                    // the pixel centre: x = 4 gives 2.5.
                    points[x] = x / 2 + 0.5f
                    points[x + 1] = yCoord
                }
                for (i in 0 until arraySize - 1 step 2) {
                    val px = points[i]
                    val py = points[i + 1]
                    // Each pair is mapped in place as new x = (a·x + d·y + g) / (c·x + f·y + i)
                    // and new y = (b·x + e·y + h) over the same denominator, using the fields of
                    // transform.
                    val denominator = transform.f * py + transform.c * px + transform.i
                    points[i] = (transform.d * py + transform.a * px + transform.g) / denominator
                    points[i + 1] = (py * transform.e + px * transform.b + transform.h) / denominator
                }

                // Pull points lying just outside the image back onto its border, from both ends.
                val width = source.c
                val height = source.g
                var nudged = true
                var offset = 0
                // The scan stops at the first point that needed no adjustment, so only a leading
                // run of border points is fixed. toInt truncates toward zero: −0.7 becomes 0 and
                // passes untouched, −1.2 becomes −1 and is moved to 0, and −2.5 becomes −2 and
                // throws.
                while (offset < arraySize - 1 && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    // A truncated coordinate below −1 or above width (or height) ends sampling
                    // with z1.i.h. Only −1 and exactly width or height are pulled in, to 0 or to
                    // width − 1 and height − 1.
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw z1.i.h
                    }
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset += 2
                }
                // Runs the same check from the last pair backwards, so a trailing run of border
                // points is also fixed; points in the middle of the row are never adjusted.
                nudged = true
                offset = arraySize - 2
                while (offset >= 0 && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw z1.i.h
                    }
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset -= 2
                }

                for (i in 0 until arraySize step 2) {
                    try {
                        // Columns whose mapped point makes source.b return true are set in output
                        // row y. An ArrayIndexOutOfBoundsException from these calls is rethrown as
                        // z1.i.h.
                        if (source.b(points[i].toInt(), points[i + 1].toInt())) {
                            outputBuffer.f(i / 2, y)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw z1.i.h
                    }
                }
            }
            return outputBuffer
        }

        /**
         * Compares only each node's a_3 and the length of its b, not the b values, so paths with
         * the same commands and value counts match even when their numbers differ. A null on
         * either side, or both, gives false.
         */
        @JvmStatic
        fun nodesMatch(first: Array<I.e_2>?, second: Array<I.e_2>?): Boolean {
            if (first == null || second == null) return false
            if (first.size != second.size) return false
            for (i in first.indices) {
                val node = first[i]
                val other = second[i]
                if (node.a_3 != other.a_3 || node.b.size != other.b.size) {
                    return false
                }
            }
            return true
        }

        // Returns 0 when granted, -1 when the permission is denied, -2 when its app op is not allowed.
        @JvmStatic
        fun checkPermission(context: Context, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // A plain denial of the permission for this process is returned before any app op is
            // looked up.
            if (context.checkPermission(permission, myPid, myUid) == -1) {
                return -1
            }
            val sdk = Build.VERSION.SDK_INT
            // op comes from F.b_2.c only on SDK 23 and above; when it is null the app-op step is
            // skipped and the result is 0.
            val op = if (sdk >= 23) F.b_2.c(permission) else null
            if (op != null) {
                // With no package name on the context, the first package registered for this uid
                // is used; a uid with no packages at all is treated as denied.
                if (packageName == null) {
                    val packages = context.packageManager.getPackagesForUid(myUid)
                    if (packages == null || packages.isEmpty()) {
                        return -1
                    }
                    packageName = packages[0]
                }
                val currentUid = Process.myUid()
                val currentPackage = context.packageName
                // On SDK 29 and above, when the uid and package still match this process, the op
                // is first checked for the Binder calling uid. Only if that returns 0 is it
                // checked again for this uid, with the package from F.i.a. A null manager counts
                // as mode 1.
                val mode = if (currentUid == myUid && currentPackage == packageName && sdk >= 29) {
                    val manager = F.i.b(context)
                    val callingUid = Binder.getCallingUid()
                    val callingMode = manager?.checkOpNoThrow(op, callingUid, packageName) ?: 1
                    if (callingMode == 0) {
                        manager?.checkOpNoThrow(op, myUid, F.i.a(context)) ?: 1
                    } else {
                        callingMode
                    }
                } else if (sdk >= 23) {
                    F.b_2.b(F.b_2.a(context) as AppOpsManager, op, packageName)
                } else {
                    1
                }
                // Any mode other than 0 is reported as -2, including the 1 substituted when no
                // manager is available.
                if (mode != 0) {
                    return -2
                }
            }
            return 0
        }

        /**
         * On SDK 23 and above only the top-level drawable is cleared. Below that, the call also
         * recurses into wrapped and contained drawables.
         */
        @JvmStatic
        fun clearColorFilterRecursive(drawable: Drawable) {
            if (Build.VERSION.SDK_INT >= 23) {
                drawable.clearColorFilter()
                return
            }
            drawable.clearColorFilter()
            if (drawable is InsetDrawable) {
                // The !! throws NullPointerException for an InsetDrawable that holds no inner
                // drawable.
                clearColorFilterRecursive(drawable.drawable!!)
                return
            }
            if (drawable is J.c_2) {
                // A J.c_2 is cast to J.d_2 and its k field is cleared recursively; the cast fails
                // if the object is not also a J.d_2.
                clearColorFilterRecursive((drawable as J.d_2).k)
                return
            }
            if (drawable is DrawableContainer) {
                // A container without constant state is left after its own clear, and null
                // children in the state are skipped.
                val state = drawable.constantState as DrawableContainer.DrawableContainerState?
                if (state != null) {
                    val count = state.childCount
                    for (i in 0 until count) {
                        val child = state.getChild(i) ?: continue
                        clearColorFilterRecursive(child)
                    }
                }
            }
        }

        @JvmStatic
        fun wrapDrawable(drawable: Drawable): Drawable {
            // The drawable is returned unchanged on SDK 23 and above or when it already is a
            // J.b_2. Otherwise a new J.d_2 is set up and given the drawable through d.
            if (Build.VERSION.SDK_INT >= 23 || drawable is J.b_2) {
                return drawable
            }
            val wrapper = J.d_2()
            wrapper.i = wrapper.b()
            wrapper.d(drawable)
            J.d_2.a()
            return wrapper
        }

        /**
         * Splits pathData into segments that each start at a command letter, then reads the
         * numbers after the letter into floats. For "M1 2Z" the loop yields node M with [1, 2],
         * and the trailing Z is added after the loop with no values.
         */
        @JvmStatic
        fun parsePathNodes(pathData: String): Array<I.e_2> {
            val nodes = ArrayList<I.e_2>()
            var end = 1
            var start = 0
            while (end < pathData.length) {
                // Advance to the next command letter; 'e'/'E' belong to exponents.
                while (end < pathData.length) {
                    val c = pathData[end]
                    // (c − 'Z')(c − 'A') ≤ 0 holds exactly when c lies between 'A' and 'Z', and
                    // likewise for lowercase, so this tests for an ASCII letter with two products.
                    if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                        break
                    }
                    end++
                }
                // Characters up to and including space are trimmed, and a segment that trims to
                // nothing adds no node.
                val segment = pathData.substring(start, end).trim { it <= ' ' }
                if (segment.isNotEmpty()) {
                    // z and Z take no numbers, so their node gets an empty array.
                    val values = if (segment[0] != 'z' && segment[0] != 'Z') {
                        try {
                            // A segment of n characters cannot hold more than n numbers, so
                            // results never overflows; copyFloatArray later trims it to count.
                            val results = FloatArray(segment.length)
                            val totalLength = segment.length
                            var startPosition = 1
                            var count = 0
                            while (startPosition < totalLength) {
                                var currentIndex = startPosition
                                var isPrevExponential = false
                                var secondDot = false
                                var foundSeparator = false
                                var endWithNegOrDot = false
                                while (currentIndex < segment.length) {
                                    when (segment[currentIndex]) {
                                        ' ' -> {
                                            isPrevExponential = false
                                            foundSeparator = true
                                        }
                                        'E', 'e' -> isPrevExponential = true
                                        ',' -> {
                                            isPrevExponential = false
                                            foundSeparator = true
                                        }
                                        '-' -> {
                                            // A minus sign that is not the first character of the
                                            // current number and does not follow e or E starts a
                                            // new number and is kept for it. So "10-5" reads as 10
                                            // and −5, while "1e-5" stays one value.
                                            if (currentIndex != startPosition && !isPrevExponential) {
                                                foundSeparator = true
                                                endWithNegOrDot = true
                                            }
                                            isPrevExponential = false
                                        }
                                        '.' -> {
                                            // A second decimal point also starts a new number, so
                                            // "0.5.5" reads as 0.5 and .5.
                                            if (!secondDot) {
                                                secondDot = true
                                            } else {
                                                foundSeparator = true
                                                endWithNegOrDot = true
                                            }
                                            isPrevExponential = false
                                        }
                                        else -> isPrevExponential = false
                                    }
                                    if (foundSeparator) break
                                    currentIndex++
                                }
                                // Back-to-back separators such as ", " give an empty range and add
                                // nothing.
                                if (startPosition < currentIndex) {
                                    results[count] = segment.substring(startPosition, currentIndex).toFloat()
                                    count++
                                }
                                // After a minus sign or second dot, the next number starts at that
                                // character; after a space or comma, it starts one past it.
                                startPosition = if (endWithNegOrDot) currentIndex else currentIndex + 1
                            }
                            copyFloatArray(results, count)
                        } catch (e: NumberFormatException) {
                            // A NumberFormatException from toFloat is rewrapped with the failing
                            // segment in the message.
                            throw RuntimeException("error in parsing \"$segment\"", e)
                        }
                    } else {
                        FloatArray(0)
                    }
                    nodes.add(I.e_2(segment[0], values))
                }
                // The letter at end starts the next segment, and scanning resumes one character
                // past it.
                start = end
                end++
            }
            // Adds a final one-letter command that the loop exited before emitting, such as the Z
            // in "M1 2Z" or a path that is just "z"; an empty string yields an empty array.
            if (end - start == 1 && start < pathData.length) {
                nodes.add(I.e_2(pathData[start], FloatArray(0)))
            }
            return nodes.toTypedArray()
        }

        /**
         * Errors from parsePathNodes propagate with only the segment in their message, because
         * that call sits outside the try; errors from I.e_2.b are rewrapped with the whole
         * pathData.
         */
        @JvmStatic
        fun parsePath(pathData: String): Path {
            val path = Path()
            val nodes = parsePathNodes(pathData)
            try {
                I.e_2.b(nodes, path)
                return path
            } catch (e: RuntimeException) {
                throw RuntimeException("Error in parsing $pathData", e)
            }
        }

        /**
         * Each element is rebuilt through the I.e_2 constructor that takes another I.e_2, keeping
         * the array's length and order.
         */
        @JvmStatic
        fun copyPathNodes(source: Array<I.e_2>): Array<I.e_2> =
            Array(source.size) { I.e_2(source[it]) }

        /**
         * From SDK 34 the lookup goes to M.a_2.b. Below that, the value is read untyped and
         * returned only if it is an instance of d.a_2, otherwise null, which includes a missing
         * key.
         */
        @JvmStatic
        fun getParcelableCompat(key: String, bundle: Bundle): Any? {
            return if (Build.VERSION.SDK_INT >= 34) {
                M.a_2.b(key, bundle)
            } else {
                val parcelable = bundle.getParcelable<Parcelable>(key)
                if (d.a_2::class.java.isInstance(parcelable)) parcelable else null
            }
        }
}
