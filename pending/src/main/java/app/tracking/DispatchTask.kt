// Kinds 6-10 of app.tracking.DispatchTask (src/main/java/app/tracking/DispatchTask.kt), kept as text:
// they call library internals (androidx.lifecycle and kotlin.time internals, an unknown `m0` handle,
// kotlinx-serialization descriptor internals) that the public APIs do not offer, and no caller in
// the project constructs DispatchTask with these kinds.
// Their imports were app.debuglog.CallbackDispatcher and kotlin.time.AbstractLongTimeSource.

        6 -> androidx.lifecycle.T_2.e(target as androidx.lifecycle.e0)
        7 -> AbstractLongTimeSource.a(target as AbstractLongTimeSource)
        8 -> {
            val handle = target as m0.d_2
            handle.e().a(m0.a_2(handle))
            Unit
        }
        9 -> {
            val serializer = target as p2.f_2
            r2.O_2.c(serializer, serializer.k)
        }
        10 -> {
            val context = target as r2.N_2
            b0.B_2.h("kotlin.Unit", p2.i.t, arrayOf<p2.e_2>(), CallbackDispatcher(context, 14))
        }
