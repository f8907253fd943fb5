/*
 * Builds and updates a MaterialButton's background from the shape model, tint, border, inset and
 * ripple settings held in its fields. updateInternalBackground creates a fill layer and a
 * border-only layer from the shape model, stacks them, insets them and wraps them with a ripple
 * and a mask. getShapeLayer and getOuterLayer find those layers again inside the built structure.
 * This lets updateShapeAppearance and updateTintColors change the live drawable without rebuilding
 * it. The fields must be set before updateInternalBackground runs, because it reads them all at
 * once.
 */
package app.view;

import app.ripple.ConsentRegistry;
import app.ripple.IntLookupFunction;
import app.ripple.ToolkitServiceConnection;
import app.shape.GearDirection;
import app.shape.ProbeLambda;
import app.shape.ScaleResult;
import app.shape.SpeedSegment;
import app.sync.CompatUtils;
import app.widget.ViewCompat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.WeakHashMap;

public final class MaterialButtonHelper {

    public static final boolean rippleSupported;
    public static final boolean isPreLollipop;

    /**
     * The four insets are applied by the InsetDrawable around the stacked layers.
     * setPaddingAdjusted changes insetTop and insetBottom and shifts the view's padding to match.
     */
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    /**
     * Read by both layer builders as the border width of the fill layer and of the border-only
     * layer.
     */
    public int extraSize;
    public int borderWidth;
    public PorterDuff.Mode tintMode;
    public ColorStateList tintList;
    public ColorStateList borderColor;
    public ColorStateList rippleColor;
    public Drawable maskDrawable;
    public boolean customFlag;
    /**
     * Holds the RippleDrawable once a background is built. Its layer 0 is the InsetDrawable that
     * wraps the fill and border layers, which is the nesting getShapeLayer unwraps.
     */
    public LayerDrawable layerDrawable;
    public int layerSetting;
    /**
     * When true, the border-only layer takes a colour resolved from a theme attribute; when false
     * it uses colour 0, which is fully transparent.
     */
    public boolean hasStrokeColorAttr = false;
    /**
     * When true, setPaddingAdjusted and the pre-API-23 path of updateShapeAppearance no longer
     * rebuild the background.
     */
    public boolean backgroundOverwritten = false;
    public boolean overrideFlag = false;
    public boolean defaultFlag = true;

    public final MaterialButton materialButton;

    public GearDirection shapeAppearanceModel;

    static {
        int i2 = Build.VERSION.SDK_INT;
        rippleSupported = true;
        // True for API 22 and below; on those levels updateShapeAppearance rebuilds the whole
        // background instead of updating the existing layers.
        isPreLollipop = i2 <= 22;
    }

    public MaterialButtonHelper(MaterialButton materialButton, GearDirection shapeAppearanceModel) {
        this.materialButton = materialButton;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    public final ProbeLambda getOuterLayer() {
        LayerDrawable layerDrawable = this.layerDrawable;
        // Returns null before any background is built or when there are fewer than two layers.
        // Otherwise it returns layer 2 when there are three or more layers, else layer 1.
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            return this.layerDrawable.getNumberOfLayers() > 2
                    ? (ProbeLambda) this.layerDrawable.getDrawable(2)
                    : (ProbeLambda) this.layerDrawable.getDrawable(1);
        }
        return null;
    }

