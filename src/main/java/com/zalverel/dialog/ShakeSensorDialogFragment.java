package com.zalverel.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;

public class ShakeSensorDialogFragment extends DialogFragment {

	public final static String ADDRESS = "address";
	private EditText input;
	private String lastUrl;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Text restored from saved state takes priority over the ADDRESS argument; an empty saved
		// string is ignored.
		if(savedInstanceState != null) {
			String savedUrl = savedInstanceState.getString("savedUrl", "");
			if(savedUrl.length() > 0) {
				lastUrl = savedUrl;
			}
		}

		if(lastUrl == null) {
			lastUrl = getArguments().getString(ADDRESS);
		}

		input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

		SharedPreferences ss = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
		if(lastUrl == null) {
			String url = ss.getString("root_url", "http://");
			input.setText(url);
		} else {
			input.setText(lastUrl);
		}

		// Places the cursor after the last character so the user can keep typing.
		input.setSelection(input.getText().length());

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.demo_mode)
				.setMessage(R.string.demo_mode_inst)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();

						if(value.toString().length() == 0) {
							showDemoModeAlert(getActivity(), getActivity().getResources().getString(R.string.demo_mode_wrong_url), value.toString());
						} else {
							String correctUrl = value.toString();
							if(!(correctUrl.startsWith("http://") || correctUrl.startsWith("https://"))) {
								correctUrl = "http://" + correctUrl;
							}
							String url_plugin = correctUrl + SettingsUtils.getPluginUrl();

							//check url is correct
							boolean couldConnect = true;
							// A null version counts as a failure: nothing is saved and the alert
							// is shown instead.
							String pluginVersion = new ZalverelAPI().getPluginVersion(url_plugin);
							if(pluginVersion == null) {
								showDemoModeAlert(getActivity(), getActivity().getResources().getString(R.string.demo_mode_no_plugin), value.toString());
								couldConnect = false;
							}

							if(couldConnect) {
								SharedPreferences ss = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
								SharedPreferences.Editor editor = ss.edit();
								editor.putString("root_url", correctUrl);
								editor.putString("plugin_url", url_plugin);
								// The new addresses are queued for writing before the cache is
								// cleared and the app is restarted.
								editor.apply();
								Toast.makeText(BaseApplication.getContext(), R.string.demo_mode_enabled, Toast.LENGTH_LONG).show();
								Utils.cleanCacheAndRestartApp(getActivity());
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//Nothing to do
					}
				}).create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// input is null if the dialog was never built, so nothing is saved in that case.
		if(input != null) {
			outState.putString("savedUrl", input.getText().toString());
		}
	}

	/**
	 * lastUrl here is the raw text the user typed, before any prefix was added. It is stored on
	 * this fragment before the fragment is shown again, so the next onCreateDialog puts that text
	 * back into the field.
	 */
	private void showDemoModeAlert(final Activity activity, String text, final String lastUrl) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.demo_mode)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ShakeSensorDialogFragment.this.lastUrl = lastUrl;
						ShakeSensorDialogFragment.this.show(activity.getFragmentManager(), "ShakeSensorDialog");
					}
				}).show();
	}

}
