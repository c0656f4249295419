/*
 * Tests Font, which is built from an asset path, a display name, six floats, style flags and a
 * generic data value. The typeface should load from the asset once and then come from a cache, and
 * the style flags should map to Typeface.BOLD_ITALIC. A missing asset should throw. A parcel round
 * trip should keep the fields, including data.
 */
package d.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Font<String> font(String path, String data) {
        // The six floats are all distinct so that a field read back into the wrong place would
        // show, and paddingBottom should come back as 6.
        return new Font<>(Uri.parse(path), "Sans", 1f, 2f, 3f, 4f, 5f, 6f, Font.STYLE_BOLD | Font.STYLE_ITALIC, data);
    }

    @Test
    public void loadsTheAssetByNameOnce() {
        Font<String> font = font("fonts/DejaVuSans.ttf", null);
        Typeface typeface = font.getTypeface(context);
        assertNotNull(typeface);
        // The second call returns the very same instance, so the typeface is cached.
        assertSame(typeface, font.getTypeface(context));
        assertEquals(Typeface.BOLD_ITALIC, font.toTypefaceStyle());
        // A missing asset throws a RuntimeException rather than returning null.
        assertThrows(RuntimeException.class, () -> font("fonts/none.ttf", null).getTypeface(context));
    }

    @Test
    public void travelsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        font("fonts/DejaVuSans.ttf", "data").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Font<?> copy = Font.CREATOR.createFromParcel(parcel);
        // A copy holding "data" equals a font with null data, so equals leaves data out.
        assertEquals(font("fonts/DejaVuSans.ttf", null), copy);
        assertEquals("Sans", copy.displayName);
        assertEquals(6f, copy.paddingBottom, 0f);
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, copy.style);
        assertEquals("data", copy.data);
    }
}
