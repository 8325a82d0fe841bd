/*
 * Runs the photo editing screen. The current photo is shown in a GPU-backed view, and the user
 * picks a filter pack from a horizontal list. From there the user can switch to that pack's
 * filters or to tone-curve presets, set the filter strength with a seek bar, apply the result,
 * undo through a shared history, and save a curve as a named preset. Filter packs arrive from a
 * service once the view is created, and each emission rebuilds the preview list with a header and
 * a footer. startEdit and stopEdit animate the swap between the preview and edit navigation bars
 * and change which adapter the list shows, while isAnimationRunning and isEdit steer back presses.
 */
package com.welrovik.ultrapop.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryData;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;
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
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Acts as its own seek bar listener for filter strength, and as the requester that gets a
 * ServiceHelper back from transactionHandler.requestService.
 */
public class EditFragment extends BaseAbstractFragment<TransactionHandler> implements Constants, SeekBar.OnSeekBarChangeListener, BaseAbstractService.Requester<ServiceHelper> {
    /**
     * Milliseconds for the height swap between the preview and edit navigation bars in startEdit
     * and stopEdit.
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * Milliseconds for fading the list and the random panel in and out around the height swap.
     */
    public static final int ANIMATION_ALPHA_DURATION = 200;
    @BindView(R.id.filter_random_save)
    View presetSave;
    @BindView(R.id.filter_random_saved)
    View presetSaved;
    @BindView(R.id.preset_edit_text)
    AppCompatEditText presetText;
    /**
     * Chosen before startEdit runs and read when its animation ends, to decide whether the filter
     * list or the random panel appears; stopEdit resets it to NONE.
     */
    private EditMode currentEditMode = EditMode.NONE;
    @BindView(R.id.preview_navigation)
    View previewNavigation;
    @BindView(R.id.edit_navigation)
    View editNavigation;
    @BindView(R.id.seekBar)
    AppCompatSeekBar seekBar;
    @BindView(R.id.filter_alpha_text)
    TextView filterAlphaText;
    @BindView(R.id.filtered_view)
    GpuImageViewWrapper gpuImageViewWrapper;
    @BindView(R.id.random_view)
    View randomView;
    /**
     * The bitmap being edited. applyFilter and revertChanges replace it, and revertChanges
     * recycles the previous one once the view shows the new one.
     */
    private Bitmap photo;
    private List<FiltersPackModel> allFiltersPacks;
    /**
     * Set when a pack is opened; startEdit reads its filters when entering FILTERS mode.
     */
    private FiltersPackModel filtersPackModel; //current filters pack
    @BindView(R.id.list)
    RecyclerView list;
    private PreviewFiltersAdapter previewFiltersAdapter;
    private FilterAdapter filterAdapter;
    /**
     * The filter selected in FILTERS mode. The click listener keeps exactly one filter marked
     * selected, and stopEdit unmarks it.
     */
    private FilterModel filter;
    /**
     * Singleton history shared with other screens; the undo button and its count reflect its
     * state.
     */
    private HistoryManager<HistoryData> historyManager;
    @BindView(R.id.revert_count)
    TextView revertCount;
    @BindView(R.id.revert)
    View revertHost;
    @BindView(R.id.save_preset_host)
    View savePresetHost;
    @BindView(R.id.banner)
    View banner;
    private Unbinder unbinder;
    /**
     * Subscription to the pack stream from the service; disposed in onDestroyView.
     */
    private Disposable packsDisposable;

    /**
     * True from the start of startEdit or stopEdit until its height animation ends; onBackPressed
     * does nothing while it is set.
     */
    private boolean isAnimationRunning;
    /**
     * Set when startEdit's animation ends and cleared as soon as stopEdit's animation starts, so a
     * back press in edit mode leaves edit mode instead of the screen.
     */
    private boolean isEdit = false;

