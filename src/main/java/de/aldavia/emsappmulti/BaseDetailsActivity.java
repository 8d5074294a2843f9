/*
 * Base class for detail screens that take the launching intent's "object" extra. A String extra is
 * first parsed as JSON. Subclasses supply the title and body text for the shared detail layout,
 * and the PDF control is always hidden.
 */
package de.aldavia.emsappmulti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDetailsActivity<T> extends SherlockActivity {

	private int mResourceId;
	T object;

	protected abstract String getDetailTitle(T object);

	protected abstract CharSequence getDetailText(T object);

	public BaseDetailsActivity(int resource) {
		this.mResourceId = resource;
	}

	public BaseDetailsActivity() {
		this(R.layout.common_detail);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(mResourceId);
		Intent intent = getIntent();
		// The intent must carry extras; getExtras() returns null otherwise.
		Object extra = intent.getExtras().get("object");
		if (extra instanceof String) { // object passed as JSON text
			try {
				// If parsing fails, the exception is swallowed and object stays null, so both
				// abstract methods then receive null.
				object = (T) new JSONObject((String) extra);
			} catch (JSONException e) {
			}
		} else
			object = (T) extra;
		String title = getDetailTitle(object);
		// A null title keeps the activity's default title.
		if (title != null)
			setTitle(title);
		TextView textView = (TextView) findViewById(R.id.base_detail_text);
		textView.setText(getDetailText(object));
		findViewById(R.id.detail_pdf).setVisibility(View.GONE);
		EmsAppActivity.setupActionBar(this);

	}

}
