/*
 * Loads, downloads and stores filter packs for a service. On creation it fills the ActiveAndroid
 * database from bundled asset folders when the pack table is empty, and retrieveFilters merges
 * installed database packs with getPreInstalledFilters into one sorted, cached list. Store
 * browsing goes through getStoreData and getStoreDetailData, which fetch JSON over OkHttp via
 * createRequest. download(Activity, ...) records the requested ids in SharedPreferences and shows
 * a progress dialog. For each pack it then fetches the detail list, writes preview and filter
 * files under the cache folder, and saves pack and filter rows, relaying progress to the listener
 * on the main thread. Two shared Flowable caches, storeObservable and filtersCacheObservable, are
 * reset at set points so the next call rebuilds them.
 */
package com.welrovik.ultralabtools.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply getPreInstalledFilters and may override getLocaleAssets; everything else in
 * the pack workflow lives here. httpClient and mainHandler are only set in onCreate, so requests
 * and downloads rely on onCreate having run.
 */
public abstract class BaseImageService extends BaseAbstractService {
    /**
     * Prefix that turns an asset-relative path into a URI. saveFiltersPacks uses it only for
     * preview photos, while filter paths stay relative to the assets folder, e.g.
     * filters/summer/a.png.
     */
    public static final String ASSETS_PREFIX = "file:///android_asset/";

    /**
     * Folder title where filters stored
     */
    public static final String FILTERS_PREFIX = "filters/";

    /**
     * Folder title where textures stored
     */
    public static final String TEXTURES_PREFIX = "textures/";

    /**
     * Preview image keyword in pack photos
     */
    public static final String PREVIEW_IMAGE = "PREVIEW_IMAGE";

    /**
     * Preview image keyword in pack photos
     */
    public static final String PREVIEW_IMAGE_LOWER = "preview_image";


    /**
     * Store server; the system property ultrapop.store.host points it at another host (runs and tests)
     */
    public static final String STORE_HOST = System.getProperty("ultrapop.store.host", "http://store.filterpacks.example");

    /**
     * Get data packs from store API URL
     */
    public static final String URL_GET_STORE_DATA = STORE_HOST + "/api/v3/application/store?" +
            "projectId=%s&idfa=%s&platform=1&withTextures=true";

    /**
     * Get data filters and textures from store API URL
     */
    public static final String URL_GET_STORE_DETAIL_DATA = STORE_HOST + "/api/v3/application/pack?" +
            "projectId=%s&productId=%s&idfa=%s&platform=1";

    /**
     * Get productIds by required ProductId and projectId
     */
    public static final String URL_GET_IDS = STORE_HOST + "/api/v3/application/pack?" +
            "projectId=%s&productId=%s&idfa=%s&platform=1";

    /**
     * Get productId for gift pack by promoCode
     */
    public static final String URL_CHECK_GIFT = STORE_HOST + "/api/pack/getproductidbypromocode?promoCode=%s&platform=1";

    /**
     * Http client for download
     */
    private OkHttpClient httpClient;

    /**
     * Handler which runs on UI thread
     */
    Handler mainHandler;

    /**
     * Cached store data request
     */
    private Flowable<List<StoreModel>> storeObservable;

    /**
     * Cached result of retrieveFilters. It is null until the first call, and saveDownloadedFilters
     * sets it back to null after a successful save so the next call queries the database again.
     */
    Flowable<List<FiltersPackModel>> filtersCacheObservable;

    /**
     * Subscription of the running download. The dialog's cancel listener and onDestroy dispose it,
     * and each call to download overwrites it.
     */
    private Disposable downloadDisposable;

    /**
     * Names of packs in INSTALLED state, appended by retrieveFilters' doOnNext only when not
     * already present. getInstalledPacks hands out this synchronized wrapper itself, so callers
     * see later additions.
     */
    protected List<String> installedPacks = Collections.synchronizedList(new ArrayList<>());

