package com.alrenix.mobileapp.ui.enrolment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alrenix.mobileapp.R;

/**
 * Shown after a rejected phone verification: tells the user to enrol with a QR code, and its
 * button passes on to the host's QR scanning.
 */
public class ScanInfoFragment extends Fragment {

    public ScanInfoListener listener;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        if (ctx instanceof ScanInfoListener) {
            listener = (ScanInfoListener) ctx;
        }
        else {
            throw new RuntimeException(ctx.toString() + " must implement ScanInfoListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_info, container, false);
        view.findViewById(R.id.scan_info_continue).setOnClickListener(v -> listener.onScanContinue());
        return view;
    }

    public interface ScanInfoListener {

        void onScanContinue();
    }
}
