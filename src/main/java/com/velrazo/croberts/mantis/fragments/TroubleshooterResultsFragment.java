/*
 * Shows a troubleshooter diagnosis and lets the user send it as a report or fade the panel away.
 * showResults fills the text, keeps the report title and source, and fades the view in; it needs
 * onCreateView to have run first. submitReport builds the report text and launches
 * ReportDataSender's intent with request code 22. A successful result for that code finishes the
 * host activity.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.session.ReportDataSender;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public class TroubleshooterResultsFragment extends Fragment
{
	private TextView diagnosisText;
	private String reportTitle;
	private String reportSource;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_troubleshooter_results, container, false);
		diagnosisText = rootView.findViewById(R.id.diagnosis_text);

		rootView.findViewById(R.id.report_data).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitReport();
			}
		});

		rootView.findViewById(R.id.dismiss_troubleshooter_results_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utilities.fadeOut(rootView);
			}
		});

		rootView.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());

		return rootView;
	}

	private void submitReport()
	{
		String diagnosisString = diagnosisText.getText() + "";
		// Each new line of the diagnosis gets a "# " prefix; e.g. "A\nB" becomes "A\n# B", and the
		// footer becomes the title, a blank line, then "# A\n# B".
		diagnosisString = diagnosisString.replace("\n", "\n# ");

		ReportDataSender.getInstance().setFooter(reportTitle + "\n\n# " + diagnosisString);
		ReportDataSender.getInstance().setHeader(reportSource);

		startActivityForResult(ReportDataSender.getInstance().createIntent(getActivity()), 22);
	}

	public void showResults(String troubleTicket, String reportTitle, String reportSource)
	{
		diagnosisText.setText(troubleTicket);
		this.reportTitle = reportTitle;
		this.reportSource = reportSource;

		Utilities.fadeIn(getView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);


		// 22 matches the request code used in submitReport, and any other result leaves the screen
		// open.
		if (requestCode == 22 && resultCode == Activity.RESULT_OK)
		{
			// Once the report has gone through, close this tool
			getActivity().finish();
		}
	}
}
