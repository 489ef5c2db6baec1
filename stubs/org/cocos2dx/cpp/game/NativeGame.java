/*
 * Stand-in for the native game (the C++ side, not here). The Shadow* classes beside this one take
 * the bridges' native methods: every callback is recorded here and printed; the getters read the
 * game's values from system properties named game.* (see the README).
 */
package org.cocos2dx.cpp.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NativeGame {
    /** Each callback as "Method(arg, arg, ...)", in the order they reached the game. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String method, Object... args) {
        String call = method + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
        calls.add(call);
        System.out.println("[native] " + call);
    }

    static String setting(String name, String value) {
        return System.getProperty("game." + name, value);
    }

    static String file(String name, String fileName) {
        return setting(name, System.getProperty("java.io.tmpdir") + "/" + fileName);
    }
}