    /**
     * Ids of the packs in the current download. download stores the caller's own list here, not a
     * copy, and clears it on completion; getStoreData marks matching store entries as DOWNLOADING.
     */
    private List<String> currentDownloadingIds = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Per-call timeouts; createRequest adds a 60 second overall timeout on top of these.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Bound to the main looper so download listener callbacks, which start on io threads, can
        // be posted to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        // Fills the database from assets when the pack table is empty and warms
        // filtersCacheObservable; the emitted result is not observed here.
        saveInstalledFilters().subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // download may never have been called, so the disposable can still be null.
        if (downloadDisposable != null) {
            downloadDisposable.dispose();
        }
    }

    /**
     * Create Rx request by OkHttp
     *
     * @param url String to make request
     * @return RxJava2 observable for execute HTTP request
     */
    private Flowable<Response> createRequest(final String url) {

        // The HTTP call runs synchronously inside subscribe, so it uses whatever thread the caller
        // subscribes on. Nothing is sent until subscription, and each subscriber makes its own
        // call.
        return Flowable.create(new FlowableOnSubscribe<Response>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response> e) throws Exception {

                final Request request = new Request.Builder()
                        .url(url)
                        .build();
                // execute blocks until the response arrives and may throw IOException, which
                // Flowable.create turns into onError.
                final Response response = httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    e.onError(new IOException("Unexpected code " + response));
                }

                e.onNext(response);
                e.onComplete();
            }
        }, BackpressureStrategy.MISSING).timeout(60, TimeUnit.SECONDS);
    }

    /**
     * Turns each product id into its detail list and then into downloaded files and saved rows, on
     * the io scheduler. flatMap lets packs run concurrently, so listener calls from different
     * packs can interleave.
     */
    private Flowable<List<? extends Model>> download(List<String> list, final FiltersDownloadListener downloadListener) {

        return Flowable
                .fromCallable(() -> list)
                .flatMapIterable(strings -> strings)
                .flatMap(productId -> getStoreDetailData(productId))
                .flatMap(storeDetailModels -> downloadPack(storeDetailModels, downloadListener))
                .subscribeOn(Schedulers.io());
    }

    @android.support.annotation.NonNull
    private File getPackFolder(String title) {
        // Each pack gets its own folder under the app cache directory, e.g. title "summer" gives
        // <cache>/filtersPacks/summer.
        final File base = new File(IxdaRen.getCacheDirectory() + "/filtersPacks/");
        final File folder = new File(base, title);
        // A title such as "../x" resolves outside filtersPacks and is rejected before any folder
        // is created.
        if (!isInsideFolder(base, folder)) {
            throw new IllegalArgumentException("Invalid pack title: " + title);
        }
        // The mkdirs result is not checked; a failure surfaces later when a file is written into
        // the folder.
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }

        return folder;
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // Canonical paths resolve .. segments and symlinks before comparing. Appending the
            // separator keeps a sibling like filtersPacksOld from passing as inside filtersPacks,
            // while the folder itself counts as inside. If either path can't be resolved the
            // answer is false.
            final String basePath = base.getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copy assets to internal table
     */
    final boolean saveFiltersPacks() {
        // All inserts run in one ActiveAndroid transaction. Any Throwable leaves it unmarked, so
        // endTransaction in finally rolls it back and the method returns false; only a full pass
        // returns true.
        try {
            ActiveAndroid.beginTransaction();

            // Each subfolder of filters becomes one pack, and each file in it one filter, except
            // files whose names contain a preview keyword.
            final AssetManager assets = getLocaleAssets();
            //Save packs to database
            for (String file : assets.list("filters")) {
                //Save filters to database
                final String[] filters = assets.list("filters" + File.separator + file);
                //Create pack
                final FiltersPackModel pack = new FiltersPackModel();
                // Each "_filters" is replaced by a space, e.g. folder "summer_filters" becomes
                // "summer "; retrieveFilters trims names before matching them.
                pack.setPackName(file.replaceAll("_" + "filters", " "));
                pack.setFromAssets(true);
                pack.setPackState(AbstractPackModel.PackState.INSTALLED);
                pack.setPackPrice(AbstractPackModel.PackPrice.FREE);
                // Saved first so the pack has a database id before filters reference it through
                // setPackModel.
                pack.save();

                //Create filter list
                ArrayList<FilterModel> filterList = new ArrayList<>();

                //Handle filters in pack
                for (String filename : filters) {
                    if (!filename.contains(PREVIEW_IMAGE_LOWER) && !filename.contains(PREVIEW_IMAGE)) {
                        final FilterModel filterModel = new FilterModel();
                        filterModel.setFromAssets(true);
                        // Filters keep the raw folder name, unlike the pack name set above.
                        filterModel.setPackName(file);
                        // The name is the text before the first dot, e.g. "warm.v2.png" gives
                        // "warm".
                        filterModel.setName(filename.split("\\.")[0]);
                        filterModel.setPath(FILTERS_PREFIX + file + "/" + filename);
                        filterModel.setPackModel(pack);

                        filterList.add(filterModel);
                        filterModel.save();
                        continue;
                    }

                    // Preview files become the pack photo as an asset URI; if a folder has
                    // several, the last one listed wins.
                    pack.setPreviewPhoto(ASSETS_PREFIX + FILTERS_PREFIX + file + "/" + filename);
                }

                pack.setFilters(filterList);
                // Saved again to store the preview photo and filter list that were set after the
                // first save.
                pack.save();
            }
            ActiveAndroid.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return false;
    }

    /**
     * Removes pack from the downloading set in SharedPreferences and marks it as downloaded.
     *
     * @param id Pack ID.
     */
    final void setDownloadedPack(final String id) {
        // Removes the id from the pref.downloaded.packs set that download filled before starting.
        // A copy is edited because the set returned by getStringSet must not be modified in place.
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Set<String> packs = new HashSet<>(prefs.getStringSet(
                                        "pref.downloaded.packs",
                                        new HashSet<>()));
        packs.remove(id);
        prefs.edit().putStringSet("pref.downloaded.packs", packs).apply();
        // Updates the StoreModel objects held by the cached store list, so later subscribers to
        // getStoreData see the pack as DOWNLOADED. If no cached request exists, this starts a new
        // one.
        getStoreData()
                .subscribe(storeModels -> {
                    for (StoreModel s : storeModels) {
                        if (id.equalsIgnoreCase(s.getProductId())) {
                            s.setType(StoreModel.Type.DOWNLOADED);
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                });
        // Raises EVENT_PACK_DOWNLOAD with this service and the finished pack id.
        EventHandler.event(
                EventHandler.Events.EVENT_PACK_DOWNLOAD, this, id);
    }

    /**
     * Checks the gift pack.
     *
     * @param giftId Gift ID.
     * @return A Flowable which emits product ID (packs/getproductidbypromocode api method).
     * If gift pack is not available returns an empty result.
     */
    public Flowable<String> checkGift(final String giftId) {
        // The response body is a JSON array, and its first element is emitted as a string. That
        // string is empty when the array is empty or the element is missing. The request runs on
        // io, and the result arrives on the main thread.
        return createRequest(String.format(URL_CHECK_GIFT, giftId))
                .flatMap(response -> {
                    final JSONArray obj = new JSONArray(response.body().string());
                    return Flowable.fromCallable(() ->
                            obj.optString(0));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Request to server to download pack or few packs
     *
     * @param currentDownloadingIds list of ids to download
     * @param listener              listener for handle callbacks
     */
    public void download(
            final Activity act,
            final List<String> currentDownloadingIds,
            final boolean showProgress,
            final Theme dialogTheme,
            final int progressStartValue,
            final FiltersDownloadListener listener) {

        // Stores the caller's list itself, so getStoreData can mark these ids as DOWNLOADING, and
        // the completion handler's clear empties the caller's list too.
        this.currentDownloadingIds = currentDownloadingIds;
        //Set downloading to view
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Adds every requested id to the persisted set before any transfer starts.
        // setDownloadedPack removes each id as its pack finishes, so ids left behind belong to
        // downloads that did not complete.
        Set<String> packs = new HashSet<>(prefs.getStringSet(
                "pref.downloaded.packs",
                new HashSet<>()));
        for (String packId : currentDownloadingIds) {
            packs.add(packId);
        }

        prefs.edit().putStringSet("pref.downloaded.packs", packs).apply();

        //Helpers values for progress dialog
        final int count = currentDownloadingIds.size();
        // With a single pack and a start value, progress counts filters up to progressStartValue;
        // otherwise it counts packs. For example, one pack with value 12 gives a max of 12,
        // stepped once per filter, while three packs give a max of 3, stepped once per pack.
        final int maxProgress = count == 1 && progressStartValue != -1 ?
                progressStartValue : count;

        //Init loading progress
        MaterialDialog dialog = new MaterialDialog.Builder(act)
                .theme(dialogTheme)
                .cancelable(true)
                .canceledOnTouchOutside(false)
                .progressIndeterminateStyle(true)
                .progress(false, maxProgress, false)
                .cancelListener(
                        dialog1 -> {
                            // Cancelling disposes the download chain and reports onCancel; if the
                            // subscription has not been assigned yet, no cancel is reported.
                            dialog1.dismiss();
                            if (downloadDisposable != null) {
                                downloadDisposable.dispose();
                                //Call cancel error
                                listener.onCancel();
                            }
                        }
                )
                .build();

        //Hide label from progressbar
        try {
            // Reads MaterialDialog's private progressLabel field by reflection to hide the numeric
            // label. Any failure here is swallowed and the label stays visible.
            Field progressLabel = MaterialDialog.class.getDeclaredField("progressLabel");

            progressLabel.setAccessible(true);
            TextView labelV = (TextView) progressLabel.get(dialog);

            labelV.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }

        // The dialog is built either way because the callbacks below update and dismiss it.
        if (showProgress) {
            dialog.show();
        }

        // Wraps the caller's listener so each callback is posted to mainHandler and a null
        // listener is tolerated. downloadPack calls this wrapper from io threads.
        downloadDisposable = download(currentDownloadingIds, new FiltersDownloadListener() {
            @Override
            public void onFilterDownloaded(StoreDetailModel filter) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFilterDownloaded(filter);
                    }

                    // Per-filter steps only apply in the single-pack mode chosen for maxProgress.
                    if (count == 1 && progressStartValue != -1) {
                        dialog.incrementProgress(1);
                    }
                });
            }

            @Override
            public void onPackDownloaded(String packId) {
                mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onPackDownloaded(packId);
                            }

                            // Per-pack steps apply when several packs were requested.
                            if (count > 1) {
                                dialog.incrementProgress(1);
                            }
                            // Runs on the main thread after the caller's callback, clearing the id
                            // from the persisted downloading set.
                            setDownloadedPack(packId);
                        }
                );
            }

            @Override
            public void onDownloadFinish() {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onDownloadFinish();
                    }
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                });
            }

            @Override
            public void onCancel() {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
            }

            @Override
            public void onDownloadError(String message) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onDownloadError(message);
                    }
                });
            }


        })
                .toList()
                .toFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        daoObjects -> {/*do nothing for now*/},
                        throwable -> {
                            // A failure in any pack ends the whole chain. The listener gets the
                            // Throwable's toString text, the dialog is dismissed, and errors from
                            // dismiss are swallowed.
                            if (listener != null) {
                                listener.onDownloadError(throwable + "");
                            }
                            try {
                                dialog.dismiss();
                            } catch (Throwable ignored) {
                            }
                        },
                        () -> {
                            // Runs once after every pack has been saved. Clearing the shared id
                            // list stops getStoreData from marking those ids as DOWNLOADING the
                            // next time it fetches.
                            currentDownloadingIds.clear();
                            if (listener != null) {
                                listener.onDownloadFinish();
                            }
                            try {
                                dialog.dismiss();
                            } catch (Throwable ignored) {
                            }
                        }
                );
    }

    public Flowable<StoreDetailModel> downloadFilter(final StoreDetailModel model) {
        // Writes the response body to <pack folder>/<title>.<extension> and then emits the same
        // model. The extension is the text after the last dot of the file URL, e.g. title "warm"
        // with ".../f/1234.png" gives warm.png.
        return createRequest(model.getFile())
                .flatMap(response -> {
                    final File packFolder = getPackFolder(model.getPackTitle());
                    final File file = new File(packFolder,
                            model.getTitle() + "." + model.getFile().split("\\.")[model.getFile().split("\\.").length - 1]);
                    // A title containing path segments such as "../x" would leave the pack folder,
                    // so the chain fails with IOException instead.
                    if (!isInsideFolder(packFolder, file)) {
                        throw new IOException("Invalid filter file name: " + model.getTitle());
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // bytes() reads the whole body into memory before writing, and
                        // try-with-resources closes the stream even if the write fails.
                        fileOutputStream.write(response.body().bytes());
                    }
                    return Flowable.fromCallable(() -> model);
                });
    }

    public Flowable<List<? extends Model>> downloadPack(
            final List<StoreDetailModel> models,
            final FiltersDownloadListener listener) {
        Log.d("logd", "downloadPack: " + Thread.currentThread().getName());
        // For each filter the preview is fetched first, then the filter file, and
        // onFilterDownloaded fires per file. toList waits for every filter of the pack before
        // onPackDownloaded gets the first model's product id. On the download path that element
        // exists, because getStoreDetailData errors on an empty list. The collected list is then
        // saved to the database under the pack's folder.
        return Flowable
                .fromCallable(() -> models)
                .flatMapIterable(list -> list)

                //Download previews
                .flatMap(model -> downloadPreview(model))

                //Download filter
                .flatMap(model -> downloadFilter(model))
                .doOnNext(listener::onFilterDownloaded)
                .toList()
                .toFlowable()
                .doOnNext(list -> listener.onPackDownloaded(list.get(0).getProductId()))
                .toList()
                .toFlowable()
                .flatMapIterable(list -> list)
                .flatMap(list -> saveDownloadedFilters(list, getPackFolder(list.get(0).getPackTitle())))
                .subscribeOn(Schedulers.io());
    }

    public Flowable<StoreDetailModel> downloadPreview(StoreDetailModel model) {
        // All filters of a pack share one preview file, preview_image plus the icon URL's
        // extension. Once the file exists, the exists check below returns the model without a
        // request.
        File packFolder = getPackFolder(model.getPackTitle());
        File previewFile = new File(packFolder, "preview_image." + model.getPackIcon().split("\\.")[model.getPackIcon().split("\\.").length - 1]);
        if (!isInsideFolder(packFolder, previewFile)) {
            return Flowable.error(new IOException("Invalid preview file name: " + model.getPackIcon()));
        }

        //Если уже есть - то не качаем
        if (previewFile.exists()) {
            return Flowable.fromCallable(() -> model);
        }

        return createRequest(model.getPackIcon())
                .flatMap(response -> {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(previewFile)) {
                        fileOutputStream.write(response.body().bytes());
                    }
                    return Flowable.fromCallable(() -> model);
                });
    }

    /**
     * Returns installed filter packs (from database or assets).
     *
     * @return A Flowable which emits a list of installed filter packs.
     */
    public Flowable<List<FiltersPackModel>> getAllFilters() {
        // Same as saveInstalledFilters: fills the table from assets when it is empty, then returns
        // the cached merged list.
        return saveInstalledFilters();
    }

    /**
     * Request to server to get ID's about this packId
     *
     * @param packOfferId id to find other pack Ids
     */
    public Flowable<List<String>> getIds(String packOfferId) {
        // Uses the same endpoint and query as getStoreDetailData but keeps only each array
        // element's ProductId. A missing key throws JSONException and ends the chain with an
        // error.
        String url = String.format(Locale.getDefault(), URL_GET_IDS, IxdaRen.projectId, packOfferId, IxdaRen.uniqueDeviceId);

        return createRequest(url)
                .flatMap(response -> {
                    final List<String> ids = new ArrayList<>();
                    final JSONArray packs = new JSONArray(response.body().string());
                    for (int i = 0; i < packs.length(); i++) {
                        ids.add(packs.getJSONObject(i).getString("ProductId"));
                    }
                    return Flowable.fromCallable(() -> ids);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Get installed packs list
     *
     * @return installed packs list
     */
    public List<String> getInstalledPacks() {
        // Returns the live list, not a copy, so it grows as retrieveFilters runs.
        return installedPacks;
    }

    protected AssetManager getLocaleAssets() {
        // Hook for subclasses to supply a different AssetManager; saveFiltersPacks reads assets
        // only through it.
        return getAssets();
    }

    /**
     * Get mime type extension this image files
     *
     * @param previewFileName file to check extension
     * @return extensions to work with this image
     */
    protected String getMimeType(final String previewFileName) {
        // Tries png, jpeg and jpg in that order against previewFileName plus the extension,
        // returning the first that exists on disk. If none exist it falls back to png; e.g. only
        // foo.jpg present gives jpg.
        String[] exts = new String[]{"png", "jpeg", "jpg"};

        for (int i = 0; i < exts.length; i++) {
            try {
                if (new File(previewFileName + "." + exts[i]).exists()) {
                    return exts[i];
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return exts[0];
    }

    /**
     * Current application filters and textures assets list
     *
     * @return assets packs list
     */
    protected abstract List<FiltersPackModel> getPreInstalledFilters();

    /**
     * Returns data about all packs in the store.
     *
     * @return A Flowable which emits list of StoreModels.
     */
    public Flowable<List<StoreModel>> getStoreData() {
        // The URL is formatted on every call but only used when no cached Flowable exists.
        String url = String.format(Locale.getDefault(), URL_GET_STORE_DATA, IxdaRen.projectId, IxdaRen.uniqueDeviceId);

        if (storeObservable == null) {
            // cache() shares one request among all subscribers and replays its list afterwards.
            // doOnError clears the field so a failed fetch is retried on the next call instead of
            // replaying the error.
            storeObservable = createRequest(url)
                    .flatMap(response -> {
                        List<StoreModel> packList = new ArrayList<>();
                        Flowable<List<StoreModel>> listFlowable;
                        try {
                            JSONObject result = new JSONObject(response.body().string());
                            JSONArray packs = result.getJSONArray("Packs");
                            JSONArray offers = result.getJSONArray("Offers");

                            for (int i = 0; i < packs.length(); i++) {
                                // Every pack is paired with the first entry of Offers;
                                // optJSONObject gives null when Offers is empty, and StoreModel
                                // receives that null as is.
                                JSONObject offer = offers.optJSONObject(0);
                                JSONObject pack = packs.getJSONObject(i);
                                packList.add(new StoreModel(pack, offer));
                            }

                            //Error if empty or call success
                            listFlowable = packList.isEmpty() ?
                                    Flowable.error(new Exception("Empty answer from store")) :
                                    Flowable.fromCallable(() -> packList);

                        } catch (Throwable e) {
                            // Any parse failure, including a missing Packs or Offers key, becomes
                            // an error carrying the exception text, which also clears the cache
                            // through doOnError.
                            listFlowable = Flowable.error(new Exception("Error parsing json: " + e));
                        }

                        return listFlowable;
                    })
                    .doOnNext(storeModels -> {
                        //Set downloading packs set to downloading
                        for (String id : currentDownloadingIds) {
                            for (StoreModel s : storeModels) {
                                // Ids match case-insensitively. This marking runs only when the
                                // request is actually made, since later subscribers get the cached
                                // list.
                                if (s.getProductId().equalsIgnoreCase(id)) {
                                    s.setType(StoreModel.Type.DOWNLOADING);
                                }
                            }
                        }
                    })
                    .doOnError(throwable -> {
                        // Resetting here means the next getStoreData call builds a new request.
                        storeObservable = null;
                    })
                    .cache()
                    .subscribeOn(Schedulers.io());
        }

        return storeObservable;
    }

    /**
     * Get filter details list from pack
     *
     * @param packId pack id to find
     * @return flowable to subscribe
     */
    public Flowable<List<StoreDetailModel>> getStoreDetailData(String packId) {
        // Not cached and no schedulers set, so it runs on the subscriber's thread; download
        // subscribes on io.
        String url = String.format(Locale.getDefault(), URL_GET_STORE_DETAIL_DATA, IxdaRen.projectId, packId, IxdaRen.uniqueDeviceId);

        return createRequest(url)
                .flatMap(response -> {
                    List<StoreDetailModel> models = new ArrayList<>();
                    Flowable<List<StoreDetailModel>> listFlowable;

                    try {
                        JSONArray filtersResponse = new JSONArray(response.body().string());
                        // Only the first array element is read. Each of its Action.Items entries
                        // becomes one StoreDetailModel, which also receives that first object.
                        JSONObject firstObject = filtersResponse.getJSONObject(0);
                        JSONObject action = firstObject.getJSONObject("Action");
                        JSONArray filters = action.getJSONArray("Items");

                        for (int i = 0; i < filters.length(); i++) {
                            JSONObject filter = filters.getJSONObject(i);
                            //parsing packs
                            models.add(new StoreDetailModel(firstObject, filter));
                        }

                        //Error if empty or call success
                        listFlowable = models.isEmpty() ?
                                Flowable.error(new Exception("Empty answer for filter id: " + packId)) :
                                Flowable.fromCallable(() -> models);

                    } catch (Throwable e) {
                        // Any parse failure, including an empty array, is reported with the same
                        // fixed message, without the cause.
                        listFlowable = Flowable.error(new RuntimeException("Error parse json"));
                    }

                    return listFlowable;
                });
    }

    /**
     * Get cached models about packs
     *
     * @return list of {@link FiltersPackModel} <br/>
     * May be empty if no local pack available.
     */
    protected Flowable<List<FiltersPackModel>> retrieveFilters() {
        // Built once and then replayed by cache(); saveDownloadedFilters nulls the field so the
        // next call rebuilds it.
        if (filtersCacheObservable == null) {
            filtersCacheObservable = Flowable
                    .create((FlowableOnSubscribe<List<FiltersPackModel>>) e -> {
                        // Database packs in INSTALLED state come first. Asset packs whose trimmed
                        // name matches one of them case-insensitively are dropped, so a pack
                        // present in both appears once, in its database form.
                        final ArrayList<FiltersPackModel> packsFromDb = new ArrayList<>(
                                new Select()
                                        .from(FiltersPackModel.class)
                                        .where("packState = ?", AbstractPackModel.PackState.INSTALLED)
                                        .execute()
                        );

                        // getPreInstalledFilters must return a list that supports Iterator.remove,
                        // because matches are removed from it in place.
                        final List<FiltersPackModel> assetsPacks = getPreInstalledFilters();

                        for (FiltersPackModel s : packsFromDb) {
                            Iterator<FiltersPackModel> assetsIter = assetsPacks.iterator();
                            while (assetsIter.hasNext()) {
                                FiltersPackModel a = assetsIter.next();
                                if (a.getPackName().trim().equalsIgnoreCase(s.getPackName().trim())) {
                                    assetsIter.remove();
                                }
                            }
                        }

                        packsFromDb.addAll(assetsPacks);

                        //Sort for first free or installed
                        Collections.sort(packsFromDb, (t, t1) -> {
                            // Orders by PackState ordinal, breaking ties by PackPrice ordinal,
                            // both compared through Utils.compare.
                            int compareValuesBy = Utils.compare(
                                    t.getPackState().ordinal(),
                                    t1.getPackState().ordinal()
                            );

                            return compareValuesBy == 0 ?
                                    Utils.compare(
                                            t.getPackPrice().ordinal(),
                                            t1.getPackPrice().ordinal()
                                    ) :
                                    compareValuesBy;
                        });

                        // The merged list is emitted once, and then the Flowable completes.
                        e.onNext(packsFromDb);
                        e.onComplete();
                    }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    //Cache observer and count installed packs
                    .doOnNext(packs -> {
                        for (FiltersPackModel pack : packs) {
                            // Runs on the main thread after observeOn; a pack name is added only
                            // if it is not already listed.
                            if (pack.getPackState() == AbstractPackModel.PackState.INSTALLED && !installedPacks.contains(pack.getPackName())) {
                                installedPacks.add(pack.getPackName());
                            }
                        }
                    })
                    .cache();
        }

        return filtersCacheObservable;
    }

    /**
     * Save new downloaded pack
     *
     * @param filters       new {@link StoreDetailModel} filters to save
     * @param packDirectory folder where filter stored
     * @return list of {@link FiltersPackModel} with new insert data <br/>
     */
    protected Flowable<List<? extends Model>> saveDownloadedFilters(final List<StoreDetailModel> filters, final File packDirectory) {
        // Waits for the current pack list so an existing pack with the same title is updated
        // rather than added again.
        return retrieveFilters()
                .flatMap(filtersPackModels -> Flowable.create(new FlowableOnSubscribe<List<FiltersPackModel>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<List<FiltersPackModel>> e) throws Exception {
                        try {
                            ActiveAndroid.beginTransaction();

                            //find pack or create new one
                            FiltersPackModel existPack = null;
                            // The first filter supplies the pack title and icon extension for the
                            // whole list. An empty list throws here and is caught below.
                            String packTitle = filters.get(0).getPackTitle();
                            for (FiltersPackModel f :
                                    filtersPackModels) {
                                // Matching trims and ignores case; if several packs match, the
                                // last one in the list is used.
                                if (f.getPackName().trim().equalsIgnoreCase(packTitle.trim())) {
                                    existPack = f;
                                }
                            }

                            if (existPack == null) {
                                existPack = new FiltersPackModel();
                            }

                            // The pack is overwritten as an installed, free, non-asset pack,
                            // whatever its earlier state.
                            existPack.setPackName(packTitle);
                            existPack.setFromAssets(false);
                            existPack.setPackState(AbstractPackModel.PackState.INSTALLED);
                            existPack.setPackPrice(AbstractPackModel.PackPrice.FREE);
                            String mimeType = filters.get(0).getPackIcon().split("\\.")[filters.get(0).getPackIcon().split("\\.").length - 1];
                            // This path matches the preview_image file that downloadPreview wrote
                            // into the same folder.
                            existPack.setPreviewPhoto(packDirectory.getAbsolutePath() + "/" + PREVIEW_IMAGE_LOWER + "." + mimeType);

                            //pack
                            existPack.save();

                            List<FilterModel> filterModels = new ArrayList<>();

                            //Filter save
                            for (StoreDetailModel filter : filters) {
                                //Create model
                                FilterModel filterModel = new FilterModel();
                                filterModel.setFromAssets(false);
                                filterModel.setPackName(filter.getPackTitle());
                                filterModel.setName(filter.getTitle());
                                String fileMimeType = filter.getFile().split("\\.")[filter.getFile().split("\\.").length - 1];
                                if (fileMimeType.equalsIgnoreCase("jpeg")) {
                                }
                                // The stored path mirrors the file name downloadFilter wrote: the
                                // title plus the extension after the last dot of the file URL.
                                filterModel.setPath(packDirectory.getAbsolutePath() + "/" + filter.getTitle() + "." + fileMimeType);
                                filterModel.setPackModel(existPack);
                                filterModels.add(filterModel);

                                //Save
                                filterModel.save();
                            }

                            existPack.setFilters(filterModels);

                            // Saved a second time to record the filter list.
                            existPack.save();

                            ActiveAndroid.setTransactionSuccessful();

                            // The cache is dropped only after a successful run, so the final
                            // retrieveFilters below reads the new rows. On failure the old cached
                            // list is replayed.
                            filtersCacheObservable = null;
                        } catch (Exception e1) {
                            // Errors roll the transaction back through endTransaction and are only
                            // logged; the subscriber still receives the list below, not an error.
                            e1.printStackTrace();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        // This is the list loaded before the save; the flatMap below replaces it
                        // with a fresh retrieveFilters result.
                        e.onNext(filtersPackModels);
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(filtersPackModels -> retrieveFilters());
    }

    /**
     * Save all assets to database
     *
     * @return list of {@link FiltersPackModel}
     */
    protected Flowable<List<FiltersPackModel>> saveInstalledFilters() {
        // Counts pack rows of every state, and only an empty table triggers the asset import. A
        // rolled-back import leaves the count at 0, so the next call tries again.
        return Flowable
                .fromCallable(() -> new Select().from(FiltersPackModel.class).count())
                .flatMap(count -> {

                    if (count == 0) {
                        // retrieveFilters follows whether the import returned true or false.
                        return Flowable
                                .fromCallable(this::saveFiltersPacks)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(result -> retrieveFilters());
                    }

                    return retrieveFilters();
                });
    }

    /**
     * Listener which handle download successes status
     */
    public interface FiltersDownloadListener {
        /**
         * On download cancel
         */
        void onCancel();

        /**
         * On download list packs<br/>
         * This method will be notified every time when packID was downloaded
         *
         * @param packId downloaded pack id
         */
        void onPackDownloaded(String packId);

        /**
         * Handle error
         *
         * @param message error message
         */
        void onDownloadError(String message);

        /**
         * Run this method when single filter was downloaded<br/>
         * This method need to handle progress statuses
         *
         * @param filter downloaded filter
         */
        void onFilterDownloaded(StoreDetailModel filter);

        /**
         * Run this method when all packs in this request was downloaded
         */
        void onDownloadFinish();
    }

}
