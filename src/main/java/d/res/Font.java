/*
 * Describes a font: where its file lives, a display name, drawing offsets and padding, bold and
 * italic style bits, and an optional caller-defined payload. fromStyle builds one from a style
 * resource and fromArray builds several from an array of styles, and an optional DataParser reads
 * the payload from the same style. The Typeface is loaded on first use and cached per instance.
 * Instances can be written to a Parcel, and the payload survives only if it is Parcelable or
 * Serializable.
 */
package d.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Font<Data> implements Parcelable {
    /**
     * Location of the font file; equals and hashCode use it alone, so it must be non-null for them
     * to work.
     */
    public final Uri uri;
    public final String displayName;
    /**
     * Offsets and padding are stored as given, and Font itself never reads them.
     */
    public final float dx;
    public final float dy;
    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    /**
     * Bit set of STYLE_BOLD and STYLE_ITALIC.
     */
    public final int style;
    public final Data data;

    /**
     * Filled by getTypeface and not written to the Parcel, so a Font rebuilt from a Parcel loads
     * its typeface again.
     */
    private Typeface typeface;

    /**
     * Reads every field from the style's attributes, with 0 for missing numbers; the parser, if
     * given, gets the same style id so it can read its own payload.
     */
    public static <Data> Font<Data> fromStyle(Context context, int styleId, DataParser<Data> parser) {
        Font<Data> font;
        TypedArray a = context.obtainStyledAttributes(styleId, R.styleable.Res_f869b0ab_Font);
        try {
            font = new Font<>(
                Uri.parse(a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)),
                a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0f),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0f),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0f),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0f),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0f),
                a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0f),
                a.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, 0),
                parser != null ? parser.parseStyle(context, styleId) : null
            );
        } finally {
            // Recycling in finally returns the TypedArray even when reading or the parser throws.
            a.recycle();
        }
        return font;
    }

    public static <Data> Font<Data> fromStyle(Context context, int styleId) {
        return fromStyle(context, styleId, null);
    }

    public static <Data> Font<Data>[] fromArray(Context context, int arrayId) {
        return fromArray(context, arrayId, null);
    }

    /**
     * Each array item must be a style resource id; they become Fonts in order, all with the same
     * parser, and an item that is not a resource id gives id 0.
     */
    @SuppressWarnings("unchecked")
    public static <Data> Font<Data>[] fromArray(Context context, int arrayId, DataParser<Data> parser) {
        Font<Data>[] fonts;
        TypedArray a = context.getResources().obtainTypedArray(arrayId);
        try {
            // A raw array, since a generic array cannot be created; hence the unchecked warning.
            fonts = new Font[a.length()];
            for (int i = 0; i < fonts.length; i++) {
                fonts[i] = fromStyle(context, a.getResourceId(i, 0), parser);
            }
        } finally {
            a.recycle();
        }
        return fonts;
    }

    /**
     * flag becomes the style bit set.
     */
    public Font(Uri uri, String name, float dx, float dy, float pl, float pt, float pr, float pb, int flag, Data data) {
        this.uri = uri;
        this.displayName = name;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = pl;
        this.paddingTop = pt;
        this.paddingRight = pr;
        this.paddingBottom = pb;
        this.style = flag;
        this.data = data;
    }

    @Override
    public String toString() {
        return displayName != null ? displayName.toString() : null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by uri only, and hashCode follows it.
        return obj instanceof Font ? uri.equals(((Font<?>) obj).uri) : false;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    /**
     * The first call loads the font, and later calls return the cached instance and ignore their
     * context. A file URI loads from its path; any other URI is used whole as an asset path, e.g.
     * fonts/a.ttf.
     */
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            if ("file".equals(uri.getScheme())) {
                typeface = Typeface.createFromFile(uri.getPath());
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), uri.toString());
            }
        }
        return typeface;
    }

    public int toTypefaceStyle() {
        // Maps the bit set to a Typeface constant: style 3 gives BOLD_ITALIC, 2 gives ITALIC, and
        // other bits are ignored.
        boolean b = (style & STYLE_BOLD) == STYLE_BOLD;
        boolean i = (style & STYLE_ITALIC) == STYLE_ITALIC;
        if (b && i) {
            return Typeface.BOLD_ITALIC;
        } else if (b) {
            return Typeface.BOLD;
        } else if (i) {
            return Typeface.ITALIC;
        } else {
            return Typeface.NORMAL;
        }
    }

    public static final int STYLE_NORMAL = 0x0;
    public static final int STYLE_BOLD = 0x1;
    public static final int STYLE_ITALIC = 0x2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Font(Parcel) constructor exactly.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(paddingLeft);
        dest.writeFloat(paddingTop);
        dest.writeFloat(paddingRight);
        dest.writeFloat(paddingBottom);
        dest.writeInt(style);
        // A type tag goes before the payload so the reader knows how to decode it. Parcelable wins
        // when the payload is both, and any other payload is dropped and read back as null.
        if (data instanceof Parcelable) {
            dest.writeInt(DataParser.TYPE_PARCELABLE);
            dest.writeParcelable((Parcelable) data, flags);
        } else if (data instanceof Serializable) {
            dest.writeInt(DataParser.TYPE_SERIALIZABLE);
            dest.writeSerializable((Serializable) data);
        } else {
            dest.writeInt(DataParser.TYPE_UNKNOWN);
        }
    }

    @SuppressWarnings("unchecked")
    protected Font(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.displayName = in.readString();
        this.dx = in.readFloat();
        this.dy = in.readFloat();
        this.paddingLeft = in.readFloat();
        this.paddingTop = in.readFloat();
        this.paddingRight = in.readFloat();
        this.paddingBottom = in.readFloat();
        this.style = in.readInt();
        // Reads the tag written by writeToParcel; an unknown tag also leaves data null.
        switch (in.readInt()) {
            case DataParser.TYPE_PARCELABLE:
                // The app's class loader, so app-defined classes are found.
                this.data = (Data) in.readParcelable(Font.class.getClassLoader());
                break;
            case DataParser.TYPE_SERIALIZABLE:
                this.data = (Data) in.readSerializable();
                break;
            case DataParser.TYPE_UNKNOWN:
            default:
                this.data = null;
                break;
        }
    }

    /**
     * Uses the raw Font type because the payload type is not recorded; callers cast to the Font
     * type they expect.
     */
    public static final Creator<Font> CREATOR = new Creator<Font>() {
        @Override
        @SuppressWarnings("rawtypes")
        public Font createFromParcel(Parcel in) {
            return new Font(in);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };

    /**
     * Supplies the optional payload of a Font from the style being read; its constants also serve
     * as the parcel tags for that payload.
     */
    public interface DataParser<Data> {
        int TYPE_UNKNOWN = 0;
        int TYPE_PARCELABLE = 1;
        int TYPE_SERIALIZABLE = 2;

        Data parseStyle(Context context, int styleId);
    }
}
