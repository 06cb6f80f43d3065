package com.jalledor.golfgamealpha;

import java.util.ArrayList;

/**
 * Par and strokes for each hole of a round. Holes are indexed from 0 in course order, and a score
 * of 0 means the hole has not been played yet.
 */
public class Scorecard {

	private ArrayList<Integer> pars;
	private ArrayList<Integer> scores;

	public Scorecard(){
		pars = new ArrayList<Integer>();
		scores = new ArrayList<Integer>();
	}

	//append the next hole, unplayed
	public void addHole(int par){
		pars.add(par);
		scores.add(0);
	}

	public int length(){
		return pars.size();
	}

	public void setScore(int hole, int strokes){
		scores.set(hole, strokes);
	}

	public int getHoleScore(int hole){
		return scores.get(hole);
	}

	public int getHolePar(int hole){
		return pars.get(hole);
	}

	/**
	 * Strokes minus par, e.g. 4 on a par 5 gives -1. An unplayed hole gives 0.
	 */
	public int getHoleScoreToPar(int hole){
		int score = getHoleScore(hole);
		if(score == 0){
			return 0;
		}
		return score - getHolePar(hole);
	}

	//running total to par over holes 0 through throughHole (inclusive); unplayed holes add nothing
	public int getRoundScoreToPar(int throughHole){
		int total = 0;
		for(int i = 0; i <= throughHole && i < length(); i++){
			total += getHoleScoreToPar(i);
		}
		return total;
	}

	public int getRoundScoreToPar(){
		return getRoundScoreToPar(length() - 1);
	}

	/**
	 * "E" for even, otherwise the signed number, e.g. "+2" or "-1".
	 */
	private static String toParStr(int toPar){
		if(toPar == 0){
			return "E";
		}
		return (toPar > 0 ? "+" : "") + toPar;
	}

	public String getRoundScoreToParStr(int throughHole){
		return toParStr(getRoundScoreToPar(throughHole));
	}

	public String getRoundScoreToParStr(){
		return toParStr(getRoundScoreToPar());
	}

	//total strokes so far
	public int getRoundScore(){
		int total = 0;
		for(int s : scores){
			total += s;
		}
		return total;
	}

	public int getCoursePar(){
		int total = 0;
		for(int p : pars){
			total += p;
		}
		return total;
	}

	//every hole has been played
	public boolean isComplete(){
		for(int s : scores){
			if(s == 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * A clean card has no hole over par (no bogey or worse).
	 */
	public boolean isClean(){
		for(int i = 0; i < length(); i++){
			if(getHoleScoreToPar(i) > 0){
				return false;
			}
		}
		return true;
	}
}
