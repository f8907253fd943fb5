/*
 * When invoked, checks a latitude,longitude pair typed into an EditText. The text is trimmed,
 * split on commas and each piece trimmed. Anything but exactly two pieces shows a toast asking for
 * two comma-separated numbers. A non-number, or a value outside latitude -90..90 or longitude
 * -180..180, shows a range toast. Both failure cases then reopen the coordinate dialog with the
 * same two callbacks. A valid pair goes to onValid as two Doubles, and onInvalid is only passed on
 * to the reopened dialog.
 */
package app.setup;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CoordinateParser implements Function0<Unit> {
    public final Context context;
    public final Function0 onInvalid;
    public final Function2 onValid;
    public final EditText input;

    public CoordinateParser(EditText editText, Context context, Function0 function0, Function2 function2) {
        this.input = editText;
        this.context = context;
        this.onInvalid = function0;
        this.onValid = function2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        EditText editText = this.input;
        Context context = this.context;
        Function0 function0 = this.onInvalid;
        Function2 function2 = this.onValid;
        Regex regex = NavDialogs.coordsRegex;
        // A limit of 0 puts no cap on the splits; e.g. " 55.7, 37.6 " gives two pieces, while
        // "1,2,3" gives three and is rejected.
        Iterable iterable = StringsKt.split(StringsKt.trim((CharSequence) editText.getText().toString()), new String[]{","}, false, 0);
        ArrayList arrayList = new ArrayList();
        for (String part : (Iterable<String>) iterable) {
            arrayList.add(StringsKt.trim(part).toString());
        }
        if (arrayList.size() != 2) {
            Toast.makeText(context, "Два числа через запятую", 0).show();
            NavDialogs.showCoordsInputDialog(context, function0, function2);
        } else {
            Double latitude = StringsKt.toDoubleOrNull((String) arrayList.get(0));
            Double longitude = StringsKt.toDoubleOrNull((String) arrayList.get(1));
            // Both ranges are inclusive, so exactly 90 latitude or -180 longitude passes.
            if (latitude == null || longitude == null || !RangesKt.rangeTo(-90.0d, 90.0d).contains(latitude) || !RangesKt.rangeTo(-180.0d, 180.0d).contains(longitude)) {
                Toast.makeText(context, "Допустимы: lat -90..90, lon -180..180", 0).show();
                NavDialogs.showCoordsInputDialog(context, function0, function2);
            } else {
                function2.invoke(latitude, longitude);
            }
        }
        return Unit.INSTANCE;
    }
}
