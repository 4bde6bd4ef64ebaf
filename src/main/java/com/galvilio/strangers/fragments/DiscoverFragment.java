/*
 * Builds the discover screen: a start-chat button, chat-type toggles, a distance slider, age
 * spinners, a country filter summary and a row of avatars for current sessions. Every control
 * reads and writes the filter object taken from the application's discovery manager in onCreate,
 * and each change is also saved under its own key in the "StrangersFilters" preferences. onStart
 * fills the controls and registers for filter-rule events, and onStop unregisters. onResume
 * redraws the avatars, the country summary and the visible filter rows. Clicks from the start
 * button and both country controls all go through onClick.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.CountryFilterActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.events.FiltersUpdatedEvent;
import com.galvilio.strangers.logic.DiscoveryManager;
import com.galvilio.strangers.model.CountryEntry;
import com.galvilio.strangers.model.FilterSettings;
import com.galvilio.strangers.ui.CircularImageView;
import com.galvilio.strangers.util.AppUtils;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * The host activity must be a HomeActivity, because onClick casts it to start a chat.
 */
public final class DiscoverFragment extends Fragment implements View.OnClickListener {
	private DiscoverCallback callback = emptyCallback;
	private App app;
	/**
	 * This is the same object as app.settings.localStore, not a copy, so changes made here
	 * are seen by the discovery logic right away.
	 */
	FilterSettings filters;

