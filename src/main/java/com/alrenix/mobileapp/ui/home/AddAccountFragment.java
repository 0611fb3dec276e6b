package com.alrenix.mobileapp.ui.home;

import a.b.k.r;

/**
 * Screen for adding an account; its two bottom-sheet entries are wired in
 * AddAccountFragment_ViewBinding.
 */
public class AddAccountFragment extends r {
}
