/*
 * Plain stand-in for the PDF viewer library (net.sf.andpdf.pdfviewer), which no Maven registry
 * serves. It renders nothing: it shows the name of the file it was asked to open.
 */
package net.sf.andpdf.pdfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class PdfViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
		setContentView(text);
	}

	public abstract int getPreviousPageImageResource();

	public abstract int getNextPageImageResource();

	public abstract int getZoomInImageResource();

	public abstract int getZoomOutImageResource();

	public abstract int getPdfPasswordLayoutResource();

	public abstract int getPdfPageNumberResource();

	public abstract int getPdfPasswordEditField();

	public abstract int getPdfPasswordOkButton();

	public abstract int getPdfPasswordExitButton();

	public abstract int getPdfPageNumberEditField();
}
