/*
 * One grid entry, either a standalone league with a badge URL or a country whose leagues list
 * holds its sub-leagues, plus live and today-fixture status.
 */
package com.welrodor.eumatchcenter.league.badges;

import java.util.ArrayList;

public class League {
    public String name;
    public int id;
    public String badgeUrl;
    public ArrayList<League> leagues;
    public boolean live = false;
    public int todayFixtures = 0;

    public League(String name) {
        this.name = name;
    }

    public void resetTodayFixtures() {
        todayFixtures = 0;
        if(leagues != null) {
            for (int i = 0; i < leagues.size(); i++) {
                    leagues.get(i).todayFixtures = 0;
            }
        }
    }
}
