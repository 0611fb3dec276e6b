/*
 * Declares the dialog fragment whose scan and manual-entry views the binding class wires to click
 * listeners.
 */
package com.alrenix.mobileapp.ui.home;

import androidx.appcompat.app.AppCompatDialogFragment;

public class AddAccountFragment extends AppCompatDialogFragment {
}
