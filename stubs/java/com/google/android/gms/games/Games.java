// Stand-in for Google Play services: games sign-out, achievements and leaderboards kept in memory per id.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final String API = "games";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	private static void check(GoogleApiClient client) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	public static void signOut(GoogleApiClient client) {
		check(client);
		GoogleApiClient.signedIn = false;
	}

	public static final class Achievements {
		/** Steps reached per achievement id. */
		public static final Map<String, Integer> steps = new HashMap<>();
		/** Unlocked achievement ids. */
		public static final Set<String> unlocked = new HashSet<>();

		/**
		 * Unlike Play Games, which unlocks an incremental achievement once its total steps are
		 * reached, this stub only adds to an in-memory count, with no cap and no unlock.
		 */
		public static void increment(GoogleApiClient client, String id, int numSteps) {
			check(client);
			Integer s = steps.get(id);
			steps.put(id, (s == null ? 0 : s) + numSteps);
		}

		public static void setSteps(GoogleApiClient client, String id, int numSteps) {
			check(client);
			Integer s = steps.get(id);
			if (s == null || s < numSteps) steps.put(id, numSteps);
		}

		public static void unlock(GoogleApiClient client, String id) {
			check(client);
			unlocked.add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		public static final class Score {
			public final long value;
			public final String tag;

			Score(long value, String tag) {
				this.value = value;
				this.tag = tag;
			}
		}

		/** Submitted scores per leaderboard id, oldest first. */
		public static final Map<String, List<Score>> scores = new HashMap<>();

		public static void submitScore(GoogleApiClient client, String id, long score) {
			submitScore(client, id, score, null);
		}

		/**
		 * Every submission is kept here in order, while a Play Games leaderboard keeps only each
		 * player's best score.
		 */
		public static void submitScore(GoogleApiClient client, String id, long score, String scoreTag) {
			check(client);
			List<Score> l = scores.get(id);
			if (l == null) scores.put(id, l = new ArrayList<>());
			l.add(new Score(score, scoreTag));
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String id) {
			return getAllLeaderboardsIntent(client).putExtra("leaderboard_id", id);
		}
	}
}
