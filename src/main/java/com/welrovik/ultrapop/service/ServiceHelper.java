/*
 * Supplies filter packs and background image addresses to the app as RxJava streams, and acts as
 * an Android Context for Ion requests and the cache directory. getAll joins the stored preset
 * curve packs with the installed filters from saveInstalledFilters. getPreInstalledFilters builds
 * the catalogue bundled with the build flavour. retrieveFilters narrows the inherited filter list
 * and records installed pack names in the inherited installedPacks collection. getUnsplashUrls
 * downloads and parses the feed once, keeps the stream in unsplashObservable, and clears that
 * field after a failure or an empty result so the next call fetches again; downloadSplash saves
 * one image into the cache directory.
 */
package com.welrovik.ultrapop.service;

import android.util.Log;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.model.PresetCurvePack;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All mutable state besides the feed cache is inherited, including installedPacks, which
 * retrieveFilters adds to.
 */
public class ServiceHelper extends BaseImageService implements Constants {

    /**
     * The feed address can be replaced by setting the system property ultrapop.unsplash.url before
     * the class loads; otherwise the default feed is used.
     */
    public static final String URL_UNSPLASH = System.getProperty("ultrapop.unsplash.url", "https://unsplash.com/rss");

    /**
     * Holds the cached feed stream; null means the next getUnsplashUrls call builds and fetches a
     * new one, and the error and empty-result handlers set it back to null.
     */
    private Flowable<List<String>> unsplashObservable;

    public ServiceHelper() {
    }

    /**
     * zip waits for one emission from each source and pairs them, so one merged list is emitted
     * only after both the filter source and the preset query have produced a list, and an error in
     * either fails the whole result.
     */
    public Flowable<List<FiltersPackModel>> getAll() {
        return Flowable.zip(saveInstalledFilters(), getPresets(), (filters, presets) -> {
            final List<FiltersPackModel> all = new ArrayList<>();
            // Presets are added first, so they come before the filter packs in the combined list;
            // adding them to a List<FiltersPackModel> requires PresetCurvePack to be a
            // FiltersPackModel subtype.
            all.addAll(presets);
            all.addAll(filters);
            return all;
        });
    }

