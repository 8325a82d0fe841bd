/*
 * Shows a list of image URLs fetched through the ServiceHelper that the transaction handler
 * supplies, and when one is tapped downloads it to the cache directory and opens a PreviewFragment
 * with the saved file path. onViewCreated binds the views, builds the adapter and starts the first
 * fetch. listConsumer and throwableConsumer then keep refetching every 10 seconds until a
 * non-empty list arrives. Each fetch stores its subscription in urlsDisposable, which
 * onDestroyView disposes. A tap shows the dialog from getDialog, whose custom view is
 * progressCircleView, and the download's progress callback fills that view with a percentage.
 */
package com.welrovik.ultrapop.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.UnsplashAdapter;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UnsplashFragment extends BaseAbstractFragment<TransactionHandler> implements Constants {


    /**
     * Bound by ButterKnife in onViewCreated, so it is only usable between that bind and the unbind
     * in onDestroyView.
     */
    @BindView(R.id.list)
    RecyclerView list;
    private UnsplashAdapter adapter;
    /**
     * Each refetch overwrites this, so only the most recently started fetch can be disposed.
     */
    private Disposable urlsDisposable;

    /**
     * A non-empty list replaces the adapter contents and hides the progress view. It clears first,
     * so repeated deliveries do not duplicate items. A null or empty list schedules another fetch
     * after 10 seconds, and this repeats until a non-empty list arrives or the view is destroyed.
     */
    Consumer<List<String>> listConsumer = new Consumer<List<String>>() {
        @Override
        public void accept(List<String> urls) throws Exception {
            if (urls != null && !urls.isEmpty()) {
                adapter.clear();
                progress.setVisibility(View.GONE);
                adapter.addAll(urls);
            } else {
                transactionHandler.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
                    @Override
                    public void requestService(ServiceHelper serviceHelper) {
                        urlsDisposable = serviceHelper.getUnsplashUrls()
                                .delaySubscription(10, TimeUnit.SECONDS)
                                .subscribe(listConsumer, throwableConsumer);
                    }
                });
            }
        }
    };
    /**
     * Any error schedules the same 10-second delayed refetch. There is no retry limit, so failures
     * keep retrying while the fragment's view exists.
     */
    Consumer<Throwable> throwableConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            transactionHandler.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
                @Override
                public void requestService(ServiceHelper serviceHelper) {
                    urlsDisposable = serviceHelper.getUnsplashUrls()
                            .delaySubscription(10, TimeUnit.SECONDS)
                            .subscribe(listConsumer, throwableConsumer);
                }
            });
        }
    };


    @BindView(R.id.progress)
    CircularProgressView progress;
    /**
     * Set in onViewCreated; getDialog and the item click listener both read it, so neither may run
     * before the view exists.
     */
    Context context;
    /**
     * Inflated with no parent so it can serve as the dialog's custom view. It is reused for every
     * download and set back to indeterminate after each one.
     */
    CircularProgressView progressCircleView;
    /**
     * Unbinder to unbind this fragment
     */
    private Unbinder unbinder;

    @OnClick(R.id.ivBack)
    public void back() {
        onBackPressed();
    }

    @Override
    protected MaterialDialog getDialog() {
        // The dialog cannot be cancelled by back or by an outside touch, so the user cannot
        // dismiss it while a download runs.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(progressCircleView, false)
                .backgroundColor(Color.WHITE)
                .build();
        // The same dimension sets both width and height, which gives a square window.
        int size = (int) context.getResources().getDimension(R.dimen.dialog_width);
        dialog.getWindow().setLayout(size, size);
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_unsplash;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending fetch or delayed refetch stops with the view; onViewCreated fetches again.
        if (urlsDisposable != null) urlsDisposable.dispose();
        if (unbinder != null) unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            context = view.getContext();
            progressCircleView = (CircularProgressView) LayoutInflater.from(context).inflate(R.layout.circle_progress, null);

            //We bind view
            unbinder = ButterKnife.bind(this, view);
            adapter = new UnsplashAdapter(R.layout.item_unsplash, view.getContext());
            adapter.setOnItemClickListener(itemClickListener);
            list.setAdapter(adapter);
            transactionHandler.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
                @Override
                public void requestService(ServiceHelper serviceHelper) {
                    // The first fetch starts at once; only the retries in the consumers add the
                    // 10-second delay.
                    urlsDisposable = serviceHelper.getUnsplashUrls()
                            .subscribe(listConsumer, throwableConsumer);
                }
            });
        }
    }

    private BaseAbstractAdapter.OnItemClickListener<String> itemClickListener = new BaseAbstractAdapter.OnItemClickListener<String>() {
        @Override
        public void onItemClicked(String item, int position, View v) {
            showProgress(true);
            Ion.with(context)
                    .load(item)
                    .setTimeout(30000)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Only the first progress callback of a download switches the view to
                            // determinate with a maximum of 100. Later callbacks skip this block
                            // until onCompleted sets it back to indeterminate.
                            if (progressCircleView.isIndeterminate()) {
                                progressCircleView.setIndeterminate(false);
                                progressCircleView.stopAnimation();
                                progressCircleView.setMaxProgress(100);
                            }
                            // The multiplication happens in long before the float division. For
                            // example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                            int percent = (int) ((float) (downloaded * 100) / total);
                            progressCircleView.setProgress(percent);

                        }
                    })
                    .write(new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg"))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e == null) {
                                Bundle bundle = new Bundle();
                                // The source is passed as an enum ordinal, so the reader must map
                                // it back using the same ContentSources order.
                                bundle.putInt(BUNDLE_SOURCE_CONTENT, ContentSources.PATH.ordinal());
                                bundle.putString("bundle.image.path", file.getAbsolutePath());
                                transactionHandler.changeFragment(bundle, new PreviewFragment());
                            } else {
                                transactionHandler.showMessage("Oops, something went wrong");
                            }
                            // This runs after both success and failure, so the next download
                            // starts from the indeterminate state.
                            progressCircleView.setIndeterminate(true);
                            showProgress(false);
                        }
                    });
        }

        @Override
        public void onItemLongClicked(String item, int position, View v) {

        }
    };
}
