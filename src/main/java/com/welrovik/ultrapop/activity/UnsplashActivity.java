/*
 * Shows a list of image URLs fetched through a background service, and lets the user pick one to
 * download and preview. onCreate sets up the adapter and starts the first fetch. listConsumer
 * fills the list, or schedules a delayed retry when the result is empty, and throwableConsumer
 * schedules one on error. Tapping an item downloads the file through the service and opens
 * PreviewActivity with request code 25. When the preview returns OK, this screen passes the data
 * back to its caller and finishes. splashesDisposable is overwritten by each fetch, so it holds
 * only the latest one.
 */
package com.welrovik.ultrapop.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.UnsplashAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class UnsplashActivity extends BaseActivity {
    private UnsplashAdapter adapter;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.progress)
    CircularProgressView progress;
    private Disposable splashesDisposable;

    /**
     * Clears before adding, so a later successful fetch replaces the list rather than appending to
     * it. The progress view hides only when a non-empty list arrives.
     */
    private Consumer<List<String>> listConsumer = urls -> {
        if (urls == null || urls.isEmpty()) {
            tryToGetSplashesWithDelay();
        } else {
            adapter.clear();
            progress.setVisibility(View.GONE);
            adapter.addAll(urls);
        }
    };

    /**
     * The first load retries an error up to 10 times straight away. After that, the error consumer
     * falls back to the delayed path. A failed fetch of the feed comes as an empty list, which the
     * list consumer retries with the delay.
     */
    private void tryToGetSplashes() {
        // retry resubscribes from getServiceObservable, so each attempt asks for the service again
        // before calling getUnsplashUrls.
        splashesDisposable = getServiceObservable()
                .flatMap(service -> service.getUnsplashUrls().toObservable())
                .retry(10)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listConsumer, throwableConsumer);
    }

    /**
     * Each call waits 10 s before subscribing. There is no retry count, so an empty result or an
     * error keeps scheduling another attempt every 10 s until the screen is destroyed.
     */
    private void tryToGetSplashesWithDelay() {
        // delaySubscription sits below observeOn but delays the subscribe of the whole chain, so
        // no service call starts until the 10 s have passed.
        splashesDisposable = getServiceObservable()
                .flatMap(service -> service.getUnsplashUrls().toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .delaySubscription(10, TimeUnit.SECONDS)
                .subscribe(listConsumer, throwableConsumer);
    }

    /**
     * This is a field, so it is set when the object is constructed, before onCreate runs
     * tryToGetSplashes.
     */
    private Consumer<Throwable> throwableConsumer = throwable -> tryToGetSplashesWithDelay();

    private BaseAbstractAdapter.OnItemClickListener<String> itemClickListener = new BaseAbstractAdapter.OnItemClickListener<String>() {
        @Override
        public void onItemClicked(String object, int position, View view) {
            // The progress dialog shows on subscribe. It is dismissed on the first file or on an
            // error, and both of those steps run before the subscriber's callbacks.
            getServiceObservable()
                    .flatMap(service -> service.downloadSplash(object))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(__ -> getProgressDialog().show())
                    .doOnError(__ -> getProgressDialog().dismiss())
                    .doOnNext(__ -> getProgressDialog().dismiss())
                    .subscribe(file -> {
                        // The file becomes a file URI, and the PATH ordinal goes under
                        // BUNDLE_SOURCE_CONTENT as the content source kind.
                        startActivityForResult(new Intent(UnsplashActivity.this, PreviewActivity.class)
                                .setData(Uri.fromFile(file))
                                .putExtra(BUNDLE_SOURCE_CONTENT, Constants.ContentSources.PATH.ordinal()), 25
                        );
                        Log.d(TAG, "onItemClicked: " + file );
                    }, throwable -> {
                        throwable.printStackTrace();
                        showMessage("Error when downloading splash");
                    } );
        }

        @Override
        public void onItemLongClicked(String object, int position, View view) {

        }
    };

    @OnClick(R.id.unsplash_back)
    public void back() {
        onBackPressed();
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_unsplash;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 25 is the request code used when opening the preview
        if (requestCode == 25 && resultCode == Activity.RESULT_OK) {
            // Returns the preview's result data unchanged to whoever started this screen.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before tryToGetSplashes, because listConsumer writes into it.
        adapter = new UnsplashAdapter(R.layout.item_unsplash, this);
        adapter.setOnItemClickListener(itemClickListener);
        list.setAdapter(adapter);
        tryToGetSplashes();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending fetch or delayed retry, so none outlives the screen.
        if (splashesDisposable != null) {
            splashesDisposable.dispose();
        }
        super.onDestroy();
    }
}
