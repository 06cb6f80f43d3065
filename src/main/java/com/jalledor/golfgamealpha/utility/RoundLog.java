/*
 * Records one round's shots per hole and uploads them as a Firestore document. The constructor
 * creates one HoleLog per course hole and logShot appends each shot. pack then flattens the log
 * into nested maps, which postToFirestore writes.
 */
package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jalledor.golfgamealpha.Course;
import com.jalledor.golfgamealpha.Hole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// SCORECARD can be derived from the SHOT LOG

public class RoundLog
{
	public String courseName;
	public String gamertag;
	
	public List<HoleLog> holes;
	
	public RoundLog(Course course, String gamertag)
	{
		this.holes = new ArrayList<HoleLog>();
		
		Hole h;
		// Course holes are numbered from 1, but holes stores them from index 0.
		for(int i = 1; i <= course.length(); i++)
		{
			h = course.getHole(i);
			holes.add(new HoleLog(h.getPar(), h.getCup()));
		}
		
		this.courseName = course.getName();
		this.gamertag   = gamertag;
	}
	
	public void logShot(int hole, LatLng lie, String club, int score)
	{
		// hole is a 0-based list index, so the course's hole 1 is index 0.
		HoleLog h = holes.get(hole);

		h.lies.add(lie);
		h.clubs.add(club);
		// Overwritten on each shot, so the last logged score becomes the hole's score.
		h.score = score;
	}
	
	public Map<String, Object> pack()
	{
		Map<String, Object> output = new HashMap<String, Object>();

		output.put("user", gamertag);
		output.put("course", courseName);
		
		HoleLog h;
		Map<String, Object> m2;
		List<Double> lats, lons;

		int totalScore = 0;
		Map<String, Object> holesMap = new HashMap<String, Object>();
		for(int i = 0; i < holes.size(); i++)
		{
			h = holes.get(i);
			
			m2 = new HashMap<String, Object>();
			// Coordinates are split into parallel lists, where lats[k] and lons[k] together form
			// shot k.
			lats = new ArrayList<Double>(); lons = new ArrayList<Double>();
			for(LatLng e : h.lies)
			{
				lats.add(e.latitude);
				lons.add(e.longitude);
			}
			m2.put("clubs", h.clubs);
			m2.put("lats",  lats);
			m2.put("lons",  lons);
			m2.put("score", h.score);
			
			totalScore += h.score;
			
			// Keys are 1-based hole numbers as strings, for example "1" for index 0.
			holesMap.put( "" + (i+1), m2 );
		}
		
		output.put("roundScore", totalScore);
		output.put("holes", holesMap);
		
		return output;
	}
	
	public void postToFirestore()
	{
	    FirebaseFirestore db = FirebaseFirestore.getInstance();
	    
		DocumentReference roundLog = db.collection("round_logs").document();
		
		roundLog.set(this.pack());
	}

	public static class HoleLog
	{
		public HoleLog(int par, LatLng cup)
		{
			this.par  = par;
			this.cup  = cup;
			
			this.lies  = new ArrayList<LatLng>();
			this.clubs = new ArrayList<String>();
		}
		
		public int par;
		public LatLng cup;
		public int score;
		
		public List<LatLng> lies;
		public List<String> clubs;
	}
}
