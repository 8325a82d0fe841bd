/*
 * Builds a vertical banner carousel with a TextSwitcher title on top, a ViewPager of images
 * filling the remaining height and a CircleIndicator below. The pager's adapter reports 3000
 * pages, reuses the images by position modulo IMAGES_COUNT and starts at page 1500. The indicator
 * would otherwise show one dot per adapter page, so it is bound to a second pager that holds only
 * IMAGES_COUNT pages and is never added to the layout. The main pager's page listener keeps that
 * pager in step, updates the title and reports the image index to an optional
 * OnPageChangedListener.
 */
package com.welrovik.ultrapop.view.carusel;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultrapop.R;

import me.relex.circleindicator.CircleIndicator;

public class CarouselView extends LinearLayout {
    /**
     * images and titles are indexed in parallel, and each holds this many entries.
     */
    public static final int IMAGES_COUNT = 2;
    private TextSwitcher switcher;

    private static final String TAG = "logd";

    private int images[] = new int[]{
            R.drawable.banner_image_1,
            R.drawable.banner_image_2
    };

    private int[] titles = new int[]{
            R.string.banner_title_1,
            R.string.banner_title_2
    };

    private PAdapter adapter;
    private ViewPager viewPager;
    private OnPageChangedListener onPageChangedListener;

    public CarouselView(Context context) {
        super(context);
        init();
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutParams params_wc = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // A TextSwitcher alternates between its two child TextViews, fading one out as the other
        // fades in. Both children are styled the same, so the swap only changes the text.
        switcher = new TextSwitcher(getContext());
        switcher.setInAnimation(getContext(), R.anim.fade_in_short);
        switcher.setOutAnimation(getContext(), R.anim.fade_out_short);

        TextView tvTmp = new TextView(getContext());
        tvTmp.setLayoutParams(params_wc);
        tvTmp.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        tvTmp.setTextColor(Color.parseColor("#5d575b"));
        tvTmp.setGravity(Gravity.CENTER);
        int p = (int) Utils.dpToPx(8, getContext());
        // Left padding is half of p, while top, right and bottom use p.
        tvTmp.setPadding((int) (p * 0.5), p, p, p);
        switcher.addView(tvTmp);

        TextView tvTmp2 = new TextView(getContext());
        tvTmp2.setLayoutParams(params_wc);
        tvTmp2.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        tvTmp2.setTextColor(Color.parseColor("#5d575b"));
        tvTmp2.setGravity(Gravity.CENTER);
        tvTmp2.setPadding((int) (p * 0.5), p, p, p);
        switcher.addView(tvTmp2, params_wc);

        addView(switcher);

        viewPager = new ViewPager(getContext());
        // A weight of 1 gives the pager the height left over after the title and the indicator.
        LayoutParams params_mw = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        viewPager.setLayoutParams(params_mw);
        addView(viewPager);

        CircleIndicator indicator = new CircleIndicator(getContext());
        LayoutParams params_indicator = new LayoutParams(LayoutParams.MATCH_PARENT, (int) Utils.dpToPx(48, getContext()));
        indicator.setLayoutParams(params_indicator);
        indicator.setGravity(Gravity.CENTER);
        addView(indicator);
        adapter = new PAdapter();
        viewPager.setAdapter(adapter);
        // Start in the middle of a large page range so the carousel can be swiped either way
        viewPager.setCurrentItem(1500);
        // Keeps up to three pages on each side of the current one alive. Pages beyond that are
        // removed through destroyItem.
        viewPager.setOffscreenPageLimit(3);

        // Pager with the real page count, only used to drive the indicator
        final ViewPager fakeViewPager = new ViewPager(getContext());
        fakeViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return IMAGES_COUNT;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // This listener is added after setCurrentItem(1500), so the first page gets its title from
        // instantiateItem, not from onPageSelected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: page 1501 gives 1501 % 2 = 1, so the listener, the indicator pager and
                // the title all get index 1.
                position = position % images.length;
                if (onPageChangedListener != null) {
                    onPageChangedListener.onPageChanged(position);
                }
                fakeViewPager.setCurrentItem(position);
                switcher.setText(getResources().getText(titles[position]));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // After binding, the indicator pager is set to item 0, which matches page 1500 mapping to
        // image 0.
        indicator.setViewPager(fakeViewPager);
        fakeViewPager.setCurrentItem(0);
    }

    /**
     * Only position 1 is handled: from a page mapping to image 0, it steps one page forward
     * without animation. Other positions, or a page already on image 1, do nothing.
     */
    public void select(int position) {
        if (position == 1 && (viewPager.getCurrentItem() % IMAGES_COUNT != 1)) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
        }
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    public interface OnPageChangedListener {
        void onPageChanged(int position);
    }

    private class PAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // With 3000 pages and a start at 1500, about 1500 swipes are available in either
            // direction before an end is reached.
            return 3000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Example: position 1501 maps to pos 1, which shows banner_image_2 and, if it is the
            // current page, banner_title_2.
            int pos = position % IMAGES_COUNT;
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageView.setBackgroundColor(Color.parseColor("#f1f1f1"));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                imageView.setImageResource(images[pos]);
                // Offscreen neighbours are created here too; only the visible page sets the title.
                if (position == viewPager.getCurrentItem()) {
                    switcher.setText(getResources().getText(titles[pos]));
                }
            } catch (Throwable ignored) {
                // If setting the banner image throws, the page falls back to R.drawable.logo. A
                // second failure leaves the ImageView with only its background color.
                try {
                    imageView.setImageResource(R.drawable.logo);
                } catch (Throwable ignored1) {
                }
            }
            // The new view is both added to the container and returned as the page key, which
            // isViewFromObject and destroyItem rely on.
            container.addView(imageView);
            return imageView;
        }
    }
}