    /**
     * A PRE_INSTALLED pack is never opened here: free, paid and action packs go to the store page
     * for their product, and locked ones show the banner at slide 1. Any other pack enters FILTERS
     * mode with its first filter selected at full opacity.
     */
    private BaseAbstractAdapter.OnItemClickListener<FiltersPackModel> previewAdapterClickListener = new BaseAbstractAdapter.OnItemClickListener<FiltersPackModel>() {
        @Override
        public void onItemClicked(FiltersPackModel model, int position, View view) {
            // install or start edit
            if (model.getPackState() == AbstractPackModel.PackState.PRE_INSTALLED) {
                switch (model.getPackPrice()) {
                    case FREE:
                    case PAID:
                    case ACTION:
                        openStoreForce(model.getProductId());
                        break;
                    case LOCKED:
                        showBanner(1);
                        break;
                }
            } else {
                currentEditMode = EditMode.FILTERS;
                filtersPackModel = model;
                filter = filtersPackModel.getFilters().get(0);
                filter.setIsSelected(true);
                // The filter adapter builds its thumbnails from the cached photo path, so the path
                // is set before startEdit fills the adapter.
                filterAdapter.setPhotoPath(transactionHandler.getDataModel().getCachedPath());
                filter.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                gpuImageViewWrapper.setFilter(filter, false);
                // Matches the seek bar, which startEdit sets to 100 when its animation ends.
                gpuImageViewWrapper.setAlpha(1f);
                startEdit();
            }

        }

        @Override
        public void onItemLongClicked(FiltersPackModel model, int position, View v) {

        }
    };
    /**
     * Tapping the filter that is already selected sets it again with the flag true and redraws its
     * item. Tapping a different filter moves the selection, resets both filters' overlay modes to
     * NORMAL, scrolls the new filter into view and shows it with the flag false.
     */
    private BaseAbstractAdapter.OnItemClickListener<FilterModel> filterAdapterClickListener = new BaseAbstractAdapter.OnItemClickListener<FilterModel>() {
        @Override
        public void onItemClicked(FilterModel model, int position, View view) {
            smoothScroll(view);
            if (model.equals(filter)) {
                gpuImageViewWrapper.setFilter(filter, true);
                filterAdapter.notifyItemChanged(filter);
            } else {
                model.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                filter.setOverlayMode(FilterModel.OverlayMode.NORMAL);
                // The old filter is unmarked and redrawn before the field is reassigned; after the
                // assignment, notifyItemChanged(filter) would refer to the new filter instead.
                filter.setIsSelected(false);
                filterAdapter.notifyItemChanged(filter);
                filter = model;
                model.setIsSelected(true);
                filterAdapter.notifyItemChanged(position);
                list.smoothScrollToPosition(position);
                gpuImageViewWrapper.setFilter(filter, false);
                filterAdapter.notifyItemChanged(filter);
            }
        }

        @Override
        public void onItemLongClicked(FilterModel model, int position, View v) {

        }
    };

    /**
     * Returns the first preview entry whose class is exactly PresetCurvePack, so subclasses are
     * not matched. Otherwise it creates, saves and inserts a free, installed user presets pack at
     * the front of the list, where the next call finds it.
     */
    private PresetCurvePack getPresetPack() {
        for (AbstractPackModel model : previewFiltersAdapter.getAll()) {
            if (model.getClass() == PresetCurvePack.class) {
                return (PresetCurvePack) model;
            }
        }
        final PresetCurvePack pack = new PresetCurvePack();
        pack.setFromAssets(false);
        pack.setPackName("MY PRESETS");
        pack.setPackPrice(AbstractPackModel.PackPrice.FREE);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.save();
        previewFiltersAdapter.add(pack, 0);
        return pack;
    }

    /**
     * Runs right after ButterKnife binding in onViewCreated. The listeners are wired here, but the
     * preview adapter is not given to the list until packs arrive in requestService.
     */
    private void initialize() {
        historyManager = HistoryManager.getInstance();
        seekBar.setOnSeekBarChangeListener(this);
        gpuImageViewWrapper = view.findViewById(R.id.filtered_view);
        previewFiltersAdapter = new PreviewFiltersAdapter(R.layout.item_filter, view.getContext());
        filterAdapter = new FilterAdapter(R.layout.item_filter, view.getContext());
        previewFiltersAdapter.setOnItemClickListener(previewAdapterClickListener);
        // Pressing Done on the keyboard saves the preset. Returning false leaves the action
        // unconsumed, so the editor's default Done handling still runs.
        presetText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                savePreset();
            }

