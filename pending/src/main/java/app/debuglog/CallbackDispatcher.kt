// Branches of app/debuglog/CallbackDispatcher.kt kept as text: kind 9 (a kotlinx-coroutines
// CancellableContinuation state loop), 12 (kotlin.jvm.internal.TypeReference), 13-15
// (kotlinx-serialization descriptor internals). They copy library internals, no caller builds
// these kinds, and they cannot compile against the libraries' public API.
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection

         // The current state is re-read on every pass, so each attempt works from the latest
         // value. The loop repeats only while the result is e2.C_2.f.
         9 -> {
            val deferred = target as e2.o_2<*>
            val outcome = value as Boolean
            var stateResult: Any?
            // Retry the state transition until it is no longer asked to retry.
            do {
               val currentState =
                  e2.p0_2.c.get(deferred)
               stateResult = deferred.Q(currentState, outcome)
            } while (stateResult !== e2.C_2.d && stateResult !== e2.C_2.e && stateResult === e2.C_2.f)
            Unit
         }
         12 -> {
            val typeReference = target as TypeReference
            val typeProjection = value as KTypeProjection
            TypeReference.a(typeReference, typeProjection)
         }
         13 -> {
            val descriptor = target as p2.f_2
            val index = value as Int
            // index must be valid for both descriptor.f and descriptor.g, or the lookup throws.
            val name = descriptor.f[index]
            val elementDescriptor = descriptor.g[index].b()
            "$name: $elementDescriptor"
         }
         14 ->
            {
               val descriptorHolder = target as r2.N_2
               val descriptorBuilder = value as p2.a_2
               descriptorBuilder.b = descriptorHolder.b
               Unit
            }
         15 -> {
            val descriptorHolder = target as r2.Q_2
            val index = value as Int
            val name = descriptorHolder.e[index]
            "$name: ${descriptorHolder.h(index).b()}"
         }
