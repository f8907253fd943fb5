/*
 * Shows a one-time, non-cancellable "new features" dialog built from Card entries, and tracks
 * which cards have already been answered. seenIds and markSeen share one preference string of
 * comma-separated card keys: seenIds parses it into a set, and markSeen adds new keys to that set
 * and writes it back. show lays out each card as a bold title plus either a SwitchCompat bound to
 * the card's prefKey or plain text. It then passes the switches and the switchless cards to the
 * Apply handler, and the whole card list to the Skip handler.
 */
package app.setup

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.device.DialogClickHandler
import app.prefs.PrefsNames
import app.settings.DialogClickListener2
import app.sync.CompatUtils
import app.tracking.OsrmSettings

import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.R

/**
 * Однократная плашка «Новые функции» с переключателями новых функций (см. [Card]).
 */
object FeatureIntro {

    /**
     * Preference key whose value is the comma-joined list of answered card keys; a card key
     * containing a comma would be read back as two entries.
     */
    private const val KEY_SEEN = "feature_intro_seen"
    /**
     * Preference key that markSeen overwrites with the same constant string on every call.
     */
    private const val KEY_LAST_VER = "feature_intro_last_version"

    /** Единый список фич плашки. */
    val hints: List<Card> = listOf(
        Card(
            key = "auto_geofilter_47",
            prefKey = "auto_geofilter",
            title = "Автоматический геофильтр",
            description = "Приложение само распознаёт глушение и подмену GPS: недостоверные данные отсекаются, " +
                "навигация по данным гироскопа и скорости от колёс. Выкл — ручной режим: фильтры по скорости колёс, " +
                "точности и порогам высоты в Настройках, раздел Геофильтр.",
            hide = false
        ),
        Card(
            key = "speed_autocalib_47",
            prefKey = "dr_speed_autocalib",
            title = "Автокалибровка скорости",
            description = "Приложение само подбирает коэффициент скорости по вашим поездкам — точность " +
                "инерциальной навигации растёт без ручной настройки. Выкл — коэффициент задаётся вручную " +
                "в Настройках, раздел Инерциальная навигация.",
            hide = false
        ),
        Card(
            key = "trust_return_v2_4935",
            prefKey = "trust_return_v2",
            title = "Быстрый возврат к GPS",
            description = "После глушения или подмены приложение быстрее возвращается на спутники, когда они снова " +
                "надёжны, и реже держит навигацию на гироскопе дольше нужного. Выкл — прежняя логика возврата.",
            hide = false
        ),
        Card(
            key = "nav_state_4953",
            prefKey = "nav_state_v1",
            title = "Плавный переход на DR",
            description = "Новый алгоритм перехода на Инерциальную навигацию, еще надежнее и стабильнее. Выкл — прежний алгоритм, Настройки / Геофильтр.",
            hide = false,
            twoScreens = false
        ),
        Card(
            key = "yaw_autocalib_4953",
            prefKey = "dr_yaw_autocalib",
            title = "Автокалибровка гироскопа",
            description = "Автоматический подбор коэффициента гироскопа под ваш автомобиль. Выкл — задать вручную в Настройки / Инерциальная навигация.",
            hide = false,
            twoScreens = false
        ),
        Card(
            key = "hw_fusion_4953",
            prefKey = null,
            title = "HW Fusion",
            description = "Долгожданная офф-лайн Инерциальная навигация — на вашем телефоне или прямо на ГУ. " +
                "Включить в HWGPS: Настройки / Инерциальная навигация / «Карта для коррекции DR» — выберите HW Fusion, " +
                "затем установите приложение HW Fusion в строке ниже.",
            twoScreens = false
        ),
        Card(key = "mm_gyro_gate_4963", prefKey = "mm_gyro_gate_v1",
            title = "Проверка по гироскопу",
            description = "Проверка по гироскопу на «медленных», параллельных съездах.",
            hide = true, twoScreens = true, fusionHint = "Работает только с HW Fusion."),
        Card(
            key = "findme_map_4963",
            prefKey = null,
            title = "Новый поиск места «Я здесь»",
            description = "Новый диалог указания местоположения «Я здесь» в режиме Инерциальной навигации. Нужен HW Fusion на ГУ.",
            twoScreens = false
        )
    )

