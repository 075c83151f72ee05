package client;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellalor.syncpic.Helper;
import com.mellalor.syncpic.MainActivity;
import com.mellalor.syncpic.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class QrcodeFragment extends DialogFragment {
    public String logTag = "_QrcodeFragment";
    public static DialogInterface.OnDismissListener dismissListener;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        setCancelable(false);
        getArguments().getString("param1", "");
        String hostName = Helper.getWifiIpAddress(getActivity());

        ImageView imageView = view.findViewById(R.id.ivQRCode);
        // Port 8080 is fixed here and again in the /all link below, so both must change together.
        String configurationUrl = "http://" + hostName + ":" + 8080 + "/config";
        Log.d(logTag, "configuration url = " + configurationUrl);

        JSONObject jobj = new JSONObject();
        // Each put is wrapped separately so a failure on one key still leaves the other in the
        // payload.
        if (MainActivity.currentSsid != null && !MainActivity.currentSsid.isEmpty()) {
            try {
                jobj.put("wifiname", MainActivity.currentSsid);
            } catch (Exception e) {
            }
        }

        try {
            jobj.put("url", configurationUrl);
        } catch (Exception e) {
        }

        try {
            Log.d(logTag, "profile in string: " + jobj.toString());
            try {
                // Without NO_WRAP or NO_PADDING the encoded text keeps '=' padding and line
                // breaks; URL_SAFE only swaps '+' and '/' for '-' and '_'.
                String encoded = Base64.encodeToString(jobj.toString().getBytes("UTF-8"), Base64.URL_SAFE);
                Helper.generateQrCode(encoded, imageView);
            } catch (UnsupportedEncodingException eee) {
                // UTF-8 is a standard charset, so this fallback to the platform default exists
                // only to satisfy the checked exception.
                String encoded = Base64.encodeToString(jobj.toString().getBytes(), Base64.URL_SAFE);
                Helper.generateQrCode(encoded, imageView);
            }
        } catch (Exception ex) {
            Log.e(logTag, "ERR: ", ex);
        }

        // Paired with clearFlags in onDismiss; the flag is set on the whole activity window, not
        // just the dialog.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button downloadserverfinish = view.findViewById(R.id.button_finish);
        downloadserverfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        TextView textView = view.findViewById(R.id.tv_how_to_connect_on_PC);
        String allphotoUrl = "http://" + hostName + ":8080/all";
        String howtoConnectStr = String.format(getString(R.string.how_to_connect_on_pc), allphotoUrl);
        // The span starts at the URL's first occurrence, which relies on the how_to_connect_on_pc
        // resource holding a %s where the URL lands.
        int startIndex = howtoConnectStr.indexOf(allphotoUrl);
        // The span covers exactly the URL inside the formatted text.
        int urlLength = allphotoUrl.length();
        String text = howtoConnectStr;
        SpannableString spannable = new SpannableString(text);
        ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(Color.BLUE);
        // INCLUSIVE_INCLUSIVE means text later inserted at either edge of the URL would take the
        // blue color too.
        spannable.setSpan(blueForegroundColorSpan, startIndex, startIndex + urlLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode, container, false);
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }
}
