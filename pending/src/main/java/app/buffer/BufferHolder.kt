// Moved out of src/main/java/app/buffer/BufferHolder.kt: its kinds 1 and 5 (holders of an unknown
// library block type C1.a_2), kind 6 (a copy of appcompat's AlertDialog.Builder, which needs the
// package-private AlertController) and kind 7's recycle (kotlinx-serialization's CharArrayPool
// internals). No caller reaches them. Kept as text only.

package app.buffer

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AbsListView
import android.widget.ListAdapter
import androidx.appcompat.app.AlertController
import androidx.appcompat.app.AlertController.RecycleListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Collections
import kotlin.math.abs

// Members of class BufferHolder

    constructor(count: Int, block: C1.a_2?) {
        // Kind 1 wraps the single block in a one-element array, so data holds an array here just
        // as it does in the two-block constructor.
        kind = 1
        this.count = count
        data = arrayOf(block)
    }

    /**
     * Kind 5 keeps the caller's array itself, which may be null, instead of wrapping it.
     */
    constructor(count: Int, blocks: Array<C1.a_2>?) {
        kind = 5
        this.count = count
        data = blocks
    }

    /**
     * Resolves the context's default dialog theme by passing 0 as the theme id, then hands the
     * result to the kind 6 constructor below, where it becomes count.
     */
    constructor(context: Context) : this(context, AlertDialog.resolveDialogTheme(context, 0))

    /**
     * Kind 6 holds dialog parameters. Count keeps the requested theme id, which createDialog later
     * passes to the AlertDialog constructor, while the params' context is themed with the resolved
     * id.
     */
    constructor(context: Context, count: Int) {
        kind = 6
        data = AlertController.AlertParams(ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, count)))
        this.count = count
    }

    /**
     * Also kind 1, but with a two-element array and count fixed at 62 instead of a caller-supplied
     * value.
     */
    constructor(block1: C1.a_2?, block2: C1.a_2?) {
        kind = 1
        count = 62
        data = arrayOf(block1, block2)
    }

    /**
     * Works only for kind 6, because data is cast to AlertParams. Each non-null field is copied
     * onto the new dialog's controller, and nothing is shown yet.
     */
    fun createDialog(): AlertDialog {
        val p = data as AlertController.AlertParams
        val dialog = AlertDialog(p.mContext, count)

        val customTitleView = p.mCustomTitleView
        val controller = dialog.mAlert
        // A custom title view replaces the built-in title and icon entirely, so p.mTitle and
        // p.mIcon are ignored in that case.
        if (customTitleView != null) {
            controller.mCustomTitleView = customTitleView
        } else {
            val title = p.mTitle
            if (title != null) {
                controller.mTitle = title
                val titleView = controller.mTitleView
                titleView?.setText(title)
            }
            val icon = p.mIcon
            if (icon != null) {
                controller.mIcon = icon
                val iconView = controller.mIconView
                // The icon view is made visible only when an icon was supplied.
                iconView?.visibility = View.VISIBLE
                iconView?.setImageDrawable(icon)
            }
        }
        val message = p.mMessage
        if (message != null) {
            controller.mMessage = message
            val messageView = controller.mMessageView
            messageView?.setText(message)
        }
        val positiveText = p.mPositiveButtonText
        if (positiveText != null) {
            // The values -1, -2 and -3 equal DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
            // BUTTON_NEUTRAL, and each button is registered only when it has text.
            controller.d(-1, positiveText, p.mPositiveButtonListener)
        }
        val negativeText = p.mNegativeButtonText
        if (negativeText != null) {
            controller.d(-2, negativeText, p.mNegativeButtonListener)
        }
        val neutralText = p.mNeutralButtonText
        if (neutralText != null) {
            controller.d(-3, neutralText, p.mNeutralButtonListener)
        }
        // A list is built when either items or an adapter is given. The multi-choice branch passes
        // the items and the new list view to U2.j_2. Otherwise a caller's adapter wins over a
        // CheckedItemAdapter built from the items.
        if (p.mItems != null || p.mAdapter != null) {
            val recycleListView = p.mInflater.inflate(controller.mListLayout, null) as RecycleListView
            var simpleAdapter: ListAdapter
            if (p.mIsMultiChoice) {
                simpleAdapter = U2.j_2(
                    p,
                    p.mContext,
                    controller.mMultiChoiceItemLayout,
                    p.mItems,
                    recycleListView
                )
            } else {
                var itemLayout = if (p.mIsSingleChoice) {
                    controller.mSingleChoiceItemLayout
                } else {
                    controller.mListItemLayout
                }
                simpleAdapter = p.mAdapter
                    ?: AlertController.CheckedItemAdapter(p.mContext, itemLayout, android.R.id.text1, p.mItems)
            }
            controller.mAdapter = simpleAdapter
            controller.mCheckedItem = p.mCheckedItem
            // The plain click listener takes precedence, and the checkbox listener is attached
            // only when no plain one is set.
            if (p.mOnClickListener != null) {
                recycleListView.setOnItemClickListener(h.c_2(p, controller))
            } else if (p.mOnCheckboxClickListener != null) {
                recycleListView.setOnItemClickListener(
                    h.d_2(
                        p,
                        recycleListView,
                        controller
                    )
                )
            }
            // Without single or multiple choice, the list keeps its default choice mode.
            if (p.mIsSingleChoice) {
                recycleListView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            } else if (p.mIsMultiChoice) {
                recycleListView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            }
            controller.mListView = recycleListView
        }
        val customView = p.mView
        if (customView != null) {
            controller.mView = customView
            controller.mViewSpacingSpecified = false
        }
        dialog.setCancelable(p.mCancelable)
        // Touching outside cancels the dialog only when it is cancelable.
        if (p.mCancelable) {
            dialog.setCanceledOnTouchOutside(true)
        }

        // this is called but both arguments are null
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)

        val onKeyListener = p.mOnKeyListener
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener)
        }
        return dialog
    }

    /**
     * Works only for kind 7. Under the pool's lock, the char array is added and pool.b grows by
     * its length only while the sum stays below t2.a_2.a; otherwise the array is not kept.
     * Example: b 1000, array 128 and limit 2048 give b 1128.
     */
    fun recycle() {
        val pool: t2.c_2 = t2.b_2.c
        val h: CharArray = data as CharArray
        synchronized(pool) {
            val i: Int = pool.b
            if (h.size + i < t2.a_2.a) {
                pool.b = i + h.size
                pool.a.addLast(h)
            }
            Unit
        }
    }

    /**
     * Only records the text and listener in the kind 6 params, and nothing changes on screen until
     * createDialog builds a dialog from them.
     */
    fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
        (data as AlertController.AlertParams).mPositiveButtonText = text
        (data as AlertController.AlertParams).mPositiveButtonListener = listener
    }

    /**
     * Builds a fresh dialog on each call, so calling show twice gives two separate dialogs.
     */
    fun show(): AlertDialog {
        val alert: AlertDialog = createDialog()
        alert.show()
        return alert
    }

