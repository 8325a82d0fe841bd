/*
 * Adapts the shared store list fragment to this app. It supplies layout and view ids, a
 * StoreAdapter and a square progress dialog, and sends detail requests to a new StoreInFragment
 * through the transaction handler. It also manages an upgrade banner: onViewCreated finds it and
 * wires its two buttons, showBanner fades it in on item clicks, and hideBanner fades it out. Both
 * animations read banner, so they depend on onViewCreated having run with a non-null view.
 */
package com.welrovik.ultrapop.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreFragment;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.StoreAdapter;

public class StoreFragment extends BaseAbstractStoreFragment<TransactionHandler> {

    /**
     * Null until onViewCreated; the lambdas and animator listeners read it when they run, not when
     * they are created.
     */
    private View banner;

    @Override
    protected void onServiceRequested(BaseAbstractService service) {
    }

    @Override
    protected MaterialDialog getDialog() {
        // Neither back press nor an outside touch can cancel it, so only code can dismiss it.
        MaterialDialog dialog = new MaterialDialog.Builder(view.getContext())
                .cancelable(false).canceledOnTouchOutside(false)
                .customView(R.layout.circle_progress, false)
                .backgroundColor(Color.WHITE)
                .build();

        // getDimension returns pixels as a float and the cast truncates, so 150.6 px becomes 150.
        int size = (int) context.getResources().getDimension(R.dimen.dialog_width);

        // Width and height are both the same truncated value, giving a square window.
        dialog.getWindow().setLayout(size, size);

        return dialog;
    }

    @Override
    protected int getListId() {
        return R.id.list;
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected BaseAbstractStoreAdapter getAdapter() {
        // A new adapter is built on every call, and it receives transactionHandler so the adapter
        // can call the handler itself.
        return new StoreAdapter(R.layout.store_item, context, transactionHandler);
    }

    @Override
    protected void openStoreInFragment(Bundle bundle) {
        // The bundle from the base class goes unchanged to the handler, together with a fresh
        // StoreInFragment.
        transactionHandler.changeFragment(bundle, new StoreInFragment());
    }

    @Override
    protected int getBackButtonId() {
        return R.id.store_close;
    }

    @Override
    protected int getGiftId() {
        return R.id.store_gift;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.store_fragment;
    }


    private void hideBanner() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), android.R.animator.fade_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE is applied only when the fade ends, so the banner keeps its space and stays
                // drawn for the full 300 ms before the layout collapses.
                banner.setVisibility(View.GONE);
            }
        });

        animator.setTarget(banner);
        animator.setInterpolator(new LinearInterpolator());
        // setDuration overrides the duration in the platform animator resource; both fades use the
        // same 300 ms and a linear curve.
        animator.setDuration(300);

        animator.start();
    }

    private void showBanner() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), android.R.animator.fade_in);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // VISIBLE is set as the fade starts, so a banner left GONE by hideBanner can be
                // seen while it fades in.
                banner.setVisibility(View.VISIBLE);
            }
        });

        animator.setTarget(banner);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);

        animator.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {
            banner = view.findViewById(R.id.banner);
            // Opens the pro version in the Play Store app, falling back to the web page
            view.findViewById(R.id.banner_get).setOnClickListener(v -> {
                // The banner starts fading out before the store intent is launched, whichever of
                // the two targets ends up handling it.
                hideBanner();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + "com.welrovik.ultrapoppro" + "&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.welrovik.ultrapoppro" + "&referrer=utm_source%3Dpass%2520from%2520free%2520app")));
                }
            });

            view.findViewById(R.id.banner_close).setOnClickListener(v -> {
                hideBanner();
            });
        }
    }

    @Override
    public void onItemClicked(StoreModel model, int position, View view) {
        // In the free build, paid and locked items show the upgrade banner instead
        switch ("pro") {
            case "free":
                if (model.getType() == StoreModel.Type.PAID || model.getType() == StoreModel.Type.LOCKED) {
                    showBanner();
                    return;
                }
        }
        super.onItemClicked(model, position, view);
    }
}
