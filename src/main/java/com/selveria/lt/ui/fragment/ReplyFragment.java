/*
 * A dialog that lets the user write a reply of up to 140 characters to a named receiver and hands
 * it to CheckinService. newInstance stores the reply type, source id, reply id, receiver uid and
 * nickname in the arguments Bundle. onCreate copies them into fields through getArgs before
 * onCreateView uses the nickname for the title. While the user types, a TextWatcher keeps a
 * remaining-characters counter up to date. The OK button runs sendReply, which checks the trimmed
 * text and the network before it starts the service and closes the dialog.
 */
package com.selveria.lt.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.Utils;

public class ReplyFragment extends DialogFragment implements
		android.view.View.OnClickListener {

	private static final String TITLE_FORMAT = "写给 %s";
	private static final String TAG = "ReplyFragment";
	
	private static final int MAX_TEXT_LENGTH = 140;
	
	/**
	 * Values go into the arguments Bundle, not into fields, because the framework can re-create
	 * the fragment with its arguments but not with its fields. The keys here must match the ones
	 * getArgs reads.
	 */
	public static ReplyFragment newInstance(int replyType, long sourceId,
			long replyId, int uid,String userNickname) {
		ReplyFragment f = new ReplyFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("reply_type", replyType);
		bundle.putLong("source_id", sourceId);
		bundle.putLong("recommentId", replyId);
		bundle.putInt("com.selveria.lt.extra.uid", uid);
		bundle.putString("com.selveria.lt.extra.user_nickname", userNickname);
		f.setArguments(bundle);
		return f;
	}
	
	public static ReplyFragment newInstance(int replyType, long sourceId,
			int uid,String userNickname) {
		// Passes 0 as the reply id, and sendReply later sends it as the ccid extra.
		return newInstance(replyType, sourceId, 0L, uid,userNickname);
	}

	private int m_replyType;
	private long m_sourceId;
	private long m_replyId;
	private int m_receiverId;
	private String m_receiverNickname;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme while STYLE_NO_TITLE removes the title bar, since
		// the layout shows its own title text.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// This must run before onCreateView, which reads m_receiverNickname for the title.
		// getArguments returns null for a fragment that was not built through newInstance.
		getArgs();
	}
	
	private void getArgs(){
		Bundle bundle = getArguments();
		m_replyType = bundle.getInt("reply_type");
		m_sourceId = bundle.getLong("source_id");
		m_replyId = bundle.getLong("recommentId");
		m_receiverId = bundle.getInt("com.selveria.lt.extra.uid");
		m_receiverNickname = bundle.getString("com.selveria.lt.extra.user_nickname");
	}
	
	private EditText m_edit;
	private TextView m_counter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reply, container, false);
		
		v.findViewById(R.id.button_goback).setOnClickListener(this);
		v.findViewById(R.id.button_ok).setOnClickListener(this);

		TextView tv = (TextView) v.findViewById(R.id.txt_title);
		tv.setText(String.format(TITLE_FORMAT, m_receiverNickname));
		
		m_edit = (EditText) v.findViewById(R.id.edit_content);
		
		m_counter = ((TextView) v.findViewById(R.id.txt_count_text));
		
		m_edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// The count uses the untrimmed text. For example, 100 characters leave 40 and show
				// the counter in black, 145 leave -5 and show it in red, and 90 or fewer leave 50
				// or more and hide it.
				int restTextLength = MAX_TEXT_LENGTH - m_edit.length();
				if(restTextLength < 0){
					m_counter.setText(String.valueOf(restTextLength));
					m_counter.setTextColor(Color.RED);
					m_counter.setVisibility(View.VISIBLE);
				}else if(restTextLength < 50){
					m_counter.setText(String.valueOf(restTextLength));
					m_counter.setVisibility(View.VISIBLE);
					m_counter.setTextColor(Color.BLACK);
				}else{
					// INVISIBLE rather than GONE keeps the counter's space in the layout, so
					// nothing shifts when it appears.
					m_counter.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		
		// A transparent window background lets the inflated layout draw its own edges instead of
		// the default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		return v;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Clicks from any other view id fall through and do nothing.
		switch (id) {
		case R.id.button_goback:
			dismiss();
			break;
		case R.id.button_ok:
			sendReply();
			break;
		}
	}
	
	private String m_content;
	private void sendReply(){
		// Trimming makes text of only spaces count as empty, so the dialog just closes. It also
		// means a counter showing a small negative number can still pass the length check when the
		// extra characters are surrounding spaces.
		m_content = m_edit.getText().toString().trim();
		int length = m_content.length();
		if (length == 0) {
			 // Empty input sends nothing and shows no message.
			 dismiss();
		}else if(length > MAX_TEXT_LENGTH){
			// The dialog stays open with the text kept, so the user can shorten it.
			showMessage("你写的太多了");
		}else if (!Utils.NetworkUtils.isOnline(getActivity())) {
			// Offline, the dialog also stays open and the text is kept for a later try.
			showMessage("没有网络连接");
		} else {
			Intent i = new Intent();
			i.putExtra("com.selveria.lt.extra.content", m_content);
			// Only the two Constants.REPLY types set the service class and action; any other type
			// reaches startService with an Intent that has no target.
			switch (m_replyType) {
			case Constants.REPLY.TO_CHECKIN:
			case Constants.REPLY.TO_CHECKIN_COMMENT:
				// cid carries the source id and ccid the reply id, which is 0 when the shorter
				// newInstance was used.
				i.putExtra("com.selveria.lt.extra.cid", m_sourceId);
				i.putExtra("com.selveria.lt.extra.ccid", m_replyId);
				i.setClass(getActivity(), CheckinService.class);
				i.setAction("com.selveria.lt.action.ACTION_POST_COMMENT");
				break;
			}
			// The dialog closes right after the service is started. It does not wait for the post,
			// so it never reports whether the post succeeded.
			getActivity().startService(i);
			dismiss();
		}
	}

	private void showMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
