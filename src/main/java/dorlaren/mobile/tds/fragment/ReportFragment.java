/*
 * Shows a report menu whose first button opens the engine statistics screen, passing along the
 * user, assets and asset groups this fragment holds. These values come from the fragment arguments
 * on first creation, or through the setters. On recreation only the user and groups come back from
 * saved state, so assets stay null until setAssets is called, and until then the button does
 * nothing.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import java.util.Arrays;

import dorlaren.mobile.tds.EngineStatisticsActivity;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class ReportFragment extends Fragment {

	private ValidUser validUser;
	private Asset[] assets;
	private AssetGroup[] assetGroups;

	public void launchEngineStats() {
		// Nothing is launched while assets are unknown, which is the case after a restore until
		// setAssets runs.
		if (assets != null) {
			Intent i = new Intent(getActivity(), EngineStatisticsActivity.class);
			i.putExtra("validUser", validUser);
			i.putExtra("assets", assets);
			i.putExtra("assetGroups", assetGroups);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (savedInstanceState != null) {
			validUser = savedInstanceState.getParcelable("validUser");
			Parcelable[] parcelables = savedInstanceState.getParcelableArray("assetGroups");
	        // getParcelableArray returns a Parcelable[]; copying it into a new AssetGroup[] gives
	        // the field an array of the right runtime type, where a direct cast would throw
	        // ClassCastException.
	        if (parcelables != null) assetGroups = Arrays.copyOf(parcelables, parcelables.length, AssetGroup[].class);
		} else if (args != null) {
	        validUser = args.getParcelable("validUser");
	        assets = (Asset[]) args.getParcelableArray("assets");
	        assetGroups = (AssetGroup[]) args.getParcelableArray("assetGroups");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_main, container, false);
		Button mainOption1 = (Button) view.findViewById(R.id.mainOption1);
		mainOption1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchEngineStats();
			}
		});
		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("validUser", validUser);
		// Assets are not saved here, which is why a restored fragment needs setAssets before the
		// button works.
		outState.putParcelableArray("assetGroups", assetGroups);
	}

	public void setAssets(Asset[] assets) {
		this.assets = assets;
	}

	public void setAssetGroups(AssetGroup[] assetGroups) {
		this.assetGroups = assetGroups;
	}

	/**
	 * Looks up the MIME type for the URL's file extension in the platform table, so a URL ending
	 * in .pdf gives application/pdf.
	 */
	private String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String type = null;
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		// An unknown or missing extension falls back to the wildcard type.
		if (type == null) type = "*/*";
		return type;
	}
}
