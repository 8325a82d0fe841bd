/*
 * Runs the photo editing screen: it loads the image named by the "bundle.image.path" extra, lists
 * filter packs from the service, and switches between a preview state and an edit state. In
 * preview, tapping an installed pack or the random header sets currentEditMode and calls
 * startEdit. startEdit animates the preview bar's height into the edit bar and fills the list with
 * that pack's filters or shows the random panel. Applying a filter stores the new bitmap as photo
 * and pushes it to the HistoryManager, which revert later pops. stopEdit reverses the swap. isEdit
 * and isAnimationRunning track these transitions and gate onBackPressed.
 */
package com.welrovik.ultrapop.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.utils.Utils;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryData;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.FilterAdapter;
import com.welrovik.ultrapop.adapter.PreviewFiltersAdapter;
import com.welrovik.ultrapop.model.PresetCurveModel;
import com.welrovik.ultrapop.model.PresetCurvePack;
import com.welrovik.ultrapop.service.ServiceHelper;
import com.welrovik.ultrapop.view.GpuImageViewWrapper;
import com.welrovik.ultrapop.view.carusel.CarouselView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.reactivestreams.Publisher;

public class EditActivity extends BaseActivity implements Constants, SeekBar.OnSeekBarChangeListener {

    /**
     * Duration in milliseconds of the height animation that swaps the preview and edit navigation
     * bars.
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * Duration in milliseconds of the list and random panel fades, which run inside the longer
     * height swap.
     */
    public static final int ANIMATION_ALPHA_DURATION = 200;
    /**
     * Request code for both store launches; onActivityResult reloads packs only for results
     * carrying this code.
     */
    private static final int REQUEST_CODE_OPEN_STORE = 321;
    /**
     * Selects which panel startEdit reveals when its animation ends; it must be set before
     * startEdit is called, and stopEdit resets it to NONE.
     */
    private enum EditMode {
        NONE,
        FILTERS,
        RANDOMIZE,
    }

