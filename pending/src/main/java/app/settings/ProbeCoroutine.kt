// ProbeCoroutine kinds 3-8: copies of library internals (an AppCompat font callback, ZXing's
// CaptureManager returning a scan result, ComponentActivity's back-press dispatch, Fragment
// StrictMode's death penalty, kotlinx HandlerDispatcher's resumeUndispatched, a serial executor's
// task wrapper). No project code creates a ProbeCoroutine of these kinds and they do not compile
// against the libraries' public API, so they left the build. Kept as text, not built.
// Imports they used: android.content.Intent, android.graphics.{Bitmap, BitmapFactory, Matrix, Rect,
// Typeface, YuvImage}, android.util.Log, androidx.fragment.app.strictmode.Violation,
// com.google.zxing.ResultMetadataType, kotlinx.coroutines.CancellableContinuation,
// kotlinx.coroutines.android.HandlerDispatcher, java.io.{ByteArrayOutputStream, File,
// FileOutputStream, IOException}.
            3 -> (first as H.b_2).j(second as Typeface)
            4 -> {
                val callback = first as D.a_2
                val barcodeResult = second as a2.a_2
                val result = barcodeResult.a
                val manager = callback.g as a2.h_2
                val activity = manager.a
                var imagePath: String? = null
                // The frame is saved only when manager.d is set; otherwise no image path extra is
                // added.
                if (manager.d) {
                    val sourceData = barcodeResult.b
                    val raw = sourceData.a
                    val rotation = sourceData.c
                    val rect = Rect(0, 0, raw.b, raw.c)
                    val image = YuvImage(raw.a, sourceData.b, raw.b, raw.c, null)
                    val stream = ByteArrayOutputStream()
                    // The frame becomes a JPEG at quality 90 and is decoded at half size, so
                    // 640x480 becomes 320x240. It is rotated if needed, then saved at quality 100.
                    image.compressToJpeg(rect, 90, stream)
                    val bytes = stream.toByteArray()
                    val options = BitmapFactory.Options()
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    }
                    try {
                        // Written to the activity cache directory under a unique temp name.
                        val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val output = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                        output.close()
                        imagePath = file.absolutePath
                    } catch (e: IOException) {
                        // A failed save only logs; the result is still sent, without an image
                        // path.
                        Log.w("h", "Unable to create temporary file and store bitmap! $e")
                    }
                }
                // Action and extra names follow the ZXing scan intent contract, so callers using
                // it can read the result.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(524288)
                intent.putExtra("SCAN_RESULT", result.text)
                intent.putExtra("SCAN_RESULT_FORMAT", result.barcodeFormat.toString())
                val rawBytes = result.rawBytes
                // Empty raw bytes are left out, just like null ones.
                if (rawBytes != null && rawBytes.isNotEmpty()) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = result.resultMetadata
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[ResultMetadataType.UPC_EAN_EXTENSION].toString()
                        )
                    }
                    val orientation = metadata[ResultMetadataType.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    val errorCorrectionLevel = metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val segments = metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?
                    if (segments != null) {
                        // Segments are numbered from 0 in iteration order.
                        var index = 0
                        for (segment in segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$index", segment)
                            index++
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }
                // -1 is Activity.RESULT_OK, and the result is set before manager.a() runs.
                activity.setResult(-1, intent)
                manager.a()
            }
            5 -> {
                val activity = first as h.l_2
                val dispatcher = second as b.A_2
                activity.c.a(b.g_2(dispatcher, activity))
            }
            6 -> {
                val name = first as String
                val violation = second as Violation
                // Logged first, then rethrown, so the penalty takes effect instead of being
                // swallowed here.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $name", violation)
                throw violation
            }
            7 -> {
                // resumeUndispatched resumes the continuation on this thread instead of posting
                // again through the dispatcher.
                @Suppress("UNCHECKED_CAST")
                with(first as CancellableContinuation<Unit>) {
                    (second as HandlerDispatcher).resumeUndispatched(Unit)
                }
            }
            8 -> {
                val executor = first as h.q_2
                val task = second as Runnable
                // finally makes executor.a() run even when the task throws, and the exception
                // still propagates.
                try {
                    task.run()
                } finally {
                    executor.a()
                }
            }
