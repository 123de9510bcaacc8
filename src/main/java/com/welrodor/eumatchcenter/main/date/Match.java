/*
 * Holds one match as parsed from the date feed; elapsedMinutes, etScore and penScore stay null
 * unless the response carries them. The two status lists decide how a list row labels the match.
 */
package com.welrodor.eumatchcenter.main.date;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Match {
    int id;
    MatchStatus status;
    Date startTime;
    String homeTeam;
    String awayTeam;
    Integer elapsedMinutes;
    String score;
    String etScore;
    String penScore;
    static final List<MatchStatus> finishedStatuses = Arrays.asList(MatchStatus.FT, MatchStatus.PPND,
            MatchStatus.INT, MatchStatus.CANC, MatchStatus.ABAND);
    static final List<MatchStatus> breakStatuses = Arrays.asList(MatchStatus.HT, MatchStatus.Pen);

    public Match(int id, MatchStatus status, Date startTime, String homeTeam, String awayTeam, String score) {
        this.id = id;
        this.status = status;
        this.startTime = startTime;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.score = score;
    }

    /**
     * Constant names must equal the feed's status strings exactly, since the loader maps them with
     * valueOf.
     */
    public enum MatchStatus {
        Fix, H1, H1AT, HT, H2, H2AT, ET1, ET1AT, ET2, ET2AT, Pen, FT, PPND, INT, CANC, ABAND
    }
}
