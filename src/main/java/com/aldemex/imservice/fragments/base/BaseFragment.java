/*
 * Tracks whether this fragment is shown to the user. Each change of the user-visible hint sets
 * isVisable and calls one of two hooks: onVisable, which asks the subclass to loadData, or
 * onInVisable, which does nothing by default.
 */
package com.aldemex.imservice.fragments.base;

import android.support.v4.app.Fragment;

import com.aldemex.imservice.utils.L;

public abstract class BaseFragment extends Fragment {


    protected boolean isPerpared = false;
    protected boolean isVisable;


    private final L l = new L(BaseFragment.class);




    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            isVisable = true;
            onVisable();
        } else {
            isVisable = false;
            onInVisable();
        }
    }

    protected void onInVisable() {
    }

    protected void onVisable() {
        loadData();
    }

    protected abstract void loadData();

}
