/*
 * Edits the note text kept under KEY_NOTE_TEXT: the saved text is loaded into the editor, save
 * stores it, asks Utils to refresh the widget and closes, and close leaves without saving.
 */
package com.sun.ymb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NoteEditActivity extends Activity implements View.OnClickListener {
	private EditText mNote;
	private Button mSave;
	private Button mClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_edit);

		mNote = (EditText) findViewById(R.id.note);
		mNote.setText(Utils.getValue(Const.KEY_NOTE_TEXT, ""));
		mSave = (Button) findViewById(R.id.save_button);
		mSave.setOnClickListener(this);
		mClose = (Button) findViewById(R.id.close_button);
		mClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSave) {
			Utils.setValue(Const.KEY_NOTE_TEXT, mNote.getText().toString());
			Utils.forceWidgetUpdate(this, -1);
			finish();
		} else if (v == mClose) {
			finish();
		}
	}
}
