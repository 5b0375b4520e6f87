package com.mibetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Request manager whose builder-returning methods hand back GlideRequest and GlideRequests, so
 * chained calls keep this app's typed builder instead of the plain Glide types.
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener requestListener) {
    // Returns this so the chain keeps the GlideRequests type rather than RequestManager.
    super.addDefaultRequestListener(requestListener);
    return this;
  }

  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Same as above: returns this to keep the subclass type in chains.
    super.applyDefaultRequestOptions(requestOptions);
    return this;
  }

  @CheckResult
  @NonNull @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // Every typed request is built here as a GlideRequest. The casts in asBitmap, asGif and
    // downloadOnly depend on the superclass creating its builders through this override.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  /**
   * Stores the given options as a GlideOptions instance, wrapping them if needed.
   */
  @Override
  public void setRequestOptions(@NonNull RequestOptions toSet) {
    // Stored options are always GlideOptions. A GlideOptions instance is passed through as is, and
    // any other RequestOptions is applied onto a fresh GlideOptions.
    super.setRequestOptions(toSet instanceof GlideOptions
        ? ((GlideOptions) toSet) : new GlideOptions().apply(toSet));
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  /**
   * Equivalent to calling asGlideDrawable()
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> asDrawable() {
    // Declared as RequestBuilder, but it always returns the GlideRequest from asGlideDrawable.
    return asGlideDrawable();
  }

  /**
   * Equvalent to calling as(Drawable.class)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> asGlideDrawable() {
    return (GlideRequest<Drawable>) (as(Drawable.class));
  }

  /**
   * Equivalent to calling asGlideFile()
   */
  @CheckResult
  @NonNull
  public RequestBuilder<File> asFile() {
    return asGlideFile();
  }

  /**
   * Equvalent to calling as(File.class) with the memory cache skipped.
   */
  @CheckResult
  @NonNull
  public GlideRequest<File> asGlideFile() {
    // File results skip the memory cache. Only the File request from this method gets that option,
    // not other types.
    return (GlideRequest<File>) as(File.class).apply(RequestOptions.skipMemoryCacheOf(true));
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  /**
   * Equivalent to calling downloadFile(Object o)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<File> download(@Nullable Object imageURI) {
    return downloadFile(imageURI);
  }

  /**
   * Equvalent to calling downloadOnly().load(Object o).
   */
  @CheckResult
  @NonNull
  public GlideRequest<File> downloadFile(@Nullable Object imageURI) {
    // Passing a null model is allowed and goes straight to the builder's load.
    return (GlideRequest<File>) downloadOnly().load(imageURI);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  /**
   * Equivalent to calling asDrawable().load(Drawable d)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable Drawable drawable) {
    // The value is a GlideRequest but is declared as RequestBuilder. Callers who need GlideRequest
    // methods use the matching loadXAsDrawable method instead.
    return (GlideRequest<Drawable>) asDrawable().load(drawable);
  }

  /**
   * Equivalent to calling asDrawable().load(Bitmap b)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) asDrawable().load(bitmap);
  }

  @NonNull
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Same as above: returns this to keep the subclass type in chains.
    super.setDefaultRequestOptions(requestOptions);
    return this;
  }

  /**
   * Equivalent to calling asDrawable().load(Uri uri)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable Uri string) {
    return (GlideRequest<Drawable>) asDrawable().load(string);
  }

  /**
   * Equivalent to calling asDrawable().load(File file)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) asDrawable().load(file);
  }

  /**
   * Equivalent to calling asDrawable().load(Integer id)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@DrawableRes @RawRes @Nullable Integer id) {
    // The id is meant to be a drawable or raw resource.
    return (GlideRequest<Drawable>) asDrawable().load(id);
  }

  /**
   * Equivalent to calling asDrawable().load(Object o)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable Object model) {
    // With this many load overloads, a bare null argument will not compile. A null must be cast to
    // pick one overload.
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }

  /**
   * Equivalent to calling asDrawable().load(String str)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) asDrawable().load(string);
  }

  /**
   * Equivalent to calling asDrawable().load(URL url)
   */
  @Deprecated
  @CheckResult
  public RequestBuilder<Drawable> load(@Nullable URL url) {
    // Deprecated URL overload. Unlike the others, it does not declare a non-null result.
    return (GlideRequest<Drawable>) asDrawable().load(url);
  }

  /**
   * Equivalent to calling asDrawable().load(byte[] arr)
   */
  @CheckResult
  @NonNull
  public RequestBuilder<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }

  /**
   * Equivalent to calling loadBitmapAsDrawable(Bitmap b)
   */
  @CheckResult
  @NonNull
  public Object loadBitmapAsObject(@Nullable Bitmap bitmap) {
    // Returns Object, so callers must cast before using it as a request. The other loadXAsObject
    // methods behave the same way.
    return loadBitmapAsDrawable(bitmap);
  }

  /**
   * Equivalent to calling loadDrawableAsDrawable(Drawable d)
   */
  @CheckResult
  @NonNull
  public Object loadDrawableAsObject(@Nullable Drawable drawable) {
    return loadDrawableAsDrawable(drawable);
  }

  /**
   * Equivalent to calling loadUriAsDrawable(Uri uri)
   */
  @CheckResult
  @NonNull
  public Object loadUriAsObject(@Nullable Uri string) {
    return loadUriAsDrawable(string);
  }

  /**
   * Equivalent to calling loadFileAsDrawable(File file)
   */
  @CheckResult
  @NonNull
  public Object loadFileAsObject(@Nullable File file) {
    return loadFileAsDrawable(file);
  }

  /**
   * Equivalent to calling loadIntegerAsDrawable(Integer id)
   */
  @CheckResult
  @NonNull
  public Object loadIntegerAsObject(@DrawableRes @RawRes @Nullable Integer id) {
    return loadIntegerAsDrawable(id);
  }

  /**
   * Equivalent to calling loadAnyAsDrawable(Object o)
   */
  @CheckResult
  @NonNull
  public Object loadAnyAsObject(@Nullable Object model) {
    return loadAnyAsDrawable(model);
  }

  /**
   * Equivalent to calling loadStringAsDrawable(String str)
   */
  @CheckResult
  @NonNull
  public Object loadStringAsObject(@Nullable String string) {
    return loadStringAsDrawable(string);
  }

  /**
   * Equivalent to calling loadUrlAsDrawable(URL url)
   */
  @Deprecated
  @CheckResult
  public Object loadUrlAsObject(@Nullable URL url) {
    return loadUrlAsDrawable(url);
  }

  /**
   * Equivalent to calling loadBytesAsDrawable(byte[] arr)
   */
  @CheckResult
  @NonNull
  public Object loadBytesAsObject(@Nullable byte[] model) {
    return loadBytesAsDrawable(model);
  }

  /**
   * Equivalent to calling asDrawable().load(Bitmap b)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadBitmapAsDrawable(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) asDrawable().load(bitmap);
  }

  /**
   * Equivalent to calling asDrawable().load(Drawable d)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadDrawableAsDrawable(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) asDrawable().load(drawable);
  }

  /**
   * Equivalent to calling asDrawable().load(Uri uri)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadUriAsDrawable(@Nullable Uri string) {
    return (GlideRequest<Drawable>) asDrawable().load(string);
  }

  /**
   * Equivalent to calling asDrawable().load(File file)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadFileAsDrawable(@Nullable File file) {
    return (GlideRequest<Drawable>) asDrawable().load(file);
  }

  /**
   * Equivalent to calling asDrawable().load(Integer id)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadIntegerAsDrawable(@DrawableRes @RawRes @Nullable Integer id) {
    return (GlideRequest<Drawable>) asDrawable().load(id);
  }

  /**
   * Equivalent to calling asDrawable().load(Object o)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadAnyAsDrawable(@Nullable Object model) {
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }

  /**
   * Equivalent to calling asDrawable().load(String str)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadStringAsDrawable(@Nullable String string) {
    return (GlideRequest<Drawable>) asDrawable().load(string);
  }

  /**
   * Equivalent to calling asDrawable().load(URL url)
   */
  @Deprecated
  @CheckResult
  public GlideRequest<Drawable> loadUrlAsDrawable(@Nullable URL url) {
    return (GlideRequest<Drawable>) asDrawable().load(url);
  }

  /**
   * Equivalent to calling asDrawable().load(byte[] arr)
   */
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> loadBytesAsDrawable(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }
}
