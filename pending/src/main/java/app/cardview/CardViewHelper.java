/*
 * Manages the drawables of a MaterialCardView: a background shape, a foreground that is either a
 * plain shape or a layered ripple, shape and content icon, and the insets and content padding
 * around them. setShapeAppearance pushes one shape model into every shape drawable that exists, so
 * background, foreground and ripple stay matched. updateForeground picks the foreground by
 * clickability; the layered form is built lazily by createForegroundLayer, and its icon layer is
 * placed by updateLayerInsets and faded by setCheckedAnimated. Insets from wrapWithInset depend on
 * max elevation and getCornerInset, but only when compat padding is on.
 */
package app.cardview;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import card.BaseCardView;
import card.CardInsets;
import card.CardShadowDelegate;
import card.ShadowDrawable;

import com.google.android.material.card.MaterialCardView;

import config.ConfigCoroutine;

import motion.Interpolators;

import res.Styleable;

import ripple.RippleStates;

import shape.ConsentRegistry;
import shape.Filter;
import shape.FixedCornerSize;
import shape.GearDirection;
import shape.OfflineFeedProbe;
import shape.ScaleResult;

import app.status.StatusUtils;

import view.PermissionSets;
import view.ViewCompat;

import java.util.WeakHashMap;

public final class CardViewHelper 
{
    /**
     * Empty placeholder for the content layer when no drawable is given; on API levels above 28 it
     * is null.
     */
    public static final ColorDrawable compatColorDrawable = Build.VERSION.SDK_INT <= 28 ? new ColorDrawable() : null;
    /**
     * About 0.7071; (1 - cos45Deg) × radius is how far a rounded corner's arc sits in from the
     * card's edge along the diagonal.
     */
    public static final double cos45Deg = Math.cos(Math.toRadians(45.0));
    public int bgColor;
    public final ScaleResult backgroundShape;
    public final MaterialCardView cardView;
    public final ScaleResult foregroundShape;
    public int iconSize;
    public int padding;
    public int gravity;
    public Drawable currentForeground;
    public Drawable contentDrawable;
    public ColorStateList rippleColor;
    public ColorStateList iconTint;
    public GearDirection shapeAppearance;
    public ColorStateList strokeColor;
    public ScaleResult rippleShape;
    public RippleDrawable rippleDrawable;
    public LayerDrawable layerDrawable;
    public final Rect bounds = new Rect();
    /**
     * When true, updateBackground leaves the card's background untouched and rewraps only the
     * foreground.
     */
    public boolean hasBackground = false;
    public boolean checked;
    public final TimeInterpolator interpolator;
    public ValueAnimator animator;
    /**
     * Visibility of the content drawable from 0 (hidden) to 1 (shown); an animation starts from
     * it, so a reversal continues from the current point.
     */
    public float animationProgress = 0f;
    /**
     * Taken from a theme attribute, falling back to 300 ms; hideDuration works the same way.
     */
    public final int showDuration;
    public final int hideDuration;

    /**
     * Gives the inset a corner treatment needs for a corner of size f: OfflineFeedProbe takes (1 -
     * cos45°)·f, ConsentRegistry takes f/2, and any other treatment takes 0. With f = 16 these
     * give about 4.69 and 8.
     */
    public static float getCornerTreatmentInset(ConfigCoroutine cornerTreatment, float f)
    {
        if (cornerTreatment instanceof OfflineFeedProbe)
        {
            return (float) ((1.0 - cos45Deg) * (double) f);
        }
        else if (cornerTreatment instanceof ConsentRegistry)
        {
            return f / 2.0f;
        }

        return 0.0f;
    }

