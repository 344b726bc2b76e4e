/*
 * Reads color state lists and drawables from a styled attribute array. It first resolves resource
 * references through AppCompatResources and otherwise falls back to the TypedArray's own getters.
 */
package ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class ThemeResources {
        public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
                if (a.hasValue(index)) {
                        int resId = a.getResourceId(index, 0);
                        // getResourceId returns 0 when the attribute holds a literal value, such
                        // as a raw color, rather than a reference. In that case, or when the
                        // attribute is absent, the TypedArray getter below handles it.
                        if (resId != 0) {
                                ColorStateList csl = AppCompatResources.getColorStateList(context, resId);
                                if (csl != null) {
                                        return csl;
                                }
                        }
                }
                // For an undefined attribute, TypedArray returns null here.
                return a.getColorStateList(index);
        }

        public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
                if (a.hasValue(index)) {
                        int resId = a.getResourceId(index, 0);
                        if (resId != 0) {
                                // Loading through AppCompatResources lets referenced drawables
                                // such as vectors load where the framework's own loader may not.
                                Drawable drawable = AppCompatResources.getDrawable(context, resId);
                                if (drawable != null) {
                                        return drawable;
                                }
                        }
                }
                return a.getDrawable(index);
        }
}
