/*
 * Shows a two-step picker: choosing a country in the first spinner downloads that country's teams
 * from the API on a background task and fills the second spinner. The Add button hands the chosen
 * team id and name to an OnTeamChosenListener. The three selection fields are shared between the
 * spinner listeners, the background task and the button handlers. selectedTeamId stays -1 until a
 * team row is selected, and it is reset to -1 when the country changes or when the team download
 * fails.
 */
package com.welrodor.eumatchcenter.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.util.NetworkUtils;

public class AddNotificationTeamDialog extends DialogFragment {
	
	/**
	 * -1 is the starting value, so the first selected row whose id differs from -1 starts a
	 * download.
	 */
	private int selectedCountryId = -1;
	/**
	 * Team id reported on Add; 0 or below is treated as no selection.
	 */
	private int selectedTeamId = -1;
	private String selectedTeamName = "";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applies the saved app locale before any string is resolved, so the title, buttons and
		// messages follow the app language.
		LocaleManager.getInstance(requireContext()).applyLocale(requireContext());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_team);
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(R.layout.dialog_add_notif_team, null);
	    
	    Spinner countrySpinner = (Spinner)dialogView.findViewById(R.id.countrySpinner);
	    // The country spinner lists ActivityNotificationConfig.countryNames in index order as (key,
	    // value) pairs.
	    Pair<?,?>[] countries = new Pair<?,?>[ActivityNotificationConfig.countryNames.size()];
	    for (int i=0; i<ActivityNotificationConfig.countryNames.size(); i++) {
	    	countries[i] = new Pair<>(ActivityNotificationConfig.countryNames.keyAt(i), ActivityNotificationConfig.countryNames.valueAt(i));
	    }
	    LeagueLogoAdapter adapter = new LeagueLogoAdapter(getActivity(), countries, false);
	    adapter.setPrefixWithUnderscore(true);
	    countrySpinner.setAdapter(adapter);
	    
	    final Spinner teamSpinner = (Spinner)dialogView.findViewById(R.id.teamSpinner);
	    countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected row view's id is used as the country id. Reselecting the same
				// country is ignored, so no duplicate download starts. Resetting selectedTeamId
				// makes Add reject the choice until a team from the new list is picked.
				if (selectedCountryId != view.getId()) {
					selectedCountryId = view.getId();
					selectedTeamId = -1;
					
					// While loading, only the progress bar is shown; the team spinner and the
					// failure text are hidden.
					dialogView.findViewById(R.id.teamLoadingBar).setVisibility(View.VISIBLE);
					dialogView.findViewById(R.id.teamLoadFailTV).setVisibility(View.GONE);
					teamSpinner.setVisibility(View.GONE);
					
					new AsyncTask<Void, Void, Integer>() {
						
						// Built on the background thread and only handed to the spinner in
						// onPostExecute, which runs on the UI thread.
						LeagueLogoAdapter teamAdapter;
						
						// Returns null on success, or a string resource id for the message to
						// show. A non-200 status or any exception falls through to
						// problem_loading_teams.
						@Override
						protected Integer doInBackground(Void... params) {
							// Set the timeout in milliseconds until a connection is established
							HttpParams httpParameters = new BasicHttpParams();
							// Both the connect timeout and the socket read timeout are 10 seconds.
							HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
							HttpConnectionParams.setSoTimeout(httpParameters, 10000);
							HttpClient client = new DefaultHttpClient(httpParameters);
							
							String getTeamsUrl = NetworkUtils.getApiUrl(getActivity()) + "country/"
									+selectedCountryId+"/team?api_key="
									+ getString(R.string.api_key);

							HttpGet getRequest = new HttpGet(getTeamsUrl);
							// Sends the JVM default language, which LocaleManager.setLocale keeps
							// in step with the app locale.
							getRequest.addHeader("Accept-Language",
									Locale.getDefault().getLanguage());
							try {
								HttpResponse resp = client.execute(getRequest);
								if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									String jsonDataString = EntityUtils.toString(resp.getEntity());
									JSONObject jData = new JSONObject(jsonDataString);
									
									JSONArray jTeams = jData.getJSONArray("teams");
									// An empty teams array gets its own message, distinct from a
									// failed download.
									if (jTeams.length() == 0) {
										return R.string.teams_from_country_cannot_be_chosen;
									}
									Pair<?,?>[] teams = new Pair<?,?>[jTeams.length()];
									for (int i=0; i<jTeams.length(); i++) {
										JSONObject jTeam = jTeams.getJSONObject(i);
										// Each pair is (team id as Integer, team name), e.g.
										// {"id":12,"name":"X"} becomes (12, "X").
										teams[i] = new Pair<Object, Object>(jTeam.getInt("id"), jTeam.getString("name"));
									}
									teamAdapter = new LeagueLogoAdapter(getActivity(), teams, false);
									teamAdapter.setIconsVisible(true);
								
									return null;
								}
							} catch (Exception e) {
								System.out.println("ERROR DOWNLOADING TEAM DATA");
								e.printStackTrace();
							} finally {
								// Runs on every exit path, including the early returns above.
								client.getConnectionManager().shutdown();
							}
							return R.string.problem_loading_teams;
						
						}
						
						@Override
						protected void onPostExecute(Integer messageRes) {
							super.onPostExecute(messageRes);
							// null means the team list loaded.
							if (messageRes == null) {
								teamSpinner.setAdapter(teamAdapter);
								teamSpinner.setVisibility(View.VISIBLE);
							} else {
								TextView loadFailTv = (TextView)dialogView.findViewById(R.id.teamLoadFailTV);
								loadFailTv.setText(messageRes);
								loadFailTv.setVisibility(View.VISIBLE);
								// Keeps Add rejecting the choice until another country's list
								// loads.
								selectedTeamId = -1;
							}
							dialogView.findViewById(R.id.teamLoadingBar).setVisibility(View.GONE);
						}
					}.execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	    
	    teamSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The team id comes from the row view's id and the name from that row's text view.
				selectedTeamId = view.getId();
				selectedTeamName = (String)((TextView)view.findViewById(R.id.text)).getText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

	    // Set the layout for the dialog
	    builder.setView(dialogView)
	    // Add action buttons
	           .setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Requires a positive id, so the -1 sentinel, or 0, shows a toast instead;
	            	   // as an AlertDialog button, the dialog closes either way.
	            	   if (selectedTeamId > 0) {
	            		   // teamListener is not null-checked, so setOnTeamSelectedListener has to
	            		   // be called before the user can press Add.
	            		   teamListener.onTeamChosen(selectedTeamId, selectedTeamName);
	            	   } else {
	            		   Toast.makeText(getActivity(), R.string.team_not_selected, Toast.LENGTH_SHORT).show();
	            	   }
	               }
	           })
	           .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   AddNotificationTeamDialog.this.requireDialog().cancel();
	               }
	           });      
	    
	    return builder.create();
	}
	
	// LISTENER
    public interface OnTeamChosenListener {
        public void onTeamChosen(int teamId, String teamName);
    }
    
    /**
     * Receives the chosen team; it is set through setOnTeamSelectedListener.
     */
    private OnTeamChosenListener teamListener;

    public void setOnTeamSelectedListener(OnTeamChosenListener listener) {
    	this.teamListener = listener;
    }
}