    /**
     * The background shape is built and resolved from the attributes first, because the builder
     * copies its shape model before any override is applied.
     */
    public CardViewHelper(MaterialCardView cardView, AttributeSet attributeSet) 
    {
        this.cardView = cardView;

        backgroundShape = new ScaleResult(cardView.getContext(), attributeSet, 2130969379, 2131887151);

        backgroundShape.initialize(cardView.getContext());

        backgroundShape.update();

        Filter builder = backgroundShape.state.shapeModel.toBuilder();

        TypedArray obtainStyledAttributes = cardView.getContext().obtainStyledAttributes(attributeSet, Styleable.materialCardView, 2130969379, 2131886369);
        
        // If the styled attributes hold a value at index 3, that one dimension replaces all four
        // corner sizes.
        if (obtainStyledAttributes.hasValue(3)) 
        {
            float dimension = obtainStyledAttributes.getDimension(3, 0.0f);
            builder.topLeftSize = new FixedCornerSize(dimension);
            builder.topRightSize = new FixedCornerSize(dimension);
            builder.bottomRightSize = new FixedCornerSize(dimension);
            builder.bottomLeftSize = new FixedCornerSize(dimension);
        }

        // Must be assigned before setShapeAppearance runs so that it receives the shape too.
        foregroundShape = new ScaleResult();

        setShapeAppearance(builder.build());

        interpolator = ConfigCoroutine.resolveInterpolator(cardView.getContext(), 2130969451, Interpolators.defaultInterpolator);

        showDuration = ConfigCoroutine.resolveDuration(cardView.getContext(), 2130969441, 300);

        hideDuration = ConfigCoroutine.resolveDuration(cardView.getContext(), 2130969440, 300);

        // Comes after every read from the TypedArray, because reading a recycled array is not
        // allowed.
        obtainStyledAttributes.recycle();
    }

    /**
     * Takes the largest treatment inset of the four corners, with each corner size resolved
     * against the background shape's current bounds, so the result follows both bounds and shape.
     */
    public float getCornerInset()
    {
        ScaleResult backgroundShape = this.backgroundShape;
        
        return Math.max(Math.max(getCornerTreatmentInset(shapeAppearance.topLeftCorner, backgroundShape.getTopLeftCornerSize()), getCornerTreatmentInset(shapeAppearance.topRightCorner, backgroundShape.state.shapeModel.topRightSize.getSize(backgroundShape.getBoundsF()))), Math.max(getCornerTreatmentInset(shapeAppearance.bottomRightCorner, backgroundShape.state.shapeModel.bottomRightSize.getSize(backgroundShape.getBoundsF())), getCornerTreatmentInset(shapeAppearance.bottomLeftCorner, backgroundShape.state.shapeModel.bottomLeftSize.getSize(backgroundShape.getBoundsF()))));
    }

    /**
     * Builds the ripple and the layer once and reuses them later; the layer holds ripple at the
     * bottom, the foreground shape next, and the content icon on top at index 2.
     */
    public LayerDrawable createForegroundLayer()
    {
        if (rippleDrawable == null)
        {
            int[] stateSet = RippleStates.stateSet;

            rippleShape = new ScaleResult(shapeAppearance);

            // The shape is passed as the mask, so the ripple is clipped to the card's outline;
            // setShapeAppearance keeps this shape current once it exists.
            rippleDrawable = new RippleDrawable(rippleColor, null, rippleShape);
        }

        if (layerDrawable == null)
        {
            Drawable[] layers = { rippleDrawable, foregroundShape, contentDrawable };

            layerDrawable = new LayerDrawable(layers);

            // Giving the icon layer an id lets setContentDrawable swap it later with
            // setDrawableByLayerId.
            layerDrawable.setId(2, 2131296656);
        }

        return layerDrawable;
    }

