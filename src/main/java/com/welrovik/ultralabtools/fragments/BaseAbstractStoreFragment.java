/*
 * A base store screen that loads store items from an image service, marks the items whose pack
 * title matches an installed pack as downloaded, and shows them in a RecyclerView through an
 * adapter the subclass supplies. onViewCreated either forwards a forced product id to
 * openStoreInFragment or wires up the views and starts loading. updateData asks the transaction
 * handler for the service, and the store data is delivered on the main thread to onDataReceived.
 * Tapping an item opens the store detail, and a gift dialog redeems a code and downloads the pack
 * it returns.
 */
package com.welrovik.ultralabtools.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAbstractStoreFragment<T extends BaseTransactionHandler> extends BaseAbstractFragment<T> implements BaseAbstractAdapter.OnItemClickListener<StoreModel> {

    protected View progress;
    protected RecyclerView list;
    protected List<StoreModel> result;
    protected List<String> installedPacks;
    protected BaseAbstractStoreAdapter adapter;
    /**
     * Set in the constructor as a lambda that delegates to onDataReceived, so a subclass override
     * of onDataReceived still receives the service results.
     */
    protected Consumer<List<StoreModel>> listConsumer;

    public BaseAbstractStoreFragment(){
        listConsumer = models -> onDataReceived(models);
    }

    @Override
    public void onItemClicked(StoreModel item, int position, View v) {
        if(!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(com.welrovik.ultralabtools.R.string.no_internet_connection));
        } else {
            Bundle args = new Bundle();
            // The cast needs result to be an ArrayList at runtime. The whole list is passed along
            // with the tapped item so the opened screen receives both.
            args.putParcelableArrayList("bundle.pack.list", (ArrayList<StoreModel>) result);
            args.putParcelable("bundle.filter", item);
            openStoreInFragment(args);
        }
    }

    @Override
    public void onItemLongClicked(StoreModel item, int position, View v) {

    }

    protected void onDataReceived(List<StoreModel> data){
        // A null or empty response calls updateData again at once, with no delay, so an empty
        // store keeps requesting until items arrive.
        if(data == null || data.isEmpty()){
            updateData();
        } else {
            result = data;
            // Matching ignores case, so an installed pack named "vintage" marks a model titled
            // "Vintage" as DOWNLOADED. Null models are skipped, and every model is checked against
            // every installed pack.
            for(StoreModel model: result){
                for(String pack: installedPacks) {
                    if(model != null && pack.equalsIgnoreCase(model.getPackTitle())){
                        model.setType(StoreModel.Type.DOWNLOADED);
                    }
                }
            }
            setData(result);
        }
    }

    // On failure, retries loading the store data after a delay
    private Consumer<Throwable> throwableConsumer = throwable -> {
        // The retry is scheduled only while the fragment still holds a view, and it runs after
        // 10000 ms, which is 10 seconds.
        if(view != null){
            view.postDelayed(() -> updateData(), 10000);
        }
    };

    protected void updateData(){
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                onServiceRequested(service);
                // installedPacks is filled before subscribing, so it is already set when
                // onDataReceived matches titles against it.
                installedPacks = service.getInstalledPacks();
                service.getStoreData()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listConsumer, throwableConsumer);
            }
        });
    }

    protected void setData(List<StoreModel> data) {
        adapter.addAll(data);
        // The progress view is hidden only once data is handed to the adapter, so it stays visible
        // through empty responses and retries.
        progress.setVisibility(View.GONE);
    }

    public void showGiftDialog() {
        // The horizontal padding is 24dp, and the vertical padding below is half of that, 12dp.
        final int hPadding = (int) Utils.dpToPx(24, getActivity());
        final AppCompatEditText text = new AppCompatEditText(getActivity());
        getAlertBuilder().setTitle("REDEEM YOUR CODE").setMessage("PLEASE ENTER THE CODE BELLOW")
                .setPositiveButton("REDEEM", (dialog, which) -> {
                    showProgress(true);
                    transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                        @Override
                        public void requestService(BaseImageService service) {
                            // An empty code hides the progress at once; a non-empty code leaves it
                            // shown until the check answers.
                            if(text.getText().toString().isEmpty()){
                                showProgress(false);
                            } else {
                                service.checkGift(text.getText().toString()).subscribe(s -> {
                                    showProgress(false);
                                    // A non-empty reply is treated as a product id and downloaded.
                                    // A null or empty reply only hides the progress. Errors hide
                                    // the progress and show a message.
                                    if (s != null && !s.isEmpty()) {
                                        downloadPack(s);
                                    }
                                }, e -> {
                                    showProgress(false);
                                    transactionHandler.showMessage("Connection error");
                                    e.printStackTrace();
                                });
                            }
                        }
                    });
                })
                .setView(text, hPadding, (int) (hPadding * 0.5f), hPadding, (int) (hPadding * 0.5f))
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss()).show();
    }

    @NonNull
    protected AlertDialog.Builder getAlertBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    final void downloadPack(final String productId){
        // Wraps the single product id in a one-element list for the list-based download.
        List<String> list = new ArrayList<>();
        list.add(productId);
        download(list);
    }

    public void download(final List<String> ids){
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                service.download(getActivity(), ids, true, getDialogTheme(),-1, new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onDownloadFinish() {
                        // A finished download refreshes the adapter so the rows redraw. Of the
                        // other callbacks, only cancel gives feedback, by showing a message.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDownloadError(String s) {

                    }

                    @Override
                    public void onPackDownloaded(String s) {

                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel storeDetailModel) {

                    }

                    @Override
                    public void onCancel() {
                        transactionHandler.showMessage("Canceled");
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(view == null){
            return;
        }
        // The forced id is copied into new arguments and then removed from the fragment's own
        // arguments, so the next onViewCreated loads the list instead of redirecting again. In
        // this branch the adapter, list and progress fields are left unset.
        if(getArguments() != null && getArguments().containsKey("bundle.force.product.id")) {
            Bundle args = new Bundle();
            args.putString("bundle.force.product.id", getArguments().getString("bundle.force.product.id"));
            getArguments().remove("bundle.force.product.id");
            openStoreInFragment(args);
        } else {
            adapter = getAdapter();
            list = ((RecyclerView) view.findViewById(getListId()));
            progress = view.findViewById(getProgressId());
            view.findViewById(getBackButtonId()).setOnClickListener(v -> onBackPressed());
            view.findViewById(getGiftId()).setOnClickListener(v -> showGiftDialog());
            adapter.setOnItemClickListener(this);
            list.setAdapter(adapter);
            // result is a field that outlives the view, so a recreated view reuses the loaded
            // items instead of requesting them again.
            if(result == null || result.isEmpty()){
                updateData();
            } else {
                setData(result);
            }
        }
    }

    protected abstract void openStoreInFragment(Bundle bundle);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the store-close event through EventHandler, passing the base class's context field
        // with no extra data.
        EventHandler.event(EventHandler.Events.EVENT_STORE_CLOSE, context, null);
    }

    protected abstract BaseAbstractStoreAdapter getAdapter();
    protected abstract void onServiceRequested(@NonNull BaseAbstractService service);
    protected abstract int getListId();
    protected abstract int getProgressId();
    protected abstract int getBackButtonId();
    protected abstract int getGiftId();
}
