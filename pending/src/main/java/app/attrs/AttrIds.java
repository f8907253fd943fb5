/*
 * Holds five constant arrays of attribute ids, grouped under names for color items, font families,
 * fonts, gradients and gradient items.
 */
package app.attrs;

// Styleable attribute id arrays.
public abstract class AttrIds {
    public static final int[] colorItemAttrs = { 16843173, 16843551, 16844359, 2130968629, 2130969241 };
    public static final int[] fontFamilyAttrs = { 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127 };
    public static final int[] fontAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969118, 2130969128, 2130969129, 2130969130, 2130969893 };
    public static final int[] gradientAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    /**
     * Shares its first id with colorItemAttrs.
     */
    public static final int[] gradientItemAttrs = { 16843173, 16844052 };
}
