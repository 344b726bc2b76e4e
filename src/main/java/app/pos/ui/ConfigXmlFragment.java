package app.pos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;

/**
 * The settings' "Layout XML" tab: the name of the configuration file loaded last and a button that
 * loads another one through the settings screen (admin password, then the file picker).
 */
public class ConfigXmlFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_xml, container, false);
        ((TextView) view.findViewById(R.id.tvConfigFileName)).setText(requireContext()
                .getSharedPreferences("app.config", 0).getString("ConfigFileName", ""));
        view.findViewById(R.id.btLoadConfigXml).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) requireActivity()).showPasswordDialog();
            }
        });
        return view;
    }
}
