package com.welrodor.eumatchcenter;

import com.welrodor.eumatchcenter.util.JsonArrayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers on the settings JSON, shaped as {countries: [{id, displayed, leagues: [{id,
 * displayed}]}]}.
 */
public class FavouritesJson {
	
	/** Mark all JSON "countries" objects and embedded "leagues" objects as displayed **/
	public static JSONObject markAllDisplayed(JSONObject struct) throws JSONException {
		// Edits struct in place and returns the same object. Every country must have a "leagues"
		// array, or a JSONException is thrown.
		JSONArray countries = struct.getJSONArray("countries");
		
		for (int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.getJSONObject(i);
			country.put("displayed", true);
			
			JSONArray leagues = country.getJSONArray("leagues");
			for (int j = 0; j < leagues.length(); j++)
				leagues.getJSONObject(j).put("displayed", true);
		}
		
		return struct;
	}
	
	
	/** Merge displayed property values from stored league selection JSON into the new league selection JSON.
	 * New countries and leagues (i.e. that didn't previously exist) will be set as displayed = false. **/
	public static JSONObject mergeDisplayed(JSONObject newStruct, JSONObject storedStruct) throws JSONException {
		// Countries and leagues are matched by integer "id", not by position. Stored countries
		// absent from newStruct are dropped, and newStruct is modified in place.
		JSONArray countries = newStruct.getJSONArray("countries");
		JSONArray storedCountries = storedStruct.getJSONArray("countries");
		
		for (int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.getJSONObject(i);
			boolean found = false;
			
			for (int j = 0; j < storedCountries.length(); j++) {
				JSONObject storedCountry = storedCountries.getJSONObject(j);
				
				/** Copy over previous displayed property and merge corresponding leagues. Stored leagues that no longer exist are ignored. **/
				if (country.getInt("id") == storedCountry.getInt("id")) {
					// Throws JSONException if the stored country lacks a boolean "displayed".
					country.put("displayed", storedCountry.getBoolean("displayed"));
					mergeLeagues(country.getJSONArray("leagues"), storedCountry.getJSONArray("leagues"));
					found = true;
					break;
				}
			}
			
			/** If previous doesn't have this country, set new data JSON to displayed = false and ALL its leagues to displayed = false **/
			if (found == false) {
				country.put("displayed", false);
				
				JSONArray leagues = country.getJSONArray("leagues");
				
				for (int j = 0; j < leagues.length(); j++)
					leagues.getJSONObject(j).put("displayed", false);
			}
		}
		
		return newStruct;
	}
	
	
	/** Build a flat array of JSON objects as [country, country, league, league, ...]: displayed countries (with their undisplayed leagues removed) and the displayed leagues of undisplayed countries with several leagues. Those leagues are NOT nested inside their countries. **/
	public static JSONObject buildDisplayedList(JSONObject struct) throws JSONException {
		// org.json accepts the unquoted key in this literal.
		JSONObject copy = new JSONObject("{countries: []}");
		JSONArray countries = copy.getJSONArray("countries");
		
		JSONArray oldCountries = struct.getJSONArray("countries");
		
		for (int i = 0; i < oldCountries.length(); i++) {
			JSONObject country = new JSONObject(oldCountries.getJSONObject(i).toString());	// struct.getJSONArray("countries").getJSONObject(i) returns a REFERENCE, not a copy.
			
			if (country.getBoolean("displayed")) {
				// "isCountry" lets consumers of the flat list tell country entries from league
				// entries.
				country.put("isCountry", true);
				
				/** Need to also remove any leagues with "displayed" = false in this JSON **/
				JSONArray leagues = country.getJSONArray("leagues");
				
				for (int j = 0; j < leagues.length(); j++) {
					if (leagues.getJSONObject(j).getBoolean("displayed") == false) {
						leagues = JsonArrayUtils.removeAt(j--, leagues);
					}
				}
				country.put("leagues", leagues);
				countries.put(country);
			}
			else {
				// An undisplayed country with a single league contributes nothing, since that
				// league follows the country.
				if (country.getJSONArray("leagues").length() > 1) {
					JSONArray leagues = country.getJSONArray("leagues");
					
					for (int j = 0; j < leagues.length(); j++) {
						if (leagues.getJSONObject(j).getBoolean("displayed")) {
							leagues.getJSONObject(j).put("isCountry", false);
							// The league object from the copied country is added as is, so it has
							// no reference to its country.
							countries.put(leagues.getJSONObject(j));
						}
					}
				}
			}
		}
		
		return copy;
	}
	
	
	/** HELPER METHODS **/
	
	private static void mergeLeagues(JSONArray leagues, JSONArray storedLeagues) throws JSONException {
		for (int i = 0; i < leagues.length(); i++) {
			JSONObject league = leagues.getJSONObject(i);
			boolean found = false;
			
			for (int j = 0; j < storedLeagues.length(); j++) {
				JSONObject storedLeague = storedLeagues.getJSONObject(j);
				
				if (league.getInt("id") == storedLeague.getInt("id")) {
					league.put("displayed", storedLeague.getBoolean("displayed"));
					found = true;
					break;
				}
			}
			
			if (found == false)
				league.put("displayed", false);
		}
	}
	
}
