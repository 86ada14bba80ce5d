/*
 * Shows a dialog announcing the user's new level, closed with its OK button. newInstance stores
 * the level in the arguments, onCreate reads it, and onCreateView formats it with LEVEL_TEXT. A
 * rank section with text from UserUtils appears only at level 1 or at multiples of ten.
 */
package com.selveria.lt.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.util.UserUtils;

public class LevelUpFragment extends DialogFragment {

	private static final String TAG = "LevelUpFragment";
	private static final String LEVEL_TEXT = "%d级";

	private TextView m_txtLevel;
	private TextView m_txtRankTitle;
	private TextView m_txtRankContent;
	private int m_level = 0;

	public static LevelUpFragment newInstance(int level) {
		LevelUpFragment f = new LevelUpFragment();

		Bundle args = new Bundle();
		args.putInt("com.selveria.lt.extra.user_level", level);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is read without a null check, so the fragment must be created through
		// newInstance. A bundle without the key gives level 0.
		m_level = getArguments().getInt("com.selveria.lt.extra.user_level");

		// Passing 0 as the theme keeps the default dialog theme and only removes the title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_level_up, container, false);

		m_txtLevel = (TextView) v.findViewById(R.id.txt_content);
		m_txtRankTitle = (TextView) v.findViewById(R.id.txt_rank_title);
		m_txtRankContent = (TextView) v.findViewById(R.id.txt_rank_cotent);

		// Levels 1, 10, 20 and 30 show the rank title and text, while 15 hides both. Level 0 also
		// passes, because 0 % 10 is 0.
		if (m_level == 1 || m_level % 10 == 0) {
			m_txtRankTitle.setVisibility(View.VISIBLE);
			m_txtRankContent.setVisibility(View.VISIBLE);
			m_txtRankContent.setText(UserUtils.getRankText(m_level));
		} else {
			m_txtRankTitle.setVisibility(View.GONE);
			m_txtRankContent.setVisibility(View.GONE);
		}

		// The level fills the %d in LEVEL_TEXT, so level 12 shows "12" followed by the suffix
		// there.
		m_txtLevel.setText(String.format(LEVEL_TEXT, m_level));

		v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		// A transparent window background, so only the layout's own background is visible, not
		// the dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return v;
	}

}
