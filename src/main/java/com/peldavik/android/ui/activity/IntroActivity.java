/*
 * Shows the tutorial pager with a dot indicator and Skip, Prev and Next buttons, then finishes
 * with a result code for its caller. The page-change listener is the only place that updates
 * introPage and isDone, and the Prev and Next handlers read those fields to move one page, or on
 * the last page to return RESULT_DONE. Skip returns RESULT_SKIP from any page.
 */
package com.peldavik.android.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.peldavik.R;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.viewadapter.TutorialPagerAdapter;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends AppCompatActivity{

    private static final String TAG = "IntroActivity";

    private Button btnSkip, btnNext, btnPrev;

    /**
     * True only while the last page is selected; it turns the Next button into Done.
     */
    boolean isDone = false;
    /**
     * The current page index, kept in sync by onPageSelected.
     */
    int introPage = 0;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landingpage);

        TutorialPagerAdapter defaultPagerAdapter = new TutorialPagerAdapter(this, getSupportFragmentManager());
        final ViewPager defaultViewpager = (ViewPager) findViewById(R.id.viewpager_default);
        CircleIndicator defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);

        btnSkip = (Button) findViewById(R.id.button_skip);
        btnNext = (Button) findViewById(R.id.next);
        btnPrev = (Button) findViewById(R.id.prev);

        // The pager starts on page 0, and onPageSelected does not fire for that first page, so
        // Prev is hidden here.
        btnPrev.setVisibility(View.INVISIBLE);



        defaultViewpager.setAdapter(defaultPagerAdapter);
        defaultIndicator.setViewPager(defaultViewpager);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(UICodes.IntroResultCode.RESULT_SKIP.value);
                finish();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev is invisible on page 0, so introPage - 1 is never below zero from a visible
                // button.
                defaultViewpager.setCurrentItem(introPage - 1);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDone){
                    setResult(UICodes.IntroResultCode.RESULT_DONE.value);
                    finish();
                }else{
                    defaultViewpager.setCurrentItem(introPage + 1);
                }
            }
        });
        defaultViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                introPage = position;
                if (position == 0){
                    btnPrev.setVisibility(View.INVISIBLE);
                }else {
                    btnPrev.setVisibility(View.VISIBLE);
                }

                // With an adapter of 4 pages, positions 0 to 2 show Next and position 3 shows
                // Done. With a single page this never fires, so isDone stays false.
                if (position < defaultViewpager.getAdapter().getCount() - 1) {
                    btnNext.setText("Next");
                    isDone = false;
                } else {
                    isDone = true;
                    btnNext.setText("Done");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