    /**
     * Returns a new list on every call with twelve packs, all marked PRE_INSTALLED, whose preview
     * images are read from the app's bundled assets.
     */
    @Override
    public List<FiltersPackModel> getPreInstalledFilters() {
        final List<FiltersPackModel> filters = new ArrayList<>();

        FiltersPackModel item;
        // build flavour
        switch ("pro") {
            // The switched value is the literal "pro", so this case is the one that builds the
            // list; its product ids all start with UP_PRO_.
            case "pro":
                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("COLORED GLASS");
                item.setPreviewPhoto("file:///android_asset/previews/colored_preview.png");
                item.setProductId("UP_PRO_US_CLR_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Celestial");
                item.setPreviewPhoto("file:///android_asset/previews/celestial_preview.png");
                item.setProductId("UP_PRO_FL_PFL_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Bitterpop");
                item.setPreviewPhoto("file:///android_asset/previews/bitterpop_preview.png");
                item.setProductId("UP_PRO_US_BTT_03");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Grunge");
                item.setPreviewPhoto("file:///android_asset/previews/grunge_preview.png");
                item.setProductId("UP_PRO_US_CLD_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Creamy");
                item.setPreviewPhoto("file:///android_asset/previews/creamy_preview.png");
                item.setProductId("UP_PRO_US_CRM_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Synthetic");
                item.setPreviewPhoto("file:///android_asset/previews/synthetic_preview.png");
                item.setProductId("UP_PRO_FL_PRT_01");
                filters.add(item);

                // CLASSIQUE, ORGANIC, Psychic and Surreal are PAID in this flavour, while
                // Energetic and Dynamic further down stay FREE.
                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.PAID);
                item.setPackName("CLASSIQUE");
                // The preview extension is uppercase; asset paths are case-sensitive, so it must
                // match the bundled file name exactly.
                item.setPreviewPhoto("file:///android_asset/previews/classique_preview.JPG");
                item.setProductId("UP_PRO_UP_CLASSIQUE");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.PAID);
                item.setPackName("ORGANIC");
                item.setPreviewPhoto("file:///android_asset/previews/organic_preview.png");
                item.setProductId("UP_PRO_UP_ORGANIC");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Energetic");
                item.setPreviewPhoto("file:///android_asset/previews/energetic_preview.png");
                item.setProductId("UP_PRO_US_NRG_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.PAID);
                item.setPackName("Psychic");
                item.setPreviewPhoto("file:///android_asset/previews/psychic_preview.png");
                item.setProductId("UP_PRO_FL_PSC_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.PAID);
                item.setPackName("Surreal");
                item.setPreviewPhoto("file:///android_asset/previews/surreal_preview.png");
                item.setProductId("UP_PRO_FL_SRR_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Dynamic");
                item.setPreviewPhoto("file:///android_asset/previews/dynamic_preview.png");
                item.setProductId("UP_PRO_US_DNM_04");
                filters.add(item);
                break;
            // Lists the same twelve names and previews as the pro case, but with other product
            // ids, and marks the six packs from CLASSIQUE on as LOCKED instead of PAID or FREE.
            case "free":
                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("COLORED GLASS");
                item.setPreviewPhoto("file:///android_asset/previews/colored_preview.png");
                item.setProductId("UP_US_CLR_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Celestial");
                item.setPreviewPhoto("file:///android_asset/previews/celestial_preview.png");
                item.setProductId("UP_FL_PFL_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Bitterpop");
                item.setPreviewPhoto("file:///android_asset/previews/bitterpop_preview.png");
                item.setProductId("UP_US_BTT_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.ACTION);
                item.setPackName("Grunge");
                item.setPreviewPhoto("file:///android_asset/previews/grunge_preview.png");
                item.setProductId("UP_US_CLD_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Creamy");
                item.setPreviewPhoto("file:///android_asset/previews/creamy_preview.png");
                item.setProductId("UP_US_CRM_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.FREE);
                item.setPackName("Synthetic");
                item.setPreviewPhoto("file:///android_asset/previews/synthetic_preview.png");
                item.setProductId("UP_FL_PRT_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("CLASSIQUE");
                item.setPreviewPhoto("file:///android_asset/previews/classique_preview.JPG");
                item.setProductId("UP_CLASSIQUE");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("ORGANIC");
                item.setPreviewPhoto("file:///android_asset/previews/organic_preview.png");
                item.setProductId("UP_ORGANIC");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("Energetic");
                item.setPreviewPhoto("file:///android_asset/previews/energetic_preview.png");
                item.setProductId("FL_PNW_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("Psychic");
                item.setPreviewPhoto("file:///android_asset/previews/psychic_preview.png");
                item.setProductId("FL_PSC_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("Surreal");
                item.setPreviewPhoto("file:///android_asset/previews/surreal_preview.png");
                item.setProductId("FL_SRR_01");
                filters.add(item);

                item = new FiltersPackModel();
                item.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
                item.setPackPrice(AbstractPackModel.PackPrice.LOCKED);
                item.setPackName("Dynamic");
                item.setPreviewPhoto("file:///android_asset/previews/dynamic_preview.png");
                item.setProductId("UP_US_DNM_01");
                filters.add(item);
                break;
        }

        // If the switched value matched neither case, this would return an empty list.
        return filters;
    }

    /**
     * Loads every stored PresetCurvePack row through ActiveAndroid and emits them as one list.
     */
    public Flowable<List<PresetCurvePack>> getPresets() {
        From from = new Select().from(PresetCurvePack.class);
        // fromCallable delays the query until subscription and repeats it on each subscription, on
        // the subscribing thread, then emits the single result list and completes.
        return Flowable.fromCallable(from::execute);
    }

    /**
     * Later calls return the same cached stream, so the feed is downloaded and parsed once and the
     * list is replayed to every subscriber until a failure or an empty result clears the field.
     */
    public Flowable<List<String>> getUnsplashUrls() {
        if (this.unsplashObservable == null) {
            // The body runs when the cached chain is first subscribed; cache() below keeps this
            // source from being subscribed again.
            this.unsplashObservable = Flowable.create(new FlowableOnSubscribe<List<String>>() {
                @Override
                public void subscribe(@NonNull final FlowableEmitter<List<String>> e) throws Exception {
                    // Ion fetches the feed asynchronously and calls back once with either an
                    // exception or the response body as a string.
                    Ion.with(ServiceHelper.this).load(URL_UNSPLASH).asString().setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(final Exception exception, final String result) {
                            if (exception == null) {
                                try {
                                    List<String> list = new ArrayList<String>();

                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    factory.setNamespaceAware(true);
                                    XmlPullParser xpp = factory.newPullParser();

                                    // The string is encoded back to UTF-8 bytes; passing a null
                                    // encoding to setInput lets the parser take the encoding from
                                    // the XML declaration or its default.
                                    ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                                    xpp.setInput(stream, null);

                                    // Walks every parser event until the end of the document; any
                                    // element named description, in any letter case, is examined.
                                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                                        if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                            if (xpp.getName().equalsIgnoreCase("description")) {
                                                // Moves to the element's content; getText then
                                                // returns the decoded character data, so HTML
                                                // escaped inside the description can be searched as
                                                // plain text.
                                                xpp.next();
                                                String text = xpp.getText();
                                                if (text.contains("<img src=\"")) {
                                                    // The offset 10 is the length of the text <img src="
                                                    // so start points at the first character of the
                                                    // address; only the first image in each description
                                                    // is used.
                                                    int start = text.indexOf("<img src=\"") + 10;
                                                    // "?ixlib=" is looked for after the address starts;
                                                    // an item without it is skipped.
                                                    int end = text.indexOf("?ixlib=", start);
                                                    if (end != -1) {
                                                        // For a description containing <img
                                                        // src="photo-1?ixlib=rb", start lands on 'p', end on
                                                        // '?', and the stored address is photo-1.
                                                        list.add(text.substring(start, end));
                                                        Log.d("logd", "getUnsplashUrls: " + text.substring(start, end));
                                                    }
                                                }
                                            }
                                        }
                                        // Advances after every event, including right after the
                                        // text read for a description, so the loop continues from
                                        // the event after that text.
                                        xpp.next();
                                    }

                                    // The list is emitted once even if it is empty, and downstream
                                    // an empty list clears the cached stream.
                                    e.onNext(list);
                                    e.onComplete();
                                    stream.close();

                                } catch (Throwable throwable) {
                                    // Parsing and encoding failures go to the error path, which
                                    // the chain below turns into an empty list.
                                    e.onError(throwable);
                                    throwable.printStackTrace();
                                }
                                // Returning here keeps the success path from also reaching the
                                // onError call below, which is meant for the network failure only.
                                return;
                            }
                            e.onError(exception);
                            return;
                        }
                    });
                }
            }, BackpressureStrategy.BUFFER)
                    .doOnError(t -> unsplashObservable = null)
                    .onErrorReturn(t -> new ArrayList<String>())
                    .doOnNext(s -> {
                        // Reached with an empty list both when the feed gave no addresses and
                        // after onErrorReturn replaced an error; clearing the field makes the next
                        // call fetch again, while the stream already returned keeps replaying the
                        // empty list.
                        if (s == null || s.isEmpty())
                            unsplashObservable = null;
                    })
                    .cache();
        }
        // Because the chain is cold until subscribed, the cache is only cleared after someone
        // subscribes and the fetch finishes.
        return this.unsplashObservable;
    }

    /**
     * Keeps every pack that is not from assets plus only the asset pack named ULTRAPOP, compared
     * without regard to case, and returns a new cached chain on each call, so each call subscribes
     * to the inherited source again.
     */
    @Override
    protected Flowable<List<FiltersPackModel>> retrieveFilters() {
        // The inherited lists are flattened and rebuilt with toList, which emits only once the
        // inherited source completes and merges several emitted lists into one.
        return super.retrieveFilters()
                .flatMapIterable(list -> list)
                .filter(pack -> !pack.isFromAssets() || pack.getPackName().equalsIgnoreCase("ULTRAPOP"))
                .toList()
                .toFlowable()
                .doOnNext(list -> {
                    // Runs once for the filtered list; packs in the INSTALLED state have their
                    // names added to installedPacks.
                    for (FiltersPackModel pack : list) {
                        // The contains check keeps each pack name in installedPacks once, however
                        // often this chain is rebuilt.
                        if (pack.getPackState() == AbstractPackModel.PackState.INSTALLED && !installedPacks.contains(pack.getPackName())) {
                            installedPacks.add(pack.getPackName());
                        }
                    }
                })
                .cache();
    }

    /**
     * Downloads the image at the url into the cache folder and emits the written file.
     */
    public Observable<File> downloadSplash(String url) {
        // Each subscription starts its own download; the request times out after 30000 ms, that is
        // 30 seconds, and the file name is the current time in milliseconds with a .jpg extension.
        return Observable.create(emitter -> Ion.with(this)
                .load(url)
                .setTimeout(30000)
                .write(new File(getCacheDir(), System.currentTimeMillis() + ".jpg"))
                .setCallback((exception, file) -> {
                    // The callback ends the Observable either with the error or with exactly one
                    // file followed by completion.
                    if (exception != null) {
                        emitter.onError(exception);
                    } else {
                        emitter.onNext(file);
                        emitter.onComplete();
                    }
                }));
    }

}
