// Branches of app/settings/TaskRunnable.kt kept as text (pages): ids 5-28 and the two secondary
// constructors (ids 12/13) run library internals (Material BottomSheetBehavior/TextInputLayout,
// AppCompat SearchView/Toolbar, LiveData, PreferenceGroup, RecyclerView StaggeredGridLayoutManager,
// fast-scroll/drawable helpers, BLESSED's callback/GATT plumbing, the pager's old FragmentStateAdapter bookkeeping); no caller creates these ids and
// they cannot compile against the libraries' public API.
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import app.sheet.SheetController
import app.scroll.ScrollAnimator
import app.drag.SheetSlideHelper
import app.receiver.SystemEventReceiver
import app.fragment.BaseFragment
import app.fragment.DismissListener
import app.fragment.PanelController
import app.bluetooth.BluetoothController
import app.bluetooth.CallbackSource
import app.bluetooth.ConnectionCallbacks
import app.bluetooth.ConnectionState
import app.bluetooth.DeviceHolder
import app.bluetooth.GattClient
import app.tasks.ConnectTimeoutTask
import app.prefs.FocusTarget
import app.prefs.RefreshController
import app.prefs.ViewUpdater
import app.drawable.DrawableWrapper
import app.fastscroll.FadeAnimator
import app.ui.tint.TouchScrollView
import app.network2.PagerFragmentAdapter

    /**
     * Sets taskId to 13, so run() takes the ConnectionCallbacks branch; the source argument is not
     * stored anywhere.
     */
    constructor(target: ConnectionCallbacks, source: CallbackSource) : this(target, 13)

    /**
     * Sets taskId to 12 and ignores the Int argument; the cast to Any makes the call resolve to
     * the primary constructor instead of back to this overload, which would be the more specific
     * match for a SystemEventReceiver.
     */
    constructor(target: SystemEventReceiver, unused: Int) : this(target as Any, 12)

            /**
             * Clears the animating flag first. If behavior.M is non-null and isSettling() returns
             * true, the controller reapplies targetState itself. Otherwise targetState is passed
             * to behavior.C, but only when behavior.L equals 2; in every other case nothing more
             * happens.
             */
            5 -> {
                val sheet = target as SheetController
                sheet.animating = false
                val behavior = sheet.sheet as BottomSheetBehavior<*>
                val dragHelper = behavior.M
                if (dragHelper != null && dragHelper.isSettling()) {
                    sheet.applyState(sheet.targetState)
                } else if (behavior.L == 2) {
                    behavior.C(sheet.targetState)
                }
            }

            /**
             * Handles one frame of auto-scroll and then reposts itself with postOnAnimation. Each
             * early return below ends the loop, because nothing is posted after it.
             */
            6 -> {
                val sa = target as ScrollAnimator
                val view = sa.scrollView
                val config = sa.state
                if (!sa.running) {
                    return
                }
                // The first frame after a start gives startTime and lastTime the same clock
                // reading. It sets endTime to -1 so the time-out test below is skipped, and resets
                // speed to 0.5.
                if (sa.starting) {
                    sa.starting = false
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    config.startTime = now
                    config.endTime = -1L
                    config.lastTime = now
                    config.speed = 0.5f
                }
                // Because && binds tighter than ||, scrolling stops in two cases: an end time is
                // set and its duration has also passed, or canScroll() is false. Either way
                // running is cleared and no further frame is posted.
                if (config.endTime > 0L &&
                    AnimationUtils.currentAnimationTimeMillis() > config.endTime + config.duration ||
                    !sa.canScroll()) {
                    sa.running = false
                    return
                }
                // Sends the view one MotionEvent with action 3, the cancel action, so it abandons
                // any gesture it was tracking. The event is built with the current uptime and
                // recycled after use, and the flag is cleared so this happens once per request.
                if (sa.needsCancel) {
                    sa.needsCancel = false
                    val uptime = SystemClock.uptimeMillis()
                    val cancelEvent = MotionEvent.obtain(uptime, uptime, 3, 0f, 0f, 0)
                    view.onTouchEvent(cancelEvent)
                    cancelEvent.recycle()
                }
                // Only the starting branch above sets lastTime here, so a zero value means the
                // state was never started. Computing a delta from zero would produce one huge
                // jump.
                if (config.lastTime == 0L) {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }
                val currentTime = AnimationUtils.currentAnimationTimeMillis()
                val fraction = config.interpolate(currentTime)
                val elapsed = currentTime - config.lastTime
                config.lastTime = currentTime
                // The factor 4·f·(1−f) is 0 at fractions 0 and 1 and peaks at 1 when f is 0.5. For
                // example, with 16 ms elapsed and f = 0.25 the factor is 0.75, so the step is 12 ×
                // scale, truncated toward zero by toInt().
                val scrollBy = (elapsed * (-4.0f * fraction * fraction + fraction * 4.0f)
                        * config.scale).toInt()
                sa.listView.scrollListBy(scrollBy)
                view.postOnAnimation(this)
            }

            7 -> {
                val sh = target as SheetSlideHelper
                sh.setState(0)
            }

            /**
             * Reads lv.f and overwrites it with LiveData.k while holding lv.a's monitor, so the
             * read and the replacement happen as one step. setValue then runs after the monitor is
             * released.
             */
            8 -> {
                val lv = target as LiveData<Any?>
                val value = synchronized(lv.a) {
                    val pending = lv.f
                    lv.f = LiveData.k
                    pending
                }
                lv.setValue(value)
            }

            9 -> {
                val dl = target as DismissListener
                dl.callback.onDismiss(dl.dialog)
            }

            10 -> {
                val bf = target as BaseFragment
                if (bf.host != null) {
                    bf.ensureHost()!!
                }
            }

            11 -> {
                val pc = target as PanelController
                pc.setExpanded(true)
            }

            12 -> {
                val sr = target as SystemEventReceiver
                val callbacks = sr.target as BluetoothController
                callbacks.state!!
            }

            13 -> {
                val cb = target as ConnectionCallbacks
                cb.controller.state!!
            }

            14 -> {
                val cs = target as ConnectionState
                BluetoothController.handleState(cs.controller)
            }

            15 -> {
                val dh = target as DeviceHolder
                dh.gatt.connect()
            }

            16 -> {
                val ct = target as ConnectTimeoutTask
                val gattClient = ct.gatt as GattClient
                // Calls the client's own callback directly with gattHandle and the arguments 62
                // and 0, instead of waiting for the connection attempt to report back.
                gattClient.callback.onConnectionStateChange(gattClient.gattHandle, 62, 0)
            }

            17 -> {
                val vu = target as ViewUpdater
                vu.update()
            }

            18 -> {
                val ft = target as FocusTarget
                val root = ft.root
                root.focusableViewAvailable(root)
            }

            /**
             * Holds this runnable's monitor while clearing PreferenceGroup.S. This only excludes
             * other code that synchronizes on the same TaskRunnable instance.
             */
            19 -> {
                synchronized(this) {
                    (target as PreferenceGroup).S.clear()
                }
            }

            20 -> {
                val rc = target as RefreshController
                rc.refresh()
            }

            21 -> {
                val dw = target as DrawableWrapper
                // Tint is enabled before invalidateSelf(), so the redraw that follows already uses
                // it.
                dw.setTintEnabled(true)
                dw.invalidateSelf()
            }

            /**
             * Both phase 1 and phase 2 set phase 3 and animate from the current animatedValue down
             * to 0 over 500 ms, so the fade starts where the previous animation stopped. Only
             * phase 1 cancels the running animator first. Phase 3 and every other value leave the
             * animator untouched.
             */
            22 -> {
                val fa = target as FadeAnimator
                val animator = fa.animator
                val phase = fa.phase
                if (phase == 1) {
                    animator.cancel()
                    fa.phase = 3
                    val start = animator.animatedValue as Float
                    animator.setFloatValues(start, 0.0f)
                    animator.setDuration(500)
                    animator.start()
                } else if (phase == 2) {
                    fa.phase = 3
                    val start = animator.animatedValue as Float
                    animator.setFloatValues(start, 0.0f)
                    animator.setDuration(500)
                    animator.start()
                }
            }

            23 -> {
                val sg = target as StaggeredGridLayoutManager
                sg.C0()
            }

            24 -> {
                val til = target as TextInputLayout
                val endIcon = til.h.l
                // Jumping the drawables right after the click skips any state-change animation the
                // click would start.
                endIcon.performClick()
                endIcon.jumpDrawablesToCurrentState()
            }

            25 -> {
                val tsv = target as TouchScrollView
                // Clearing highlight before drawableStateChanged() makes the state refresh run
                // without it.
                tsv.highlight = null
                tsv.drawableStateChanged()
            }

            26 -> {
                val sac = target as SearchAutoComplete
                // The soft keyboard is requested only while sac.k is true, and sac.k is then set
                // to false. A later run therefore does nothing until sac.k is set again.
                if (sac.k) {
                    val imm = sac.getContext().getSystemService("input_method") as InputMethodManager
                    imm.showSoftInput(sac, 0)
                    sac.k = false
                }
            }

            27 -> {
                val tb = target as Toolbar
                val menuView = tb.c
                if (menuView != null) {
                    val submenu = menuView.y
                    submenu?.dismiss()
                }
            }

            28 -> {
                val pfa = target as PagerFragmentAdapter
                // isRestoring is cleared before gcFragments() runs, so gcFragments sees the
                // adapter as no longer restoring.
                pfa.isRestoring = false
                pfa.gcFragments()
            }