    public final ScaleResult getShapeLayer(boolean z) {
        LayerDrawable layerDrawable = this.layerDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            // Index 1 holds the fill layer and index 0 the border-only layer, as stacked in
            // updateInternalBackground. So getShapeLayer(false) returns the fill and
            // getShapeLayer(true) returns the border layer.
            return rippleSupported
                    ? (ScaleResult) ((LayerDrawable) ((InsetDrawable) this.layerDrawable.getDrawable(0))
                                    .getDrawable())
                            .getDrawable(!z ? 1 : 0)
                    : (ScaleResult) this.layerDrawable.getDrawable(!z ? 1 : 0);
        }
        return null;
    }

    public final void updateShapeAppearance(GearDirection shapeAppearanceModel) {
        this.shapeAppearanceModel = shapeAppearanceModel;
        // Padding is saved and then restored around the rebuild, because replacing a view's
        // background can reset its padding from the new drawable.
        if (isPreLollipop && !this.backgroundOverwritten) {
            WeakHashMap weakHashMap = ViewCompat.viewMap;
            View view = this.materialButton;
            int paddingStart = view.getPaddingStart();
            int paddingTop = view.getPaddingTop();
            int paddingEnd = view.getPaddingEnd();
            int paddingBottom = view.getPaddingBottom();
            updateInternalBackground();
            view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
            return;
        }
        // Each layer that exists gets the new model in place, and missing layers are skipped, so
        // this is safe to call before a background has been built.
        if (getShapeLayer(false) != null) {
            getShapeLayer(false).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getShapeLayer(true) != null) {
            getShapeLayer(true).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getOuterLayer() != null) {
            getOuterLayer().setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    /**
     * Takes a new top inset i and a new bottom inset j2, and moves the padding by the difference
     * from the old insets. For example, insetTop 6 changed to 10 with paddingTop 16 gives
     * paddingTop 20. The padding is adjusted even when the background is not rebuilt.
     */
    public final void setPaddingAdjusted(int i, int j2) {
        WeakHashMap weakHashMap = ViewCompat.viewMap;
        View view = this.materialButton;
        int paddingStart = view.getPaddingStart();
        int paddingTop = view.getPaddingTop();
        int paddingEnd = view.getPaddingEnd();
        int paddingBottom = view.getPaddingBottom();
        int i2 = this.insetTop;
        int k2 = this.insetBottom;
        // The insets are stored before the rebuild so that the new InsetDrawable uses them.
        this.insetBottom = j2;
        this.insetTop = i;
        if (!this.backgroundOverwritten) {
            updateInternalBackground();
        }
        view.setPaddingRelative(
                paddingStart, paddingTop + i - i2, paddingEnd, paddingBottom + j2 - k2);
    }

    public final void updateInternalBackground() {
        ScaleResult scaleResult = new ScaleResult(this.shapeAppearanceModel);
        MaterialButton materialButton = this.materialButton;
        scaleResult.attachContext(materialButton.getContext());
        scaleResult.setTintList(this.tintList);
        PorterDuff.Mode mode = this.tintMode;
        // The tint mode is applied only when set, so a null keeps the drawable's default mode.
        if (mode != null) {
            scaleResult.setTintMode(mode);
        }
        float f2 = this.borderWidth;
        ColorStateList colorStateList = this.borderColor;
        scaleResult.state.borderWidth = f2;
        scaleResult.invalidateSelf();
        SpeedSegment speedSegment = scaleResult.state;
        // Colours are compared by reference, and onStateChange runs only on a change so the
        // drawable re-resolves the colour for its current state.
        if (speedSegment.borderColors != colorStateList) {
            speedSegment.borderColors = colorStateList;
            scaleResult.onStateChange(scaleResult.getState());
        }
        // The second layer gets tint 0 so its fill is transparent and only its border, drawn with
        // the same width, can show.
        ScaleResult scaleResult2 = new ScaleResult(this.shapeAppearanceModel);
        scaleResult2.setTint(0);
        float f3 = this.borderWidth;
        int alphaMod =
                this.hasStrokeColorAttr ? CompatUtils.resolveViewColor(materialButton, 2130968876) : 0;
        scaleResult2.state.borderWidth = f3;
        scaleResult2.invalidateSelf();
        ColorStateList valueOf = ColorStateList.valueOf(alphaMod);
        SpeedSegment speedSegment2 = scaleResult2.state;
        if (speedSegment2.borderColors != valueOf) {
            speedSegment2.borderColors = valueOf;
            scaleResult2.onStateChange(scaleResult2.getState());
        }
        Drawable drawable;
        if (rippleSupported) {
            ScaleResult scaleResult3 = new ScaleResult(this.shapeAppearanceModel);
            this.maskDrawable = scaleResult3;
            // A tint of -1 is opaque white, so the mask covers the full shape and the ripple is
            // clipped to it.
            scaleResult3.setTint(-1);
            ColorStateList rippleColors = ConsentRegistry.convertColors(this.rippleColor);
            LayerDrawable layers = new LayerDrawable(new Drawable[] {scaleResult2, scaleResult});
            InsetDrawable insetDrawable =
                    new InsetDrawable(
                            layers,
                            this.insetLeft,
                            this.insetTop,
                            this.insetRight,
                            this.insetBottom);
            RippleDrawable rippleDrawable =
                    new RippleDrawable(rippleColors, insetDrawable, this.maskDrawable);
            drawable = rippleDrawable;
            // Storing the RippleDrawable here is what lets getShapeLayer and getOuterLayer reach
            // the layers later.
            this.layerDrawable = rippleDrawable;
        } else {
            GearDirection shapeAppearanceModel = this.shapeAppearanceModel;
            ScaleResult scaleResult4 = new ScaleResult(shapeAppearanceModel);
            IntLookupFunction materialShapeDrawableState =
                    new IntLookupFunction();
            materialShapeDrawableState.shape = scaleResult4;
            materialShapeDrawableState.active = false;
            ToolkitServiceConnection materialShapeDrawable =
                    new ToolkitServiceConnection(
                            materialShapeDrawableState);
            this.maskDrawable = materialShapeDrawable;
            materialShapeDrawable.setTintList(ConsentRegistry.convertColors(this.rippleColor));
            this.layerDrawable = new LayerDrawable(
                    new Drawable[] {
                        scaleResult2, scaleResult, this.maskDrawable
                    });
            drawable = new InsetDrawable(
                    this.layerDrawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        }
        materialButton.setInternalBackground(drawable);
        // The fill layer, if present, gets the level from layerSetting and the button's current
        // drawable state, so its colours match the button's state at once.
        ScaleResult shapeLayer = getShapeLayer(false);
        if (shapeLayer != null) {
            shapeLayer.applyLevel(this.layerSetting);
            shapeLayer.setState(materialButton.getDrawableState());
        }
    }

    public final void updateTintColors() {
        // Reapplies borderWidth and colours to the existing layers without rebuilding anything. It
        // does nothing until a background exists, and the border layer is updated only when the
        // fill layer is present.
        ScaleResult shapeLayer = getShapeLayer(false);
        ScaleResult shapeLayer2 = getShapeLayer(true);
        if (shapeLayer != null) {
            float f2 = this.borderWidth;
            ColorStateList colorStateList = this.borderColor;
            shapeLayer.state.borderWidth = f2;
            shapeLayer.invalidateSelf();
            SpeedSegment speedSegment = shapeLayer.state;
            if (speedSegment.borderColors != colorStateList) {
                speedSegment.borderColors = colorStateList;
                shapeLayer.onStateChange(shapeLayer.getState());
            }
            if (shapeLayer2 != null) {
                float f3 = this.borderWidth;
                int alphaMod = 0;
                if (this.hasStrokeColorAttr) {
                    alphaMod = CompatUtils.resolveViewColor(this.materialButton, 2130968876);
                }
                shapeLayer2.state.borderWidth = f3;
                shapeLayer2.invalidateSelf();
                ColorStateList valueOf = ColorStateList.valueOf(alphaMod);
                SpeedSegment speedSegment2 = shapeLayer2.state;
                if (speedSegment2.borderColors != valueOf) {
                    speedSegment2.borderColors = valueOf;
                    shapeLayer2.onStateChange(shapeLayer2.getState());
                }
            }
        }
    }
}