    @BindView(R.id.filtered_view)
    GpuImageViewWrapper gpuImageViewWrapper;
    @BindView(R.id.save_preset_host)
    View savePresetHost;
    @BindView(R.id.edit_navigation)
    View editNavigation;
    @BindView(R.id.preview_navigation)
    View previewNavigation;
    @BindView(R.id.preset_edit_text)
    AppCompatEditText presetText;
    @BindView(R.id.random_view)
    View randomView;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.revert_count)
    TextView revertCount;
    @BindView(R.id.revert)
    View revertHost;
    @BindView(R.id.filter_random_save)
    View presetSave;
    @BindView(R.id.filter_random_saved)
    View presetSaved;
    @BindView(R.id.seekBar)
    AppCompatSeekBar seekBar;
    @BindView(R.id.filter_alpha_text)
    TextView filterAlphaText;
    @BindView(R.id.edit_banner_frame)
    FrameLayout bannerFrame;

    private View banner;
    /**
     * Becomes true only when startEdit's animation ends and false as soon as stopEdit's animation
     * starts; onBackPressed uses it to decide whether back leaves edit mode.
     */
    private boolean isEdit = false;
    /**
     * Set true at the start of startEdit and stopEdit and cleared at their ends; while true,
     * onBackPressed does nothing, so a transition is never interrupted.
     */
    private boolean isAnimationRunning;
    /**
     * Pack whose filters startEdit loads into filterAdapter in FILTERS mode.
     */
    private FiltersPackModel filtersPackModel;
    private EditMode currentEditMode = EditMode.NONE;
    private HistoryManager<HistoryData> historyManager;
    private String currentPath;
    private Bitmap photo;
    /**
     * Currently selected filter of the open pack; the filter click listener compares taps against
     * it, and stopEdit deselects it.
     */
    private FilterModel filter;
    private List<FiltersPackModel> allFiltersPacks;
    private PreviewFiltersAdapter previewFiltersAdapter;
    private FilterAdapter filterAdapter;

    /**
     * Handles taps in the preview pack list. Pre-installed packs are never opened for editing:
     * they send the user to the store or show the banner. Any other pack starts FILTERS mode.
     */
    private BaseAbstractAdapter.OnItemClickListener<FiltersPackModel> previewAdapterClickListener = new BaseAbstractAdapter.OnItemClickListener<FiltersPackModel>() {
        @Override
        public void onItemClicked(final FiltersPackModel model, int position, View view) {
            // FREE, PAID and ACTION packs open the store at that pack's product; LOCKED packs show
            // the banner at carousel page 1.
            if (model.getPackState() == AbstractPackModel.PackState.PRE_INSTALLED) {
                switch (model.getPackPrice()) {
                    case FREE:
                    case PAID:
                    case ACTION: {
                        openStoreForce(model.getProductId());
                    }
                    break;
                    case LOCKED: {
                        showBanner(1);
                    }
                    break;
                }
            } else {
                // The pack's first filter is applied at full strength before the animation starts.
                // get(0) expects the pack to hold at least one filter. The alpha of 1 matches the
                // seek bar value of 100 that startEdit sets when it ends.
                currentEditMode = EditMode.FILTERS;
                filtersPackModel = model;
                filter = filtersPackModel.getFilters().get(0);
                filter.setIsSelected(true);
                filterAdapter.setPhotoPath(currentPath);
                filter.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                gpuImageViewWrapper.setFilter(filter,false);
                gpuImageViewWrapper.setAlpha(1f);
                startEdit();
            }
        }

        @Override
        public void onItemLongClicked(FiltersPackModel model, int position, View view) {

        }

    };
    /**
     * Handles taps in the filter list while editing. A tap on a new filter moves the selection. A
     * tap on the filter already selected reapplies it asynchronously with the flag set to true.
     */
    private BaseAbstractAdapter.OnItemClickListener<FilterModel> filterAdapterClickListener = new BaseAbstractAdapter.OnItemClickListener<FilterModel>() {

        @Override
        public void onItemClicked(FilterModel model, int position, View view) {
            // Scrolls the tapped item toward the list centre before any filter work, whichever
            // branch runs.
            smoothScroll(view);
            if (model.equals(filter)) {
                // The progress dialog opens on subscribe and closes on the first item, on
                // completion or on error, so it never stays open. On success only the selected row
                // is refreshed.
                gpuImageViewWrapper.setFilterAsync(filter,true).observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> getProgressDialog().show())
                        .doOnNext(filterModel -> getProgressDialog().dismiss())
                        .doOnComplete(() -> getProgressDialog().dismiss())
                        .doOnError(e -> getProgressDialog().dismiss())
                        .subscribe(filterModel -> filterAdapter.notifyItemChanged(filter), throwable -> {
                            throwable.printStackTrace();
                            showMessage("Error while change overlay mode");
                        });
            } else {
                // Both the new and the old filter are reset to NORMAL overlay so that a switch
                // never carries a mode over. The old row is deselected and refreshed before the
                // selection moves, and both rows are redrawn.
                model.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                filter.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                filter.setIsSelected(false);
                filterAdapter.notifyItemChanged(filter);
                filter = model;
                filter.setIsSelected(true);
                filterAdapter.notifyItemChanged(position);
                list.smoothScrollToPosition(position);
                gpuImageViewWrapper.setFilter(filter,false);
                filterAdapter.notifyItemChanged(filter);
            }
        }

        @Override
        public void onItemLongClicked(FilterModel model, int position, View view) {

        }
    };

    @NonNull
    private View getFooter() {
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_more, null);
        footer.setOnClickListener(clickedView -> {
            // Build type check: free builds show the upgrade banner
            if ("pro".equalsIgnoreCase("free")) {
                showBanner(0);
            } else if (hasInternetConnection()) {
                openStore();
            } else if (!hasInternetConnection()) {
                showMessage(getResources().getString(R.string.no_internet_connection));
            }
        });
        return footer;
    }

    @NonNull
    private View getHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.header_random, null);
        header.setOnClickListener(clickedView -> {
            // Build type check: random presets are available in pro builds only
            if ("pro".equalsIgnoreCase("pro")) {
                currentEditMode = EditMode.RANDOMIZE;
                gpuImageViewWrapper.setFilter(new PresetCurveModel());
                startEdit();
            } else {
                showBanner(0);
            }
        });
        return header;
    }

    /**
     * Returns the user preset pack, creating it when needed. The match uses exact class equality,
     * so a subclass of PresetCurvePack is not taken. A new pack is saved and inserted at position
     * 0, so later calls find it in the adapter and return the same instance.
     */
    private PresetCurvePack getPresetPack() {
        for (AbstractPackModel p : previewFiltersAdapter.getAll()) {
            if (p.getClass() == PresetCurvePack.class) {
                return (PresetCurvePack) p;
            }
        }
        PresetCurvePack pack = new PresetCurvePack();
        pack.setFromAssets(false);
        pack.setPackName("MY PRESETS");
        pack.setPackPrice(AbstractPackModel.PackPrice.FREE);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.save();
        previewFiltersAdapter.add(pack, 0);
        return pack;
    }

    /**
     * Inflates the banner asynchronously once and caches it in banner. The button handlers are
     * wired and the view is added to bannerFrame only on that first inflation. Later calls run the
     * listener at once with the cached view.
     */
    private void inflateBanner(AsyncLayoutInflater.OnInflateFinishedListener listener) {
        if (banner == null) {
            new AsyncLayoutInflater(this).inflate(R.layout.banner, null, (view, resid, parent) -> {
                banner = view;
                banner.findViewById(R.id.banner_get).setOnClickListener(view1 -> getProApp());
                banner.findViewById(R.id.banner_close).setOnClickListener(view1 -> hideBanner());
                bannerFrame.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                listener.onInflateFinished(view, resid, parent);
            });

        } else {
            listener.onInflateFinished(banner, R.layout.banner, null);
        }
    }

    /**
     * Must run before the intent is read in onCreate: it wires the seek bar, creates both adapters
     * and attaches the preview click listener, which startEdit and stopEdit later detach and
     * reattach.
     */
    private void initialize() {
        historyManager = HistoryManager.getInstance();
        seekBar.setOnSeekBarChangeListener(this);
        gpuImageViewWrapper = findViewById(R.id.filtered_view);

        previewFiltersAdapter = new PreviewFiltersAdapter(R.layout.item_filter, this);
        filterAdapter = new FilterAdapter(R.layout.item_filter, this);
        previewFiltersAdapter.setOnItemClickListener(previewAdapterClickListener);
        // Pressing Done on the keyboard saves the preset; returning false leaves the editor's
        // default handling in place.
        presetText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                savePreset();
            }
            return false;
        });
        gpuImageViewWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches every pack from the service and, on the main thread, replaces the preview adapter
     * contents. Header and footer views are rebuilt on each load, and the list is then given the
     * preview adapter.
     */
    private void loadFilters() {
        getServiceObservable()
                .flatMap(serviceHelper -> serviceHelper.getAll().toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(allFiltersPacks -> {
                    Log.d(TAG, "loadFilters() called");
                    this.allFiltersPacks = allFiltersPacks;
                    previewFiltersAdapter.clear();
                    previewFiltersAdapter.addAll(EditActivity.this.allFiltersPacks);
                    previewFiltersAdapter.setFooter(getFooter());
                    previewFiltersAdapter.setHeader(getHeader());
                    list.setAdapter(previewFiltersAdapter);
                });
    }

    /**
     * Opens the store preselected on productId and expects a result under REQUEST_CODE_OPEN_STORE;
     * without a connection only a message is shown.
     */
    private void openStoreForce(String productId) {
        if (hasInternetConnection()) {
            Intent intent = new Intent(this, StoreActivity.class);
            intent.putExtra("bundle.force.product.id", productId);
            startActivityForResult(intent, REQUEST_CODE_OPEN_STORE);
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, this, "4");
        } else if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * Scrolls the list so the tapped item's centre moves toward the list's horizontal centre.
     * Global screen x values are compared with half the list width, so this centring assumes the
     * list starts at the screen's left edge. Any exception is swallowed so a failed scroll never
     * breaks the click.
     */
    private void smoothScroll(View view) {
        try {
            Rect viewRect = new Rect();
            view.getGlobalVisibleRect(viewRect);

            final float recyclerViewCenter = list.getMeasuredWidth() * 0.5f;

            if (viewRect.left > recyclerViewCenter) {

                // Example: list width 1000 gives a centre of 500; an item with left 700 and width
                // 200 has its centre at 800, so the list scrolls by +300.
                int delta = (int) (viewRect.left + (viewRect.width() * 0.5f) - recyclerViewCenter);
                list.smoothScrollBy(delta, 0);

            } else {

                // Example: an item with left 100, right 300 and width 200 has its centre at 200;
                // 500 − 200 = 300, so the list scrolls by −300, to the left.
                int delta = (int) (recyclerViewCenter - (viewRect.right - (viewRect.width() * 0.5f)));
                list.smoothScrollBy(-delta, 0);

            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Swaps the preview bar out and the edit bar in. Both bars are sized from the preview bar's
     * current height, so their total stays constant. Pack taps are disabled for the whole
     * transition.
     */
    private void startEdit() {
        isAnimationRunning = true;
        final int height = previewNavigation.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            // Example: with height 200 and an animated value of 0.25, preview becomes 150 and edit
            // 50. Each frame requests layout on all three views so the image area resizes too.
            previewNavigation.getLayoutParams().height = (int) (height * (1.0f - ((Float) valueAnimator.getAnimatedValue())));
            editNavigation.getLayoutParams().height = (int) (height * ((Float) valueAnimator.getAnimatedValue()));
            gpuImageViewWrapper.requestLayout();
            previewNavigation.requestLayout();
            editNavigation.requestLayout();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Detaching the listener stops a second pack tap from starting another transition.
                // stopEdit reattaches it.
                previewFiltersAdapter.setOnItemClickListener(null);
                // The list fades out in 200 ms while the 300 ms resize runs, so it is invisible
                // before its adapter is swapped at the end.
                list.animate().alpha(0.0f).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        list.clearAnimation();
                    }
                }).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Resetting the seek bar to 100 triggers onProgressChanged, which sets the filter
                // alpha to 1 and the label to 100.
                seekBar.setProgress(100);
                switch (currentEditMode) {
                    case FILTERS: {
                        list.setAdapter(filterAdapter);
                        // addAll appends to filterAdapter; it starts empty only because stopEdit
                        // clears it after its fade-out.
                        filterAdapter.addAll(filtersPackModel.getFilters());
                        filterAdapter.setOnItemClickListener(filterAdapterClickListener);
                        list.animate().alpha(1.0f).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                gpuImageViewWrapper.showFiltersControls();
                                list.clearAnimation();
                            }
                        }).start();
                    }
                    break;
                    // The random panel is made visible when its fade starts, so it begins at its
                    // current alpha rather than appearing abruptly. Filter controls are shown once
                    // it is opaque.
                    case RANDOMIZE: {
                        randomView.animate().alpha(1f).setDuration(ANIMATION_ALPHA_DURATION).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                gpuImageViewWrapper.showFiltersControls();
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                randomView.setVisibility(View.VISIBLE);
                            }
                        }).start();
                    }
                    break;
                }
                list.clearAnimation();
                // In NONE mode no panel is revealed, yet the activity still counts as editing.
                isEdit = true;
                isAnimationRunning = false;
            }
        });
        animator.start();
    }

    @OnClick(R.id.apply_filter)
    public void applyFilter() {
        getProgressDialog().show();
        gpuImageViewWrapper.applyFilter()
                .subscribe(newBitmap -> {
                    EditActivity.this.photo = newBitmap;
                    try {
                        historyManager.addToHistory(new HistoryData(new JniBitmapHolder(photo)));
                        revertCount.setText(String.valueOf(EditActivity.this.historyManager.getHistoryCount()));
                        revertHost.setVisibility(View.VISIBLE);
                    }
                    catch (Throwable e) {
                        revertHost.setVisibility(View.GONE);
                    }
                    stopEdit();
                    gpuImageViewWrapper.setImageBitmap(EditActivity.this.photo);
                    getProgressDialog().dismiss();
                }, throwable -> {
                    getProgressDialog().dismiss();
                    throwable.printStackTrace();
                    showMessage("Error applying filter");
                });
    }

    @OnClick(R.id.filter_random_save_clear)
    public void cancelSavePreset() {
        Utils.hideKeyboard(presetText, EditActivity.this);
        savePresetHost.animate().alpha(0).setDuration(150).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                savePresetHost.setVisibility(View.GONE);
            }
        }).start();
    }

    @OnClick(R.id.filter_random_clear)
    public void clearPresetName() {
        if (presetText.hasFocus() && presetText.getText().toString().isEmpty()) {
            // The host is made focusable in touch mode only for the requestFocus call, so it can
            // take focus away from the text field and then stop being focusable again.
            savePresetHost.setFocusableInTouchMode(true);
            savePresetHost.requestFocus();
            savePresetHost.setFocusableInTouchMode(false);
            Utils.hideKeyboard(presetText, EditActivity.this);
        } else {
            presetText.setText("");
        }
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_edit;
    }

    /**
     * Hides the banner, then opens the pro app page through the market: scheme. If no activity
     * handles that scheme, ActivityNotFoundException falls back to the same page over https.
     */
    public void getProApp() {
        hideBanner();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
        }
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    /**
     * Fades the banner out over 300 ms with the platform fade_out animator and sets it to GONE
     * only when the fade ends.
     */
    public void hideBanner() {
        Animator animator = AnimatorInflater.loadAnimator(this, android.R.animator.fade_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
        });
        animator.setTarget(banner);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful store result whose intent action is "action.refresh.filters" reloads
        // the packs. It replaces the adapter contents but not the header, footer or the list's
        // adapter.
        if (requestCode == REQUEST_CODE_OPEN_STORE && resultCode == RESULT_OK &&
                "action.refresh.filters".equalsIgnoreCase(data.getAction())) {
            getServiceObservable().toFlowable(BackpressureStrategy.MISSING)
                    .flatMap(new Function<ServiceHelper, Publisher<List<FiltersPackModel>>>() {
                        @Override
                        public Publisher<List<FiltersPackModel>> apply(ServiceHelper serviceHelper) throws Exception {
                            return serviceHelper.getAll();
                        }
                    })
                    .subscribe(new Consumer<List<FiltersPackModel>>() {
                        @Override
                        public void accept(List<FiltersPackModel> feedList) throws Exception {
                            allFiltersPacks = feedList;
                            previewFiltersAdapter.clear();
                            previewFiltersAdapter.addAll(allFiltersPacks);
                        }
                    });
        }
    }

    @Override
    @OnClick(R.id.image_edit_back)
    public void onBackPressed() {
        if (!isAnimationRunning) {
            if (banner != null && banner.getVisibility() == View.VISIBLE) {
                hideBanner();
            } else if (savePresetHost.getVisibility() == View.VISIBLE) {
                cancelSavePreset();
            } else if (isEdit) {
                stopEdit();
            } else {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction("action.processing.cancel"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        // Without the image path extra, only a message is shown: no packs load and no image is
        // set.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("bundle.image.path")) {
            showMessage("Wrong image");
        }
        else {
            currentPath = getIntent().getExtras().getString("bundle.image.path");
            loadFilters();
            Utils.getImage(this, currentPath)
                    .doOnSubscribe(subscription -> getProgressDialog().show())
                    .doOnNext(bitmap -> getProgressDialog().dismiss())
                    .doOnError(throwable -> getProgressDialog().dismiss())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        photo = bitmap;
                        gpuImageViewWrapper.setImageBitmap(photo);
                        // The loaded photo is added as a history entry only when getHistoryCount()
                        // returns −1. If the native holder throws, the device architecture and the
                        // exception are logged to Crashlytics and revert is hidden.
                        if (historyManager.getHistoryCount() == -1) {
                            try {
                                historyManager.addToHistory(new HistoryData(new JniBitmapHolder(photo)));
                            } catch (Throwable throwable) {
                                String arch;
                                try {
                                    arch = System.getProperty("os.arch");
                                }
                                catch (Throwable inner) {
                                    arch = "empty";
                                }
                                Crashlytics.log("Jni crashed on arch: " + arch);
                                Crashlytics.logException(throwable);
                                revertHost.setVisibility(View.GONE);
                            }
                        }
                        // The revert button appears only when the count is positive, showing that
                        // count.
                        if (historyManager.getHistoryCount() > 0) {
                            revertCount.setText(String.valueOf(EditActivity.this.historyManager.getHistoryCount()));
                            revertHost.setVisibility(View.VISIBLE);
                        }
                    }, throwable -> {
                        showMessage("Wrong image");
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // The image wrapper's resources are released before the base class tears the activity
        // down.
        if (gpuImageViewWrapper != null) {
            gpuImageViewWrapper.deleteImage();
        }
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress to filter alpha with a factor of 0.01: 100 gives full strength 1.0, and 75
        // gives 0.75. The label shows the raw progress value.
        gpuImageViewWrapper.setAlpha(progress * 0.01f);
        filterAlphaText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        filterAlphaText.animate().alpha(1f).setInterpolator(new LinearInterpolator()).setDuration(100).start();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Alpha is forced to 1 before the fade, so a show animation cut short by a quick release
        // still ends fully visible. The label then fades out over 200 ms after a 200 ms delay.
        filterAlphaText.setAlpha(1f);
        filterAlphaText.animate().alpha(0f).setInterpolator(new LinearInterpolator()).setDuration(200).setStartDelay(200).start();
    }

    @OnClick(R.id.image_edit_share)
    public void openSharing() {
        // Saves the current photo to the cache and opens ShareActivity with the returned path
        // under the same extra key that this activity reads.
        Utils.saveToCacheRx(photo, false).subscribe(path -> {
            startActivity(new Intent(this, ShareActivity.class)
                    .putExtra("bundle.image.path", path));
            Log.d(TAG, "openSharing: " + path);
        }, throwable -> {
            showMessage("Oops, something went wrong");
            Log.d(TAG, "openSharing: " + throwable);
        });
    }

    /**
     * Opens the store without a preselected product under REQUEST_CODE_OPEN_STORE; without a
     * connection only a message is shown.
     */
    protected void openStore() {
        // Build type check: free builds show the upgrade banner
        if ("pro".equalsIgnoreCase("free")) {
            showBanner(1);
        } else if (hasInternetConnection()) {
            startActivityForResult(new Intent(this, StoreActivity.class), REQUEST_CODE_OPEN_STORE);
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, this, "4");
        } else if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
        }
    }

    @OnClick(R.id.revert)
    public void revertChanges() {
        // revert takes the last entry on the io thread. If that entry has no bitmap, or reading it
        // throws, the entry is pushed back so the history is unchanged, and the stream still ends.
        Flowable.create(new FlowableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(FlowableEmitter<Bitmap> emitter) throws Exception {
                // last() is read before revert() so the entry being undone can still be reached
                // after revert returns. When both calls yield the same entry, nothing is freed.
                HistoryData undone = historyManager.last();
                HistoryData data = historyManager.revert();
                try {
                    Bitmap historyBitmap = data.getInput().getBitmap();
                    if (historyBitmap != null) {
                        emitter.onNext(historyBitmap);
                        emitter.onComplete();
                        // The undone state's native copy is freed after emitting; the entry
                        // reverted to stays in the history as the current state.
                        if (undone != data) {
                            undone.getInput().freeBitmap();
                        }
                    } else {
                        // The entry is pushed back, and the stream completes without emitting, so
                        // photo and the view stay unchanged.
                        EditActivity.this.historyManager.addToHistory(data);
                        emitter.onComplete();
                    }
                } catch (Throwable e) {
                    emitter.onError(e);
                    e.printStackTrace();
                    EditActivity.this.historyManager.addToHistory(data);
                }
            }
        }, BackpressureStrategy.MISSING)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> getProgressDialog().show())
                .doOnComplete(() -> getProgressDialog().dismiss())
                .doOnError(throwable -> getProgressDialog().dismiss())
                .subscribe(newPhoto -> {
                    // The previous bitmap is recycled only after the view holds the new one, so
                    // the view never draws a recycled bitmap. The counter then shows the new
                    // history count, and revert hides when it reaches zero.
                    Bitmap oldPhoto = photo;
                    photo = newPhoto;
                    gpuImageViewWrapper.setImageBitmap(photo);
                    oldPhoto.recycle();
                    forceCallGc();
                    int historyCount = historyManager.getHistoryCount();
                    revertCount.setText(String.valueOf(historyCount));
                    revertHost.setVisibility(historyCount > 0 ? View.VISIBLE : View.GONE);
                }, throwable -> {
                    throwable.printStackTrace();
                    showMessage("Error while revert changes");
                });
    }

    @OnClick(R.id.filter_random_save_preset)
    public void savePreset() {
        Utils.hideKeyboard(presetText, this);
        savePresetHost.animate()
                .alpha(0f)
                .setDuration(150)
                .setInterpolator(new LinearInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        savePresetHost.setVisibility(View.GONE);
                        presetSave.setVisibility(View.GONE);
                        presetSaved.setVisibility(View.VISIBLE);
                        PresetCurvePack pack = getPresetPack();
                        List<?> presets = pack.getPresets();
                        // Example: with two presets already in the pack, the default name is "MY
                        // PRESET 3"; a non-empty typed name replaces it.
                        String name = "MY PRESET " + (presets.size() + 1);
                        if (presetText.getText().length() > 0) {
                            name = presetText.getText().toString();
                        }
                        PresetCurveModel model = new PresetCurveModel();
                        model.setPackName("MY PRESETS");
                        model.setFromAssets(false);
                        model.setName(name);
                        model.setPackModel(pack);
                        pack.addPreset(model);
                        // Requires the current GPU filter to be a GPUImageToneCurveFilter, as set
                        // in random mode; the red, green and blue control points are copied into
                        // the model before it and the pack are saved.
                        GPUImageToneCurveFilter filter = (GPUImageToneCurveFilter) gpuImageViewWrapper.getGpuImageFilter();
                        model.setGreenPoints(Arrays.asList(filter.getGreenControlPoints()));
                        model.setRedPoints(Arrays.asList(filter.getRedControlPoints()));
                        model.setBluePoints(Arrays.asList(filter.getBlueControlPoints()));
                        model.save();
                        pack.save();
                    }
                }).start();
    }

    @OnClick(R.id.filter_random_save)
    public void saveRandom() {
        if (presetSaved.getVisibility() == View.VISIBLE) {
            showMessage("The preset is already saved");
        } else {
            savePresetHost.animate().alpha(1f).setDuration(150).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    presetText.setText("");
                    savePresetHost.setAlpha(0f);
                    savePresetHost.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    }

    @OnClick({R.id.filter_random_set})
    public void setRandom() {
        gpuImageViewWrapper.setFilter(new PresetCurveModel());
        presetSave.setVisibility(View.VISIBLE);
        presetSaved.setVisibility(View.GONE);
    }

    /**
     * position selects the carousel page: 0 from the header and footer, 1 for locked packs and
     * openStore. The banner is inflated if needed, made visible when the fade starts, and faded in
     * over 300 ms.
     */
    public void showBanner(int position) {
        inflateBanner((view, resid, parent) -> {
            ((CarouselView) banner.findViewById(R.id.banner_carousel)).select(position);
            Animator animator = AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    banner.setVisibility(View.VISIBLE);
                }
            });
            animator.setTarget(banner);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(300);
            animator.start();
        });
    }

    @OnClick(R.id.image_edit_cancel_forward)
    public void stopEdit() {
        isAnimationRunning = true;
        currentEditMode = EditMode.NONE;
        if (filter != null) {
            filter.setIsSelected(false);
            filter.setOverlayMode(FilterModel.OverlayMode.NORMAL);
        }
        final int height = editNavigation.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        gpuImageViewWrapper.hideFilterControls();
        gpuImageViewWrapper.deleteFilter();
        animator.addUpdateListener(valueAnimator -> {
            // Example: with height 200 at an animated value of 0.25, edit becomes 150 and preview
            // 50. Every view is null-checked because this runs across frames that may follow
            // teardown.
            int previewNavigationHeight = (int) (height * (1.0f - ((Float) valueAnimator.getAnimatedValue())));
            if (editNavigation != null)
                editNavigation.getLayoutParams().height = previewNavigationHeight;
            if (previewNavigation != null)
                previewNavigation.getLayoutParams().height = (int) (height * ((Float) valueAnimator.getAnimatedValue()));
            if (gpuImageViewWrapper != null)
                gpuImageViewWrapper.requestLayout();
            if (previewNavigation != null)
                previewNavigation.requestLayout();
            if (editNavigation != null)
                editNavigation.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // isEdit drops at the start so a back press after the transition goes to
                // MainActivity. Filter taps are disabled during the fade.
                isEdit = false;
                filterAdapter.setOnItemClickListener(null);
                if (list != null) {
                    list.animate().alpha(0.0f).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Clearing filterAdapter after the fade-out leaves it empty for the
                            // next startEdit, which only appends.
                            filterAdapter.clear();
                            if (list != null) {
                                list.clearAnimation();
                            }
                        }
                    }).start();
                }
                if (randomView != null) {
                    randomView.animate().alpha(0f).setDuration(ANIMATION_ALPHA_DURATION)
                            .setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Once the random panel has faded, the save icon is restored and the
                            // saved icon hidden, so the next random session starts unsaved.
                            if (presetSave != null) {
                                presetSave.setVisibility(View.VISIBLE);
                            }
                            if (presetSaved != null) {
                                presetSaved.setVisibility(View.GONE);
                            }
                            if (randomView != null) {
                                randomView.setVisibility(View.GONE);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (list != null) {
                    // The preview adapter returns only after the resize, and pack taps are
                    // re-enabled at the same moment isAnimationRunning clears.
                    list.setAdapter(previewFiltersAdapter);
                    list.animate().alpha(1f).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            if (list != null) {
                                list.clearAnimation();
                            }
                        }
                    }).start();
                }
                previewFiltersAdapter.setOnItemClickListener(previewAdapterClickListener);
                isAnimationRunning = false;
            }
        });
        animator.start();
    }
}
