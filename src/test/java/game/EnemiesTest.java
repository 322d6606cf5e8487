/*
 * Runs a fighting bot through levels while a per-frame watcher compares each frame with the one
 * before. The watcher records which enemy kinds hurt the player, which closed in on him, knockdown
 * pushes, removals and faults. fightThose installs the watcher and the bot together and limits the
 * bot's targets to kinds already in hurtBy, so an enemy must strike before it is struck back. The
 * sets and list that the test thread reads while frames run are concurrent collections; the plain
 * fields are only written by the watcher.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Job 13: grunts, runners and bosses approach, attack and hurt the player; knocked down they are
 * pushed back and get up or die; the dead are removed and scored. The player fights back only
 * against kinds of enemy that have already hurt him.
 */
public class EnemiesTest {

    /**
     * Definition ids of enemies that were the game's target actor on a frame when the player's
     * health fell; fightThose waits on this set from the test thread.
     */
    private final Set<Integer> hurtBy = ConcurrentHashMap.newKeySet();
    private final Set<Integer> approached = ConcurrentHashMap.newKeySet();
    private final List<String> faults = new CopyOnWriteArrayList<>();
    /**
     * Each enemy seen last frame, keyed by its object, with the four values listed in watch; the
     * whole map is replaced at the end of each watch.
     */
    private final Map<Object, int[]> seen = new HashMap<>();
    private int pushed;
    private int removed;
    /**
     * Starts at -1 so the first watched frame can't count as a hit.
     */
    private int health = -1;
    private int score;
    private int count;
    private int playerX;
    private int playerY;

    private static Set<Integer> kinds(Integer... defIds) {
        return new java.util.HashSet<>(java.util.Arrays.asList(defIds));
    }

    private static int distance(Object a, Object b) {
        return Math.abs(num(get(a, "posX")) - num(get(b, "posX"))) + Math.abs(num(get(a, "posY")) - num(get(b, "posY")));
    }

    /** Checks one frame: what hurt the player, knockdowns and removals. */
    private void watch() {
        Object game = game();
        if (game == null || state() != 1) {
            return;
        }
        Object player = player();
        int hp = num(get(player, "health"));
        Object attacker = get(game, "targetActor");
        if (hp < health && attacker != null) {
            hurtBy.add(num(get(attacker, "defId")));
        }
        health = hp;
        Map<Object, int[]> now = new HashMap<>();
        for (Object enemy : group(2)) {
            if (enemy == null) {
                continue;
            }
            // last distance, last x, last phase, x when knocked down
            int[] was = seen.get(enemy);
            // A new enemy starts with its current distance, so it can't count as approaching on
            // its first frame.
            int[] is = was == null ? new int[] {distance(enemy, player), 0, 0, 0} : was.clone();
            int phase = num(get(enemy, "phase"));
            int x = num(get(enemy, "posX"));
            // Closer to a player who stood still: the enemy came to him.
            if (distance(enemy, player) < is[0] && playerX == num(get(player, "posX")) && playerY == num(get(player, "posY"))) {
                approached.add(num(get(enemy, "defId")));
            }
            is[0] = distance(enemy, player);
            // Phase 10 is taken as the knockdown; the x on entering it is kept so a later exit can
            // tell whether the enemy was pushed.
            if (phase == 10 && is[2] != 10) {
                is[3] = x;
            }
            if (is[2] == 10 && phase != 10) {
                if (phase != 1 && phase != 8) {
                    faults.add("knocked down enemy went to phase " + phase);
                }
                if (x != is[3]) {
                    pushed++;
                }
            }
            is[1] = x;
            is[2] = phase;
            now.put(enemy, is);
        }
        int gone = 0;
        for (Object enemy : seen.keySet()) {
            // An enemy counts as removed only if it is now absent and its last seen phase was 8;
            // one vanishing from another phase is not counted.
            gone += now.containsKey(enemy) || seen.get(enemy)[2] != 8 ? 0 : 1;
        }
        int born = 0;
        for (Object enemy : now.keySet()) {
            born += seen.containsKey(enemy) ? 0 : 1;
        }
        playerX = num(get(player, "posX"));
        playerY = num(get(player, "posY"));
        int newScore = num(get("GameScreen", "score"));
        int newCount = num(get(game, "enemiesRemaining"));
        if (gone > 0) {
            removed += gone;
            // Each removal should add one to the score and take one from enemiesRemaining, net of
            // new arrivals. For example, count 5 with one born and two gone should leave 4, since
            // 5 + 1 - 4 = 2.
            if (newScore - score != gone || count + born - newCount != gone) {
                faults.add("removal scored " + (newScore - score) + " and counted " + (count + born - newCount));
            }
        }
        score = newScore;
        count = newCount;
        seen.clear();
        seen.putAll(now);
    }

    private void fightThose(Set<Integer> kinds) {
        // The bot only fights kinds that have already hurt the player; the kinds argument only
        // sets what to wait for.
        targets = enemy -> hurtBy.contains(num(get(enemy, "defId")));
        onFrame(() -> {
            watch();
            fightBot();
        });
        until("hurt by " + kinds, () -> hurtBy.containsAll(kinds), 120000);
    }

    @Test
    public void gruntsRunnersAndFirstBoss() {
        toRide();
        toLevel(1);
        fastest();
        fightThose(kinds(1, 2, 3, 6));
        until("level 1 cleared", () -> num(get(game(), "levelIndex")) == 2, 120000);
        stopBot();
        assertEquals("[]", faults.toString());
        assertTrue(approached.containsAll(kinds(1, 2, 3)));
        assertTrue(pushed > 0);
        assertTrue(removed > 5);
    }

    @Test
    public void secondAndFinalBoss() {
        // On the easy setting the player outlasts the crowds of level 3.
        toRide(1);
        toLevel(3);
        fastest();
        // The second boss joins once the timer is down to 35.
        fightThose(kinds(7));
        until("second boss down", () -> {
            for (Object enemy : group(2)) {
                if (enemy != null && num(get(enemy, "defId")) == 7) {
                    return false;
                }
            }
            return true;
        }, 120000);
        stopBot();
        toLevel(4);
        fastest();
        fightThose(kinds(8));
        until("the ending", () -> state() == 11, 120000);
        stopBot();
        assertEquals("[]", faults.toString());
        assertTrue(approached.containsAll(kinds(7, 8)));
    }
}