    /**
     * With compat padding off, every inset is 0. With it on, left and right get ceil(max elevation
     * + corner padding) and top and bottom get ceil(1.5 × max elevation + corner padding); corner
     * padding is getCornerInset() only when shouldAddCornerPadding holds. Max elevation 4 with no
     * corner padding gives 4 and 6.
     */
    public InsetCardDrawable wrapWithInset(Drawable drawable)
    {
        int maxElevation = 0;
        int cornerInset = 0;

        MaterialCardView cardView = this.cardView;

        if (cardView.getUseCompatPadding())
        {
            maxElevation = (int) Math.ceil((double) (cardView.getMaxCardElevation() + (shouldAddCornerPadding() ? getCornerInset() : 0.0f)));
            cornerInset = (int) Math.ceil((double) ((cardView.getMaxCardElevation() * 1.5f) + (shouldAddCornerPadding() ? getCornerInset() : 0.0f)));
        }
        
        return new InsetCardDrawable(drawable, maxElevation, cornerInset, maxElevation, cornerInset);
    }

    /**
     * Places the icon layer as an iconSize square inside a width × height card: it sits padding
     * from the chosen edges, and the opposite sides also take off both sides of the compat insets.
     * Does nothing until createForegroundLayer has built the layer.
     */
    public void updateLayerInsets(int width, int height)
    {
        int maxElevation = 0;
        int cornerInset = 0;

        if (layerDrawable != null)
        {
            MaterialCardView cardView = this.cardView;

            if (cardView.getUseCompatPadding())
            {
                // Doubled because wrapWithInset puts these insets on both sides of each axis; max
                // elevation 4 gives 12 vertically and 8 horizontally.
                cornerInset = (int) Math.ceil((double) ((cardView.getMaxCardElevation() * 1.5f + (shouldAddCornerPadding() ? getCornerInset() : 0.0f)) * 2.0f));
                maxElevation = (int) Math.ceil((double) ((cardView.getMaxCardElevation() + (shouldAddCornerPadding() ? getCornerInset() : 0.0f)) * 2.0f));
            }
            
            int gravity = this.gravity;

            // When gravity has every bit of 8388613 set, the icon is pinned padding from the right
            // edge: width 200, padding 16, iconSize 24 and no compat inset give left 160 and right
            // 16, a 24-pixel slot. Otherwise it is pinned padding from the left.
            int left = (gravity & 8388613) == 8388613 ? width - padding - iconSize - maxElevation : padding;

            // Same rule vertically: when every bit of 80 is set the icon sits padding above the
            // bottom edge, otherwise padding below the top.
            int bottom = (gravity & 80) == 80 ? padding : height - padding - iconSize - cornerInset;

            int right = (gravity & 8388613) == 8388613 ? padding : width - padding - iconSize - maxElevation;

            int top = (gravity & 80) == 80 ? height - padding - iconSize - cornerInset : padding;
            
            WeakHashMap weakHashMap = ViewCompat.viewMap;

            // Mirror the horizontal insets for right-to-left layouts
            if (cardView.getLayoutDirection() == 1)
            {
                int swap = left;
                left = right;
                right = swap;
            }
        
            layerDrawable.setLayerInset(2, left, top, right, bottom);
        }
    }

    /**
     * Does nothing while there is no content drawable. With animate set it runs from the current
     * progress to the target; otherwise it jumps straight there.
     */
    public void setCheckedAnimated(boolean checked, boolean animate)
    {
        Drawable contentDrawable = this.contentDrawable;

        if (contentDrawable != null)
        {
            if (animate)
            {
                float progress = checked ? 1.0f : 0.0f;

                // The duration is scaled by the distance left to travel: progress 0.25 going to
                // checked gives 300 × 0.75 = 225 ms.
                float scale = checked ? 1.0f - animationProgress : animationProgress;

                ValueAnimator animator = this.animator;

                if (animator != null) 
                {
                    // Cancelling the running animator first stops two animators writing progress
                    // at the same time.
                    animator.cancel();
                    this.animator = null;
                }
                
                this.animator = ValueAnimator.ofFloat(animationProgress, progress);

                this.animator.addUpdateListener(new PermissionSets(this, 1));
                this.animator.setInterpolator(interpolator);
                this.animator.setDuration((long) ((float) (checked ? showDuration : hideDuration) * scale));
                this.animator.start();

                return;
            }
            
            // Sets full or zero alpha directly and keeps animationProgress in step, so a later
            // animation starts from the right end.
            contentDrawable.setAlpha(checked ? 255 : 0);
            animationProgress = checked ? 1.0f : 0.0f;
        }
    }

