/*
 * Base store screen that loads store packs from an image service, marks which are installed or
 * purchased, and shows them in a RecyclerView. onCreate wires the views, then either reuses result
 * or calls updateData. updateData reads the installed packs and subscribes onDataReceived to the
 * store data on the main thread. onDataReceived marks downloaded items, passes them to the adapter
 * and then runs findPurchased. A failed fetch retries through throwableConsumer, sharing
 * dataDisposable with the fetch until onDestroy disposes it. Item clicks and a forced product id
 * open a details activity for a result, and back returns the first data it sent.
 */
package com.welrovik.ultralabtools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.Theme;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseAbstractStoreActivity extends BaseAbstractActivity implements BaseAbstractAdapter.OnItemClickListener<StoreModel> {

    protected BaseAbstractStoreAdapter adapter;
    /**
     * Last list received from the store; item clicks and findPurchased both read it, so it must be
     * set before either runs.
     */
    protected List<StoreModel> result;
    protected RecyclerView list;
    protected View progress;
    /**
     * Filled in updateData before the fetch subscribes; onDataReceived loops over it and relies on
     * it being non-null.
     */
    protected List<String> installedPacks;
    /**
     * Bound to onDataReceived; updateData subscribes whatever consumer this field holds when the
     * fetch starts.
     */
    protected Consumer<List<StoreModel>> listConsumer = this::onDataReceived;
    private Consumer<Throwable> throwableConsumer = throwable -> {
        showMessage("Connection error");
        Log.d(TAG, ": " + throwable);
        throwable.printStackTrace();
        // Retries the whole store fetch 10 seconds after each failure, so the fetch keeps
        // repeating every 10 seconds for as long as errors continue, until onDestroy disposes it.
        dataDisposable = Flowable.timer(10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(aLong -> updateData());
    };

    /**
     * Holds either the running store subscription or the pending retry timer; each new assignment
     * replaces the reference held before it.
     */
    private Disposable dataDisposable;

    /**
     * Request code that onActivityResult matches to recognise results from the details screen.
     */
    private static int REQUEST_OPEN_DETAILS = 8;

    /**
     * First non-null data returned from the details screen; once set it is kept and handed back in
     * onBackPressed.
     */
    private Intent resultIntent;

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = getAdapter();
        list = (RecyclerView) findViewById(getListId());
        progress = findViewById(getProgressId());
        findViewById(getBackButtonId()).setOnClickListener(view -> {
            onBackPressed();
        });
        findViewById(getGiftId()).setOnClickListener(view -> {
            showGiftDialog();
        });
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);
        // Reuse skips onDataReceived, so the installed and purchased marking does not run again
        // for an existing list.
        if (result != null && !result.isEmpty()) {
            setData(result);
        } else {
            updateData();
        }
        // Only the forced product id is copied into the new bundle, so the details screen opens at
        // once with just that extra.
        if (getIntent() != null && getIntent().hasExtra("bundle.force.product.id")) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle.force.product.id", getIntent().getStringExtra("bundle.force.product.id"));
            openStoreInActivity(bundle);
        }
    }

    @Override
    public void onItemClicked(StoreModel model, int pos, View view) {
        if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }
        Bundle bundle = new Bundle();
        // The cast requires result to be an ArrayList of Parcelable items; the full list goes
        // along with the clicked model as the filter.
        bundle.putParcelableArrayList("bundle.pack.list", (ArrayList<? extends Parcelable>) result);
        bundle.putParcelable("bundle.filter", model);
        openStoreInActivity(bundle);
    }

    protected abstract int getGiftId();

    /**
     * Wraps a single pack id in a one-element list so it can use the batch download path.
     */
    final void downloadPack(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        download(ids);
    }

    @Override
    public void onItemLongClicked(StoreModel model, int pos, View view) {

    }

    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    @NonNull
    protected AlertDialog.Builder getAlertBuilder() {
        return new AlertDialog.Builder(this);
    }

    /**
     * Padding is 24 dp converted by Utils.dpToPx for the sides, and half of that value above and
     * below the input field.
     */
    public void showGiftDialog() {
        final int padding = (int) Utils.dpToPx(24, this);
        final AppCompatEditText text = new AppCompatEditText(this);
        getAlertBuilder().setTitle("REDEEM YOUR CODE").setMessage("PLEASE ENTER THE CODE BELLOW")
                .setPositiveButton("REDEEM", (dialog, which) -> {
                    showProgress(true);
                    requestService(new BaseAbstractService.Requester<BaseImageService>() {
                        @Override
                        public void requestService(final BaseImageService service) {
                            // Progress was already shown when REDEEM was pressed, so an empty code
                            // must still hide it before returning.
                            if (text.getText().toString().isEmpty()) {
                                showProgress(false);
                                return;
                            }
                            service.checkGift(text.getText().toString())
                                    .subscribe(s -> {
                                        showProgress(false);
                                        // A null or empty reply means there is no pack to
                                        // download; a non-empty reply is used directly as the pack
                                        // id.
                                        if (s != null && !s.isEmpty()) {
                                            downloadPack(s);
                                        }
                                    }, throwable -> {
                                        showProgress(false);
                                        showMessage("Connection error");
                                        throwable.printStackTrace();
                                    });

                        }
                    });
                })
                .setView(text, padding, (int) (padding * 0.5f), padding, (int) (padding * 0.5f))
                .setNegativeButton("CANCEL", (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    protected abstract int getListId();

    protected abstract int getProgressId();

    protected abstract int getBackButtonId();

    protected abstract BaseAbstractStoreAdapter getAdapter();

    public void download(List<String> list) {
        requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(final BaseImageService service) {
                // Of the listener callbacks, only onDownloadFinish acts; the others ignore their
                // events.
                service.download(BaseAbstractStoreActivity.this, list, true, getDialogTheme(), -1, new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String productId) {

                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel model) {
                    }

                    @Override
                    public void onDownloadFinish() {
                        // Redraws every row so newly downloaded packs show their new state.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDownloadError(String error) {

                    }
                });
            }
        });
    }

    protected void updateData() {
        requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(final BaseImageService service) {
                // The subclass receives the service before the installed packs are read and the
                // fetch starts.
                onServiceRequested(service);
                installedPacks = service.getInstalledPacks();
                // The store data is observed on the main thread because the consumers touch the
                // adapter and views.
                dataDisposable = service.getStoreData()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listConsumer, throwableConsumer);
            }
        });
    }

    protected abstract void onServiceRequested(BaseService service);

    protected void onDataReceived(final List<StoreModel> model) {
        result = model;
        // Compares each item's pack title with every installed pack name, ignoring case; for
        // example, installed "Retro" matches the title "retro" and marks that item DOWNLOADED.
        // Null items are skipped.
        for (final StoreModel item : result)
            for (final String installedPack : installedPacks)
                if (item != null && installedPack.equalsIgnoreCase(item.getPackTitle()))
                    item.setType(StoreModel.Type.DOWNLOADED);
        // Data is set before findPurchased so the adapter already holds the items that
        // findPurchased updates in place.
        setData(result);
        findPurchased();
    }

    protected void setData(final List<StoreModel> models) {
        // Progress is hidden only once models reach the adapter, so it stays visible through
        // retries.
        adapter.addAll(models);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void checkNotDownloaded() {

    }

    @Override
    protected void trackPurchase(String id, float price) {

    }

    protected void findPurchased() {
        // A null Flowable means there is no purchase source, so no item is upgraded.
        if (getAllPurchases() != null) {
            getAllPurchases()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(purchases -> {
                        for (StoreModel model : result) {
                            // Null ids become empty strings so toLowerCase cannot throw; ids are
                            // lowercased before lookup, so the product id "Pack_A" matches the
                            // purchase "pack_a".
                            final String productId = model.getProductId() == null ? "" : model.getProductId();
                            final String offerProductId = model.getOfferProductId() == null ? "" : model.getOfferProductId();
                            // Only PAID items change; an item already DOWNLOADED or PURCHASED
                            // keeps its type even if its id is in the purchase list.
                            if ((purchases.contains(productId.toLowerCase()) ||
                                    purchases.contains(offerProductId.toLowerCase())) &&
                                    model.getType() == StoreModel.Type.PAID) {
                                model.setType(StoreModel.Type.PURCHASED);
                                model.setPackPrice(0);
                                model.setDisplayPackPrice("FREE");
                                // Each changed item is refreshed on its own instead of redrawing
                                // the whole list.
                                adapter.notifyItemChanged(model);
                            }
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                    });
        }
    }

    protected abstract Flowable<List<String>> getAllPurchases();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops delivery of store data, or the pending retry, to this destroyed activity.
        if (dataDisposable != null)
            dataDisposable.dispose();
        // The close event is sent after the subscription is disposed.
        EventHandler.event(EventHandler.Events.EVENT_STORE_CLOSE, this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data from any details result is stored only if nothing was stored before, but the list
        // is redrawn for every result that carries data.
        if (requestCode == REQUEST_OPEN_DETAILS && data != null) {
            if (resultIntent == null) {
                resultIntent = data;
            }
            adapter.notifyDataSetChanged();
        }
        // When the store was opened for a forced product, any return from the details screen
        // closes the store as well, passing on the stored result.
        if (getIntent() != null &&
                getIntent().hasExtra("bundle.force.product.id")) {
            onBackPressed();
        }
    }

    private void openStoreInActivity(Bundle bundle) {
        startActivityForResult(getStoreInIntent().putExtras(bundle), REQUEST_OPEN_DETAILS);
    }

    protected abstract Intent getStoreInIntent();

    @Override
    public void onBackPressed() {
        // Neither branch calls super.onBackPressed; the store always finishes itself, with
        // RESULT_OK only when a details screen has returned data.
        if (resultIntent != null) {
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