            return false;
        });
        gpuImageViewWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_fragment;
    }

    /**
     * Shows a progress dialog, renders the current filter into a new bitmap, makes that the photo
     * in both this fragment and the data model, and pushes a native copy onto the history. If the
     * native copy throws, the undo button is hidden.
     */
    @OnClick(R.id.filter_apply)
    public void applyFilter() {
        showProgress(true);
        // A failed render comes back as the photo it was given, so the photo stays as it was; edit
        // mode is still closed and the progress dialog hidden.
        gpuImageViewWrapper.applyFilter().subscribe(bitmap -> {
            if (bitmap != null) {
                photo = bitmap;
                transactionHandler.getDataModel().setPhoto(photo);
                try {
                    historyManager.addToHistory(new HistoryData(new JniBitmapHolder(bitmap)));
                    revertCount.setText(String.valueOf(historyManager.getHistoryCount()));
                    revertHost.setVisibility(View.VISIBLE);
                } catch (Throwable t) {
                    revertHost.setVisibility(View.GONE);
                }
            }
            stopEdit();
            showProgress(false);
        });
    }

    /**
     * Fades the save-preset panel out over 150 ms and only then sets it to GONE, so the panel
     * stays visible for the whole fade.
     */
    @OnClick(R.id.preset_cancel)
    public void cancelSavePreset() {
        Utils.hideKeyboard(presetText, context);
        savePresetHost.animate().alpha(0).setDuration(150).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                savePresetHost.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * When the field has text, tapping clear empties it. When the field is already empty and
     * focused, focus is moved to the panel, which is made focusable in touch mode only for that
     * request, and the keyboard is hidden.
     */
    @OnClick(R.id.preset_edit_clear)
    public void clearPresetName() {
        if (presetText.hasFocus() && presetText.getText().toString().isEmpty()) {
            savePresetHost.setFocusableInTouchMode(true);
            savePresetHost.requestFocus();
            savePresetHost.setFocusableInTouchMode(false);
            Utils.hideKeyboard(presetText, context);
        } else {
            presetText.setText("");
        }
    }

    /**
     * Builds a progress dialog that cannot be dismissed by the user, sized as a square whose side
     * is the dialog_width dimension.
     */
    @Override
    protected MaterialDialog getDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(context).cancelable(false).canceledOnTouchOutside(false).customView(R.layout.circle_progress, false).backgroundColor(Color.WHITE)
                .build();
        final int dialogSize = (int) context.getResources().getDimension(R.dimen.dialog_width);
        dialog.getWindow().setLayout(dialogSize, dialogSize);
        return dialog;
    }

    /**
     * Hides the banner and opens the store listing through the market scheme. If no app can handle
     * that scheme, the same listing is opened as a web page instead.
     */
    @OnClick(R.id.premium_button)
    public void getProApp() {
        hideBanner();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
        }
    }

    /**
     * Fades the banner out over 300 ms. The null check is needed because the end callback can run
     * after onDestroyView has unbound the views.
     */
    @OnClick(R.id.banner)
    public void hideBanner() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), android.R.animator.fade_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
        });
        animator.setTarget(banner);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Closes the topmost layer first: the banner, then the save-preset panel, then edit mode. Only
     * when none of these is open does it pop the back stack up to and including PreviewFragment,
     * ignoring any exception from that call.
     */
    @Override
    @OnClick(R.id.exit_button)
    public void onBackPressed() {
        if (!isAnimationRunning) {
            if (banner.getVisibility() == View.VISIBLE) {
                hideBanner();
            } else if (savePresetHost.getVisibility() == View.VISIBLE) {
                cancelSavePreset();
            } else if (isEdit) {
                stopEdit();
            } else {
                try {
                    getFragmentManager().popBackStack(PreviewFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Throwable t) {

                }
            }
        }
    }

    /**
     * Frees the displayed image and stops listening for packs before unbinding, because
     * ButterKnife's unbind sets the bound view fields to null.
     */
    @Override
    public void onDestroyView() {
        if (gpuImageViewWrapper != null) {
            gpuImageViewWrapper.deleteImage();
        }
        // Packs that arrive after this are not wanted; onViewCreated requests them again.
        if (packsDisposable != null) {
            packsDisposable.dispose();
        }

        if (unbinder != null)
            unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * The progress is scaled by 0.01 to give the filter's alpha, so 100 gives full strength 1.0
     * and 35 gives 0.35.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        gpuImageViewWrapper.setAlpha(progress * 0.01f);
        filterAlphaText.setText(String.valueOf(progress));
    }

    /**
     * Fades the numeric label in while the thumb is being dragged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        filterAlphaText.animate().alpha(1).setInterpolator(new LinearInterpolator()).setDuration(100).start();
    }

    /**
     * Alpha is forced to 1 first, so the fade-out starts from full even if the fade-in had not
     * finished; the label then stays for 200 ms and fades over 200 ms.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        filterAlphaText.setAlpha(1f);
        filterAlphaText.animate().alpha(0).setInterpolator(new LinearInterpolator()).setDuration(200).setStartDelay(200).start();
    }

    /**
     * Binds the views, loads the photo from the data model into the GPU view, and asks for the
     * service that supplies packs. The starting photo is pushed onto the history only while the
     * history reports a count of -1, and the undo button is shown whenever the count is above 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            unbinder = ButterKnife.bind(this, view);
            initialize();
            if (transactionHandler != null && transactionHandler.getDataModel() != null) {
                photo = transactionHandler.getDataModel().getPhoto();
                gpuImageViewWrapper.setImageBitmap(photo);
                transactionHandler.requestService(this);
                if (historyManager.getHistoryCount() == -1) {
                    try {
                        historyManager.addToHistory(new HistoryData(new JniBitmapHolder(photo)));
                    } catch (Throwable t) {
                        // A failed native copy is logged with the CPU architecture, falling back
                        // to "empty" if that property cannot be read, and the undo button is
                        // hidden.
                        String cpu;
                        try {
                            cpu = System.getProperty("os.arch");
                        } catch (Throwable throwable) {
                            cpu = "empty";
                        }
                        Crashlytics.log("Jni crashed on arch: " + cpu);
                        Crashlytics.logException(t);
                        revertHost.setVisibility(View.GONE);
                    }
                }
                if (historyManager.getHistoryCount() > 0) {
                    revertCount.setText(String.valueOf(historyManager.getHistoryCount()));
                    revertHost.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores the current photo in the data model before switching, since the share screen reads it
     * from there.
     */
    @OnClick(R.id.share)
    public void openSharing() {
        transactionHandler.getDataModel().setPhoto(photo);
        transactionHandler.changeFragment(null, new ShareFragment());
    }

    /**
     * Each emission from the service replaces the preview list's contents. Clearing before addAll
     * keeps repeated emissions from duplicating packs. If inflating the footer throws, the list is
     * shown without a footer; the header always starts a curve edit in RANDOMIZE mode.
     */
    @Override
    public void requestService(ServiceHelper serviceHelper) {
        packsDisposable = serviceHelper.getAll().subscribe(filtersPackModels -> {
            allFiltersPacks = filtersPackModels;
            View footer = null;
            try {
                footer = LayoutInflater.from(context).inflate(R.layout.footer_more, null);
                footer.setOnClickListener(v -> {
                    if ("pro".equalsIgnoreCase("free")) {
                        showBanner(0);
                    } else if (transactionHandler.hasInternetConnection()) {
                        // Opens the store when there is an internet connection and logs a
                        // store-open event; otherwise shows the no-connection message.
                        transactionHandler.changeFragment(null, new StoreFragment());
                        EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, getActivity(), "4");
                    } else if (!transactionHandler.hasInternetConnection()) {
                        transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
                    }
                });
            } catch (Throwable t) {
            }
            previewFiltersAdapter.clear();
            previewFiltersAdapter.addAll(allFiltersPacks);
            if (footer != null) {
                previewFiltersAdapter.setFooter(footer);
            }
            final View headerRandom = LayoutInflater.from(context).inflate(R.layout.header_random, null);
            headerRandom.setOnClickListener(v -> {
                if ("pro".equalsIgnoreCase("pro")) {
                    currentEditMode = EditMode.RANDOMIZE;
                    gpuImageViewWrapper.setFilter(new PresetCurveModel());
                    startEdit();
                } else {
                    showBanner(0);
                }
            });
            previewFiltersAdapter.setHeader(headerRandom);
            list.setAdapter(previewFiltersAdapter);
        });
    }

    /**
     * Runs on the io scheduler. It takes the latest history entry, reverts to the one before it,
     * and emits that entry's bitmap, which is then shown on the main thread. If the bitmap is null
     * or reading it throws, the reverted-to entry is added back to the history. The progress
     * dialog shows on subscribe and hides on completion.
     */
    @OnClick(R.id.revert)
    public void revertChanges() {
        Flowable.create(new FlowableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Bitmap> e) throws Exception {
                // The entry being undone is read before revert() so its native copy can be freed
                // once the earlier state has been read.
                HistoryData undone = historyManager.last();
                HistoryData revert = historyManager.revert();
                try {
                    final Bitmap bitmap = revert.getInput().getBitmap();
                    if (bitmap != null) {
                        e.onNext(bitmap);
                        e.onComplete();
                        transactionHandler.getDataModel().setPhoto(bitmap);
                        // The undone state's native copy is freed; the entry reverted to stays in
                        // the history as the current state, so a later apply can be undone back to it.
                        if (undone != revert) {
                            undone.getInput().freeBitmap();
                        }
                    } else {
                        historyManager.addToHistory(revert);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    historyManager.addToHistory(revert);
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> showProgress(true))
                .doOnComplete(() -> showProgress(false))
                .subscribe(bitmap -> {
                    if (bitmap != null) {
                        Bitmap old = photo;
                        photo = bitmap;
                        gpuImageViewWrapper.setImageBitmap(photo);
                        // The old bitmap is recycled only after the view has been given the new
                        // one, so the view never draws a recycled bitmap.
                        old.recycle();
                        int count = historyManager.getHistoryCount();
                        revertCount.setText(String.valueOf(count));
                        // A count of 0 hides the undo button; any positive count shows it together
                        // with the number.
                        revertHost.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Once the panel has faded out, builds a preset from the red, green and blue control points of
     * the current tone curve and saves it in the user presets pack. An empty name falls back to a
     * number one past the existing presets, so with 2 presets the name is "MY PRESET 3". The cast
     * expects the filter on screen to be a GPUImageToneCurveFilter.
     */
    @OnClick(R.id.preset_apply)
    public void savePreset() {
        Utils.hideKeyboard(presetText, context);
        savePresetHost.animate().alpha(0).setDuration(150).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                savePresetHost.setVisibility(View.GONE);
                // Swaps the save button for the saved marker, which makes saveRandom refuse a
                // second save until setRandom or stopEdit resets it.
                presetSave.setVisibility(View.GONE);
                presetSaved.setVisibility(View.VISIBLE);
                final PresetCurvePack presetPack = getPresetPack();
                final List<PresetCurveModel> presets = presetPack.getPresets();
                final String presetName = presetText.getText().length() > 0 ? presetText.getText().toString() : "MY PRESET " + (presets.size() + 1);
                final PresetCurveModel presetCurveModel = new PresetCurveModel();
                presetCurveModel.setPackName("MY PRESETS");
                presetCurveModel.setFromAssets(false);
                presetCurveModel.setName(presetName);
                presetCurveModel.setPackModel(presetPack);
                presetPack.addPreset(presetCurveModel);

                final GPUImageToneCurveFilter gpuImageFilter = (GPUImageToneCurveFilter) gpuImageViewWrapper.getGpuImageFilter();
                presetCurveModel.setGreenPoints(Arrays.asList(gpuImageFilter.getGreenControlPoints()));
                presetCurveModel.setRedPoints(Arrays.asList(gpuImageFilter.getRedControlPoints()));
                presetCurveModel.setBluePoints(Arrays.asList(gpuImageFilter.getBlueControlPoints()));
                presetCurveModel.save();
                presetPack.save();
            }
        }).start();
    }

    /**
     * Refuses to save while the saved marker is visible. Otherwise it fades in the naming panel;
     * the text is cleared and the alpha set to 0 when the animation starts, so the panel fades in
     * from transparent.
     */
    @OnClick(R.id.filter_random_save)
    public void saveRandom() {
        if (presetSaved.getVisibility() == View.VISIBLE) {
            transactionHandler.showMessage("The preset is already saved");
        } else {
            savePresetHost.animate().alpha(1).setDuration(150).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    presetText.setText("");
                    savePresetHost.setAlpha(0);
                    savePresetHost.setVisibility(View.VISIBLE);

                }
            }).start();
        }
    }

    /**
     * Puts a fresh PresetCurveModel on the view and resets the saved marker, so the new curve can
     * be saved.
     */
    @OnClick(R.id.filter_random_set)
    public void setRandom() {
        gpuImageViewWrapper.setFilter(new PresetCurveModel());
        presetSave.setVisibility(View.VISIBLE);
        presetSaved.setVisibility(View.GONE);
    }

    /**
     * Selects the carousel slide at the given position, then fades the banner in over 300 ms. The
     * banner is made VISIBLE at the start so the fade can be seen.
     */
    public void showBanner(int position){
        ((CarouselView)banner.findViewById(R.id.banner_carousel)).select(position);
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), android.R.animator.fade_in);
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
    }

    /**
     * With a connection, opens the in-app store forced to the given product, passing its id in the
     * arguments, and logs a store-open event. Without one, it shows the no-connection message.
     */
    private void openStoreForce(String productId) {
        if (transactionHandler.hasInternetConnection()) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle.force.product.id", productId);
            StoreInFragment storeInFragment = new StoreInFragment();
            storeInFragment.setArguments(bundle);
            transactionHandler.changeFragment(null, storeInFragment);
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, getActivity(), "4");
        } else if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * Scrolls the list so the tapped item moves to the middle, comparing the item's screen
     * position with half the list's width. With a list 1000 wide, the center is 500. An item at
     * left 600, width 100 scrolls right by 600+50-500=150. An item at left 100, right 200 scrolls
     * left by 500-(200-50)=350.
     */
    private void smoothScroll(View view) {
        try {
            final Rect globalVisibleRect = new Rect();
            view.getGlobalVisibleRect(globalVisibleRect);
            final float center = list.getMeasuredWidth() * 0.5f;
            if (globalVisibleRect.left > center) {
                int delta = (int) (globalVisibleRect.left + globalVisibleRect.width() * 0.5f - center);
                list.smoothScrollBy(delta, 0);
            } else {
                int delta = (int) (center - (globalVisibleRect.right - globalVisibleRect.width() * 0.5f));
                list.smoothScrollBy(-delta, 0);
            }
        } catch (Throwable throwable) {
            //if something went wrong with animation
        }
    }

    /**
     * Animates from 0 to 1 over 300 ms. The preview bar shrinks from its measured height to 0
     * while the edit bar grows to that same height; with a height of 200 at 0.25, they are 150 and
     * 50. The pack click listener is removed during the swap so another pack cannot be opened
     * mid-transition.
     */
    private void startEdit() {
        isAnimationRunning = true;
        final int height = previewNavigation.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.addUpdateListener(animation ->
        {
            final int firstHeight = (int) ((1f - (float) animation.getAnimatedValue()) * height);
            previewNavigation.getLayoutParams().height = firstHeight;
            editNavigation.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * height);
            gpuImageViewWrapper.requestLayout();
            previewNavigation.requestLayout();
            editNavigation.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                previewFiltersAdapter.setOnItemClickListener(null);
                list.animate().alpha(0).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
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
                // This goes through onProgressChanged, which resets the filter's alpha to 1 and
                // the label to 100.
                seekBar.setProgress(100);
                switch (currentEditMode) {
                    case FILTERS:
                        list.setAdapter(filterAdapter);
                        // stopEdit clears this adapter after each session, so addAll always starts
                        // from an empty list.
                        filterAdapter.addAll(filtersPackModel.getFilters());
                        filterAdapter.setOnItemClickListener(filterAdapterClickListener);
                        list.animate().alpha(1).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                gpuImageViewWrapper.showFiltersControls();
                                list.clearAnimation();
                            }
                        }).start();
                        break;
                    case RANDOMIZE:
                        randomView.animate().alpha(1).setDuration(ANIMATION_ALPHA_DURATION).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                randomView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                gpuImageViewWrapper.showFiltersControls();
                            }
                        }).start();
                        break;
                }
                list.clearAnimation();
                isEdit = true;
                isAnimationRunning = false;
            }
        });
        animator.start();
    }

    /**
     * Used by the cancel button, by applyFilter and by onBackPressed. The filter is removed and
     * its controls hidden before the animation, so the plain photo shows during the transition.
     * Views are null-checked in the callbacks because they can run after onDestroyView has unbound
     * them.
     */
    @OnClick(R.id.filter_cancel)
    public void stopEdit() {
        isAnimationRunning = true;
        currentEditMode = EditMode.NONE;
        transactionHandler.clearCache();
        if (filter != null) {
            filter.setIsSelected(false);
        }
        // The edit bar's current height is the target for the preview bar, so the two swap back to
        // the same size used in startEdit.
        final int height = editNavigation.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        gpuImageViewWrapper.hideFilterControls();
        gpuImageViewWrapper.deleteFilter();
        animator.addUpdateListener(animation ->
        {
            final int secondHeight = (int) ((1f - (float) animation.getAnimatedValue()) * height);
            if (editNavigation != null) {
                editNavigation.getLayoutParams().height = secondHeight;
            }
            if (previewNavigation != null) {
                previewNavigation.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * height);
            }
            if (gpuImageViewWrapper != null) {
                gpuImageViewWrapper.requestLayout();
            }
            if (previewNavigation != null) {
                previewNavigation.requestLayout();
            }
            if (editNavigation != null) {
                editNavigation.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isEdit = false;
                filterAdapter.setOnItemClickListener(null);
                if (list != null) {
                    list.animate().alpha(0).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The filters are cleared only after the list has faded out, so they
                            // do not vanish while still on screen.
                            filterAdapter.clear();
                            if (list != null) {
                                list.clearAnimation();
                            }
                        }
                    }).start();
                }
                if (randomView != null) {
                    randomView.animate().alpha(0).setDuration(ANIMATION_ALPHA_DURATION).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Resets the save button and the saved marker, so the next random
                            // session starts unsaved.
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
                    list.setAdapter(previewFiltersAdapter);
                    list.animate().alpha(1).setDuration(ANIMATION_ALPHA_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (list != null) {
                                list.clearAnimation();
                            }
                        }
                    }).start();
                }
                // Restores the listener that startEdit removed, so packs can be opened again only
                // after the transition has finished.
                previewFiltersAdapter.setOnItemClickListener(previewAdapterClickListener);
                isAnimationRunning = false;
            }
        });
        animator.start();
    }

    /**
     * NONE outside edit mode; FILTERS shows an opened pack's filters in the list; RANDOMIZE shows
     * the random curve panel instead.
     */
    private static enum EditMode {
        NONE, FILTERS, RANDOMIZE
    }

}