    /** Ключи уже показанных карточек. */
    fun seenIds(context: Context): Set<String> {
        // A missing value and a null result both become the empty string, so nothing stored yields
        // an empty set.
        val raw = DeviceHelper.getPrefString(context, KEY_SEEN, "") ?: ""
        // Splitting "" gives one empty element, and "a,,b" gives a blank middle one; the blank
        // filter drops them, so "a,,b" yields {a, b}.
        return raw.split(',').filter { it.isNotBlank() }.toSet()
    }

    /** Добавляет ключи [answered] к просмотренным и запоминает версию плашки. */
    fun markSeen(context: Context, answered: Collection<Card>) {
        // Set union, so marking an already seen card adds no duplicate: seen {a} plus cards a and
        // b gives {a, b}.
        val merged = seenIds(context) + answered.map { it.key }
        // The whole set is rewritten each time rather than appended to, so the stored order
        // follows the set's iteration order.
        DeviceHelper.putPrefString(context, KEY_SEEN, merged.joinToString(","))
        DeviceHelper.putPrefString(context, KEY_LAST_VER, "40963")
    }

    /**
     * Показать плашку с карточками [unseen]: заголовок, под ним у каждой карточки название,
     * переключатель (если у неё есть [Card.prefKey]) и описание; ширина 85% экрана, не шире 1100 dp.
     */
    fun show(activity: MainActivity, unseen: ArrayList<Card>) {
        // For cards with a fusionHint, this flag decides whether they get a switch (true) or only
        // text with the hint appended (false).
        val accent = OsrmSettings.isNonStandard(activity)
        // Density converts the dp paddings below to pixels, with truncation; for example, 20 dp at
        // density 2.625 gives 52 px.
        val md = activity.resources.displayMetrics.density

        // Text sizes and the switch scale are read once, so every row uses the same values.
        val dims = CompatUtils.getScreenDimensions(activity)
        val switchScale = dims.switchScale
        val itemCommentSp = dims.itemCommentSp
        val cardTitleSp = dims.cardTitleSp
        val itemTitleSp = dims.itemTitleSp
        // цвет из темы, при ошибке — серый
        val textColor = try {
            CompatUtils.resolveColorOrDefault(activity, R.attr.hint_text_color, 0xFF888888.toInt())
        } catch (e: Exception) {
            0xFF888888.toInt()
        }

        // Holds all rows and the footer; it is later wrapped in a ScrollView, so a long card list
        // scrolls inside the dialog.
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * md).toInt(), (8 * md).toInt(), (20 * md).toInt(), (4 * md).toInt())
        }

        // Filled only in the switch branch of the loop, so it holds just the cards that get a
        // switch.
        val switches = mutableMapOf<Card, SwitchCompat>()
        // карточки, у которых в диалоге нет переключателя
        val visible = unseen.filter { card ->
            card.prefKey == null || (card.fusionHint != null && !accent)
        }

        // Cards are laid out in the order of unseen; each one ends up either in switches or, by
        // the same condition as visible, in the text-only branch.
        for (card in unseen) {
            val titleTv = card.title
            val key     = card.prefKey
            val af      = card.fusionHint
            val desc    = card.description
            val row = LinearLayout(activity)
                .apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, (10 * md).toInt(), 0, 0) }
            val tv = TextView(activity).apply {
                text = titleTv
                setTypeface(null, Typeface.BOLD)
                this.textSize = itemTitleSp
                setTextColor(textColor)
                // Zero width with weight 1 lets the title take all free space in the row and
                // pushes the switch holder to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            row.addView(tv)
            // Без переключателя: карточка без prefKey или fusion-карточка при !accent.
            if (key == null || (af != null && !accent)) {
                // In the text-only branch, the row holds just the title, and continue skips switch
                // creation, so the card never enters switches.
                view.addView(row)
                // у fusion-карточки к описанию добавляется подсказка
                val descTv = TextView(activity).apply {
                    // For example, the gyro check card with accent false shows its description
                    // followed by its fusionHint, while a card with a null prefKey shows its
                    // description alone.
                    text = if (af != null && !accent) "$desc $af" else desc
                    this.textSize = itemCommentSp
                    setTextColor(textColor)
                    setPadding(0, (4 * md).toInt(), 0, (10 * md).toInt())
                }
                view.addView(descTv)
                continue
            }
            // исходное значение — сохранённое, иначе включено
            val switch = SwitchCompat(activity, null).apply {
                // If the preferences file has no entry for the key, the switch starts on;
                // otherwise the stored boolean is used, with true as its fallback.
                isChecked = if (activity.getSharedPreferences(PrefsNames.prefsNameFor(activity), Context.MODE_PRIVATE).contains(key)) DeviceHelper.getPrefBoolean(activity, key, true) else true
                scaleX = switchScale
                scaleY = switchScale
            }
            switches[card] = switch
            // масштабированный переключатель в обёртке без обрезки; размер подгоняется после раскладки
            val swHolder = FrameLayout(activity).apply {
                // Scaling does not change a view's measured size, so a scaled switch can draw
                // beyond its bounds; turning off clipping here and on the row keeps it fully
                // visible.
                clipChildren = false
                clipToPadding = false
                addView(switch)
                // post queues the runnable on the UI thread, so the size adjustment runs after the
                // holder is attached and laid out rather than during construction.
                post(SwitchSizeUpdater(switch, this, dims, md))
            }
            row.clipChildren = false
            row.addView(swHolder)
            view.addView(row)
            val descTv = TextView(activity).apply {
                text = desc
                this.textSize = itemCommentSp
                setTextColor(textColor)
                setPadding(0, (4 * md).toInt(), 0, (10 * md).toInt())
            }
            view.addView(descTv)
        }

        // The footer ends the list in every dialog, whichever cards are shown.
        val footer = TextView(activity).apply {
            text = "Любую функцию можно включить или выключить позже в Настройках"
            this.textSize = itemCommentSp
            setTextColor(textColor)
            alpha = 0.7f
            setPadding(0, (10 * md).toInt(), 0, 0)
        }
        view.addView(footer)

        val titleTv = TextView(activity).apply {
            text = "Новые функции"
            this.textSize = cardTitleSp
            setTypeface(null, Typeface.BOLD)
            setTextColor(textColor)
            setPadding((20 * md).toInt(), (20 * md).toInt(), (20 * md).toInt(), (4 * md).toInt())
        }
        val builder = MaterialAlertDialogBuilder(activity).apply {
            setCustomTitle(titleTv)
            val scroll = ScrollView(activity).apply { addView(view) }
            setView(scroll)
            // Apply gets the switch map and the switchless cards, so each card of unseen reaches
            // the handler through one of the two collections.
            setPositiveButton("Применить", DialogClickHandler(activity, switches, visible, 2))
            // Skip gets the full unseen list, switch cards included.
            setNegativeButton("Пропустить", DialogClickListener2(6, activity, unseen))
            // With cancelling off, Back and outside taps do not close the dialog, so it ends only
            // through one of the two buttons.
            setCancelable(false)
        }

        val dialog = builder.create()
        // The window size is set after create and before show; if window is null, the default
        // width stays.
        dialog.window?.also { win ->
            val w = activity.resources.displayMetrics.widthPixels
            // 85% ширины экрана, не шире 1100 dp
            val pw = (w * 0.85f).toInt().coerceAtMost((1100 * md).toInt())
            // The width is 85% of the screen, capped at 1100 dp. At 1080 px and density 2.625 this
            // gives 918 px against a 2887 px cap, so 918. At 3000 px and density 1 it gives 2550
            // against 1100, so 1100.
            win.setLayout(pw, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
        // Dialog buttons are created by show, so their text size is set here; before show,
        // getButton returns null and the safe call would skip it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.textSize = itemTitleSp
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.textSize = itemTitleSp
    }
}
