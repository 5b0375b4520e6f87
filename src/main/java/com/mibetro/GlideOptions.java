/*
 * Builds Glide request options under one subclass type, so every chained call on a GlideOptions
 * returns GlideOptions rather than the base RequestOptions type. Static factories start from a new
 * instance and apply a single setting. The no-argument factories instead return one shared, locked
 * instance that is built on first use. Instance methods either forward to RequestOptions and cast
 * the result back, or store a value under a Glide Option key through set. Methods with an _2 or _3
 * suffix do the work, and the same-named methods without a suffix forward to them.
 */
package com.mibetro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Preconditions;

/**
 * Declares no per-instance fields, so a clone carries all of its state from RequestOptions. Only
 * the static fields below are shared between callers.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
    // Lazily created, auto-cloned shared instances for the static factories below.
    private static GlideOptions centerCropTransform2;
    private static GlideOptions centerInsideTransform1;
    private static GlideOptions circleCropTransform3;
    private static GlideOptions fitCenterTransform0;
    private static GlideOptions noAnimation5;
    private static GlideOptions noTransformation4;

    @CheckResult
    @NonNull
    public static GlideOptions bitmapTransform(@NonNull Transformation transformation) {
        // Each call returns a new, unlocked instance, which the caller may keep changing without
        // affecting anyone else.
        return new GlideOptions().transform(transformation);
    }

    @CheckResult
    @NonNull
    public static GlideOptions centerCropTransform() {
        if (centerCropTransform2 == null) {
            // autoClone makes the cached instance hand back a changed copy on any later mutating
            // call. Chaining on the shared result therefore cannot alter what the next caller of
            // centerCropTransform receives. Without it, one caller's extra settings would leak
            // into every later load that uses this factory.
            centerCropTransform2 = new GlideOptions().centerCrop_2().autoClone();
        }
        return centerCropTransform2;
    }

    @CheckResult
    @NonNull
    public static GlideOptions centerInsideTransform() {
        if (centerInsideTransform1 == null) {
            // Same build-once, autoClone-then-share pattern as centerCropTransform, so callers all
            // receive the same object.
            centerInsideTransform1 = new GlideOptions().centerInside_2().autoClone();
        }
        return centerInsideTransform1;
    }

    @CheckResult
    @NonNull
    public static GlideOptions circleCropTransform() {
        if (circleCropTransform3 == null) {
            circleCropTransform3 = new GlideOptions().circleCrop_2().autoClone();
        }
        return circleCropTransform3;
    }

    @CheckResult
    @NonNull
    public static GlideOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
        // Parameterized factories such as this one are never cached, because each argument
        // produces different options.
        return new GlideOptions().decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
        return new GlideOptions().diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
        return new GlideOptions().downsample(strategy);
    }

    @CheckResult
    @NonNull
    public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        // Goes through encodeFormat_2, so a null format fails at that method's null check before
        // anything is stored.
        return new GlideOptions().encodeFormat_2(format);
    }

    @CheckResult
    @NonNull
    public static GlideOptions encodeQualityOf(@IntRange(from = 0, to = 100) int quality) {
        // The 0 to 100 range is only an annotation for lint; encodeQuality_2 stores whatever int
        // arrives.
        return new GlideOptions().encodeQuality_2(quality);
    }

    @CheckResult
    @NonNull
    public static GlideOptions errorOf(@Nullable Drawable drawable) {
        return new GlideOptions().error(drawable);
    }

    @CheckResult
    @NonNull
    public static GlideOptions fitCenterTransform() {
        if (fitCenterTransform0 == null) {
            fitCenterTransform0 = new GlideOptions().fitCenter_2().autoClone();
        }
        return fitCenterTransform0;
    }

    @CheckResult
    @NonNull
    public static GlideOptions formatOf(@NonNull DecodeFormat format) {
        return new GlideOptions().format_2(format);
    }

    @CheckResult
    @NonNull
    public static GlideOptions frameOf(@IntRange(from = 0) long frameTimeMicros) {
        // The time is in microseconds, so a frame at 1.5 seconds is requested as 1500000.
        return new GlideOptions().frame_2(frameTimeMicros);
    }

    @CheckResult
    @NonNull
    public static GlideOptions noAnimation() {
        if (noAnimation5 == null) {
            // Shared and auto-cloned like the other no-argument factories; built with
            // dontAnimate_2, which touches only the GIF key.
            noAnimation5 = new GlideOptions().dontAnimate_2().autoClone();
        }
        return noAnimation5;
    }

    @CheckResult
    @NonNull
    public static GlideOptions noTransformation() {
        if (noTransformation4 == null) {
            // Uses the overriding dontTransform below, so the cached object keeps the GlideOptions
            // type.
            noTransformation4 = new GlideOptions().dontTransform().autoClone();
        }
        return noTransformation4;
    }

    @CheckResult
    @NonNull
    public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value's type to the Option's type at compile time, so
        // mismatched pairs do not compile.
        return new GlideOptions().set(option, value);
    }

    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(int width, int height) {
        // Width and height are set independently; see overrideOf(int) for the square form.
        return new GlideOptions().override(width, height);
    }

    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@Nullable Drawable drawable) {
        return new GlideOptions().placeholder(drawable);
    }

    @CheckResult
    @NonNull
    public static GlideOptions priorityOf(@NonNull Priority priority) {
        return new GlideOptions().priority(priority);
    }

    @CheckResult
    @NonNull
    public static GlideOptions signatureOf(@NonNull Key signature) {
        return new GlideOptions().signature(signature);
    }

    @CheckResult
    @NonNull
    public static GlideOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The multiplier scales the requested size; for example, 0.5 asks for half the target
        // width and height.
        return new GlideOptions().sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public static GlideOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        return new GlideOptions().skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public static GlideOptions timeoutOf(@IntRange(from = 0) int timeoutMs) {
        // Milliseconds, so 2500 means two and a half seconds; it is stored under the
        // HttpGlideUrlLoader key by timeout_2.
        return new GlideOptions().timeout_2(timeoutMs);
    }

    /**
     * Delegates to centerCrop_2. The same split applies to the other unsuffixed wrappers below.
     */
    @CheckResult
    @NonNull
    public GlideOptions centerCrop() {
        return centerCrop_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions centerInside() {
        return centerInside_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions circleCrop() {
        return circleCrop_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions disallowHardwareConfig() {
        // The unsuffixed name is the public entry point; the _2 form writes the Downsampler
        // option.
        return disallowHardwareConfig_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions dontAnimate() {
        return dontAnimate_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat encodeFormat) {
        return encodeFormat_2(encodeFormat);
    }

    @CheckResult
    @NonNull
    public GlideOptions encodeQuality(@IntRange(from = 0, to = 100) int quality) {
        return encodeQuality_2(quality);
    }

    @CheckResult
    @NonNull
    public GlideOptions fitCenter() {
        return fitCenter_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions format(@NonNull DecodeFormat format) {
        return format_2(format);
    }

    @CheckResult
    @NonNull
    public GlideOptions frame(@IntRange(from = 0) long frameTimeMicros) {
        return frame_2(frameTimeMicros);
    }

    @CheckResult
    @NonNull
    public GlideOptions optionalCircleCrop() {
        return optionalCircleCrop_2();
    }

    @CheckResult
    @NonNull
    public GlideOptions optionalTransform(@NonNull Transformation transformation) {
        return optionalTransform_2(transformation);
    }

    @CheckResult
    @NonNull
    public GlideOptions override(int size) {
        return override_2(size);
    }

    @CheckResult
    @NonNull
    public GlideOptions timeout(@IntRange(from = 0) int timeoutMs) {
        return timeout_2(timeoutMs);
    }

    @Deprecated
    @CheckResult
    @NonNull
    public GlideOptions transforms(@NonNull Transformation[] transformations) {
        // The array is handed to the varargs transforms_2 as is. Both paths are deprecated, and
        // transform(Transformation[]) is the non-deprecated equivalent.
        return transforms_2(transformations);
    }

    @CheckResult
    @NonNull
    public static GlideOptions errorOf(@DrawableRes int resourceId) {
        // Overloads are chosen by parameter type. A literal null cannot be an int, so
        // errorOf(null) resolves to the Drawable version above.
        return new GlideOptions().error(resourceId);
    }

    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(int size) {
        // Produces a square target: overrideOf(300) becomes override(300, 300) through override_2.
        return new GlideOptions().override_2(size);
    }

    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@DrawableRes int resourceId) {
        return new GlideOptions().placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions apply(@NonNull BaseRequestOptions other) {
        // apply copies the settings made on other into this instance. The cast holds because the
        // base method returns this instance or a clone of it, and both have the runtime type
        // GlideOptions.
        return (GlideOptions) super.apply(other);
    }

    @Override
    @NonNull
    public GlideOptions autoClone() {
        // After this call the instance is locked. Mutating calls then work on a copy instead of
        // changing this object.
        return (GlideOptions) super.autoClone();
    }

    @CheckResult
    @NonNull
    public GlideOptions centerCrop_2() {
        return (GlideOptions) super.centerCrop();
    }

    @CheckResult
    @NonNull
    public GlideOptions centerInside_2() {
        return (GlideOptions) super.centerInside();
    }

    @CheckResult
    @NonNull
    public GlideOptions circleCrop_2() {
        return (GlideOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public GlideOptions disallowHardwareConfig_2() {
        // Storing Boolean.FALSE tells Downsampler not to choose a hardware bitmap config when
        // decoding.
        return set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public GlideOptions dontAnimate_2() {
        // Only GIF decoding reads this key, so other resource types still animate or display as
        // usual.
        return set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions dontTransform() {
        // Drops any transformations set so far; the no-argument noTransformation factory caches
        // the result.
        return (GlideOptions) super.dontTransform();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public GlideOptions encodeFormat_2(@NonNull Bitmap.CompressFormat encodeFormat) {
        Option option = BitmapEncoder.COMPRESSION_FORMAT;
        // The null check runs before set, so a null format throws NullPointerException with this
        // message and stores nothing. The raw Option local lets set accept the format without a
        // generic type argument.
        Preconditions.checkNotNull(encodeFormat, "Argument must not be null");
        return set(option, encodeFormat);
    }

    @CheckResult
    @NonNull
    public GlideOptions encodeQuality_2(@IntRange(from = 0, to = 100) int quality) {
        // The int is autoboxed to Integer for the Option. The range is not checked here, so 150
        // would be stored unchanged.
        return set(BitmapEncoder.COMPRESSION_QUALITY, quality);
    }

    @CheckResult
    @NonNull
    public GlideOptions fitCenter_2() {
        return (GlideOptions) super.fitCenter();
    }

    /**
     * Sets the preferred format for decoded {@link android.graphics.Bitmap}s and GIF frames.
     */
    @CheckResult
    @NonNull
    public GlideOptions format_2(@NonNull DecodeFormat format) {
        // The check throws before either key is written, so a null format leaves both options
        // untouched. The same value goes under two keys because the bitmap Downsampler and the GIF
        // decoder each read their own option.
        Preconditions.checkNotNull(format);
        return set(Downsampler.DECODE_FORMAT, format)
                .set(GifOptions.DECODE_FORMAT, format);
    }

    @CheckResult
    @NonNull
    public GlideOptions frame_2(@IntRange(from = 0) long frameTimeMicros) {
        // The long is boxed to Long to match the option's value type.
        return set(VideoDecoder.TARGET_FRAME, frameTimeMicros);
    }

    @Override
    @NonNull
    public GlideOptions lock() {
        // Returns the same instance. From here on, mutating calls throw unless autoClone was
        // enabled.
        return (GlideOptions) super.lock();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, the load is limited to cached data and does not fetch from the source.
        return (GlideOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    public GlideOptions optionalCircleCrop_2() {
        // The optional form leaves a resource unchanged when the transformation cannot be applied
        // to its type, instead of failing the load.
        return (GlideOptions) super.optionalCircleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @CheckResult
    @NonNull
    public GlideOptions optionalTransform(@NonNull Class resourceClass,
                                                @NonNull Transformation transformation) {
        // The raw Class argument is passed to the generic optionalTransform_3, where Y is
        // inferred, so no type check links the class to the transformation.
        return optionalTransform_3(resourceClass, transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // Every key-based method above funnels through here, so the lock and auto-clone rules of
        // RequestOptions apply to them uniformly.
        return (GlideOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions signature(@NonNull Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions theme(@Nullable Resources.Theme theme) {
        return (GlideOptions) super.theme(theme);
    }

    @CheckResult
    @NonNull
    public GlideOptions timeout_2(@IntRange(from = 0) int timeoutMs) {
        // Only HttpGlideUrlLoader reads this key, so loads served by other model loaders ignore
        // the timeout.
        return set(HttpGlideUrlLoader.TIMEOUT, timeoutMs);
    }

    @CheckResult
    @NonNull
    public GlideOptions transform(@NonNull Class resourceClass,
                                        @NonNull Transformation transformation) {
        // The raw Class is forwarded to the generic transform_3, which makes the transformation
        // required for that resource class.
        return transform_3(resourceClass, transformation);
    }

    @Deprecated
    @SafeVarargs
    @CheckResult
    @NonNull
    public final GlideOptions transforms_2(@NonNull Transformation... transformations) {
        // @SafeVarargs is only legal on methods that cannot be overridden, which is why this
        // method and transform_2 are final.
        return (GlideOptions) super.transforms(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions useUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceExecutorPool) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceExecutorPool);
    }

    @Override
    @CheckResult
    public GlideOptions clone() {
        // The copy is unlocked, so it can be changed even when the source was locked or cached.
        return (GlideOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions error(@Nullable Drawable drawable) {
        return (GlideOptions) super.error(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions fallback(@Nullable Drawable drawable) {
        return (GlideOptions) super.fallback(drawable);
    }

    @CheckResult
    @NonNull
    public GlideOptions optionalTransform_2(@NonNull Transformation transformation) {
        // Unlike transform, this marks the transformation as optional, so resource types it cannot
        // handle pass through unchanged.
        return (GlideOptions) super.optionalTransform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions override(int width, int height) {
        // Single entry point for target size; override_2 and both overrideOf factories end up
        // here.
        return (GlideOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions placeholder(@Nullable Drawable drawable) {
        return (GlideOptions) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    public GlideOptions transform(@NonNull Transformation[] transformations) {
        // The array is passed directly as the varargs parameter of transform_2, so no new array is
        // built.
        return transform_2(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions error(@DrawableRes int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions fallback(@DrawableRes int resourceId) {
        return (GlideOptions) super.fallback(resourceId);
    }

    @CheckResult
    @NonNull
    public GlideOptions override_2(int size) {
        // Calls the overriding override(int, int), so the result is already typed as GlideOptions
        // without another cast.
        return override(size, size);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions placeholder(@DrawableRes int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions transform(@NonNull Transformation transformation) {
        // A single transformation is required: it is applied to every resource type it supports.
        return (GlideOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public <Y> GlideOptions optionalTransform_3(@NonNull Class<Y> resourceClass,
                                                @NonNull Transformation transformation) {
        // The transformation is applied only to resources of resourceClass and is skipped for
        // others.
        return (GlideOptions) super.optionalTransform(resourceClass, transformation);
    }

    /**
     * Applies several transformations combined, a single one directly, or nothing when none is given.
     */
    @SafeVarargs
    @CheckResult
    @NonNull
    public final GlideOptions transform_2(@NonNull Transformation... transformations) {
        // The cast is valid for the same reason as in apply: the base method returns this instance
        // or a clone of it.
        return (GlideOptions) super.transform(transformations);
    }

    @CheckResult
    @NonNull
    public <Y> GlideOptions transform_3(@NonNull Class<Y> resourceClass,
                                        @NonNull Transformation transformation) {
        // Unlike optionalTransform_3, this makes the transformation required for resources of
        // resourceClass.
        return (GlideOptions) super.transform(resourceClass, transformation);
    }
}
