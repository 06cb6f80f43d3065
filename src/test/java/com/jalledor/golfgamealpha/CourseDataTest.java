/*
 * Checks each course in the courses file against its raw KML. Each course is loaded twice with the
 * same seed, once for tournament play and once for casual play. Names, leaderboard IDs, pars, hole
 * numbers and cups are compared with what the regexes pull from the asset, and lies are probed at
 * the tee, green, cup, water and drop, along with the green's surface normal. A second test runs
 * KmlShifter.transcribeCoords on in-memory input: it checks the shifted output, and checks that a
 * block with no closing tag ends in an EOFException rather than an endless read.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.utility.CourseInfo;
import com.jalledor.golfgamealpha.utility.KmlShifter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each course in courses.xml, loaded through Course as a round loads it, against its file. */
@RunWith(RobolectricTestRunner.class)
public class CourseDataTest {
	/**
	 * Group 1 is a numeric folder name (the hole number) and group 2 its body; the lazy .*? with
	 * DOTALL stops at the first closing Folder, so holes are not merged.
	 */
	private static final Pattern HOLE = Pattern.compile("<Folder>\\s*<name>(\\d+)</name>(.*?)</Folder>", Pattern.DOTALL);
	/**
	 * Group 1 is the optional description; groups 2 and 3 are the first two coordinates, which KML
	 * writes longitude first. The pattern allows no whitespace between tags.
	 */
	private static final Pattern CUP = Pattern.compile(
			"<Placemark><name>cup</name>(?:<description>([^<]*)</description>)?<Point><coordinates>([-\\d.]+),([-\\d.]+)");

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Hole number to its cups as written in the file: [lat, lng, 1 if the description ends in T]. */
	private Map<Integer, List<double[]>> cupsInFile(String filename) throws Exception {
		String kml;
		try (InputStream in = ctx.getAssets().open(filename)) {
			kml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<Integer, List<double[]>> cups = new HashMap<>();
		Matcher hole = HOLE.matcher(kml);
		while (hole.find()) {
			List<double[]> list = new ArrayList<>();
			Matcher cup = CUP.matcher(hole.group(2));
			while (cup.find()) {
				boolean tagged = cup.group(1) != null && cup.group(1).endsWith("T");
				// Swaps the coordinates to lat, lng order, so that at() can compare them with
				// LatLng.
				list.add(new double[] {Double.parseDouble(cup.group(3)), Double.parseDouble(cup.group(2)), tagged ? 1 : 0});
			}
			cups.put(Integer.parseInt(hole.group(1)), list);
		}
		return cups;
	}

	/**
	 * Takes the mean of the ring's vertices, not the area centroid; a ring that repeats its first
	 * point at the end counts that point twice.
	 */
	private static LatLng centre(GolfRegion region) {
		double lat = 0, lng = 0;
		List<LatLng> ring = region.getExteriorCoordList();
		for (LatLng p : ring) {
			lat += p.latitude;
			lng += p.longitude;
		}
		return new LatLng(lat / ring.size(), lng / ring.size());
	}

	private static boolean at(LatLng p, double[] cup) {
		// 1e-7 degrees is about a centimetre.
		return Math.abs(p.latitude - cup[0]) < 1e-7 && Math.abs(p.longitude - cup[1]) < 1e-7;
	}

	@Test
	public void eachCourseHasItsParsCupsSlopesAndLies() throws Exception {
		Map<String, List<Integer>> pars = Map.of(
				"Pine Hollow", Arrays.asList(4, 5, 4, 3, 4, 4, 3, 5, 4, 4, 4, 3, 5, 4, 4, 3, 4, 5),
				"Seaside Links", Arrays.asList(5, 4, 3, 4, 4, 5, 4, 3, 4, 4, 3, 4, 5, 4, 4, 3, 5, 4));
		Map<String, Set<Integer>> waterHoles = Map.of(
				"Pine Hollow", Set.of(7, 15),
				"Seaside Links", Set.of(3, 14));
		List<CourseInfo> infos = CourseInfo.parseCoursesFileFromAssets(ctx, ctx.getAssets());
		assertEquals(2, infos.size());
		for (CourseInfo info : infos) {
			Map<Integer, List<double[]>> fileCups = cupsInFile(info.filename);
			// The seed is shared, so the two loads differ only in the tournament flag; the casual
			// cup may be either of the file's cups.
			Course tourney = Course.loadCourseWithTopo(ctx, info.filename, true, 77L);
			Course casual = Course.loadCourseWithTopo(ctx, info.filename, false, 77L);
			assertEquals(info.name, tourney.getName());
			assertEquals(info.leaderboardID, tourney.getLeaderboardID());
			assertEquals(pars.get(info.name), parsOf(tourney.newScorecard()));
			assertEquals(18, casual.length());
			// Only Pine Hollow is expected to have sloped greens; Seaside's green normal must
			// point straight up (z = 1).
			boolean sloped = info.name.equals("Pine Hollow");
			Set<Integer> withWater = new TreeSet<>();
			for (int n = 1; n <= 18; n++) {
				String where = info.name + " hole " + n;
				Hole t = tourney.getHole(n), c = casual.getHole(n);
				assertEquals(where, n, t.getNumber());
				List<double[]> cups = fileCups.get(n);
				assertEquals(where, 2, cups.size());
				// If cup 0 is untagged, cup 1 is taken; if neither is tagged, the next assert
				// fails on its 0 flag.
				double[] tagged = cups.get(0)[2] == 1 ? cups.get(0) : cups.get(1);
				assertTrue(where + " tournament cup", tagged[2] == 1 && at(t.getCup(), tagged));
				assertTrue(where + " casual cup", at(c.getCup(), cups.get(0)) || at(c.getCup(), cups.get(1)));

				// assertSame: lies are shared region objects, compared by identity.
				assertSame(where, GolfRegion.teebox, t.getLie(t.getTee(), true));
				assertSame(where, GolfRegion.green, t.getLie(centre(t.getGreen()), true));
				assertSame(where, GolfRegion.green, t.getLie(t.getCup(), true));
				assertSame(where, GolfRegion.green, c.getLie(c.getCup(), true));

				Physics.Vector normal = t.getElevationProfile().normal(centre(t.getGreen()));
				if (sloped) {
					// A horizontal part above 0.005 is, for a unit normal, a tilt of about 0.29
					// degrees.
					assertTrue(where + " slope " + normal, Math.hypot(normal.x, normal.y) > 0.005);
				} else {
					assertEquals(where, 1.0, normal.z, 1e-9);
				}

				if (!t.getWaters().isEmpty()) {
					withWater.add(n);
					assertSame(where, GolfRegion.water, t.getLie(centre(t.getWaters().get(0)), true));
					assertNotNull(where + " drop", t.getDrop());
					// A drop must land on a lie where the ball can rest.
					assertTrue(where + " drop", t.getLie(t.getDrop(), true).getRestable());
				}
			}
			// The holes with water are collected and then compared as a whole, so an unexpected
			// water hole fails as well.
			assertEquals(info.name, waterHoles.get(info.name), withWater);
		}
	}

	private static List<Integer> parsOf(Scorecard card) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < card.length(); i++) {
			out.add(card.getHolePar(i));
		}
		return out;
	}

	/** The course editor's shifted copy moves each coordinate tuple and keeps the KML around the block. */
	@Test
	public void kmlShifterMovesEachTupleUpToTheClosingTag() throws Exception {
		File out = File.createTempFile("shifted", ".kml");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// tuples on lines of their own, the second without an elevation
			KmlShifter.transcribeCoords(ascii("\n  -122.5,37.5,0\n  -122.25,37.25\n  </coordinates><a>1,2,3</a>"), fos, 1, 2);
		}
		// Shifts of 1 and 2 move latitude up by 1 and longitude by 2 (-122.5 to -120.5). The
		// elevation and whitespace are kept, and the output stops after the closing tag's "<".
		assertEquals("\n  -120.5,38.5,0\n  -120.25,38.25\n  <", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
		// a block cut off before its closing tag is an error, not an endless read
		FutureTask<Void> cut = new FutureTask<>(() -> {
			try (FileOutputStream fos = new FileOutputStream(out)) {
				KmlShifter.transcribeCoords(ascii("-122.5,37.5"), fos, 1, 2);
			}
			return null;
		});
		Thread reader = new Thread(cut);
		// Runs on a daemon thread with a 10-second limit, so a read that never ends fails with a
		// timeout and does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		ExecutionException e = assertThrows(ExecutionException.class, () -> cut.get(10, TimeUnit.SECONDS));
		// The transcription's exception reaches the test only as the cause of the
		// ExecutionException.
		assertTrue(e.getCause() instanceof EOFException);
	}

	private static InputStream ascii(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}
}