	static private DiscoverCallback emptyCallback = new DiscoverCallback() {
		// no-op
	};

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onStart, onResume and onClick all read app or filters, and onCreate runs before each of
		// them.
		app = (App) getActivity().getApplication();
		filters = app.settings.localStore;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.discover_fragment, container, false);

		// All three controls share this fragment as their listener, and onClick tells them apart
		// by view id.
		Button startChat = v.findViewById(R.id.buttonStartChat);
		startChat.setOnClickListener(this);

		Button selectCountries = v.findViewById(R.id.countriesButton);
		selectCountries.setOnClickListener(this);

		ImageButton countriesFlags = v.findViewById(R.id.countriesImageButton);
		countriesFlags.setOnClickListener(this);

		return v;
	}

	/**
	 * Lays the flags side by side in one bitmap, 8px apart. It returns null for an empty list.
	 * With three 64px flags the canvas is 208px and the last flag starts at 144px.
	 */
	private static Bitmap combineBitmaps(final List<Bitmap> flags) {
		Bitmap bmOverlay = null;
		if (flags.size() == 0) {
			return null;
		}

		float margin = 8.0f;
		// Starts with the gaps between the flags only. Each flag's width is added below, and the
		// height becomes that of the tallest flag.
		int width = Math.round(margin * (flags.size() - 1));
		int height = 0;
		for (Bitmap bm : flags) {
			width += bm.getWidth();
			height = bm.getHeight() > height ? bm.getHeight() : height;
		}
		// The pixel config of the first flag is used for the whole canvas.
		bmOverlay = Bitmap.createBitmap(width, height, flags.get(0).getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		float pos = 0.0f;
		for (int i = 0; i < flags.size(); i++) {
			Bitmap bm = flags.get(i);
			float bmWidth = bm.getWidth();
			// Every flag is drawn at y = 0, so flags shorter than the tallest one are top-aligned.
			canvas.drawBitmap(bm, pos, 0.0f, null);
			pos += bmWidth + margin;
		}

		Timber.v("Flags: " + width + "x" + height);

		return bmOverlay;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshAvatars();

		Button selectCountries = getView().findViewById(R.id.countriesButton);

		ImageButton countriesFlags = getView().findViewById(R.id.countriesImageButton);

		// Update country flags in selectCountries button
		List<CountryEntry> countries = app.settings.localStore.countries;
		// Counts blocked and forced countries. Only forced ones contribute flags, read from assets
		// as flags/<lowercase code>.png; for example, code "FR" gives flags/fr.png.
		int forcedCount = 0;
		int blockedCount = 0;
		List<Bitmap> flags = new ArrayList<>();
		for (CountryEntry country : countries) {
			if (country.blocked) {
				blockedCount++;
			}
			if (country.forced) {
				forcedCount++;
				// No more than 3 flags
				if (flags.size() < 3) {
					// A flag that fails to open is logged and skipped. That leaves flags.size()
					// below forcedCount, which makes the text button show instead.
					try {
						InputStream is = getContext().getAssets().open("flags/" +
								country.code.toLowerCase(Locale.US) +
								".png");
						Bitmap flag = BitmapFactory.decodeStream(is);
						is.close();
						flags.add(flag);
					} catch(IOException e) {
						Timber.w("Failed to get flag. " + e.toString());
					}
				}
			}
		}

		if (flags.size() > 0) {
			Bitmap newFlag = combineBitmaps(flags);
			if (newFlag != null) {
				countriesFlags.setImageDrawable(new BitmapDrawable(getResources(), newFlag));
				countriesFlags.setVisibility(View.VISIBLE);
				// The button is 50dp wide per flag and 48dp high, so three flags take 150dp.
				countriesFlags.setLayoutParams(new TableRow.LayoutParams(
						Math.round(AppUtils.dpToPx(getContext(), 50*flags.size())),
						Math.round(AppUtils.dpToPx(getContext(), 48))));
				Timber.v("Drawn flag correctly");
			} else {
				countriesFlags.setVisibility(View.GONE);
			}
		} else {
			countriesFlags.setVisibility(View.GONE);
		}

		// The flags alone replace the text button only when nothing is blocked, at least one
		// country is forced, and every forced country got a flag. Example: two forced, none
		// blocked and both flags loaded shows flags only. Four forced loads just three flags, so
		// the text button shows the forced text with 4.
		if (blockedCount != 0 || forcedCount == 0 ||
				(forcedCount > 0 && flags.size() != forcedCount)) {
			selectCountries.setVisibility(View.VISIBLE);
			// Hides any flags drawn above, so the flag image and the text button never show
			// together.
			countriesFlags.setVisibility(View.GONE);
			if (blockedCount > 0 && forcedCount > 0) {
				selectCountries.setText(getString(R.string.filter_countries_forced_blocked,
						forcedCount, blockedCount));
			} else if (blockedCount == 0 && forcedCount > 0) {
				selectCountries.setText(getString(R.string.filter_countries_forced, forcedCount));
			} else if (blockedCount > 0 && forcedCount == 0) {
				selectCountries.setText(getString(R.string.filter_countries_blocked, blockedCount));
			} else {
				selectCountries.setText(R.string.filter_countries_select);
			}
		} else {
			selectCountries.setVisibility(View.GONE);
		}

		updateFilterRows();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonStartChat:
				// With neither chat type enabled a toast is shown. With both enabled, video chat
				// is the one started.
				if (!app.settings.localStore.videoChatEnabled && !app.settings.localStore.textChatEnabled) {
					AppUtils.showToast(getContext(), R.string.discover_select_chat_types, Toast.LENGTH_LONG);
				} else {
					if (app.settings.localStore.videoChatEnabled) {
						((HomeActivity)getActivity()).startVideoChat();
					} else {
						((HomeActivity)getActivity()).startTextChat();
					}
				}
				break;
			case R.id.countriesButton:
			case R.id.countriesImageButton:
				// open country filter activity
				openCountryFilter();
				break;
		}
	}

	private void openCountryFilter() {
		// When that activity closes, this fragment's onResume runs again and redraws the country
		// summary from the updated list.
		Intent intent = new Intent(getActivity(), CountryFilterActivity.class);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();

		final ToggleButton videoChatToggle = getView().findViewById(R.id.videoChatToggleButton);
		final ToggleButton textChatToggle = getView().findViewById(R.id.textChatToggleButton);

		// The saved state is applied before the listener is attached, so filling the toggle writes
		// no preference.
		videoChatToggle.setChecked(filters.videoChatEnabled);
		videoChatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean toggled) {
				filters.videoChatEnabled = toggled;
				SharedPreferences settings = filters.context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("filterVideoChatEnabled", toggled);
				editor.apply();

				// Turning one type off while the other is also off turns the other back on. That
				// setChecked fires the other toggle's listener, which saves true, so at least one
				// chat type stays enabled.
				if (!toggled && !textChatToggle.isChecked()) {
					textChatToggle.setChecked(true);
				}
			}
		});

		textChatToggle.setChecked(filters.textChatEnabled);
		textChatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean toggled) {
				// Follows the same rules as the video toggle, mirrored.
				filters.textChatEnabled = toggled;
				SharedPreferences settings = filters.context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("filterTextChatEnabled", toggled);
				editor.apply();

				if (!toggled && !videoChatToggle.isChecked()) {
					videoChatToggle.setChecked(true);
				}
			}
		});

		final SeekBar distanceBar = getView().findViewById(R.id.distanceBar);
		// filters.distance is kept in kilometres, with 0 meaning unlimited; unlimited maps to the
		// slider's last position.
		if (filters.distance == 0) {
			// unlimited
			distanceBar.setProgress(distanceBar.getMax());
		} else {
			int distance = filters.distance;

			// check locale
			String country;
			// A locale with no three-letter country throws MissingResourceException. The empty
			// fallback means kilometres are used.
			Locale curLocale = Locale.getDefault();
			try {
				country = curLocale.getISO3Country();
			} catch (MissingResourceException e) {
				Timber.v(e);
				country = "";
			}
			if (country.equalsIgnoreCase(Locale.US.getISO3Country())) {
				// convert to miles
				distance = (int)(Math.round(distance / 1.609344));
			}

			// update seekbar
			distanceBar.setProgress(Math.min(distanceBar.getMax(), Math.round(distance / 25) - 1));
		}

		// Sets the label for the starting position. The listener is attached after setProgress, so
		// the initial position is not saved.
		updateDistanceText(distanceBar, distanceBar.getProgress());
		distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				int distance = updateDistanceText(seekBar, progress);

				// Only user drags are saved, and only when the kilometre value changes. Unlimited
				// removes the key instead of storing 0.
				if (fromUser && distance >= 0 && distance != filters.distance) {
					filters.distance = distance;
					SharedPreferences settings = filters.context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					if (distance == 0) {
						editor.remove("filterActualDistance");
					} else {
						editor.putInt("filterActualDistance", distance);
					}
					editor.apply();
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
 				// no-op
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekbar) {
 				// no-op
			}
		});

		// ages

		List<Integer> array =  new ArrayList<>();
		// Ages 16 to 99 sit at positions 0 to 83, so each value fits in a byte when cast below.
		for (int i = 16; i <= 99; i++){
			array.add(i);
		}
		final Spinner minAge_selection = getView().findViewById(R.id.minAgeSpinner);
		final Spinner maxAge_selection = getView().findViewById(R.id.maxAgeSpinner);

		minAge_selection.setVisibility(View.VISIBLE);
		maxAge_selection.setVisibility(View.VISIBLE);

		// One adapter backs both spinners, so a position means the same age in each.
		final ArrayAdapter<Integer> dataAdapter =
				new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, array);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		minAge_selection.setAdapter(dataAdapter);
		minAge_selection.setSelection(dataAdapter.getPosition(Integer.valueOf(filters.minAge)));

		minAge_selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A minimum above the maximum pulls the maximum up to it. This setSelection fires
				// the other spinner's listener, which saves the new maximum; together with the
				// reverse rule below, min never exceeds max.
				if (position > maxAge_selection.getSelectedItemPosition()) {
					maxAge_selection.setSelection(position, true);
				}
				try {
					byte age = (byte) (int) dataAdapter.getItem(position);
					// The spinner may report its initial selection once it lays out. This
					// comparison keeps that report from writing the preference again.
					if (filters.minAge != age) {
						filters.minAge = age;
						SharedPreferences settings = filters.context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("filterMinAge", age);
						editor.apply();
					}
				} catch (NullPointerException ex) {
					Timber.v(ex);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
 				// no-op
			}
		});

		maxAge_selection.setAdapter(dataAdapter);
		maxAge_selection.setSelection(dataAdapter.getPosition(Integer.valueOf(filters.maxAge)));
		maxAge_selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This mirrors the minimum rule: a maximum below the minimum pulls the minimum
				// down to it, and the minimum's listener saves it.
				if (position < minAge_selection.getSelectedItemPosition()) {
					minAge_selection.setSelection(position, true);
				}
				try {
					byte age = (byte) (int) dataAdapter.getItem(position);
					if (filters.maxAge != age) {
						filters.maxAge = age;
						SharedPreferences settings = filters.context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("filterMaxAge", age);
						editor.apply();
					}
				} catch (NullPointerException ex) {
					Timber.v(ex);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// no-op
			}
		});

		// Subscribe to UI update events
		org.greenrobot.eventbus.EventBus.getDefault().register(this);
	}

	/** Updates distance text and returns the distance in kilometres, 0 for unlimited **/
	private int updateDistanceText(SeekBar seekBar, int progress) {
		// Progress p below the maximum stands for (p + 1) * 25 in the locale's unit. Example:
		// progress 3 shows 100 km elsewhere. In a US locale it shows 100 mi and returns 161 km.
		// The maximum shows the unlimited text and returns 0.
		TextView distanceText = getView().findViewById(R.id.distanceText);
		int distance = 0;
		String text;
		if (progress == seekBar.getMax()) {
			text = getResources().getString(R.string.filter_distance_unlimited);
		} else {
			distance = (progress + 1) * 25;

			// check locale
			String country;
			Locale curLocale = Locale.getDefault();
			try {
				country = curLocale.getISO3Country();
			} catch (MissingResourceException e) {
				Timber.v(e);
				country = "";
			}
			if (country.equalsIgnoreCase(Locale.US.getISO3Country())) {
				// The label uses miles, but the returned value is converted to kilometres, the
				// unit stored in filters.distance.
				text = String.format(getResources().getString(R.string.filter_distance_mi), distance);
				// convert miles to kilometres
				distance = (int)(Math.round(distance * 1.609344));
			} else {
				text = String.format(getResources().getString(R.string.filter_distance_km), distance);
			}
		}

		distanceText.setText(text);
		return distance;
	}

	/**
	 * Unregisters what onStart registered. The pairing matters because onStart runs again each
	 * time the fragment restarts, and EventBus rejects registering the same subscriber twice.
	 */
	@Override
	public void onStop() {
		// Unsubscribe
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

		super.onStop();
	}

	/** Reloads avatars **/
	void refreshAvatars() {
		// Reads avatar URLs and the session count from the discovery manager. It needs the
		// fragment's view, so it can only run after onCreateView.
		final DiscoveryManager discoveryManager = app.settings;
		final List<String> avatars = discoveryManager.avatarNames;
		final LinearLayout avatarContainer = getView().findViewById(R.id.avatarsContainer);

		// At most 5 avatars are shown, and never more than sessionsCount or the number of loaded
		// URLs. One placeholder is still shown when sessionsCount > 0 but no URLs have arrived.
		int numShown = Math.min(avatars.size(), Math.min(discoveryManager.sessionsCount, 5));
		// Example: 12 sessions and 3 URLs show 3 avatars and "+ 9". 3 sessions and no URLs show
		// one placeholder and "+ 2". 0 sessions show nothing.
		final int targetNumShown = Math.max(discoveryManager.sessionsCount > 0 ? 1 : 0, numShown);

		final int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, getResources().getDisplayMetrics()));
		for (int i = 0; i < targetNumShown; i++) {
			CircularImageView avatarView = (CircularImageView) avatarContainer.getChildAt(i);
			// Avatar views are created on demand and reused on later refreshes. Views beyond
			// targetNumShown are removed after this loop.
			if (avatarView == null) {
				avatarView = new CircularImageView(getContext());
				avatarView.setImageResource(R.drawable.avatar_default_unknown);
				avatarView.setBorderColor(ContextCompat.getColor(getActivity(), R.color.white));
				avatarView.setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						3, getActivity().getResources().getDisplayMetrics()));
				avatarView.setShadowRadius(0);

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				if (i > 0) {
					// Every avatar after the first gets a -18dp left margin, so the 60dp circles
					// overlap.
					params.setMargins(Integer.valueOf(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							-18, getActivity().getResources().getDisplayMetrics()))), 0, 0, 0);
				}

				avatarContainer.addView(avatarView, params);
			}

			// Positions past the loaded URLs show the placeholder. The tag is cleared so that a
			// URL arriving later at this position is loaded.
			if (avatars.size() <= 0 || i > avatars.size() - 1) {
				avatarView.setImageResource(R.drawable.avatar_default_unknown);
				avatarView.setTag(null);
			} else {
				final RequestOptions reqOpts = new RequestOptions().e().g();
				final String avatar = avatars.get(i);
				// The tag records which URL the view shows, so Glide is asked to load only when
				// the URL at this position changes.
				if (avatarView.getTag() == null || !avatarView.getTag().equals(avatar)) {
					avatarView.setTag(avatar);
					Glide.with(this)
							.load(avatar)
							.apply(reqOpts)
							.into(avatarView);
				}
			}
		}

		// Drops views left over from an earlier refresh that showed more avatars.
		if (avatarContainer.getChildCount() > targetNumShown) {
			avatarContainer.removeViews(targetNumShown, avatarContainer.getChildCount() - targetNumShown);
		}

		// Sessions not drawn as avatars appear as a count. "%,d" groups digits by locale, for
		// example 1,234, and the "+ " prefix appears only when avatars are shown.
		final int participantsCount = discoveryManager.sessionsCount - targetNumShown;
		// hide the extra numbers of participants if there are none
		getView().findViewById(R.id.participantsCountText).setVisibility(participantsCount > 0 ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.participantsIcon).setVisibility(participantsCount > 0 ? View.VISIBLE : View.GONE);
		if (participantsCount > 0) {
			((TextView) getView().findViewById(R.id.participantsCountText)).setText(String.format(Locale.getDefault(), (targetNumShown > 0 ? "+ " : "") + "%,d", participantsCount));
		}
	}

	/**
	 * Delivered on the main thread because the handler changes views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUIUpdateEvent(FiltersUpdatedEvent event) {
		updateFilterRows();
	}

	/**
	 * A row is shown only when the discovery manager's filter rules allow its filter. The null
	 * checks skip any row the inflated layout lacks.
	 */
	private void updateFilterRows() {
		// Set visibility of filter rows
		DiscoveryManager.FilterRules filterRules = app.settings.filters;
		View countriesRow = getView().findViewById(R.id.countriesRow);
		if (countriesRow != null) {
			countriesRow.setVisibility(filterRules.isAllowed("countries") ? View.VISIBLE : View.GONE);
		}
		View agesRow = getView().findViewById(R.id.agesRow);
		if (agesRow != null) {
			agesRow.setVisibility(filterRules.isAllowed("ages") ? View.VISIBLE : View.GONE);
		}
	}

	public interface DiscoverCallback {
	}
}
