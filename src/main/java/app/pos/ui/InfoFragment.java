/*
 * Fills the settings' Info tab with one formatted line. The app version comes from AppUtils, and
 * the MAC address and enterprise name come from the shared PosSession; all three are put into the
 * stInfoText string resource. The text is set once per view creation and is not refreshed while
 * the view lives.
 */
package app.pos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.sync.AppUtils;
import app.sync.PosSession;
import br.com.torvelio.pdvdroid.R;

/**
 * The settings' Info tab: the app version, this device's MAC address and the enterprise.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        PosSession session = PosSession.getInstance(requireContext());
        ((TextView) view.findViewById(R.id.tvInfo)).setText(getString(R.string.stInfoText,
                AppUtils.getAppVersion(requireContext()), session.getMacAddress(), session.getEnterpriseName()));
        return view;
    }
}
