/*
 * Factory and view for a search result grid. newInstance stores the terms and category as fragment
 * arguments, which survive recreation, and onCreateView builds a bare GridView.
 */
package com.versentbooks.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * The grid of editions found for a search string.
 */
public class SearchGridFragment extends Fragment {
    /**
     * SearchScreenStart reads the terms back under the literal "terms", so this value must stay in
     * step with it.
     */
    public static final String ARG_TERMS = "terms";
    public static final String ARG_CATEGORY = "category";

    public static SearchGridFragment newInstance(String terms, String category) {
        SearchGridFragment fragment = new SearchGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TERMS, terms);
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new GridView(getActivity());
    }
}
