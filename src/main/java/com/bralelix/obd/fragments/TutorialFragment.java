/*
 * Shows one tutorial page chosen by a page number. create stores the number in the fragment
 * arguments, onCreate reads it back into mPageNumber, and onCreateView maps it to a pair of title
 * and text strings in the app font. Because the number lives in the arguments, a fragment the
 * system recreates shows the same page.
 */
package com.bralelix.obd.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.obd.R;

/**
 * One page of the tutorial: a title and a text chosen by the page number given to create.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    /**
     * Set in onCreate and used by onCreateView, which always runs after it.
     */
    private int mPageNumber;

    public static TutorialFragment create(int page) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle from create; a fragment built with the bare constructor has null
        // arguments and fails here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself; attaching it
        // here too would add it twice.
        View layout = inflater.inflate(R.layout.fragment_tutorial, container, false);

        TextView title = (TextView) layout.findViewById(R.id.tutorial_title);
        TextView text = (TextView) layout.findViewById(R.id.tutorial_text);

        // The font is loaded from assets for every page built and applied to both views.
        Typeface myTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
        title.setTypeface(myTypeFace);
        text.setTypeface(myTypeFace);

        // TutorialActivity shows pages 0, 2, 3, 4, 6, 7, 8, 9, 12 and 13; any other number falls
        // back to page 0.
        switch (mPageNumber) {
            // Each case sets the title and the text together, so a page never shows strings from
            // two different pages.
            case 2:
                title.setText(R.string.tutorial_title_2);
                text.setText(R.string.tutorial_text_2);
                break;
            case 3:
                title.setText(R.string.tutorial_title_3);
                text.setText(R.string.tutorial_text_3);
                break;
            case 4:
                title.setText(R.string.tutorial_title_4);
                text.setText(R.string.tutorial_text_4);
                break;
            case 6:
                title.setText(R.string.tutorial_title_6);
                text.setText(R.string.tutorial_text_6);
                break;
            case 7:
                title.setText(R.string.tutorial_title_7);
                text.setText(R.string.tutorial_text_7);
                break;
            case 8:
                title.setText(R.string.tutorial_title_8);
                text.setText(R.string.tutorial_text_8);
                break;
            case 9:
                title.setText(R.string.tutorial_title_9);
                text.setText(R.string.tutorial_text_9);
                break;
            case 12:
                title.setText(R.string.tutorial_title_12);
                text.setText(R.string.tutorial_text_12);
                break;
            case 13:
                title.setText(R.string.tutorial_title_13);
                text.setText(R.string.tutorial_text_13);
                break;
            // Covers page 0 as well, which has no case of its own; page 5, for example, also lands
            // here.
            default:
                title.setText(R.string.tutorial_title_0);
                text.setText(R.string.tutorial_text_0);
                break;
        }

        return layout;
    }
}
