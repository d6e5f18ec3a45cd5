/*
 * Keeps one process-wide runtime that builds a primary and a secondary service around a shared
 * context holder and hands them out through their API types. Callers must call initialize before
 * getInstance, which throws otherwise; once an instance exists, initialize does nothing. Static
 * helpers pick a game URL by engine code and report whether an engine and game type pair is
 * supported.
 */
package app.game;

import android.content.Context;

import holder.ContextHolder;

import primary.PrimaryService;
import secondary.SecondaryService;

import tech.sud.mgp.core.GameInfo;

import primaryapi.PrimaryServiceApi;
import secondaryapi.SecondaryServiceApi;

public class GameRuntime {

    public static GameRuntime instance;

    public final PrimaryService primaryService;
    public final SecondaryService secondaryService;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new GameRuntime(context);
        }
    }

    public static GameRuntime getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SudGameRuntime hasn't been initialized");
        }
        return instance;
    }

    // Picks the game URL field that matches the engine type; empty for other engines.
    public static String engineUrl(GameInfo info) {
        int engine = info.engine;
        if (1 == engine) {
            return info.eUrl;
        }
        if (5 == engine) {
            return info.autUrl;
        }
        return "";
    }

    public static boolean isSupportedEngine(int engine, int gameType) {
        if (1 == engine) {
            return true;
        }
        // Engine 5 is accepted only with game type 4, and any other engine code is rejected.
        return 5 == engine && 4 == gameType;
    }

    public GameRuntime(Context context) {
        // The same holder goes to both services, so they share it.
        ContextHolder contextHolder = new ContextHolder(context);
        this.primaryService = new PrimaryService(context, contextHolder);
        this.secondaryService = new SecondaryService(context, contextHolder);
    }

    public SecondaryServiceApi getSecondaryService() {
        return secondaryService;
    }

    public PrimaryServiceApi getPrimaryService() {
        return primaryService;
    }
}
