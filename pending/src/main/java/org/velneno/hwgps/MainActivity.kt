// The inlined internals of the progress drawable's visibility change (its animator's reset and
// redraw) that MainActivity.updateProgressDrawable carried; it now calls the drawable's public
// setVisible(visible, restart), which does this. Kept as text, not built.
    fun updateProgressDrawable() {
        try {
            val drawable = progressDrawable
            if (drawable != null) {
                val frame = drawable.h
                val animator = drawable.j
                val status = FirmwareUpdater.getState()
                val label = pendingLabel
                if (!status.toProgressState().isActive && !hasProgressLabel(label)) {
                    // This reset has its own catch so that i(false) below still runs if the reset
                    // throws.
                    try {
                        // Both p fields are reset to -1 together, and only when state.p is not
                        // already -1, so repeated calls with nothing active do no redraw work.
                        val state = animator.b
                        if (state.p != -1) {
                            animator.a.p = -1
                            state.p = -1
                            if (!animator.a()) {
                                frame.e = true
                                drawable.g()
                                drawable.k()
                                drawable.invalidateSelf()
                            }
                        }
                    } catch (_: Throwable) {
                    }
                    drawable.i(false)
                } else {
                    drawable.i(true)
                    val state = animator.b
                    if (state.p != -1) {
                        animator.a.p = -1
                        state.p = -1
                        if (!animator.a()) {
                            frame.e = true
                            drawable.g()
                            drawable.k()
                            drawable.invalidateSelf()
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