    /**
     * A null drawable puts the placeholder into the icon layer.
     */
    public void setContentDrawable(Drawable drawable) 
    {
        if (drawable != null) 
        {
            Drawable wrapDrawableForTint = StatusUtils.wrapDrawableForTint(drawable);
            contentDrawable = wrapDrawableForTint;
            // mutate gives the drawable its own state, so the tint does not reach other users of
            // the same resource.
            wrapDrawableForTint = wrapDrawableForTint.mutate();
            contentDrawable = wrapDrawableForTint;
            wrapDrawableForTint.setTintList(iconTint);
            // Syncs alpha and progress with cardView.o without animating.
            setCheckedAnimated(cardView.o, false);
        } 
        else
        {
            contentDrawable = compatColorDrawable;
        }

        LayerDrawable layerDrawable = this.layerDrawable;

        if (layerDrawable != null) 
        {
            // Only replaces the layer if the layered foreground already exists; otherwise
            // createForegroundLayer picks up contentDrawable when it builds the layer.
            layerDrawable.setDrawableByLayerId(2131296656, contentDrawable);
        }
    }

    /**
     * Applies one shape model to the background, the foreground shape and, once created, the
     * ripple mask, so outline, foreground and ripple share a shape.
     */
    public void setShapeAppearance(GearDirection shapeAppearanceModel) 
    {
        shapeAppearance = shapeAppearanceModel;

        backgroundShape.setShapeAppearanceModel(shapeAppearanceModel);

        ScaleResult backgroundShape = this.backgroundShape;

        // Marked complex whenever the model is not a plain round rect at the current bounds.
        backgroundShape.complexShape = !backgroundShape.state.shapeModel.isRoundRect(backgroundShape.getBoundsF());

        ScaleResult interpolatingStyledMaterialShapeDrawable = this.foregroundShape;
        
        if (interpolatingStyledMaterialShapeDrawable != null) 
        {
            interpolatingStyledMaterialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        }

        // Stays null until createForegroundLayer runs.
        ScaleResult interpolatingStyledMaterialShapeDrawable2 = this.rippleShape;
        
        if (interpolatingStyledMaterialShapeDrawable2 != null) 
        {
            interpolatingStyledMaterialShapeDrawable2.setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    /**
     * True only when corner overlap prevention and compat padding are both on and the shape is a
     * round rect at its current bounds.
     */
    public boolean shouldAddCornerPadding() 
    {
        MaterialCardView cardView = this.cardView;

        if (cardView.getPreventCornerOverlap()) 
        {
            ScaleResult backgroundShape = this.backgroundShape;

            if (backgroundShape.state.shapeModel.isRoundRect(backgroundShape.getBoundsF()) && cardView.getUseCompatPadding()) 
            {
                return true;
            }
        }

        return false;
    }

    /**
     * If the card itself is not clickable, it climbs from the card through parents while
     * duplicateParentState is enabled and returns whether the last view reached is clickable. A
     * card without duplicateParentState therefore returns false.
     */
    public boolean isClickableInHierarchy() 
    {   
        View currentView = this.cardView;

        if (currentView.isClickable()) 
        {
            return true;
        }

        while (currentView.isDuplicateParentStateEnabled() && currentView.getParent() instanceof View) 
        {
            currentView = (View) currentView.getParent();
        }

        return currentView.isClickable();
    }

    /**
     * Clickable cards get the ripple layer and others get the plain foreground shape; nothing
     * changes on the view if the choice is the same object as before.
     */
    public void updateForeground() 
    {
        Drawable oldForeground = this.currentForeground;
        
        Drawable newForeground = isClickableInHierarchy() ? createForegroundLayer() : this.foregroundShape;
        
        this.currentForeground = newForeground;
        if (oldForeground != newForeground) 
        {
            // Before API 23, or when the foreground is not an InsetDrawable, it wraps afresh with
            // new insets. Otherwise it swaps the drawable inside the existing InsetDrawable and
            // keeps its insets.
            if (Build.VERSION.SDK_INT < 23 || !(this.cardView.getForeground() instanceof InsetDrawable)) 
            {
                cardView.setForeground(wrapWithInset(newForeground));
            } 
            else
            {
                ((InsetDrawable) this.cardView.getForeground()).setDrawable(newForeground);
            }
        }
    }

    /**
     * Computes the content offset from the corners, writes bounds shifted by it into cardView.h,
     * then sets the shadow delegate's padding.
     */
    public void updateContentPadding() 
    {
        float cornerInset;

        // The corner inset counts when overlap prevention is on and the shape is not a round rect,
        // or when shouldAddCornerPadding holds; otherwise it is 0.
        if ((cardView.getPreventCornerOverlap() && !backgroundShape.state.shapeModel.isRoundRect(backgroundShape.getBoundsF())) || shouldAddCornerPadding()) 
        {
            cornerInset = getCornerInset();
        } 
        else 
        {
            cornerInset = 0.0f;
        }

        // Subtracts the round-corner inset of the card radius when both flags are on, and the cast
        // truncates: corner inset 6.0 with radius 16 gives 6.0 - 4.686 = 1.314, so 1.
        int contentInset = (int) (cornerInset - (cardView.getPreventCornerOverlap() && cardView.getUseCompatPadding() ? (float) ((1.0 - cos45Deg) * (double) cardView.getCardViewRadius()) : 0.0f));
        
        int left = bounds.left + contentInset;
        int top = bounds.top + contentInset;
        int right = bounds.right + contentInset;
        int bottom = bounds.bottom + contentInset;

        MaterialCardView cardView = this.cardView;

        Rect rect = cardView.h;

        rect.set(left, top, right, bottom);

        CardShadowDelegate shadowDelegate = cardView.j;

        BaseCardView baseCardView = (BaseCardView) shadowDelegate.cardView;

        // With compat padding, each side gets the CardInsets padding rounded up from the shadow
        // drawable's padding and radius; without it, shadow padding is zero.
        if (baseCardView.getUseCompatPadding()) 
        {
            ShadowDrawable shadowDrawable = (ShadowDrawable) shadowDelegate.background;
            
            float shadowPadding = shadowDrawable.padding;
            float cornerRadius = shadowDrawable.radius;
            boolean preventCornerOverlap = baseCardView.getPreventCornerOverlap();
            
            shadowDelegate.setShadowPadding(
                (int) Math.ceil((double) CardInsets.horizontalPadding(shadowPadding, cornerRadius, preventCornerOverlap)),
                (int) Math.ceil((double) CardInsets.verticalPadding(shadowPadding, cornerRadius, preventCornerOverlap)),
                (int) Math.ceil((double) CardInsets.horizontalPadding(shadowPadding, cornerRadius, preventCornerOverlap)),
                (int) Math.ceil((double) CardInsets.verticalPadding(shadowPadding, cornerRadius, preventCornerOverlap))
            );
        }
        else
        {
            shadowDelegate.setShadowPadding(0, 0, 0, 0);
        }
    }

    /**
     * Background and foreground are both rewrapped so that their insets reflect the current
     * elevation and corner settings.
     */
    public void updateBackground() 
    {
        if (!hasBackground) 
        {
            cardView.setBackgroundInternal(wrapWithInset(backgroundShape));
        }

        cardView.setForeground(wrapWithInset(currentForeground));
    }
}
