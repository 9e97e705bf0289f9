package com.selmevel.relaxingnaturesounds.base;

import androidx.fragment.app.Fragment;

import java.util.Observer;

/**
 * A screen part that follows the observables of what plays.
 */
public abstract class BaseFragment extends Fragment implements Observer {
}
