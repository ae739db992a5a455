/*
 * Runs a ten-page swipeable tutorial in a TutorialViewPager whose pages are TutorialFragment
 * instances built on demand. Each page change updates the n/10 counter and two purchase links,
 * shown on the first page and hidden from the second. The skip button, the end button and swiping
 * past the last page all go through finishTutorial, which marks show_tutorial and
 * show_tutorial_037 as true and opens PrincipalActivity only when show_tutorial was still false.
 * onDestroy sets the same flags if either is missing, so leaving any other way also counts as
 * seen.
 */
package com.bralelix.obd.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.anims.ZoomOutPageTransformer;
import com.bralelix.obd.fragments.TutorialFragment;
import com.bralelix.obd.helpers.TutorialViewPager;
import com.bralelix.obd.storage.LocalStorage;

/**
 * Activity que contiene el tutorial de la aplicación.
 */
public class TutorialActivity extends FragmentActivity implements TutorialViewPager.OnSwipeOutListener {

    /**
     * Pager position of the first page; used only to seed the counter text.
     */
    private final int START_PAGE_TUTORIAL = 0;
    /**
     * Page count for both the adapter and the counter; convertPositionToTutorialPage maps exactly
     * this many positions, 0 to 9.
     */
    private final int TOTAL_COUNT = 10;

    private TutorialViewPager mPager;
    private TextView paginationText;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Order matters: initValues assigns paginationText, which initView then styles with the
        // custom font; swapping the calls would throw a NullPointerException.
        initValues();
        initView();
        initListeners();

        // The previous button is hidden from the start and no code here makes it visible again.
        findViewById(R.id.tv_tutorial_prev).setVisibility(View.GONE);
    }

    private void initValues() {
        paginationText = (TextView)findViewById(R.id.tutorial_pagination);
        updatePaginationText(START_PAGE_TUTORIAL);
    }

    private void updatePaginationText(int page){
        // Positions are zero-based, so position 0 shows 1/10 and position 9 shows 10/10.
        String textToShow = (page+1)+"/"+TOTAL_COUNT;
        paginationText.setText(textToShow);
    }

    private void updateBuyButtons(int page){
        // Only positions 0 and 1 touch the links: 0 shows them, 1 hides them, and any later
        // position leaves them as they were.
        if(page ==0){
            findViewById(R.id.tv_tutorial_10_amzn).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_tutorial_10_drv).setVisibility(View.VISIBLE);
        }
        if(page==1){
            findViewById(R.id.tv_tutorial_10_amzn).setVisibility(View.GONE);
            findViewById(R.id.tv_tutorial_10_drv).setVisibility(View.GONE);
        }
    }

    /**
     * Inicializa los componentes gráficos de la actividad.
     */
    private void initView() {
        mPager = (TutorialViewPager) findViewById(R.id.pager);
        mPager.setOnSwipeOutListener(this);

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu, then refreshes the counter and the purchase links for
                // the new position.
                invalidateOptionsMenu();
                updatePaginationText(position);
                updateBuyButtons(position);
            }
        });
        // createFromAsset throws a RuntimeException if the font file is missing from assets.
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
        paginationText.setTypeface(myTypeFace);
        ((Button)findViewById(R.id.tv_tutorial_prev)).setTypeface(myTypeFace);
        ((Button)findViewById(R.id.tv_tutorial_next)).setTypeface(myTypeFace);
        ((Button)findViewById(R.id.b_skip_tutorial)).setTypeface(myTypeFace);
    }

    /**
     * Inicializa los listeners de la actividad.
     */
    private void initListeners() {
        Button previous = (Button)findViewById(R.id.tv_tutorial_prev);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button next = (Button)findViewById(R.id.tv_tutorial_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button skip = (Button)findViewById(R.id.b_skip_tutorial);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip and end buttons share finishTutorial, so both store the flags and route
                // the same way.
                finishTutorial();
            }
        });

        Button endTutorial = (Button)findViewById(R.id.bt_new_end_tutorial);
        endTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        ImageView amazon = (ImageView) findViewById(R.id.tv_tutorial_10_amzn);
        amazon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeWebIntent("https://www.amazon.es/Drive-Pro-Dispositivo-vinculable-smartphone/dp/B017D93RD2?ie=UTF8&*Version*=1&*entries*=0");
            }
        });

        ImageView drivePro = (ImageView) findViewById(R.id.tv_tutorial_10_drv);
        drivePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeWebIntent("http://shop.example/tienda/dispositivo-premium/");
            }
        });



    }

    private void executeWebIntent(String url){

        // ACTION_VIEW with the parsed URI lets the system choose a browser; startActivity throws
        // ActivityNotFoundException when no installed app can handle it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void finishTutorial(){
        // The flag is read before being overwritten, so the branch below sees its old value: false
        // opens PrincipalActivity, true only closes the tutorial and returns to the calling
        // screen.
        boolean isMainTutorial = LocalStorage.getBoolean("show_tutorial");
        LocalStorage.setBoolean("show_tutorial", true);
        LocalStorage.setBoolean("show_tutorial_037",true);
        if(!isMainTutorial) {
            startActivity(new Intent(this, PrincipalActivity.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Convierte la posición del paginador en la página del tutorial a mostrar.
     */
    private int convertPositionToTutorialPage(int position){
        // Maps pager positions to tutorial page numbers: 0→0, 1→2, 2→3, 3→4, 4→6, 5→7, 6→8, 7→9,
        // 8→12, 9→13, so pages 1, 5, 10 and 11 are never requested here; any other position falls
        // back to 0.
        int page = 0;

        switch (position){

            case 1:
                page = 2;
                break;

            case 2:
                page = 3;
                break;

            case 3:
                page = 4;
                break;

            case 4:
                page = 6;
                break;

            case 5:
                page = 7;
                break;

            case 6:
                page = 8;
                break;

            case 7:
                page = 9;
                break;

            case 8:
                page = 12;
                break;

            case 9:
                page = 13;
                break;
        }
        return page;
    }

    @Override
    protected void onDestroy() {

        // If the tutorial is destroyed before finishTutorial has stored both flags, they are set
        // here so both read as true afterwards.
        if(!LocalStorage.getBoolean("show_tutorial")|| !LocalStorage.getBoolean("show_tutorial_037")){
            LocalStorage.setBoolean("show_tutorial", true);
            LocalStorage.setBoolean("show_tutorial_037",true);
            finish();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSwipeOutAtStart() {
    }

    @Override
    public void onSwipeOutAtEnd() {
        // Swiping past the last page ends the tutorial exactly as the skip button does.
        Log.e("app", "End tutorial by swipe");
        finishTutorial();
    }

    /**
     * FragmentStatePagerAdapter destroys pages that leave the window and keeps only their saved
     * state, so getItem may run again for the same position and each call builds a new
     * TutorialFragment.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.create(convertPositionToTutorialPage(position));
        }

        @Override
        public int getCount() {
            return TOTAL_COUNT;
        }
    }
}
